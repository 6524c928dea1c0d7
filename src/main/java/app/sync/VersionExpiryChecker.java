/*
 * Asks the server whether the running app version has expired, and records the answer in shared
 * preferences and notifications. The constructor picks the endpoint name from the fusion_app
 * resource. checkVersionExpiry, run from doInBackground, posts the current time and version, then
 * maps the server's error code onto the device_time_error and upgrade_required flags. The
 * upgrade_required flag it sets is what makes UniqueCodeFetcher refuse to run.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.storage.PreferenceStore;
import app.util.AppUtils;
import app.util.NotificationHelper;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionExpiryChecker extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String apiName;
    private String endpointPath = ServerConfig.getInstance().getBaseUrl();
    private PreferenceStore prefs;

    public VersionExpiryChecker(Context context){
        this.context = context;
        prefs = PreferenceStore.getInstance(context);
        // A fusion_app value of "btprinter" selects the getversionexpirynanobills endpoint, and
        // any other value selects getversionexpiry. The same name is used later as the key of the
        // response array.
        apiName = "btprinter".equals(this.context.getString(R.string.fusion_app)) ? "getversionexpirynanobills" : "getversionexpiry";
        String path = File.separator + apiName;
        endpointPath = endpointPath.concat(path);
    }

    @Override
    protected Void doInBackground(Void... params) {
        checkVersionExpiry();
        return null;
    }

    public void checkVersionExpiry(){
        // Only the first two parts are sent: "0.197.0" splits into "0", "197" and "0", giving
        // major "0" and minor "197". The dot is escaped because split takes a regular expression,
        // where a bare dot matches any character.
        String current_version = "0.197.0";
        // The device clock in Unix seconds; the server answers 1009 when it considers this time
        // incorrect.
        long time = (Calendar.getInstance().getTime().getTime() / 1000);
        String versionTime = String.valueOf(time);
        String[] versions = current_version.split("\\.");
        String major_version = versions[0];
        String minor_version = versions[1];

        ApiClient secureHttpClient = ApiClient.getInstance(context);
        try {
            Map<String, String> params = new HashMap<>();
            params.put("time", versionTime);
            params.put("major_version", major_version);
            params.put("minor_version", minor_version);
            JSONArray result = secureHttpClient.post(endpointPath, params);

            if(result != null) {
                int last_error_code = result.getJSONObject(0).getInt("last_error");

                if (last_error_code == 0) {
                    JSONObject value = result.getJSONObject(1);
                    JSONArray response = value.getJSONArray(this.apiName);
                    // Both flags are cleared only when the response array is non-empty; an empty
                    // array leaves them unchanged. A new_version of "1" adds an upgrade-available
                    // notification without forcing an upgrade.
                    if (response.length() > 0) {
                        String new_version = response.getJSONObject(0).getString("new_version");
                        String expiry = response.getJSONObject(0).getString("expiry");
                        if(AppUtils.debugMode) Log.i("GetVersionExpiry", "new version: " + new_version + " expiry: " + expiry);
                        prefs.putBoolean(context.getString(R.string.device_time_error), false);
                        prefs.putBoolean(context.getString(R.string.upgrade_required), false);
                        if(new_version.equals("1")){
                            new NotificationHelper(context).setAction(context.getString(R.string.action_app_upgrade_available))
                                    .dispatchNotifications();
                        }
                    }
                } else if(last_error_code == 1001){
                    Log.e("GetVersionExpiry", "Authentication failure");
                    AppUtils.refreshSelectedCompany(context);
                } else if(last_error_code == 1009){
                    Log.i("GetVersionExpiry", "device time is not correct");
                    prefs.putBoolean(context.getString(R.string.device_time_error), true);
                    new NotificationHelper(context).setAction(context.getString(R.string.action_app_upgrade_required))
                            .dispatchNotifications();
                } else if(last_error_code == 1010){
                    Log.i("GetVersionExpiry", "Current app version is expired");
                    prefs.putBoolean(context.getString(R.string.device_time_error), false);
                    prefs.putBoolean(context.getString(R.string.upgrade_required), true);
                    new NotificationHelper(context).setAction(context.getString(R.string.action_app_upgrade_required))
                        .dispatchNotifications();
                } else {
                    // Any other server error also shows the upgrade notification
                    new NotificationHelper(context).setAction(context.getString(R.string.action_app_upgrade_required))
                            .dispatchNotifications();
                }
            } else {
                // A null response or any exception changes no preference and shows no
                // notification.
                Log.e("GetVersionExpiry", "null response from server.");
            }
        } catch (Exception e) {
            if(AppUtils.debugMode) e.printStackTrace();
        }
    }
}
