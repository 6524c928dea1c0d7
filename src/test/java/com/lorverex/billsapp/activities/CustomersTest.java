/*
 * Drives the customer screens under Robolectric the way a user does, with CatalogueSteps clicking
 * the launcher grid, following each started screen and answering its pickers and dialogs. The
 * first test builds customers through the create form and checks its validation errors and the
 * normalised stored fields. It then filters the list by search, edits a row, reuses the name
 * suggestions and checks the bill intents that a row's options start. The second test seeds one
 * stored customer and checks the exact exported CSV. It then imports an extended copy, first on
 * the free plan, where the offer closes the import screen, then on a paid plan, where an update
 * conflict is resolved.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.model.Customer;
import app.storage.CustomerStore;
import testing.AppTestBase;

/** Customers: the list with search, create and edit, CSV export and import, a bill for a customer. */
public class CustomersTest extends AppTestBase {

    /**
     * Sets every field the tests need except the state spinner. Address and city are fixed to 12
     * Market Road and Pune, so any save made through here stores Pune unless the city is typed
     * over afterwards. The same form is returned so the caller can chain the OK click.
     */
    private CreateContactActivity fill(CreateContactActivity form, String name, String phone, String gstin, String labels) {
        ((TextView) form.findViewById(R.id.name)).setText(name);
        ((TextView) form.findViewById(R.id.telephone)).setText(phone);
        ((TextView) form.findViewById(R.id.address1)).setText("12 Market Road");
        ((TextView) form.findViewById(R.id.city)).setText("Pune");
        ((TextView) form.findViewById(R.id.ein)).setText(gstin);
        ((TextView) form.findViewById(R.id.labels)).setText(labels);
        return form;
    }

    @Test
    public void createSearchEditAndBillACustomer() {
        signIn();
        // Entry 0 of the management grid is the customer list. openFromHome clears the
        // CatalogueSteps controller map, so CatalogueSteps.resume only works for screens opened
        // after this call.
        ViewContactActivity list = CatalogueSteps.openFromHome(R.id.management_grid, 0);
        // No customer is stored yet, so the list shows its empty view.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());

        list.findViewById(R.id.fab).performClick();
        CreateContactActivity form = CatalogueSteps.next(list);
        form.findViewById(R.id.button_ok).performClick();
        // An OK with every field empty is refused, and the error is put on the name field.
        assertEquals(form.getString(R.string.message_insufficient_input), ((TextView) form.findViewById(R.id.name)).getError());
        // With a name present, the next check reached is the phone, which this text fails.
        fill(form, "Asha Traders", "not a phone", "27AAPFU0939F1ZV", "wholesale").findViewById(R.id.button_ok).performClick();
        assertEquals(form.getString(R.string.contact_invalid_phone), ((TextView) form.findViewById(R.id.telephone)).getError());
        ((TextView) form.findViewById(R.id.telephone)).setText("98450 12345");
        ((Spinner) form.findViewById(R.id.statecode)).setSelection(
                java.util.Arrays.asList(form.getResources().getStringArray(R.array.states_array)).indexOf("27"));
        // The spinner was set to the position of "27" in states_array, and that value is what
        // getStateCode returns below.
        form.findViewById(R.id.button_ok).performClick();
        assertEquals(form.getString(R.string.message_saved), ShadowToast.getTextOfLatestToast());
        // A valid save toasts message_saved and finishes the form.
        assertTrue(form.isFinishing());
        Customer asha = CustomerStore.getInstance(app).findByName("Asha Traders");
        // The spaced entry 98450 12345 is stored as +91-9845012345: the space is dropped and the
        // +91 prefix is added with a dash.
        assertEquals("+91-9845012345", asha.getTelephone());
        assertEquals("27AAPFU0939F1ZV", asha.getTin());
        assertEquals("wholesale", asha.getLabels());
        assertEquals("Pune", asha.getCity());
        assertEquals("27", asha.getStateCode());

        list.findViewById(R.id.fab).performClick();
        // Bala gets an empty GSTIN and empty labels; only the name, the phone and the fill
        // defaults carry values.
        fill(CatalogueSteps.next(list), "Bala Stores", "9000000001", "", "").findViewById(R.id.button_ok).performClick();
        // The list was paused while the forms ran. It is resumed through its stored controller,
        // and after that the adapter counts both customers.
        CatalogueSteps.resume(list);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());

        // The options menu is built by hand into a MenuBuilder so that the search action view
        // exists. The lowercase query "bala" leaves only Bala Stores.
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("bala", false);
        assertEquals(1, rows.getAdapter().getItemCount());
        // A RecyclerView has no child views until it is measured and laid out. The 480 by 1600
        // frame from CatalogueSteps.layout makes row 0 exist.
        CatalogueSteps.layout(rows);
        View row = rows.getChildAt(0);
        assertEquals("Bala Stores", ((TextView) row.findViewById(R.id.customerName)).getText().toString());

        // Clicking a row opens the create form filled with that customer. Saving it changes that
        // record: Bala's city becomes Nashik.
        row.performClick();
        CreateContactActivity edit = CatalogueSteps.next(list);
        assertEquals("+91-9000000001", ((TextView) edit.findViewById(R.id.telephone)).getText().toString());
        ((TextView) edit.findViewById(R.id.city)).setText("Nashik");
        edit.findViewById(R.id.button_ok).performClick();
        Customer bala = CustomerStore.getInstance(app).findByName("Bala Stores");
        assertEquals("Nashik", bala.getCity());

