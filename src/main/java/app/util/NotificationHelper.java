/*
 * Turns queued push-message records and one-off app events into Android notifications posted on a
 * single high-importance channel. A caller configures the helper through chained setters and then
 * calls dispatchNotifications. With a non-empty bill token, that method walks the unread queue
 * entries for the token, looks up the related bill, message or order, builds localized text, often
 * saves a copy into the message store, posts the notification and marks the entry read. With no
 * token, it posts a single notification chosen by the configured action. Both modes end in
 * showNotification or showNotificationWithAction, which wrap the target intent in an immutable
 * PendingIntent and post it only when a preference allows. The action and message fields are
 * mutable state shared between the setters and the dispatch, and both are rewritten during a
 * dispatch.
 */
package app.util;

import app.compat.AndroidCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.autosave.IntentFactory;
import app.autosave.SettingsIntentProvider;
import app.model.Bill;
import app.model.GcmMessage;
import app.model.Message2;
import app.model.PaymentLedger;
import app.model.Product;
import app.storage.BillRepository;
import app.storage.GcmMessageStore;
import app.storage.MessageStore;
import app.storage.OrderStore;
import app.storage.PreferenceStore;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AlertActivity;
import com.lorverex.billsapp.activities.HomeActivity;
import com.lorverex.billsapp.activities.ViewBillActivity;
import com.lorverex.billsapp.services.NotificationActionService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotificationHelper - Builds and shows device notifications.
 * <p>
 * When a bill token is set, the queued unread messages for it are processed
 * and shown according to their type (incoming bills, received bills,
 * payments, messages, orders, etc.). Otherwise the configured action decides
 * which notification is shown (summaries, date reminders, broadcasts, etc.).
 */
public class NotificationHelper {

    /**
     * Log tag for the debug send log and for the error logged when a payment-received entry has no
     * bill.
     */
    private static String TAG = "NotificationMgr";
    /**
     * message, title, billToken and action come from the chained setters. billId is read by the
     * branches that look a bill up by row id. paymentDetails is parsed in the pending-payment
     * branch as a JSON object with "amount" and "method" keys. During the queue loop, action is
     * reassigned to each entry's type, so after a token dispatch it holds the last processed type.
     */
    private String message, title, billToken, action, billId, paymentDetails;
    /**
     * soundUri is loaded once in the constructor and reused by the channel and by every builder.
     * csvUri is read only by the open-csv branch, which posts nothing while it is null.
     */
    private Uri soundUri, csvUri;
    private Context context;
    private NotificationManager notificationManager;
    private PreferenceStore preferences;
    /**
     * Display format for amounts: US grouping with exactly two decimals, rounding half up. For
     * example, 1234.5 becomes "1,234.50" and 0.125 becomes "0.13". The fraction and rounding
     * settings are applied in the constructor.
     */
    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Push-message queue. getUnreadMessages feeds the dispatch loop, and markMessageRead is called
     * for an entry only after its show call.
     */
    private GcmMessageStore notificationQueue;
    private BillRepository billRepository;
    /**
     * Sender value stored with a broadcast message record; no other branch reads it.
     */
    private String sender;
    /**
     * Source of the primary and fallback settings intents used by the date-change and time-change
     * reminders.
     */
    private SettingsIntentProvider intentFactory;

    /**
     * Constructor initializes the helper with the application context
     * and sets up required components.
     *
     * @param context Application context
     */
    public NotificationHelper(Context context) {
        this.context = context;

        // Get notification system service
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The preference store, push queue and bill repository are obtained once through their
        // getInstance accessors and kept for every dispatch on this helper.
        preferences = PreferenceStore.getInstance(context);
        notificationQueue = GcmMessageStore.getInstance(context);
        billRepository = BillRepository.getInstance(context);

        // Configure number format for amounts
        amountFormat.setMaximumFractionDigits(2);
        // Setting both the minimum and the maximum to two forces two decimals, so whole amounts
        // still show cents; for example, 50 becomes "50.00".
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);

        intentFactory = new SettingsIntentProvider(context);

        // Load notification sound from preferences
        soundUri = Uri.parse(preferences.getString(
                this.context.getString(R.string.notificationTone),
                this.context.getString(R.string.defaultNotificationTone)));

