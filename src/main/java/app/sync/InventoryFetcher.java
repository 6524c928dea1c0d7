/*
 * Downloads inventory entries changed since the last completed sync, page by page, and saves them
 * locally as Invoice objects. fetchInventory posts the auth token, the stored update date, a start
 * index and a page size. Each page is converted and saved with saveAll, and the next start index
 * is persisted after each saved page, so an interrupted run resumes from the page after the last
 * one saved. A page with fewer entries than pageSize ends the sync: the timestamp taken before the
 * first request becomes the new update date and the start index resets to 0. Only that completion
 * path returns true.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Invoice;
import app.storage.InventoryManager;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class InventoryFetcher {
    private Context context;
    private PreferenceStore settings;
    /**
     * Sets both the entries asked for per request and the step by which the persisted start index
     * moves forward.
     */
    private static int pageSize = 150;
    private InventoryManager inventoryStore;

    private static final String inventoryUrl =
            ServerConfig.getInstance().getBaseUrl() + "/getinventory1";

    public InventoryFetcher(Context context) {
        this.context = context;
        this.settings = PreferenceStore.getInstance(context);
        this.inventoryStore = InventoryManager.getInstance(context);
    }

    /**
     * Returns true only when a short page is reached. It returns false when the upgrade flag is
     * set, when the auth token is missing, on any error status or null response, and on a JSON
     * error.
     */
    public boolean fetchInventory() {

        boolean needsUpgrade = settings.getBoolean(context.getString(R.string.protocol_upgrade), false);

        if (needsUpgrade) {
            Log.e("GetInventory", "App needs to be upgraded");
            return false;
        }

        String authToken = AppUtils.getAuthToken(context);

        if (authToken != null) {
            int startIndex, numEntries;
            String updateDate, timestamp;
            // Taken once before paging starts, so every page of this run is tied to a single
            // cut-off time.
            timestamp = AppUtils.getUtcTimestamp();
            int returnedEntries;
            ApiClient httpClient =
                    ApiClient.getInstance(context);

            updateDate =
                    settings.getString(context.getString(R.string.updatedates_inventory),
                                       context.getString(R.string.zerodate));

            // Resumes from the saved index. For example, a saved value of 300 makes the first
            // request ask for entries 300 to 449.
            startIndex =
                    settings.getInt(context.getString(R.string.inventorysyncstartindex), 0);
            numEntries = pageSize;

            // The token and update date stay the same for every page, and only startindex and
            // numentries are replaced in each pass of the loop.
            HashMap<String, String> params = new HashMap<>();
            params.put("token", authToken);
            params.put("updatedate", updateDate);

            while (true) {
                params.put("startindex", String.valueOf(startIndex));
                params.put("numentries", String.valueOf(numEntries));
                returnedEntries = 0;
                try {
                    JSONArray jsonResponse =
                            httpClient.post(inventoryUrl, params);

                    // At least two elements are needed because the status is at index 0 and the
                    // data at index 1. Anything shorter is handled like a null response.
                    if (jsonResponse != null && jsonResponse.length() > 1) {
                        JSONObject res = jsonResponse.getJSONObject(0);
                        JSONObject data = jsonResponse.getJSONObject(1);

                        int errStatus = res.getInt("last_error");

                        if (errStatus == 0) {
                            JSONArray was = data.getJSONArray("getinventory");
                            returnedEntries = was.length();

                            ArrayList<Invoice> invoices = new ArrayList<>();

                            for (int i = 0; i < returnedEntries; i++) {
                                JSONObject obj = was.getJSONObject(i);

                                // isNull is true for both absent keys and JSON null, so either
                                // case becomes a Java null here. Only quantity falls back to 0
                                // instead.
                                String inventorytoken = obj.isNull("inventorytoken") ?
                                        null : obj.getString("inventorytoken");

                                String producttoken =
                                        obj.isNull("producttoken") ? null :
                                                obj.getString("producttoken");

                                String billtoken =
                                        obj.isNull("billtoken") ? null : obj.getString("billtoken");

                                String generatorid =
                                        obj.isNull("generatorid") ? null :
                                                obj.getString("generatorid");

                                String type = obj.isNull("type") ? null : obj.getString("type");

                                double quantity =
                                        obj.isNull("quantity") ? 0 : obj.getDouble("quantity");

                                String price = obj.isNull("price") ? null : obj.getString("price");
                                String description =
                                        obj.isNull("description") ? null :
                                                obj.getString("description");

                                String inventorydate =
                                        obj.isNull("inventorydate") ? null :
                                                obj.getString("inventorydate");


                                String batchNumber =
                                        obj.isNull("batchnumber") ? null :
                                                obj.getString("batchnumber");

                                String expiry =
                                        obj.isNull("expiry") ? null :
                                                obj.getString("expiry");

                                // The hash is computed from the product token, batch number and
                                // expiry, so entries that share all three values get the same
                                // hash.
                                String invoiceTokenHash = AppUtils.sha1OfJoined(
                                        new String[]{producttoken, batchNumber, expiry});

                                invoices.add(new Invoice(
                                        inventorytoken, producttoken, generatorid, type, quantity, price,
                                        description, 1, billtoken, inventorydate, batchNumber, expiry,
                                        invoiceTokenHash
                                ));
                            }
                            // The page is saved before the index is persisted, so a failure
                            // between the two steps causes the page to be fetched again rather
                            // than skipped.
                            inventoryStore.saveAll(invoices);
                            // Stores the start of the next page. For example, a page that started
                            // at 150 stores 300.
                            settings.putInt(context.getString(
                                    R.string.inventorysyncstartindex), startIndex + pageSize);
                        }
                        else if (errStatus == 1001) {
                            Log.e("GetInventory", "Authentication failure");
                            AppUtils.refreshSelectedCompany(context);
                            break;
                        }
                        else {
                            Log.e("GetInventory", "Server error:" + errStatus);
                            break;
                        }
                    }
                    else {
                        Log.e("GetInventory", "null response from server");
                        break;
                    }

                } catch (JSONException e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                    break;
                }
                // With 380 entries in total, the pages return 150, 150 and 80. The third page ends
                // the loop because 80 differs from 150. When the total is an exact multiple of
                // 150, one extra request returns 0 entries and that ends it.
                startIndex += numEntries;
                numEntries = pageSize;

                // A page shorter than requested means the sync is complete
                if (returnedEntries != numEntries) {
                    // Both values are reset together, so the next run starts from index 0 and asks
                    // only for changes made after this run's timestamp.
                    settings.putString(context.getString(R.string.updatedates_inventory), timestamp);
                    settings.putInt(context.getString(R.string.inventorysyncstartindex), 0);
                    return true;
                }
            }
        }
        else {
            // Logged only when no auth token is available. No request is made in that case.
            Log.e("GetInventory", "Invalid token");
        }
        // Reached on authentication failure, server error, null or unparsable response or a
        // missing token.
        return false;
    }
}
