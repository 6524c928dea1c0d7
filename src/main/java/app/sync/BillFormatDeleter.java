/*
 * Asks the server to delete one bill format by its token. When the reply's last_error is 0 or
 * 1006, it also removes that format from the local FormatInfo store. A stored upgrade flag or a
 * null auth token returns false before any request is made, and a null token is not logged. Any
 * exception from the post or from JSON parsing also ends in a false return.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import app.storage.FormatInfo;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillFormatDeleter {

	/**
	 * Built once when the class is initialized, so a base URL changed later in ServerConfig is not
	 * picked up here.
	 */
	private static final String endpointUrl = ServerConfig.getInstance().getBaseUrl()+"/deletebillformat";
	private PreferenceStore settings;
	private Context context;

	public BillFormatDeleter(Context context2) {
		context = context2;
		settings = PreferenceStore.getInstance(context);
	}

	/**
	 * Deletes the bill format on the server and removes it locally on success.
	 * @param formatToken token of the bill format to delete
	 * @return true if the server accepted the delete
	 */
	public boolean delete(String formatToken) {

		// The flag is read under a key taken from a string resource and defaults to false when
		// unset.
		boolean needsUpgrade = settings.getBoolean(context.getString(R.string.needsupgrade), false);
		if (needsUpgrade) {
			Log.e("DeleteBillFormat", "App needs to be upgraded");
			return false;
		}

		String token = AppUtils.getAuthToken(context);
		if (token != null) 
		{
			ApiClient client = ApiClient.getInstance(context);
			JSONArray jsonArray;
			String failureMsg = null;

			try {
				HashMap<String, String> params = new HashMap<>();
				params.put("token", token);
				params.put("formattoken", formatToken);
				jsonArray = client.post(endpointUrl, params);

				if (jsonArray != null) {
					// Only the first element of the reply is read. An empty array or a missing
					// last_error makes the JSON calls throw into the catch below, giving false.
					JSONObject json = jsonArray.getJSONObject(0);
					int serverMessage = json.getInt("last_error");
					if(0 == serverMessage){
						FormatInfo.getInstance(context).removeFormat(formatToken);
						return true;
					}
					else if(1001 == serverMessage){
						Log.e("DeleteBillFormat", "Authentication failure");
						AppUtils.refreshSelectedCompany(context);
						return false;
					}
					// error 1006 is also treated as a successful delete
					else if(1006 == serverMessage){
						FormatInfo.getInstance(context).removeFormat(formatToken);
						return true;
					}
					else{
						failureMsg = "Failed to mark as delete on server";
					}
				} else {
					failureMsg = "Null response from server";
				}
				Log.e("DeleteBillFormat", failureMsg);

			} catch (Exception e) {
				if (AppUtils.debugMode)
					e.printStackTrace();
			}

		}
		return false;	
	}
}
