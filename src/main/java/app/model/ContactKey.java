/*
 * Identifies a contact by customer token, name and telephone so it can serve as a hash key, and
 * carries a sortOrder that equality and hashing ignore.
 */
package app.model;

import java.util.Objects;

public class ContactKey {

    private String customerToken;
    private String name;
    private String telephone;
    private int sortOrder;


    public ContactKey(String customerToken, String name, String telephone, int sortOrder) {
        this.customerToken = customerToken;
        this.name = name;
        this.telephone = telephone;
        this.sortOrder = sortOrder;
    }

    public String getCustomerToken() { return customerToken; }

    public String getName() { return name; }

    public String getTelephone() { return telephone; }

    public int getSortOrder() { return sortOrder; }

    /**
     * Equality compares customerToken, name and telephone only. Two keys that differ just in sortOrder are
     * equal, and null fields match null fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof ContactKey)) {
            return false;
        }
        ContactKey compData = (ContactKey)obj;
        boolean nameEql = (Objects.equals(compData.getName(), this.getName()));
        boolean telephoneEql = (Objects.equals(compData.getTelephone(), this.getTelephone()));
        boolean customerTokenEql = (Objects.equals(compData.getCustomerToken(), this.getCustomerToken()));
        return (nameEql && telephoneEql && customerTokenEql);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares, so keys that differ only in sortOrder
        // share a hash code and collapse to one map entry; Objects.hash also accepts null fields.
        return Objects.hash(customerToken, name, telephone);
    }
}
