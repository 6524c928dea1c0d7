/*
 * Drives the tax list screen and the product's tax dialog, then checks the stored result through
 * TaxInfoManager and ItemStore. `saveTax` fills the open "add_tax" dialog and reports which
 * validation message, if any, is still shown. `page` picks one of the two child fragments of the
 * product's "taxes" dialog by class. The last test recreates the product form while the dialog is
 * open and checks that the picked tax reaches the recreated form and is saved.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.dialogs.TaxEntryFragment;
import app.dialogs.TaxSelectFragment;
import app.model.LineItem2;
import app.model.TaxEntry;
import app.storage.ItemStore;
import app.storage.TaxInfoManager;
import testing.AppTestBase;

/** Taxes: the tax list with add, edit and delete, and the taxes picked for a product. */
public class TaxesTest extends AppTestBase {

    /**
     * `type` is the id of the radio button to check. A null return means the dialog is gone or
     * shows neither validation message, which is what a successful save looks like here.
     */
    private static String saveTax(TaxListActivity screen, String name, String percent, int type) {
        DialogFragment edit = dialog(screen, "add_tax");
        View form = edit.getView();
        ((TextView) form.findViewById(R.id.tax_name)).setText(name);
        ((TextView) form.findViewById(R.id.tax_percent_value)).setText(percent);
        ((RadioButton) form.findViewById(type)).setChecked(true);
        form.findViewById(R.id.tax_btn_save).performClick();
        ShadowLooper.idleMainLooper();
        for (String message : new String[]{screen.getString(R.string.invalid_tax_name), screen.getString(R.string.tax_percentage_invalid)}) {
            if (edit.getDialog() != null && StockTest.shows(edit.getDialog().getWindow().getDecorView(), message)) return message;
        }
        return null;
    }

    /**
     * Asserts exactly one stored tax, so an edit that added a tax instead of replacing one would
     * fail here.
     */
    private static TaxEntry onlyTax(android.content.Context context) {
        ArrayList<?> taxes = TaxInfoManager.getInstance(context).getTaxes();
        assertEquals(1, taxes.size());
        return (TaxEntry) taxes.get(0);
    }

