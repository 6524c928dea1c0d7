/*
 * Tests the point-of-sale screen from the bill grid. Device stubs are steered through system
 * properties: ImageFileCamera shows the image file it is pointed to, and FilePrinter writes
 * receipts to a file. The @After method clears both properties so that no later test inherits
 * them. The tests cover a tax counted once, a charges dialog that survives the screen being
 * recreated, and a full sale with search, camera scanning, line edits, discount, charges,
 * rounding, payment, saving and printing.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lorverex.billsapp.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.model.Bill;
import app.storage.BillRepository;
import app.storage.PreferenceStore;
import stubs.devices.FilePrinter;
import stubs.devices.ImageFileCamera;

/**
 * Native graphics give Bitmap real pixels, so the drawn barcode can be saved as a PNG and read
 * back by the camera stub.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosInvoicingActivityTest extends BillJobTestBase {

    @After
    public void noDevices() {
        System.clearProperty(ImageFileCamera.IMAGE_SETTING);
        System.clearProperty(FilePrinter.FILE_SETTING);
    }

    /** A picture of an EAN-13 barcode for the camera stand-in to show. */
    static File barcodePicture(String code) throws Exception {
        // EAN-13 is encoded into a 400×160 matrix whose true cells are dark modules, and each cell
        // is painted as one black or white pixel.
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 400, 160);
        Bitmap image = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The PNG goes to a temp file whose path is handed to the camera stub through its system
        // property.
        File png = File.createTempFile("camera", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private PosInvoicingActivity openPos() {
        // Entry 5 of the bill grid opens the point-of-sale screen, and the first node of the
        // category dialog is chosen before any item is added.
        PosInvoicingActivity pos = openFromBillGrid(5, PosInvoicingActivity.class);
        click(pos, R.id.order_category_input);
        pick(dialog(pos, "category"), R.id.nodes, 0);
        return pos;
    }

    private static void search(PosInvoicingActivity pos, String text, int lines) throws Exception {
        type(pos, R.id.barcodeInputBox, text);
        // The cart fills in asynchronously, so the helper polls until it holds exactly the
        // expected number of lines.
        BillPaymentsTest.waitFor(() -> ((ListView) view(pos, R.id.shopping_cart_list)).getAdapter().getCount() == lines);
    }

    private static void payAll(PosInvoicingActivity pos) {
        // The payments dialog is accepted as it opens, with no amount typed.
        click(pos, R.id.paynow_btn);
        click(dialog(pos, "payments"), R.id.payment_done_btn);
    }

    /** An added (exclusive) tax of 5 % on a 100.00 cart shows once in the tax summary. */
    @Test
    public void addedTaxIsCountedOnce() throws Exception {
        saveProduct("Tea", 100.0, 80.0, "4006381333931");
        PosInvoicingActivity pos = openPos();
        search(pos, "4006381333931", 1);
        ((Switch) view(pos, R.id.applyTaxSwitchInv)).setChecked(true);
        // Turning the tax switch on opens the tax dialog, where a 5 % IGST is entered.
        DialogFragment tax = dialog(pos, "tax_pager");
        type(tax, R.id.igst_input, "5");
        click(tax, R.id.btn_save);
        // 5 % of the 100.00 cart is 5.00, so a tax counted twice would show 10.00.
        assertEquals(pos.getString(R.string.label_additional_taxes_amount, "5.00"),
                ((TextView) view(pos, R.id.tv_additional_asd_amount)).getText().toString());
    }

    /**
     * A charges dialog left open while the screen is recreated (turned) reports to the screen it is
     * restored into. The first turn shows it again with a second one over it (the restored switch
     * opens one); that one is cancelled, which turns the switch off, so the second turn opens none.
     */
    @Test
    public void chargesDialogOpenWhileTurningReachesTheNewScreen() {
        // The intent that grid entry 5 starts is sent through a Parcel, as the system would send
        // it, so that recreation restores the screen from real saved state.
        ActivityController<PosInvoicingActivity> screen = Robolectric.buildActivity(PosInvoicingActivity.class,
                parcelled(shadowOf(home(R.id.bill_grid, 5)).getNextStartedActivity())).setup();
        ((Switch) view(screen.get(), R.id.add_charges)).setChecked(true);
        dialog(screen.get(), "additional_charges");
        click(dialog(screen.recreate().get(), "additional_charges"), R.id.btnCancel);
        // After the second recreation, the dialog left open is the one filled in, and saving it
        // must update the new screen's label to 5.00.
        PosInvoicingActivity pos = screen.recreate().get();
        DialogFragment charges = dialog(pos, "additional_charges");
        type(charges, R.id.txtName, "Packing");
        type(charges, R.id.txtValue, "5");
        click(charges, R.id.btnSave);
        assertEquals(pos.getString(R.string.label_additional_charges_amount, "5.00"),
                ((TextView) view(pos, R.id.tv_additional_charges_price)).getText().toString());
    }

    @Test
    public void sellAtThePointOfSale() throws Exception {
        saveProduct("Sugar", 40.0, 35.0, "8901234567897");
        saveProduct("Tea", 100.0, 80.0, "4006381333931");
        PosInvoicingActivity pos = openPos();

        // by search, then by the camera
        search(pos, "8901234567897", 1);
        // The camera permission is granted beforehand, so the toggle starts scanning at once
        // instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera stub is pointed at a picture of Tea's barcode, so scanning adds Tea as a
        // second cart line.
        System.setProperty(ImageFileCamera.IMAGE_SETTING, barcodePicture("4006381333931").getPath());
        click(pos, R.id.barcodeToggleBtn);
        // The screen is copied to an effectively final local so that the polling lambda can use
        // it, because pos is assigned again further down.
        PosInvoicingActivity scanning = pos;
        BillPaymentsTest.waitFor(() -> ((ListView) view(scanning, R.id.shopping_cart_list)).getAdapter().getCount() == 2);
        // A second tap on the toggle stops the scanning.
        click(pos, R.id.barcodeToggleBtn);

        // 3 sugar, 2.50 off, 5 packing, round off: 120 + 100 - 2.50 + 5 = 222.50 -> 223.00
        ((ListView) view(pos, R.id.shopping_cart_list)).getChildAt(0).performClick();
        // Tapping the first cart line, Sugar, opens its line dialog; a quantity of 3 makes it 3 ×
        // 40.00 = 120.00.
        DialogFragment line = dialog(pos, "item_select");
        type(line, R.id.editTextQuantity, "3");
        click(line, R.id.buttonSave);
        ((Switch) view(pos, R.id.applyDiscountSwitchInv)).setChecked(true);
        DialogFragment discount = dialog(pos, "discount");
        type(discount, R.id.txtDiscountValue, "2.5");
        // The amount option is chosen so that 2.5 is taken as 2.50 off, not as a percentage.
        click(discount, R.id.rbAmount);
        click(discount, R.id.btnSave);
        ((Switch) view(pos, R.id.add_charges)).setChecked(true);
        DialogFragment charges = dialog(pos, "additional_charges");
        type(charges, R.id.txtName, "Packing");
        type(charges, R.id.txtValue, "5");
        click(charges, R.id.btnSave);
        ((Switch) view(pos, R.id.switchRoundDown)).setChecked(true);
        click(dialog(pos, "roundup"), R.id.button_done);
        assertEquals("₹223.00", ((TextView) view(pos, R.id.grand_total)).getText().toString());
        // There are two lines, Sugar and Tea, and 3 + 1 = 4 units.
        assertEquals("2.00 items", ((TextView) view(pos, R.id.number_ofitems)).getText().toString());
        assertEquals("Qty 4.00", ((TextView) view(pos, R.id.unit_quantity)).getText().toString());
        payAll(pos);

        // save and print: saved with a credit, printing needs a paid plan
        click(pos, R.id.save_and_print_button);
        // The sale is the first bill saved, and its status "3" matches the invoice paid in full by
        // payAll.
        Bill bill = BillRepository.getInstance(app).getBillById("1", false);
        assertEquals(223.0, bill.getAmountValue(), 1e-9);
        assertEquals("3", bill.getStatus());
        assertEquals(4, new app.autosave.AdsManager(app).getRemainingCredits());
        // Without a paid plan, choosing print opens the premium-required dialog instead of
        // printing.
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.select_print);
        assertEquals(app.getString(R.string.header_premium_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // on a paid plan (set by the test) the receipt goes to the printer
        PreferenceStore.getInstance(app).putInt(app.getString(R.string.key_internal_value), 2001);
        File printer = File.createTempFile("printer", ".bin");
        // The printer stub writes the receipt's bytes to this temp file.
        System.setProperty(FilePrinter.FILE_SETTING, printer.getPath());
        // A new sale of one Tea is rung up, this time on the paid plan.
        pos = openPos();
        search(pos, "4006381333931", 1);
        payAll(pos);
        click(pos, R.id.save_and_print_button);
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.select_print);
        // The receipt file is read as UTF-8 text and must name the item sold.
        assertTrue(new String(Files.readAllBytes(printer.toPath()), StandardCharsets.UTF_8).contains("Tea"));
    }
}
