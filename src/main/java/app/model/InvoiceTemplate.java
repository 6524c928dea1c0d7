/*
 * Models an invoice template's display settings and converts them to and from a one-element
 * JSONArray. The settings cover column visibility, names and order, plus image, date, colour,
 * font, signature, tax, language, amount and fraction options. loadTemplate finds a named entry in
 * the bundled templates_settings.json asset, builds an instance with the full constructor and
 * returns its toJsonArray output. The JSONArray constructor starts from built-in defaults and
 * overwrites only the sections present and non-null in the first element, using the same keys
 * toJsonArray writes. Each section has its own private writer, and JSON errors are swallowed,
 * printing a trace only when AppUtils.debugMode is set.
 */
package app.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class InvoiceTemplate {

    /**
     * columnNames maps item names to display names, while columns (item key to a boolean) and
     * columnOrder (item key to an int position) share item keys; loadTemplate and the JSON
     * constructor both fill them that way.
     */
    private HashMap columnNames, columns, columnOrder;
    /**
     * amountInWords comes from the constructor parameter uaiw, the asset key amount_in_words and
     * the JSON key aiw.
     */
    private boolean logoWatermark, paidIcon, dueDate, paidDate, validDate, selfSign, receiverSign, taxSummary, amountInWords, showTotalSave, showQrCode;
    /**
     * The font fields hold size names such as the default "Medium"; digits and decimals are
     * numeric text such as "2", not numbers.
     */
    private String background, title, dateFormat, headerFont, textFont, languageCode, digits, decimals;
    private boolean paymentSummary;

    public InvoiceTemplate(HashMap columnNames, HashMap columns, HashMap columnOrder, boolean logoWatermark, boolean paidIcon,
                           boolean dueDate, boolean paidDate, boolean validDate, String background, String title, String dateFormat,
                           boolean selfSign, boolean receiverSign, boolean taxSummary, String headerFont, String textFont,String language,boolean uaiw,String digit,String decimal,boolean paymentSummary,boolean showTotalSave, boolean showQrCode) {
        this.columnNames = new HashMap();
        this.columns = new HashMap();
        this.columnOrder = new HashMap();
        // The caller's maps are kept by reference, so later changes to them show in this template
        // and in its JSON.
        this.columnNames = columnNames;
        this.columns = columns;
        this.columnOrder = columnOrder;
        this.logoWatermark = logoWatermark;
        this.paidIcon = paidIcon;
        this.dueDate = dueDate;
        this.paidDate = paidDate;
        this.validDate = validDate;
        this.background = background;
        this.title = title;
        this.dateFormat = dateFormat;
        this.selfSign = selfSign;
        this.receiverSign = receiverSign;
        this.taxSummary = taxSummary;
        this.headerFont = headerFont;
        this.textFont = textFont;
        this.languageCode = language;
        this.amountInWords = uaiw;
        this.digits = digit;
        this.decimals = decimal;
        this.paymentSummary = paymentSummary;
        this.showTotalSave = showTotalSave;
        this.showQrCode = showQrCode;
    }

    private JSONObject colorsJson() {
        JSONObject json = new JSONObject();
        try {
            // Written under "colors"; the JSON constructor reads both keys back as strings, for
            // example the defaults "#FFFFFF" and "#E0E0E0".
            json.put("background", this.background);
            json.put("title", this.title);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    private JSONObject columnsJson() {
        // Copies every entry as is, and an empty map gives {} here, whereas the names and order
        // helpers give null. Keys come through an Iterator<String>, so they must be strings.
        Set keys = this.columns.keySet();
        Iterator<String> it = keys.iterator();
        JSONObject json = new JSONObject();
        while (it.hasNext()) {
            String theKey = it.next();
            try {
                json.put(theKey, this.columns.get(theKey));
            } catch (JSONException e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
        return json;
    }

    private JSONObject columnNamesJson() {
        Set keys = this.columnNames.keySet();
        Iterator<String> it = keys.iterator();
        JSONObject json = new JSONObject();
        while (it.hasNext()) {
            String theKey = it.next();
                try {
                    json.put(theKey,columnNames.get(theKey));
                } catch (JSONException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
        }
        // An empty map returns null; toJsonArray then puts null, which drops "column_names", and
        // on reading back the isNull check keeps the empty default map.
        return json.length()>0?json:null;
    }

    private JSONObject columnOrderJson() {
        Set keys = this.columnOrder.keySet();
        Iterator<String> it = keys.iterator();
        JSONObject json = new JSONObject();
        while (it.hasNext()) {
            String theKey = it.next();
                try {
                    json.put(theKey, this.columnOrder.get(theKey));
                } catch (JSONException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
        }
        // Follows the same null-for-empty rule as columnNamesJson.
        return json.length()>0?json:null;
    }

    private JSONObject datesJson() {
        JSONObject json = new JSONObject();
        try {
            // The three flags are booleans, and date_format is a pattern such as "dd-MM-yyyy".
            json.put("due_date", this.dueDate);
            json.put("paid_date", this.paidDate);
            json.put("valid_date", this.validDate);
            json.put("date_format", this.dateFormat);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    private JSONObject fontsJson() {
        JSONObject json = new JSONObject();
        try {
            // These keys hold sizes, not font names: loadTemplate passes the asset's header_size
            // and text_size here, and the defaults are "Medium".
            json.put("header_font", this.headerFont);
            json.put("text_font", this.textFont);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    private JSONObject fractionJson() {
        JSONObject json = new JSONObject();
        try {
            // digits is fed from the asset's "fraction" key, and both values stay strings in the
            // JSON.
            json.put("digits",this.digits);
            json.put("decimals",this.decimals);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    private JSONObject imagesJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("logo_watermark", this.logoWatermark);
            json.put("paid_icon", this.paidIcon);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    private JSONObject languageJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", this.languageCode);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    private JSONObject signatureJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("self_sign", this.selfSign);
            json.put("receiver_sign", this.receiverSign);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    private JSONObject taxJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("tax_summary", this.taxSummary);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    // Reads the named template's defaults from the bundled assets file.
    public static JSONArray loadTemplate(String template,Context c) {
        // Stays null when no entry has the requested name, or when a JSON error occurs before a
        // match.
        JSONArray jArr = null;
        String json;
        try {
            InputStream is = c.getAssets().open("templates_settings.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            try {
                JSONObject mainObj = new JSONObject(json);
                JSONArray jsonArray = mainObj.getJSONArray("templates");
                // Every entry is scanned without stopping, so if two share the name, the later
                // one's result replaces the earlier.
                for (int i=0;i<jsonArray.length();i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String temp = object.getString("name");
                    // The comparison is exact and case-sensitive, and template must not be null.
                    if(template.equals(temp)) {
                        HashMap columnNames = new HashMap();
                        HashMap columns = new HashMap();
                        HashMap columnOrder = new HashMap();
                        JSONArray cols = object.getJSONArray("columns");
                        for (int j=0;j<cols.length();j++) {
                            JSONObject col = cols.getJSONObject(j);
                            String item_key = col.getString("item_key");
                            boolean item_value = col.getBoolean("item_value");
                            int order = col.getInt("order");
                            // Display names are keyed by item_name, while visibility and order use
                            // item_key.
                            columnNames.put(col.getString("item_name"),col.getString("display_name"));
                            columns.put(item_key,item_value);
                            columnOrder.put(item_key,order);
                        }
                        boolean logoWatermark = object.getBoolean("logo_watermark");
                        boolean paidIcon = object.getBoolean("paid_icon");
                        boolean dueDate = object.getBoolean("due_date");
                        boolean paidDate = object.getBoolean("paid_date");
                        boolean validDate = object.getBoolean("valid_date");
                        boolean self_sign = object.getBoolean("self_sign");
                        boolean receiver_sign = object.getBoolean("receiver_sign");
                        boolean tax_summary = object.getBoolean("tax_summary");
                        boolean amount_in_words = object.getBoolean("amount_in_words");
                        // The asset uses different keys from toJsonArray: bg_color becomes
                        // background, title_color becomes title, header_size and text_size become
                        // the fonts, and fraction becomes digits.
                        String bg_color = object.getString("bg_color");
                        String title_color = object.getString("title_color");
                        String date_format = object.getString("date_format");
                        String header_size = object.getString("header_size");
                        String text_size = object.getString("text_size");
                        String language = object.getString("language");
                        String fraction = object.getString("fraction");
                        String decimals = object.getString("decimals");
                        boolean paymentSummary = object.getBoolean("payment_summary");
                        boolean showTotalSave = object.getBoolean("show_total_save");
                        boolean showQrCode = object.getBoolean("show_qr_code");
                        // Arguments are positional: language sits between the fonts and
                        // amount_in_words, and fraction comes before decimals, matching the
                        // constructor signature.
                        InvoiceTemplate template0 = new InvoiceTemplate(columnNames,columns,columnOrder,logoWatermark,paidIcon
                        ,dueDate,paidDate,validDate,bg_color,title_color,date_format,self_sign,receiver_sign,tax_summary
                        ,header_size,text_size,language,amount_in_words,fraction,decimals,paymentSummary, showTotalSave, showQrCode);
                        // The loaded settings are returned in toJsonArray form, the same shape the
                        // JSONArray constructor reads.
                        jArr = template0.toJsonArray();
                    }
                }
            } catch (JSONException e) {
                // A missing required key in any entry throws and ends the scan; jArr then keeps an
                // earlier match or stays null.
                if (AppUtils.debugMode) e.printStackTrace();
            }
        } catch (IOException e) {
            // An unreadable asset prints its trace whatever debugMode says and returns null.
            e.printStackTrace();
            return null;
        }
        return jArr;
    }

    private JSONObject amountJson() {
        JSONObject json = new JSONObject();
        try {
            // Four separate toggles share the "amount" section; the JSON constructor requires aiw
            // there but treats the other three as optional.
            json.put("aiw", this.amountInWords);
            json.put("payment_summary", this.paymentSummary);
            json.put("show_total_save", this.showTotalSave);
            json.put("show_qr_code", this.showQrCode);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return json;
    }

    public String getBackground() {
        return background;
    }

    /**
     * Returns the live map, so changes made through it alter this template.
     */
    public HashMap getColumnNames() { return columnNames; }

    public HashMap getColumnOrder() { return columnOrder; }

    public HashMap getColumns() { return columns; }

    public JSONArray toJsonArray() {
        // One object holding all twelve sections becomes the single element of the array; the JSON
        // constructor reads only index 0.
        JSONArray array = new JSONArray();
        try {
            JSONObject json = new JSONObject();
            // The names and order helpers can return null, and putting null leaves that key out of
            // the object.
            json.put("column_names", this.columnNamesJson());
            json.put("columns", this.columnsJson());
            json.put("column_order", this.columnOrderJson());
            json.put("images", this.imagesJson());
            json.put("dates", this.datesJson());
            json.put("language", this.languageJson());
            json.put("colors",this.colorsJson());
            json.put("fonts", this.fontsJson());
            json.put("signature", this.signatureJson());
            json.put("tax", this.taxJson());
            json.put("amount", this.amountJson());
            json.put("fraction", this.fractionJson());
            // If any earlier put throws, the object is never added and an empty array is returned,
            // which the JSON constructor turns into all defaults.
            array.put(json);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return array;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDecimals() {
        return decimals;
    }

    public String getDigits() {
        return digits;
    }

    public String getHeaderFont() {
        return headerFont;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getTextFont() {
        return textFont;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAmountInWords() {
        return amountInWords;
    }

    public boolean isDueDate() {
        return dueDate;
    }

    public boolean isLogoWatermark() {
        return logoWatermark;
    }

    public boolean isPaidDate() {
        return paidDate;
    }

    public boolean isPaidIcon() {
        return paidIcon;
    }

    public boolean isPaymentSummary() {
        return paymentSummary;
    }

    public boolean isReceiverSign() {
        return receiverSign;
    }

    public boolean isSelfSign() {
        return selfSign;
    }

    public boolean isShowQrCode() {
        return showQrCode;
    }

    public boolean isShowTotalSave() { return showTotalSave; }

    public boolean isTaxSummary() {
        return taxSummary;
    }

    public boolean isValidDate() {
        return validDate;
    }

    /**
     * Sets every field to a default first, so sections that are absent or null keep them. With a
     * null or empty array the template shows due, paid and valid dates, the logo watermark and the
     * paid icon. It also uses "dd-MM-yyyy" and "en" and has empty column maps.
     */
    public InvoiceTemplate(JSONArray jsonArray) {
        columnNames = new HashMap();
        columnOrder = new HashMap();
        columns = new HashMap();
        logoWatermark = true;
        paidIcon = true;
        dueDate = true;
        paidDate = true;
        validDate = true;
        selfSign = true;
        receiverSign = false;
        taxSummary = false;
        amountInWords = true;
        showTotalSave = false;
        showQrCode = false;
        background = "#FFFFFF";
        title = "#E0E0E0";
        dateFormat = "dd-MM-yyyy";
        headerFont = "Medium";
        textFont = "Medium";
        languageCode = "en";
        digits = "2";
        decimals = "2";
        paymentSummary = false;
        if (jsonArray!=null&&jsonArray.length()>0) {
            try {
                // Only the first element is read; any further elements are ignored.
                JSONObject json = jsonArray.getJSONObject(0);
                if(!json.isNull("column_names")) {
                    this.columnNames.clear();
                    JSONObject jColumnNames = json.getJSONObject("column_names");
                    Iterator<String> key = jColumnNames.keys();
                    while (key.hasNext()) {
                        String k = key.next();
                        this.columnNames.put(k, jColumnNames.getString(k));
                    }
                }
                if (!json.isNull("columns")) {
                    this.columns.clear();
                    JSONObject jColumns = json.getJSONObject("columns");
                    Iterator<String> key = jColumns.keys();
                    while (key.hasNext()){
                        String k = key.next();
                        this.columns.put(k, jColumns.getBoolean(k));
                    }
                }
                if(!json.isNull("column_order")) {
                    this.columnOrder.clear();
                    JSONObject jColumnNames = json.getJSONObject("column_order");
                    Iterator<String> key = jColumnNames.keys();
                    while (key.hasNext()) {
                        String k = key.next();
                        this.columnOrder.put(k, jColumnNames.getInt(k));
                    }
                }
                if (!json.isNull("images")) {
                    JSONObject jImages = json.getJSONObject("images");
                    // Inside a present section, keys read with getBoolean or getString are
                    // required: a missing one throws, and the catch below then skips every later
                    // section, which keeps its defaults.
                    this.logoWatermark = jImages.getBoolean("logo_watermark");
                    this.paidIcon = jImages.getBoolean("paid_icon");
                }
                if (!json.isNull("dates")) {
                    JSONObject jDates = json.getJSONObject("dates");
                    this.dueDate = jDates.getBoolean("due_date");
                    this.paidDate = jDates.getBoolean("paid_date");
                    this.validDate = jDates.getBoolean("valid_date");
                    // date_format is the one optional key in this section and falls back to the
                    // same default.
                    this.dateFormat = jDates.isNull("date_format") ? "dd-MM-yyyy" : jDates.getString("date_format");
                }
                if (!json.isNull("colors")) {
                    JSONObject jcolors = json.getJSONObject("colors");
                    this.background = jcolors.getString("background");
                    this.title = jcolors.getString("title");
                }
                if (!json.isNull("fonts")) {
                    JSONObject jfonts = json.getJSONObject("fonts");
                    this.headerFont = jfonts.getString("header_font");
                    this.textFont = jfonts.getString("text_font");
                }
                if (!json.isNull("signature")) {
                    JSONObject jsign = json.getJSONObject("signature");
                    this.selfSign = jsign.getBoolean("self_sign");
                    this.receiverSign = jsign.getBoolean("receiver_sign");
                }
                if (!json.isNull("tax")) {
                    JSONObject jtax = json.getJSONObject("tax");
                    this.taxSummary = jtax.getBoolean("tax_summary");
                }
                if (!json.isNull("language")) {
                    JSONObject jlang = json.getJSONObject("language");
                    this.languageCode = jlang.getString("code");
                }
                if (!json.isNull("amount")) {
                    JSONObject jin = json.getJSONObject("amount");
                    this.amountInWords = jin.getBoolean("aiw");
                    // Only aiw is required here; the other three flags keep their defaults when
                    // absent or null.
                    if(!jin.isNull("show_total_save")) {
                        this.showTotalSave = jin.getBoolean("show_total_save");
                    }
                    if(!jin.isNull("payment_summary")) {
                        this.paymentSummary = jin.getBoolean("payment_summary");
                    }
                    if(!jin.isNull("show_qr_code")) {
                        this.showQrCode = jin.getBoolean("show_qr_code");
                    }
                }
                if (!json.isNull("fraction")) {
                    JSONObject jfrac = json.getJSONObject("fraction");
                    this.digits = jfrac.getString("digits");
                    // digits is required in this section, while decimals is optional.
                    if(!jfrac.isNull("decimals")) {
                        this.decimals = jfrac.getString("decimals");
                    }
                }
            } catch (JSONException e) {
                // Sections parsed before the failure keep their values, and the failing one may be
                // half-assigned: for example, logoWatermark is set while paidIcon stays true if
                // paid_icon is missing.
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
    }

}
