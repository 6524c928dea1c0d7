/*
 * Keeps a grand total and separate per-key running sums, both filled through package-level add
 * methods.
 */
package app.model;

import java.util.HashMap;

public class AmountAccumulator {

    private double total;
    private HashMap amountsByKey;

    public AmountAccumulator() {
        total = 0;
        amountsByKey = new HashMap();
    }

    void addAmount(String key, double amount) {
        if (amountsByKey.containsKey(key)) {
            // addAmount("a", 2) then addAmount("a", 3) leaves 5.0 under "a"; total is separate and
            // changes only through addTotal.
            amountsByKey.put(key, (double) amountsByKey.get(key) + amount);
        } else {
            amountsByKey.put(key, amount);
        }
    }

    void addTotal(double amount) {
        total += amount;
    }

    public HashMap getAmountsByKey() { return amountsByKey; }

    public double getTotal() { return total; }
}
