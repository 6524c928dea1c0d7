/*
 * Downloads the product categories changed since the last recorded sync time and saves them to the
 * local category store. The method first checks the upgrade flag, then takes a class-wide lock and
 * reads the auth token and the last-update marker. It posts both to the categories endpoint and
 * expects a JSON array whose element 0 carries "last_error" and whose element 1 holds the category
 * list. Only on success does it store the new sync time, in seconds.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Category;
import app.storage.CategoryStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class CategorySync {

    private Context context;
    private PreferenceStore prefs;

    private static final String categoriesUrl;

    public CategorySync(Context context) {
        this.context = context;
        prefs = PreferenceStore.getInstance(context);
    }

    /**
     * Returns true only when the server reports error code 0 and every category was parsed and
     * saved; every other path returns false, including an exception thrown while parsing.
     */
    public boolean syncCategories() {
        if (prefs.getBoolean(context.getString(R.string.pref_app_needs_upgrade), false)) {
            Log.e("GetAllCategories", "App needs to be upgraded");
            return false;
        }
        // The lock is on the class, so overlapping syncs from different instances run one after
        // another.
        synchronized (CategorySync.class) {
            String authToken = AppUtils.getAuthToken(context);
            String lastUpdate = prefs.getString(context.getString(R.string.pref_categories_updated), "0");
            // Taken before the request but written back only after a successful save, so a failed
            // sync keeps the old marker.
            long currentTime = System.currentTimeMillis() / 1000;
            if (authToken == null) {
                Log.e("GetAllCategories", "Invalid token");
                return false;
            }
            ApiClient client = ApiClient.getInstance(context);
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", authToken);
                params.put("updatedate", lastUpdate);
                JSONArray response = client.post(categoriesUrl, params);
                String errorMessage;
                if (response != null) {
                    // Any parse error here or in the loop below jumps to the catch, and nothing is
                    // saved.
                    JSONObject errorObj = response.getJSONObject(0);
                    int errorCode = errorObj.getInt("last_error");
                    if (errorCode == 0) {
                        response = response.getJSONObject(1).getJSONArray("getproductcategories");
                        ArrayList newCategories = new ArrayList();
                        int i = 0;
                        while (i < response.length()) {
                            JSONObject strArray = response.getJSONObject(i);
                            String catName = strArray.getString("categoryname");
                            int catId = strArray.getInt("id");
                            int parentId = strArray.getInt("pid");
                            newCategories.add(new Category(catName, catId, parentId));
                            i++;
                        }
                        CategoryStore.getInstance(context).saveAll(newCategories);
                        prefs.putLong(context.getString(R.string.pref_categories_updated), currentTime);
                        return true;
                    }
                    // The code treats 1001 as an authentication failure: it refreshes the selected
                    // company and returns without touching stored categories.
                    if (errorCode == 1001) {
                        Log.e("GetAllCategories", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                        return false;
                    }
                    errorMessage = "Server error: " + errorCode;
                } else {
                    errorMessage = "Null response from server";
                }
                Log.e("GetAllCategories", errorMessage);
            } catch (Exception e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    static {
        // Built once when the class loads, from the configured base URL.
        categoriesUrl = ServerConfig.getInstance().getBaseUrl() + "/getproductcategories";
    }

}
