/*
 * Asks the server to delete one inventory by token and returns true only when last_error is 0;
 * nothing local is removed. Code 1001 refreshes the selected company, and 1006 is logged as
 * "Invalid arguments" rather than counted as done. Every other code is logged as a failed delete.
 * A set upgrade flag or a null token returns false before any request.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import app.storage.PreferenceStore;
import app.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryDeleter {

	private static final String endpointUrl = ServerConfig.getInstance().getBaseUrl()+"/deleteinventory";
	private PreferenceStore settings;
	private Context context;
	
	public InventoryDeleter(Context context) {
		super();
		this.context = context;
		settings = PreferenceStore.getInstance(context);
	}

	/**
	 * Deletes the inventory on the server.
	 * @param inventoryToken token of the inventory to delete
	 * @return true if the server accepted the delete
	 */
	public boolean delete(String inventoryToken) {
		boolean needsUpgrade = settings.getBoolean(context.getString(R.string.needsupgrade), false);
		if (needsUpgrade) {
			Log.e("DeleteInventory", "App needs to be upgraded");
			return false;
		}
		
		String token = AppUtils.getAuthToken(context);
		if(token != null)
		{
			ApiClient client = ApiClient.getInstance(context);
			JSONArray jsonArray;
			String failureMsg = null;
			try {
				HashMap<String, String> params = new HashMap<>();
				params.put("token", token);
				params.put("inventorytoken", inventoryToken);
				// Any exception from the post or from reading the reply is caught below and
				// printed only in debug mode, so the caller just sees false.
				jsonArray = client.post(endpointUrl, params);
				
				if(jsonArray != null)
				{
					JSONObject json = jsonArray.getJSONObject(0);
					int serverMessage = json.getInt("last_error");
					if(0 == serverMessage)
					{
			        	if(AppUtils.debugMode)
			        		Log.d("DeleteInventory", "Inventory is deleted successfully");
						return true;
					}
					else if(1001 == serverMessage){
						Log.e("DeleteInventory", "Authentication failure");
				        AppUtils.refreshSelectedCompany(context);
						return false;
					}
					else if(1006 == serverMessage)
						failureMsg = "Invalid arguments";
					else
						failureMsg  = "Failed to mark as delete on server";

				}
				else
					failureMsg = "Null response from server";
				Log.e("DeleteInventory", failureMsg);

			} catch (Exception e) {
				if(AppUtils.debugMode)
					e.printStackTrace();
			}
			
		}
		return false;
	}
}
