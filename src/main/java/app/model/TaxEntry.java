/*
 * Represents one tax: a name, a percentage kept as text, a selection flag, an integer type and an
 * optional HSN code. It serialises in three forms: a detailed form with the percent parsed to a
 * number, a selection form with the raw text, and a per-item form built by GstCalculator. The JSON
 * constructor restores name, percent, type and HSN code, but leaves key null and selected false.
 */
package app.model;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.GstCalculator;

public class TaxEntry {
    private String key, name, percentText,hsnCode;
    private boolean selected;
    private int type;

    public TaxEntry(String key, String name, String percentText, boolean selected,int type,String hsnCode) {
        this.key = key;
        this.name = name;
        this.percentText = percentText;
        this.selected = selected;
        this.type = type;
        this.hsnCode = hsnCode;
    }

    public JSONObject toJsonDetailed() {
        JSONObject json = new JSONObject();
        // NumberFormat for Locale.US parses from the start and stops at the first character it
        // cannot use, so "18.5" gives 18.5 and "18%" gives 18; text with no leading number throws
        // ParseException.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        try {
            json.put("real_name", this.name);
            json.put("type", this.type);
            // If parsing fails, the catch skips the rest, leaving real_name and type but no
            // percent or hsncode.
            json.put("percent", nf.parse(this.percentText).doubleValue());
            if(this.hsnCode!=null&&!this.hsnCode.isEmpty()) {
                json.put("hsncode",this.hsnCode);
            }
        } catch (JSONException | ParseException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    public JSONObject toJsonWithItems(double discount_amount,JSONArray invoice_items) {
        // Delegates to a new GstCalculator on each call, passing the discount, the item list and
        // this entry.
        return new GstCalculator().buildTaxEntry(discount_amount,invoice_items,this);
    }

    public JSONObject toJsonSelection() {
        JSONObject json = new JSONObject();
        try {
            json.put("real_name", this.name);
            json.put("percent", this.percentText);
            json.put("is_selected", this.selected);
            json.put("type", this.type);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
            // On a JSON error the selection form returns null, whereas the detailed form returns a
            // partial object.
            json = null;
        }
        return json;
    }

    public String getHsnCode() {
        return hsnCode;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses percentText with the same US rules as toJsonDetailed; on failure it always prints the
     * trace and returns 0.
     */
    public double getPercent() {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        double amount=0;
        try {
            amount = nf.parse(percentText).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return amount;
    }

    public String getPercentText() {
        return percentText;
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public TaxEntry(JSONObject json) {
        try {
            // falls back to "real_name" when "name" is absent
            this.name = json.getString(json.isNull("name") ? "real_name" : "name");
            this.percentText = json.getString("percent");
            this.type = json.getInt("type");
            // hsncode is read with getString, so JSON without it throws into the catch, after
            // name, percent and type are already set.
            this.hsnCode = json.getString("hsncode");
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
    }
}
