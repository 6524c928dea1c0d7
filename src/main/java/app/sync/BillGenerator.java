/*
 * Uploads a locally stored bill to the server after first getting a short view link for it.
 * generateBill loads the bill, builds a view token from the selected company id and the bill's
 * generator id, asks MessageSender for a short link, and blocks on this object's monitor until the
 * callback arrives. It then writes the link into the bill details and calls uploadBill. On
 * success, uploadBill posts the bill's fields, records the returned bill token in the bill,
 * inventory and order stores, and queues an order sync. For codes 1012–1014 and 1016 it stores a
 * sync error, which notifyBillError turns into an in-app message with action buttons plus a
 * notification. The shortUrl field is shared between the callback and the waiting caller under the
 * instance monitor.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import analytics.Analytics;
import app.autosave.MessageSender;
import app.model.Bill;
import app.model.BillSyncError;
import app.model.InvoiceDocument;
import app.model.Message2;
import app.storage.AsyncTaskStore;
import app.storage.BillRepository;
import app.storage.InventoryManager;
import app.storage.MessageStore;
import app.storage.OrderStore;
import app.storage.PreferenceStore;
import app.storage.SyncErrorDao;
import app.util.AppUtils;
import app.util.NotificationHelper;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillGenerator {
    /**
     * File.separator supplies the '/' between base URL and path on Android; like the other
     * endpoint, the URL is fixed at class load.
     */
    private static final String generateBillUrl = ServerConfig.getInstance().getBaseUrl() + File.separator +
            "generatebill6";

    /**
     * Written by the short-link callback and read after the wait in generateBill.
     */
    private Uri shortUrl = null;
    private Context context;
    private BillRepository billDb;
    private InventoryManager syncStateStore;
    private PreferenceStore prefs;

    public BillGenerator(Context context) {
        this.context = context;
        billDb = BillRepository.getInstance(context);
        syncStateStore = InventoryManager.getInstance(context);
        prefs = PreferenceStore.getInstance(context);
    }

    /**
     * Joins company id and generator id with a dot, e.g. company "c42" and generator "g7" give
     * "c42.g7". If either part is null it returns null, and generateBill then stops before any
     * network call.
     */
    private String composeViewToken(String generatorId) {
        String companyId = AppUtils.getSelectedCompanyId(context);
        String token = null;
        if((generatorId != null) && (companyId != null)) {
            token = companyId.concat(".").concat(generatorId);
        }
        return token;
    }

    /**
     * Returns true only when the server reports status 0 and a non-null first result row. Every
     * other path, including any exception and a missing auth token, returns false.
     */
    private boolean uploadBill(Bill bill) {
        boolean result = false;
        String token = AppUtils.getAuthToken(context);
        ApiClient httpClient = ApiClient.getInstance(context);

        if(token != null) {
            try {
                AsyncTaskStore asyncTaskStore = AsyncTaskStore.getInstance(context);
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("token", token);
                String custToken = bill.getCustomerToken();
                // A bill without a customer token is sent with a placeholder token from resources
                // rather than omitting the key.
                requestParams.put("customertoken", custToken == null ?
                        context.getString(R.string.customer_dummy_token) : custToken);
                // The payer phone from the bill's detail JSON is sent only when one is found.
                String receiverTel = extractPayerPhone(bill);
                if(receiverTel != null) {
                    requestParams.put("receivertel", receiverTel);
                }
                requestParams.put("description", bill.getDescription());
                requestParams.put("date", bill.getDate());
                requestParams.put("amount", bill.getAmountValue().toString());
                requestParams.put("duedate", bill.getDueDate());
                requestParams.put("status", bill.getStatus());
                requestParams.put("profiledetail", bill.getProfileDetail());
                requestParams.put("formatdetail", bill.getFormatDetail());
                requestParams.put("detail", bill.getDetails());
                requestParams.put("paiddate", bill.getPaidDate());
                requestParams.put("billnumber", bill.getBillNumber());
                requestParams.put("tags", bill.getTags());
                requestParams.put("generatorid", bill.getGeneratorId());
                // Sent as "1" or "0" from the bill's inventory setting.
                requestParams.put("updateinventory", bill.isInventoryEnabled() ? "1" : "0");
                if(bill.getPayments() != null) {
                    requestParams.put("payments", bill.getPayments());
                }
                // Only generate types 3 and 6 send payable; for other types the key is absent.
                if ("3".equals(bill.getGenerateType()) ||
                        "6".equals(bill.getGenerateType())) {
                    requestParams.put("payable", "1");
                }

                // sendsms is "1" only when the SMS subscription status is 9002 and the task store
                // already reports an SMS for this record under type 1. sendemail depends on the
                // task store alone.
                boolean isSmsDelivered = asyncTaskStore.isSmsSent(bill.getRecordId(), 1);
                if(AppUtils.getSmsSubscriptionStatus(context) == 9002 &&
                        isSmsDelivered) {
                    requestParams.put("sendsms", "1");
                } else {
                    requestParams.put("sendsms", "0");
                }
                boolean isEmailDelivered = asyncTaskStore.isEmailSent(bill.getRecordId(), 1);
                if(isEmailDelivered) {
                    requestParams.put("sendemail", "1");
                } else {
                    requestParams.put("sendemail", "0");
                }
                JSONArray jsonResponse = httpClient.post(generateBillUrl, requestParams);
                if(jsonResponse != null) {
                    // Status sits in element 0 of the response and the payload in element 1.
                    int errStatus = jsonResponse.getJSONObject(0).getInt("last_error");
                    SyncErrorDao syncErrorDB = SyncErrorDao.getInstance(context);
                    BillSyncError syncError;
                    if (errStatus == 0) {
                        // Success rows are read under the generatebill5 key, and jsonResponse now
                        // refers to that inner array; the error branches below still see the outer
                        // array.
                        jsonResponse = jsonResponse.getJSONObject(1).getJSONArray("generatebill5");
                        if(!jsonResponse.isNull(0)) {
                            JSONObject dbRowJson = jsonResponse.getJSONObject(0);
                            // The server's bill token is stored against the local record id, and
                            // from here on the delivery flag is set by that token rather than by
                            // record id.
                            String billToken = dbRowJson.getString("billtoken");
                            //set bill token to local bill object
                            billDb.setBillToken(bill.getRecordId(), billToken);
                            //update bill token in local store
                            syncStateStore.updateBillToken(bill.getRecordId(), billToken);

                            // Orders tied to this invoice get the server token before the order
                            // sync is queued.
                            OrderStore.getInstance(context).updateInvoiceTokenByInvoice(
                                    bill.getRecordId(), billToken
                            );
                            triggerOrderSync();
                            //update delivery status to 1 indicating successful sync
                            if(billDb.setDeliveryFlag(billToken, "1")) {
                                if(AppUtils.debugMode) {
                                    Log.d("GenerateBill", "Bill " + billToken + " is marked as synced in " +
                                            "local db.");
                                }
                            } else {
                                if(AppUtils.debugMode) {
                                    Log.d("GenerateBill", "Bill " + billToken + "is failed to get " +
                                            "updated; this may cause into" +
                                            "stale entries");
                                }
                            }
                            // SMS and email are marked sent only after the server accepts the
                            // bill, and only if they were already reported sent before the
                            // request.
                            if(isSmsDelivered) {
                                asyncTaskStore.markSmsSent(bill.getRecordId(), 1);
                            }
                            if(isEmailDelivered) {
                                asyncTaskStore.markEmailSent(bill.getRecordId(), 1);
                            }
                            Analytics.getInstance(context).logEvent("generate_bill", null);
                            result = true;
                        } else {
                            Log.e("GenerateBill", "Null data in generatebill");
                        }
                    } else if(errStatus == 1001) {
                        Log.e("GenerateBill", "Authentication failure");
                        // On 1001 the selected company is refreshed and false is returned without
                        // storing a sync error.
                        AppUtils.refreshSelectedCompany(context);
                    } else if (errStatus == 1016) {
                        String syncApi = "generatebill6";
                        // Code 1016 is stored with null args, while 1012–1014 keep the server's
                        // error detail and the request parameters.
                        syncError = new BillSyncError(
                                syncApi,
                                null,
                                bill.getRecordId(),
                                String.valueOf(errStatus),
                                AppUtils.getUtcTimestamp()
                        );
                        syncErrorDB.saveSyncError(syncError);
                        notifyBillError(syncError);
                    }else if(errStatus == 2003 ||
                            errStatus == 2005 ||
                            errStatus == 2007 ||
                            errStatus == 2009) {
                        // These four codes are saved under the planerror preference, overwriting
                        // any earlier value; no message or sync error is created.
                        prefs.putInt(context.getString(R.string.planerror), errStatus);
                    } else {
                        switch (errStatus) {
                            case 1012:
                            case 1013:
                            case 1014: {
                                JSONObject argsObj = new JSONObject();
                                // Reads error details from element 1 under generatebill6; if that
                                // list is empty, only the request args are stored. The args are
                                // the HashMap's toString form, not JSON.
                                JSONArray errList = jsonResponse.getJSONObject(1)
                                        .getJSONArray("generatebill6");
                                if(errList.length() > 0) {
                                    JSONArray errDetails = errList.getJSONObject(0).getJSONArray(
                                            "errordetails");
                                    argsObj.put("error", errDetails.getJSONObject(0));
                                }
                                argsObj.put("args", requestParams.toString());
                                String syncApi = "generatebill6";
                                syncError = new BillSyncError(
                                        syncApi,
                                        argsObj.toString(),
                                        bill.getRecordId(),
                                        String.valueOf(errStatus),
                                        AppUtils.getUtcTimestamp()
                                );
                                syncErrorDB.saveSyncError(syncError);
                                notifyBillError(syncError);
                                break;
                            }
                            default: {
                                // Any other code is only logged, and the method returns false.
                                Log.e("GenerateBill", "Server error:" + errStatus);
                            }
                        }
                    }

                }
                else {
                    Log.e("GenerateBill", "null response from server");
                }
            } catch (Exception e) {
                if(AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Turns a stored sync error into a user message and a notification. The error's token is the
     * bill record id, as uploadBill sets it, and nothing happens if that bill no longer exists.
     */
    private void notifyBillError(BillSyncError error) {
        String errorText;
        String recordId = error.getToken();

        Bill bill = billDb.getBillById(recordId, true);
        if (bill != null) {
            MessageStore messageDb = MessageStore.getInstance(context);
            Message2 message = messageDb.getMessageByBillId(recordId);

            // Reuses the token of an existing message for this bill; otherwise it makes a fresh
            // random base32 token.
            String msgToken = message != null ? message.getToken() : AppUtils.generateRandomBase32();
            // uploadBill always builds the code from an int, so parsing does not fail for the
            // errors it passes in.
            int errorCode = Integer.parseInt(error.getErrorCode());

            String billNumber = bill.getBillNumber();
            String msgSubject = context.getString(R.string.bill_error_subject, billNumber);
            String msgBody = null;

            // Each action is a JSON object with LABEL and ACTION, where 0 is View, 1 Delete, 2
            // Retry, 3 Add Stock and 4 Add Product. Every case adds the first three; 1012 adds Add
            // Stock and 1014 adds Add Product.
            JSONArray msgActions = new JSONArray();

            try {
                JSONObject actionObj1 = new JSONObject();
                JSONObject actionObj2 = new JSONObject();
                JSONObject actionObj3 = new JSONObject();
                JSONObject actionObj4 = new JSONObject();

                switch (errorCode) {
                    case 1012:
                       errorText = context.getString(R.string.bill_error_order_qty_greater_than_inv);
                       msgBody = context.getString(R.string.bill_error_text, errorText);
                       actionObj1.put("LABEL", "View Invoice");
                       actionObj1.put("ACTION", 0);
                       actionObj2.put("LABEL", "Delete Invoice");
                       actionObj2.put("ACTION", 1);
                       actionObj3.put("LABEL", "Retry");
                       actionObj3.put("ACTION", 2);
                       actionObj4.put("LABEL", "Add Stock");
                       actionObj4.put("ACTION", 3);
                       msgActions.put(actionObj1);
                       msgActions.put(actionObj2);
                       msgActions.put(actionObj3);
                       msgActions.put(actionObj4);
                       break;

                    case 1013:
                        errorText = context.getString(R.string.bill_error_payer_customer_mismatch);
                        msgBody = context.getString(R.string.bill_error_text, errorText);
                        actionObj1.put("LABEL", "View Invoice");
                        actionObj1.put("ACTION", 0);
                        actionObj2.put("LABEL", "Delete Invoice");
                        actionObj2.put("ACTION", 1);
                        actionObj3.put("LABEL", "Retry");
                        actionObj3.put("ACTION", 2);
                        msgActions.put(actionObj1);
                        msgActions.put(actionObj2);
                        msgActions.put(actionObj3);
                        break;

                    case 1014:

                        errorText = context.getString(R.string.bill_error_invalid_bill_number);
                        msgBody = context.getString(R.string.bill_error_text, errorText);
                        actionObj1.put("LABEL", "View Invoice");
                        actionObj1.put("ACTION", 0);
                        actionObj2.put("LABEL", "Delete Invoice");
                        actionObj2.put("ACTION", 1);
                        actionObj3.put("LABEL", "Retry");
                        actionObj3.put("ACTION", 2);
                        actionObj4.put("LABEL", "Add Product");
                        actionObj4.put("ACTION", 4);
                        msgActions.put(actionObj1);
                        msgActions.put(actionObj2);
                        msgActions.put(actionObj3);
                        msgActions.put(actionObj4);
                        break;

                    case 1016: {
                        int resourceId = 0;
                        // Reports the first field over its limit, checked in order: profile detail
                        // over 2048 chars, format detail over 2048, then payments over 2499. If
                        // none is over, a generic length text is used. For example, a 1000-char
                        // profile with 3000-char payments gives the payments text.
                        if (bill.getProfileDetail().length() > 2048) {
                            resourceId = R.string.bill_error_payload_length_exceeded;
                        } else if (bill.getFormatDetail().length() > 2048) {
                            resourceId = R.string.bill_error_format_length_exceeded;
                        } else if (bill.getPayments() != null &&
                                bill.getPayments().length() > 2499) {
                                resourceId = R.string.bill_error_payments_length_exceeded;
                        } else {
                            resourceId = R.string.bill_error_data_length_exceeded;
                        }
                        errorText = context.getString(resourceId);
                        msgBody = context.getString(R.string.bill_error_text, errorText);
                        actionObj1.put("LABEL", "View Invoice");
                        actionObj1.put("ACTION", 0);
                        actionObj2.put("LABEL", "Delete Invoice");
                        actionObj2.put("ACTION", 1);
                        actionObj3.put("LABEL", "Retry");
                        actionObj3.put("ACTION", 2);
                        msgActions.put(actionObj1);
                        msgActions.put(actionObj2);
                        msgActions.put(actionObj3);
                        break;
                    }

                    default:
                        errorText = context.getString(R.string.bill_error_internal);
                        msgBody = context.getString(R.string.bill_error_text, errorText);
                        actionObj1.put("LABEL", "View Invoice");
                        actionObj1.put("ACTION", 0);
                        actionObj2.put("LABEL", "Delete Invoice");
                        actionObj2.put("ACTION", 1);
                        actionObj3.put("LABEL", "Retry");
                        actionObj3.put("ACTION", 2);
                        msgActions.put(actionObj1);
                        msgActions.put(actionObj2);
                        msgActions.put(actionObj3);
                        break;
                }
            } catch(JSONException e) {
                // actions added so far are kept
            }

            String msgDate = AppUtils.getUtcTimestamp();
            // The message expires at the same UTC timestamp at which it is created.
            String msgExpiry = msgDate;
            // The body is stored as a JSON array of segments, each with a text key, unlike the
            // plain string that AdMessageFetcher stores.
            JSONArray msgSegments = new JSONArray();

            JSONObject msgContentObj = new JSONObject();
            try {
                msgContentObj.put("text", msgBody);
                msgSegments.put(msgContentObj);
            } catch (JSONException e) {
                // message is saved without body segments
            }
            String actionText = msgActions.toString();
            // Type 2 and status 2 are fixed; the record id and customer token link the message to
            // its bill.
            String msgTypeStr = String.valueOf(2);
            String msgStatusStr = String.valueOf(2);
            Message2 errMessage = new Message2(msgToken, msgSubject, msgSegments.toString(), msgDate,
                    msgExpiry, actionText, msgTypeStr, msgStatusStr, recordId, bill.getCustomerToken());
            messageDb.saveMessage(errMessage);

            // create a user notification
            String title = context.getString(R.string.action_bell_msg);
            // The message token, not a server bill token, is what setBillToken receives here.
            new NotificationHelper(context)
                    .setAction(title)
                    .setBillToken(msgToken)
                    .dispatchNotifications();
        }
    }

    /**
     * Requests an order sync by enqueuing an intent with the SYNC_ORDERS action to
     * SyncDataService.
     */
    private void triggerOrderSync() {
        Intent syncIntent = new Intent(context, SyncDataService.class);
        syncIntent.setAction("com.lorverex.billsapp.services.action.SYNC_ORDERS");
        SyncDataService.enqueue(context, syncIntent);
    }

    /**
     * Returns the phone of the first payerdetails entry, e.g. {"payerdetails":[{"phone":"555"}]}
     * gives "555". It returns null when the details are not valid JSON, have no payerdetails, have
     * an empty array, or have a first entry without a phone.
     */
    private String extractPayerPhone(Bill bill) {
        String payerPhone = null;
        String billCnt = bill.getDetails();
        try {
            JSONObject payerObj = new JSONObject(billCnt);
            JSONArray payerArr;
            if(!payerObj.isNull("payerdetails")) {
                payerArr = payerObj.getJSONArray("payerdetails");
                if(payerArr != null && payerArr.length() > 0) {
                    JSONObject payerRow = payerArr.getJSONObject(0);
                    if(!payerRow.isNull("phone")) {
                        payerPhone = payerRow.getString("phone");
                    }
                }
            }
        } catch (JSONException e) {
            if(AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return payerPhone;
    }
    /**
     * Returns true only if the short link was obtained, written into the bill details, and
     * uploadBill succeeded. The calling thread blocks until MessageSender calls back.
     */
    public boolean generateBill(String billId) {
        boolean result = false;
        String errorMessage = null;
        // The upgrade flag returns false before the bill is even loaded.
        if(prefs.getBoolean(context.getString(R.string.app_needs_upgrade), false)) {
            Log.e("GenerateBill", "App needs to be upgraded");
            return false;
        }
        Bill bill = billDb.getBillById(billId, true);
        if(bill != null) {
            String generatorId = bill.getGeneratorId();
            String billCnt = bill.getDetails();
            String token = composeViewToken(generatorId);

            if(token != null) {
                // The view URL is formatted from a resource string with the composed token.
                String vuri = context.getString(R.string.bill_view_url, token);
                // The monitor is held from before the request and released only by wait, so the
                // callback's notify can't come before the wait and be lost.
                synchronized (this) {
                // Reset before each request so a link left from an earlier bill is never reused.
                shortUrl = null;
                new MessageSender(context).showMessage(vuri, new MessageSender.MessageCallback() {
                    @Override
                    public void onSuccess(Uri link) {
                        synchronized (BillGenerator.this) {
                            shortUrl = link;
                            BillGenerator.this.notify();
                        }
                    }

                    @Override
                    public void onFailure() {
                        synchronized (BillGenerator.this) {
                            // Failure still notifies so the waiter wakes up; shortUrl stays null
                            // and is reported as a failed short URL.
                            BillGenerator.this.notify();
                        }
                    }
                });
                // block until the short url callback arrives
                    try {
                        // wait releases the monitor so the callback can enter. On interruption the
                        // trace is printed and the code goes on with whatever shortUrl holds.
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if(this.shortUrl != null) {
                    if(billCnt != null) {
                        // The updated JSON is written both to the bill object sent in the upload
                        // and to the repository before uploading.
                        InvoiceDocument invoiceJson = new InvoiceDocument(billCnt);
                        if (invoiceJson.setShortUrl(shortUrl.toString())) {
                            billCnt = invoiceJson.toJsonString();
                            bill.setDetails(billCnt);
                            billDb.updateDetails(billCnt, bill.getRecordId());
                            result = uploadBill(bill);
                        } else {
                            errorMessage = "Unable to set short url to bill content";
                        }
                    } else {
                        errorMessage = "Bill detail is null";
                    }
                } else {
                    errorMessage = "Unable to generate short url";
                }
            } else {
                errorMessage = "Unable to compose viewtoken";
            }
        } else {
            // Reached when no bill exists for billId.
            errorMessage = "Bill content is passed as null";
        }
        if(errorMessage != null) {
            Log.e("GenerateBill", errorMessage);
        }
        return result;
    }

}
