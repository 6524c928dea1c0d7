/*
 * Registers the device's country code by posting the auth token and code through the shared
 * ApiClient and reading "last_error" from the first element of the reply. On success it sets a
 * registered flag in the app.db preference store. The other store supplies the upgrade flag, which
 * blocks the call.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.PreferenceStore;
import app.util.AppUtils;

/**
 * Registers the country code with the server
 */
public class CountryCodeRegistrar {

  /**
   * Built once, when the class loads, from the server config's base URL; File.separator is "/" on
   * Android.
   */
  private static final String registerUrl = ServerConfig.getInstance().getBaseUrl() +
          File.separator + "registercountrycode";
  private final app.db.PreferenceStore preferences;
  private final PreferenceStore settings;
  private final Context context;

  public CountryCodeRegistrar(Context context) {
    this.settings = PreferenceStore.getInstance(context);
    this.preferences = app.db.PreferenceStore.getInstance(context);
    this.context = context;
  }

  /**
   * Returns true only when last_error is 0. Code 1001 refreshes the selected company and returns
   * false. A missing token or country code, a null response, any other code or an exception is
   * logged or swallowed, and the method returns false.
   */
  public boolean registerCountry() {
    if (settings.getBoolean(context.getString(R.string.upgrade), false)) {
      Log.e("RegisterCountryCode", "App needs to be upgraded");
      return false;
    }

    String token = AppUtils.getAuthToken(context);
    String countryCode = AppUtils.getCountryCode(context, null);
    if (token != null && countryCode != null) {
      ApiClient client = ApiClient.getInstance(context);
      try {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("countrycode", countryCode);

        JSONArray response = client.post(registerUrl, params);
        String logEntry;
        if (response != null) {
          JSONObject attrs = response.getJSONObject(0);
          int lastError = attrs.getInt("last_error");
          if (lastError == 0) {
            preferences.putBoolean(context.getString(R.string.country_code_registered), true);
            if (AppUtils.debugMode)
              Log.d("RegisterCountryCode", "country code is set successfully");
            return true;
          } else if (lastError == 1001) {
            Log.e("RegisterCountryCode", "Authentication failure");
            AppUtils.refreshSelectedCompany(context);
            return false;
          } else
            logEntry = "Error from server: " + lastError;
        } else
          logEntry = "Null response from server";
        Log.e("RegisterCountryCode", logEntry);
      } catch (Exception e) {
        if (AppUtils.debugMode)
          e.printStackTrace();
      }
    } else Log.e("RegisterCountryCode", "Invalid token");
    return false;
  }
}
