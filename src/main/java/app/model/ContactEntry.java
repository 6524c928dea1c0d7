/*
 * Holds one contact's identity strings, payable and receivable counts and lists, bill numbers, two
 * balances, an email and an optional map location. The constructor fills only the identity strings
 * and zeroes the counts and coordinates. Lists, email and bill numbers stay null, and balances
 * stay 0.0, until their setters run. Equality compares name, customer token, last-received text,
 * both counts, telephone, labels and logo URI, and ignores everything else.
 */
package app.model;

import java.util.ArrayList;
import java.util.Objects;

public class ContactEntry {

    private String name, lastReceived,telephone,customerToken,labels,logoUri;
    /**
     * Counts are set apart from the lists: setPayables does not update payableCount, and
     * setPayableCount does not touch the list.
     */
    private int payableCount, receivableCount;
    /**
     * Null until setPayables runs, because the constructor creates no list, so getPayables can
     * return null.
     */
    private ArrayList payables;
    private ArrayList receivables;
    private double latitude;
    private double longitude;
    /**
     * Tells a real (0, 0) position apart from no position; only setLocation sets it true.
     */
    private boolean locationSet;
    private String email;
    private ArrayList billNumbers;
    private double payableBalance, receivableBalance;

    public ContactEntry(String name, String lastReceived, String telephone,String customerToken,String labels,String logoUri) {
        this.payableCount = 0;
        this.receivableCount = 0;
        // Coordinates start at 0 with locationSet false, so read them only after checking
        // isLocationSet.
        this.latitude = 0;
        this.longitude = 0;
        this.locationSet = false;
        this.name = name;
        this.lastReceived = lastReceived;
        this.telephone = telephone;
        this.customerToken = customerToken;
        this.labels = labels;
        this.logoUri = logoUri;
    }

    public String getCustomerToken() { return customerToken; }

    public ArrayList getPayables() { return payables; }

    public ArrayList getReceivables() { return receivables; }

    public String getLabels() { return labels; }

    public String getLastReceived() { return lastReceived; }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof ContactEntry)) {
            return false;
        }
        ContactEntry compData = (ContactEntry)obj;
        boolean name = (Objects.equals(compData.getName(), this.getName()));
        boolean customerToken = (Objects.equals(compData.getCustomerToken(), this.getCustomerToken()));
        boolean lastReceived = (Objects.equals(compData.getLastReceived(), this.getLastReceived()));
        // Objects.equals autoboxes the int counts, which makes this a plain value comparison.
        boolean payableCount = (Objects.equals(compData.getPayableCount(), this.getPayableCount()));
        boolean receivableCount = (Objects.equals(compData.getReceivableCount(), this.getReceivableCount()));
        boolean telephone = (Objects.equals(compData.getTelephone(), this.getTelephone()));
        boolean labels = (Objects.equals(compData.getLabels(), this.getLabels()));
        boolean logoUri = (Objects.equals(compData.getLogoUri(), this.getLogoUri()));
        return (name && customerToken && lastReceived && payableCount && receivableCount && telephone && labels && logoUri);
    }

    public String getLogoUri() { return logoUri; }

    public String getName() {
        return name;
    }

    public int getPayableCount() {
        return payableCount;
    }

    public int getReceivableCount() { return receivableCount; }

    public String getTelephone() { return telephone; }

    public double getLongitude() { return longitude; }

    public double getLatitude() { return latitude; }

    public boolean isLocationSet() { return locationSet; }

    /**
     * Stores the caller's list itself, so later changes to that list show through getPayables.
     */
    public void setPayables(ArrayList payables) { this.payables = payables; }

    public void setReceivables(ArrayList receivables) { this.receivables = receivables; }

    public void setLabels(String labels) { this.labels = labels; }

    /**
     * lastReceived is kept as the given text; nothing here parses it as a date.
     */
    public void setLastReceived(String lastReceived) { this.lastReceived = lastReceived; }

    public void setLogoUri(String logoUri) {
        this.logoUri = logoUri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayableCount(int payableCount) {
        this.payableCount = payableCount;
    }

    public void setReceivableCount(int receivableCount) {
        this.receivableCount = receivableCount;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public ArrayList getBillNumbers() { return billNumbers; }

    public void setBillNumbers(ArrayList billNumbers) { this.billNumbers = billNumbers; }

    public double getPayableBalance() { return payableBalance; }

    public double getReceivableBalance() { return receivableBalance; }

    /**
     * Balances as AppUtils.getPayableBalance and getReceivableBalance compute them.
     */
    public void setBalances(double payableBalance, double receivableBalance) {
        this.payableBalance = payableBalance;
        this.receivableBalance = receivableBalance;
    }

    /**
     * Overwrites both coordinates together and marks the location set; no member here clears the
     * flag again.
     */
    public void setLocation(double lati, double longi) {
        latitude = lati;
        longitude = longi;
        locationSet = true;
    }

    @Override
    public String toString() {
        // The text starts with "ContactListContent" and leaves out lists, balances, email, bill
        // numbers and location.
        return "ContactListContent{" +
                "name='" + name + '\'' +
                ", payableCount='" + payableCount + '\'' +
                ", receivableCount='" + receivableCount + '\'' +
                ", lastReceived='" + lastReceived + '\'' +
                ", telephone='" + telephone + '\'' +
                ", customerToken='" + customerToken + '\'' +
                ", labels='" + labels + '\'' +
                ", logoURI='" + logoUri + '\'' +
                '}';
    }
}
