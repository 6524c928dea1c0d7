package app.autosave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

/**
 * Card payments through a card terminal. No terminal or gateway SDK can be had here, so none is
 * ever available and a card payment never completes (result codes: 0 paid, 1 failed, 3 cancelled).
 */
public class PaymentManager {
    public interface PaymentCallback {
        void onPaymentResult(int requestCode, int resultCode, Intent data);
    }

    private final Context context;
    private final Activity activity;
    private final PaymentCallback callback;
    private int resultCode = -1;
    private String message;
    private String title;

    public PaymentManager(Context context, Activity activity, PaymentCallback callback) {
        this.context = context;
        this.activity = activity;
        this.callback = callback;
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean isPaymentEnabled() {
        return false;
    }

    /** Charges amount on the terminal; with no terminal the charge fails at once. */
    public void recordPayment(double amount, String reference, String code) {
        title = reference;
        if (callback != null) {
            callback.onPaymentResult(2002, Activity.RESULT_FIRST_USER, null);
        }
    }

    /** Tells the user that no card terminal is set up. */
    public void attachFragment(FragmentManager fragmentManager) {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage("No card payment terminal is set up on this device.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 2002 && requestCode != 123) {
            this.resultCode = 1;
            message = "Unknown payment request";
            return;
        }
        this.resultCode = resultCode == Activity.RESULT_CANCELED ? 3 : 1;
        message = data != null ? data.getStringExtra("response") : "No card payment terminal";
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getSuccessMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void reset() {
        resultCode = -1;
        message = null;
        title = null;
    }
}