    @Test
    public void addEditAndDeleteATax() {
        signIn();
        SettingsActivity settings = CatalogueSteps.openFromHome(R.id.management_grid, 5);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        page.findPreference("tax").performClick();
        TaxListActivity screen = CatalogueSteps.next(settings);
        // With no tax stored the add dialog opens by itself.
        assertEquals(screen.getString(R.string.invalid_tax_name), saveTax(screen, "", "5", R.id.tax_type_exclusive));
        assertEquals(screen.getString(R.string.tax_percentage_invalid), saveTax(screen, "VAT", "250", R.id.tax_type_exclusive));
        assertEquals(null, saveTax(screen, "VAT", "12.5", R.id.tax_type_exclusive));
        assertEquals("12.50", onlyTax(app).getPercentText());
        assertEquals(0, onlyTax(app).getType());

        RecyclerView rows = screen.findViewById(R.id.tax_list_recycler_view);
        CatalogueSteps.layout(rows);
        assertEquals("12.50%", ((TextView) rows.getChildAt(0).findViewById(R.id.tax_rate)).getText().toString());
        // Tapping the row reopens the same dialog for editing. Saving replaces the tax, which
        // keeps one tax, now "5.00" with the inclusive type 1.
        rows.getChildAt(0).performClick();
        assertEquals(null, saveTax(screen, "VAT", "5", R.id.tax_type_inclusive));
        assertEquals("5.00", onlyTax(app).getPercentText());
        assertEquals(1, onlyTax(app).getType());

        CatalogueSteps.layout(rows);
        rows.getChildAt(0).performClick();
        // Delete is reached through the dialog toolbar's menu. Afterwards both the store and the
        // list are empty.
        Toolbar toolbar = dialog(screen, "add_tax").getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_delete_tax, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(TaxInfoManager.getInstance(app).getTaxes().isEmpty());
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /**
     * Fails with the class's simple name when the dialog has no child fragment of that type.
     */
    private static <T extends Fragment> T page(DialogFragment taxes, Class<T> type) {
        for (Fragment f : taxes.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    @Test
    public void taxesPickedForAProductFromBothPages() throws Exception {
        signIn();
        // Two taxes are stored: Cess at 1 and CGST at 9.
        TaxInfoManager.getInstance(app).addTax(new TaxEntry(null, "Cess", "1.00", true, 0, null));
        TaxInfoManager.getInstance(app).addTax(new TaxEntry(null, "CGST", "9.00", true, 0, null));
        LineItem2 tea = StockTest.saveProduct(app, "Masala Tea", 100, 70);
        ItemListActivity list = CatalogueSteps.openFromHome(R.id.management_grid, 1);
        ProductsTest.chooseAction(list, 0, 0);
        AddProductActivity form = CatalogueSteps.next(list);

        form.findViewById(R.id.product_taxes).performClick();
        DialogFragment taxes = dialog(form, "taxes");
        // The entry page: 18 with no GST field chosen is IGST 18; the selection page lists the other taxes.
        page(taxes, TaxEntryFragment.class).getView().findViewById(R.id.tax_button_18).performClick();
        ListView others = page(taxes, TaxSelectFragment.class).getView().findViewById(R.id.tax_list);
        CatalogueSteps.layout(others);
        assertEquals(1, others.getChildCount());
        // type 0 is added on top of the price: exclusive
        assertEquals("Cess 1.00% (excl.)", ((TextView) others.getChildAt(0).findViewById(R.id.tax_claim_name)).getText().toString());
        ((CheckBox) others.getChildAt(0).findViewById(R.id.tax_checkbox)).setChecked(true);
        taxes.getView().findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.product_save).performClick();

        // IGST is stored first and Cess second. The taxed rate is 100 × (1 + 0.18 + 0.01) = 119.
        JSONArray picked = ItemStore.getInstance(app).getItemByToken(tea.getToken()).getTax();
        assertEquals(2, picked.length());
        JSONObject igst = picked.getJSONObject(0), cess = picked.getJSONObject(1);
        assertEquals("IGST", igst.getString("real_name"));
        assertEquals(18, igst.getDouble("percent"), 1e-9);
        assertEquals("Cess", cess.getString("real_name"));
        assertEquals(119, ItemStore.getInstance(app).getItemByToken(tea.getToken()).getRateTaxedAmount(), 1e-9);

        // Opened again, both pages show what the product has.
        CatalogueSteps.resume(list);
        ProductsTest.chooseAction(list, 0, 0);
        AddProductActivity again = CatalogueSteps.next(list);
        again.findViewById(R.id.product_taxes).performClick();
        DialogFragment reopened = dialog(again, "taxes");
        // Reopened, the entry page shows "18.00" for IGST and the Cess box is ticked.
        assertEquals("18.00", ((TextView) page(reopened, TaxEntryFragment.class).getView().findViewById(R.id.igst_input)).getText().toString());
        ListView ticked = page(reopened, TaxSelectFragment.class).getView().findViewById(R.id.tax_list);
        CatalogueSteps.layout(ticked);
        assertTrue(((CheckBox) ticked.getChildAt(0).findViewById(R.id.tax_checkbox)).isChecked());
    }

    @Test
    public void taxesPickedInADialogOpenWhileTurningReachTheNewForm() throws Exception {
        signIn();
        LineItem2 tea = StockTest.saveProduct(app, "Masala Tea", 100, 70);
        ItemListActivity list = CatalogueSteps.openFromHome(R.id.management_grid, 1);
        ProductsTest.chooseAction(list, 0, 0);
        // The form is built from the intent the list started, passed through `parcelled`, so that
        // `recreate` can rebuild it.
        ActivityController<AddProductActivity> form = Robolectric.buildActivity(AddProductActivity.class,
                parcelled(shadowOf(list).getNextStartedActivity())).setup();
        click(form.get(), R.id.product_taxes);
        dialog(form.get(), "taxes");
        // The dialog is looked up again on the recreated activity. After its save, the new form
        // shows "1 tax(es)", and the saved product holds one tax at 18.
        AddProductActivity turned = form.recreate().get();
        DialogFragment taxes = dialog(turned, "taxes");
        click(page(taxes, TaxEntryFragment.class), R.id.tax_button_18);
        click(taxes, R.id.btn_save);
        assertEquals("1 tax(es)", ((TextView) view(turned, R.id.product_taxes_text)).getText().toString());
        click(turned, R.id.product_save);
        JSONArray picked = ItemStore.getInstance(app).getItemByToken(tea.getToken()).getTax();
        assertEquals(1, picked.length());
        assertEquals(18, picked.getJSONObject(0).getDouble("percent"), 1e-9);
    }
}
