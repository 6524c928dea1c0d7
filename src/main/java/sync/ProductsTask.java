/*
 * Fetches the product list off the main thread and passes it, or null, to the listener on the main
 * thread. doInBackground returns null early when the stored upgrade flag is set or no auth token
 * exists. Otherwise it posts the token and reads a reply whose first object carries last_error and
 * whose second object holds the array. Every failure path, a JSONException included, ends in null
 * rather than in an exception reaching the listener.
 */
package sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.storage.PreferenceStore;
import app.sync.ApiClient;
import app.sync.ServerConfig;
import app.util.AppUtils;

import com.lorverex.billsapp.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Background task that loads the subscription plans on offer and hands them, or null on failure,
 * to the listener on the main thread.
 */
public class ProductsTask extends AsyncTask<Void, Void, JSONArray> {

    private final Context context;
    private final ProductsListener listener;
    /**
     * Built once when the class is initialised, so the base URL read at that moment is used by
     * every task.
     */
    private static final String productsUrl = ServerConfig.getInstance().getBaseUrl()+"/getproductlist";

    public interface ProductsListener {
        void onProductsLoaded(JSONArray products);
    }

    public ProductsTask(Context context) {
        this.context = context;
        // The context must implement ProductsListener, otherwise this cast throws
        // ClassCastException.
        this.listener = (ProductsListener) context;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        if (PreferenceStore.getInstance(context).getBoolean(context.getString(R.string.app_upgrade), false)) {
            Log.e("GetProductList","App needs to be upgraded");
            return null;
        }
        String ac_id = AppUtils.getAuthToken(context);
        if (ac_id == null) {
            Log.e("GetProductList","Invalid token");
            return null;
        }
        try {
            Map<String, String> dataSet = new HashMap<>();
            dataSet.put("token", ac_id);
            JSONArray allRecords = ApiClient.getInstance(context).post(productsUrl, dataSet);
            if (allRecords == null) {
                Log.e("GetProductList","null response from server");
                return null;
            }
            // An empty reply array throws JSONException here, and the task returns null.
            int error = allRecords.getJSONObject(0).getInt("last_error");
            if (error != 0) {
                Log.e("GetProductList","Server error:"+error);
                // Error 1001 also refreshes the selected company, but the task still returns null.
                if (error == 1001) {
                    AppUtils.refreshSelectedCompany(context);
                }
                return null;
            }
            return allRecords.getJSONObject(1).getJSONArray("getproductlist");
        } catch (JSONException je) {
            if (AppUtils.debugMode) {
                je.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONArray products) {
        listener.onProductsLoaded(products);
    }
}
