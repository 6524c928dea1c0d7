/*
 * Base for report and books tests. openShop() seeds a signed-in shop with one profile, two
 * customers in different states and one product. saveBill() and saveExpense() write bills straight
 * to BillRepository in the form the bill screens produce, so reports can be checked without
 * driving the wizard. The remaining methods are screen helpers: polling background work, starting
 * activities, reading text and dialogs, picking dates and reading report tables. openShop() must
 * run before saveBill(), which looks up profile "prof1" and the customer token.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.model.Bill;
import app.model.Customer;
import app.model.InvoiceDocument;
import app.model.LineItem;
import app.model.LineItem2;
import app.model.PaymentLedger;
import app.model.ProfileDetails;
import app.model.ProfileRecord;
import app.model.TaxEntry;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.ItemStore;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.sync.SubscriptionStatusTask;
import app.util.AppUtils;
import app.util.GstCalculator;
import testing.AppTestBase;

/** A shop with its books: profile, customers, one product, bills saved as the invoice screen saves them, and screen helpers. */
public abstract class BooksTestBase extends AppTestBase {
    /**
     * Bounds of the report period: the first and the last second of one month.
     */
    protected static final String FROM = "2024-01-01 00:00:00";
    protected static final String TO = "2024-01-31 23:59:59";

    /** Signed in on the free plan the backend reports, with a Maharashtra profile, customer custA (Maharashtra, GSTIN) and custB (Karnataka, none). */
    protected void openShop() {
        signIn();
        new SubscriptionStatusTask(app).syncSubscriptionStatus(false);
        ProfileStore.getInstance(app).saveProfile(new ProfileDetails("prof1", "Main", "Test Shop", "1 Road", null,
                "Pune", "Maharashtra", "IN", "411001", "27AAAAA0000A1Z5", "9876543210", null, null, "shop@localhost", "27", 1, 1, 0, null));
        // Makes the saved profile the selected one.
        PreferenceStore.getInstance(app).putString(app.getString(R.string.pref_selected_profile), "prof1");
        CustomerStore customers = CustomerStore.getInstance(app);
        // custA shares the shop's state code 27, while custB has 29, so bills to the two customers
        // differ in how the GST is split.
        customers.saveCustomer(new Customer("custA", "+919800000001", "Alpha Traders", "1 St", null, "Pune", "Maharashtra",
                "411001", null, null, "27BBBBB1111B1Z5", "27", 1));
        customers.saveCustomer(new Customer("custB", "+919800000002", "Beta Stores", "2 St", null, "Bengaluru", "Karnataka",
                "560001", null, null, null, "29", 1));
        ArrayList<LineItem2> items = new ArrayList<>();
        items.add(new LineItem2("W1", "Widget", 100.0, "pcs", null, null, "widget", null, "8471", false, 0, null, null,
                false, null, 0, 0, 0));
        ItemStore.getInstance(app).saveItems(items);
    }

    /**
     * Saves a bill of Widgets with 18% GST as GenerateBillActivity builds it: type "0" sale or "1" purchase, "2" an
     * expense; status "1" unpaid, "3" paid in full on the day, due on its date; the tax split by the two states.
     */
    protected String saveBill(String customer, String type, String status, String date, double qty, double rate, String number)
            throws Exception {
        // An unknown customer token leaves payer null, and the code below then fails with
        // NullPointerException.
        Customer payer = CustomerStore.getInstance(app).findByToken(customer);
        ProfileDetails shop = ProfileStore.getInstance(app).getProfile("prof1");
        JSONArray tax = new JSONArray().put(new TaxEntry(null, "IGST", "18", true, 0, "8471").toJsonDetailed());
        // The second argument is true only when the states differ: custA's bill gets SGST and
        // CGST, while custB's keeps IGST.
        GstCalculator.splitGst(tax, shop.getStateCodeNumber() != payer.getStateCodeNumber());
        LineItem line = new LineItem("W1", "Widget", qty, rate, "pcs", null, tax.toString(), "widget", null, "8471",
                false, false, null, 0, null, null);
        ArrayList<LineItem> lines = new ArrayList<>();
        lines.add(line);
        // The bill amount is the per-unit rate with tax times qty, rounded to two places; the
        // paid-in-full ledger uses this same amount.
        double amount = AppUtils.roundTo(line.getDiscountedRateWithTax() * qty, 2);
        JSONObject party = new JSONObject().put("name", payer.getName()).put("tin", payer.getTin())
                .put("state", payer.getState()).put("state_code", payer.getStateCode());
        InvoiceDocument doc = new InvoiceDocument(AppUtils.toJsonArray(lines), null, null, new JSONArray().put(party),
                null, null, null, null, null, null, null, true, 4, 1, date);
        String payments = null;
        // Only status "3" gets a ledger, holding one cash payment of the whole amount at the
        // bill's own time; other statuses save no payments.
        if ("3".equals(status)) {
            PaymentLedger ledger = new PaymentLedger();
            ledger.addPayment("Cash", AppUtils.toGmtTimestamp(date), amount, "", true, -1, "");
            payments = ledger.toJson();
        }
        // A snapshot of the shop profile is stored inside the bill.
        String profile = new ProfileRecord(shop.getProfileType(), shop.getProfileName(), shop.getFirmName(),
                shop.getAddress1(), shop.getAddress2(), shop.getCity(), shop.getState(), shop.getPincode(), shop.getTin(),
                shop.getStateCode(), shop.getEmail(), shop.getPhone2(), null, null, null).toJson().toString();
        String gmt = AppUtils.toGmtTimestamp(date);
        // The amount is saved as String.valueOf(double), so 236.0 is stored as "236.0".
        return BillRepository.getInstance(app).insertBill(new Bill(null, "Invoice", gmt, String.valueOf(amount), gmt,
                status, doc.toJsonString(), gmt, number, "", type, "0", "", null, "1".equals(type) ? "3" : "0",
                AppUtils.generateRandomBase32(), AppUtils.getUtcTimestamp(), payments, true, profile, "{}", customer));
    }

