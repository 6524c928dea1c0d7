/*
 * Keeps GST entries in a JSON tax array consistent and computes their amounts. The static splitGst
 * either replaces one IGST entry with equal SGST and CGST halves or merges a matching SGST and
 * CGST pair into one IGST entry. buildTaxEntry and computeTaxValues share one formatter and apply
 * the same two rules: type 0 adds its percent on top of the amount, and type 1 takes its share out
 * of an amount that already includes all type-1 percents. computeTaxValues widens the shared
 * formatter to three decimals and narrows it again, so calls on one instance must not overlap.
 */
package app.util;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.TaxEntry;

public class GstCalculator {
    /**
     * Parses percent text and formats every value written by the instance methods; the US locale
     * fixes the dot as decimal separator whatever the device locale.
     */
    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);

    /**
     * Two fixed decimals with no grouping, so 7.5 becomes "7.50" and 1234.5 becomes "1234.50",
     * never "1,234.50".
     */
    public GstCalculator() {
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setGroupingUsed(false);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    // Splits an IGST entry into SGST and CGST halves, or merges SGST and CGST into IGST when allowIgst is set
    public static void splitGst(JSONArray taxArray, boolean allowIgst) {
        if (taxArray == null)
            return;

        String type;
        boolean hasIgst = false;
        boolean hasSgst = false;
        boolean hasCgst = false;
        int sgstPos = -1;
        int cgstPos = -1;
        int igstPos = -1;

        // Entries that fail to parse as JSON or TaxEntry are skipped, and the position kept for
        // each name is the last one seen before the scan stops.
        for (int i = 0; i < taxArray.length(); i++) {
            try {
                JSONObject jsonObject = taxArray.getJSONObject(i);
                TaxEntry entry = new TaxEntry(jsonObject);
                type = entry.getName();

                switch (type) {
                    case "IGST":
                        hasIgst = true;
                        igstPos = i;
                        break;

                    case "SGST":
                        hasSgst = true;
                        sgstPos = i;
                        break;

                    case "CGST":
                        hasCgst = true;
                        cgstPos = i;
                }

                // Scanning stops at the first IGST, or once both SGST and CGST have been seen, so
                // later duplicates are never looked at.
                if (hasIgst || (hasCgst && hasSgst))
                    break;
            } catch (JSONException exception) {
                if (AppUtils.debugMode)
                    exception.printStackTrace();
            }
        }

        // Work happens only when the array disagrees with allowIgst: an IGST with allowIgst false
        // is split, and no IGST with allowIgst true may be merged; otherwise the array is left as
        // is.
        if (taxArray.length() > 0 && hasIgst == !allowIgst) {
            // The method is static and cannot reach amountFormat, so an equivalent two-decimal
            // formatter is built here.
            NumberFormat decimalFormat = NumberFormat.getInstance(Locale.US);
            decimalFormat.setMaximumFractionDigits(2);
            decimalFormat.setMinimumFractionDigits(2);
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

            if (hasIgst) {
                try {
                    JSONObject jsonObject = taxArray.getJSONObject(igstPos);
                    TaxEntry igstEntry = new TaxEntry(jsonObject);
                    int quoteType = igstEntry.getType();
                    double igstPercent = igstEntry.getPercent();
                    String lookupCode = igstEntry.getHsnCode();

                    // Each half keeps the IGST type and HSN code, so IGST 5 gives SGST "2.50" and
                    // CGST "2.50".
                    double newPercent = igstPercent / 2.0D;
                    TaxEntry sgstEntry = new TaxEntry(null, "SGST", decimalFormat.format(newPercent), true, quoteType, lookupCode);
                    TaxEntry cgstEntry = new TaxEntry(null, "CGST", decimalFormat.format(newPercent), true, quoteType, lookupCode);

                    // The replacements are appended, so they end up at the end of the array rather
                    // than where the IGST entry stood.
                    taxArray.remove(igstPos);
                    taxArray.put(sgstEntry.toJsonDetailed());
                    taxArray.put(cgstEntry.toJsonDetailed());
                } catch (JSONException exception) {
                    if (AppUtils.debugMode)
                        exception.printStackTrace();
                }
            } else if (hasCgst && hasSgst) {
                try {
                    JSONObject cgstObject = taxArray.getJSONObject(cgstPos);
                    JSONObject sgstObject = taxArray.getJSONObject(sgstPos);

                    TaxEntry cgstEntry = new TaxEntry(cgstObject);
                    TaxEntry sgstEntry = new TaxEntry(sgstObject);

                    int cgstType = cgstEntry.getType();
                    int sgstType = sgstEntry.getType();

                    double cgstPercent = cgstEntry.getPercent();
                    double sgstPercent = sgstEntry.getPercent();
                    String lookupCode = sgstEntry.getHsnCode();

                    // A pair with different types is left unmerged; when merging, the HSN code
                    // comes from the SGST entry, so SGST 9 plus CGST 9 yields IGST "18.00".
                    if (cgstType == sgstType) {
                        TaxEntry igstEntry = new TaxEntry(null, "IGST", decimalFormat.format(cgstPercent + sgstPercent), true, cgstType, lookupCode);
                        // Remove the higher index first so the lower one does not shift
                        taxArray.remove(Math.max(cgstPos, sgstPos));
                        taxArray.remove(Math.min(cgstPos, sgstPos));
                        taxArray.put(igstEntry.toJsonDetailed());
                    }
                } catch (JSONException exception) {
                    if (AppUtils.debugMode)
                        exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a JSON object with real_name, type, value and percent for one entry; for type 1 it
     * also rewrites "value" in every element of allItems. The entry's own percent is added to the
     * type-1 percents of allItems to form the composite rate.
     */
    public JSONObject buildTaxEntry(double amount, JSONArray allItems, TaxEntry entry) {
        JSONObject jsonObject = new JSONObject();

        String name = entry.getName();
        int tier = entry.getType();
        String rawPercentText = entry.getPercentText();

        try {
            double parentPercent = 0.0D;

            for (int i = 0; i < allItems.length(); i++) {
                JSONObject jo = allItems.getJSONObject(i);

                int itemTier = jo.getInt("type");

                if (itemTier == 1)
                    parentPercent += jo.getDouble("percent");
            }

            jsonObject.put("real_name", name);
            jsonObject.put("type", tier);

            // A bad percent text throws ParseException and the method returns null.
            double percentValue = amountFormat.parse(rawPercentText).doubleValue();
            amountFormat.setGroupingUsed(false);

            // Type 0 is tax on top, so an amount of 200 at 5 gives "10.00".
            if (tier == 0) {
                Double taxAmount = amount * (percentValue / 100.0D);
                jsonObject.put("value", amountFormat.format(taxAmount));
            } else {
                // Type 1 extracts the tax from an amount that includes it. With amount 118, an
                // entry at 9 and one type-1 item at 9, the composite is 18, the available tax is
                // 118·18/118 = 18, and the item and the entry each get "9.00".
                double compositePercent = percentValue + parentPercent;
                double availableValue = amount * compositePercent / (100.0D + compositePercent);

                // This loop rewrites "value" in every element of allItems, including any type-0
                // ones, using the composite share.
                for (int i = 0; i < allItems.length(); i++) {
                    JSONObject childObject = allItems.getJSONObject(i);

                    double itemPercent = childObject.getDouble("percent");
                    double childValue = availableValue * itemPercent / compositePercent;

                    childObject.put("value", amountFormat.format(childValue));
                }

                Double compositePart = availableValue * percentValue / compositePercent;
                jsonObject.put("value", amountFormat.format(compositePart));
            }

            // The percent is stored as a number, not as formatted text.
            jsonObject.put("percent", percentValue);
        } catch (JSONException | ParseException exception) {
            if (AppUtils.debugMode)
                exception.printStackTrace();

            // On failure, some allItems values may already have been rewritten by the loop above.
            return null;
        }

        return jsonObject;
    }

    /**
     * Writes a formatted "value" into each entry of taxList, using the same type 0 and type 1
     * rules as buildTaxEntry. Returns true with no change for a null or empty list, and false on
     * the first malformed entry.
     */
    public boolean computeTaxValues(double subtotal, JSONArray taxList) {
        if (taxList == null || taxList.length() <= 0) {
            return true;
        }

        // The first pass sums type-1 percents so that every inclusive entry can be sized against
        // the same total.
        double compositePercent = 0.0D;

        for (int i = 0; i < taxList.length(); i++) {
            try {
                JSONObject jsonObject = taxList.getJSONObject(i);
                if (jsonObject != null) {
                    int tier = jsonObject.getInt("type");
                    if (tier == 1) {
                        compositePercent += jsonObject.getDouble("percent");
                    }
                }
            } catch (JSONException exception) {
                if (AppUtils.debugMode)
                    exception.printStackTrace();

                return false;
            }
        }

        // Values are written with up to three decimals (at least two), so 10.125 stays "10.125".
        amountFormat.setMaximumFractionDigits(3);

        for (int i = 0; i < taxList.length(); i++) {
            try {
                JSONObject jsonObject = taxList.getJSONObject(i);
                if (jsonObject != null) {
                    int tier = jsonObject.getInt("type");
                    double percentValue = jsonObject.getDouble("percent");
                    double taxValue;

                    if (tier == 0)
                        taxValue = subtotal * (percentValue / 100.0D);
                    else {
                        // With a subtotal of 1180 and type-1 entries at 9 and 9, the base is
                        // 1180·18/118 = 180 and each entry gets "90.00"; a type-0 entry at 2 gives
                        // "23.60".
                        double baseValue = subtotal * compositePercent / (100.0D + compositePercent);
                        taxValue = baseValue * percentValue / compositePercent;
                    }

                    jsonObject.put("value", amountFormat.format(taxValue));
                }
            } catch (JSONException exception) {
                if (AppUtils.debugMode)
                    exception.printStackTrace();

                return false;
            }
        }

        // Restores the two-decimal width that buildTaxEntry expects.
        amountFormat.setMaximumFractionDigits(2);

        return true;
    }
}
