/*
 * Drives the stock screens under Robolectric and checks what each step stores and shows. Products
 * are seeded straight into ItemStore, and stock entries are made either through the AddStock form
 * or handed to InventoryManager directly. The assertions read the form's toasts, the stored
 * entries, the totals screen, the PIN-guarded history delete, the low-stock summary and the
 * inventory settings page. The helpers `saveProduct` and `shows` are package-visible and are
 * reused by TaxesTest. Every test calls `signIn` from the base class first, and afterwards all
 * stores are reached through `getInstance(app)`.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.model.Bill;
import app.model.Invoice;
import app.model.InvoiceDocument;
import app.model.LineItem2;
import app.model.StockBalance;
import app.storage.InventoryManager;
import app.storage.ItemStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;
import testing.AppTestBase;

/** Stock: entries in and out with batch and expiry, the totals, the history behind the PIN, the summary, the settings. */
public class StockTest extends AppTestBase {

    /**
     * Builds a product with a fresh random base32 token, unit "Nos", the given rate and cost, and
     * saves it as a one-item list. Later stock entries find the product through the returned
     * item's token.
     */
    static LineItem2 saveProduct(android.content.Context context, String name, double rate, double cost) {
        LineItem2 item = new LineItem2("001", name, rate, "Nos", null, null, AppUtils.generateRandomBase32(), null,
                null, false, cost, null, null, false, null, 0, 0, 0L);
        ArrayList<LineItem2> items = new ArrayList<>();
        items.add(item);
        ItemStore.getInstance(context).saveItems(items);
        return item;
    }

