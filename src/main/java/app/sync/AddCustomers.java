/*
 * Sends a customer-details JSON object to the server's add-customers endpoint and reports whether
 * the server accepted it. The one public method first checks the stored force-upgrade flag and
 * reads the auth token. It then posts both as form fields through the shared ApiClient and reads
 * last_error from the first element of the returned array; only code 0 yields true.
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

public class AddCustomers
{
    /**
     * Built once when the class loads, so every later call uses the base URL that ServerConfig
     * gave at that moment.
     */
    private static final String addCustomersUrl = 
            ServerConfig.getInstance().getBaseUrl() + "/addcustomers";
    
    private Context context;
    private PreferenceStore prefs;
    
    public AddCustomers(Context context)
    {
        this.context = context;
        this.prefs = PreferenceStore.getInstance(this.context);
    }
    
    /**
     * Returns false without any request when an upgrade is forced or no token exists. A null
     * customerDetails throws NullPointerException at toString, which the JSONException handler
     * below does not catch.
     */
    public boolean addCustomers(JSONObject customerDetails)
    {
        boolean status = false;

        if (prefs.getBoolean(context.getString(R.string.pref_force_upgrade),false)) 
        {
            Log.e("AddCustomers", "App needs to be upgraded");
            return false;
        }
        
        String authToken = AppUtils.getAuthToken(this.context);
        
        if (authToken != null)
        {
            ApiClient httpClient = ApiClient.getInstance(this.context);
            
            try
            {
                HashMap<String,String> data = new HashMap<>();
                
                data.put("token",authToken);
                data.put("customerdetails", customerDetails.toString());
                
                JSONArray response = httpClient.post(addCustomersUrl,data);
                
                if (response != null)
                {
                    // Throws JSONException if the array is empty or the first element has no
                    // integer last_error; that is caught below and the method returns false.
                    JSONObject jobj = response.getJSONObject(0);
                    int lastError = jobj.getInt("last_error");
                    
                    switch (lastError)
                    {
                        case 0:
                            status = true;
                            if (AppUtils.debugMode)
                            {
                                Log.d("AddCustomers","customer details are synced");
                            }
                            break;
                            
                        case 1001:
                            Log.e("AddCustomers","Authentication failure");
                            // Code 1001 refreshes the selected company and still returns false, so
                            // any retry is left to the caller.
                            AppUtils.refreshSelectedCompany(context);
                            break;
                            
                        default:
                            Log.e("AddCustomers", "Server error:" + lastError);
                            break;
                    }
                }
                else
                {    
                    Log.e("AddCustomers", "null response from server");
                }
            }
            catch (JSONException je)
            {
                if (AppUtils.debugMode)
                {
                    je.printStackTrace();
                }
            }
        }
        else
            Log.e("AddCustomers", "Invalid token");
        
        return status;
    }
}
