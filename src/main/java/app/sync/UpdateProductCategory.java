/*
 * Posts a product category list, given as a JSON object, to the product-category update endpoint
 * and returns true only when the reply's first element has last_error 0. It checks the
 * force-upgrade flag and the auth token first. Code 1001 triggers a refresh of the selected
 * company, and other codes are logged with their value.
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

public class UpdateProductCategory
{
    /**
     * Built once when the class loads from the base URL ServerConfig gives at that moment.
     */
    private static final String updateProductCategoryUrl = 
            ServerConfig.getInstance().getBaseUrl() + "/updateproductcategory";
    
    private Context context;
    private PreferenceStore prefs;
    
    public UpdateProductCategory(Context context)
    {
        this.context = context;
        this.prefs = PreferenceStore.getInstance(this.context);
    }
    
    /**
     * Returns false with no request when an upgrade is forced or no auth token exists. A null
     * productCategories throws NullPointerException, which the JSONException handler does not
     * catch.
     */
    public boolean updateProductCategories(JSONObject productCategories)
    {
        boolean status = false;

        if (prefs.getBoolean(context.getString(R.string.pref_force_upgrade),false)) 
        {
            Log.e("UpdateProductCategory", "App needs to be upgraded");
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
                // The whole object is sent as its JSON text in a single form field, so the server
                // receives one string rather than separate fields.
                data.put("productlist", productCategories.toString());
                
                JSONArray response = httpClient.post(updateProductCategoryUrl,data);
                
                if (response != null)
                {
                    // An empty reply array or a missing last_error throws JSONException, which is
                    // caught below and gives false.
                    JSONObject jobj = response.getJSONObject(0);
                    int lastError = jobj.getInt("last_error");
                    
                    switch (lastError)
                    {
                        case 0:
                            status = true;
                            if (AppUtils.debugMode)
                            {
                                Log.d("UpdateProductCategory","product category is updated");
                            }
                            break;
                            
                        case 1001:
                            Log.e("UpdateProductCategory","Authentication failure");
                            AppUtils.refreshSelectedCompany(context);
                            break;
                            
                        default:
                            Log.e("UpdateProductCategory", "Server error:" + lastError);
                            break;
                    }
                }
                else
                {    
                    Log.e("UpdateProductCategory", "null response from server");
                }
            }
            catch (JSONException je)
            {
                // Only JSONException is caught; the stack trace is printed only in debug mode, and
                // the method returns the false it started with.
                if (AppUtils.debugMode)
                {
                    je.printStackTrace();
                }
            }
        }
        else
            Log.e("UpdateProductCategory", "Invalid token");
        
        return status;
    }
}