        // A new form: picking one suggested customer, then another, fills in and saves the second.
        list.findViewById(R.id.fab).performClick();
        CreateContactActivity pick = CatalogueSteps.next(list);
        AutoCompleteTextView name = pick.findViewById(R.id.name);
        ListView shown = new ListView(pick);
        shown.setAdapter(name.getAdapter());
        // The suggestion adapter is put into a throwaway ListView so the click listener gets a
        // parent to read from. With nothing typed, position 0 is Asha Traders.
        name.getOnItemClickListener().onItemClick(shown, null, 0, 0);
        assertEquals("Asha Traders", name.getText().toString());
        name.setText("Bala");
        // After "Bala" is typed, position 0 is Bala Stores. Picking it replaces the earlier Asha
        // pick and fills in Bala's phone.
        name.getOnItemClickListener().onItemClick(shown, null, 0, 0);
        assertEquals("Bala Stores", name.getText().toString());
        assertEquals("+91-9000000001", ((TextView) pick.findViewById(R.id.telephone)).getText().toString());
        ((TextView) pick.findViewById(R.id.city)).setText("Satara");
        pick.findViewById(R.id.button_ok).performClick();
        // Only the last picked customer is saved: Asha keeps Pune, and Bala's Nashik becomes
        // Satara.
        assertEquals("Pune", CustomerStore.getInstance(app).findByName("Asha Traders").getCity());
        assertEquals("Satara", CustomerStore.getInstance(app).findByName("Bala Stores").getCity());

        // sales make an invoice (the wizard's type 1), estimate an estimate (type 2)
        int[] options = {R.id.sales, R.id.estimate};
        // row is still the Bala row from the searched layout. The token is compared with bala,
        // which was read before the Satara save.
        for (int i = 0; i < options.length; i++) {
            row.findViewById(R.id.customerOptions).performClick();
            ShadowAlertDialog.getLatestDialog().findViewById(options[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass reads only the
            // intent its own option click started.
            Intent bill = shadowOf(list).getNextStartedActivity();
            assertEquals(GenerateBillActivity.class.getName(), bill.getComponent().getClassName());
            assertEquals(i + 1, bill.getIntExtra("type", 0));
            assertEquals(bala.getToken(), bill.getStringExtra("customertoken"));
        }
    }

    @Test
    public void exportAndImportCustomersCsv() throws Exception {
        signIn();
        // The second address line is null, and the export writes it as an empty column.
        CustomerStore.getInstance(app).saveCustomer(new Customer("T1", "+91-9845012345", "Asha Traders",
                "12 Market Road", null, "Pune", "Maharashtra", "411001", "asha@example.com", "wholesale", "27AAPFU0939F1ZV", "27", 0));
        ViewContactActivity list = CatalogueSteps.openFromHome(R.id.management_grid, 0);
        shadowOf(list).clickMenuItem(R.id.export_contacts_option);
        // The export asks for a CREATE_DOCUMENT target. savedDocument answers it with a temp file
        // and polls until that file has content.
        File csv = CatalogueSteps.savedDocument(list);
        String exported = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // The mobile number is written as ="..." so a spreadsheet keeps the leading plus. The
        // columns follow the header, with the state code before the email.
        assertEquals("Name,Mobile,Address Line 1,Address Line 2,City,State,PIN,State Code,Email,TAGs,GSTIN\n"
                + "Asha Traders,=\"+91-9845012345\",12 Market Road,,Pune,Maharashtra,411001,27,asha@example.com,wholesale,27AAPFU0939F1ZV\n", exported);

        // Behind the plan check: the free plan's import offers the subscription.
        CatalogueSteps.freePlan(app);
        shadowOf(list).clickMenuItem(R.id.import_contacts_option);
        // On the free plan the import screen still starts, but it shows the subscription offer,
        // and declining the offer finishes that screen.
        CatalogueSteps.declineOffer(CatalogueSteps.next(list), R.string.subscription_offer_message);

        CatalogueSteps.paidPlan(app);
        // Two rows are appended: Bala with a ten-digit phone, and a row with no name and phone
        // 9000000002.
        Files.write(csv.toPath(), (exported + "Bala Stores,9000000001,,,Nashik,,,,,,\n,9000000002,,,,,,,,,\n")
                .getBytes(StandardCharsets.UTF_8));
        shadowOf(list).clickMenuItem(R.id.import_contacts_option);
        ImportContactsActivity screen = CatalogueSteps.next(list);
        screen.findViewById(R.id.btn_import).performClick();
        CatalogueSteps.answer(screen, Intent.ACTION_GET_CONTENT, Uri.fromFile(csv));
        // Asha is already stored: the conflict dialog asks, and "update" keeps one Asha.
        AlertDialog conflict = CatalogueSteps.waitForDialog(d -> d.findViewById(R.id.update) != null);
        conflict.findViewById(R.id.update).performClick();
        // The result dialog is the next showing dialog that has no update button and is not the
        // conflict dialog, which getLatestDialog may still return.
        AlertDialog result = CatalogueSteps.waitForDialog(d -> d.findViewById(R.id.update) == null && d != conflict);
        assertEquals(screen.getString(R.string.customer_imported, 1, 1, 1), shadowOf(result).getMessage().toString());
        assertEquals(2, CustomerStore.getInstance(app).getPendingCustomers().size());
        Customer asha = CustomerStore.getInstance(app).findByName("Asha Traders");
        // Asha keeps token T1 and every stored field, so the update changed the existing record
        // instead of adding a second Asha.
        assertEquals("T1", asha.getToken());
        assertEquals("27", asha.getStateCode());
        assertEquals("asha@example.com", asha.getEmail());
        assertEquals("wholesale", asha.getLabels());
        assertEquals("27AAPFU0939F1ZV", asha.getTin());
        // Bala's ten-digit phone from the CSV is stored with the +91- prefix, like the numbers
        // typed into the form.
        assertNotNull(CustomerStore.getInstance(app).findByTelephone("+91-9000000001"));
    }
}
