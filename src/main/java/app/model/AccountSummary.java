/*
 * Holds one account's figures as an immutable value: the firm name and id, plus four sales figures
 * and four purchase figures, all set once through the constructor and read through getters.
 */
package app.model;

/** One trial-balance row: the sales (debit) and purchase (credit) sides of an account. */
public class AccountSummary {
    private String firmName;
    private int id;
    /**
     * Sales side: opening, total sales, payments received and the amount still to get.
     */
    private double openingSales, totalSales, paymentReceived, paymentToGet;
    /**
     * Purchase side: opening, total purchases, payments given and the amount still to give.
     */
    private double openingPurchases, totalPurchases, paymentGiven, paymentToGive;

    /**
     * All eight amounts are doubles in the order opening, total, paid, outstanding, with the sales
     * side first. Arguments passed in the wrong order still compile and show up only as wrong
     * figures.
     */
    public AccountSummary(String firmName, int id, double openingSales, double totalSales, double paymentReceived,
                          double paymentToGet, double openingPurchases, double totalPurchases, double paymentGiven,
                          double paymentToGive) {
        this.firmName = firmName;
        this.id = id;
        this.openingSales = openingSales;
        this.totalSales = totalSales;
        this.paymentReceived = paymentReceived;
        this.paymentToGet = paymentToGet;
        this.openingPurchases = openingPurchases;
        this.totalPurchases = totalPurchases;
        this.paymentGiven = paymentGiven;
        this.paymentToGive = paymentToGive;
    }

    public String getFirmName() { return firmName; }

    public int getId() { return id; }

    public double getOpeningSales() { return openingSales; }

    public double getTotalSales() { return totalSales; }

    public double getPaymentReceived() { return paymentReceived; }

    public double getPaymentToGet() { return paymentToGet; }

    public double getOpeningPurchases() { return openingPurchases; }

    public double getTotalPurchases() { return totalPurchases; }

    public double getPaymentGiven() { return paymentGiven; }

    public double getPaymentToGive() { return paymentToGive; }
}
