/*
 * Registers a bill template on the server and, on success, renames the local copy to the token the
 * server assigns. createBillFormat sends the template's current format token and type, plus the
 * logo URI, background image and custom items when they are not null. A usable reply has a second
 * element holding a non-empty createbillformat2 array whose first entry carries the new token.
 * That token replaces the old one in FormatInfo, in the default-format preference when it held the
 * old token, and on the template itself before the template is saved.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.R;
import analytics.Analytics;
import app.model.InvoiceTemplate2;
import app.storage.FormatInfo;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class BillFormatCreator {

    private static final String createBillFormatUrl = ServerConfig.getInstance().getBaseUrl() + "/createbillformat2";
    private Context context;
    private PreferenceStore preferences;

    public BillFormatCreator(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(this.context);
    }

    /**
     * The template is changed in place on success: its format token and sync state are
     * overwritten, so a caller holding it sees the server values afterwards.
     */
    public boolean createBillFormat(InvoiceTemplate2 billTemplate) {
        // If app needs to be upgraded first, exit without creating the format
        if (preferences.getBoolean(context.getString(R.string.preference_upgrade_app),
                false)) {
            Log.e("CreateBillFormat", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token!=null) {
            ApiClient client = ApiClient.getInstance(context);
            try {
                Map params = new HashMap();
                params.put("token", token);
                params.put("formattoken", billTemplate.getFormatToken());
                params.put("formattype", billTemplate.getFormatType());
                // Optional fields are left out of the request when null rather than sent empty,
                // and customitems is sent as the JSON array's text form.
                if (billTemplate.getLogoUri()!=null) params.put("logouri", billTemplate.getLogoUri());
                if (billTemplate.getBgImage()!=null) params.put("bgimage", billTemplate.getBgImage());
                if (billTemplate.getCustomItems()!=null) params.put("customitems", billTemplate.getCustomItems().toString());
                JSONArray result = client.post(createBillFormatUrl, params);
                if (result!=null) {
                    int lastError = result.getJSONObject(0).getInt("last_error");
                    if (lastError==0) {
                        // A success code alone is not enough: without a second element holding a
                        // non-empty createbillformat2 array, the call returns false and nothing
                        // local changes.
                        if (result.length()>1) {
                            JSONArray creationNode = result.getJSONObject(1).getJSONArray("createbillformat2");
                            if (creationNode.length()>0) {
                                String formatToken = creationNode.getJSONObject(0).getString("formattoken");
                                // An empty token from the server counts as failure, so the local
                                // template is not renamed to an empty name.
                                if (!formatToken.isEmpty()) {
                                    FormatInfo formatInfo = FormatInfo.getInstance(context);
                                    // Erase older format name and save this new one
                                    formatInfo.replaceFormatToken(billTemplate.getFormatToken(),
                                            formatToken);
                                    // If this is default bill template, set new name to it
                                    String defaultFormat = preferences.getString(context.getString(R.string.preference_default_format), "");
                                    // The stored default is compared with the old name. This must
                                    // happen before setFormatToken() overwrites it.
                                    if (defaultFormat.equals(billTemplate.getFormatToken())) {
                                        // For example, if the default preference holds "local-3",
                                        // the template's token is "local-3" and the server returns
                                        // "srv-9", the preference becomes "srv-9"; a default that
                                        // names another template is left as it is.
                                        preferences.putString(context.getString(R.string.preference_default_format), formatToken);
                                    }
                                    billTemplate.setFormatToken(formatToken);
                                    // The saved copy always has syncState 1, whatever the caller
                                    // passed in.
                                    billTemplate.setSyncState(1);
                                    formatInfo.saveFormat(billTemplate);
                                    // The analytics event is logged only after saveFormat returns;
                                    // an exception from the save skips it, and the method returns
                                    // false from the catch below.
                                    Analytics.getInstance(context).logEvent("new_profile", null);
                                    return true;
                                } else  Log.e("CreateBillFormat", "format token came empty from server");
                            } else Log.e("CreateBillFormat", "Incomplete data from server");
                        } else Log.e("CreateBillFormat", "Error from server: "+lastError);
                    } else if (lastError == 1001) {
                        // This token is obsolete
                        Log.e("CreateBillFormat", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                    } else Log.e("CreateBillFormat", "Error from server: "+lastError);
                } else Log.e("CreateBillFormat", "Null response from server");
            } catch (Exception e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
        return false;
    }
}
