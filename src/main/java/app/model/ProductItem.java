/*
 * Describes one product by name, a long key, currency, amount and rate, plus an active flag, which
 * is the only value with a setter.
 */
package app.model;

public class ProductItem {
    private String name, currency;
    private long key;
    private double amount, rate;
    private boolean active;

    /**
     * Parameters run name, key, currency, amount, rate, active, unlike the field declaration
     * order.
     */
    public ProductItem(String name, long key, String currency,double amount,double rate,boolean active) {
        this.name = name;
        this.key = key;
        this.currency = currency;
        this.amount = amount;
        this.rate = rate;
        this.active = active;
    }

    public double getAmount() {
        return amount;
    }

    public double getRate() {
        return rate;
    }

    public String getCurrency() {
        return currency;
    }

    public long getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
