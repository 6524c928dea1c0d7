/*
 * Sends a batch of products to the server in one request and reports whether the server accepted
 * it. addProducts serializes the whole JSONObject into a single productlist parameter next to the
 * auth token. Success depends only on status code 0 in the first reply element, and nothing else
 * in the reply is read. Nothing is sent when the upgrade flag is set or no token is available.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class ProductAdder {
    private Context context;
    private static final String addProductsUrl = ServerConfig.getInstance().getBaseUrl() + "/addproducts";
    private PreferenceStore preferences;

    public ProductAdder(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(this.context);
    }

    /**
     * products must not be null: its toString call would throw a NullPointerException, which the
     * JSONException handler below does not catch.
     */
    public boolean addProducts(JSONObject products) {
        // If app needs to be upgraded first, exit without batch processing
        if (preferences.getBoolean(context.getString(R.string.preference_upgrade_app),
                false)) {
            Log.e("AddProducts", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token!=null) {
            ApiClient client = ApiClient.getInstance(context);
            try {
                Map params = new HashMap();
                params.put("token", token);
                params.put("productlist", products.toString());
                JSONArray result = client.post(addProductsUrl, params);
                if (result != null) {
                    int lastError = result.getJSONObject(0).getInt("last_error");
                    if (lastError == 0) {
                        // OK, products are synced on server...
                        if (AppUtils.debugMode) Log.d("AddProducts", "product are synced");
                        return true;
                    } else if (lastError == 1001) {
                        // This token is obsolete
                        Log.e("AddProducts", "Authentication failure");
                        // Code 1001 refreshes the selected company and returns false; the batch is
                        // not retried here.
                        AppUtils.refreshSelectedCompany(context);
                        return false;
                    } else Log.e("AddProducts", "Server error:"+lastError);
                } else Log.e("AddProducts", "null response from server");
            } catch (JSONException e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        } else Log.e("AddProducts", "Invalid token");
        return false;
    }
}
