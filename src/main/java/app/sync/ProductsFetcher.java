/*
 * Pulls the product catalogue down from the server page by page and writes it into the local item
 * store. A saved offset lets an interrupted sync pick up where it stopped. syncProducts sends the
 * auth token, the last product update date, a start offset and a page size of 150. It turns each
 * record, including its nested detail JSON, into a LineItem2, saves the page, then advances and
 * stores the offset. A page with fewer than 150 records ends the run: the timestamp taken at the
 * start becomes the next update date and the offset goes back to zero, the only path that returns
 * true.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import app.model.LineItem2;
import app.storage.ItemStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsFetcher {

    private Context context;
    private PreferenceStore settings;
    private ItemStore productStore;

    /**
     * Built once when the class is initialised, from the base URL ServerConfig holds at that
     * moment.
     */
    private static final String productsUrl = ServerConfig.getInstance().getBaseUrl()+"/getproducts";

    public ProductsFetcher(Context appContext){
        this.context = appContext;
        settings = PreferenceStore.getInstance(context);
        productStore = ItemStore.getInstance(this.context);
    }

    /**
     * Returns false when the upgrade flag is set, no auth token exists, the server reports an
     * error or a response cannot be parsed; every page saved before such a failure stays saved.
     */
    public boolean syncProducts(){
        boolean forceUpdate = settings.getBoolean(context.getString(R.string.app_upgrade), false);
        if (forceUpdate){
            Log.e("GetProducts","App needs to be upgraded");
            return false;
        }
        String ac_id = AppUtils.getAuthToken(context);
        // Nonzero only when an earlier run stopped mid-way. This call then resumes from that page,
        // still sending the old update date, because the date is only replaced once the last page
        // arrives.
        int recordStart = settings.getInt(context.getString(R.string.sp_offset_products), 0);
        if (ac_id != null) {
            ApiClient mClient = ApiClient.getInstance(context);
            try {
                int error = 0;
                Map<String, String> dataSet = new HashMap<>();
                final String recordsPerPage = "150";
                String reqDate = settings.getString(context.getString(R.string.sp_product_date), context.getString(R.string.default_date));
                // Taken before the first request, so the date saved at the end marks when this run
                // began, not when it finished.
                String currDate = AppUtils.getUtcTimestamp();
                dataSet.put("token", ac_id);
                dataSet.put("updatedate", reqDate);
                // The loop ends by break on a null or malformed first element, by return on a
                // server error, or by return on the last page.
                do {
                    dataSet.put("start", String.valueOf(recordStart));
                    dataSet.put("length", recordsPerPage);
                    // Element 0 of the response carries last_error; element 1 carries the
                    // getproducts array.
                    JSONArray allRecords = mClient.post(productsUrl, dataSet);
                    if (allRecords == null){
                        Log.e("GetProducts","null response from server");
                        error = 1;
                        break;
                    }
                    boolean jsonError = false;
                    try {
                        // If element 0 has no int last_error, the loop breaks and the method
                        // returns false without moving the stored offset.
                        error = allRecords.getJSONObject(0).getInt("last_error");
                    }catch (JSONException je){
                        if (AppUtils.debugMode){
                            je.printStackTrace();
                        }
                        jsonError = true;
                    }
                    if (jsonError){
                        break;
                    }
                    if (error != 0) {
                        //Error occured in web server
                        switch (error) {
                            case 1001:
                                //Authentication failure
                                Log.e("GetProducts","Authentication failure");
                                // The stored offset is left as it was, so a later call with a
                                // refreshed company resumes the same page.
                                AppUtils.refreshSelectedCompany(context);
                                return false;
                            default:
                                Log.e("GetProducts","Server error:"+error);
                                return false;
                        }
                    } else {
                        // A missing element 1 or getproducts array throws here and is caught by
                        // the outer handler, so the method returns false.
                        JSONArray enumerator = allRecords.getJSONObject(1).getJSONArray("getproducts");
                        int onRecord = 0;
                        int size = enumerator.length();
                        ArrayList<LineItem2> items = new ArrayList<>();
                        while (onRecord < size) {
                            // Each record has its own try, so one malformed record is skipped
                            // while the rest of the page is still saved. The offset still advances
                            // past it, so this run does not request it again.
                            try {
                                JSONObject curItem = enumerator.getJSONObject(onRecord);
                                LineItem2 item;
                                String product_token = curItem.getString("producttoken");
                                // Only the value 1 marks a product unpublished; any other integer
                                // counts as published, and a missing key throws and skips the
                                // record.
                                boolean isPublished = curItem.getInt("unpublished") != 1;
                                int categoryId = curItem.getInt("categoryid");
                                String product_detail = curItem.getString("detail");
                                // The detail field is a JSON document stored as a string, so it is
                                // parsed as a second, separate object.
                                JSONObject itemDetail = new JSONObject(product_detail);
                                String pCode = itemDetail.getString("item_code");
                                String pName = itemDetail.getString("name");
                                double rate = itemDetail.getDouble("rate");
                                // isNull is true both for an absent key and for JSON null, so
                                // either case gives null instead of throwing.
                                String unitCode = itemDetail.isNull("unit") ? null:itemDetail.getString("unit");
                                String globalDiscount = itemDetail.isNull("discount1") ? null:itemDetail.getString("discount1");
                                String globalTax = itemDetail.isNull("tax") ? null:itemDetail.getString("tax");
                                String itemDesc = itemDetail.isNull("item_desc") ? null:itemDetail.getString("item_desc");
                                String hsn = itemDetail.isNull("item_hsn") ? null:itemDetail.getString("item_hsn");
                                // Defaults to false when is_service is absent or null.
                                boolean isService = !itemDetail.isNull("is_service") && itemDetail.getBoolean("is_service");
                                JSONObject pPrice = itemDetail.isNull("p_price") ? null:itemDetail.getJSONObject("p_price");
                                String barcode = itemDetail.isNull("barcode") ? null:itemDetail.getString("barcode");

                                String pDiscount = null;
                                String pTax = null;
                                double pRate = 0;
                                // Price overrides are optional: with no p_price the rate stays 0
                                // and discount and tax stay null. When present, the discount
                                // object and tax array are kept as JSON text.
                                if (pPrice != null) {
                                    pRate = pPrice.isNull("rate") ? 0 : pPrice.getDouble("rate");
                                    JSONObject discount1 = pPrice.isNull("discount1") ? null:pPrice.getJSONObject("discount1");
                                    JSONArray tax = pPrice.isNull("tax") ? null:pPrice.getJSONArray("tax");
                                    if (discount1 != null) {
                                        pDiscount = discount1.toString();
                                    }
                                    if (tax != null) {
                                        pTax = tax.toString();
                                    }
                                }
                                item = new LineItem2(pCode, pName, rate, unitCode, globalDiscount, globalTax, product_token, itemDesc, hsn, isService, pRate, pDiscount, pTax, isPublished, barcode, 1, categoryId,0);
                                items.add(item);
                            } catch (JSONException je) {
                                if (AppUtils.debugMode){
                                    je.printStackTrace();
                                }
                            }

                            onRecord = onRecord + 1;
                        }
                        productStore.saveItems(items);
                        //Update offset
                        recordStart = recordStart + 150;
                        settings.putInt(context.getString(R.string.sp_offset_products), recordStart);
                        // Example: 320 products give pages at 0 (150), 150 (150) and 300 (20); 20
                        // is not 150, so the run finishes. With exactly 300 products, a third
                        // request returns 0 records and ends it the same way.
                        if (size != 150){
                            //was last item
                            //update last update date
                            settings.putString(context.getString(R.string.sp_product_date),currDate);
                            settings.putInt(context.getString(R.string.sp_offset_products),0);
                            return true;
                        }
                    }

                } while (error == 0);
            } catch (JSONException je) {
                if (AppUtils.debugMode){
                    je.printStackTrace();
                }
            }
        }else{
            Log.e("GetProducts","Invalid token");
        }
        // Also reached after a malformed first element or a JSONException caught by the outer
        // handler.
        return false;
    }

}
