/*
 * Two value holders for an item record, filled only through their constructors and read through
 * getters. Each constructor sets a different group of fields, so a given instance carries one
 * group and leaves the rest at Java defaults.
 */
package app.model;

public class ItemDetails {
    private int id;
    private String code;
    private String name;
    private String description;
    private double cost;
    private double price;
    private int type;
    private double taxRate;
    private double discount;
    private boolean enabled;
    private String notes;
    private double amount;
    private int order;

    /**
     * Sets only id, name, type and order. The code, prices, rates, notes and amount stay null,
     * zero or false.
     */
    public ItemDetails(int id, String name, int type, int order) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.order = order;
    }

    /**
     * Sets the pricing and stock group. The name, type and order stay null or zero, so getName and
     * getOrder return those defaults for objects built here.
     */
    public ItemDetails(int id, String code, String description, double cost,
                       double taxRate, double price, double discount, boolean enabled,
                       double amount, String notes) {
        this.id = id;
        this.code = code;
        this.description = description;
        this.cost = cost;
        this.taxRate = taxRate;
        this.price = price;
        this.discount = discount;
        this.enabled = enabled;
        this.amount = amount;
        this.notes = notes;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getCost() {
        return cost;
    }

    public double getPrice() {
        return price;
    }

    public int getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public double getDiscount() {
        return discount;
    }

    public String getNotes() {
        return notes;
    }

    public double getAmount() {
        return amount;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
