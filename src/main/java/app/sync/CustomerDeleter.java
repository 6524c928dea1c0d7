/*
 * Posts a customer JSON object, serialized under customerdetails, to the delete-customers endpoint
 * and returns true only when the reply's last_error is 0. No local data is changed here. A set
 * upgrade flag returns false at once, and a null auth token is logged as invalid and also returns
 * false.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import app.storage.PreferenceStore;
import app.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDeleter {

	private static final String endpointUrl = ServerConfig.getInstance().getBaseUrl()+"/deletecustomers";
	private Context context;
	private PreferenceStore settings;

	public CustomerDeleter(Context context) {
		super();
		this.context = context;
		settings  = PreferenceStore.getInstance(context);
	}
	
	/**
	 * Deletes the given customer details on the server.
	 * @param customer customer details sent to the server
	 * @return true if the server accepted the delete
	 */
	public boolean delete(JSONObject customer) {
		boolean needsUpgrade = settings.getBoolean(context.getString(R.string.needsupgrade), false);
		if ( needsUpgrade) {
			Log.e("DeleteCustomers", "App needs to be upgraded");
			return false;
		}
		
		String token = AppUtils.getAuthToken(context) ;
		if(token != null)
		{
			ApiClient client = ApiClient.getInstance(context);
			JSONArray jsonArray;
			String failureMsg = null;

			try {
				HashMap<String, String> params = new HashMap<>();
				params.put("token", token);
				// A null customer throws NullPointerException here, which the JSONException catch
				// below does not handle, so it reaches the caller.
				params.put("customerdetails", customer.toString());

				jsonArray = client.post(endpointUrl, params);

				if (jsonArray != null) {
					JSONObject json = jsonArray.getJSONObject(0);
					int serverMessage = json.getInt("last_error");

					if (serverMessage == 0) {
			        	if(AppUtils.debugMode)
			        		Log.d("DeleteCustomers", "customer details are deleted from server");
						return true;
					} 
					else if(1001 == serverMessage){
						Log.e("DeleteCustomers", "Authentication failure");
				        AppUtils.refreshSelectedCompany(context);
						return false;
					}
					else {
						// Any other code is logged with its number, for example "Server
						// error:1006", and falls through to false.
						failureMsg = "Server error:" + serverMessage;
					}
				} else {
					failureMsg = "null response from server";
				}
				Log.e("DeleteCustomers", failureMsg);

			} catch (JSONException e) {
				if(AppUtils.debugMode)
					e.printStackTrace();
			}
		}
		else{
			Log.e("DeleteCustomers", "Invalid token");
		}
		return false;
	}
	
}
