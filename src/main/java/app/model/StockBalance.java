/*
 * Holds a product's stock figures for a period as eight doubles that the constructor sets once and
 * the getters read. Only the available quantity is worked out on demand, from three of them, so it
 * always agrees with the stored opening, purchase and sale quantities.
 */
package app.model;

/** A product's stock figures over a date range, as InventoryManager.computeStockSummary builds them. */
public class StockBalance {
    /**
     * Quantities and values sit side by side as doubles. An opening of 10, purchases of 5 and
     * sales of 3 give getAvailableQty 12, while an opening of 2 with sales of 5 gives -3, since
     * nothing clamps the result.
     */
    private double saleValue, purchaseValue, purchaseQty, saleQty, availableValue, profit, openingQty, openingValue;

    public StockBalance(double saleValue, double purchaseValue, double purchaseQty, double saleQty,
                        double availableValue, double profit, double openingQty, double openingValue) {
        this.saleValue = saleValue;
        this.purchaseValue = purchaseValue;
        this.purchaseQty = purchaseQty;
        this.saleQty = saleQty;
        this.availableValue = availableValue;
        this.profit = profit;
        this.openingQty = openingQty;
        this.openingValue = openingValue;
    }

    public double getSaleValue() { return saleValue; }

    public double getPurchaseValue() { return purchaseValue; }

    public double getPurchaseQty() { return purchaseQty; }

    public double getSaleQty() { return saleQty; }

    public double getAvailableValue() { return availableValue; }

    public double getProfit() { return profit; }

    public double getOpeningQty() { return openingQty; }

    public double getOpeningValue() { return openingValue; }

    /** Opening stock plus what came in less what went out in the range. */
    public double getAvailableQty() { return openingQty + purchaseQty - saleQty; }
}