    /** An expense of one line, paid in cash, as AddExpenseActivity saves it. */
    protected String saveExpense(String date, double amount, String number) {
        PaymentLedger ledger = new PaymentLedger();
        ledger.addPayment("Cash", AppUtils.toGmtTimestamp(date), amount, "", true, -1, "");
        String gmt = AppUtils.toGmtTimestamp(date);
        // The expense has an empty item list; its ledger holds one cash payment of the full
        // amount, and its party is the expenses-party string.
        return BillRepository.getInstance(app).insertBill(new Bill(null, "Rent", gmt, String.valueOf(amount),
                app.getString(R.string.expense_type), "201", "{\"version\":4,\"items\":[]}", gmt, number, "", "2", "0", "",
                null, "4", AppUtils.generateRandomBase32(), AppUtils.getUtcTimestamp(), ledger.toJson(), true, null, null,
                app.getString(R.string.expenses_party)));
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Polls work that the screens run on their own threads. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 polls at 25 ms, about five seconds, each idling the main looper so work posted
        // back from other threads runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** All text shown in a view and its children, in order. */
    protected static String texts(View view) {
        StringBuilder b = new StringBuilder();
        // Each text is followed by a space; children are visited depth first, in child order.
        if (view instanceof TextView) b.append(((TextView) view).getText()).append(' ');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) b.append(texts(group.getChildAt(i)));
        }
        return b.toString();
    }

    /** The text of a text view, or of the first text view inside a row. */
    protected static String text(View view) {
        while (!(view instanceof TextView)) view = ((android.view.ViewGroup) view).getChildAt(0);
        // Getting here needs a TextView on the chain of first children; an empty group or another
        // kind of leaf throws on the way.
        return ((TextView) view).getText().toString();
    }

    protected static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static DialogFragment dialogFragment(FragmentActivity screen) {
        // Returns the first DialogFragment found, checking each top-level fragment and then its
        // direct children before moving on to the next. Deeper nesting is not searched, and the
        // result is null when there is none.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return (DialogFragment) f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof DialogFragment) return (DialogFragment) c;
            }
        }
        return null;
    }

    /** Picks a day in the date picker that {@code button} opens. */
    protected static void pickDate(View button, int year, int month, int day) {
        button.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as DatePickerDialog expects.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the date listener posted before the caller reads the screen.
        idle();
    }

    /** The report table as shown, header row first. */
    protected static String[][] table(ReportsActivity report) throws InterruptedException {
        View progress = report.findViewById(R.id.report_progress);
        // Rows are read only after the progress view is gone, so a table that is still loading is
        // not read half filled.
        waitFor(() -> progress.getVisibility() == View.GONE);
        TableLayout table = report.findViewById(R.id.report_table);
        String[][] rows = new String[table.getChildCount()][];
        for (int r = 0; r < rows.length; r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            rows[r] = new String[row.getChildCount()];
            // Every child of a row must be a TextView, or the cast throws ClassCastException.
            for (int c = 0; c < rows[r].length; c++) rows[r][c] = ((TextView) row.getChildAt(c)).getText().toString();
        }
        return rows;
    }

    /** The cell of {@code row} under the header {@code column}. */
    protected static String cell(String[][] rows, int row, String column) {
        for (int c = 0; c < rows[0].length; c++) {
            // Matches the exact header text and takes the first such column; row 0 is the header
            // itself.
            if (rows[0][c].equals(column)) return rows[row][c];
        }
        throw new AssertionError("no column " + column);
    }
}
