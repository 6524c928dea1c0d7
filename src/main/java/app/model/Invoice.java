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
 * The price breakdown lives in the json string; computeTotal reads the rate from that JSON, not
 * from the rate field.
 */
public class Invoice {
    private String invoiceNumber;
    private String customerName;
    private String currency;
    private String json;
    private String status;
    private String code;
    private String unit;
    private int count;
    private double rate;
    private String reference;
    private String notes;
    private String issuerName;
    private String region;

    public Invoice(String invoiceNumber, String customerName, String issuerName, String currency, double rate, String json, String notes, int count, String region, String unit, String status, String code, String reference) {
        this.invoiceNumber = invoiceNumber;
        this.customerName = customerName;
        this.issuerName = issuerName;
        this.currency = currency;
        this.rate = rate;
        this.json = json;
        this.notes = notes;
        this.count = count;
        this.region = region;
        this.unit = unit;
        this.status = status;
        this.code = code;
        this.reference = reference;
    }

    /**
     * Malformed JSON yields null rather than an exception.
     */
    private JSONObject parseJson() {
        JSONObject result;
        try {
            result = new JSONObject(json);
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }

    /**
     * Always writes version 2, so computeTotal reads the discount's numeric "value". A NaN or
     * infinite rate makes put throw, and the method then returns null.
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

    public String getStatus() {
        return status;
    }

    public String getRegion() {
        return region;
    }

    public String getNotes() {
        return notes;
    }

    public String getCode() {
        return code;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getReference() {
        return reference;
    }

    public String getUnit() {
        return unit;
    }

    public String getFormattedUnit() {
        return AppUtils.toLocalTimestamp(unit);
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getJson() {
        return json;
    }

    public String getCustomerName() {
        return customerName;
    }

    public double getRate() {
        return rate;
    }

    public int getCount() {
        return count;
    }

    // Rate minus discount plus all taxes of type 0; 0 when the stored JSON cannot be read.
    public double computeTotal() {
        JSONObject tj;
        // US locale so '.' is the decimal separator. The fraction-digit and rounding settings only
        // affect formatting; with grouping off, parsing stops at a comma.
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
                // isNull is true for a missing key too, so an absent rate counts as 0.
                base = tj.isNull("rate") ? 0.0d : tj.getDouble("rate");
                if (!(tj.isNull("discount1"))) {
                    dj = tj.getJSONObject("discount1");
                }
                if (!(tj.isNull("tax"))) {
                    tv = tj.getJSONArray("tax");
                }
                if (dj != null) {
                    // Version 1 stores the discount as a formatted string, version 2 as a number;
                    // any other version leaves the discount at 0. A missing "version" throws and
                    // the total is 0.
                    if (tj.getInt("version") == 1) {
                        dv = ns.parse(dj.getString("discount_value")).doubleValue();
                    } else if (tj.getInt("version") == 2) {
                        dv = dj.getDouble("value");
                    }
                }
                if (tv != null) {
                    // Taxes are computed on the discounted amount before the loop reads each
                    // entry's "value" string.
                    new GstCalculator().computeTaxValues(base - dv, tv);
                    double taxTotal = 0;
                    for (i = 0; i < tv.length(); i++) {
                        js = tv.getJSONObject(i);
                        int type = js.getInt("type");
                        String value = js.getString("value");
                        // Only type-0 taxes are added to the total.
                        if (type == 0) {
                            taxTotal += ns.parse(value).doubleValue();
                        }
                    }
                    total = taxTotal;
                }
                // Example: rate 100, discount 10 and one type-0 tax "9.00" give 99.0. Every call
                // that can throw runs before this point, so a failure returns 0, never a partial
                // sum.
                total += base - dv;
            } catch (JSONException | ParseException e) {
                // Ignore
            }
        }
        return total;
    }

    public String getCurrency() {
        return currency;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
