/*
 * Runs the expense screens from the home bill grid: a form is filled item by item and saved after
 * a confirm dialog, and the view screen it starts is followed on to payments, edit, copy and
 * delete. Each check reads the stored Bill back from BillRepository by the "_id" extra the view
 * screen was started with. The second test spends AdsManager credits down to show that a free-plan
 * save uses one credit and that a save with none left stores nothing.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.autosave.AdsManager;
import app.model.Bill;
import app.model.PaymentLedger;
import app.storage.BillRepository;

/** Expenses from the home grid: add, view (print on the plan, payments, share), edit, copy and delete. */
public class ExpenseJobTest extends BooksTestBase {

    /**
     * Each call starts a fresh home screen, and position 3 of its bill grid starts the expense
     * form.
     */
    private AddExpenseActivity openAddExpense() {
        HomeActivity home = start(HomeActivity.class, null);
        ((GridView) home.findViewById(R.id.bill_grid)).performItemClick(null, 3, 3);
        return follow(home, AddExpenseActivity.class);
    }

    private static void save(AddExpenseActivity form) {
        // A save click only raises a confirm dialog; the expense is stored by that dialog's
        // positive button.
        form.findViewById(R.id.save_item).performClick();
        answer(alert(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void expenseIsAddedViewedEditedCopiedAndDeleted() throws Exception {
        openShop();
        AddExpenseActivity form = openAddExpense();
        // The empty form is refused first on the party name.
        form.findViewById(R.id.save_item).performClick();
        assertEquals(app.getString(R.string.enter_expense_name),
                String.valueOf(((TextView) form.findViewById(R.id.et_party_name)).getError()));
        type(form, R.id.et_party_name, "Electricity Board");
        // With a name filled in, the save is refused next because no item has been added.
        form.findViewById(R.id.save_item).performClick();
        assertEquals(app.getString(R.string.empty_items_list), ShadowToast.getTextOfLatestToast());
        type(form, R.id.itemName, "Power bill");
        type(form, R.id.item_amount, "1200.50");
        form.findViewById(R.id.addItemBtn).performClick();
        type(form, R.id.itemName, "Meter rent");
        type(form, R.id.item_amount, "50");
        // The second item is still in the inputs and was never added with the button, yet it
        // counts: 1200.50 + 50 = 1250.50 in the confirm message.
        form.findViewById(R.id.save_item).performClick();
        assertEquals("Save this expense with total 1250.50?", message(alert()));
        answer(alert(), DialogInterface.BUTTON_POSITIVE);

        ViewExpenseActivity view = follow(form, ViewExpenseActivity.class);
        String id = view.getIntent().getStringExtra("_id");
        Bill saved = BillRepository.getInstance(app).getBillById(id, false);
        // One string checks several stored fields at once: description, amount 1250.5, status 201,
        // type 2 and number 0001 for the first expense.
        assertEquals("Electricity Board 1250.5 201 2 0001", saved.getDescription() + " " + saved.getAmountValue() + " "
                + saved.getStatus() + " " + saved.getType() + " " + saved.getBillNumber());
        // A new expense carries one payment entry, of type Cash.
        assertEquals("Cash", new PaymentLedger(new org.json.JSONObject(saved.getPayments())).getPaymentItems()
                .getJSONObject(0).getString("type"));
        assertTrue(!view.isFinishing());
        // Printing is not on the free plan: the subscribe offer shows instead.
        view.findViewById(R.id.fab_view_print).performClick();
        assertEquals(app.getString(R.string.subscribe_support_desc), message(alert()));
        answer(alert(), DialogInterface.BUTTON_NEGATIVE);
        view.findViewById(R.id.fab_view_share_link).performClick();
        assertEquals(app.getString(R.string.no_internet_connectivity), ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.payments_expense).performClick();
        ViewPaymentsActivity payments = follow(view, ViewPaymentsActivity.class);
        assertEquals(id, payments.getIntent().getStringExtra("row_id"));
        // The looper is idled so the payments screen fills in before its visible texts are joined.
        // The amount shows with grouping and two decimals.
        idle();
        String shown = texts(payments.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("Cash 1,250.50"));

        // The edit loads the two saved items and adds a third, so the same id's amount becomes
        // 1250.50 + 20 = 1270.5.
        view.findViewById(R.id.button_edit_expense).performClick();
        AddExpenseActivity edit = follow(view, AddExpenseActivity.class);
        assertEquals("Electricity Board", ((TextView) edit.findViewById(R.id.et_party_name)).getText().toString());
        type(edit, R.id.itemName, "Late fee");
        type(edit, R.id.item_amount, "20");
        save(edit);
        assertEquals(1270.5, BillRepository.getInstance(app).getBillById(id, false).getAmountValue(), 0.001);

        view.findViewById(R.id.fab_view_edit).performClick();
        // This button opens a copy: saving it makes a new expense numbered 0002 with the edited
        // total 1270.5.
        AddExpenseActivity copy = follow(view, AddExpenseActivity.class);
        save(copy);
        Bill copied = BillRepository.getInstance(app).getBillById(follow(copy, ViewExpenseActivity.class)
                .getIntent().getStringExtra("_id"), false);
        assertEquals("0002 1270.5", copied.getBillNumber() + " " + copied.getAmountValue());

        // This button asks to delete. After the positive answer, getBillById returns null for the
        // id and the view finishes.
        view.findViewById(R.id.button_print_expense).performClick();
        answer(alert(), DialogInterface.BUTTON_POSITIVE);
        assertNull(BillRepository.getInstance(app).getBillById(id, false));
        assertTrue(view.isFinishing());
    }

    /** On the free plan each save spends a credit; with none left the form offers a subscription and saves nothing. */
    @Test
    public void freePlanWithoutCreditsSavesNoExpense() throws Exception {
        openShop();
        AdsManager credits = new AdsManager(app);
        while (credits.getRemainingCredits() > 1) credits.useCredit();
        // Credits were spent down to one, so this first save uses the last credit and leaves 0.
        AddExpenseActivity form = openAddExpense();
        type(form, R.id.et_party_name, "Rent");
        type(form, R.id.itemName, "January");
        type(form, R.id.item_amount, "900");
        save(form);
        assertEquals(0, credits.getRemainingCredits());
        form = openAddExpense();
        type(form, R.id.et_party_name, "Rent");
        type(form, R.id.itemName, "February");
        type(form, R.id.item_amount, "900");
        // With no credit left, the save shows no_free_credits instead of storing anything.
        save(form);
        assertEquals(app.getString(R.string.no_free_credits), message(alert()));
        // The summary query counts one expense, January's, so February was never saved.
        assertEquals(1, BillRepository.getInstance(app).getAmountSummary(null, 4, 4, null, null, 0).getCount());
    }
}
