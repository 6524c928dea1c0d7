/*
 * Posts one inventory entry taken from an Invoice to the add-inventory endpoint. On success it
 * stores the server-issued inventory token both on that Invoice and in InventoryManager under the
 * invoice's generator id. Like the other sync calls, it first honours the force-upgrade flag and
 * needs an auth token. The reply must be an array of at least two objects: the first carries
 * last_error and the second holds the "addinventory" result list. The method returns true whenever
 * last_error is 0, whether or not a token came back.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Invoice;
import app.storage.InventoryManager;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class AddInventory 
{
    private static final String addInventoryUrl = 
        ServerConfig.getInstance().getBaseUrl() + "/addinventory";
    
    private InventoryManager inventoryStore;
    private Context context;
    private PreferenceStore prefs;
    /**
     * Shared formatter for the quantity field; the constructor sets its options once and nothing
     * changes them afterwards.
     */
    private NumberFormat quantityFormat;
    
    public AddInventory(Context context)
    {
        this.context = context;
        this.prefs = PreferenceStore.getInstance(this.context);
        inventoryStore = InventoryManager.getInstance(context);
        // Locale.US fixes '.' as the decimal separator whatever the device locale is, and exactly
        // two decimals are kept with HALF_UP rounding, so 12345.678 is sent as "12345.68" and 3 as
        // "3.00".
        quantityFormat  = NumberFormat.getInstance(Locale.US);
        quantityFormat.setMaximumFractionDigits(2);
        quantityFormat.setMinimumFractionDigits(2);
        // ensure no comma is added in quantity value
        quantityFormat.setGroupingUsed(false);
        quantityFormat.setRoundingMode(RoundingMode.HALF_UP);
    }
    
    public boolean addInventory(Invoice invoice)
    {
        boolean status = false;
        if (prefs.getBoolean(context.getString(R.string.pref_force_upgrade),false)) 
        {
            Log.e("AddInventory", "App needs to be upgraded");
            return false;
        }
        
        String authToken = AppUtils.getAuthToken(this.context);
        
        if (authToken != null)
        {
            ApiClient httpClient = ApiClient.getInstance(this.context);
            
            try
            {
                HashMap<String, String> data = new HashMap<>();
                String batchNumber;
                String expiry;
                
                data.put("token",authToken);
                data.put("producttoken", invoice.getProductToken());
                data.put("generatorid", invoice.getGeneratorId());
                data.put("type", invoice.getType());
                data.put("quantity", quantityFormat.format(invoice.getQuantity()));
                // Price is sent as the JSON text that getPriceJson returns and is not formatted
                // here.
                data.put("price", invoice.getPriceJson());
                data.put("description", invoice.getDescription());
                data.put("inventorydate", invoice.getInventoryDate());
                data.put("localdate",invoice.getLocalInventoryDate());
                
                batchNumber = invoice.getBatchNumber();
                expiry = invoice.getExpiry();
                
                // Batch number and expiry are optional; when one is null its field is left out of
                // the request rather than sent empty.
                if (batchNumber != null)
                {
                    data.put("batchnumber",batchNumber);
                }
                
                if (expiry != null)
                {
                    data.put("expiry",expiry);
                }
                
                JSONArray response = httpClient.post(addInventoryUrl,data);
                
                // A reply with fewer than two elements, including a one-element array that carries
                // only last_error, goes to the else branch and the method returns false.
                if (response != null && response.length() > 1)
                {
                    JSONObject respObj = response.getJSONObject(0);
                    JSONObject valObj = response.getJSONObject(1);
                    
                    int lastError = respObj.getInt("last_error");
                    
                    switch (lastError)
                    {
                        case 0:
                            status = true;
                            
                            if (AppUtils.debugMode)
                            {
                                Log.d("AddInventory","inventory details are synced");
                            }
                            
                            // Reached only for last_error 0. If the key is missing, getJSONArray
                            // throws JSONException, which is caught below; status is already true
                            // by then, so the method still returns true.
                            JSONArray returnValues = valObj.getJSONArray("addinventory");
                            
                            if (returnValues.length() > 0)
                            {
                                String inventoryToken = null;
                                JSONObject resultObject = returnValues.getJSONObject(0);
                                
                                // isNull is true both for a missing key and for JSON null, so
                                // either case leaves inventoryToken null and is logged instead of
                                // stored.
                                if (!resultObject.isNull("inventorytoken"))
                                {
                                    inventoryToken = resultObject.getString("inventorytoken");
                                }
                                
                                if (inventoryToken != null)
                                {
                                    invoice.setInventoryToken(inventoryToken);
                                    // The token is stored under getGeneratorId(), the same value
                                    // sent as generatorid, and it is also set on the invoice
                                    // passed in.
                                    inventoryStore.updateInventoryToken(invoice.getGeneratorId(),
                                        inventoryToken);
                                }
                                else
                                {
                                    Log.e("AddInventory", "Inventory token is null");
                                }
                            }
                            // Only the first element of the result array is used; an empty array
                            // skips the token update without logging.
                            break;
                            
                        case 1001:
                            Log.e("AddInventory","Authentication failure");
                            AppUtils.refreshSelectedCompany(context);
                            break;
                            
                        default:
                            Log.e("AddInventory", "Server error:" + lastError);
                            break;
                    }
                }
                else
                {    
                    Log.e("AddInventory", "null response from server");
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
            Log.e("AddInventory", "Invalid token");
        
        return status;
    }
}
