/*
 * AsyncTask that fetches the purchasable SMS packs in the background and hands them to a callback
 * on the main thread. Each record takes one of two shapes. One without a price is a legacy entry,
 * whose display details are built here from count, multiplier and validity. One with a price
 * carries full store data. After a fully parsed list, it stores whether SMS purchase is enabled,
 * based on whether the list was empty.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.model.PurchaseRecord;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsProductListTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final PreferenceStore settings;
    private final SmsProductListCallback callback;
    /**
     * Filled on the background thread and read in onPostExecute. The callback gets this list even
     * after a failure, so it may be empty or hold only the records parsed before an error.
     */
    private final ArrayList<PurchaseRecord> products = new ArrayList<>();
    /**
     * Overwritten for each record, so it reflects the shape of the last record processed, and
     * stays false when no record arrives.
     */
    private boolean legacyPricing;
    private static final String smsProductsUrl = ServerConfig.getInstance().getBaseUrl()+"/getsmsproductlist";

    public interface SmsProductListCallback {
        void onComplete(ArrayList<PurchaseRecord> products, boolean legacyPrice);
    }


    public SmsProductListTask(Context appContext, SmsProductListCallback callback){
        this.context = appContext;
        settings = PreferenceStore.getInstance(context);
        this.callback = callback;
    }


    /**
     * Delegates to fetchSmsProductList, whose result AsyncTask passes to onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return fetchSmsProductList();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null){
            callback.onComplete(products, legacyPricing);
        }
    }

    /**
     * Can be called directly; the products list and legacyPricing are then filled, but no callback
     * runs.
     */
    public boolean fetchSmsProductList(){
        boolean forceUpdate = settings.getBoolean(context.getString(R.string.app_upgrade), false);
        if (forceUpdate){
            Log.e("GetSmsProductList","App needs to be upgraded");
            return false;
        }
        String ac_id = AppUtils.getAuthToken(context);

        if (ac_id != null) {
            ApiClient mClient = ApiClient.getInstance(context);
            try {
                Map<String, String> dataSet = new HashMap<>();
                dataSet.put("token", ac_id);
                JSONArray allRecords = mClient.post(smsProductsUrl, dataSet);
                if (allRecords == null){
                    Log.e("GetSmsProductList","null response from server");
                    return false;
                }
                // Element 0 holds last_error and element 1 holds the getsmsproductlist array; a
                // missing one throws and returns false.
                int error = allRecords.getJSONObject(0).getInt("last_error");
                if (error != 0) {
                    //Error occurred in web server
                    int statusCode = error;
                    switch (statusCode) {
                        case 1001:
                            //Authentication failure
                            Log.e("GetSmsProductList","Authentication failure");
                            AppUtils.refreshSelectedCompany(context);
                            return false;
                        default:
                            Log.e("GetSmsProductList","Server error:"+statusCode);
                            return false;
                    }
                } else {
                    JSONArray enumerator = allRecords.getJSONObject(1).getJSONArray("getsmsproductlist");
                    int productCount = enumerator.length();
                    // A required field missing from any record throws and aborts the loop. Records
                    // added before it stay in products, but the enabled flag is not updated.
                    for (int onRecord = 0; onRecord< productCount; onRecord++) {
                        JSONObject curItem = enumerator.getJSONObject(onRecord);
                        // A price key that is absent or JSON null selects the legacy shape.
                        if (curItem.isNull("price")){
                            legacyPricing = true;
                            String productId = curItem.getString("productId");
                            int smsCount = curItem.getInt("count");
                            // -1 marks a missing multiplier; only positive multipliers change the
                            // count below.
                            int multiplier = curItem.isNull("multiplier") ? -1 : curItem.getInt("multiplier");
                            long validity = curItem.getLong("validity");
                            // Validity is divided by 86400, so it is handled as seconds and
                            // floored to whole days. For example, 2592000 gives 30 and 100000
                            // gives 1.
                            int validityInDays = (int) Math.floor((double)validity / (60*60*24));
                            // Example: count 1000 with multiplier 4 shows 500 SMS; with a
                            // multiplier of -1 or 0 the count of 1000 is shown unchanged.
                            int actualCount = (multiplier > 0)?(int) Math.floor(smsCount / (double)multiplier):smsCount;
                            JSONObject details = new JSONObject();
                            // The keys are display labels shown as-is, so renaming them changes
                            // what users see.
                            try {
                                details.put("Number of SMS", String.valueOf(actualCount));
                                details.put("Validity", String.format("%s days", validityInDays));
                            }catch (JSONException je) {
                                if (AppUtils.debugMode){
                                    je.printStackTrace();
                                }
                            }
                            String countryCode = AppUtils.getCountryCode(context, "IN");
                            products.add(new PurchaseRecord(productId, countryCode, smsCount, validity, multiplier, details.toString()));
                        }else{
                            legacyPricing = false;
                            String type = curItem.getString("type");
                            String productId = curItem.getString("productId");
                            String price = curItem.getString("price");
                            String priceCurrencyCode = curItem.getString("price_currency_code");
                            String title = curItem.getString("title");
                            String description = curItem.getString("description");
                            String subscriptionPeriod = curItem.getString("subscriptionPeriod");
                            // Must be a JSON object; it is passed on as JSON text.
                            JSONObject productDetails = curItem.getJSONObject("DetailedDescription");
                            double discount = curItem.getDouble("discount");
                            int multiplier = curItem.getInt("multiplier");
                            int smsCount = curItem.getInt("count");
                            long validity = curItem.getLong("validity");
                            String countryCode = AppUtils.getCountryCode(context, "IN");
                            products.add(new PurchaseRecord(type,productId,price,priceCurrencyCode, title, description, subscriptionPeriod, productDetails.toString(), countryCode, discount , smsCount, validity, multiplier));
                        }
                    }
                    // Written as 0 for an empty list and 1 otherwise, and only when every record
                    // parsed.
                    if (enumerator.length() == 0){
                        //set sms purchase is enabled to false if no products
                        settings.putInt(context.getString(R.string.sms_purchase_enabled),0);
                    }else{
                        settings.putInt(context.getString(R.string.sms_purchase_enabled),1);
                    }
                    return true;
                }

            } catch (JSONException je) {
                if (AppUtils.debugMode){
                    je.printStackTrace();
                }
            }
        }else{
            Log.e("GetSmsProductList","Invalid token");
        }
        return false;
    }
}
