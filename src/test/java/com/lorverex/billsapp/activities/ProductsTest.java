/*
 * Drives the product screens end to end against the inherited test server, after signIn.
 * ItemListActivity rows open an action dialog (chooseAction), and AddProductActivity validates its
 * fields and saves to ItemStore. AlertActivity's message buttons add a product and its stock,
 * ImportProductsActivity writes a CSV template and reads it back, and BarcodeScanActivity reads a
 * PNG through the ImageFileCamera system property. CatalogueSteps moves between activities: next
 * runs the activity the given one started, and resume brings a list back. noCamera clears the
 * property after each test so no later test sees the picture.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.dialogs.TaxEntryFragment;
import app.model.Bill;
import app.model.BillSyncError;
import app.model.LineItem2;
import app.model.Message2;
import app.storage.BillRepository;
import app.storage.MessageStore;
import app.storage.SyncErrorDao;
import app.storage.CategoryStore;
import app.storage.ItemStore;
import app.storage.ProductImageStore;
import app.sync.CategorySync;
import stubs.devices.ImageFileCamera;
import testing.AppTestBase;

/** Products: the list's actions, add, edit and delete, images, the CSV template import, a scanned barcode. */
public class ProductsTest extends AppTestBase {

    @After
    public void noCamera() {
        // Runs after every test, so the picture path set by the scan test does not carry over.
        System.clearProperty(ImageFileCamera.IMAGE_SETTING);
    }

