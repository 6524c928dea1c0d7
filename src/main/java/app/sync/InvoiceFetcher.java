/*
 * Pulls invoices from the server and stores them as Bill records, either every change in pages or
 * a single bill by its token. Both public methods decode each server invoice the same way: type,
 * owned flag and delivery code are mapped to the local string codes Bill expects, and a generator
 * type is derived from them and the status. Each decoded bill's format detail is scanned for a
 * logo URI, and new or still-pending logos start a background logo sync. Both methods hold the
 * class-wide lock, so one fetch runs at a time across all instances, and both skip all work when
 * the force-upgrade flag is set.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.Customer;
import app.model.InvoiceFormat;
import app.storage.BillLogoStore;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class InvoiceFetcher {

	private static final String INVOICES_URL = ServerConfig.getInstance() .getBaseUrl() + "/getallinvoices";
	
	// number of invoices requested per call
	private static int PAGE_SIZE = 150;
	
	private Context context;
	private PreferenceStore prefs;
	
	public InvoiceFetcher(Context ctx){
		context = ctx;
    	prefs = PreferenceStore.getInstance(context);
	}

	/**
	 * Queues SyncDataService work with the pending-bill-logos action; called whenever
	 * BillLogoStore has new or pending logo URIs after a page or a single bill.
	 */
	private void startPendingLogoSync() {
		Intent i = new Intent(context, SyncDataService.class);
		i.setAction("com.lorverex.billsapp.services.action.PENDING_BILL_LOGOS");
		SyncDataService.enqueue(context, i);
	}
	
	/**
	 * Reads the bill's details JSON and returns the name of the first entry in its payerdetails
	 * array; a missing or empty array, a null name or unparseable JSON gives null.
	 */
	private String parsePayerName(Bill bill) {
		String payerName = null;
		String jsonString = bill.getDetails();
		try {
			JSONObject json = new JSONObject(jsonString);
			JSONArray eventDetails;
			if (!json.isNull("payerdetails")) {
				// parse the details
				eventDetails = json.getJSONArray("payerdetails");
				if (eventDetails != null && eventDetails.length() > 0) {
					// only the first payer is parsed
					JSONObject eventJson = eventDetails.getJSONObject(0);
					
					if (!eventJson.isNull("name")) {
						payerName = eventJson.getString("name");
					}
				}
			} 
		} catch (JSONException e) {
			if (AppUtils.debugMode) {
				e.printStackTrace();
			}
		}
		return payerName;
	}
	
	/**
	 * Returns nothing; outcomes show only in the log, the stored bills and the saved page index
	 * and update date. The upgrade check runs before taking the lock, so a flagged app never waits
	 * on another fetch.
	 */
	public void fetchAllInvoices(){
    	// check whether this app needs an upgrade
    	if(prefs.getBoolean(context.getString(R.string.force_upgrade_key), false)){
    		Log.e("GetAllInvoices", "App needs to be upgraded");
    		return;
    	}
    	// Class lock shared with fetchBill, so two instances cannot interleave pages or overwrite
    	// each other's stored index.
    	synchronized(InvoiceFetcher.class) {
	    	String token = AppUtils.getAuthToken(context);
	    	// Nonzero only when an earlier run stopped after storing some pages; the update date
	    	// is then still the old one, so that run is resumed rather than restarted.
	    	int startIndex = prefs.getInt(context.getString(R.string.last_invoice_id_key), 0);
	    	int bills = PAGE_SIZE;
	    	
	    	if(token != null){
	    		ApiClient client = ApiClient.getInstance(context);
	    		
	    		// Last complete sync time, or the default old date before the first one; sent
	    		// unchanged as updatedate on every page.
	    		String contactListUpdateLocalDate = prefs.getString(context.getString(R.string.last_invoice_update_key), context.getString(R.string.default_update_date_old));
	    		// current timestamp, stored once all pages have been fetched
	    		String localUpdateDate = AppUtils.getUtcTimestamp();				
	    		
	    		try {
					HashMap<String, String> invoicesArgs = new HashMap<String, String>();
					invoicesArgs.put("token", token);
					invoicesArgs.put("updatedate", contactListUpdateLocalDate);
					do {
						// page through the results
						invoicesArgs.put("startindex", String.valueOf(startIndex));
						invoicesArgs.put("numbills", String.valueOf(bills));
						
						// Each request asks for numbills invoices starting at startindex under the
						// same updatedate.
						JSONArray jsonResults = client.post(INVOICES_URL, invoicesArgs);
						if (jsonResults != null) {
							int errorCode = jsonResults.getJSONObject(0).getInt("last_error");
		                    if(errorCode == 0){							
								JSONArray jsonInvoiceDetail = jsonResults.getJSONObject(1).getJSONArray("getallinvoices");
								
								String customerToken;
								String status_txt, isExpense;
								// number of new invoices received
								int invoices = jsonInvoiceDetail.length();
								
								// repository to save the bills received in this batch
		                        BillRepository repository = BillRepository.getInstance(context);
	                            boolean hasNewLogos = false;
	                            // Bills are saved one by one with saveBill(..., false); listeners
	                            // are notified once for the whole page after the loop.
	                            for(int i=0;i<invoices;i++){
	                            	try {
		                            	customerToken = jsonInvoiceDetail.getJSONObject(i).getString("otherpartytoken");
		                            	status_txt = jsonInvoiceDetail.getJSONObject(i).getString("type");
		                            	// Server type to local code: E gives 2, P gives 1, and S
		                            	// or any other value gives 0.
		                            	switch(status_txt) {
		                            	case "E":
		                            		status_txt = "2";
		                            		break;
		                            	case "P":
		                            		status_txt = "1";
		                            		break;
										case "S":
										default:
										    status_txt = "0";
		                            	}
		                            	isExpense = "0";
		                            	// owned flag from server data
			                            if(jsonInvoiceDetail.getJSONObject(i).getInt("isowned") == 1){
			                            	isExpense = "1";
			                            } 
		                        		String billToken = jsonInvoiceDetail.getJSONObject(i).getString("billtoken");
				                        String description = jsonInvoiceDetail.getJSONObject(i).getString("description");
				                        String date = jsonInvoiceDetail.getJSONObject(i).getString("date");
				                        String amount = jsonInvoiceDetail.getJSONObject(i).getString("amount");
				                        String dueDate = jsonInvoiceDetail.getJSONObject(i).getString("duedate");
				                        String status = jsonInvoiceDetail.getJSONObject(i).getString("status");
				                        // These four fields become null when missing or JSON null;
				                        // any other missing field makes getString throw.
				                        String profileDetail = jsonInvoiceDetail.getJSONObject(i).isNull("profiledetail") ? null : jsonInvoiceDetail.getJSONObject(i).getString("profiledetail");
				                        String formatDetail = jsonInvoiceDetail.getJSONObject(i).isNull("formatdetail") ? null : jsonInvoiceDetail.getJSONObject(i).getString("formatdetail");
				                        String details = jsonInvoiceDetail.getJSONObject(i).getString("detail");
				                        String paidDate = jsonInvoiceDetail.getJSONObject(i).getString("paiddate");
										String billNumber = jsonInvoiceDetail.getJSONObject(i).getString("billnumber");
										String labels = jsonInvoiceDetail.getJSONObject(i).getString("tags");
										String payments = jsonInvoiceDetail.getJSONObject(i).isNull("payments") ? null : jsonInvoiceDetail.getJSONObject(i).getString("payments");
										String generatorId = jsonInvoiceDetail.getJSONObject(i).isNull("generatorid") ? null : jsonInvoiceDetail.getJSONObject(i).getString("generatorid");
				                        String deliveryFlag = "";
				                        // Delivery 0, 1 and 2 map to 1, 2 and 3; any other value
				                        // leaves an empty string.
				                        switch (jsonInvoiceDetail.getJSONObject(i).getString("delivery")) {
				                        case "0":
				                            deliveryFlag = "1";
				                            break;
				                        case "1":
				                            deliveryFlag = "2";
				                            break;
				                        case "2":
				                            deliveryFlag = "3";
				                            break;
				                        }

				                        // Determine how this bill was generated
	                                    String generatorType = "0";
				                        // Owned bills of type P get 6 when status is 301 and 3
				                        // otherwise; owned type E gets 4; all others get 5 for
				                        // status 301 and stay 0 otherwise. Example: not owned,
				                        // type S, status 301 gives 5.
				                        if (isExpense.equals("1") && "1".equals(status_txt)) {
				                            if ("301".equals(status))
				                                generatorType = "6";
				                            else
				                                generatorType = "3";
	                                    }
	                                    else if (isExpense.equals("1") && "2".equals(status_txt)) {
	                                        generatorType = "4";
	                                    }
	                                    else {
	                                        if ("301".equals(status))
	                                            generatorType = "5";
	                                    }
				                        // sync timestamp
				                        String timestamp = AppUtils.getUtcTimestamp();
				                        // build the bill from the server data and save it
				                    	Bill singleBill = new Bill(billToken, description, date, amount, dueDate, status, details, paidDate,
				                    			billNumber, labels, status_txt, deliveryFlag, "", "", generatorType, generatorId, timestamp, payments, 
				                    			0 != Integer.parseInt(isExpense), profileDetail, formatDetail, customerToken);
				                    	repository.saveBill(singleBill, false);

	                                    // collect the logo referenced by the invoice format
                                        String formatText = singleBill.getFormatDetail();
                                        if (formatText != null) {
                                            // The format detail is parsed as JSON for
                                            // InvoiceFormat; a parse failure lands in the
                                            // per-invoice catch after the bill has already been
                                            // saved.
                                            InvoiceFormat format = new InvoiceFormat(new JSONObject(formatText));
                                            String logoUri = format.getLogoUri();
                                            if (logoUri != null && BillLogoStore.getInstance(context).addLogoUri(logoUri)) {
                                                // Set the flag only if we added a new logo location
                                                hasNewLogos = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        // a malformed invoice is skipped
                                        if (AppUtils.debugMode) {
                                            e.printStackTrace();
                                        }
                                    }
			                    }
			                    
			                    // ask listening views to refresh
				                repository.notifyListeners("refresh_view", null);

                                // Also runs when only earlier logos are still pending, so a page
                                // with no new logos can still trigger the sync.
                                if (hasNewLogos || BillLogoStore.getInstance(context).getPendingLogoUris().size() > 0) {
                                    startPendingLogoSync();
                                }

								// start recording the new page start index
								prefs.putInt(context.getString(R.string.last_invoice_id_key), (startIndex += bills));
	                            // record the timestamp once the last page has been fetched
		                        if(invoices != (bills = PAGE_SIZE)){
		                        	// commit the timestamp of this update to a persistent storage
									prefs.putString(context.getString(R.string.last_invoice_update_key), localUpdateDate);
		            		        // reset the page start index
									prefs.putInt(context.getString(R.string.last_invoice_id_key), 0);		
									// Example: 320 changed invoices arrive as 150, 150 and 20;
									// indexes 150, 300 and 450 are stored in turn, then the short
									// page saves the timestamp taken before the first request,
									// resets the index to 0 and returns. An exact multiple of 150
									// needs one more request that returns 0 invoices.
									return;
		                        }
							} else if (errorCode == 1001) {
								Log.e("GetAllInvoices", "Authentication failure");
								AppUtils.refreshSelectedCompany(context);
								// The stored index and update date are left as they are, so the
								// next call repeats this page.
								return;
							} else {
								Log.e("GetAllInvoices", "Server error: " + errorCode);
								return;
							}
						}
	    				else{
                            Log.e("GetAllInvoices", "Null response from server");
	    					return;
	    				}
	    			// loop until the whole date range data has been fetched 			
					} while(true);
	    		} catch (Exception e) {
					// Any exception outside the per-invoice block, such as a malformed reply, ends
					// the run with the stored index kept at the last finished page.
					if(AppUtils.debugMode) {
			    		e.printStackTrace();
					}
	    		}
	    	}
	    	else{
	    		Log.e("GetAllInvoices", "Invalid token");
	    	}
    	}    	
    }
	
	/**
	 * Fetches one bill by token from the same endpoint and leaves the stored page index and update
	 * date untouched. It saves the first returned invoice with saveBillWithEvent, creates the
	 * other party as a customer if unknown, and collects logos from every returned invoice.
	 */
	public void fetchBill(String billToken){
    	// check whether this app needs an upgrade
    	if(prefs.getBoolean(context.getString(R.string.force_upgrade_key), false)){
    		Log.e("GetAllInvoices", "App needs to be upgraded");
    		return;
    	}
    	// Same class lock as fetchAllInvoices, so a single-bill fetch waits for a running paged
    	// sync to finish.
    	synchronized(InvoiceFetcher.class) {
	    	String token = AppUtils.getAuthToken(context);
	    	if(token != null){
	    		ApiClient client = ApiClient.getInstance(context);
	    		
	    		CustomerStore customerStore = CustomerStore.getInstance(context);
	    		
	    		try {
					HashMap<String, String> invoicesArgs = new HashMap<String, String>();
					invoicesArgs.put("token", token);
					// Without startindex and numbills the request is keyed only by the auth token
					// and billtoken.
					invoicesArgs.put("billtoken", billToken);
						
					JSONArray jsonResults = client.post(INVOICES_URL, invoicesArgs);
					if (jsonResults != null) {
						int errorCode = jsonResults.getJSONObject(0).getInt("last_error");
	                    if(errorCode == 0) {							
							JSONArray jsonInvoiceDetail = jsonResults.getJSONObject(1).getJSONArray("getallinvoices");
							// number of new invoices received
							int invoices = jsonInvoiceDetail.length();
							List<Bill> fetchedInvoice = new ArrayList<Bill>();
							String customerToken = null;
                            String status_txt;
                            String isExpense;
                            // Decoding matches fetchAllInvoices, but with no per-entry catch an
                            // exception on any entry ends the whole call.
                            for(int i=0;i<invoices;i++) {
								customerToken = jsonInvoiceDetail.getJSONObject(i).getString("otherpartytoken");
								status_txt = jsonInvoiceDetail.getJSONObject(i).getString("type");
								switch(status_txt) {
									case "E":
										status_txt = "2";
										break;
									case "P":
										status_txt = "1";
										break;
									case "S":
									default:
										status_txt = "0";
								}
								isExpense = "0";
								// owned flag from server data
								if(jsonInvoiceDetail.getJSONObject(i).getInt("isowned") == 1){
									isExpense = "1";
								}
								String fetchedBillToken = jsonInvoiceDetail.getJSONObject(i).getString("billtoken");
								String description = jsonInvoiceDetail.getJSONObject(i).getString("description");
								String date = jsonInvoiceDetail.getJSONObject(i).getString("date");
								String amount = jsonInvoiceDetail.getJSONObject(i).getString("amount");
								String dueDate = jsonInvoiceDetail.getJSONObject(i).getString("duedate");
								String status = jsonInvoiceDetail.getJSONObject(i).getString("status");
								String profileDetail = jsonInvoiceDetail.getJSONObject(i).isNull("profiledetail") ? null : jsonInvoiceDetail.getJSONObject(i).getString("profiledetail");
								String formatDetail = jsonInvoiceDetail.getJSONObject(i).isNull("formatdetail") ? null : jsonInvoiceDetail.getJSONObject(i).getString("formatdetail");
								String details = jsonInvoiceDetail.getJSONObject(i).getString("detail");
								String paidDate = jsonInvoiceDetail.getJSONObject(i).getString("paiddate");
								String billNumber = jsonInvoiceDetail.getJSONObject(i).getString("billnumber");
								String labels = jsonInvoiceDetail.getJSONObject(i).getString("tags");
								String payments = jsonInvoiceDetail.getJSONObject(i).isNull("payments") ? null : jsonInvoiceDetail.getJSONObject(i).getString("payments");
								String generatorId = jsonInvoiceDetail.getJSONObject(i).isNull("generatorid") ? null : jsonInvoiceDetail.getJSONObject(i).getString("generatorid");
								String deliveryFlag = "";
								switch (jsonInvoiceDetail.getJSONObject(i).getString("delivery")) {
									case "0":
										deliveryFlag = "1";
										break;
									case "1":
										deliveryFlag = "2";
										break;
									case "2":
										deliveryFlag = "3";
										break;
								}

								// Determine how this bill was generated
								String generatorType = "0";
								if (isExpense.equals("1") && "1".equals(status_txt)) {
									if ("301".equals(status))
										generatorType = "6";
									else
										generatorType = "3";
								}
								else if (isExpense.equals("1") && "2".equals(status_txt)) {
									generatorType = "4";
								}
								else {
									if ("301".equals(status))
										generatorType = "5";
								}
								// sync timestamp
								String timestamp = AppUtils.getUtcTimestamp();
								// generate the bill details and add it to the list of newly found bills
								Bill singleBill = new Bill(fetchedBillToken, description, date, amount, dueDate, status, details, paidDate,
										billNumber, labels, status_txt, deliveryFlag, "", "", generatorType, generatorId, timestamp, payments,
										0 != Integer.parseInt(isExpense), profileDetail, formatDetail, customerToken);
								fetchedInvoice.add(singleBill);
							}

							// repository to save the fetched bill
							BillRepository repository = BillRepository.getInstance(context);
							// Only the first decoded invoice is saved; an empty list makes get(0)
							// throw and the outer catch ends the call.
							repository.saveBillWithEvent(fetchedInvoice.get(0));

							// create the other party as a customer if it is not known yet
							Customer customer  = customerStore.findByToken(customerToken);
							if(customer == null) {
									String profileName = parsePayerName(fetchedInvoice.get(0));
									// A customer not yet in the store is saved with the payer name
									// from the bill's details, which may be null.
									Customer cust = new Customer(customerToken, null,
											profileName, null, 1);
									customerStore.saveCustomer(cust);
							}

							boolean hasNewLogos = false;
							// Logo URIs are gathered from all decoded invoices in the list.
							for (Bill bill: fetchedInvoice){
								// collect the logo referenced by the invoice format
								String formatText = bill.getFormatDetail();
								if (formatText != null) {
									InvoiceFormat format = new InvoiceFormat(new JSONObject(formatText));
									String logoUri = format.getLogoUri();
									if (logoUri != null && BillLogoStore.getInstance(context).addLogoUri(logoUri)) {
										// Set the flag only if we added a new logo location
										hasNewLogos = true;
									}
								}
							}

							if (hasNewLogos || BillLogoStore.getInstance(context).getPendingLogoUris().size() > 0) {
								startPendingLogoSync();
							}
						}
						else if (errorCode == 1001) {
							Log.e("GetAllInvoices", "Authentication failure");
							// On 1001 the selected company is refreshed and the method then runs
							// on to its end.
							AppUtils.refreshSelectedCompany(context);
						}
						else{
							Log.e("GetAllInvoices", "Server error: " + errorCode);
							return;
						}
					}
					else{
						Log.e("GetAllInvoices", "Null response from server");
						return;
					}
	    		} catch (Exception e) {
					// Exceptions are printed only in debug mode and otherwise dropped.
					if(AppUtils.debugMode) {
			    		e.printStackTrace();
					}
	    		}
	    	}
	    	else{
	    		Log.e("GetAllInvoices", "Invalid token");
	    	}
    	}
    }

}
