/*
 * Uploads a locally stored bill to the server's bill-update endpoint. When the server rejects it
 * with a known validation code, the failure is recorded and the user gets an in-app message and a
 * notification. updateBill loads the bill by record id and builds form fields, including whether
 * SMS or email delivery is flagged in AsyncTaskStore. It posts them and switches on last_error
 * from the first reply element. On success it marks the SMS and email tasks sent. On codes 1012 to
 * 1014 and 1016 it saves a BillSyncError through SyncErrorDao and passes it to notifyBillError,
 * which looks the bill up again, picks a text and an action list by error code, and saves a
 * Message2 through MessageStore.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.BillSyncError;
import app.model.Message2;
import app.storage.AsyncTaskStore;
import app.storage.BillRepository;
import app.storage.MessageStore;
import app.storage.PreferenceStore;
import app.storage.SyncErrorDao;
import app.util.AppUtils;
import app.util.NotificationHelper;

public class UpdateBill
{
    /**
     * File.separator is '/' on Android, so this path joins like the '/'-prefixed ones in the other
     * sync classes; the URL is built once at class load.
     */
    private static final String updateBillPath = 
            ServerConfig.getInstance().getBaseUrl() + File.separator + "updatebill4";
    private Context context;
    private BillRepository billStore;
    private PreferenceStore prefs;
    
    public UpdateBill(Context context)
    {
        this.context = context;
        this.billStore = BillRepository.getInstance(this.context);
        this.prefs = PreferenceStore.getInstance(this.context);
    }

    /**
     * Does nothing when getBillById returns null for the error's token, so no message or
     * notification is produced.
     */
    private void notifyBillError(BillSyncError billSyncError)
    {
        String billToken = billSyncError.getToken();
        Bill bill = billStore.getBillById(billToken, true);
        
        if (bill != null)
        {
            MessageStore messageStore = MessageStore.getInstance(context);
            Message2 message = messageStore.getMessageByBillId(billToken);
            
            // reuse the token of an existing message for this bill
            String msgToken = (message != null ? message.getToken() : AppUtils.generateRandomBase32());
            // The error code is held as a string and parsed here. A non-numeric value throws
            // NumberFormatException, which reaches the catch-all in updateBill when the call comes
            // from there.
            int errorCode = Integer.parseInt(billSyncError.getErrorCode());
            String title = context.getString(R.string.msg_bill_title_failure,bill.getBillNumber());
            // Each action is an object with a LABEL shown to the user and an integer ACTION code:
            // 0 view, 1 delete, 2 retry, 3 add stock and 4 add product. Every case lists view,
            // delete and retry first, in that order.
            JSONArray actionsArray = new JSONArray();
            String errorMessage;
            
            JSONObject viewActionObject;
            JSONObject deleteActionObject;
            JSONObject retryActionObject;
            JSONObject addStockActionObject;
            JSONObject addproductActionObject;
            
            // Only 1012 adds Add Stock and only 1014 adds Add Product; 1013, 1016 and every other
            // code get just the three common actions.
            switch (errorCode)
            {
                case 1012:         
                    errorMessage = context.getString(R.string.bill_err_currency_not_synced);
                    
                    viewActionObject = new JSONObject();
                    deleteActionObject = new JSONObject();
                    retryActionObject = new JSONObject();
                    addStockActionObject  = new JSONObject();
                    
                    try
                    {
                        viewActionObject.put("LABEL", "View Invoice");
                        viewActionObject.put("ACTION", 0);
                        
                        deleteActionObject.put("LABEL", "Delete Invoice");
                        deleteActionObject.put("ACTION", 1);
                        
                        retryActionObject.put("LABEL", "Retry");
                        retryActionObject.put("ACTION", 2);
                        
                        addStockActionObject.put("LABEL", "Add Stock");
                        addStockActionObject.put("ACTION", 3);
                        
                        actionsArray.put(viewActionObject);
                        actionsArray.put(deleteActionObject);
                        actionsArray.put(retryActionObject);
                        actionsArray.put(addStockActionObject);
                    }
                    catch (JSONException e){}
                    break;

                case 1013:
                    errorMessage = context.getString(R.string.bill_err_invalid_quantity);
                    
                    viewActionObject = new JSONObject();
                    deleteActionObject = new JSONObject();
                    retryActionObject = new JSONObject();
                    
                    try
                    {
                        viewActionObject.put("LABEL", "View Invoice");
                        viewActionObject.put("ACTION", 0);
                        
                        deleteActionObject.put("LABEL", "Delete Invoice");
                        deleteActionObject.put("ACTION", 1);
                        
                        retryActionObject.put("LABEL", "Retry");
                        retryActionObject.put("ACTION", 2);
                        
                        actionsArray.put(viewActionObject);
                        actionsArray.put(deleteActionObject);
                        actionsArray.put(retryActionObject);
                    }
                    catch (JSONException e){}
                    break;
                
                case 1014:
                    errorMessage = context.getString(R.string.bill_err_product_not_synced);
                    viewActionObject = new JSONObject();
                    deleteActionObject = new JSONObject();
                    retryActionObject = new JSONObject();
                    addproductActionObject = new JSONObject();
                    
                    try
                    {
                        viewActionObject.put("LABEL", "View Invoice");
                        viewActionObject.put("ACTION", 0);
                        
                        deleteActionObject.put("LABEL", "Delete Invoice");
                        deleteActionObject.put("ACTION", 1);
                        
                        retryActionObject.put("LABEL", "Retry");
                        retryActionObject.put("ACTION", 2);
                        
                        addproductActionObject.put("LABEL", "Add Product");
                        addproductActionObject.put("ACTION", 4);
                        
                        actionsArray.put(viewActionObject);
                        actionsArray.put(deleteActionObject);
                        actionsArray.put(retryActionObject);
                        actionsArray.put(addproductActionObject);
                    }
                    catch (JSONException e){}
                    break;
                
                case 1016:
                    // The size checks run in order and the first match wins: profile detail over
                    // 2048 chars, then format detail over 2048, then payments over 2499. For
                    // example, a 100-char profile detail with a 3000-char format detail gets the
                    // format-detail message. If nothing exceeds its limit, the generic format
                    // message is used.
                    if ((bill.getProfileDetail() != null) && (bill.getProfileDetail().length() > 2048))
                    {
                        errorMessage = context.getString(
                            R.string.bill_err_invalid_bill_profiledetail_format_size);
                    }
                    else
                    {
                         if ((bill.getFormatDetail() != null) && (bill.getFormatDetail().length() > 2048))
                        {
                            errorMessage = context.getString(
                                R.string.bill_err_invalid_bill_formatdetail_format_size);
                        }
                        else
                        {
                            if((bill.getPayments() != null) && (bill.getPayments().length() > 2499))
                            {
                                errorMessage = context.getString(
                                    R.string.bill_err_invalid_bill_payments_format_size);
                            }
                            else
                            {
                                errorMessage = context.getString(
                                    R.string.bill_err_invalid_bill_format);
                            }
                        }
                    }
                    viewActionObject = new JSONObject();
                    deleteActionObject = new JSONObject();
                    retryActionObject = new JSONObject();
                    
                    try
                    {
                        viewActionObject.put("LABEL", "View Invoice");
                        viewActionObject.put("ACTION", 0);
                        
                        deleteActionObject.put("LABEL", "Delete Invoice");
                        deleteActionObject.put("ACTION", 1);
                        
                        retryActionObject.put("LABEL", "Retry");
                        retryActionObject.put("ACTION", 2);
                        
                        actionsArray.put(viewActionObject);
                        actionsArray.put(deleteActionObject);
                        actionsArray.put(retryActionObject);
                    }
                    catch (JSONException e){}
                    break;
                    
                default: 
                    errorMessage = context.getString(R.string.bill_err_sync_failure);
                    
                    viewActionObject = new JSONObject();
                    deleteActionObject = new JSONObject();
                    retryActionObject = new JSONObject();
                    
                    try
                    {
                        viewActionObject.put("LABEL", "View Invoice");
                        viewActionObject.put("ACTION", 0);
                        
                        deleteActionObject.put("LABEL", "Delete Invoice");
                        deleteActionObject.put("ACTION", 1);
                        
                        retryActionObject.put("LABEL", "Retry");
                        retryActionObject.put("ACTION", 2);
                        
                        actionsArray.put(viewActionObject);
                        actionsArray.put(deleteActionObject);
                        actionsArray.put(retryActionObject);
                    }
                    catch (JSONException e){}
                    break;
            }
            
            // The chosen error text is inserted into the failure template, then wrapped as a
            // one-element array of {"text": ...} objects, the form in which the message
            // description is saved.
            String description = context.getString(R.string.bill_msg_sync_failure,errorMessage); 
            // The same UTC timestamp fills both time arguments of Message2.
            String messageTime = AppUtils.getUtcTimestamp();
            JSONArray descriptionArray = new JSONArray();
            
            try 
            {
                JSONObject newObject = new JSONObject();
                newObject.put("text", description);
                descriptionArray.put(newObject);
            } 
            catch (JSONException 
                    e) {}

            messageStore.saveMessage(new Message2(msgToken, title, 
                descriptionArray.toString(), messageTime, messageTime,actionsArray.toString(),String.valueOf(2), 
                String.valueOf(2), billToken, bill.getCustomerToken()));

            // The notification receives the message token through setBillToken, not the bill
            // token.
            new NotificationHelper(context).setAction(context.getString(R.string.action_view_error))
                .setBillToken(msgToken).dispatchNotifications();
        }
    }

    /**
     * Returns true only when the server answers last_error 0. It returns false on a forced
     * upgrade, a missing token, a record id with no bill (which is not logged), a null reply, any
     * other code, or an exception raised before status is set.
     */
    public boolean updateBill(String billRecordId)
    {
        boolean status = false;

        if (prefs.getBoolean(context.getString(R.string.pref_force_upgrade),false)) 
        {
            Log.e("UpdateBill", "App needs to be upgraded");
            return false;
        }
        
        String authToken = AppUtils.getAuthToken(this.context);
        
        if (authToken != null)
        {
            ApiClient client = ApiClient.getInstance(this.context);
            
            try
            {
                AsyncTaskStore taskStore = AsyncTaskStore.getInstance(context);
                HashMap<String, String> data = new HashMap<>();
                Bill bill = billStore.getBillById(billRecordId,false);
                
                if (bill != null)
                {    
                    data.put("token", authToken);
                    data.put("billtoken", bill.getBillToken());
                    data.put("billnumber", bill.getBillNumber());
                    // A null amount value throws NullPointerException here; the catch-all below
                    // swallows it and false is returned.
                    data.put("amount", bill.getAmountValue().toString());
                    data.put("detail", bill.getDetails());
                    data.put("date", bill.getDate());
                    data.put("duedate", bill.getDueDate());
                    data.put("paiddate", bill.getPaidDate());
                    data.put("description",bill.getDescription());
                    
                    // Profile detail, format detail and payments are sent only when present; the
                    // other fields are put even when null.
                    if (bill.getProfileDetail() != null)
                    {
                        data.put("profiledetail", bill.getProfileDetail());
                    }
                    
                    if (bill.getFormatDetail() != null)
                    {
                        data.put("formatdetail", bill.getFormatDetail());
                    }
                    
                    data.put("status", bill.getStatus());
                    
                    if (bill.getPayments() != null)
                    {
                        data.put("payments", bill.getPayments());
                    }
                    
                    // The same second argument, 2, is used for the SMS and email checks and for
                    // the matching mark calls after success, so a change must be made in all four
                    // places.
                    boolean isSmsSent = taskStore.isSmsSent(bill.getRecordId(), 2);
                    
                    // sendsms is "1" only when the SMS subscription status is 9002 and the SMS
                    // task flag is set; a set flag with any other subscription status sends "0".
                    if (AppUtils.getSmsSubscriptionStatus(context) == 9002 &&
                        isSmsSent)
                    {
                        data.put("sendsms", "1");
                    }
                    else
                    {
                        data.put("sendsms", "0");
                    }
                    
                    boolean isEmailSent = taskStore.isEmailSent(bill.getRecordId(), 2);
                    
                    if (isEmailSent)
                    {
                        data.put("sendemail", "1");
                    }
                    else
                    {
                        data.put("sendemail", "0");
                    }
                    
                    JSONArray response = client.post(updateBillPath, data);
                    
                    if (response != null)
                    {
                        JSONObject jobj = response.getJSONObject(0);
                        int lastError = jobj.getInt("last_error");
                        SyncErrorDao errorStore = SyncErrorDao.getInstance(context);
                        
                        switch (lastError)
                        {
                            case 0:
                                status = true;
                                if (AppUtils.debugMode)
                                {
                                    Log.i("UpdateBill","Bill is updated on server database");
                                }
                                
                                // The mark calls depend only on the flags read before the request.
                                // An exception thrown here comes after status is already true, so
                                // true is still returned.
                                if (isSmsSent)
                                {
                                    taskStore.markSmsSent(bill.getRecordId(), 2);
                                }
                                
                                if (isEmailSent)
                                {
                                    taskStore.markEmailSent(bill.getRecordId(), 2);
                                }
                                break;
                            
                            case 1001:
                                Log.e("UpdateBill","Authentication failure");
                                AppUtils.refreshSelectedCompany(context);
                                break;
                                
                            case 1016:
                                // For 1016 the error keeps no server detail: its second argument
                                // is null, the third is the bill's record id and the last is the
                                // current UTC timestamp.
                                String sqlTimestamp = bill.getRecordId(); 
                                String errorCode = String.valueOf(lastError);
                                String details = AppUtils.getUtcTimestamp();

                                BillSyncError billSyncError = new BillSyncError("updatebill4",
                                    null,sqlTimestamp, errorCode, details);

                                errorStore.saveSyncError(billSyncError);
                                notifyBillError(billSyncError);
                                break;
                                
                            case 1012:
                            case 1013:
                            case 1014:
                                // For these codes the reply's second element must hold an
                                // "updatebill4" array. A missing element or key throws
                                // JSONException, which the handler below catches, so no error is
                                // saved or shown.
                                JSONObject jerror = new JSONObject();
                                JSONArray jarray = response.getJSONObject(1)
                                    .getJSONArray("updatebill4");
                                
                                if (jarray.length() > 0)
                                {
                                    jobj = jarray.getJSONObject(0);
                                    // retrieve array of error details
                                    jarray = jobj.getJSONArray("errordetails");
                                    // Only the first entry of errordetails is kept; an empty
                                    // errordetails array throws, and the error is dropped the same
                                    // way.
                                    jerror.put("error", jarray.getJSONObject(0));
                                }
                                // args holds the HashMap's string form of the sent fields, next to
                                // the server's error detail; with an empty updatebill4 array, only
                                // args is present.
                                jerror.put("args",data.toString());
                                BillSyncError detailedSyncError = new BillSyncError("updatebill4",jerror.toString(), 
                                    bill.getRecordId(), String.valueOf(lastError),AppUtils.getUtcTimestamp());
                                errorStore.saveSyncError(detailedSyncError);
                                notifyBillError(detailedSyncError);  
                                break;
                                
                            default:
                                Log.e("UpdateBill", "Server error:" + lastError);
                                break;
                        }
                    }
                    else
                    {    
                        Log.e("UpdateBill", "null response from server");
                    }
                }
            }
            catch (Exception e)
            {
                // Every Exception is caught, runtime ones included, so no failure in building,
                // posting or handling reaches the caller; the stack trace is printed only in debug
                // mode.
                if (AppUtils.debugMode)
                {
                    e.printStackTrace();
                }
            }
        }
        else
            Log.e("UpdateBill", "Invalid token");
        
        return status;
    }
}
