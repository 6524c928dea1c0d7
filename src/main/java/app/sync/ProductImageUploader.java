/*
 * Uploads one product image in two steps: ask the server for an upload URL for a product token and
 * image index, then stream the image file to that URL. uploadProductImage stores the key in a
 * field that fetchProductImageUrl reads, so the field is set before the request is built. No
 * confirmation request follows the transfer, so the result of client.upload is returned as the
 * outcome.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.R;
import app.model.ProductImageKey;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class ProductImageUploader {

    private static final String getProductImageUrlUrl = ServerConfig.getInstance().getBaseUrl() + "/getuploadproductimageurl";
    private Context context;
    private ApiClient client;
    private PreferenceStore preferences;
    /**
     * Set at the start of each uploadProductImage call and read by fetchProductImageUrl; it keeps
     * the last key after the call returns.
     */
    private ProductImageKey productImage;

    public ProductImageUploader(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(this.context);
        client = ApiClient.getInstance(this.context);
    }

    /**
     * Returns the uploadproductimageurl value from the first entry of the reply's action array. It
     * returns null when the upgrade flag is set, no token exists, the status code is not 0, the
     * array is missing or empty, or an exception is thrown.
     */
    private String fetchProductImageUrl() {
        // If app needs to be upgraded first, exit without uploading file
        if (preferences.getBoolean(context.getString(R.string.preference_upgrade_app),
                false)) {
            Log.e("UploadProductImage", "App needs to be upgraded");
            return null;
        }
        String token = AppUtils.getAuthToken(context);
        if (token!=null) {
            try {
                Map params = new HashMap();
                params.put("token", token);
                // The key's productToken and imageIndex are sent as "producttoken" and "imageindex".
                params.put("producttoken", productImage.getProductToken());
                params.put("imageindex", productImage.getImageIndex());
                JSONArray result = client.post(getProductImageUrlUrl, params);
                if (result!=null) {
                    int lastError = result.getJSONObject(0).getInt("last_error");
                    if (lastError==0) {
                        if (result.length()>1) {
                            JSONArray uploadNode = result.getJSONObject(1).getJSONArray("getuploadproductimageurl");
                            if (uploadNode.length()>0) {
                                return uploadNode.getJSONObject(0).getString("uploadproductimageurl");
                            } else {
                                Log.e("UploadProductImage", "Incomplete data from server");
                            }
                        } else {
                            Log.e("UploadProductImage", "Error from server: "+lastError);
                        }
                    } else if (lastError == 1001) {
                        // This token is obsolete
                        Log.e("UploadProductImage", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                        return null;
                    } else
                        Log.e("UploadProductImage", "Error from server: "+lastError);
                } else Log.e("UploadProductImage", "Null response from server");
            } catch (Exception e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
        return null;
    }

    public boolean uploadProductImage(ProductImageKey productImage) {
        this.productImage = productImage;
        String uploadUrl = fetchProductImageUrl();
        if (uploadUrl!=null) {
            // A null file means no transfer and a false result, even though the server has already
            // issued a URL.
            File file = this.productImage.getImageFile(context);
            if (file!=null) {
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    // Whether the image arrived is decided by client.upload's boolean alone; the
                    // server is not asked to confirm it.
                    return client.upload(uploadUrl, inputStream);
                } catch (FileNotFoundException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            }
        }
        return false;
    }
}
