/*
 * Pulls orders from the server and stores them locally. fetch asks for one order by its token and
 * fetchAll sends no token; both go through download. download checks the upgrade flag and the auth
 * token, then posts the request. It reads the error code from the first response element and the
 * order rows from the second, turns each row into a Product and hands the whole list to OrderStore
 * in one call.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.model.Product;
import app.storage.OrderStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;

/**
 * Downloads the company's orders, one by its token or all of them, into OrderStore.
 */
public class OrderDownloader {
    /**
     * Built once when the class loads, so every request uses the base URL that ServerConfig held
     * at that moment.
     */
    private static final String ordersUrl = ServerConfig.getInstance().getBaseUrl() + "/getorders";
    private Context context;
    private PreferenceStore prefs;

    public OrderDownloader(Context context) {
        this.context = context;
        prefs = PreferenceStore.getInstance(context);
    }

    public boolean fetch(String orderToken) {
        return download(orderToken);
    }

    public boolean fetchAll() {
        return download(null);
    }

    /**
     * Saved orders are at sync 1: only orders linked here to an invoice wait at 0 for linktoinvoice.
     */
    private boolean download(String orderToken) {
        // A stored upgrade_required flag stops the request before any network use.
        if (prefs.getBoolean(context.getString(R.string.upgrade_required), false)) {
            Log.e("GetOrders", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token == null) {
            Log.e("GetOrders", "Invalid token");
            return false;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            // Left out of the request when null
            params.put("ordertoken", orderToken);
            JSONArray result = ApiClient.getInstance(context).post(ordersUrl, params);
            if (result == null) {
                Log.e("GetOrders", "Null response from server");
                return false;
            }
            // Element 0 of the response carries last_error and element 1 the payload. Code 1001 is
            // logged as an authentication failure and triggers a company refresh; any other
            // non-zero code ends the call with false.
            int lastError = result.getJSONObject(0).getInt("last_error");
            if (lastError == 1001) {
                Log.e("GetOrders", "Authentication failure");
                AppUtils.refreshSelectedCompany(context);
                return false;
            } else if (lastError != 0) {
                Log.e("GetOrders", "Server error: " + lastError);
                return false;
            }
            JSONArray rows = result.getJSONObject(1).getJSONArray("getorders");
            ArrayList<Product> orders = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Every field except invoicetoken is read strictly, so a missing or mistyped field
                // throws JSONException and ends the call. An invoicetoken that is absent or JSON
                // null becomes null.
                orders.add(new Product(row.getString("ordertoken"), row.getString("ordernumber"),
                        row.getJSONObject("customerdetails"), row.getJSONObject("orderdetails"),
                        row.getString("orderstate"), row.getLong("orderdate"), row.getLong("accepteddate"),
                        row.getLong("rejecteddate"), row.getLong("readydate"), row.getLong("shipdate"),
                        row.getLong("completedate"), row.getLong("canceldate"), row.getLong("updatedate"),
                        row.isNull("invoicetoken") ? null : row.getString("invoicetoken"), 1));
            }
            // Saving happens only after every row has parsed, so one bad row means nothing from
            // this response is stored; an empty list still goes to saveOrders.
            OrderStore.getInstance(context).saveOrders(orders);
            return true;
        } catch (JSONException e) {
            // A malformed response lands here, and the method returns false.
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return false;
    }
}
