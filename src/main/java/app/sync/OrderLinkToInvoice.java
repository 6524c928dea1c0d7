/*
 * Links an order to an invoice on the server. After checking the upgrade flag and the auth token,
 * it posts the token and both entity tokens through the shared ApiClient and reads "last_error"
 * from the first element of the reply. Only code 0 counts as success; 1001 also refreshes the
 * selected company.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.PreferenceStore;
import app.util.AppUtils;

/**
 * Links order to invoice
 */
public class OrderLinkToInvoice {

    /**
     * Resolved once, when the class loads, from the server config's base URL.
     */
    private static final String linkUrl = ServerConfig.getInstance().getBaseUrl() + "/linktoinvoice";

    private Context context;

    private PreferenceStore settings;

    public OrderLinkToInvoice(Context context) {
        this.context = context;
        settings = PreferenceStore.getInstance(context);
    }

    /**
     * A null orderToken or invoiceToken is still put in the map, and buildQuery then leaves that
     * pair out of the request. Only JSON errors are caught here, such as a first element without
     * last_error. Network failures already arrive as a null response from ApiClient.post.
     */
    public boolean linkToInvoice(String orderToken, String invoiceToken) {
        if (settings.getBoolean(context.getString(R.string.upgrade), false)) {
            Log.e("OrderLinkToInvoice", "App needs to be upgraded");
            return false;
        }

        String token = AppUtils.getAuthToken(context);
        if (token != null) {
            ApiClient client = ApiClient.getInstance(context);
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("ordertoken", orderToken);
                params.put("billtoken", invoiceToken);
                JSONArray response = client.post(linkUrl, params);
                String logEntry;

                if (response != null) {
                    JSONObject attrs = response.getJSONObject(0);
                    int lastError = attrs.getInt("last_error");
                    if (lastError == 0) {
                        if (AppUtils.debugMode)
                            Log.d("OrderLinkToInvoice", "invoice is linked to order");
                        return true;
                    } else if (lastError == 1001) {
                        Log.e("OrderLinkToInvoice", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                        return false;
                    } else
                        logEntry = "Server error:" + lastError;
                } else
                    logEntry = "null response from server";
                Log.e("OrderLinkToInvoice", logEntry);
            } catch (JSONException json_error) {
                if (AppUtils.debugMode)
                    json_error.printStackTrace();
            }
        } else Log.e("OrderLinkToInvoice", "Invalid token");
        return false;
    }
}
