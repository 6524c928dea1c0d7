/*
 * Builds a payment URL and its QR image off the UI thread. doInBackground takes the amount and
 * labels either from a stored bill or from given arguments, reads the merchant id and firm name
 * from preferences and the stored profile, fills the payment_url_common string resource and
 * renders the result as a 512×512 QR bitmap. The fields it sets are read by onPostExecute, which
 * passes the URL, bitmap, merchant id and amount to the callback on the UI thread.
 */
package app.util;

import app.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.PaymentLedger;
import app.model.ProfileDetails;
import app.storage.BillRepository;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class PaymentUrlTask extends AsyncTask<String, Void, Void> {
    private Context context;
    private PaymentUrlCallback callback;

    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);
    private Bitmap qrBitmap = null;
    private String paymentUrl = null;
    private String merchantId = null;
    private String amountText = null;

    public PaymentUrlTask(Context context, PaymentUrlCallback callback) {
        this.context = context;
        this.callback = callback;

        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setGroupingUsed(false);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Encodes the text into a 512×512 QR matrix and copies each module into a black or white
     * RGB_565 pixel; returns null if encoding fails.
     */
    private Bitmap qrCreator(String urlText) {
        Bitmap bitmap = null;

        QRCodeWriter qrWriter = new QRCodeWriter();

        try {
            BitMatrix bitMatrix = qrWriter.encode(urlText, BarcodeFormat.QR_CODE, 512, 512);

            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        catch (WriterException exception) {
            if (AppUtils.debugMode)
                exception.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected Void doInBackground(String... args) {
        String billToken = null;
        String billNumber = "";
        String billDescription = "";

        // Takes either one bill token, or three values: bill number, description and amount text.
        // The three-value amount is used exactly as given, and any other count leaves both the
        // token and the amount null.
        if (args.length == 1) {
            billToken = args[0];
        }
        else if (args.length == 3) {
            billNumber = args[0];
            billDescription = args[1];
            amountText = args[2];
        }

        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        ProfileStore profileDao = ProfileStore.getInstance(context);

        merchantId = preferenceStore.getString(context.getString(R.string.key_upi_id), null);
        String firmToken = preferenceStore.getString(context.getString(R.string.profile_token), null);
        // The fallback name is used when there is no profile token, no profile, or no firm name;
        // real names lose their spaces, so "My Shop " becomes "MyShop".
        String firmName = "StoreUser";

        if (firmToken != null) {
            ProfileDetails details = profileDao.getProfile(firmToken);

            if (details != null) {
                String value = details.getFirmName();

                if (value != null)
                    firmName = value.trim().replaceAll(" ", "");
            }
        }

        // A found bill overrides the labels, and the amount becomes what is still due: a bill of
        // 500 with 200 recorded as paid gives "300.00". If the payments JSON does not parse, the
        // full amount is used.
        if (billToken != null) {
            Bill bill = BillRepository.getInstance(context).getBillById(billToken, false);

            if (bill != null) {
                String value = bill.getBillNumber();
                billNumber = value.trim().replaceAll(" ", "");

                value = bill.getDescription();
                billDescription = value.trim().replaceAll(" ", "");

                double amountValue = bill.getAmountValue();

                String paymentsValue = bill.getPayments();

                if (paymentsValue != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(paymentsValue);
                        PaymentLedger ledger = new PaymentLedger(jsonObject);
                        amountValue -= ledger.getTotal();
                    }
                    catch (JSONException exception) {
                        if (AppUtils.debugMode)
                            exception.printStackTrace();
                    }
                }

                amountText = amountFormat.format(amountValue);
            }
        }

        // Without a merchant id no URL or bitmap is made, and the callback receives null for both.
        // The labels are URI-encoded, for example "Rent-42" for the note, but the amount text is
        // inserted as it is.
        if (merchantId != null) {
            paymentUrl = context.getString(R.string.payment_url_common, merchantId, Uri.encode(firmName), Uri.encode(billDescription + "-" + billNumber), Uri.encode(billNumber), amountText);

            if (AppUtils.debugMode)
                Log.d("PreparePaymentUrl", "Payment URL: " + paymentUrl);

            qrBitmap = qrCreator(paymentUrl);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Runs whether or not a URL was produced, so the callback must handle nulls.
        callback.onPaymentUrlReady(paymentUrl, qrBitmap, merchantId, amountText);
    }

    public interface PaymentUrlCallback {
        void onPaymentUrlReady(String paymentUrl, Bitmap qrBitmap, String merchantId, String paymentAmount);
    }
}
