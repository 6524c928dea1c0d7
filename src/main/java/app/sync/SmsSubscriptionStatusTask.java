/*
 * Fetches the user's SMS pack purchases and replaces the locally stored purchases with them. It
 * then stores 9002 when any purchase is active and 9001 otherwise, as the SMS subscription status.
 * The status goes into the app.db PreferenceStore, while the upgrade check reads the app.storage
 * one. As an AsyncTask it runs the sync in the background and afterwards calls an optional
 * callback.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.model.BillSummary;
import app.storage.PreferenceStore;
import app.storage.SmsPurchaseDao;
import app.util.AppUtils;

import com.lorverex.billsapp.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsSubscriptionStatusTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private PreferenceStore settings;
    private SmsStatusCallback callback;

    /**
     * Resolved once at class initialisation from the ServerConfig base URL.
     */
    private static final String smsStatusUrl = ServerConfig.getInstance().getBaseUrl()+"/getsmssubscriptionstatus";

    public interface SmsStatusCallback {
        void onComplete();
    }


    /**
     * With no callback, onPostExecute does nothing beyond the base call.
     */
    public SmsSubscriptionStatusTask(Context appContext){
        this.context = appContext;
        settings = PreferenceStore.getInstance(context);
    }

    public SmsSubscriptionStatusTask(Context appContext, SmsStatusCallback callback){
        this.context = appContext;
        settings = PreferenceStore.getInstance(context);
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        return syncSmsSubscription();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback runs after both success and failure and is not told which.
        super.onPostExecute(result);
        if (callback != null){
            callback.onComplete();
        }
    }

    public boolean syncSmsSubscription(){
        boolean forceUpdate = settings.getBoolean(context.getString(R.string.app_upgrade), false);
        if (forceUpdate){
            Log.e("SMSSubscriptionStatus","App needs to be upgraded");
            return false;
        }
        String ac_id = AppUtils.getAuthToken(context);
        if (ac_id != null) {
            ApiClient mClient = ApiClient.getInstance(context);
            try {
                Map<String, String> dataSet = new HashMap<>();
                dataSet.put("token", ac_id);
                JSONArray allRecords = mClient.post(smsStatusUrl, dataSet);
                if (allRecords == null){
                    Log.e("SMSSubscriptionStatus","null response from server");
                    return false;
                }
                // Element 0 holds last_error and element 1 holds the getsmssubscriptionstatus
                // array; a missing one throws and returns false.
                int error = allRecords.getJSONObject(0).getInt("last_error");
                if (error != 0) {
                    //Error occurred in web server
                    switch (error) {
                        case 1001:
                            //Authentication failure
                            Log.e("SMSSubscriptionStatus","Authentication failure");
                            AppUtils.refreshSelectedCompany(context);
                            return false;
                        default:
                            Log.e("SMSSubscriptionStatus","Server error:"+error);
                            return false;
                    }
                } else {
                    JSONArray enumerator = allRecords.getJSONObject(1).getJSONArray("getsmssubscriptionstatus");

                    SmsPurchaseDao purchaseDao = SmsPurchaseDao.getInstance(context);
                    // Clearing first makes the local table mirror the server list. If a later
                    // record fails to parse, the table keeps only the records saved before it and
                    // the status is not updated.
                    purchaseDao.clearPurchases();

                    int onRecord = 0;
                    boolean hasActive = false;
                    while (onRecord < enumerator.length()) {
                        JSONObject curItem = enumerator.getJSONObject(onRecord);
                        String orderId = curItem.getString("orderid");
                        String gateway = curItem.getString("pgateway");
                        String packageName = curItem.getString("package");
                        long purchaseDate = curItem.getLong("purchasedate");
                        int smsCount = curItem.getInt("smscount");
                        // The usedcount value is stored as the summary's expired count.
                        int expiredCount = curItem.getInt("usedcount");
                        // -1 marks a missing expiry date or multiplier.
                        long expiryDate = curItem.isNull("expirydate") ? -1 : curItem.getLong("expirydate");
                        int multiplier = curItem.isNull("multiplier") ? -1 : curItem.getInt("multiplier");

                        BillSummary summary = new BillSummary(orderId,gateway,packageName,purchaseDate, smsCount, expiredCount, expiryDate, null, multiplier);
                        purchaseDao.savePurchase(summary);
                        // Once any purchase is active the flag stays true for the rest of the
                        // loop.
                        hasActive = hasActive || summary.isActive();

                        onRecord = onRecord + 1;
                    }

                    // Fully qualified because app.storage.PreferenceStore is the one imported
                    // here.
                    app.db.PreferenceStore dbStore = app.db.PreferenceStore.getInstance(context);
                    //Set Sms Status
                    int smsStatus = hasActive ? 9002 : 9001;
                    dbStore.putInt(context.getString(R.string.kp_sms_subscription_status),smsStatus);
                    return true;
                }

            }catch (JSONException je) {
                if (AppUtils.debugMode){
                    je.printStackTrace();
                }
            }
        }else{
            Log.e("SMSSubscriptionStatus","Invalid token");
        }
        return false;
    }
}
