/*
 * Fetches the preference set stored on the server and hands it to
 * PreferenceStore.importPreferences. The call stops early on the upgrade flag or a missing auth
 * token, then reads last_error from the first response element. Only a zero code leads to
 * importing the getprefsv2 object from the second element; every other outcome returns false.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import app.R;
import app.storage.PreferenceStore;
import app.util.AppUtils;

/**
 * Downloads the preferences kept on the server (sent there by PreferencesSyncer) and imports them.
 */
public class PurchaseDownloader {
    /**
     * Built once at class load from ServerConfig's base URL.
     */
    private static final String prefsUrl = ServerConfig.getInstance().getBaseUrl() + "/getprefsv2";
    private Context context;
    private PreferenceStore prefs;

    public PurchaseDownloader(Context context) {
        this.context = context;
        prefs = PreferenceStore.getInstance(context);
    }

    public boolean fetch() {
        if (prefs.getBoolean(context.getString(R.string.upgrade_required), false)) {
            Log.e("GetPrefs", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token == null) {
            Log.e("GetPrefs", "Invalid token");
            return false;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            JSONArray result = ApiClient.getInstance(context).post(prefsUrl, params);
            if (result == null) {
                Log.e("GetPrefs", "Null response from server");
                return false;
            }
            int lastError = result.getJSONObject(0).getInt("last_error");
            if (lastError == 0) {
                prefs.importPreferences(result.getJSONObject(1).getJSONObject("getprefsv2"));
                return true;
            } else if (lastError == 1001) {
                Log.e("GetPrefs", "Authentication failure");
                AppUtils.refreshSelectedCompany(context);
            } else Log.e("GetPrefs", "Server error: " + lastError);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return false;
    }
}
