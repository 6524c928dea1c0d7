package app.model;

/**
 * Immutable pair with no range check on either value.
 */
public class TaxRate {
    private double rate;
    private int decimals;

    public TaxRate(double rate, int decimals) {
        this.rate = rate;
        this.decimals = decimals;
    }
    public double getRate() {
        return rate;
    }
    public int getDecimals() {
        return decimals;
    }
}
