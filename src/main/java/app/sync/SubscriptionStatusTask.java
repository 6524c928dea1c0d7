package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.storage.PreferenceStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the account's subscription state from the server and copies the first returned record
 * into preferences. That record covers scan mode, expiry, product id, multi-company and catalogue
 * settings, product limits, the product list and display data. The AsyncTask wrapper runs the sync
 * in the background, ignores its result and then calls an optional callback. A forceUpdate flag
 * adds forceupdate=1 to the request.
 */
public class SubscriptionStatusTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private PreferenceStore settings;
    /**
     * Separate from the app_upgrade preference; it only controls whether forceupdate=1 is sent.
     */
    private boolean forceUpdate = false;
    private SubscriptionStatusCallback callback;

    private static final String subscriptionUrl = ServerConfig.getInstance().getBaseUrl()+"/getsubscriptionstatus";

    public interface SubscriptionStatusCallback {
        void onComplete();
    }


    /**
     * Leaves forceUpdate false and the callback null.
     */
    public SubscriptionStatusTask(Context appContext){
        this.context = appContext;
        settings = PreferenceStore.getInstance(context);
    }

    public SubscriptionStatusTask(Context appContext, boolean forceUpdate, SubscriptionStatusCallback callback){
        this.context = appContext;
        settings = PreferenceStore.getInstance(context);
        this.callback = callback;
        this.forceUpdate = forceUpdate;
    }


    @Override
    protected Void doInBackground(Void... params) {
        // The boolean result is discarded, so callers of execute cannot tell success from failure.
        syncSubscriptionStatus(forceUpdate);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs after both success and failure.
        if (callback != null){
            callback.onComplete();
        }
    }

    /**
     * Returns true when the server reports no error, even if its list is empty. It returns false
     * on the upgrade flag, a missing token, a null response, a server error or a parse failure.
     */
    public boolean syncSubscriptionStatus(boolean forceUpdate){
        boolean upgradeApp = settings.getBoolean(context.getString(R.string.app_upgrade), false);
        if (upgradeApp){
            Log.e("GetSubscription","App needs to be upgraded");
            return false;
        }
        String ac_id = AppUtils.getAuthToken(context);
        if (ac_id != null) {
            ApiClient mClient = ApiClient.getInstance(context);

            try {
                Map<String, String> dataSet = new HashMap<>();
                dataSet.put("token", ac_id);
                // The key is only added when forcing; otherwise it is omitted, not sent as 0.
                if (forceUpdate){
                    dataSet.put("forceupdate", "1");
                }
                JSONArray allRecords = mClient.post(subscriptionUrl, dataSet);
                if (allRecords == null){
                    Log.e("GetSubscription","null response from server");
                    return false;
                }
                // Element 0 holds last_error and element 1 holds the getsubscriptionstatus array;
                // a missing one throws and returns false.
                int error = allRecords.getJSONObject(0).getInt("last_error");
                if (error != 0) {
                    //Error occurred in web server
                   switch (error) {
                        case 1001:
                            //Authentication failure
                            Log.e("GetSubscription","Authentication failure");
                            AppUtils.refreshSelectedCompany(context);
                            return false;
                        default:
                            Log.e("GetSubscription","Server error:"+error);
                            return false;
                    }
                } else {
                    JSONArray enumerator = allRecords.getJSONObject(1).getJSONArray("getsubscriptionstatus");
                    // An empty list stores nothing and still returns true, so earlier values stay
                    // in place.
                    if (enumerator.length() > 0) {
                        // Only the first record is read; any further ones are ignored.
                        JSONObject curItem = enumerator.getJSONObject(0);
                        int subscriptionStatus = curItem.getInt("subscription");
                        long expiryDate = (!curItem.isNull("expirydate"))?curItem.getLong("expirydate"): -1;
                        String productId = (curItem.isNull("productid")) ? null:curItem.getString("productid");
                        boolean isMultiCompanyEnabled = !curItem.isNull("ismulticompany") && curItem.getBoolean("ismulticompany");
                        JSONArray productList = (curItem.isNull("productlist")) ? null:curItem.getJSONArray("productlist");
                        // Both product limits default to 50 when the server omits them or sends
                        // null.
                        int productLimit = (curItem.isNull("productlimit")) ? 50:curItem.getInt("productlimit");

                        boolean catEnabled = !curItem.isNull("catalogue") && curItem.getBoolean("catalogue");
                        int catProductLimit = (curItem.isNull("catalogueproductlimit")) ? 50:curItem.getInt("catalogueproductlimit");
                        JSONObject displayData = (!curItem.isNull("displaydata")) ? curItem.getJSONObject("displaydata"):null;

                        //Save Subscription Details to device
                        settings.putInt(context.getString(R.string.sp_scan_mode), subscriptionStatus);
                        settings.putLong(context.getString(R.string.sp_expiry_date), expiryDate);
                        settings.putString(context.getString(R.string.sp_external_product_id), productId);
                        settings.putBoolean(context.getString(R.string.sp_mc_enabled), isMultiCompanyEnabled);
                        // The product list and display data are written only when present, so an
                        // older stored value survives a response that omits them.
                        if (productList != null){
                            settings.putString(context.getString(R.string.sp_subscription_products), productList.toString());
                        }
                        settings.putInt(context.getString(R.string.sp_product_list_limit), productLimit);
                        settings.putBoolean(context.getString(R.string.ks_p_catalogue),catEnabled);
                        settings.putInt(context.getString(R.string.ks_p_catalogue_productlimit),catProductLimit);
                        if(displayData != null) {
                            settings.putString(context.getString(R.string.sp_stripe_packages),displayData.toString());
                        }
                    }
                    return true;
                }

            } catch (JSONException je) {
                if (AppUtils.debugMode){
                    je.printStackTrace();
                }
            }
        }else{
            Log.e("GetSubscription","Invalid token");
        }
        return false;
    }
}
