package app.model;

import java.util.Objects;

public class ContactKey {

    private String label;
    private String subtitle;
    private String uri;
    private int sortOrder;


    public ContactKey(String label, String subtitle, String uri, int sortOrder) {
        this.label = label;
        this.subtitle = subtitle;
        this.uri = uri;
        this.sortOrder = sortOrder;
    }

    public String getLabel() { return label; }

    public String getSubtitle() { return subtitle; }

    public String getUri() { return uri; }

    public int getSortOrder() { return sortOrder; }

    /**
     * Equality compares label, subtitle and uri only. Two keys that differ just in sortOrder are
     * equal, and null fields match null fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ContactKey)) {
            return false;
        }
        ContactKey compData = (ContactKey)obj;
        boolean subEql = (Objects.equals(compData.getSubtitle(), this.getSubtitle()));
        boolean uriEql = (Objects.equals(compData.getUri(), this.getUri()));
        boolean labelEql = (Objects.equals(compData.getLabel(), this.getLabel()));
        return (subEql && uriEql && labelEql);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, subtitle, uri);
    }
}
