/*
 * Uploads a JSON object of preferences through the shared ApiClient, serialized as a single
 * "prefs" string next to the auth token. The reply's first element carries last_error. A value of
 * 0 means synced, 1001 means the token was rejected and refreshes the selected company, and any
 * other value is logged.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.PreferenceStore;
import app.util.AppUtils;

/**
 * Synchronizes preferences
 */
public class PreferencesSyncer {

    private static final String syncUrl = ServerConfig.getInstance().getBaseUrl() + "/setprefsv2";

    private Context context;
    private PreferenceStore settings;

    public PreferencesSyncer(Context context) {
        this.context = context;
        settings = PreferenceStore.getInstance(context);
    }

    /**
     * Returns false without sending anything when the upgrade flag is set or no token exists. A
     * null jsonObject throws a NullPointerException, which the JSONException catch does not stop,
     * so it reaches the caller.
     */
    public boolean syncPreferences(JSONObject jsonObject) {
        if (settings.getBoolean(context.getString(R.string.upgrade), false)) {
            Log.e("SetPrefs", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token != null) {
            ApiClient client = ApiClient.getInstance(context);
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                // toString gives compact JSON, which buildQuery URL-encodes; for example {"a":1}
                // is sent as prefs=%7B%22a%22%3A1%7D.
                params.put("prefs", jsonObject.toString());

                JSONArray response = client.post(syncUrl, params);
                String logEntry;
                if (response != null) {
                    JSONObject attrs = response.getJSONObject(0);
                    int lastError = attrs.getInt("last_error");
                    if (lastError == 0) {
                        if (AppUtils.debugMode)
                            Log.d("SetPrefs", "preferences are synced");
                        return true;
                    } else if (lastError == 1001) {
                        Log.e("SetPrefs", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                        return false;
                    } else
                        logEntry = "Server error:" + lastError;
                } else
                    logEntry = "null response from server";
                Log.e("SetPrefs", logEntry);
            } catch (JSONException json_error) {
                if (AppUtils.debugMode)
                    json_error.printStackTrace();
            }
        } else Log.e("SetPrefs", "Invalid token");
        return false;
    }
}
