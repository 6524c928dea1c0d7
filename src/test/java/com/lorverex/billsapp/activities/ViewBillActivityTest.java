/*
 * Drives the bill screen end to end: a one-line bill for a saved product is shared as a PNG and as
 * a PDF, printed, then edited, copied and deleted. rendered finishes the page load and answers the
 * auto-print question, and shared unwraps the chooser to reach the file left in the cache
 * directory. Bills are read back by id through the repository, so each step is checked against
 * stored data and not only against the screen.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.lorverex.billsapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.model.Bill;
import app.storage.BillRepository;
import app.storage.PreferenceStore;
import stubs.devices.FilePrinter;

/**
 * Native graphics makes bitmaps draw for real, so the shared image holds real PNG bytes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewBillActivityTest extends BillJobTestBase {

    /** Loads the bill page and answers the after-save auto print question with No. */
    private ViewBillActivity rendered(ViewBillActivity view) {
        // The load is finished first, so the newest dialog read next is the auto-print question.
        WebView page = (WebView) view(view, R.id.view_bill_content);
        web(view, R.id.view_bill_content).finishLoad(page);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the No button posted before the caller goes on.
        ShadowLooper.idleMainLooper();
        return view;
    }

    /** The file a share intent (inside the chooser) hands on. */
    private File shared(ViewBillActivity view, String type) {
        // The send intent rides inside the chooser as EXTRA_INTENT.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the URI's last segment is used, so the shared file is expected directly in the
        // cache directory.
        return new File(view.getCacheDir(), uri.getLastPathSegment());
    }

    @Test
    public void viewShareAndPrintABill() throws Exception {
        // 40.0 is the rate used: two units come to 2 × 40 = 80.
        saveProduct("Sugar", 40.0, 35.0, null);
        ViewBillActivity view = rendered(quickBill(0, "Asha", 2));
        assertEquals("General", view.getTitle().toString());

        click(view, R.id.fab_share_image);
        File png = shared(view, "image/png");
        assertTrue(new String(Files.readAllBytes(png.toPath()), StandardCharsets.ISO_8859_1).startsWith("\u0089PNG"));

        // With share-as-PDF on, the print options button shares a PDF instead of an image.
        PreferenceStore.getInstance(app).putBoolean(app.getString(R.string.preference_share_as_pdf), true);
        click(view, R.id.fab_print_options);
        File pdf = shared(view, "application/pdf");
        String pdfText = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // Checks the PDF 1.4 header, a /Count 2 entry and the end-of-file marker with its newline.
        assertTrue(pdfText.startsWith("%PDF-1.4") && pdfText.contains("/Count 2") && pdfText.endsWith("%%EOF\n"));

        // the free plan may not print
        click(view, R.id.fab_printer);
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.text_print_now);
        assertEquals(app.getString(R.string.premium_feature), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // a paid plan (set by the test) prints the receipt from the preview, once the screen is reopened
        PreferenceStore.getInstance(app).putInt(app.getString(R.string.key_internal_value), 2001);
        // The printer writes into this temp file, named through FilePrinter's system property.
        File printer = File.createTempFile("printer", ".bin");
        System.setProperty(FilePrinter.FILE_SETTING, printer.getPath());
        try {
            // Rebuilt from the same intent, so the same bill is shown after the plan value
            // changed.
            view = Robolectric.buildActivity(ViewBillActivity.class, view.getIntent()).setup().get();
            click(view, R.id.fab_printer);
            click(ShadowAlertDialog.getLatestAlertDialog(), R.id.text_print_preview);
            PrintPreview preview = follow(view, PrintPreview.class);
            assertTrue(((TextView) view(preview, R.id.print_preview_text)).getText().toString().contains("Sugar"));
            click(preview, R.id.print_preview_print);
            assertTrue(new String(Files.readAllBytes(printer.toPath()), StandardCharsets.UTF_8).contains("Sugar"));
        } finally {
            // Cleared in finally so later tests never print into this file, even after a failed
            // assertion.
            System.clearProperty(FilePrinter.FILE_SETTING);
        }
    }

    private Bill bill(String id) {
        // The delete step expects null here once the bill is removed.
        return BillRepository.getInstance(app).getBillById(id, false);
    }

    /** In a shop's own time zone (stored dates are GMT). */
    @Test
    public void editCopyAndDeleteABill() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Kolkata is 5:30 ahead of GMT, so local and stored dates can fall on different days.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            editCopyAndDelete();
        } finally {
            // Restored in finally so later tests keep the JVM's own zone.
            java.util.TimeZone.setDefault(zone);
        }
    }

    private void editCopyAndDelete() {
        saveProduct("Sugar", 40.0, 35.0, null);
        ViewBillActivity view = quickBill(0, "Asha", 2);
        assertEquals(80.0, bill("1").getAmountValue(), 1e-9);

        // edit: one more unit of the line, the same bill updated
        click(view, R.id.button_more);
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.text_edit);
        GenerateBillActivity edit = follow(view, GenerateBillActivity.class);
        click(edit, R.id.nextButton);
        ((android.view.ViewGroup) view(edit, R.id.list)).getChildAt(0).performClick();
        AddItemActivity item = follow(edit, AddItemActivity.class);
        type(item, R.id.qtyInput, "3");
        click(item, R.id.doneBtn);
        // Hands the item screen's result back to the wizard as if it had finished.
        returnResult(edit, item);
        click(edit, R.id.nextButton);
        click(edit, R.id.nextButton);
        click(edit, R.id.nextButton);
        view = follow(edit, ViewBillActivity.class);
        assertEquals(120.0, bill("1").getAmountValue(), 1e-9);
        // The edit updates bill "1" in place: amount 120, number still 0001.
        assertEquals("0001", bill("1").getBillNumber());

        // copy: a new bill with the next number
        click(view, R.id.fab_edit_invoice);
        GenerateBillActivity copy = follow(view, GenerateBillActivity.class);
        type(copy, R.id.name_input, "Asha");
        click(copy, R.id.nextButton);
        click(copy, R.id.nextButton);
        click(copy, R.id.nextButton);
        // the copy keeps the old due date, before its own date, until a new one is picked
        assertEquals("Due date can't be before bill date", ShadowToast.getTextOfLatestToast());
        // Accepting the picker's preset date clears the error; two more taps finish the wizard.
        click(copy, R.id.due_date_field);
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(copy, R.id.nextButton);
        click(copy, R.id.nextButton);
        ViewBillActivity copied = follow(copy, ViewBillActivity.class);
        // The copy keeps quantity 3, so it is also 120, stored as id "2" with number 0002.
        assertEquals(120.0, bill("2").getAmountValue(), 1e-9);
        assertEquals("0002", bill("2").getBillNumber());

        // delete the copy
        click(copied, R.id.button_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // On this confirmation the delete action sits on the negative button.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(bill("2"));
        assertEquals(true, copied.isFinishing());
    }
}
