/*
 * Drives the goods-return screen end to end through the shared bill-job helpers: bills are made
 * with quickBill or the bill wizard, and the return screen is reached through the bill view's
 * "more" dialog. The first test follows one invoice through a purchase, a sale, a payment and a
 * return, then reads the stored invoice and stock back. The second test checks that the return
 * list's rows keep their checked state and typed amounts with the item they are bound to, not with
 * the view holder that shows them.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.Bill;
import app.model.PaymentLedger;
import app.storage.BillRepository;
import app.storage.InventoryManager;
import app.storage.PreferenceStore;

public class GoodsReturnActivityTest extends BillJobTestBase {

    /** In inventory mode: 3 bought, 2 sold and paid, 1 returned: stock, amount and refund follow. */
    @Test
    public void returnOnAPaidInvoice() throws Exception {
        // Inventory mode is switched on before any bill is made, so the purchase and sale below
        // are counted against stock.
        PreferenceStore.getInstance(app).putBoolean(app.getString(R.string.key_inventory_mode), true);
        saveProduct("Sugar", 40.0, 35.0, null);
        InventoryManager stock = InventoryManager.getInstance(app);
        // The stock asserts show the two bill kinds at work: kind 1 adds to stock (0 to 3) and
        // kind 0 takes from it (3 to 1).
        quickBill(1, "Mill", 3);
        assertEquals(3.0, stock.getTotalQuantity("tok-Sugar"), 1e-9);
        // This sale of 2 at 40.00 makes an 80.00 invoice, which is read back below as bill "2",
        // the second bill saved.
        ViewBillActivity view = quickBill(0, "Asha", 2);
        assertEquals(1.0, stock.getTotalQuantity("tok-Sugar"), 1e-9);
        click(view, R.id.button_add_payment);
        // 80 pays the whole 2 × 40.00 invoice, so the return below must lead to a refund.
        type(dialog(view, "payments"), R.id.payment_amount_edittext, "80");
        click(dialog(view, "payments"), R.id.payment_done_btn);
        yes();

        click(view, R.id.button_more);
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.text_goodsreturn);
        GoodsReturnActivity goodsReturn = follow(view, GoodsReturnActivity.class);
        // With no row checked, confirming only shows the error toast and the screen stays open for
        // the selection below.
        click(goodsReturn, R.id.btnConfirmReturn);
        assertEquals(app.getString(R.string.error_no_item_selected), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The invoice has one line, Sugar, so child 0 is its row.
        View row = ((RecyclerView) view(goodsReturn, R.id.returnItemsList)).getChildAt(0);
        row.findViewById(R.id.itemCheckbox).performClick();
        ((EditText) row.findViewById(R.id.itemAmount)).setText("1");
        click(goodsReturn, R.id.btnConfirmReturn);
        yes();
        // Saving the return finishes the screen, and the checks below wait for that before reading
        // storage.
        BillPaymentsTest.waitFor(goodsReturn::isFinishing);

        // Returning 1 of 2 halves everything: the amount goes from 80 to 40, the payments total
        // drops by the 40 refund, stock goes from 1 back to 2, the status reads "3" and the
        // details gain a "returninfo" entry.
        Bill invoice = BillRepository.getInstance(app).getBillById("2", false);
        assertEquals(40.0, invoice.getAmountValue(), 1e-9);
        assertEquals(40.0, new PaymentLedger(new JSONObject(invoice.getPayments())).getTotal(), 1e-9);
        assertEquals("3", invoice.getStatus());
        assertEquals(2.0, stock.getTotalQuantity("tok-Sugar"), 1e-9);
        assertTrue(invoice.getDetails().contains("\"returninfo\""));
    }

    /** A row recycled for another item starts unchecked, and typing in it changes only that item's return. */
    @Test
    public void recycledRowReturnsOnlyItsOwnItem() {
        saveProduct("Sugar", 40.0, 35.0, null);
        saveProduct("Tea", 100.0, 80.0, null);
        // An invoice of 2 Sugar and 1 Tea.
        GenerateBillActivity wizard = fillWizard(0, "Asha", 2);
        ((ViewPager) view(wizard, R.id.container)).setCurrentItem(2);
        // This opens the item picker on the wizard's third page, where index 1 of its grid adds
        // Tea to the invoice.
        click(wizard, R.id.select);
        pick(dialog(wizard, "item_picker"), R.id.itemsGrid, 1);
        click(dialog(wizard, "item_picker"), R.id.button_done);
        // Three Next taps step from page 2 through page 4, and the bill is then saved and shown.
        for (int page = 2; page <= 4; page++) click(wizard, R.id.nextButton);
        ViewBillActivity view = follow(wizard, ViewBillActivity.class);
        click(view, R.id.button_more);
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.text_goodsreturn);
        GoodsReturnActivity goodsReturn = follow(view, GoodsReturnActivity.class);
        RecyclerView list = (RecyclerView) view(goodsReturn, R.id.returnItemsList);
        // Child 0 is Sugar's row, and its holder is kept so that it can be rebound by hand.
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(0));
        row.itemView.findViewById(R.id.itemCheckbox).performClick();
        // Sugar's row is checked, then its holder is bound to Tea, as a scrolled list reuses it.
        list.getAdapter().bindViewHolder(row, 1);
        // After rebinding, the holder shows Tea unchecked, so Sugar's tick did not carry over with
        // the reused view.
        assertEquals("Tea", ((TextView) row.itemView.findViewById(R.id.itemName)).getText().toString());
        assertFalse(((CheckBox) row.itemView.findViewById(R.id.itemCheckbox)).isChecked());
        row.itemView.findViewById(R.id.itemCheckbox).performClick();
        ((EditText) row.itemView.findViewById(R.id.itemAmount)).setText("1");
        // With Sugar's 2 still checked and Tea's typed 1, the total reads 3.00; the 1 must change
        // Tea's entry alone for the sum to come out this way.
        assertEquals(app.getString(R.string.return_quantity, "3.00"),
                ((TextView) view(goodsReturn, R.id.returnTotalQuantity)).getText().toString());
    }
}
