/*
 * Carries the header data of a bill: a category, a date, a number, an optional recipient with a
 * flag for whether it is included, and two JSON strings kept as raw text. The constructor or
 * update sets all values together, and getters read them back, with no parsing or checks.
 */
package app.model;

import java.io.Serializable;

/**
 * Serializing an Offer fails with NotSerializableException if a non-null recipient is not itself
 * Serializable.
 */
public class Offer implements Serializable {
    private String category;
    private String billDate;
    private String billNumber;
    /**
     * Kept apart from recipient, so the flag can be true or false whatever recipient holds.
     */
    private boolean recipientIncluded;
    private Customer recipient;
    private String additionalFieldsJson;
    private String shippingAddressJson;

    public Offer(String category, String billDate, String billNumber, Customer recipient, String additionalFieldsJson, String shippingAddressJson, boolean recipientIncluded) {
        this.category = category;
        this.billDate = billDate;
        this.billNumber = billNumber;
        this.recipient = recipient;
        this.additionalFieldsJson = additionalFieldsJson;
        this.shippingAddressJson = shippingAddressJson;
        this.recipientIncluded = recipientIncluded;
    }

    public String getAdditionalFieldsJson() {
        return additionalFieldsJson;
    }

    public String getBillDate() {
        return billDate;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public Customer getRecipient() {
        return recipient;
    }

    public String getCategory() {
        return category;
    }

    public String getShippingAddressJson() {
        return shippingAddressJson;
    }

    public boolean isRecipientIncluded() {
        return recipientIncluded;
    }

    /**
     * Overwrites all seven fields at once, so a caller changing one value must pass the current
     * values for the rest, and passing null clears a field.
     */
    public void update(String category, String billDate, String billNumber, Customer recipient, String additionalFieldsJson, String shippingAddressJson, boolean recipientIncluded) {
        this.category = category;
        this.billDate = billDate;
        this.billNumber = billNumber;
        this.recipient = recipient;
        this.additionalFieldsJson = additionalFieldsJson;
        this.shippingAddressJson = shippingAddressJson;
        this.recipientIncluded = recipientIncluded;
    }
}
