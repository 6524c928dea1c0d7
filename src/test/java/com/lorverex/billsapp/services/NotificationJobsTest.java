/*
 * Each test builds its state through real screens and queued jobs against the backend the base
 * class runs, then reads the Notification that was posted and checks its text. It then starts
 * whatever activity the notification's content PendingIntent holds, as a tap would. firstRun must
 * come first in a test, so the initial sync has finished before any screen opens. onlyBill and
 * open carry the reads every test repeats.
 */
package com.lorverex.billsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AlertActivity;
import com.lorverex.billsapp.activities.HomeActivity;
import com.lorverex.billsapp.receivers.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.model.Bill;
import app.model.PaymentLedger;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;

/** Reminders, messages and notices: from the alarm, the sync and the version check to the screen they open. */
public class NotificationJobsTest extends JobsTestBase {

    /**
     * Brings the network back and drains the queued jobs before the home screen is built, so the
     * first sync has finished and the screen opens on its results.
     */
    private HomeActivity firstRun() throws Exception {
        networkBack();
        runQueuedWork();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Fails unless the repository holds exactly one bill, so a test can read the bill it just made
     * without knowing its id.
     */
    private Bill onlyBill() {
        ArrayList<?> bills = BillRepository.getInstance(app).getAllBills(true);
        assertEquals(1, bills.size());
        return (Bill) bills.get(0);
    }

    /**
     * Reads the intent saved in the notification's PendingIntent, checks that it targets the
     * expected class, and starts that activity with the same intent.
     */
    private <T extends android.app.Activity> T open(Notification n, Class<T> type) {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void dueReminderPostsTodaysSummaryThatOpensTheSummaryPage() throws Exception {
        quickBill(firstRun(), "Walk-in", "Rice", 2, 50);
        // Sends the due-reminder action straight to the receiver; idling the main looper lets it
        // post its summary before notification(1) is read.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class)
                .setAction("com.lorverex.billsapp.receivers.AlarmReceiver.action.DUE_REMINDER"));
        ShadowLooper.idleMainLooper();
        Notification today = notification(1);
        assertEquals(app.getString(R.string.notificationTodaysSummaryTitle) + ": "
                + app.getString(R.string.counterUnpaidBillsDueToday, 1), text(today));
        HomeActivity home = open(today, HomeActivity.class);
        // Tapping the summary must land on the home pager's page at index 1, not on the first
        // page.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem());
    }

    @Test
    public void markPaidFromTheNotificationRecordsThePayment() throws Exception {
        quickBill(firstRun(), "Walk-in", "Rice", 2, 50);
        WorkQueue.work.clear();
        // the intent NotificationHelper puts behind the "mark paid" button
        Intent paid = new Intent(app, NotificationActionService.class).putExtra("action", 1)
                .putExtra("row_id", onlyBill().getRecordId()).putExtra("amount", "100.00")
                .putExtra("type", "UPI_SMS").putExtra("id", "6");
        // The intent's amount of 100.00 matches the bill's 2 × 50 = 100 total; runQueuedWork must
        // follow, because the status and sync type are read only after the queued work has run.
        Robolectric.buildService(NotificationActionService.class, paid).create().startCommand(0, 1);
        runQueuedWork();
        assertEquals("3", onlyBill().getStatus());
        assertTrue(onlyBill().getSyncType().contains(app.getString(R.string.payment_from_bank)));

        // Payments at their size limit are kept, and the job says so.
        PaymentLedger full = new PaymentLedger();
        // Forty one-unit cash payments written straight into the repository reach the limit
        // without forty separate mark-paid runs.
        for (int i = 0; i < 40; i++) full.addPayment("Cash", AppUtils.getUtcTimestamp(), 1, null, false, -1, "");
        BillRepository.getInstance(app).updatePayments(onlyBill().getRecordId(), full.toJson());
        Robolectric.buildService(NotificationActionService.class, paid).create().startCommand(0, 1);
        runQueuedWork();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.bill_count_exceeded), ShadowToast.getTextOfLatestToast());
        // The stored payments still equal what was written, so the refused mark-paid added
        // nothing.
        assertEquals(full.toJson(), onlyBill().getPayments());
    }

    @Test
    public void aBillTheServerRefusesPostsAMessageThatOpensTheMessagesScreen() throws Exception {
        // The same key_internal_value setting is used in two installs, each saving a bill; after
        // the second install's bill is uploaded, notification(0) carries the invalid-bill-number
        // error.
        HomeActivity home = firstRun();
        PreferenceStore.getInstance(app).putInt(app.getString(R.string.key_internal_value), 2004);
        quickBill(home, "Walk-in", "Rice", 2, 50);
        runQueuedWork();
        freshInstall();
        home = firstRun();
        PreferenceStore.getInstance(app).putInt(app.getString(R.string.key_internal_value), 2004);
        quickBill(home, "Walk-in", "Dal", 1, 80);
        runQueuedWork();
        Notification message = notification(0);
        assertNotNull(message);
        assertTrue(text(message), text(message).contains(app.getString(R.string.bill_error_invalid_bill_number)));
        AlertActivity alerts = open(message, AlertActivity.class);
        ShadowLooper.idleMainLooper();
        // The messages screen opened from the notification lists exactly one entry.
        assertEquals(1, ((RecyclerView) alerts.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void versionNoticesFollowTheServersAnswerAndAnExpiredVersionStopsSync() throws Exception {
        // The server is static and shared by every test, so the finally block puts its version
        // answer back whatever the outcome.
        try {
            server.setVersion("1", false);
            firstRun();
            assertEquals(app.getString(R.string.notificationUpgradeAvailableTitle) + ": "
                    + app.getString(R.string.notificationUpgradeAvailableBody), text(notification(4)));
            server.setVersion("0", true);
            // Back-dating the last sync before the network returns makes the queued sync run
            // again, now meeting the required-version answer.
            PreferenceStore.getInstance(app).putString(app.getString(R.string.str_last_sync), "2000-01-01 00:00:00");
            networkBack();
            runQueuedWork();
            Notification required = notification(4);
            assertEquals(app.getString(R.string.notificationUpgradeRequiredTitle) + ": "
                    + app.getString(R.string.notificationUpgradeRequiredBody), text(required));
            // The required notice opens this package's Play Store page rather than a screen of the
            // app.
            assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                    shadowOf(required.contentIntent).getSavedIntent().getDataString());
            com.lorverex.billsapp.activities.CreateContactActivity contact =
                    Robolectric.buildActivity(com.lorverex.billsapp.activities.CreateContactActivity.class).setup().get();
            ((android.widget.TextView) contact.findViewById(R.id.name)).setText("Ravi Traders");
            contact.findViewById(R.id.button_ok).performClick();
            runQueuedWork();
            // A contact saved after the required notice stays unsynced, which shows that sync has
            // stopped.
            assertEquals(1, CustomerStore.getInstance(app).getUnsyncedCustomers().size());
        } finally {
            server.setVersion("0", false);
        }
    }

    @Test
    public void addressLookupAnswersTheCallersReceiver() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(12.97);
        here.setLongitude(77.59);
        Bundle[] answer = new Bundle[1];
        // With a null handler, onReceiveResult runs on the sending thread; the one-slot array
        // carries the bundle out of the anonymous class, and idleUntil waits until it is filled.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                answer[0] = data;
            }
        };
        Intent lookup = new Intent(app, FetchAddressIntentService.class)
                .putExtra("com.lorverex.billsapp.services.FetchAddressIntentService.LOCATION_DATA_EXTRA", here)
                .putExtra("com.lorverex.billsapp.services.FetchAddressIntentService.RECEIVER", receiver);
        Robolectric.buildService(FetchAddressIntentService.class, lookup).create().startCommand(0, 1);
        idleUntil(() -> answer[0] != null);
        assertEquals("No address found",
                answer[0].getString("com.lorverex.billsapp.services.FetchAddressIntentService.RESULT_DATA_KEY"));
    }
}
