/*
 * Downloads the customer list from the server in pages of 150 and saves each customer to the local
 * CustomerStore. fetchCustomers resumes from a page start index and an update date kept in
 * PreferenceStore, so an interrupted run continues where it stopped. A short page ends the run,
 * records the new update time and resets the index. The first complete run also starts a
 * background contact load on the application object and sets a flag so later runs skip it.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.application.Lorverex;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Customer;
import app.storage.CustomerStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class CustomerFetcher {

	private static final String CUSTOMERS_URL = ServerConfig.getInstance() .getBaseUrl() + "/getcustomers2";
		
	private Context context;

	private PreferenceStore prefs;
	
	private CustomerStore store;
	
	public CustomerFetcher(Context ctx){
		this.context = ctx;
		this.prefs = PreferenceStore.getInstance(this.context);	
		this.store = CustomerStore.getInstance(this.context);
	}
	
	/**
	 * Runs synchronously on the caller's thread and returns true only when the last page has been
	 * stored; auth failure (1001), any other error code, a null reply or a JSONException gives
	 * false. Only JSONException is caught here, so other exceptions reach the caller.
	 */
	public boolean fetchCustomers(){
    	// check whether this app needs an upgrade
    	if(prefs.getBoolean(this.context.getString(R.string.force_upgrade_key), false)){
    		Log.e("GetCustomers", "App needs to be upgraded");
    		return false;
    	}
    	String token = AppUtils.getAuthToken(context);
    	
    	// The page start is saved after each page, so it is nonzero only when an earlier run
    	// stopped midway, and that run's updatedate is then resent with it.
    	int startIndex = prefs.getInt(this.context.getString(R.string.last_customer_id_key), 0);
    	
    	if(token != null){
    		ApiClient client = ApiClient.getInstance(this.context);
    		String errorString = null;
    		try {
				HashMap<String, String> customerArgs = new HashMap<String, String>();
				// Read once and sent as updatedate on every page, so all pages of one run use the
				// same value.
				String contactListUpdateLocalDate = prefs.getString(this.context.getString(R.string.last_contact_update_key), this.context.getString(R.string.default_update_date_old));
	    		// current timestamp, stored once all pages have been fetched
	    		String localUpdateDate = AppUtils.getUtcTimestamp();				
				
				customerArgs.put("token", token);
				customerArgs.put("updatedate", contactListUpdateLocalDate);

				do{
					customerArgs.put("start", String.valueOf(startIndex));
					customerArgs.put("length", String.valueOf(150));
					
					JSONArray jsonResults = client.post(CUSTOMERS_URL, customerArgs);
					if (jsonResults != null) {
						int errorCode = jsonResults.getJSONObject(0).getInt("last_error");
	                    if(errorCode == 0){
	                        // A success reply must hold the list at element 1; if it does not,
	                        // getJSONObject throws and the catch ends the fetch with false.
	                        JSONArray jsonCustomerDetail = jsonResults.getJSONObject(1).getJSONArray("getcustomers2");
							int customersReceived = jsonCustomerDetail.length();
	                        for(int i=0;i<customersReceived;i++){
                                JSONObject customerInfo = jsonCustomerDetail.getJSONObject(i);
								String customerToken = customerInfo.getString("customertoken");
								String detail = customerInfo.getString("detail");

								Customer customer;
								JSONObject jsonCustomerObj = null;
								try {
									jsonCustomerObj = new JSONObject(detail);
								} catch (JSONException je) {
									// detail is not valid JSON; handled below
								}
								// isNull is also true for absent keys, so missing detail fields
								// below become null rather than throwing.
								if(jsonCustomerObj != null) {
									String phoneNumber = jsonCustomerObj.isNull("telephone") ? null :
											jsonCustomerObj.getString("telephone");
									String name = jsonCustomerObj.isNull("name") ? null :
											jsonCustomerObj.getString("name");
									String address1 = jsonCustomerObj.isNull("address1") ? null :
											jsonCustomerObj.getString("address1");
									String address2 = jsonCustomerObj.isNull("address2") ? null :
											jsonCustomerObj.getString("address2");
									String city = jsonCustomerObj.isNull("city") ? null :
											jsonCustomerObj.getString("city");
									String state = jsonCustomerObj.isNull("state") ? null :
											jsonCustomerObj.getString("state");
									String pin = jsonCustomerObj.isNull("pin") ? null :
											jsonCustomerObj.getString("pin");
									String email = jsonCustomerObj.isNull("email") ? null :
											jsonCustomerObj.getString("email");
									String labels = jsonCustomerObj.isNull("labels") ? null :
											jsonCustomerObj.getString("labels");
									String profileTin = jsonCustomerObj.isNull("tin") ? null :
											jsonCustomerObj.getString("tin");
									String profileStateCode = jsonCustomerObj.isNull("state_code") ? null :
											jsonCustomerObj.getString("state_code");

									customer = new Customer(customerToken, phoneNumber, name, address1, address2,
											city, state, pin, email, labels, profileTin,
											profileStateCode, 1);
									store.saveCustomer(customer);
								}
								else{
									customer = new Customer(customerToken, null, null, null, null, null,
											null,null,null, null, null, null, 1);
									// save a record with only the customer token
									store.saveCustomer(customer);
								}
	                        }

                            // start recording the new page start index
                            prefs.putInt(this.context.getString(R.string.last_customer_id_key), (startIndex += 150));
	                        // record the timestamp once the last page has been fetched
	            			if(customersReceived != 150){
	            				// commit the timestamp of this update to a persistent storage
	            				prefs.putString(this.context.getString(R.string.last_contact_update_key), localUpdateDate);
	            				// reset the page start index
								prefs.putInt(this.context.getString(R.string.last_customer_id_key), 0);
                                // Check if this is the first customer sync and mark as successful
                                if (! prefs.getBoolean(context.getString(R.string.key_first_contact_sync_complete), false)) {
                                    // load contacts in the background
                                    Lorverex context = (Lorverex) this.context.getApplicationContext();
                                    // The application context is cast to the app's own Application
                                    // class, and its loadContactsAsync starts before the
                                    // first-sync flag is set.
                                    if (context != null)
                                        context.loadContactsAsync();
                                    prefs.putBoolean(this.context.getString(R.string.key_first_contact_sync_complete), true);
                                }
	            				// Example with 320 customers: pages of 150, 150 and 20 store
	            				// indexes 150 and 300, then the 20-item page stores 450, saves the
	            				// timestamp, resets the index to 0 and returns here. A total that
	            				// is an exact multiple of 150 ends with one more request that
	            				// returns 0 entries.
	            				return true;
	            			}
						} else if(errorCode == 1001){
							Log.e("GetCustomers", "Authentication failure");
							AppUtils.refreshSelectedCompany(this.context);
							// Returns without touching the stored page index, so the next run
							// resumes from the same page.
							return false;
						} else {
							errorString = "Server error:" + errorCode;
							// Leaving the loop keeps the stored index, so a later call retries
							// this page.
							break;
						}
					} else {
						errorString = "null response from server";
						break;
					}
				}while(true);
				Log.e("GetCustomers", errorString);
    		} catch (JSONException e) {
				if(AppUtils.debugMode) {
    				e.printStackTrace();
    			}
    		}
		}
		else {
			Log.e("GetCustomers", "Invalid token");
		}
		return false;
	}
	
}
