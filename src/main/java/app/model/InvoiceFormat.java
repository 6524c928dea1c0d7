/*
 * Describes an invoice layout: format type, logo, background and signature URIs, and a JSON array
 * of custom items. One constructor takes the values directly. The other reads the stored shape
 * {"version":..,"formattype":..,"items":[{"logouri","bgimage","signuri","customitems"}]}, and
 * toJson writes that same shape back. getDateFormat asks an InvoiceTemplate built from the custom
 * items and falls back to dd-MM-yyyy.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class InvoiceFormat {
    /**
     * Set to 1 or read from JSON, but toJson always writes 1 regardless of this field.
     */
    private int version;
    private String formatType;
    private String logoUri;
    private String bgImage;
    private String signUri;
    private JSONArray customItems;

    /**
     * signUri is not a parameter and stays null until setSignUri runs.
     */
    public InvoiceFormat(String formatType, String logoUri, String bgImage, JSONArray customItems) {
        this.version = 1;
        this.formatType = formatType;
        this.logoUri = logoUri;
        this.bgImage = bgImage;
        this.customItems = customItems;
    }
    /**
     * Fields are filled in order, so a missing key stops the reading at that point. With no items
     * array, for example, version and formatType are set but every URI and customItems stay null.
     * Only the first element of items is read.
     */
    public InvoiceFormat(JSONObject jsonObject) {
        try {
            this.version = jsonObject.getInt("version");
            this.formatType = jsonObject.getString("formattype");
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            JSONObject itemObject = jsonArray.getJSONObject(0);
            // isNull turns a missing key or JSON null into Java null rather than the text "null".
            this.logoUri = itemObject.isNull("logouri") ? null : itemObject.getString("logouri");
            this.bgImage = itemObject.isNull("bgimage") ? null : itemObject.getString("bgimage");
            this.signUri = itemObject.isNull("signuri") ? null : itemObject.getString("signuri");
            this.customItems = itemObject.isNull("customitems") ? null : itemObject.getJSONArray("customitems");
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
    }
    public JSONArray getCustomItems() {
        return customItems;
    }
    /**
     * Examples: null customItems gives "dd-MM-yyyy"; a template date format of "" or null also
     * gives "dd-MM-yyyy"; "yyyy/MM/dd" is returned as is.
     */
    public String getDateFormat() {
        String result = "dd-MM-yyyy";
        if (customItems != null) {
            InvoiceTemplate invoiceTemplate = new InvoiceTemplate(customItems);
            result = invoiceTemplate.getDateFormat();
            if (result == null || result.isEmpty()) {
                result = "dd-MM-yyyy";
            }
        }
        return result;
    }

    /**
     * Unlike Customer.toJson, null fields become JSONObject.NULL, so every key is present; the
     * method returns null if a put fails.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 1);
            jsonObject.put("formattype", this.formatType);
            JSONArray jsonArray = new JSONArray();
            JSONObject formatObject = new JSONObject();
            formatObject.put("logouri", this.logoUri == null ? JSONObject.NULL : this.logoUri);
            formatObject.put("bgimage", this.bgImage == null ? JSONObject.NULL : this.bgImage);
            formatObject.put("signuri", this.signUri == null ? JSONObject.NULL : this.signUri);
            // customItems goes in as a nested array, which the JSON constructor reads back with
            // getJSONArray.
            formatObject.put("customitems", this.customItems == null ? JSONObject.NULL : this.customItems);
            jsonArray.put(formatObject);
            jsonObject.put("items", jsonArray);
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            jsonObject = null;
        }
        return jsonObject;
    }
    public String getFormatType() {
        return formatType;
    }
    public String getLogoUri() {
        return logoUri;
    }
    public void setCustomItems(JSONArray customItems) {
        this.customItems = customItems;
    }
    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }
    public void setLogoUri(String logoUri) {
        this.logoUri = logoUri;
    }
    public void setSignUri(String signUri) {
        this.signUri = signUri;
    }
    /**
     * Leaves out version, signUri and customItems.
     */
    @Override
    public String toString() {
        return "FormatDetailContent{" +
                "formatType='" + formatType + '\'' +
                ", logoURI='" + logoUri + '\'' +
                ", bgImage='" + bgImage + '\'' +
                '}';
    }
}
