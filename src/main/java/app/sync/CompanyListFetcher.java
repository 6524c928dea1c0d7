/*
 * Fetches the companies under the parent company from the server on a background thread and
 * updates each one's stored name. doInBackground runs fetchCompanies, which reads the
 * force-upgrade flag and the parent company's token, posts that token to the company-list
 * endpoint, and turns each returned entry into a Company tied to the parent's pubtoken. The
 * Boolean result reaches onPostExecute, which only defers to AsyncTask.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverex.billsapp.R;

import java.util.HashMap;

import org.json.JSONArray;

import app.db.MasterInfoManager;
import app.model.Company;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class CompanyListFetcher extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * Built once when the class is initialised, from the base URL ServerConfig holds at that
	 * moment.
	 */
	private static final String COMPANY_LIST_URL = ServerConfig.getInstance().getBaseUrl() + "/getcompanylist";
	
	public interface CompanyListListener {
	}

	private Context context;
	
	private PreferenceStore prefs;

	private String name;
	private String pubToken;

	public CompanyListFetcher(Context ctx, CompanyListListener listener){
		this.prefs = PreferenceStore.getInstance(ctx);
		this.context = ctx;
	}
	
	/**
	 * Returns true only on a zero last_error reply; the upgrade flag, a missing parent or token,
	 * auth failure, other codes, a null reply or any exception all give false.
	 */
	private boolean fetchCompanies(){
    	// check whether this app needs an upgrade
    	if(prefs.getBoolean(this.context.getString(R.string.force_upgrade_key), false)){
    		Log.e("GetCompanyList", "App needs to be upgraded");
    		return false;
    	}
    	
    	MasterInfoManager manager = MasterInfoManager.getInstance(this.context);
    	Company parent = manager.getParentCompany();

		String token;
		if (parent != null)
			token = parent.getToken();
		else
			token = null;
    	
    	// A non-null token implies a non-null parent, so parent.getParentPubtoken() below never meets
    	// a null parent.
    	if(token != null){
    		ApiClient client = ApiClient.getInstance(this.context);
    		String errorString = null;
    		try {
				HashMap<String, String> companyArgs = new HashMap<String, String>();
				companyArgs.put("token", token);
					
				JSONArray jsonResults = client.post(COMPANY_LIST_URL, companyArgs);
				if (jsonResults != null) {
					// Element 0 carries the status code and the company list, if any, sits in
					// element 1, so a success reply with one element updates nothing but still
					// returns true.
					int status = jsonResults.getJSONObject(0).getInt("last_error");
                    if(status == 0){
                    	if(jsonResults.length() > 1){
                            JSONArray jsonCompanyDetail = jsonResults.getJSONObject(1).getJSONArray("getcompanylist");
                            for(int i=0;i<jsonCompanyDetail.length();i++){
                            	name = jsonCompanyDetail.getJSONObject(i).getString("name");
                            	pubToken = jsonCompanyDetail.getJSONObject(i).getString("pubtoken");
                            	String tag = AppUtils.getBadgeText(this.context);

                            	// Each entry becomes a Company carrying the server name and
                            	// pubtoken, the current badge text and the parent's pubtoken, and
                            	// updateCompanyName stores it.
                            	Company company = new Company(name, pubToken, null, 2, null, null, null, null, null, tag, 0, parent.getParentPubtoken(), null, -1L);
                            	manager.updateCompanyName(company);
                            }
                    	}
                        return true;
					} else if(status == 1001){
						Log.e("GetCompanyList", "Authentication failure");
						AppUtils.refreshSelectedCompany(this.context);
						return false;
					} else {
						errorString = (status == 1006 ? "Invalid Arguments" : "unknown error code is returned");
					}
				} else {
					errorString = "null response from server";
				}
				Log.e("GetCompanyList", errorString);
    		} catch (Exception e) {
				if(AppUtils.debugMode) {
    				e.printStackTrace();
    			}
    		}
		}
		else {
			Log.e("GetCompanyList", "Invalid token");
		}
		return false;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return fetchCompanies();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}
}
