/*
 * Holds the extra totals and notes of one invoice: tax entries, remarks, tags, status, paid and
 * due text, discount fields, rounded value, total, payments, additional charges and currency
 * symbol. The constructor and update take the same fourteen arguments in the same order and
 * overwrite every field, so there is no partial update. The class is Serializable, but the tax
 * entries are transient and do not survive Java serialization.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONArray;

public class InvoiceExtras implements Serializable {
    /**
     * transient, so Java serialization skips it and a deserialized copy holds null here, which
     * getTaxEntries then returns.
     */
    private transient JSONArray taxEntries;
    private String remarks;
    private String tags;
    private String status;
    private String paidText;
    private String dueText;
    /**
     * Stored next to discountValue and discountRate; nothing in this class combines the three.
     */
    private int discountType;
    private double discountValue;
    private double discountRate;
    /**
     * Kept as text while totalAmount is a double; no rounding is computed here.
     */
    private String roundedValue;
    private double totalAmount;
    /**
     * Payments and additional charges are opaque strings that this class never parses.
     */
    private String payments;
    private String additionalCharges;
    private String currencySymbol;

    /**
     * The parameter order puts discountValue before discountType, unlike the field order. An int
     * passed in the double slot still compiles by widening, so match the order with care.
     */
    public InvoiceExtras(JSONArray taxEntries, String remarks, String tags, String status, String paidText, String dueText,
                         double discountValue, int discountType, double discountRate, String roundedValue,
                         double totalAmount, String payments, String additionalCharges, String currencySymbol) {
        this.taxEntries = taxEntries;
        this.remarks = remarks;
        this.tags = tags;
        this.status = status;
        this.paidText = paidText;
        this.dueText = dueText;
        this.discountValue = discountValue;
        this.discountType = discountType;
        this.discountRate = discountRate;
        this.roundedValue = roundedValue;
        this.totalAmount = totalAmount;
        this.payments = payments;
        this.additionalCharges = additionalCharges;
        this.currencySymbol = currencySymbol;
    }
    public String getAdditionalCharges() {
        return additionalCharges;
    }
    public String getCurrencySymbol() {
        return currencySymbol;
    }
    public double getDiscountRate() {
        return discountRate;
    }
    public int getDiscountType() {
        return discountType;
    }
    public double getDiscountValue() {
        return discountValue;
    }
    public String getDueText() {
        return dueText;
    }
    public String getPaidText() {
        return paidText;
    }
    public String getPayments() {
        return payments;
    }
    public String getRemarks() {
        return remarks;
    }
    public String getRoundedValue() {
        return roundedValue;
    }
    public String getStatus() {
        return status;
    }
    public JSONArray getTaxEntries() {
        return taxEntries;
    }
    public double getTotalAmount() {
        return totalAmount;
    }
    /**
     * Replaces all fourteen fields, including with null or zero; to change one value, pass every
     * current value back in.
     */
    public void update(JSONArray taxEntries, String remarks, String tags, String status, String paidText, String dueText,
                         double discountValue, int discountType, double discountRate, String roundedValue,
                         double totalAmount, String payments, String additionalCharges, String currencySymbol) {
        this.taxEntries = taxEntries;
        this.remarks = remarks;
        this.tags = tags;
        this.status = status;
        this.paidText = paidText;
        this.dueText = dueText;
        this.discountValue = discountValue;
        this.discountType = discountType;
        this.discountRate = discountRate;
        this.roundedValue = roundedValue;
        this.totalAmount = totalAmount;
        this.payments = payments;
        this.additionalCharges = additionalCharges;
        this.currencySymbol = currencySymbol;
    }
    /**
     * Lists every field, with the tax entries rendered through JSONArray.toString, so the output
     * grows with the number of entries.
     */
    @Override
    public String toString() {
        return "ExtrasFragmentContent{" +
                "taxEntries=" + taxEntries +
                ", remarks='" + remarks + '\'' +
                ", tags='" + tags + '\'' +
                ", status='" + status + '\'' +
                ", paidText='" + paidText + '\'' +
                ", dueText='" + dueText + '\'' +
                ", discountType=" + discountType +
                ", discountValue=" + discountValue +
                ", discountRate=" + discountRate +
                ", roundedValue='" + roundedValue + '\'' +
                ", totalAmount=" + totalAmount +
                ", payments='" + payments + '\'' +
                ", additionalCharges='" + additionalCharges + '\'' +
                ", currencySymbol='" + currencySymbol + '\'' +
                '}';
    }
}
