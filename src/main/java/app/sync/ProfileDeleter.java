/*
 * Deletes one profile on the server by its token and, only when last_error is 0, also removes it
 * locally through ProfileStore. The upgrade flag and a null auth token each return false before
 * any request, and the null token is not logged. 1001 refreshes the selected company. Every other
 * code, including 1006, is logged as a failed delete and leaves the local profile in place.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileDeleter 
{
	private static final String endpointUrl = ServerConfig.getInstance().getBaseUrl() + "/deleteprofile";
	private PreferenceStore settings;
	private Context context;
	
	public ProfileDeleter(Context context)
	{
		this.context = context;
		settings = PreferenceStore.getInstance(context);
	}

	/**
	 * Deletes the profile on the server and removes it locally on success.
	 * @param profileToken token of the profile to delete
	 * @return true if the server accepted the delete
	 */
	public boolean delete(String profileToken) 
	{
		
		boolean needsUpgrade = settings.getBoolean(context.getString(R.string.needsupgrade), false);
		if (needsUpgrade) 
		{
			Log.e("DeleteProfile", "App needs to be upgraded");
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
				params.put("profiletoken", profileToken);
				jsonArray = client.post(endpointUrl, params);
				
				if(jsonArray != null)
				{
					JSONObject json = jsonArray.getJSONObject(0);
					int serverMessage = json.getInt("last_error");
					if(0 == serverMessage)
					{
						// Local removal happens only after the server confirms, so a failed or
						// thrown request leaves the stored profile untouched.
						ProfileStore.getInstance(context).deleteProfile(profileToken);
						return true;
					}
					else if(1001 == serverMessage)
					{
						Log.e("DeleteProfile", "Authentication failure");
				        AppUtils.refreshSelectedCompany(context);
						return false;
					}
					else
						failureMsg  = "Failed to mark as delete on server";

				} else
					failureMsg = "Null response from server";
				Log.e("DeleteProfile", failureMsg);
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
