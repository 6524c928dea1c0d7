/*
 * Fetches the company's country code and unique code from the server and stores them locally,
 * synchronously on the calling thread. fetchUniqueCode posts the session token and reads both
 * values from the response. It saves each value that is present through MasterInfoManager, and
 * marks the country code as loaded only when both arrived for the currently selected company.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import app.db.MasterInfoManager;
import app.model.Company;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UniqueCodeFetcher {
    private static final String TAG = "GetUniqueCode";
    /**
     * Built once, when the class loads, from the base URL ServerConfig returns at that moment.
     */
    private static final String cachePath = ServerConfig.getInstance().getBaseUrl() + File.separator + "getuniquecode";
    private final PreferenceStore prefs;
    private final Company session;
    private final Context context;


    public UniqueCodeFetcher(Context context, Company session){
        prefs = PreferenceStore.getInstance(context);
        this.session = session;
        this.context = context;
    }

    /**
     * Returns true whenever the server reports error 0, even if the company id is null and nothing
     * was stored. Every other outcome returns false, including any exception from the network or
     * from missing JSON keys. A set upgrade_required flag, which VersionExpiryChecker sets on
     * error 1010, blocks the request entirely.
     */
    public boolean fetchUniqueCode() {
        // Check if upgrade required
        if (prefs.getBoolean(context.getString(R.string.upgrade_required), false)) {
            Log.e(TAG, "App needs to be upgraded");
            return false;
        }

        String companyId;
        long unique_code = -1;
        String country_code = null;

        String token = session.getToken();
        if (token == null) {
            Log.e(TAG, "Invalid token");
            return false;
        }

        ApiClient secureHttpClient = ApiClient.getInstance(context);
        try {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);

            JSONArray result = secureHttpClient.post(cachePath, params);

            if (result != null) {
                // In the response, element 0 holds last_error, and element 1 holds a
                // "getuniquecode" array whose first object carries the values.
                int last_error_code = result.getJSONObject(0).getInt("last_error");
                if (last_error_code == 0) {
                    JSONObject value = result.getJSONObject(1);
                    JSONArray response = value.getJSONArray("getuniquecode");
                    value = response.getJSONObject(0);

                    country_code = value.isNull("countrycode") ? null : value.getString("countrycode");
                    // JSON null maps to -1, and only values above 0 are saved. For example, a
                    // non-null countrycode with a null uniquecode stores the country code but
                    // leaves country_code_loaded unset.
                    unique_code = value.isNull("uniquecode") ? -1 : value.getLong("uniquecode");

                    companyId = session.getPubtoken();
                    if (companyId != null) {
                        MasterInfoManager infoManager = MasterInfoManager.getInstance(context);

                        if (country_code != null)
                            infoManager.updateCountryCode(companyId, country_code);
                        if (unique_code > 0)
                            infoManager.updateUniqueCode(companyId, unique_code);

                        if (country_code != null && unique_code > 0 && companyId.equals(AppUtils.getSelectedCompanyId(context))) {
                            prefs.putBoolean(context.getString(R.string.country_code_loaded), true);
                            if (AppUtils.debugMode) Log.d(TAG, "country code is set successfully");
                        }
                    }
                    return true;
                }

                // Error 1001 refreshes the selected company, and the method still returns false
                // for this call.
                if(last_error_code == 1001) {
                    Log.e(TAG, "Authentication failure");
                    AppUtils.refreshSelectedCompany(context);
                    return false;
                } else {
                    Log.e(TAG, "Error from server: " + last_error_code);
                }

                return false;
            }

            Log.e(TAG, "Null response from server");
            return false;
        } catch (Exception e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }

        return false;
    }
}
