/*
 * Deletes one product image on the server, identified by a ProductImageKey's product token and
 * image index. Only the server side is addressed, and no local file is removed here. The
 * upgrade-flag and auth-token checks run first, and the first element of the reply decides the
 * result.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import app.model.ProductImageKey;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductImageDeleter
{
	private static final String endpointUrl = ServerConfig.getInstance().getBaseUrl() + "/deleteproductimage";
	private Context context;
	private PreferenceStore settings;
	
	public ProductImageDeleter(Context context) 
	{
		this.context = context;
		settings = PreferenceStore.getInstance(context);
	}

	/**
	 * Sends the key's productToken as producttoken and its imageIndex as imageindex. Returns true for codes
	 * 0 and 1006.
	 */
	public boolean delete(ProductImageKey key)
	{
		boolean needsUpgrade = settings.getBoolean(context.getString(R.string.needsupgrade), false);
		if (needsUpgrade) 
		{
			Log.e("DeleteProductImage", "App needs to be upgraded");
			return false;
		}
		
		String token = AppUtils.getAuthToken(context);
		if(token != null)
		{
			ApiClient client = ApiClient.getInstance(context);
			JSONArray jsonArray;
			String failureMsg = null;
			
			try 
			{
				HashMap<String, String> params = new HashMap<>();
				params.put("token", token);
				params.put("producttoken", key.getProductToken());
				// The index is sent as its string form, so index 2 goes out as "2".
				params.put("imageindex", String.valueOf(key.getImageIndex()));
				jsonArray = client.post(endpointUrl, params);
				
				if(jsonArray != null)
				{
					JSONObject json = jsonArray.getJSONObject(0);
					int serverMessage = json.getInt("last_error");
					// 0 and 1006 both return true. 1001 refreshes the selected company and returns
					// false, and anything else is logged with its code.
					if(0 == serverMessage)
						return true;
					else if(1001 == serverMessage)
					{
						Log.e("DeleteProductImage", "Authentication failure");
						AppUtils.refreshSelectedCompany(context);
						return false;
					}
					// error 1006 is also treated as a successful delete
					else if(1006 == serverMessage)
						return true;
					else
						failureMsg = "Error from server: " + serverMessage;
				}
				else
					failureMsg = "Null response from server";
				Log.e("DeleteProductImage", failureMsg);
			} 
			catch (Exception e) 
			{
				if(AppUtils.debugMode)
					e.printStackTrace();
			}
		}
		
		return false;
	}
	
}
