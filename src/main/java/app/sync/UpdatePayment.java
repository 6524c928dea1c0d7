/*
 * Sends a bill's payment state (paid date, payments, status and due date) to the payment-update
 * endpoint and returns whether the server reported last_error 0. It keeps the order of the other
 * sync calls: force-upgrade check, auth token lookup, form post through ApiClient, then a switch
 * on the first reply element.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.PreferenceStore;
import app.util.AppUtils;

public class UpdatePayment
{
    private static final String updatePaymentUrl = 
        ServerConfig.getInstance().getBaseUrl() + "/updatepayment";
    
    private Context context;
    private PreferenceStore prefs;
    
    public UpdatePayment(Context context)
    {
        this.context = context;
        prefs = PreferenceStore.getInstance(this.context);
    }
    
    /**
     * All five arguments go into the form unchanged, with no null checks or formatting;
     * ApiClient.post decides how a null value is sent.
     */
    public boolean updatePayment(String billToken,String paidDate,String payments,String status, String duedate)
    {
        boolean result = false;
        
        if (prefs.getBoolean(context.getString(R.string.pref_force_upgrade),false)) 
        {
            Log.e("UpdatePayment", "App needs to be upgraded");
            return false;
        }
        
        String authToken = AppUtils.getAuthToken(this.context);
        
        if (authToken != null)
        {
            // Unlike the JSONException-only handlers in AddCustomers, AddInventory and
            // UpdateProductCategory, the catch below takes every Exception, so failures from
            // ApiClient.getInstance or post also end in false.
            try
            {
                ApiClient httpClient = ApiClient.getInstance(context);
                HashMap<String,String> data = new HashMap<>();
                
                data.put("token",authToken);
                data.put("billtoken", billToken);
                data.put("paiddate", paidDate);
                data.put("payments", payments);
                data.put("status", status);
                data.put("duedate",duedate);
                JSONArray response = httpClient.post(updatePaymentUrl,data);
                
                if (response != null)
                {
                    JSONObject jobj = response.getJSONObject(0);
                    // An empty reply array or a missing integer last_error throws JSONException
                    // here, which the catch-all turns into a false result.
                    int lastError = jobj.getInt("last_error");
                    
                    switch (lastError)
                    {
                        case 0:
                            result = true;
                            
                            if (AppUtils.debugMode)
                            {
                                Log.i("UpdatePayment","Payment is updated in payable database.");
                            }
                            break;
                        
                        case 1001:
                            Log.e("UpdatePayment","Authentication failure");
                            // Code 1001 refreshes the selected company but still returns false, so
                            // any retry is left to the caller.
                            AppUtils.refreshSelectedCompany(context);
                            break;
                            
                        default:
                            // Codes other than 0 and 1001 are logged without the code value
                            // itself.
                            Log.e("UpdatePayment", "unknown error code is returned");
                            break;
                    }
                }
                else
                {    
                    Log.e("UpdatePayment", "null response from server");
                }   
            }
            catch (Exception e)
            {
                if (AppUtils.debugMode)
                {
                    e.printStackTrace();
                }
            }
        }
        else
            Log.e("UpdatePayment", "Invalid token");
        
        return result;
    }
}
