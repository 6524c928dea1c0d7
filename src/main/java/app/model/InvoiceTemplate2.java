/*
 * Stores an invoice template. Token, type, version, isSelf and syncState are plain fields, while
 * the logo URI, background image and custom items live in templateJson, a one-element JSON array
 * string. Each getter parses templateJson afresh. Each setter parses it, changes the object at
 * index 0 and writes the whole string back. Custom items are kept as a string inside that object,
 * so getCustomItems parses twice. getLogoFile turns the logo URI into a path under the app's files
 * directory.
 */
package app.model;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class InvoiceTemplate2 {
    private String formatToken;
    private String formatType;
    private String templateJson;
    private int version;
    private int isSelf;
    private int syncState;

    /**
     * templateJson is kept as given; if it is not an array whose first element is an object, the
     * JSON getters return null.
     */
    public InvoiceTemplate2(String formatToken, String formatType, int version, String templateJson, int isSelf, int syncState) {
        this.formatToken = formatToken;
        this.formatType = formatType;
        this.version = version;
        this.syncState = syncState;
        this.isSelf = isSelf;
        this.templateJson = templateJson;
    }

    /**
     * Builds templateJson from separate values: logoUri "a.png" and bgImage "" give
     * [{"logouri":"a.png","bgimage":null}]. No signuri key is written, and customitems is written
     * only when given.
     */
    public InvoiceTemplate2(String formatToken, String logoUri, String bgImage, String formatType, int version, int isSelf, int syncState, JSONArray jsonCustomItems) {
        this.formatToken = formatToken;
        this.formatType = formatType;
        this.version = version;
        this.isSelf = isSelf;
        this.syncState = syncState;
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            // A null, empty or literal "null" URI becomes JSONObject.NULL, so getLogoUri later
            // returns null for all three.
            jsonObject.put("logouri", logoUri == null ? JSONObject.NULL : logoUri.isEmpty() || logoUri.equals("null") ? JSONObject.NULL : logoUri);
            jsonObject.put("bgimage", bgImage == null ? JSONObject.NULL : bgImage.isEmpty() || bgImage.equals("null") ? JSONObject.NULL : bgImage);
            if (jsonCustomItems != null) {
                // Stored as the array's text, not as a nested array; getCustomItems and
                // setCustomItems keep this form.
                jsonObject.put("customitems", jsonCustomItems.toString());
            }
            jsonArray.put(jsonObject);
            this.templateJson = jsonArray.toString();
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
    }
    public String getBgImage() {
        try {
            JSONArray jsonArray = new JSONArray(templateJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // Same parse as getLogoUri, keyed on bgimage; a parse failure yields null.
            return jsonObject.isNull("bgimage") ? null : jsonObject.getString("bgimage");
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            return null;
        }
    }
    public JSONArray getCustomItems() {
        try {
            JSONArray jsonArray = new JSONArray(templateJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // This parse reads the string value, and the next line turns it back into an array; a
            // string that is not a JSON array is caught and gives null.
            String customItems = jsonObject.isNull("customitems") ? null : jsonObject.getString("customitems");
            return customItems != null ? new JSONArray(customItems) : null;
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            return null;
        }
    }
    public int getVersion() {
        return version;
    }
    public int getSyncState() {
        return syncState;
    }
    /**
     * Example: logo URI "a.png" gives <filesDir>/logoDir/a.png. The file is only named and is not
     * checked for existence; with no logo the result is null.
     */
    public File getLogoFile(Context context) {
        String logoURI = getLogoUri();
        File logoFile = null;
        if (logoURI != null) {
            // The absolute files directory is joined to the separator as a string.
            String logoDirPath = context.getFilesDir().getAbsoluteFile() + File.separator + "logoDir";
            logoFile = new File(logoDirPath, logoURI);
        }
        return logoFile;
    }
    public String getFormatType() {
        return formatType;
    }
    public String getLogoUri() {
        try {
            JSONArray jsonArray = new JSONArray(templateJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            return jsonObject.isNull("logouri") ? null : jsonObject.getString("logouri");
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            return null;
        }
    }
    public String getFormatToken() {
        return formatToken;
    }
    public int getIsSelf() {
        return isSelf;
    }
    public String getTemplateJson() {
        return templateJson;
    }
    public void setCustomItems(JSONArray jsonCustomItems) {
        try {
            JSONArray jsonArray = new JSONArray(templateJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // Passing null removes the customitems key, since put with a null value drops it;
            // getCustomItems then returns null.
            jsonObject.put("customitems", jsonCustomItems == null ? null : jsonCustomItems.toString());
            // Written back only after the put succeeds.
            templateJson = jsonArray.toString();
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
    }
    public void setFormatToken(String formatToken) {
        this.formatToken = formatToken;
    }
    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }
    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public void setLogoUri(String logoUri) {
        try {
            JSONArray jsonArray = new JSONArray(templateJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // Same normalisation as the constructor; if parsing fails, templateJson is left
            // unchanged because it is reassigned only after the put.
            jsonObject.put("logouri", logoUri == null ? JSONObject.NULL : logoUri.isEmpty() || logoUri.equals("null") ? JSONObject.NULL : logoUri);
            this.templateJson = jsonArray.toString();
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
    }
}
