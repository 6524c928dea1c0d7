package app.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Holds totals computed elsewhere and has no setters. The getters hand out the stored list, map
 * and JSONArray themselves, so callers that change them change this summary too.
 */
public class InvoiceSummary {
    private ArrayList lines;
    private JSONArray items;
    private HashMap extras;
    private double discount, tax, shipping, grandTotal, paidAmount, balance;
    private String type;
    private boolean paid;
    private int count;

    /**
     * The parameter order differs from the field order: grandTotal comes first and lines last.
     * Positional calls must follow this signature, not the field list.
     */
    public InvoiceSummary(double grandTotal, JSONArray items, HashMap extras
            , double discount, double tax, double shipping, double paidAmount, boolean paid, int count, String type, double balance, ArrayList lines) {
        this.grandTotal = grandTotal;
        this.items = items;
        this.extras = extras;
        this.lines = lines;
        this.discount = discount;
        this.tax = tax;
        this.shipping = shipping;
        this.paidAmount = paidAmount;
        this.paid = paid;
        this.count = count;
        this.type = type;
        this.balance = balance;
    }

    public double getPaidAmount() { return paidAmount; }

    public int getCount() { return count; }

    public HashMap getExtras() { return extras; }

    public ArrayList getLines() { return lines; }

    public JSONArray getItems() { return items; }

    public double getDiscount() { return discount; }

    public double getShipping() { return shipping; }

    public double getTax() { return tax; }

    public double getGrandTotal() { return grandTotal; }

    public double getBalance() { return balance; }

    public boolean isPaid() {
        return paid;
    }
}
