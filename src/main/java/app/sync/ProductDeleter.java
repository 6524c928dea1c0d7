/*
 * Sends a product list, given as one JSONObject serialized under productlist, to the
 * delete-products endpoint with the auth token. It returns true only for last_error 0, and no
 * local data is touched. The upgrade flag and a null token short-circuit to false; the null-token
 * case is logged as an invalid token.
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

public class ProductDeleter {

	private static final String endpointUrl = ServerConfig.getInstance().getBaseUrl()+"/deleteproducts";
	private Context context;
	private PreferenceStore settings;

	public ProductDeleter(Context context) {
		super();
		this.context = context;
		settings  = PreferenceStore.getInstance(context);
	}
	
	/**
	 * Returns false for a pending upgrade, a null token, a null reply, code 1001 (after refreshing
	 * the selected company) or any other code. Only JSONException is caught, so other runtime
	 * exceptions reach the caller.
	 */
	public boolean delete(JSONObject products) {
		boolean needsUpgrade = settings.getBoolean(context.getString(R.string.needsupgrade), false);
		if ( needsUpgrade) {
			Log.e("DeleteProducts", "App needs to be upgraded");
			return false;
		}
		
		String token = AppUtils.getAuthToken(context) ;
		if(token != null)
		{
			ApiClient client = ApiClient.getInstance(context);
			JSONArray jsonArray;
			String errmsg = null;

			try {
				
				HashMap<String, String> params = new HashMap<>();
				params.put("token", token);
				params.put("productlist", products.toString());
				jsonArray = client.post(endpointUrl, params);

				if (jsonArray != null) {
					JSONObject json = jsonArray.getJSONObject(0);
					int serverMessage = json.getInt("last_error");
					if (serverMessage == 0) {
			        	if(AppUtils.debugMode)
			        		Log.d("DeleteProducts", "product are deleted on server");
						return true;
					} else if(1001 == serverMessage){
						Log.e("DeleteProducts", "Authentication failure");
				        AppUtils.refreshSelectedCompany(context);
						return false;
					}
					else {
						// For example, code 1006 produces the logged message "Server error:1006".
						errmsg = "Server error:" + serverMessage;
					}
				} else {
					errmsg = "null response from server";
				}
				Log.e("DeleteProducts", errmsg);

			} catch (JSONException e) {
				if(AppUtils.debugMode)
					e.printStackTrace();
			}
		}
		else{
			Log.e("DeleteProducts", "Invalid token");
		}
		return false;
	}
}
