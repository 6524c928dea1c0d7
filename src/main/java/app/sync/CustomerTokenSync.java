/*
 * Gives every locally stored bill that lacks one a customer token. syncCustomerTokens fetches
 * bill-token to other-party-token pairs from the server and pushes each pair into the message
 * store. Bills named in that list get the server token; the others go to resolveCustomerToken.
 * That method tries the cache, a self match, a cash match and two customer-store lookups, and if
 * all fail it creates a new customer with a random token. The per-instance customerTokenCache is
 * filled as bills resolve, so later bills with the same number reuse that token within one
 * instance.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.Customer;
import app.model.InvoiceDocument;
import app.model.ProfileRecord;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.MessageStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;
import app.util.PhoneUtils;

public class CustomerTokenSync {

    private Context context;
    private PreferenceStore prefs;
    private BillRepository db;
    /**
     * Maps a bill's local token, a phone number or self marker, to its resolved customer token; it
     * lives as long as this instance.
     */
    private HashMap customerTokenCache;

    private static final String customerTokensUrl;

    public CustomerTokenSync(Context context) {
        customerTokenCache = new HashMap();
        this.context = context;
        prefs = PreferenceStore.getInstance(context);
        db = BillRepository.getInstance(context);
    }

    /**
     * Tries each source in turn and stops at the first non-null token, writes that token onto the
     * bill row, and caches it under the local token.
     */
    private void resolveCustomerToken(Bill bill) {
        CustomerStore customerStore = CustomerStore.getInstance(context);
        HashMap hashmap = db.getSenderReceiverInfo(bill.getBillToken());
        String billType = bill.getType();
        String localToken = (String)hashmap.get("local_token");
        String senderTel = (String)hashmap.get("sendertel");
        String receiverTel = (String)hashmap.get("receivertel");
        // With no stored local token, a type "0" bill uses the receiver number and any other type
        // uses the sender number.
        if (localToken == null) {
            if ("0".equals(billType)) {
                localToken = receiverTel;
            } else {
                localToken = senderTel;
            }
        }
        String customerToken = null;
        // Keeps the number as the new customer's phone only if it is in international format;
        // payer or profile data below may replace it.
        String newTel = PhoneUtils.isInternationalFormat(localToken) ? localToken : null;
        // A null local token never hits, because null keys are never stored.
        customerToken = (String) customerTokenCache.get(localToken);
                if (customerToken == null) {
            String companyId = AppUtils.getSelectedCompanyId(context);
            // A local token equal to the company id, an underscore and the self-token string maps
            // to the self token.
            if (companyId != null && (companyId + "_" + context.getString(R.string.token_self)).equals(localToken)) {
                customerToken = context.getString(R.string.token_self);
            }
        }
        // Same sender and receiver number means a cash bill
        if (customerToken == null && senderTel != null && senderTel.equals(receiverTel)) {
            customerToken = context.getString(R.string.token_cash);
        }
        if (customerToken == null) {
            Customer customer = customerStore.findByTelephone(localToken);
            if (customer != null) {
                customerToken = customer.getToken();
            }
        }
        if (customerToken == null) {
            customerToken = customerStore.getTokenByLocalToken(localToken);
        }
        // No match anywhere: makes a random base32 token and a new customer whose fields start as
        // "No Name" and nulls.
        if (customerToken == null) {
            customerToken = AppUtils.generateRandomBase32();
            String name = "No Name";
            String city = null;
            String pin = null;
            String address1 = null;
            String address2 = null;
            String email = null;
            String state = null;
            String tin = null;
            String stateCode = null;
            // Type "0" bills take the first payer entry from the invoice details. A JSON null in a
            // field sets that field to null, including the name.
            if ("0".equals(billType)) {
                InvoiceDocument doc = new InvoiceDocument(bill.getDetails());
                JSONArray array = doc.getPayerDetails();
                JSONObject obj;
                try {
                    if (array != null && array.length() > 0) {
                        obj = array.getJSONObject(0);
                        name = (obj.isNull("name") ? null : obj.getString("name"));
                        address1 = (obj.isNull("addr1") ? null : obj.getString("addr1"));
                        address2  = (obj.isNull("addr2") ? null : obj.getString("addr2"));
                        city = (obj.isNull("city") ? null : obj.getString("city"));
                        state = (obj.isNull("state") ? null : obj.getString("state"));
                        pin = (obj.isNull("pin") ? null : obj.getString("pin"));
                        email = (obj.isNull("email") ? null : obj.getString("email"));
                        tin = (obj.isNull("tin") ? null : obj.getString("tin"));
                        stateCode  = (obj.isNull("state_code") ? null : obj.getString("state_code"));
                        newTel = (obj.isNull("phone") ? null : obj.getString("phone"));
                    }
                } catch (JSONException ignored) {
                }
            } else {
                // Other bill types take firm details from the bill's profile JSON, with the phone
                // from the second phone field.
                ProfileRecord prof;
                try {
                    prof = new ProfileRecord(new JSONObject(bill.getProfileDetail()));
                    name = prof.getFirmName();
                    address1 = prof.getAddress1();
                    address2 = prof.getAddress2();
                    city = prof.getCity();
                    state = prof.getState();
                    pin = prof.getPincode();
                    email = prof.getEmail();
                    tin = prof.getTin();
                    stateCode = prof.getStateCode();
                    newTel = prof.getPhone2();
                } catch (JSONException ignored) {
                }
            }
            customerStore.saveCustomer(new Customer(customerToken, newTel, name, address1, address2, city, state, pin, email, null, tin, stateCode, 0));
        }
        // Runs on every path, so the bill always leaves with a customer token.
        db.updateCustomer(bill.getBillToken(), customerToken);
        // Bills lacking any number are not cached, so unrelated parties never share an entry.
        if (localToken != null) {
            customerTokenCache.put(localToken, customerToken);
        }
    }

    /**
     * Returns false when the upgrade flag is set, when no bill lacks a customer, when there is no
     * auth token, on a server error or on an exception. It returns true only after every listed
     * bill has been handled.
     */
    public boolean syncCustomerTokens() {
        if (prefs.getBoolean(context.getString(R.string.pref_app_needs_upgrade), false)) {
            Log.e("CustomerTokens", "App needs to be upgraded");
            return false;
        }
        // Class-level lock, so only one sync runs at a time across instances. The bill list is
        // read inside the lock.
        synchronized (CustomerTokenSync.class) {
            ArrayList customerLessBills = db.getBillsWithoutCustomer();
            // Returns before any network call when there is nothing to assign.
            if (customerLessBills.size() <= 0) {
                return false;
            }
            String authToken = AppUtils.getAuthToken(context);
            if (authToken == null) {
                Log.e("CustomerTokens", "Invalid token");
                return false;
            }
            ApiClient client = ApiClient.getInstance(context);
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", authToken);
                JSONArray response = client.post(customerTokensUrl, params);
                String errorMessage;
                if (response != null) {
                    JSONObject errorObj = response.getJSONObject(0);
                    int errorCode = errorObj.getInt("last_error");
                    if (errorCode == 0) {
                        // Each entry pairs a bill token with an other-party token. The message
                        // store is updated for every entry, including bills absent from the local
                        // list.
                        response = response.getJSONObject(1).getJSONArray("getallbillcustomertokens");
                        BillRepository billRepository = BillRepository.getInstance(context);
                        MessageStore messageStore = MessageStore.getInstance(context);
                        // For a bill token repeated in the response, the last pair wins.
                        HashMap customerTokenMap = new HashMap();
                        int i = 0;
                        while (i < response.length()) {
                            JSONObject strArray = response.getJSONObject(i);
                            String str = strArray.getString("otherpartytoken");
                            String billToken  = strArray.getString("billtoken");
                            messageStore.updateCustomerToken(billToken, str);
                            customerTokenMap.put(billToken, str);
                            i++;
                        }
                        // An exception partway through leaves the earlier bills updated, skips the
                        // flag and returns false.
                        for (Bill bill : (Iterable<Bill>) customerLessBills) {
                            String billtoken = bill.getBillToken();
                            String customerToken = (String)customerTokenMap.get(billtoken);
                            if (customerToken != null) {
                                billRepository.updateCustomer(billtoken, customerToken);
                            } else {
                                resolveCustomerToken(bill);
                            }
                        }
                        // Set only after the loop completes.
                        prefs.putBoolean(context.getString(R.string.pref_customers_updated), true);
                        return true;
                    }
                    // The code treats 1001 as an authentication failure: it refreshes the selected
                    // company and returns without updating any bill.
                    if (errorCode == 1001) {
                        Log.e("CustomerTokens", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                        return false;
                    }
                    errorMessage = "Server error: " + errorCode;
                } else {
                    errorMessage = "Null response from server";
                }
                Log.e("CustomerTokens", errorMessage);
            } catch (Exception e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    static {
        // Built once when the class loads, from the configured base URL.
        customerTokensUrl = ServerConfig.getInstance().getBaseUrl() + "/getallbillcustomertokens";
    }

}
