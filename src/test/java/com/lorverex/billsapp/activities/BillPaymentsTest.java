/*
 * Robolectric tests that drive the bill screens as a user would and check the stored bill after
 * each step. The first test adds, edits and deletes payments on an 80 bill. Along the way it
 * follows the payment receipt page, the UPI QR code for the balance and the payment list. The
 * second test records one payment from a customer and marks two of that customer's invoices paid
 * with it. bill() and paid() reread bill "1" from the repository on each call, so they see what
 * the screens saved.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.model.Bill;
import app.model.Customer;
import app.model.PaymentLedger;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.util.PhoneUtils;

public class BillPaymentsTest extends BillJobTestBase {

    private Bill bill() {
        return BillRepository.getInstance(app).getBillById("1", false);
    }

    private double paid() throws Exception {
        // A bill with no stored payments counts as 0 paid.
        return bill().getPayments() == null ? 0 : new PaymentLedger(new JSONObject(bill().getPayments())).getTotal();
    }

    /** The text of the QR code that an image view shows. */
    private static String qrText(ImageView image) throws Exception {
        // The view must hold a BitmapDrawable; its ARGB pixels go to ZXing, whose decode throws if
        // no QR code is found.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    private static void pay(DialogFragment dialog, String amount) {
        // Only enters the amount and presses done; the caller confirms with yes().
        type(dialog, R.id.payment_amount_edittext, amount);
        click(dialog, R.id.payment_done_btn);
    }

    @Test
    public void paymentsOnABill() throws Exception {
        saveProduct("Sugar", 40.0, 35.0, null);
        // Two picks of the product priced 40 make an 80 bill.
        ViewBillActivity view = quickBill(0, "Asha", 2);

        // add 30 of 80 from the bill
        click(view, R.id.button_add_payment);
        pay(dialog(view, "payments"), "30");
        yes();
        assertEquals(30.0, paid(), 1e-9);
        // A part payment leaves the status at "1".
        assertEquals("1", bill().getStatus());

        // its receipt, from the bill's payment list
        click(view, R.id.fab_paymentlist);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ViewPaymentReceiptActivity receipt = follow(view, ViewPaymentReceiptActivity.class);
        List<String> page = web(receipt, R.id.bill_webview).finishLoad((WebView) view(receipt, R.id.bill_webview));
        assertEquals("file:///android_asset/payment_receipt.html", page.get(0));
        // The second URL is the javascript call that fills the page, with the receipt message
        // passed as JSON.
        assertTrue(page.get(1).contains("\"message\":\"Received ₹30.00 on "));

        // the UPI QR code for the balance, once a UPI id is set
        click(view, R.id.fab_paymentcollect);
        DialogFragment qr = dialog(view, "payment_collect");
        // The amount is filled in asynchronously, so the test polls for it before using the
        // dialog.
        waitFor(() -> ((TextView) view(qr, R.id.textViewAmount)).getText().length() > 0);
        click(qr, R.id.buttonPayment);
        // With no UPI id saved, the payment button leads to the payment methods screen.
        SetPaymentMethodsActivity methods = follow(view, SetPaymentMethodsActivity.class);
        type(methods, R.id.accountName, "Test Shop");
        type(methods, R.id.upi_id, "shop@okbank");
        click(methods, 2131361923);
        qr.dismiss();
        // closed before its payment link arrives
        click(view, R.id.fab_paymentcollect);
        dialog(view, "payment_collect").dismiss();
        click(view, R.id.fab_paymentcollect);
        DialogFragment qr2 = dialog(view, "payment_collect");
        waitFor(() -> ((ImageView) view(qr2, R.id.qrImageView)).getDrawable() instanceof BitmapDrawable);
        // The balance is 80 - 30 = 50.
        assertEquals("₹50.00", ((TextView) view(qr2, R.id.textViewAmount)).getText().toString());
        String upi = qrText((ImageView) view(qr2, R.id.qrImageView));
        // The decoded text carries the payee id and the amount, so the QR code matches what the
        // dialog shows.
        assertTrue(upi, upi.startsWith("upi://pay?") && upi.contains("pa=shop@okbank") && upi.contains("am=50.00"));
        qr2.dismiss();

        // the payment list: edit 30 to 50, delete it, then pay all 80
        click(view, R.id.button_payments_list);
        ViewPaymentsActivity list = follow(view, ViewPaymentsActivity.class);
        assertEquals("50.00", ((TextView) view(list, R.id.balance)).getText().toString());
        RecyclerView rows = (RecyclerView) view(list, R.id.txn_list);
        // The only row is the 30 payment; editing it to 50 leaves a balance of 30.
        rows.getChildAt(0).performClick();
        pay(dialog(list, "payments"), "50");
        yes();
        assertEquals(50.0, paid(), 1e-9);
        assertEquals("30.00", ((TextView) view(list, R.id.balance)).getText().toString());
        // Lets the list update after the edit before its row's delete button is used.
        ShadowLooper.idleMainLooper();
        rows.getChildAt(0).findViewById(R.id.img_btn_delete).performClick();
        yes();
        assertEquals(0.0, paid(), 1e-9);
        click(list, R.id.btn_add_payment);
        pay(dialog(list, "payments"), "80");
        yes();
        assertEquals(80.0, paid(), 1e-9);
        // Once the bill is paid in full, its status becomes "3".
        assertEquals("3", bill().getStatus());
        assertEquals("0.00", ((TextView) view(list, R.id.balance)).getText().toString());
    }

    /** A payment received from a customer, then the customer's open invoices marked paid with it. */
    @Test
    public void markACustomersInvoicesPaid() throws Exception {
        // The phone is stored in E.164 form; the bills below type the bare number.
        CustomerStore.getInstance(app).saveCustomer(new Customer("cust-1", PhoneUtils.toE164("9811111111", app),
                "Asha Stores", null, null, null, null, null, null, null, null, null, 0));
        saveProduct("Sugar", 40.0, 35.0, null);
        quickBill(0, "9811111111", 2);
        // Bills of 2 picks and 1 pick at 40 come to 80 + 40 = 120, the amount paid below.
        quickBill(0, "9811111111", 1);

        AddPaymentActivity add = openFromBillGrid(6, AddPaymentActivity.class);
        AutoCompleteTextView who = (AutoCompleteTextView) view(add, R.id.id_customer_name);
        ListView shown = new ListView(add);
        shown.setAdapter(who.getAdapter());
        // Passes the adapter's entry at position 1 straight to the click listener, without opening
        // the dropdown.
        who.getOnItemClickListener().onItemClick(shown, null, 1, 1);
        type(add, R.id.id_amount, "120");
        click(add, R.id.id_save_btn);
        yes();
        ViewExpenseActivity expense = follow(add, ViewExpenseActivity.class);
        yes();
        MarkInvoicePaidActivity mark = follow(expense, MarkInvoicePaidActivity.class);
        RecyclerView rows = (RecyclerView) view(mark, R.id.item_list);
        // Both of the customer's open invoices are listed.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) rows.getChildAt(i).findViewById(R.id.paid_check).performClick();
        click(mark, R.id.markbutton);
        yes();
        waitFor(mark::isFinishing);
        assertEquals("3", BillRepository.getInstance(app).getBillById("1", false).getStatus());
        assertEquals("3", BillRepository.getInstance(app).getBillById("2", false).getStatus());
        assertTrue(mark.isFinishing());
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and idles the main looper each time so
     * results posted from other threads run. Fails the test if the condition never holds.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