    /** Fills the stock form (side 0 in, 1 out) and confirms; returns the toast shown. */
    private static String addStock(AddStock form, int side, String quantity, String price) {
        ((Spinner) form.findViewById(R.id.spinner_filter_type)).setSelection(side);
        // Idling lets the spinner's selection listener run before the fields are filled, so the
        // chosen side is applied first. After switching to out, the form already holds the batch
        // "B1", as the out case further down checks.
        ShadowLooper.idleMainLooper();
        ((TextView) form.findViewById(R.id.tv_mrp_value)).setText(quantity);
        ((TextView) form.findViewById(R.id.tv_amount_without_tax)).setText(price);
        ((TextView) form.findViewById(R.id.tv_amount_with_tax)).setText("counted");
        // Confirm raises an AlertDialog, and the next line accepts it with the positive button.
        // Each call therefore needs the confirm to reach that dialog, even when the entry ends up
        // refused.
        form.findViewById(R.id.btn_confirm).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result is read only after the looper idles, because the toast for a refused or saved
        // entry appears when the queued work runs.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Searches depth-first and stops at the first TextView whose whole text equals `text`; it is
     * an exact match, not a substring match. It is used on dialog decor views, where a message can
     * sit several levels down.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void addStockInAndOutAndSeeTotalsAndHistory() {
        signIn();
        LineItem2 tea = saveProduct(app, "Masala Tea", 120, 90);
        ItemListActivity list = CatalogueSteps.openFromHome(R.id.management_grid, 1);
        ProductsTest.chooseAction(list, 0, 1);
        StockEntryActivity totals = CatalogueSteps.next(list);
        totals.findViewById(R.id.add).performClick();
        AddStock form = CatalogueSteps.next(totals);
        // Before the app is marked active, the form refuses the entry with the not-activated
        // message and saves nothing.
        assertEquals(form.getString(R.string.msg_app_not_activated), addStock(form, 0, "10", "50"));

        // Once a business profile is saved the app counts as active.
        PreferenceStore.getInstance(app).putBoolean(app.getString(R.string.app_is_active), true);
        ((TextView) form.findViewById(R.id.et_reference)).setText("B1");
        // Opens the expiry date picker and sets 31 January 2030; DatePicker months start at 0, so
        // month 0 is January. The stored entry's expiry is then checked to begin with
        // "2030-01-31".
        form.findViewById(R.id.add_details_expiry).performClick();
        DatePickerDialog expiry = (DatePickerDialog) ShadowDialog.getLatestDialog();
        expiry.updateDate(2030, 0, 31);
        expiry.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // A quantity of "0" is rejected with the valid-amount message, and the form stays open for
        // the retry with 10 at 50.
        assertEquals(form.getString(R.string.msg_enter_valid_amount), addStock(form, 0, "0", "50"));
        assertEquals(form.getString(R.string.msg_record_added), addStock(form, 0, "10", "50"));
        assertTrue(form.isFinishing());
        // The only entry so far is 10 in, so the total is 10, and the lookup below can take
        // element 0.
        assertEquals(10, InventoryManager.getInstance(app).getTotalQuantity(tea.getToken()), 1e-9);
        Invoice entry = (Invoice) InventoryManager.getInstance(app).getItemsByProductAndDate(tea.getToken(), null, null).get(0);
        assertEquals("B1", entry.getBatchNumber());
        assertEquals("2030-01-31", entry.getExpiry().substring(0, 10));

        // Out: the single batch is picked by itself; more than the batch holds is refused.
        totals.findViewById(R.id.add).performClick();
        AddStock out = CatalogueSteps.next(totals);
        PreferenceStore.getInstance(app).putBoolean(app.getString(R.string.app_is_active), true);
        // Asking for 12 out when batch B1 holds 10 is refused with the low-stock message, which
        // names the product.
        assertEquals(out.getString(R.string.msg_stock_low, "Masala Tea"), addStock(out, 1, "12", "80"));
        assertEquals("B1", ((TextView) out.findViewById(R.id.et_reference)).getText().toString());
        assertEquals(out.getString(R.string.msg_record_added), addStock(out, 1, "4", "80"));
        // 10 in minus 4 out leaves 6.
        assertEquals(6, InventoryManager.getInstance(app).getTotalQuantity(tea.getToken()), 1e-9);
        ShadowLooper.idleMainLooper();
        // The totals screen shows quantities with two decimals. The money fields are checked with
        // `endsWith`, which ignores whatever comes before the digits: purchase 10 × 50 = 500, sale
        // 4 × 80 = 320, profit 4 × (80 − 50) = 120.
        assertEquals("6.00", ((TextView) totals.findViewById(R.id.quantity)).getText().toString());
        assertTrue(((TextView) totals.findViewById(R.id.total_purchase)).getText().toString().endsWith("500.00"));
        assertTrue(((TextView) totals.findViewById(R.id.total_sale)).getText().toString().endsWith("320.00"));
        assertTrue(((TextView) totals.findViewById(R.id.profit)).getText().toString().endsWith("120.00"));

        // The history; with the invoice PIN set, an entry's delete asks for it first.
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        // The PIN is stored as its SHA-1 hex and only asked for while the enabled flag is true.
        prefs.putString(app.getString(R.string.pref_invoice_pin_key), AppUtils.sha1Hex("2468"));
        prefs.putBoolean(app.getString(R.string.pref_invoice_pin_enabled_key), true);
        totals.findViewById(R.id.view_history).performClick();
        StockHistory history = CatalogueSteps.next(totals);
        RecyclerView entries = history.findViewById(R.id.inventory_list_view);
        CatalogueSteps.layout(entries);
        assertEquals(2, entries.getAdapter().getItemCount());
        // Newest first; two entries of the same second may stand either way, so find the out entry's row.
        Invoice first = (Invoice) InventoryManager.getInstance(app).getItemsByProductAndDate(tea.getToken(), null, null).get(0);
        // Row 0 is taken when the newest stored entry has magnitude 4, meaning it is the out
        // entry; otherwise row 1 is taken. This relies on the list showing entries in the same
        // order as `getItemsByProductAndDate`.
        entries.getChildAt(Math.abs(first.getQuantity()) == 4 ? 0 : 1).performClick();
        // Tapping an entry while the PIN is enabled opens the dialog fragment tagged "invoice"
        // before any delete dialog appears.
        DialogFragment pin = dialog(history, "invoice");
        ((TextView) pin.getView().findViewById(R.id.edittext_password)).setText("1111");
        pin.getView().findViewById(R.id.button_done).performClick();
        ShadowLooper.idleMainLooper();
        // A wrong PIN leaves the dialog open and shows the wrong-PIN text inside its own view, not
        // as a toast.
        assertTrue(shows(pin.getDialog().getWindow().getDecorView(), history.getString(R.string.msg_wrong_pin)));
        ((TextView) pin.getView().findViewById(R.id.edittext_password)).setText("2468");
        pin.getView().findViewById(R.id.button_done).performClick();
        ShadowLooper.idleMainLooper();
        // Only after the right PIN does the delete confirmation appear. Accepting it removes the
        // out entry, so the total goes back to 10 and one row remains.
        AlertDialog delete = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(history.getString(R.string.delete_inventory_alert), org.robolectric.Shadows.shadowOf(delete).getMessage().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(10, InventoryManager.getInstance(app).getTotalQuantity(tea.getToken()), 1e-9);
        assertEquals(1, entries.getAdapter().getItemCount());
    }

    /**
     * A positive `qty` is labelled "Stock in" and anything else "Stock out". The date is converted
     * to a GMT timestamp, the last argument is the SHA-1 of the product token joined with two
     * nulls, and the unit price is stored as JSON with unit "Nos".
     */
    private static Invoice entry(String product, double qty, double price, String date) {
        Invoice entry = new Invoice(null, product, AppUtils.generateRandomBase32(), qty > 0 ? "Stock in" : "Stock out",
                qty, null, "counted", 0, null, AppUtils.toGmtTimestamp(date), null, null,
                AppUtils.sha1OfJoined(new String[]{product, null, null}));
        entry.setPriceJson(Invoice.buildJson(price, null, null, "Nos", null).toString());
        return entry;
    }

    /** In and out entries and a sale bill with a goods return: the balance, and profit and stock value first in first out. */
    @Test
    public void balanceAndProfitFollowInOutAndReturns() throws Exception {
        signIn();
        String tea = saveProduct(app, "Masala Tea", 100, 50).getToken();
        ArrayList<Invoice> entries = new ArrayList<>();
        // Two purchases, 10 at 50 and then 10 at 60, followed by a 12-unit stock out at 80.
        entries.add(entry(tea, 10, 50, "2030-01-01 10:00:00"));
        entries.add(entry(tea, 10, 60, "2030-01-02 10:00:00"));
        entries.add(entry(tea, -12, 80, "2030-01-03 10:00:00"));
        // Sold 3 on the 4th, 1 returned on the 5th: the line keeps 2 and the return.
        JSONObject line = new JSONObject().put("itemtoken", tea).put("qty", 2).put("rate", 100)
                .put("returnitems", new JSONArray().put(new JSONObject().put("id", 1).put("qty", 1)));
        // The return date goes from local time to GMT, back to local, and is parsed to
        // milliseconds, which is the form the bill's return info holds.
        long returned = AppUtils.parseDate(AppUtils.toLocalTimestamp(AppUtils.toGmtTimestamp("2030-01-05 10:00:00"))).getTime();
        String details = new JSONObject().put("items", new JSONArray().put(line)).put("inventory_enabled", true)
                .put("returninfo", new JSONArray().put(new JSONObject().put("id", 1).put("date", returned))).toString();
        Bill sale = new Bill("B1", null, AppUtils.toGmtTimestamp("2030-01-04 10:00:00"), "200", null, "1", details, null,
                "1", null, "0", null, null, "1", null, null, null, null, true, null, null, null);
        // `buildVouchers` turns the sale bill's line and its return into stock entries, and these
        // are saved in one call together with the three manual ones.
        entries.addAll(new InvoiceDocument(details).buildVouchers(sale));
        InventoryManager stock = InventoryManager.getInstance(app);
        stock.saveAll(entries);

        // 10 + 10 − 12 − 3 + 1 = 6.
        assertEquals(6, stock.getTotalQuantity(tea), 1e-9);
        StockBalance balance = stock.computeStockSummary(tea, null, null);
        // Purchases count the returned unit: 10 + 10 + 1 = 21. Sales are 12 + 3 = 15, and the sale
        // value is 12 × 80 + 3 × 100 = 1260.
        assertEquals(21, balance.getPurchaseQty(), 1e-9);
        assertEquals(15, balance.getSaleQty(), 1e-9);
        assertEquals(1260, balance.getSaleValue(), 1e-9);
        // First in, first out: the 12 out use 10 at 50 (10 × 30) and 2 at 60 (2 × 20), and the 3
        // sold at 100 use 3 more at 60 (3 × 40), for 460 in total.
        assertEquals(10 * 30 + 2 * 20 + 3 * 40, balance.getProfit(), 1e-9);
        // 5 units of the 60 batch remain, worth 300, and the returned unit is valued at its sale
        // rate of 100.
        assertEquals(5 * 60 + 100, balance.getAvailableValue(), 1e-9);
    }

    @Test
    public void inventorySummaryAndSettings() {
        signIn();
        LineItem2 tea = saveProduct(app, "Masala Tea", 120, 90);
        saveProduct(app, "Ginger Tea", 100, 70);
        ArrayList<Invoice> in = new ArrayList<>();
        // Only Masala Tea gets stock, 12 in at rate 90, so Ginger Tea stays at zero.
        in.add(new Invoice(null, tea.getToken(), "g1", "Stock in", 12, "{\"rate\":90}", null, 0, null,
                "2030-01-01 10:00:00", null, null, "h1"));
        InventoryManager.getInstance(app).saveAll(in);

        InventorySummary summary = CatalogueSteps.start(InventorySummary.class, new Intent(app, InventorySummary.class));
        RecyclerView rows = summary.findViewById(R.id.item_list);
        assertEquals(2, rows.getAdapter().getItemCount());
        ((CheckBox) summary.findViewById(R.id.low_stock_check)).setChecked(true);
        CatalogueSteps.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        CatalogueSteps.layout(rows);
        assertTrue(shows(rows.getChildAt(0), "Ginger Tea"));
        assertTrue(shows(rows.getChildAt(0), "0.0"));
        // Tapping a summary row starts StockEntryActivity.
        rows.getChildAt(0).performClick();
        assertEquals(StockEntryActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(summary).getNextStartedActivity().getComponent().getClassName());

        InventoryPreferences settings = CatalogueSteps.openFromHome(R.id.management_grid, 2);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        CheckBoxPreference use = page.findPreference(app.getString(R.string.pref_key_inventory_use));
        assertNotNull(use);
        // The summary preference is disabled until the use-inventory box is ticked. Ticking it
        // stores true and enables the summary, which then opens InventorySummary.
        assertTrue(!page.findPreference("summary").isEnabled());
        use.performClick();
        assertTrue(PreferenceStore.getInstance(app).getBoolean(app.getString(R.string.pref_key_inventory_use), false));
        assertTrue(page.findPreference("summary").isEnabled());
        page.findPreference("summary").performClick();
        assertEquals(InventorySummary.class.getName(),
                org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
