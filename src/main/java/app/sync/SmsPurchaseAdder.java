/*
 * Reports one purchase to the addsmsgooglepurchase action, using the same field mapping as
 * PurchaseAdder except that no auto-renewing flag is sent. Success is status code 0 in the first
 * reply element. Code 1001 refreshes the selected company, and any other code, a null reply or a
 * JSONException gives false. Nothing is sent when the upgrade flag is set or no auth token exists.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import app.R;
import app.model.SelectableOption;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class SmsPurchaseAdder {
    private Context context;
    private static final String addSmsGooglePurchaseUrl = ServerConfig.getInstance().getBaseUrl() + "/addsmsgooglepurchase";
    private PreferenceStore preferences;

    public SmsPurchaseAdder(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(this.context);
    }

    /**
     * Logs use the AddPurchase tag, the same one PurchaseAdder uses, so entries from both requests
     * appear under one tag.
     */
    public boolean addSmsGooglePurchase(SelectableOption purchase) {
        // If app needs to be upgraded first, exit without batch processing
        if (preferences.getBoolean(context.getString(R.string.preference_upgrade_app),
                false)) {
            Log.e("AddPurchase", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token!=null) {
            ApiClient client = ApiClient.getInstance(context);
            try {
                Map params = new HashMap();
                params.put("token", token);
                params.put("productId", purchase.getCode());
                params.put("purchasetoken", purchase.getLabel());
                params.put("purchaseTime", purchase.getDescription());
                // The sort order is sent as its decimal text, and the option's selected flag is
                // not read at all.
                params.put("purchaseState", String.valueOf(purchase.getSortOrder()));

                JSONArray result = client.post(addSmsGooglePurchaseUrl, params);
                if (result != null) {
                    int lastError = result.getJSONObject(0).getInt("last_error");
                    if (lastError == 0) {
                        // OK, purchase are synced on server...
                        if (AppUtils.debugMode) Log.d("AddPurchase", "purchase is synced");
                        return true;
                    } else if (lastError == 1001) {
                        // This token is obsolete
                        Log.e("AddPurchase", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                        // A false result here leaves any retry to the caller; nothing is stored
                        // locally for a later attempt.
                        return false;
                    } else Log.e("AddPurchase", "Server error:"+lastError);
                } else Log.e("AddPurchase", "null response from server");
            } catch (JSONException e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        } else  Log.e("AddPurchase", "Invalid token");
        return false;
    }
}
