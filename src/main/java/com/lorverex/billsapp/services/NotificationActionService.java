/*
 * Handles the mark-paid action from a bill notification. The work reads a bill id and amount from
 * the intent extras and appends a payment to the bill's JSON payment ledger. It then recomputes
 * paid or unpaid status, records a sync task and, when online, queues an upload sync. The
 * notification named by the id extra is cancelled afterwards.
 */
package com.lorverex.billsapp.services;

import app.util.AppUtils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.lorverex.billsapp.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.PaymentLedger;

import app.storage.BillRepository;
import app.storage.PreferenceStore;

public class NotificationActionService extends JobIntentService {

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return (network != null && network.isConnected());
    }

    /**
     * Returns false when the bill is missing, its stored payments JSON cannot be parsed, or the
     * updated ledger is oversized; in each of these cases nothing is written to the repository.
     */
    private boolean recordPayment(String id, double receivedAmount, String amountType) {
        final BillRepository billRepository = BillRepository.getInstance(this);

        PaymentLedger paymentLedger;

        final String paymentTimestamp = AppUtils.getUtcTimestamp();

        Bill currentBill = billRepository.getBillById(id, false);
        if (currentBill != null) {
            final String paymentsInfo = currentBill.getPayments();

            // A bill with no payments yet starts from an empty ledger.
            if (paymentsInfo == null) {
                paymentLedger = new PaymentLedger();
            } else {
                try {
                    paymentLedger = new PaymentLedger(
                            new JSONObject(paymentsInfo));
                } catch (JSONException e) {
                    if (AppUtils.debugMode) { e.printStackTrace(); }
                    return false;
                }
            }

            // The payment gets a counter value from incrementCounter on the default wallet id,
            // falling back to the app's default code when no wallet is set.
            final String defaultWalletId = PreferenceStore.getInstance(this)
                    .getString(getString(R.string.str_default_wallet),
                            AppUtils.getDefaultCode());

            paymentLedger.addPayment(amountType,paymentTimestamp, receivedAmount, null, false, -1, AppUtils.incrementCounter(defaultWalletId));

            // The serialized ledger is set on the in-memory bill first, so the size check below
            // sees the new payment before anything is stored.
            currentBill.setPayments(paymentLedger.toJson());
            if (!currentBill.isPaymentsOversized()) {
                billRepository.updatePayments(id,
                        paymentLedger.toJson());

                NumberFormat format = NumberFormat.getInstance(Locale.US);
                format.setRoundingMode(RoundingMode.HALF_UP);

                format.setMaximumFractionDigits(2);
                format.setMinimumFractionDigits(2);
                final double paidTotal = paymentLedger.getTotal();
                // Paid status compares both amounts rounded half-up to two decimals. For example,
                // a 250.00 bill and payments summing to 249.996 both format as 250.00 and set
                // status 3, while 249.99 leaves status 1.
                final boolean isPaid = format.format(currentBill.getAmountValue()).equals(format.format(paidTotal));

                billRepository.updateStatus(id,
                        isPaid ? "3" : "1");
                billRepository.setPaidDate(id,
                        paymentTimestamp);/// update paid date
                billRepository.addSyncTask(id,
                        getString(R.string.payment_from_bank));

                // The upload sync is only queued when a connection is reported; the sync task is
                // recorded either way.
                if (isNetworkAvailable()) {
                    Intent sctIntent = new Intent(this, SyncDataService.class);
                    sctIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.enqueue(this, sctIntent);
                }

                return true;
            } else {
                // The work runs off the main thread, so the toast is shown from the main looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this,
                        getString(R.string.bill_count_exceeded),
                        Toast.LENGTH_LONG).show());
            }
        }
        return false;
    }

    /**
     * The notification's "mark paid" button starts this service; from API 26 a JobIntentService
     * drops such a start, so the intent is handed on as its queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (android.os.Build.VERSION.SDK_INT < 26 || intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        enqueueWork(this, NotificationActionService.class, 2, intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Only action 1 is handled; a missing action reads as -1 and does nothing.
            final int action = bundle.getInt("action", -1);
            final String id = bundle.getString("id");
            final String source = bundle.getString("type");
            if (action == 1) {
                final String rowId = bundle.getString("row_id"); /// id for mapping to bill row
                final String amount = bundle.getString("amount");
                double receivedAmount = 0.0;
                try {
                    NumberFormat formatter = NumberFormat.getInstance(Locale.US);
                    formatter.setRoundingMode(RoundingMode.HALF_UP);
                    // The amount string is parsed in US format, so "1,234.50" gives 1234.5; a
                    // parse failure leaves 0, which skips the payment.
                    receivedAmount = formatter.parse(amount).doubleValue();
                } catch (ParseException e) {
                    if (AppUtils.debugMode) { e.printStackTrace(); }
                }
                if (rowId != null && receivedAmount > 0) {
                    // The type extra is passed through as the payment's amount type.
                    recordPayment(rowId, receivedAmount, source);
                }
                // The notification is cancelled whether or not the payment was recorded.
                notificationManager.cancel(Integer.parseInt(id));
            }
        }
    }

}
