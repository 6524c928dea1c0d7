package app.model;

import java.io.Serializable;

/**
 * Serializing an Offer fails with NotSerializableException if a non-null discount is not itself
 * Serializable.
 */
public class Offer implements Serializable {
    private String title;
    private String code;
    private String label;
    private boolean active;
    private Customer discount;
    private String description;
    private String imageUrl;

    public Offer(String title, String code, String label, Customer discount, String description, String imageUrl, boolean active) {
        this.title = title;
        this.code = code;
        this.label = label;
        this.discount = discount;
        this.description = description;
        this.imageUrl = imageUrl;
        this.active = active;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public Customer getDiscount() {
        return discount;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Overwrites every field, nulls included; there is no partial update.
     */
    public void update(String title, String code, String label, Customer discount, String description, String imageUrl, boolean active) {
        this.title = title;
        this.code = code;
        this.label = label;
        this.discount = discount;
        this.description = description;
        this.imageUrl = imageUrl;
        this.active = active;
    }
}
