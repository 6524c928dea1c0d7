/*
 * Reports one store purchase to the server. addPurchase maps the fields of a generic
 * SelectableOption onto the purchase parameters. It treats status code 0 in the first reply
 * element as success and reads nothing else from the reply. Nothing is sent when the upgrade flag
 * is set or no auth token exists.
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

public class PurchaseAdder {
    private Context context;
    private static final String addPurchaseUrl = ServerConfig.getInstance().getBaseUrl() + "/addpurchase";
    private PreferenceStore preferences;

    public PurchaseAdder(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(this.context);
    }

    /**
     * The option carries purchase data in reused fields: code is the product id, label the
     * purchase token, description the purchase time, sort order the purchase state and the
     * selected flag auto-renewal.
     */
    public boolean addPurchase(SelectableOption purchase) {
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
                // The state number is sent as text, so a sort order of 0 goes out as "0".
                params.put("purchaseState", String.valueOf(purchase.getSortOrder()));
                // Auto-renewal goes out as a string flag: a selected option sends "1", an
                // unselected one sends "0".
                params.put("autoRenewing", purchase.isSelected()?"1":"0");

                JSONArray result = client.post(addPurchaseUrl, params);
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
