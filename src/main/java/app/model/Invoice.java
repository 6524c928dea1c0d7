/*
 * Holds one stored inventory or bill line and derives its money total from a JSON price breakdown
 * kept as a string. buildJson produces that breakdown in version 2 form, and computeTotal parses
 * it again on every call through parseJson, then reads the rate, discount and tax entries and sums
 * them. The constructor sets all fields, and getters return them. Only the token, price JSON,
 * quantity and sync status can be changed later, and computeTotal sees a new price JSON on its
 * next call.
 */
package app.model;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import app.util.AppUtils;
import app.util.GstCalculator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The price breakdown lives in the priceJson string; computeTotal reads the rate from that JSON, not
 * from the quantity field.
 */
public class Invoice {
    private String inventoryToken;
    private String productToken;
    private String type;
    private String priceJson;
    private String batchNumber;
    private String expiry;
    private String inventoryDate;
    private int syncStatus;
    private double quantity;
    private String hashId;
    private String description;
    private String generatorId;
    private String billToken;

    public Invoice(String inventoryToken, String productToken, String generatorId, String type, double quantity, String priceJson, String description, int syncStatus, String billToken, String inventoryDate, String batchNumber, String expiry, String hashId) {
        this.inventoryToken = inventoryToken;
        this.productToken = productToken;
        this.generatorId = generatorId;
        this.type = type;
        this.quantity = quantity;
        this.priceJson = priceJson;
        this.description = description;
        this.syncStatus = syncStatus;
        this.billToken = billToken;
        this.inventoryDate = inventoryDate;
        this.batchNumber = batchNumber;
        this.expiry = expiry;
        this.hashId = hashId;
    }

    /**
     * Malformed text gives null rather than an exception, and computeTotal turns that null into a
     * total of 0.
     */
    private JSONObject parseJson() {
        JSONObject result;
        try {
            result = new JSONObject(priceJson);
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }

    /**
     * The result is always tagged as version 2, so computeTotal reads the discount from the
     * numeric "value" key of discount1. With org.json, putting a null discount1 or tax removes the
     * key, and computeTotal's isNull checks treat a missing key like a JSON null. A JSONException,
     * such as one from a NaN or infinite rate, makes the method return null.
     */
    public static JSONObject buildJson(double rate, JSONObject discount1, JSONArray tax, String unit, JSONArray currency) {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("version", 2);
            json.put("rate", rate);
            json.put("discount1", discount1);
            json.put("tax", tax);
            json.put("unit", unit);
            json.put("currency", currency);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            json = null;
        }
        return json;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getBillToken() {
        return billToken;
    }

    public String getDescription() {
        return description;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getGeneratorId() {
        return generatorId;
    }

    public String getHashId() {
        return hashId;
    }

    public String getInventoryDate() {
        return inventoryDate;
    }

    public String getLocalInventoryDate() {
        return AppUtils.toLocalTimestamp(inventoryDate);
    }

    public String getInventoryToken() {
        return inventoryToken;
    }

    public String getPriceJson() {
        return priceJson;
    }

    public String getProductToken() {
        return productToken;
    }

    public double getQuantity() {
        return quantity;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    // Rate minus discount plus all taxes of type 0; 0 when the stored JSON cannot be read.
    public double computeTotal() {
        JSONObject tj;
        // The US locale has grouping turned off, so a tax value such as "12.50" parses as 12.5,
        // and a comma ends the parsed number instead of acting as a thousands separator.
        NumberFormat ns = NumberFormat.getInstance(Locale.US);
        ns.setMaximumFractionDigits(2);
        ns.setMinimumFractionDigits(2);
        ns.setGroupingUsed(false);
        ns.setRoundingMode(RoundingMode.HALF_UP);
        double total = 0;
        tj = parseJson();
        if (tj != null) {
            double base = 0;
            JSONObject dj = null;
            double dv = 0;
            int i = 0;
            JSONArray tv = null;
            JSONObject js;
            try {
                // A missing or null rate counts as 0 instead of failing.
                base = tj.isNull("rate") ? 0.0d : tj.getDouble("rate");
                if (!(tj.isNull("discount1"))) {
                    dj = tj.getJSONObject("discount1");
                }
                if (!(tj.isNull("tax"))) {
                    tv = tj.getJSONArray("tax");
                }
                if (dj != null) {
                    // Version 1 keeps the discount as a formatted string under "discount_value",
                    // and version 2 keeps it as a number under "value". Any other version leaves
                    // the discount at 0. A discount object without a version key throws, and the
                    // total falls back to 0.
                    if (tj.getInt("version") == 1) {
                        dv = ns.parse(dj.getString("discount_value")).doubleValue();
                    } else if (tj.getInt("version") == 2) {
                        dv = dj.getDouble("value");
                    }
                }
                if (tv != null) {
                    // Runs before the loop with the discounted amount and the same tax array whose
                    // "value" strings are read next.
                    new GstCalculator().computeTaxValues(base - dv, tv);
                    double taxTotal = 0;
                    for (i = 0; i < tv.length(); i++) {
                        js = tv.getJSONObject(i);
                        int type = js.getInt("type");
                        String value = js.getString("value");
                        // Only entries with type 0 add to the sum, and entries of other types are
                        // read but skipped. Example: a rate of 100, a discount of 10, a type 0 tax
                        // of "9.00" and a type 1 tax of "5.00" give 9 + (100 - 10) = 99.
                        if (type == 0) {
                            taxTotal += ns.parse(value).doubleValue();
                        }
                    }
                    total = taxTotal;
                }
                // Any JSONException or ParseException above skips this line and leaves total at 0,
                // because total is only assigned after the whole tax loop succeeds.
                total += base - dv;
            } catch (JSONException | ParseException e) {
                // Ignore
            }
        }
        return total;
    }

    public String getType() {
        return type;
    }

    public void setInventoryToken(String inventoryToken) {
        this.inventoryToken = inventoryToken;
    }

    public void setPriceJson(String priceJson) {
        this.priceJson = priceJson;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

}
