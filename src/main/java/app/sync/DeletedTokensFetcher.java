/*
 * Pulls from the server the tokens of records deleted elsewhere since the last recorded sync date,
 * and removes the matching local records. fetchDeletedTokens checks the upgrade flag and the auth
 * token, then posts the token and the stored date. When last_error is 0 it reads seven arrays from
 * the second response element and hands each one to a private delete method, which passes every
 * entry to the matching store singleton. The product and product-image passes also remove image
 * files from the gallery directory under the app's files directory. The stored date moves forward
 * only after all seven passes return, and every return path yields false, so a completed sync
 * shows only in that stored date.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.FormatInfo;
import app.storage.InventoryManager;
import app.storage.ItemStore;
import app.storage.PreferenceStore;
import app.storage.ProductImageStore;
import app.storage.ProfileStore;
import app.model.ProductImageKey;
import app.util.AppUtils;

public class DeletedTokensFetcher {
    private Context context;
    private PreferenceStore settings;
    /**
     * Built once when the class loads, from the ServerConfig base URL followed by
     * "/getdeletedtokens".
     */
    private static final String deletedTokensUrl =
            ServerConfig.getInstance().getBaseUrl() + "/getdeletedtokens";

    public DeletedTokensFetcher(Context context) {
        this.context = context;
        settings = PreferenceStore.getInstance(context);
    }

    /**
     * Each entry is read as a string and passed to removeCustomer. An entry that getString rejects
     * throws JSONException, which is printed, and that entry is skipped while the loop goes on
     * with the rest.
     */
    private void deleteCustomerTokens(JSONArray deleted_ctokens) {
        CustomerStore customerStore = CustomerStore.getInstance(context);
        for (int i = 0; i < deleted_ctokens.length(); i++) {
            // Starting at null is what marks a failed read, so the null check below skips removal
            // for that entry.
            String ctoken = null;

            try {
                ctoken = deleted_ctokens.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ctoken != null) {
                customerStore.removeCustomer(ctoken);
            }
        }
    }

    /**
     * Same per-entry pattern as the customer pass: read each string, print and skip a failed read,
     * and pass every readable token to removeFormat.
     */
    private void deleteFormatTokens(JSONArray deleted_formattokens) {
        FormatInfo formatInfo = FormatInfo.getInstance(context);
        for (int i = 0; i < deleted_formattokens.length(); i++) {
            String formattoken = null;

            try {
                formattoken = deleted_formattokens.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (formattoken != null) {
                formatInfo.removeFormat(formattoken);
            }
        }
    }

    /**
     * Same per-entry pattern, with each readable token passed to deleteByInventoryToken.
     */
    private void deleteInventoryTokens(JSONArray deleted_inventorytokens) {
        InventoryManager inventoryManager = InventoryManager.getInstance(context);
        for (int i = 0; i < deleted_inventorytokens.length(); i++) {
            String inventorytoken = null;
            try {
                inventorytoken = deleted_inventorytokens.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (inventorytoken != null) {
                inventoryManager.deleteByInventoryToken(inventorytoken);
            }
        }
    }

    /**
     * Bills are deleted by local id rather than by token, so each token is first mapped to an id
     * through getBillIdByToken.
     */
    private void deleteBillTokens(JSONArray deleted_billtokens) {
        BillRepository billRepository = BillRepository.getInstance(context);
        for (int i = 0; i < deleted_billtokens.length(); i++) {
            String billtoken = null;
            try {
                billtoken = deleted_billtokens.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (billtoken != null) {
                String billId = billRepository.getBillIdByToken(billtoken);
                // An empty id is taken to mean there is no local bill for that token, and nothing
                // is deleted.
                if (!billId.isEmpty()) {
                    billRepository.deleteBill(billId);
                }
            }
        }
    }

    /**
     * Entries here are objects with productoken, imageindex and updatedate, not plain strings. The
     * store record and its file are removed only when isOutdated returns true for those three
     * values. A missing key or a non-object entry throws JSONException, which skips that entry and
     * is printed only in debug mode.
     */
    private void deleteProductImageTokens(JSONArray deleted_productimagetokens) {
        ProductImageStore productImageStore = ProductImageStore.getInstance(context);
        for (int i = 0; i < deleted_productimagetokens.length(); i++) {
            try {
                JSONObject details = deleted_productimagetokens.getJSONObject(i);

                String productoken = details.getString("productoken");
                String imageindex = details.getString("imageindex");
                String updatedate = details.getString("updatedate");

                if (productImageStore.isOutdated(productoken, imageindex, updatedate)) {
                    productImageStore.deleteProductImage(productoken, imageindex);
                    // File name is the product token and the image index joined by an underscore.
                    // For example, token "abc" with index "2" gives the name "abc_2".
                    String key = productoken + '_' + imageindex;
                    File storedImageFile = new File(
                            context.getFilesDir().getAbsoluteFile() + File.separator +
                                    context.getString(R.string.gallery_customer_dest_directory),
                            key);

                    // The exists check avoids calling delete on a file that was never stored, and
                    // the result of delete is not checked.
                    if (storedImageFile.exists()) {
                        storedImageFile.delete();
                    }
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Removes each product with removeItem(token, true). It then takes every image key that
     * getByName returns for that token, deletes the store record, and deletes the file named by
     * buildKey in the gallery directory.
     */
    private void deleteProductTokens(JSONArray deleted_producttokens) {
        ItemStore itemStore = ItemStore.getInstance(context);
        ProductImageStore productImageStore = ProductImageStore.getInstance(context);

        for (int i = 0; i < deleted_producttokens.length(); i++) {
            String producttoken = null;
            try {
                producttoken = deleted_producttokens.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (producttoken != null) {
                itemStore.removeItem(producttoken, true);
                // Image keys are looked up after removeItem runs, so this lookup depends only on
                // the image store and not on the item record just removed.
                ArrayList<ProductImageKey> imageKeys = productImageStore.getByName(producttoken);
                for (ProductImageKey imageKey : imageKeys) {
                    productImageStore.deleteProductImage(producttoken, imageKey.getImageIndex());
                    String key = imageKey.buildKey();
                    File storedImageFile = new File(
                            context.getFilesDir().getAbsoluteFile() + File.separator +
                                    context.getString(R.string.gallery_customer_dest_directory),
                            key);

                    if (storedImageFile.exists()) {
                        storedImageFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Same per-entry pattern, with each readable token passed to deleteProfile.
     */
    private void deleteProfileTokens(JSONArray deleted_profiletokens) {
        ProfileStore profileDao = ProfileStore.getInstance(context);
        for (int i = 0; i < deleted_profiletokens.length(); i++) {
            String profiletoken = null;
            try {
                profiletoken = deleted_profiletokens.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (profiletoken != null) {
                profileDao.deleteProfile(profiletoken);
            }
        }
    }

    /**
     * Runs one deletion sync. With no auth token it returns without logging anything or touching
     * storage.
     */
    public boolean fetchDeletedTokens() {

        // A set upgrade flag stops the sync before any network request is made.
        boolean needsUpgrade = settings.getBoolean(context.getString(R.string.protocol_upgrade), false);

        if (needsUpgrade) {
            Log.e("GetDeletedTokens", "App needs to be upgraded");
            return false;
        }

        String authtoken = AppUtils.getAuthToken(context);

        if (authtoken != null) {
            ApiClient httpClient =
                    ApiClient.getInstance(context);
            String errorMsg;

            try {
                HashMap<String, String> params = new HashMap<>();

                // Last completed sync date, which defaults to the zerodate string resource when no
                // sync has been recorded yet.
                String updateDate =
                        settings.getString(context.getString(R.string.updatedates_deleted_token),
                                           context.getString(R.string.zerodate));
                // The timestamp is taken before the post, so the window of the next run begins no
                // later than the moment this request was sent.
                String newDate = AppUtils.getUtcTimestamp();

                params.put("token", authtoken);
                params.put("updatedate", updateDate);
                JSONArray jsonResponse = httpClient.post(deletedTokensUrl, params);
                JSONObject tokensObj, res;

                if (jsonResponse != null) {
                    // Element 0 carries the last_error status and element 1 carries the payload.
                    res = jsonResponse.getJSONObject(0);

                    int errStatus = res.getInt("last_error");

                    if (errStatus == 0) {

                        tokensObj = jsonResponse.getJSONObject(1);
                        tokensObj = tokensObj.getJSONObject("getdeletedtokens");

                        // All seven arrays are read before any deletion starts. A missing key
                        // therefore throws into the outer catch, so nothing is deleted and the
                        // stored date stays as it was.
                        JSONArray deleted_billtokens =
                                tokensObj.getJSONArray("deleted_billtokens");
                        JSONArray deleted_profiletokens =
                                tokensObj.getJSONArray("deleted_profiletokens");
                        JSONArray deleted_formattokens =
                                tokensObj.getJSONArray("deleted_formattokens");
                        JSONArray deleted_producttokens =
                                tokensObj.getJSONArray("deleted_producttokens");
                        JSONArray deleted_ctokens =
                                tokensObj.getJSONArray("deleted_customertokens");
                        JSONArray deleted_productimagetokens
                                = tokensObj.getJSONArray("deleted_productimagetokens");
                        JSONArray deleted_inventorytokens =
                                tokensObj.getJSONArray("deleted_inventorytokens");

                        // The passes run in this fixed order. A bad entry is swallowed inside its
                        // own pass, so the remaining passes still run.
                        deleteBillTokens(deleted_billtokens);

                        deleteProfileTokens(deleted_profiletokens);

                        deleteFormatTokens(deleted_formattokens);

                        deleteProductTokens(deleted_producttokens);

                        deleteCustomerTokens(deleted_ctokens);

                        deleteProductImageTokens(deleted_productimagetokens);

                        deleteInventoryTokens(deleted_inventorytokens);

                        // Reached only after every pass returns. Any runtime exception thrown from
                        // a store call goes to the outer catch instead, which leaves the old date
                        // in place so the same window is asked for again.
                        settings.putString(context.getString(
                                R.string.updatedates_deleted_token), newDate);
                        return false;
                    }
                    else if (errStatus == 1001) {
                        Log.e("GetDeletedTokens", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                        return false;
                    }
                    else
                        errorMsg = "Failed to mark as delete on server";
                }
                else
                    errorMsg = "Null response from server";

                Log.e("GetDeletedTokens", errorMsg);

            } catch (Exception e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        return false;
    }
}
