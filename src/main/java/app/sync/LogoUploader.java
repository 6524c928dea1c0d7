/*
 * Uploads a logo file in three steps: fetch an upload URL from the server, send the file bytes to
 * that URL, then report the upload as done. uploadLogo stores the logo in a field that both
 * private helpers read, so the field must be set before either of them runs. The steps run in
 * order and stop at the first failure. Both helpers end early when the upgrade flag is set or no
 * token exists, treat status 0 with a non-empty action array as success, and refresh the selected
 * company on code 1001.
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
import app.model.LogoFile;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class LogoUploader {

    private static final String getUploadLogoUriUrl = ServerConfig.getInstance().getBaseUrl() + "/getuploadlogouri";
    private static final String setUploadLogoSuccessUrl = ServerConfig.getInstance().getBaseUrl() + "/setuploadlogosuccess";
    private Context context;
    private ApiClient client;
    private PreferenceStore preferences;
    /**
     * Holds the logo of the current uploadLogo call; each call replaces it, and it is not cleared
     * afterwards.
     */
    private LogoFile logo;

    public LogoUploader(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(this.context);
        client = ApiClient.getInstance(this.context);
    }

    /**
     * Returns the uploadurl string from the first entry of the getuploadlogouri array, or null on
     * any failure; the logo's name suffix is what the server receives as logouri.
     */
    private String fetchUploadLogoUrl() {
        // If app needs to be upgraded first, exit without uploading file
        if (preferences.getBoolean(context.getString(R.string.preference_upgrade_app),
                false)) {
            Log.e("UploadLogo", "App needs to be upgraded");
            return null;
        }
        String token = AppUtils.getAuthToken(context);
        if (token!=null) {
            try {
                Map params = new HashMap();
                params.put("token", token);
                params.put("logouri", logo.getNameSuffix());
                JSONArray result = client.post(getUploadLogoUriUrl, params);
                if (result!=null) {
                    int lastError = result.getJSONObject(0).getInt("last_error");
                    if (lastError==0) {
                        // A success code without a second element still counts as failure here,
                        // and the log shows the code value 0.
                        if (result.length()>1) {
                            JSONArray uploadNode = result.getJSONObject(1).getJSONArray("getuploadlogouri");
                            if (uploadNode.length()>0) {
                                return uploadNode.getJSONObject(0).getString("uploadurl");
                            } else {
                                Log.e("UploadLogo", "Incomplete data from server");
                            }
                        } else {
                            Log.e("UploadLogo", "Error from server: "+lastError);
                        }
                    } else if (lastError == 1001) {
                        // This token is obsolete
                        Log.e("UploadLogo", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                        return null;
                    } else Log.e("UploadLogo", "Error from server: "+lastError);
                } else Log.e("UploadLogo", "Null response from server");
            } catch (Exception e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Tells the server the transfer finished, sending the logo type together with the same name
     * suffix that fetchUploadLogoUrl sent.
     */
    private boolean confirmLogoUpload() {
        // If app needs to be upgraded first, exit without confirming the upload
        if (preferences.getBoolean(context.getString(R.string.preference_upgrade_app),
                false)) {
            Log.e("UploadLogo", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token!=null) {
            try {
                Map params = new HashMap();
                params.put("token", token);
                params.put("enclogotype", logo.getLogoType());
                params.put("logouri", logo.getNameSuffix());
                JSONArray result = client.post(setUploadLogoSuccessUrl, params);
                if (result != null) {
                    int lastError = result.getJSONObject(0).getInt("last_error");
                    if (lastError == 0) {
                        // OK, Logo was transferred successfully...
                        if (result.length()>1) {
                            JSONArray uploadNode = result.getJSONObject(1).getJSONArray("setuploadlogosuccess");
                            // Only the presence of at least one entry is checked; the entry's
                            // contents are not read.
                            if (uploadNode.length()>0) {
                                return true;
                            } else {
                                Log.e("UploadLogo", "Incomplete data from server");
                            }
                        } else {
                            Log.e("UploadLogo", "Error from server: "+lastError);
                        }
                    } else if (lastError == 1001) {
                        // This token is obsolete
                        Log.e("UploadLogo", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                        return false;
                    } else Log.e("UploadLogo", "Error from server: "+lastError);
                } else Log.e("UploadLogo", "Null response from server");
            } catch (Exception e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
        return false;
    }

    public boolean uploadLogo(LogoFile logo) {
        this.logo = logo;
        String uploadUrl = fetchUploadLogoUrl();
        boolean uploaded = false;
        // A null URL skips both the transfer and the confirmation, so the server is told about an
        // upload only after client.upload reports it as sent.
        if (uploadUrl!=null) {
            File file = this.logo.getFile(context);
            if (file!=null) {
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    uploaded = client.upload(uploadUrl, inputStream);
                } catch (FileNotFoundException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            }
            // The confirmation runs only when client.upload returned true; a missing file or a
            // failed transfer returns false with no confirm call.
            if (uploaded) {
                return confirmLogoUpload();
            }
        }
        return false;
    }
}
