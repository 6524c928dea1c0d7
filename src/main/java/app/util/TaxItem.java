/*
 * Holds a tax rate, type, label, base amount and codes. computeTax returns the base times the rate
 * taken as a percent, so rate 18 on base 200 gives 36.0. The codes array is kept and returned as
 * passed in.
 */
package app.util;

public class TaxItem {
    private String label;
    private String type;
    private double rate;
    private double base;
    private double extra;
    private String[] codes;

    public TaxItem(double rate, String type, String label, double base, String... codes) {
        this.rate = rate;
        this.type = type;
        this.label = label;
        this.base = base;
        this.extra = extra;
        this.codes = codes;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public double computeTax() {
        double fraction = rate / 100.0D;

        return base * fraction;
    }

    public String[] getCodes() {
        return codes;
    }

    public double getRate() {
        return rate;
    }

    public double getBase() {
        return base;
    }
}