    /** Picks SGST and CGST on the tax dialog's entry page and saves. */
    static void pickGst(DialogFragment taxes, String each) {
        // The tax dialog keeps its pages as child fragments; only the TaxEntryFragment page gets
        // the SGST and CGST rates.
        for (Fragment page : taxes.getChildFragmentManager().getFragments()) {
            if (page instanceof TaxEntryFragment) {
                ((TextView) page.getView().findViewById(R.id.sgst_input)).setText(each);
                ((TextView) page.getView().findViewById(R.id.cgst_input)).setText(each);
            }
        }
        // Save is a button of the dialog itself, not of the page.
        taxes.getView().findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an action (0 edit, 1 stock, 2 delete) for a row of the product list. */
    static void chooseAction(ItemListActivity list, int row, int action) {
        ListView rows = list.findViewById(R.id.item_list);
        // Tapping a row opens an appcompat AlertDialog of actions, whose list is clicked by
        // position with null views.
        rows.performItemClick(null, row, row);
        androidx.appcompat.app.AlertDialog actions = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, action, action);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addEditAndDeleteAProduct() throws Exception {
        signIn();
        // A category is created on the test server and synced down, so the category picker has a
        // row to choose.
        int beverages = server.addCategory(TOKEN, "Beverages", 0);
        new CategorySync(app).syncCategories();
        // Item 1 of the home management grid opens the product list.
        ItemListActivity list = CatalogueSteps.openFromHome(R.id.management_grid, 1);
        list.findViewById(R.id.item_add).performClick();
        AddProductActivity form = CatalogueSteps.next(list);
        // Saving an empty form puts the error on the name field first.
        form.findViewById(R.id.product_save).performClick();
        assertEquals("Enter the product name", ((TextView) form.findViewById(R.id.product_name)).getError());

        type(form, R.id.product_name, "Masala Tea");
        type(form, R.id.product_rate, "120");
        type(form, R.id.product_purchase_rate, "90");
        type(form, R.id.product_hsn, "0902");
        type(form, R.id.product_barcode, "8901234567890");
        android.widget.AutoCompleteTextView unit = form.findViewById(R.id.product_unit);
        // Typing "K" makes the unit field suggest units; waitFor polls until the first suggestion
        // is "Kg", and then the full unit is typed.
        unit.setText("K");
        CatalogueSteps.waitFor(() -> unit.getAdapter().getCount() > 0 && "Kg".equals(unit.getAdapter().getItem(0)));
        unit.setText("Kg");
        form.findViewById(R.id.product_taxes).performClick();
        // 2.5% each for SGST and CGST gives "2 tax(es)"; at rate 120 the taxed amount is 120 ×
        // 1.05 = 126.
        pickGst(dialog(form, "taxes"), "2.5");
        assertEquals("2 tax(es)", ((TextView) form.findViewById(R.id.product_taxes_text)).getText().toString());
        form.findViewById(R.id.product_category).performClick();
        DialogFragment categories = dialog(form, "category");
        ListView nodes = categories.getView().findViewById(R.id.nodes);
        // Clicking the row inside the first node sets the field to the synced category's stored
        // path.
        nodes.getAdapter().getView(0, null, nodes).findViewById(R.id.row).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CategoryStore.getInstance(app).getPath(beverages), ((TextView) form.findViewById(R.id.product_category)).getText().toString());
        // "12O" ends in a letter O, so the rate is refused with "Enter a number" and the form
        // stays open.
        type(form, R.id.product_rate, "12O");
        form.findViewById(R.id.product_save).performClick();
        assertEquals("Enter a number", ((TextView) form.findViewById(R.id.product_rate)).getError());
        assertTrue(!form.isFinishing());
        type(form, R.id.product_rate, "120");
        form.findViewById(R.id.product_save).performClick();
        assertTrue(form.isFinishing());

        LineItem2 tea = ItemStore.getInstance(app).getItemByName("Masala Tea");
        assertEquals(120, tea.getRate(), 1e-9);
        assertEquals(90, tea.getPurchasePrice(), 1e-9);
        assertEquals("Kg", tea.getUnit());
        assertEquals("0902", tea.getHsn());
        assertEquals("8901234567890", tea.getBarcode());
        // No code was typed; the first product gets "001" on save.
        assertEquals("001", tea.getItemCode());
        assertEquals(beverages, tea.getCategoryId());
        assertEquals(2, tea.getTax().length());
        assertEquals(126, tea.getRateTaxedAmount(), 1e-9);
        // resume brings the list back so it shows the saved product's row.
        CatalogueSteps.resume(list);
        assertEquals(1, ((ListView) list.findViewById(R.id.item_list)).getAdapter().getCount());

        // A second product may not take the name or the barcode of the first.
        list.findViewById(R.id.item_add).performClick();
        AddProductActivity second = CatalogueSteps.next(list);
        type(second, R.id.product_name, "Masala Tea");
        second.findViewById(R.id.product_save).performClick();
        // The name is checked before the barcode: the duplicate name fails first, and with a new
        // name the shared barcode fails.
        assertEquals("A product with this name exists", ((TextView) second.findViewById(R.id.product_name)).getError());
        type(second, R.id.product_name, "Ginger Tea");
        type(second, R.id.product_barcode, "8901234567890");
        second.findViewById(R.id.product_save).performClick();
        assertEquals("Another product has this barcode", ((TextView) second.findViewById(R.id.product_barcode)).getError());
        assertFalse(second.isFinishing());

        // Action 0 on row 0 opens the form filled from the stored product; changing the rate to
        // 130 keeps its taxes and category.
        chooseAction(list, 0, 0);
        AddProductActivity edit = CatalogueSteps.next(list);
        assertEquals("Masala Tea", ((TextView) edit.findViewById(R.id.product_name)).getText().toString());
        type(edit, R.id.product_rate, "130");
        edit.findViewById(R.id.product_save).performClick();
        tea = ItemStore.getInstance(app).getItemByName("Masala Tea");
        assertEquals(130, tea.getRate(), 1e-9);
        assertEquals(2, tea.getTax().length());
        assertEquals(beverages, tea.getCategoryId());
        CatalogueSteps.resume(list);

        chooseAction(list, 0, 1);
        // Action 1 only starts StockEntryActivity, read here from the shadow's queue of started
        // activities.
        assertEquals(StockEntryActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        chooseAction(list, 0, 2);
        // Action 2 deletes at once: the product leaves the active items and the list has no rows.
        assertTrue(ItemStore.getInstance(app).getActiveItems().isEmpty());
        assertEquals(0, ((ListView) list.findViewById(R.id.item_list)).getAdapter().getCount());
    }

    /** A bill the backend refused for a product it lacks: the message's actions add that product, then its stock. */
    @Test
    public void messageActionsAddTheMissingProductAndItsStock() throws Exception {
        signIn();
        // The bill has one line with item token P9, named Lemon Tea, at rate 40. The sync error
        // names producttoken P9, and the message carries two actions, Add Product (4) and Add
        // Stock (3), tied to the bill by its id.
        String details = new org.json.JSONObject().put("items", new JSONArray().put(new org.json.JSONObject()
                .put("itemtoken", "P9").put("name", "Lemon Tea").put("qty", 1).put("rate", 40))).toString();
        String billId = BillRepository.getInstance(app).saveBill(new Bill(null, null, "2030-01-01 10:00:00", "40", null, "1",
                details, null, "7", null, "0", "0", null, null, null, "g7", null, null, true, null, null, null), false);
        SyncErrorDao.getInstance(app).saveSyncError(new BillSyncError("generatebill6",
                "{\"error\":{\"producttoken\":\"P9\"}}", billId, "1014", "2030-01-01 10:00:00"));
        String actions = "[{\"LABEL\":\"Add Product\",\"ACTION\":4},{\"LABEL\":\"Add Stock\",\"ACTION\":3}]";
        MessageStore.getInstance(app).saveMessage(new Message2("M1", "Bill 7 failed", "[]", "2030-01-01 10:00:00",
                "2030-01-01 10:00:00", actions, "2", "2", billId, null));

        AlertActivity alerts = CatalogueSteps.start(AlertActivity.class, new Intent(app, AlertActivity.class));
        RecyclerView rows = alerts.findViewById(R.id.recyclerView);
        // The RecyclerView is laid out so that child 0 exists; its btn_container holds the buttons
        // in the order of the actions JSON.
        CatalogueSteps.layout(rows);
        android.view.ViewGroup buttons = rows.getChildAt(0).findViewById(R.id.btn_container);
        buttons.getChildAt(0).performClick();
        AddProductActivity form = CatalogueSteps.next(alerts);
        // The form is prefilled from the bill line, and saving stores a product under token P9 at
        // rate 40.
        assertEquals("Lemon Tea", ((TextView) form.findViewById(R.id.product_name)).getText().toString());
        assertEquals("001", ((TextView) form.findViewById(R.id.product_code)).getText().toString());
        form.findViewById(R.id.product_save).performClick();
        assertEquals(40, ItemStore.getInstance(app).getItemByToken("P9").getRate(), 1e-9);

        // The second button opens stock entry titled with the new product's name.
        buttons.getChildAt(1).performClick();
        StockEntryActivity stock = CatalogueSteps.next(alerts);
        assertFalse(stock.isFinishing());
        assertEquals("Lemon Tea", stock.getTitle().toString());
    }

    @Test
    public void importProductsFromTheCsvTemplate() throws Exception {
        signIn();
        // On the free plan the import screen offers an upgrade with the trial_restriction text,
        // which is declined; on the paid plan it opens.
        CatalogueSteps.freePlan(app);
        Intent start = new Intent(app, ImportProductsActivity.class);
        CatalogueSteps.declineOffer(CatalogueSteps.start(ImportProductsActivity.class, start), R.string.trial_restriction);

        CatalogueSteps.paidPlan(app);
        ImportProductsActivity screen = CatalogueSteps.start(ImportProductsActivity.class, start);
        type(screen, R.id.tax_headers_input, "SGST");
        screen.findViewById(R.id.export_btn).performClick();
        // One tax header is refused with tax_headers_requirement for 2.
        assertEquals(screen.getString(R.string.tax_headers_requirement, 2), ((TextView) screen.findViewById(R.id.tax_headers_input)).getError());
        type(screen, R.id.tax_headers_input, "SGST CGST");
        screen.findViewById(R.id.export_btn).performClick();
        File csv = CatalogueSteps.savedDocument(screen);
        String template = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // Each typed tax name becomes an "Excl(%)" column twice, once after the sale discount and
        // once after the purchase discount.
        assertEquals("Item Code,Name,Desc,Barcode,Unit,Sale Rate,Sale Discount Percent,SGST Excl(%),CGST Excl(%),"
                + "Purchase Rate,Purchase Discount Percent,SGST Excl(%),CGST Excl(%),HSN/SAC,Service(Y/N),Published(Y/N)\n", template);

        // Three rows are added: Green Tea, a Delivery row marked as a service and not published,
        // and a row with neither code nor name.
        Files.write(csv.toPath(), (template + "101,Green Tea,Loose leaf,8901000000011,Box,250,0,6,6,180,0,6,6,0902,N,Y\n"
                + "102,Delivery,,,,40,0,0,0,0,0,0,0,9968,Y,N\n"
                + ",,no name,,,1,0,0,0,0,0,0,0,,N,N\n").getBytes(StandardCharsets.UTF_8));
        // Green Tea is stored beforehand (rate 200, purchase 150), so the import meets an existing
        // product; its token is kept for comparison.
        String kept = StockTest.saveProduct(app, "Green Tea", 200, 150).getToken();
        screen.findViewById(R.id.import_btn).performClick();
        // The picker's ACTION_GET_CONTENT request is answered with the CSV file's uri.
        CatalogueSteps.answer(screen, Intent.ACTION_GET_CONTENT, Uri.fromFile(csv));
        // Green Tea is stored already: replacing it keeps its token.
        CatalogueSteps.waitForDialog(d -> d.findViewById(R.id.yes_btn) != null).findViewById(R.id.yes_btn).performClick();
        AlertDialog result = CatalogueSteps.waitForDialog(d -> screen.getString(R.string.result).equals(shadowOf(d).getTitle().toString()));
        // The result dialog reports the counts 1, 1 and 1.
        assertEquals(screen.getString(R.string.import_result, 1, 1, 1), shadowOf(result).getMessage().toString());

        LineItem2 tea = ItemStore.getInstance(app).getItemByName("Green Tea");
        assertEquals(kept, tea.getToken());
        assertEquals("101", tea.getItemCode());
        assertEquals("Loose leaf", tea.getDescription());
        assertEquals("8901000000011", tea.getBarcode());
        assertEquals("Box", tea.getUnit());
        assertEquals(250, tea.getRate(), 1e-9);
        assertEquals(180, tea.getPurchasePrice(), 1e-9);
        // 250 with 6% SGST and 6% CGST gives 250 + 15 + 15 = 280.
        assertEquals(280, tea.getRateTaxedAmount(), 1e-9);
        assertEquals("0902", tea.getHsn());
        assertTrue(tea.isPublished());
        assertFalse(tea.isService());
        assertTrue(ItemStore.getInstance(app).getItemByName("Delivery").isService());
    }

    /**
     * Runs in native graphics mode, so the PNG decodes to real pixels for the scanner.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanABarcodeIntoAProductAndAddItsPicture() throws Exception {
        signIn();
        // A picture is drawn from the digits; the camera stub reads its path from a system
        // property, and CAMERA is granted so the scanner can open it.
        File png = PosInvoicingActivityTest.barcodePicture("4006381333931");
        System.setProperty(ImageFileCamera.IMAGE_SETTING, png.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        ItemListActivity list = CatalogueSteps.openFromHome(R.id.management_grid, 1);
        list.findViewById(R.id.item_add).performClick();
        AddProductActivity form = CatalogueSteps.next(list);
        type(form, R.id.product_name, "Notebook");
        form.findViewById(R.id.product_barcode_scan).performClick();
        // The scan request is taken from the form's queue of started-for-result activities, run as
        // BarcodeScanActivity, and its result handed back through receiveResult.
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        BarcodeScanActivity scanner = CatalogueSteps.start(BarcodeScanActivity.class, request);
        // The scanner finishes itself once it has read a code.
        CatalogueSteps.waitFor(scanner::isFinishing);
        shadowOf(form).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("4006381333931", ((TextView) form.findViewById(R.id.product_barcode)).getText().toString());
        form.findViewById(R.id.product_save).performClick();
        String token = ItemStore.getInstance(app).getItemByBarcode("4006381333931").getToken();

        // The product's picture, picked from the gallery on the image screen the system starts.
        ViewProductImage images = CatalogueSteps.start(ViewProductImage.class,
                new Intent(app, ViewProductImage.class).putExtra("product_token", token));
        // The image screen opens a source dialog; the gallery choice sends ACTION_CHOOSER, which
        // is answered with the same PNG.
        AlertDialog source = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        source.findViewById(R.id.from_gallery).performClick();
        CatalogueSteps.answer(images, Intent.ACTION_CHOOSER, Uri.fromFile(png));
        assertEquals(1, ProductImageStore.getInstance(app).getByName(token).size());
        assertTrue(images.isFinishing());
        // No toast means no error message was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
