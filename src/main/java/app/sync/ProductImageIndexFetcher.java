/*
 * Compares the server's list of product images with the local store and marks the ones that differ
 * for download. fetch checks the upgrade flag and the auth token, posts the request, then reads
 * last_error from element 0 and the index rows from element 1. For each row whose product, index
 * and hash are not already held, it saves a ProductImageKey. Afterwards one download request is
 * queued on SyncDataService, and only when at least one row was saved.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorverex.billsapp.services.SyncDataService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.model.ProductImageKey;
import app.storage.PreferenceStore;
import app.storage.ProductImageStore;
import app.util.AppUtils;

/**
 * Fetches the index of the product images kept on the server. Images not held locally with the
 * same hash are stored at sync status 2, and their download is queued.
 */
public class ProductImageIndexFetcher {
    /**
     * Fixed at class load from ServerConfig's base URL.
     */
    private static final String indicesUrl = ServerConfig.getInstance().getBaseUrl() + "/getproductimageindices";
    private Context context;
    private PreferenceStore prefs;

    public ProductImageIndexFetcher(Context context) {
        this.context = context;
        prefs = PreferenceStore.getInstance(context);
    }

    public boolean fetch() {
        if (prefs.getBoolean(context.getString(R.string.upgrade_required), false)) {
            Log.e("GetProductImageIndices", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token == null) {
            Log.e("GetProductImageIndices", "Invalid token");
            return false;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            JSONArray result = ApiClient.getInstance(context).post(indicesUrl, params);
            if (result == null) {
                Log.e("GetProductImageIndices", "Null response from server");
                return false;
            }
            // Code 1001 is logged as an authentication failure and triggers a company refresh; any
            // other non-zero code returns false without touching the store.
            int lastError = result.getJSONObject(0).getInt("last_error");
            if (lastError == 1001) {
                Log.e("GetProductImageIndices", "Authentication failure");
                AppUtils.refreshSelectedCompany(context);
                return false;
            } else if (lastError != 0) {
                Log.e("GetProductImageIndices", "Server error: " + lastError);
                return false;
            }
            JSONArray rows = result.getJSONObject(1).getJSONArray("getproductimageindices");
            ProductImageStore imageStore = ProductImageStore.getInstance(context);
            boolean hasNewImages = false;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String productToken = row.getString("producttoken");
                String imageIndex = row.getString("imageindex");
                String imageHash = row.getString("imagehash");
                // The hash is part of the match, so an image whose content changed on the server
                // fails this check and goes through saveProductImage again, even though its
                // product and index exist locally.
                if (!imageStore.existsWithHash(productToken, imageIndex, imageHash)) {
                    imageStore.saveProductImage(new ProductImageKey(productToken, imageIndex, imageHash,
                            row.getString("updatedate"), 2));
                    hasNewImages = true;
                }
            }
            // Queued once per fetch rather than once per image. Rows saved before a JSONException
            // stay saved, but no download is queued for them, because this step is reached only
            // after the loop completes.
            if (hasNewImages) {
                Intent intent = new Intent(context, SyncDataService.class);
                intent.setAction("com.lorverex.billsapp.services.action.DOWNLOAD_PROD_IMAGES");
                SyncDataService.enqueue(context, intent);
            }
            return true;
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return false;
    }
}
