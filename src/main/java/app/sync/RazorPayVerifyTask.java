/*
 * Checks a payment result on the server in the background and reports the outcome on the main
 * thread. doInBackground hands the payment data to verifyPayment. verifyPayment posts the order
 * id, payment id and signature through the shared ApiClient and stores the error code and server
 * message in fields. onPostExecute then passes those fields and the boolean result to the
 * listener.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.razorpay.PaymentData;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.PreferenceStore;
import app.util.AppUtils;

/**
 * Verifies the signature returned by RazorPay
 */

public class RazorPayVerifyTask extends AsyncTask<PaymentData, Void, Boolean> {

    private final static String verifyUrl = ServerConfig.getInstance().getBaseUrl() + File.separator + "handlerazorpayresponse";
    /**
     * Stays 0 when the upgrade flag stops the call, no reply arrives or an exception is thrown
     * first. In those cases the listener receives 0 together with false. Otherwise it holds
     * last_error.
     */
    private int errorCode;
    private Context context;
    private OnVerifyListener listener;
    private String message;
    private PreferenceStore settings;

    public RazorPayVerifyTask(Context context, OnVerifyListener listener) {
        this.context = context;
        settings = PreferenceStore.getInstance(context);
        this.listener = listener;
    }

    /**
     * Uses only the first PaymentData and sends no auth token. When last_error is 0, the second
     * array element must hold a "handlerazorpayresponse" object, and the result is true only if
     * its status is exactly "Success". message is filled when that object has a non-null message.
     * A missing element or key throws, and the catch returns false.
     */
    protected Boolean verifyPayment(PaymentData... args) {
        PaymentData result = args[0];
        if (settings.getBoolean(context.getString(R.string.upgrade), false)) {
            Log.e("RazorPayResponse", "App needs to be upgraded");
            return false;
        }
        ApiClient client = ApiClient.getInstance(context);
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("razorpay_order_id", result.getOrderId());
            params.put("razorpay_payment_id", result.getPaymentId());
            params.put("razorpay_signature", result.getSignature());

            JSONArray response = client.post(verifyUrl, params);
            String logEntry;

            if (response != null) {
                JSONObject attrs = response.getJSONObject(0);
                errorCode = attrs.getInt("last_error");
                if (errorCode == 0) {
                    if (AppUtils.debugMode)
                        Log.d("RazorPayResponse", "razorpay order generated successfully");
                    attrs = response.getJSONObject(1);
                    attrs = attrs.getJSONObject("handlerazorpayresponse");
                    String status = attrs.getString("status");
                    message = null;
                    if (!attrs.isNull("message"))
                        message = attrs.getString("message");
                    return status.equals("Success");
                } else if (errorCode == 1001) {
                    Log.e("RazorPayResponse", "Authentication failure");
                    AppUtils.refreshSelectedCompany(context);
                    return false;
                } else
                    logEntry = "Error from server: " + errorCode;
            } else
                logEntry = "Null response from server";
            Log.e("RazorPayResponse", logEntry);

        } catch (Exception error) {
            if (AppUtils.debugMode)
                error.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the base onPostExecute, then reports to the listener; with a null listener the result
     * is dropped.
     */
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onVerifyResult(errorCode, result, message);
    }

    @Override
    protected Boolean doInBackground(PaymentData... args) {
        return verifyPayment(args);
    }

    @Override
    protected void onPostExecute(Boolean b) {
        deliverResult(b);
    }

    public interface OnVerifyListener {
        void onVerifyResult(int errorCode, boolean isValid, String message);
    }
}
