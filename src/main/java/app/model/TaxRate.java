/*
 * Read-only pair of a tax total and a count, both set once by the constructor.
 */
package app.model;

public class TaxRate {
    private double total;
    private int count;

    public TaxRate(double total, int count) {
        this.total = total;
        this.count = count;
    }
    public double getTotal() {
        return total;
    }
    public int getCount() {
        return count;
    }
}
