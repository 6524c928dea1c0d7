/*
 * Records a payment received from the home grid and follows it through the customer's invoices.
 * The form checks the customer first and the amount second, then saves; the saved payment's view
 * offers to set it against the customer's unpaid invoices. Of two invoices of 100 and 200, only
 * the 100 fits the 150 payment. The payment is then edited to 180 while keeping its date and
 * payer, and copied as a payment given. chooseCustomer fills the autocomplete field, and tick
 * checks a row of the invoice list.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.model.Bill;
import app.model.InvoiceDocument;
import app.storage.BillRepository;

/** Payments in and out from the home grid, against a customer's invoices: new, mark invoices paid, edit and copy. */
public class PaymentJobTest extends BooksTestBase {

    /** Types the start of a name and taps the first suggestion. */
    private static void chooseCustomer(AddPaymentActivity form, String prefix) throws Exception {
        // The helper types the prefix, idles so that filtering can fill the suggestion list, and
        // taps suggestion 0.
        AutoCompleteTextView name = form.findViewById(R.id.id_customer_name);
        name.requestFocus();
        name.setText(prefix);
        idle();
        name.showDropDown();
        // AutoCompleteTextView has no public getter for its popup, so the private mPopup field is
        // read by reflection to reach the list of suggestions.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView suggestions = ((ListPopupWindow) popup.get(name)).getListView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        idle();
    }

    private static void tick(RecyclerView list, int position) {
        // A RecyclerView makes no child views until it is measured and laid out, so it gets a
        // 1000×2000 box first; the position then indexes the rows shown on screen.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(position).findViewById(R.id.paid_check).performClick();
    }

    @Test
    public void paymentReceivedIsSetAgainstTheCustomersInvoicesThenEditedAndCopied() throws Exception {
        openShop();
        // Two unpaid invoices for custA are saved, 100 on the 10th and 200 on the 20th; the status
        // "1" stays on an invoice left open and becomes "3" once it is settled below.
        String older = saveBill("custA", "0", "1", "2024-01-10 10:00:00", 1, 100, "INV1");
        String newer = saveBill("custA", "0", "1", "2024-01-20 10:00:00", 1, 200, "INV2");
        HomeActivity home = start(HomeActivity.class, null);
        ((GridView) home.findViewById(R.id.bill_grid)).performItemClick(null, 6, 6);
        AddPaymentActivity form = follow(home, AddPaymentActivity.class);
        // Saving with nothing chosen fails on the customer first; the amount error shows only
        // after a customer is picked.
        form.findViewById(R.id.id_save_btn).performClick();
        assertEquals(app.getString(R.string.invalid_customer_selected), ShadowToast.getTextOfLatestToast());
        chooseCustomer(form, "Alp");
        assertEquals("Alpha Traders", ((TextView) form.findViewById(R.id.id_customer_name)).getText().toString());
        form.findViewById(R.id.id_save_btn).performClick();
        assertEquals(app.getString(R.string.invalid_payment_amount),
                String.valueOf(((TextView) form.findViewById(R.id.id_amount)).getError()));
        type(form, R.id.id_amount, "150");
        ((Spinner) form.findViewById(R.id.id_payment_type)).setSelection(4);
        // Android date months count from zero, so 0 is January and the payment is dated 25 January
        // 2024.
        pickDate(form.findViewById(R.id.id_date), 2024, 0, 25);
        form.findViewById(R.id.id_save_btn).performClick();
        answer(alert(), DialogInterface.BUTTON_POSITIVE);

        // The payment opens with the offer to set it against the customer's unpaid sales.
        ViewExpenseActivity view = follow(form, ViewExpenseActivity.class);
        String id = view.getIntent().getStringExtra("_id");
        Bill payment = BillRepository.getInstance(app).getBillById(id, false);
        // One packed string compares amount, status, type, generate type and customer token at
        // once; 150.0 and custA come from the form above.
        assertEquals("150.0 301 0 5 custA", payment.getAmountValue() + " " + payment.getStatus() + " "
                + payment.getType() + " " + payment.getGenerateType() + " " + payment.getCustomerToken());
        assertEquals(app.getString(R.string.msg_pay_bill_cust, "Alpha Traders"), message(alert()));
        answer(alert(), DialogInterface.BUTTON_POSITIVE);
        MarkInvoicePaidActivity mark = follow(view, MarkInvoicePaidActivity.class);
        RecyclerView invoices = mark.findViewById(R.id.item_list);
        // Row 0 is the older 100 invoice and row 1 the newer 200 one, as the statuses checked
        // below show.
        assertEquals(2, invoices.getAdapter().getItemCount());
        // 200 is more than the 150 payment, so ticking it only shows the credit-balance toast.
        tick(invoices, 1);
        assertEquals(app.getString(R.string.creditbalanceover), ShadowToast.getTextOfLatestToast());
        tick(invoices, 0);
        mark.findViewById(R.id.markbutton).performClick();
        answer(alert(), DialogInterface.BUTTON_POSITIVE);
        BillPaymentsTest.waitFor(mark::isFinishing);
        // Only the 100 invoice is settled; the 200 one keeps status "1".
        assertEquals("3", BillRepository.getInstance(app).getBillById(older, false).getStatus());
        assertEquals("1", BillRepository.getInstance(app).getBillById(newer, false).getStatus());

        view.findViewById(R.id.button_edit_expense).performClick();
        AddPaymentActivity edit = follow(view, AddPaymentActivity.class);
        // The edit form reopens with the type chosen before, UPI at spinner position 4.
        assertEquals("UPI", ((Spinner) edit.findViewById(R.id.id_payment_type)).getSelectedItem());
        type(edit, R.id.id_amount, "180");
        // Cancelling the date picker keeps the payment's own date.
        edit.findViewById(R.id.id_date).performClick();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        edit.findViewById(R.id.id_save_btn).performClick();
        answer(alert(), DialogInterface.BUTTON_POSITIVE);
        // The new amount is stored; the date and payer details are checked next so that the edit
        // is seen to keep them.
        assertEquals(180, BillRepository.getInstance(app).getBillById(id, false).getAmountValue(), 0.001);
        assertEquals(payment.getDate(), BillRepository.getInstance(app).getBillById(id, false).getDate());
        // The edit keeps the payer's details.
        assertEquals("Alpha Traders", new InvoiceDocument(BillRepository.getInstance(app).getBillById(id, false)
                .getDetails()).getPayerDetails().getJSONObject(0).getString("name"));

        // This button opens the form again as a copy of the shown payment.
        view.findViewById(R.id.fab_view_edit).performClick();
        AddPaymentActivity copy = follow(view, AddPaymentActivity.class);
        ((Spinner) copy.findViewById(R.id.id_generate_type)).setSelection(1);
        copy.findViewById(R.id.id_save_btn).performClick();
        answer(alert(), DialogInterface.BUTTON_POSITIVE);
        Bill given = BillRepository.getInstance(app).getBillById(
                follow(copy, ViewExpenseActivity.class).getIntent().getStringExtra("_id"), false);
        // Choosing generate type 1 saves the copy as a payment given with generate type 6 and its
        // own bill number, 0002.
        assertEquals("180.0 1 6 0002", given.getAmountValue() + " " + given.getType() + " " + given.getGenerateType()
                + " " + given.getBillNumber());
    }
}
