/*
 * Carries the computed figures for one invoice: tax, cess, SGST, IGST, untaxed and taxable totals,
 * the items as a JSONArray, extra values in a map, line objects, a type string, a state code and a
 * TIN validity flag. No setters exist, so each field is assigned only in the constructor.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class InvoiceSummary {
    private ArrayList lines;
    private JSONArray items;
    private HashMap extras;
    private double cessTotal, sgstTotal, igstTotal, taxTotal, untaxedTotal, taxableTotal;
    private String type;
    /**
     * tinValid is stored as supplied; nothing here checks the number itself.
     */
    private boolean tinValid;
    private int stateCode;

    /**
     * The parameter order differs from the field order: taxTotal comes first and lines last.
     * Positional calls must follow this signature, not the field list.
     */
    public InvoiceSummary(double taxTotal, JSONArray items, HashMap extras
            , double cessTotal, double sgstTotal, double igstTotal, double untaxedTotal, boolean tinValid, int stateCode, String type, double taxableTotal, ArrayList lines) {
        this.taxTotal = taxTotal;
        this.items = items;
        this.extras = extras;
        // The lines, items and extras references are stored as passed, not copied, so later
        // changes made by the caller show through the getters.
        this.lines = lines;
        this.cessTotal = cessTotal;
        this.sgstTotal = sgstTotal;
        this.igstTotal = igstTotal;
        this.untaxedTotal = untaxedTotal;
        this.tinValid = tinValid;
        this.stateCode = stateCode;
        this.type = type;
        this.taxableTotal = taxableTotal;
    }

    public double getUntaxedTotal() { return untaxedTotal; }

    public int getStateCode() { return stateCode; }

    public HashMap getExtras() { return extras; }

    public ArrayList getLines() { return lines; }

    public JSONArray getItems() { return items; }

    public double getCessTotal() { return cessTotal; }

    public double getIgstTotal() { return igstTotal; }

    public double getSgstTotal() { return sgstTotal; }

    public double getTaxTotal() { return taxTotal; }

    public double getTaxableTotal() { return taxableTotal; }

    public boolean isTinValid() {
        return tinValid;
    }
}
