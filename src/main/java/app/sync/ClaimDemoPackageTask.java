/*
 * Asks the server, off the main thread, to claim a demo package by name for the parent company,
 * then hands the outcome to a callback on the main thread. doInBackground runs claimDemoPackage,
 * which returns a JSON object with a boolean "result" and a string "msg" on every path. Both start
 * as false and empty and are overwritten only from a successful reply. onPostExecute passes that
 * object to notifyResult, which forwards it to the callback if one was given.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.db.MasterInfoManager;
import app.model.Company;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class ClaimDemoPackageTask extends AsyncTask<String, Void, JSONObject> {
    private static final String claimDemoPackageUrl = ServerConfig.getInstance().getBaseUrl() + "/claimdemopackage";

    private Context context;
    private PreferenceStore preferences;
    private ClaimCallback callback;

    public ClaimDemoPackageTask(Context context, ClaimCallback callback) {
        this.context = context;
        this.preferences = PreferenceStore.getInstance(this.context);
        this.callback = callback;
    }

    /**
     * params[0] must be present, so the task has to be executed with at least one string, the
     * package name.
     */
    protected JSONObject claimDemoPackage(String... params) {
        String packageName = params[0];
        JSONObject result = new JSONObject();
        try {
            result.put("result", false);
            result.put("msg", "");
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        if (preferences.getBoolean(context.getString(R.string.preference_upgrade_app), false)) {
            Log.e("ClaimDemoPack", "App needs to be upgraded");
            return result;
        }
        // Here the token comes from the parent company record rather than AppUtils.getAuthToken;
        // with no parent company no request is made and "Invalid token" is logged.
        String token = null;
        Company parent = MasterInfoManager.getInstance(context).getParentCompany();
        if (parent!=null) {
            token = parent.getToken();
        }
        if (token!=null) {
            ApiClient client = ApiClient.getInstance(context);
            try {
                Map parameters = new HashMap();
                parameters.put("token", token);
                parameters.put("packagename", packageName);

                JSONArray jsonResult = client.post(claimDemoPackageUrl, parameters);
                if (jsonResult != null) {
                    int lastError = jsonResult.getJSONObject(0).getInt("last_error");
                    if (lastError == 0) {
                        // The second reply element is read without a length check. A missing
                        // element or key throws JSONException, which is caught below, and the
                        // object keeps whatever was put so far. For example, a reply with "status"
                        // true but no "message" yields result true with msg still empty.
                        JSONObject jsonObject = jsonResult.getJSONObject(1).getJSONObject("claimdemopackage");
                        result.put("result", jsonObject.getBoolean("status"));
                        result.put("msg", jsonObject.getString("message"));
                    } else if (lastError == 1001) {
                        Log.e("ClaimDemoPack", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                    } else Log.e("ClaimDemoPack", "Server error:"+lastError);
                } else Log.e("ClaimDemoPack", "null response from server");
            } catch (JSONException e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        } else  Log.e("ClaimDemoPack", "Invalid token");

        return result;
    }

    /**
     * Runs on the main thread through onPostExecute; a null callback drops the result.
     */
    protected void notifyResult(JSONObject result) {
        super.onPostExecute(result);
        if (callback!=null) callback.onClaimResult(result);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return claimDemoPackage(params);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        notifyResult(jsonObject);
    }

    public interface ClaimCallback {
        void onClaimResult(JSONObject result);
    }
}