        // This must run after soundUri is loaded, because the channel takes its sound at creation
        // time. On API 26 and above, the channel's sound governs what plays, not the builder's
        // setSound.
        createNotificationChannel();
    }

    /**
     * Creates notification channel for Android 8.0 (API 26) and higher.
     * Channels are required for notifications on Android Oreo+.
     */
    private void createNotificationChannel() {
        // Channels exist only from API 26. Below that, no channel is created and each builder's
        // own sound applies. The id "ch1" created here must match the id passed to both
        // notification builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AndroidCompat.prepareChannels();

            // Create a channel with the profile: ID, NAME, IMPORTANCE
            NotificationChannel channel = new NotificationChannel(
                    "ch1",
                    context.getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_HIGH);

            // Set audio attributes
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // Set the channel parameters and create it
            channel.setSound(soundUri, audioAttributes);
            // getSystemService can return null. In that case no channel is registered, and both
            // show methods skip posting as well.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Picks the bill title label. It starts from the bill_title_options entry at the index saved
     * in preferences (0 when unset), lowercased and passed through AppUtils.capitalize. It then
     * replaces that with the bill_title of the first layoutdata entry in the bill's details JSON
     * when that value is present and not JSON null. A null bill or any JSONException, such as
     * malformed details or an empty layoutdata array, keeps the preference-based title. The
     * override is returned as stored; callers lowercase and capitalize it again.
     */
    private String resolveBillTitle(Bill bill) {
        String[] titleOptions = context.getResources().getStringArray(R.array.bill_title_options);
        // The saved index must lie within the options array. An out-of-range value throws
        // ArrayIndexOutOfBoundsException before any JSON is read.
        int defaultIndex = preferences.getInt(context.getString(R.string.billTitle), 0);
        String billTitle = AppUtils.capitalize(titleOptions[defaultIndex].toLowerCase());
        if (bill != null) {
            String billDetailsJsonString = bill.getDetails();
            try {
                JSONObject billDetailsJson = new JSONObject(billDetailsJsonString);
                // In org.json, isNull is true for an absent key as well as for JSON null, so both
                // cases skip the override.
                JSONArray billDetailsJsonArray = billDetailsJson.isNull("layoutdata")
                        ? null
                        : billDetailsJson.getJSONArray("layoutdata");
                // getJSONObject(0) throws JSONException on an empty array; the catch below then
                // keeps the default title.
                if (billDetailsJsonArray != null && !billDetailsJsonArray.getJSONObject(0).isNull("bill_title")) {
                    billTitle = billDetailsJsonArray.getJSONObject(0).getString("bill_title");
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
        return billTitle;
    }

    /**
     * True only for the literal codes 101, 102 and 103. A null status gives false because equals
     * is called on the literal. Callers use it to swap in the due-bill wording.
     */
    private boolean isPaymentDueCode(String status) {
        return "101".equals(status)
                || "102".equals(status)
                || "103".equals(status);
    }

    /**
     * Processes all pending notifications in the queue and displays them.
     * This method handles different notification types based on their action.
     */
    public void dispatchNotifications() {
        // A non-empty bill token selects queue mode: only queue entries for that token are read,
        // and each type branch looks its data up by the same token. A null or empty token falls to
        // the action-driven branch below, which reads only fields set through the setters.
        if (billToken != null && !billToken.isEmpty()) {

            // Process each unread notification in the queue
            ArrayList<GcmMessage> notificationQueue = this.notificationQueue.getUnreadMessages(billToken);
            // An entry is left unread in the queue if its type matches no branch, or if its bill,
            // message or order lookup returns null. If the queue returns no entries, action keeps
            // the value given to setAction.
            for (GcmMessage notif : notificationQueue) {
                action = notif.getType();

                // body restarts as an empty string for every entry, so a branch that sets no body
                // text posts a notification with an empty body. title has no default, and each
                // branch assigns it before use.
                String title, body = "";
                Intent notificationIntent;

                /**
                 * Handle incoming bill notification
                 */
                if (!action.isEmpty() && action.equals(context.getString(R.string.incomingBill))) {
                    // Build the bill title and body messages
                    Bill bill = billRepository.getBill(billToken, false);

                    // Without the bill nothing is shown and the entry is not marked read.
                    if (bill != null) {
                        String customerName = AppUtils.getPartyName(context, bill.getCustomerToken());
                        String description = bill.getDescription();
                        Double amount = bill.getAmountValue();
                        String status = bill.getStatus();

                        title = context.getString(R.string.notificationIncomingBillTitle, customerName);
                        String dueDate = bill.getDueDate();
                        String currency = bill.getCurrencySymbol("");
                        body = context.getString(
                                R.string.notificationIncomingBillBody,
                                customerName,
                                description,
                                currency,
                                amountFormat.format(amount));
                        // For due codes, both title and body are replaced by the due-bill wording,
                        // which also names the bill title, and the status suffix below is not
                        // appended.
                        if (isPaymentDueCode(status)) {
                            String billTitle = AppUtils
                                    .capitalize(resolveBillTitle(bill).toLowerCase());
                            title = context.getString(R.string.notificationIncomingDueBillTitle, billTitle, customerName);
                            body = context.getString(
                                    R.string.notificationIncomingDueBillBody,
                                    customerName,
                                    billTitle,
                                    description,
                                    currency,
                                    amountFormat.format(amount));
                        } else {
                            // Other statuses get a separating space plus a status note. Status 1
                            // or 2 appends the status2 text built around the due date from
                            // AppUtils.formatRelativeDate, and 3 appends the fixed status3 text.
                            // Any other status, including null, leaves only the trailing space.
                            body = body.concat(" ");
                            if (status != null) {
                                if (status.equals("1") || status.equals("2")) {
                                    body = body.concat(
                                            context.getString(R.string.notificationStatus2, AppUtils.formatRelativeDate(dueDate)));
                                } else if (status.equals("3")) {
                                    body = body.concat(context.getString(R.string.notificationStatus3));
                                }
                            }
                        }

                        // Tapping opens the bill screen, which receives the bill's record id under
                        // the "_id" extra.
                        notificationIntent = new Intent(context, ViewBillActivity.class);
                        notificationIntent.putExtra("_id", bill.getRecordId());
                        String notificationId = notif.getId();
                        // The queue entry id serves as both the notification id and the
                        // PendingIntent request code, so it must parse as an int. A
                        // NumberFormatException here leaves the method and skips the remaining
                        // entries. The entry is marked read after the show call, whether or not
                        // the preference let it post.
                        showNotification(title, body, Integer.parseInt(notificationId), notificationIntent);
                        this.notificationQueue.markMessageRead(notificationId);
                    }
                }
                /**
                 * Handle received bill notification. Broadcasted to
                 * party when a bill is created
                 */
                else if (!action.isEmpty() && action.equals(context.getString(R.string.receivedBill))) {

                    // Same lookup as the incoming-bill case, but the text also names the bill
                    // number, and a message record is saved before posting.
                    Bill bill = this.billRepository.getBill(billToken, false);
                    if (bill != null) {

                        String senderName = AppUtils.getPartyName(context, bill.getCustomerToken());
                        String billNumber = bill.getBillNumber();
                        String description = bill.getDescription();
                        Double amount = bill.getAmountValue();
                        String currency = bill.getCurrencySymbol("");
                        String status = bill.getStatus();

                        title = context.getString(R.string.notificationReceivedBillTitle, senderName);
                        body = context.getString(
                                R.string.notificationReceivedBillBody,
                                senderName,
                                billNumber,
                                description,
                                currency,
                                amountFormat.format(amount));
                        // For due codes, the body shrinks to the bill title and number, dropping
                        // description and amount.
                        if (isPaymentDueCode(status)) {
                            String billTitle = AppUtils
                                    .capitalize(resolveBillTitle(bill).toLowerCase());
                            title = context.getString(R.string.notificationReceivedDueBillTitle, senderName, billTitle);
                            body = context.getString(
                                    R.string.notificationReceivedDueBillBody,
                                    billTitle,
                                    billNumber);
                        }


                        // The saved message record gets a fresh random token, this branch's
                        // message type, the body as a one-element JSON array, the same UTC
                        // timestamp in both time slots, an empty sender, event "0", status "2",
                        // and the bill and customer tokens.
                        String messageToken = AppUtils.generateRandomBase32();
                        String type = context.getString(R.string.messageTypeBillReceived);
                        String timeUtc = AppUtils.getUtcTimestamp();
                        JSONArray messageBody = new JSONArray();
                        // Build message body
                        try {
                            // A body of Hello is stored as [{"text":"Hello"}].
                            messageBody.put(new JSONObject().put("text", body));
                            String messageText = messageBody.toString();
                            String messageEvent = String.valueOf(0);
                            String status2 = String.valueOf(2);
                            // This local shadows the billToken field inside the try block; its
                            // value comes from the bill record itself.
                            String billToken = bill.getBillToken();
                            String billedTo = bill.getCustomerToken();

                            // Insert received message into store
                            Message2 receivedMessage = new Message2(
                                    messageToken,
                                    type,
                                    messageText,
                                    timeUtc,
                                    timeUtc,
                                    "",
                                    messageEvent,
                                    status2,
                                    billToken,
                                    billedTo);
                            MessageStore.getInstance(context).saveMessage(receivedMessage);
                        } catch (JSONException e) {
                            // A JSON failure only skips saving the message; the notification below
                            // is still posted and the entry marked read.
                            if (AppUtils.debugMode)
                                e.printStackTrace();
                        }

                        notificationIntent = new Intent(context, ViewBillActivity.class);
                        notificationIntent.putExtra("_id", bill.getRecordId());
                        String notificationId = notif.getId();

                        showNotification(title, body, Integer.parseInt(notificationId), notificationIntent);
                        this.notificationQueue.markMessageRead(notificationId);
                    }
                }
                /**
                 * Handle payment received
                 */
                else if (!action.isEmpty() && action.equals(context.getString(R.string.paymentReceived))) {
                    Bill bill = billRepository.getBill(billToken, false);
                    if (bill != null) {
                        String status = bill.getStatus();
                        String customer = AppUtils.getPartyName(context, bill.getCustomerToken());
                        Double amount = bill.getAmountValue();
                        String billNumber = bill.getBillNumber();
                        title = context.getString(R.string.notificationBillPaidTitle, billNumber);
                        String currency = bill.getCurrencySymbol("");
                        body = context.getString(
                                R.string.notificationBillPaidBody,
                                customer,
                                currency,
                                amountFormat.format(amount),
                                billNumber
                        );
                        // Due codes switch to wording that names the bill title as well as the
                        // number and amount.
                        if (isPaymentDueCode(status)) {
                            String billName = AppUtils
                                    .capitalize(resolveBillTitle(bill).toLowerCase());
                            title = context.getString(R.string.notificationBillPaidDueTitle, billName, billNumber);
                            body = context.getString(
                                    R.string.notificationBillPaidDueBody,
                                    customer,
                                    billName,
                                    billNumber,
                                    currency,
                                    amountFormat.format(amount));
                        }

                        // Saved under the general bill message type rather than the received-bill
                        // type used above.
                        String messageToken = AppUtils.generateRandomBase32();
                        String type = context.getString(R.string.messageTypeBill);
                        String timeUtc = AppUtils.getUtcTimestamp();
                        JSONArray messageBody = new JSONArray();
                        try {
                            messageBody.put(new JSONObject().put("text", body));
                            String messageText = messageBody.toString();
                            String messageEvent = String.valueOf(0);
                            String status2 = String.valueOf(2);
                            String billToken = bill.getBillToken();
                            String billedTo = bill.getCustomerToken();

                            // Insert message record into store
                            Message2 receivedMessage = new Message2(
                                    messageToken,
                                    type,
                                    messageText,
                                    timeUtc,
                                    timeUtc,
                                    "",
                                    messageEvent,
                                    status2,
                                    billToken,
                                    billedTo);
                            MessageStore.getInstance(context).saveMessage(receivedMessage);

                            notificationIntent = new Intent(context, ViewBillActivity.class);
                            notificationIntent.putExtra("_id", bill.getRecordId());
                            String notificationId = notif.getId();

                            showNotification(title, body, Integer.parseInt(notificationId), notificationIntent);
                            this.notificationQueue.markMessageRead(notificationId);
                        } catch (Exception e) {
                            // Unlike the other branches, posting and marking read sit inside this
                            // try, and the catch takes any Exception. A failed save or a
                            // non-numeric entry id therefore skips the notification, leaves the
                            // entry unread and lets the loop continue.
                            if (AppUtils.debugMode)
                                e.printStackTrace();
                        }

                    } else {
                        // A missing bill is logged with its token, and the entry stays unread.
                        Log.e(TAG, "Missed notification for billtoken: " + billToken);
                    }
                }
                /**
                 * Handle bill edited
                 */
                else if (!action.isEmpty() && action.equals(context.getString(R.string.billEdited))) {
                    Bill bill = billRepository.getBill(billToken, false);
                    if (bill != null) {
                        String billTitle = AppUtils
                                .capitalize(resolveBillTitle(bill).toLowerCase());
                        String customer = AppUtils.getPartyName(context, bill.getCustomerToken());
                        String billNumber = bill.getBillNumber();
                        title = context.getString(R.string.notificationBillEditedTitle, billTitle, billNumber);

                        String status = bill.getStatus();
                        // Only statuses 102 and 103 produce body text. Any other status posts the
                        // edited title with the empty default body, and that empty text is also
                        // what gets saved.
                        if ("102".equals(status)) {
                            body = context.getString(
                                    R.string.notificationBillEditedPendingBody,
                                    customer,
                                    billTitle,
                                    billNumber);
                        } else if ("103".equals(status)) {
                            body = context.getString(
                                    R.string.notificationBillEditedFailedBody,
                                    customer,
                                    billTitle,
                                    billNumber);
                        }

                        String messageToken = AppUtils.generateRandomBase32();
                        // Saved as an alert-type message record.
                        String alert = context.getString(R.string.messageTypeAlert);
                        String timeUtc = AppUtils.getUtcTimestamp();
                        JSONArray messageBody = new JSONArray();
                        try {
                            // Build message body
                            messageBody.put(new JSONObject().put("text", body));
                            String alertMessage = messageBody.toString();
                            String messageEvent = String.valueOf(0);
                            String active = String.valueOf(2);
                            String billedTo = bill.getCustomerToken();
                            String billToken = bill.getBillToken();

                            // Insert message record into store
                            Message2 message = new Message2(
                                    messageToken,
                                    alert,
                                    alertMessage,
                                    timeUtc,
                                    timeUtc,
                                    "",
                                    messageEvent,
                                    active,
                                    billToken,
                                    billedTo);

                            MessageStore.getInstance(context).saveMessage(message);
                        } catch (JSONException e) {
                            if (AppUtils.debugMode)
                                e.printStackTrace();
                        }

                        notificationIntent = new Intent(context, ViewBillActivity.class);
                        notificationIntent.putExtra("_id", bill.getRecordId());
                        String notificationId = notif.getId();
                        showNotification(title, body, Integer.parseInt(notificationId), notificationIntent);
                        this.notificationQueue.markMessageRead(notificationId);
                    }

                }
                /**
                 * Handle message received
                 */
                else if (!action.isEmpty() && action.equals(context.getString(R.string.messageReceived))) {
                    // The bill token is used here as a message token, and the message stored under
                    // it supplies the text. A missing message becomes an empty map, so nothing is
                    // posted and the entry stays unread.
                    Message2 message = MessageStore.getInstance(context).getMessageByToken(billToken);
                    HashMap<String, String> map = message == null
                            ? new HashMap<String, String>()
                            : AppUtils.parseMap(message.getContent());
                    if (map.size() > 0) {
                        // If the parsed map has no "text" key, text is null, and the formatted
                        // body shows the word null because resource formatting follows
                        // String.format.
                        String text = map.get("text");
                        title = context.getString(R.string.notificationTextMessageReceivedTitle);
                        body = context.getString(R.string.notificationTextMessageReceivedBody, text);
                        // Opens the home screen with no page request extra.
                        notificationIntent = new Intent(context, HomeActivity.class);
                        String notificationId = notif.getId();
                        showNotification(title, body, Integer.parseInt(notificationId), notificationIntent);
                        this.notificationQueue.markMessageRead(notificationId);
                    }
                }
                /**
                 * Handle sync notification
                 */
                else if (!action.isEmpty() && action.equals(context.getString(R.string.siteNotificationSync))) {
                    Bill bill = billRepository.getBill(billToken, false);
                    if (bill != null) {
                        String customer = AppUtils.getPartyName(context, bill.getCustomerToken());
                        String billNumber = bill.getBillNumber();
                        // Title and body name the bill number; the body also names the customer.
                        title = context.getString(R.string.notificationSyncTitle, billNumber);

                        body = context.getString(
                                R.string.notificationSyncBody,
                                customer,
                                billNumber
                        );

                        String messageToken = AppUtils.generateRandomBase32();
                        String syncAlert = context.getString(R.string.messageTypeSync);
                        String timeUtc = AppUtils.getUtcTimestamp();
                        JSONArray messageBody = new JSONArray();
                        try {
                            messageBody.put(new JSONObject().put("text", body));
                            String syncMessage = messageBody.toString();
                            String messageEvent = String.valueOf(0);
                            String active = String.valueOf(2);
                            // The bill's own token fills the reference slot of the saved sync
                            // message.
                            String refId = bill.getBillToken();
                            String billedTo = bill.getCustomerToken();

                            // Insert message record into store
                            Message2 message = new Message2(
                                    messageToken,
                                    syncAlert,
                                    syncMessage,
                                    timeUtc,
                                    timeUtc,
                                    "",
                                    messageEvent,
                                    active,
                                    refId,
                                    billedTo);
                            MessageStore.getInstance(context).saveMessage(message);
                        } catch (JSONException e) {
                            if (AppUtils.debugMode)
                                e.printStackTrace();
                        }

                        notificationIntent = new Intent(context, ViewBillActivity.class);
                        notificationIntent.putExtra("_id", bill.getRecordId());
                        String notificationId = notif.getId();
                        showNotification(title, body, Integer.parseInt(notificationId), notificationIntent);
                        this.notificationQueue.markMessageRead(notificationId);
                    }

                }
                /**
                 * Handle pending payment
                 */
                else if (!action.isEmpty() && action.equals(context.getString(R.string.pendingPayment))) {
                    Bill bill = billRepository.getBill(billToken, false);
                    if (bill != null) {
                        String amount = null, type = null;
                        // If paymentDetails is null, malformed or lacks a key, amount and type
                        // stay null. When only "method" is missing, amount is set but type stays
                        // null.
                        if (paymentDetails != null) {
                            try {
                                JSONObject details = new JSONObject(paymentDetails);
                                amount = details.getString("amount");
                                type = details.getString("method");
                            } catch (JSONException e) {
                                if (AppUtils.debugMode)
                                    e.printStackTrace();
                            }
                        }

                        title = context.getString(R.string.notificationPaymentPendingTitle);
                        String sender = AppUtils.getPartyName(context, bill.getCustomerToken());

                        // Both values are needed for a body; otherwise the body stays empty. A
                        // method code found in PaymentLedger.typeLabels is replaced by its label,
                        // otherwise the raw code is shown.
                        if (amount != null && type != null) {
                            Map typeLabels = PaymentLedger.typeLabels;
                            if (typeLabels.containsKey(type))
                                type = (String) typeLabels.get(type);

                            String name = sender;
                            body = context.getString(R.string.notificationPaymentPendingBody, amount, name, type,
                                    bill.getBillNumber());
                        }

                        // The mark-paid button starts NotificationActionService with action 1, the
                        // bill row id, the amount, the method label and the entry id. The amount
                        // and type extras are null when paymentDetails was unusable.
                        Intent service = new Intent(context, NotificationActionService.class);
                        String notificationId = notif.getId();
                        service.putExtra("action", 1);
                        service.putExtra("row_id", bill.getRecordId());
                        service.putExtra("amount", amount);
                        service.putExtra("type", type);
                        service.putExtra("id", notificationId);
                        // Using the entry id as the request code gives each pending-payment
                        // notification its own service PendingIntent, instead of one shared
                        // PendingIntent carrying another bill's extras.
                        PendingIntent pPaid = PendingIntent.getService(context, Integer.parseInt(notificationId),
                                service, PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Action notifAction = new NotificationCompat.Action(
                                R.drawable.icon_paid_check,
                                context.getString(R.string.notificationActionButtonMarkPaid),
                                pPaid);
                        // Tapping the body opens the bill, while the button goes to the service.
                        Intent viewBill = new Intent(context, ViewBillActivity.class);
                        viewBill.putExtra("_id", bill.getRecordId());

                        showNotificationWithAction(title, body, Integer.parseInt(notificationId), viewBill,
                                notifAction);
                        // Marked read even when the body stayed empty for lack of payment details.
                        this.notificationQueue.markMessageRead(notificationId);
                    }

                }
                else if (!action.isEmpty() && action.equals(context.getString(R.string.receivedOrder))) {
                    // The id is read before the lookup, but it is parsed and marked read only when
                    // the order exists.
                    String notificationId = notif.getId();

                    OrderStore orderStore = OrderStore.getInstance(context);
                    // The bill token is used as the order token here.
                    Product order = orderStore.getOrderByToken(billToken);
                    if (order != null) {
                        String orderName = order.getName();
                        double totalAmount = order.getItemsTotal();
                        double subtotalAmount = order.getItemsSubtotal();

                        // The body takes the items total and subtotal in the two-decimal format,
                        // and the tap opens the home screen with page_request 3.
                        title = context.getString(R.string.notificationOrderReceivedOrder, orderName);
                        body = context.getString(R.string.notificationOrderReceivedBody,
                                amountFormat.format(totalAmount), amountFormat.format(subtotalAmount));

                        notificationIntent = new Intent(context, HomeActivity.class);
                        notificationIntent.putExtra("page_request", 3);
                        showNotification(title, body, Integer.parseInt(notificationId), notificationIntent);
                        this.notificationQueue.markMessageRead(notificationId);
                    }
                }
            }

            /*
             * Perform related tasks for the last processed message type
             */
            if (action != null && !action.isEmpty())
                if (action.equals(context.getString(R.string.textMesssageSent))
                        || action.equals(context.getString(R.string.textMesssageSentFailed))) {

                    // Sent and send-failed text types have no branch inside the loop, so their
                    // entries are not marked read there. This block runs once, only when the last
                    // processed type (or the setter's action when the queue was empty) is one of
                    // them. It shows the message stored under the bill token.
                    Message2 message = MessageStore.getInstance(context).getMessageByToken(billToken);
                    if (message != null) {
                        String title = message.getTitle();
                        String body = message.getContent();

                        // The alert screen starts as a fresh task, and showNotification also adds
                        // REORDER_TO_FRONT.
                        Intent notificationIntent = new Intent(context, AlertActivity.class);
                        notificationIntent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // Fixed id 0 with the stored title and raw content as body, so a later one
                        // replaces the earlier one on screen.
                        showNotification(title, body, 0, notificationIntent);
                    }
                }
        }
        /**
         * Notifications that do not depend on a bill token
         */
        else {
            /**
             * Send summary notification
             */
            if (!action.isEmpty() && action.equals(context.getString(R.string.notificationSummary))) {
                // Each count query takes a first argument of 1 or 0 and a second of 1 or 101,
                // matching the paid/unpaid and bill/payable variable names. All eight counts are
                // taken up front, even when no notification follows.
                int todaysPaidBills = billRepository.countDueToday("1", "1");
                int todaysUnpaidBills = billRepository.countDueToday("0", "1");
                int todaysDueOverdue = billRepository.countOverdue("1", "1");
                int todaysUndueOverdue = billRepository.countOverdue("0", "1");
                int todaysPaidPayables = billRepository.countDueToday("1", "101");
                int todaysUnpaidPayables = billRepository.countDueToday("0", "101");
                int todaysDuePayableOverdue = billRepository.countOverdue("1", "101");
                int todaysUndueExpensesOverdue = billRepository.countOverdue("0", "101");

                // The today summary is posted only when at least one of its four due-today counts
                // is positive.
                if (todaysPaidBills + todaysUnpaidBills > 0 || todaysPaidPayables + todaysUnpaidPayables > 0) {

                    /*
                     * Generate todays summary
                     */
                    StringBuilder summary = new StringBuilder();
                    // Only positive counts add a line, and a newline is inserted only when the
                    // builder already holds text, so no blank line appears. Line order is paid
                    // bills, unpaid bills, unpaid payables, paid payables. For example, counts of
                    // 2, 0, 1 and 0 give two lines: the paid-bills line, then the unpaid-expenses
                    // line.
                    if (todaysPaidBills > 0)
                        summary.append(
                                context.getString(R.string.counterPaidBillsDueToday, todaysPaidBills));
                    if (todaysUnpaidBills > 0)
                        summary.append(summary.length() > 0
                                ? "\n"
                                                + context.getString(R.string.counterUnpaidBillsDueToday, todaysUnpaidBills)
                                : context.getString(R.string.counterUnpaidBillsDueToday, todaysUnpaidBills));
                    if (todaysUnpaidPayables > 0)
                        summary.append(summary.length() > 0
                                ? "\n" + context.getString(R.string.counterUnpaidExpensesDueToday,
                                todaysUnpaidPayables)
                                : context.getString(R.string.counterUnpaidExpensesDueToday, todaysUnpaidPayables));
                    if (todaysPaidPayables > 0)
                        summary.append(summary.length() > 0
                                ? "\n"
                                                + context.getString(R.string.counterPaidExpensesDueToday, todaysPaidPayables)
                                : context.getString(R.string.counterPaidExpensesDueToday, todaysPaidPayables));

                    Intent notificationIntent = new Intent(context, HomeActivity.class);
                    notificationIntent.putExtra("page_request", 2);

                    // Id 1 belongs to the today summary, so each new one replaces the previous
                    // one. Both summaries open the home screen with page_request 2.
                    showNotification(
                            context.getString(R.string.notificationTodaysSummaryTitle),
                            summary.toString(),
                            1,
                            notificationIntent);
                }

                // Independent of the today summary; both can be posted in the same run. It uses
                // the same line-joining rule, with bills before payables.
                if (todaysDueOverdue + todaysUndueOverdue > 0 || todaysDuePayableOverdue + todaysUndueExpensesOverdue > 0) {

                    /*
                     * Generate overdue summary
                     */
                    StringBuilder overduesSummary = new StringBuilder();
                    if (todaysDueOverdue > 0)
                        overduesSummary.append(
                                context.getString(R.string.counterPaidBillsDueToday, todaysDueOverdue));
                    if (todaysUndueOverdue > 0)
                        overduesSummary.append(overduesSummary.length() > 0
                                ? "\n" + context.getString(R.string.counterUnpaidBillsDueToday, todaysUndueOverdue)
                                : context.getString(R.string.counterUnpaidBillsDueToday, todaysUndueOverdue));
                    if (todaysDuePayableOverdue > 0)
                        overduesSummary.append(overduesSummary.length() > 0
                                ? "\n"
                                                + context.getString(R.string.counterPaidExpensesDueToday, todaysDuePayableOverdue)
                                : context.getString(R.string.counterPaidExpensesDueToday, todaysDuePayableOverdue));
                    if (todaysUndueExpensesOverdue > 0)
                        overduesSummary.append(overduesSummary.length() > 0
                                ? "\n" + context.getString(R.string.counterUnpaidExpensesDueToday,
                                todaysUndueExpensesOverdue)
                                : context.getString(R.string.counterUnpaidExpensesDueToday, todaysUndueExpensesOverdue));

                    String title = context.getString(R.string.notificationOverduesSummaryTitle);
                    String body = overduesSummary.toString();

                    Intent notificationIntent = new Intent(context, HomeActivity.class);
                    notificationIntent.putExtra("page_request", 2);
                    showNotification(title, body, 2, notificationIntent);
                }

            }

            /**
             * Date change reminders
             */
            else if (!action.isEmpty() && action.equals(context.getString(R.string.actionDateChanged))) {
                // The API preference wins when both are true; when neither is, nothing is posted.
                boolean dateApiEnabled = preferences.getBoolean(context.getString(R.string.dateChangeApiEnabled), false);
                boolean dateSetManual = preferences.getBoolean(context.getString(R.string.dateSetManual), false);
                if (dateApiEnabled) {

                    Intent i = null;

                    String title = context.getString(R.string.notificationDateChangeTitle);
                    String body = context.getString(R.string.notificationDateChange);

                    // The primary settings intent is preferred; the fallback is used only when
                    // obtaining the primary throws ActivityNotFoundException.
                    try {
                        i = intentFactory.getPrimaryIntent();
                    } catch (ActivityNotFoundException e) {
                        i = intentFactory.getFallbackIntent();
                    }

                    // Posted under id 2, the overdue summary's id, so whichever is posted later
                    // replaces the other.
                    showNotification(title, body, 2, i);
                } else if (dateSetManual) {
                    String title = context.getString(R.string.notificationDateManualTitle);
                    // Opens the system date settings directly rather than going through the intent
                    // factory.
                    Intent notificationIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    showNotification(title, context.getString(R.string.remindSetClockAutomatic), 2, notificationIntent);
                }
            }
            /**
             * Time change reminder
             */
            else if (!action.isEmpty() && action.equals(context.getString(R.string.actionTimeChanged))) {
                // Same intent selection as the date reminder, posted under id 3 and reusing the
                // date-change body text.
                Intent i;

                String title = context.getString(R.string.notificationTimeChangeTitle);
                String body = context.getString(R.string.notificationDateChange);

                try {
                    i = intentFactory.getPrimaryIntent();
                } catch (ActivityNotFoundException e) {
                    i = intentFactory.getFallbackIntent();
                }

                showNotification(title, body, 3, i);
            }
            /**
             * App upgrade notices from the version check; id 4 opens the app's store page
             */
            else if (!action.isEmpty() && (action.equals(context.getString(R.string.action_app_upgrade_available))
                    || action.equals(context.getString(R.string.action_app_upgrade_required)))) {
                // Both upgrade actions share this branch, and required only swaps the title and
                // body resources. Both post under id 4 with a view intent on the store listing
                // built from this app's package name.
                boolean required = action.equals(context.getString(R.string.action_app_upgrade_required));
                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                showNotification(context.getString(required ? R.string.notificationUpgradeRequiredTitle
                                : R.string.notificationUpgradeAvailableTitle),
                        context.getString(required ? R.string.notificationUpgradeRequiredBody
                                : R.string.notificationUpgradeAvailableBody), 4, storeIntent);
            }
            /**
             * Share received bill detail
             */
            else if (!action.isEmpty() && action.equals(context.getString(R.string.shareBillDetail))) {
                // Needs a non-empty billId; the bill is found by row id rather than by token.
                if (billId != null && !billId.isEmpty()) {
                    Bill bill = billRepository.getBillById(billId, false);
                    if (bill != null) {
                        String customer = AppUtils.getPartyName(context, bill.getCustomerToken());

                        // This amount uses Double.toString, not amountFormat, so 1500.0 shows as
                        // "1500.0" rather than "1,500.00".
                        String amount = bill.getAmountValue().toString();
                        String dueDate = AppUtils.formatRelativeDate(bill.getDueDate());

                        String title = context.getString(R.string.notificationShareDetailTitle, customer, amount);
                        String body = context.getString(R.string.notificationShareDetailBody, dueDate);
                        Intent notificationIntent = new Intent(context, ViewBillActivity.class);
                        notificationIntent.putExtra("_id", billId);
                        // Posted under id 4, the same id as the upgrade notice.
                        showNotification(title, body, 4, notificationIntent);
                    }
                }
            }

            /**
             * Broadcast notification
             */
            else if (!action.isEmpty() && action.equals(context.getString(R.string.siteNotificationBroadcast))) {
                // The broadcast is saved before display. The record holds the raw message with any
                // tags, the title field in the slot other branches fill with a message type, the
                // sender field, event "1", status "2" and no bill or customer reference.
                String messageToken = AppUtils.generateRandomBase32();
                String timeUtc = AppUtils.getUtcTimestamp();
                JSONArray messageBody = new JSONArray();
                try {
                    messageBody.put(new JSONObject().put("text", message));
                    String broadcastMessage = messageBody.toString();
                    String messageEvent = String.valueOf(1);
                    String active = String.valueOf(2);

                    // Insert received message into store
                    Message2 receivedBroadcast = new Message2(
                            messageToken,
                            title,
                            broadcastMessage,
                            timeUtc,
                            timeUtc,
                            sender,
                            messageEvent,
                            active,
                            null,
                            null);
                    MessageStore.getInstance(context).saveMessage(receivedBroadcast);
                } catch (JSONException e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }

                // Tags are stripped only after the save, and the stripped text overwrites the
                // message field, so later use of this helper sees the stripped text.
                message = unwrapTags(message);
                Intent notificationIntent = new Intent(context, AlertActivity.class);
                // Fixed id 5 opening the alert screen.
                showNotification(title, message, 5, notificationIntent);
            }
            /**
             * Send remote kill notification
             */
            else if (!action.isEmpty() && action.equals(context.getString(R.string.actionRemoteKill))) {
                // billId must be a decimal integer string, since it is parsed below as the request
                // code of the mark-paid PendingIntent.
                Bill bill = billRepository.getBillById(billId, false);
                if (bill != null && billId != null) {
                    String title = context.getString(R.string.notificationRemoteKillTitle,
                            amountFormat.format(bill.getAmountValue()));
                    String body = context.getString(R.string.notificationRemoteKillBody, bill.getDescription(),
                            bill.getBillNumber());
                    // The button sends the same action 1 extras as the pending-payment button,
                    // with the formatted amount, the fixed type UPI_SMS, and id "0" because no
                    // queue entry backs this notice.
                    Intent service = new Intent(context, NotificationActionService.class);
                    String notificationId = "0";
                    service.putExtra("action", 1);
                    service.putExtra("row_id", billId);
                    service.putExtra("amount", amountFormat.format(bill.getAmountValue()));
                    service.putExtra("type", "UPI_SMS");
                    service.putExtra("id", notificationId);
                    PendingIntent pPaid = PendingIntent.getService(context, Integer.parseInt(billId), service, PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Action notifAction = new NotificationCompat.Action(R.drawable.icon_paid_check,
                            context.getString(R.string.notificationActionButtonMarkPaid), pPaid);
                    Intent viewBill = new Intent(context, ViewBillActivity.class);
                    viewBill.putExtra("_id", billId);

                    // Fixed id 6, so a newer notice of this kind replaces the older one.
                    showNotificationWithAction(title, body, 6, viewBill, notifAction);
                }
            }
            /**
             * Show party message
             */
            else if (!action.isEmpty() && action.equals(context.getString(R.string.partyMessage))) {
                // Shows the caller's title and message unchanged under id 7.
                Intent notificationIntent = new Intent(context, HomeActivity.class);

                showNotification(title, message, 7, notificationIntent);
            }
            /**
             * Open the csv file
             */
            else if (!action.isEmpty() && action.equals(context.getString(R.string.notificationOpenCsv))) {
                // Nothing is posted without a csv uri.
                if (csvUri != null) {
                    Intent csvIntent = new Intent(Intent.ACTION_VIEW);
                    csvIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    csvIntent.setDataAndType(csvUri, "text/csv");
                    // The read grant lets whichever viewer is chosen open the uri.
                    csvIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Wraps the view intent in a system chooser titled "Open with", posted under
                    // id 8.
                    Intent openFile = Intent.createChooser(csvIntent, "Open with");
                    showNotification(title, message, 8, openFile);
                }
            }
            /**
             * Send login invite
             */
            else if (!action.isEmpty() && action.equals(context.getString(R.string.loginInvite))) {
                // When the factory returns null, the method returns without posting.
                Intent i = IntentFactory.createLoginIntent(context);
                if (i == null)
                    return;
                // Fixed id 9 with the caller's title and message.
                showNotification(title, message, 9, i);
            }
        }

    }

    /**
     * Builds and posts one notification on channel ch1. The caller's intent gets
     * FLAG_ACTIVITY_REORDER_TO_FRONT added in place, then is wrapped in an immutable activity
     * PendingIntent whose request code is the notification id, so different ids keep separate
     * intents and extras. BigTextStyle shows the full message when expanded, and auto-cancel
     * dismisses it on tap. Posting happens only when the notificationSound preference is true
     * (true when unset) and a manager exists. A SecurityException from notify is caught and
     * printed only in debug mode.
     */
    private void showNotification(String title, String message, int notifId, Intent notificationIntent) {
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);
        // The large icon is decoded from resources on every call.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch1")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent);
        // Notify only if enabled in preferences
        if (preferences.getBoolean(context.getString(R.string.notificationSound), true) && notificationManager != null) {
            if (AppUtils.debugMode)
                Log.i(TAG, "Sending notification: " + title);
            try {
                // Posting with an id that is still on screen replaces that notification instead of
                // adding another.
                notificationManager.notify(notifId, builder.build());
            } catch (SecurityException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as showNotification plus one action button. The two builders are kept in step, so
     * a change to the channel, icons, sound or preference gate applies to both.
     */
    private void showNotificationWithAction(String title, String message, int notifId, Intent notifIntent,
                                            NotificationCompat.Action notificationAction) {
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, notifIntent,
                PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch1")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .addAction(notificationAction)
                .setContentIntent(pendingIntent);
        // Notify only if enabled in preferences
        if (preferences.getBoolean(context.getString(R.string.notificationSound), true) && notificationManager != null) {
            if (AppUtils.debugMode)
                Log.i(TAG, "Sending notification: " + title);
            try {
                notificationManager.notify(notifId, builder.build());
            } catch (SecurityException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Replaces simple markup tags with their inner text.
     */
    private String unwrapTags(String message) {
        // An opening tag is a letter followed by letters, digits, spaces or the characters = ' : /
        // and period. The inner text matches lazily up to the first closing tag whose name is one
        // character. For example, "<b>Hi</b> there" becomes "Hi there" and "<a href='x'>link</a>"
        // becomes "link", while "<em>x</em>" stays unchanged. message must be non-null.
        Pattern pattern = Pattern.compile("<([A-Za-z][A-Za-z0-9 =':/.]*)>(.*?)</.>");
        Matcher matcher = pattern.matcher(message);
        // The matcher scans the original string while message is rebuilt. group(groupCount()) is
        // the inner text, and String.replace swaps every identical copy of the whole tagged span
        // at once.
        while (matcher.find()) {
            String whereTo = matcher.group(matcher.groupCount());
            message = message.replace(matcher.group(0), whereTo);
        }
        return message;
    }

    /**
     * Set csv uri
     */
    public NotificationHelper setCsvUri(Uri csvUri) {
        // Each setter only stores its value and returns this, so calls chain before
        // dispatchNotifications. Values persist across later dispatches on the same helper.
        this.csvUri = csvUri;
        return this;
    }

    public NotificationHelper setMessage(String message) {
        // Body text for the broadcast, party message, csv and login invite notifications; the
        // broadcast branch rewrites it.
        this.message = message;
        return this;
    }

    public NotificationHelper setTitle(String title) {
        // Title for the same notifications, and the value saved with a broadcast message record.
        this.title = title;
        return this;
    }

    public NotificationHelper setBillToken(String billToken) {
        // A non-empty token switches dispatch to queue mode; null or empty selects the
        // action-driven notifications.
        this.billToken = billToken;
        return this;
    }

    public NotificationHelper setAction(String action) {
        // Compared against resource strings to choose a branch. In queue mode it is replaced by
        // each entry's type, and in action mode it must be non-null.
        this.action = action;
        return this;
    }

}
