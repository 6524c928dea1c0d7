/*
 * Robolectric tests for the settings screen of a signed-in free-plan shop. Each test opens
 * settings from the home grid, clicks a preference or fills the dialog it shows, and saves. It
 * then checks the toast, the stored preference, the reopened screen or the next bill. nextBill and
 * shown from the base class make the bill and return what its page received. Settings persist in
 * the app's preferences and files, so each test saves its choices before it makes the bill that
 * should carry them.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.model.Bill;
import app.storage.PreferenceStore;
import app.util.AppUtils;

/** Settings: each dialog's choice is stored and used on the next bill. */
public class SettingsActivityTest extends ShopSettingsTestBase {

    /**
     * Four dialogs are saved in turn, and then one bill must carry all four choices.
     */
    @Test
    public void titleCurrencyRemarksAndDueDaysGoOnTheNextBill() throws Exception {
        SettingsActivity settings = openSettings();

        View titles = dialogOf(settings, "title", "invoice_title");
        Spinner first = titles.findViewById(R.id.spinner1);
        select(first, "Custom");
        ShadowLooper.idleMainLooper();
        // Choosing "Custom" opens a second prompt dialog. Idling the looper first lets it appear,
        // so getLatestDialog returns the prompt and not the title dialog.
        AlertDialog custom = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(custom).getView()).setText("Service Bill");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The title dialog is saved only after the prompt has filled in the custom text.
        click(titles, R.id.btnSave);

        View currency = dialogOf(settings, "set_currency", "select_currency");
        type(currency, R.id.symbol, "Rs.");
        click(currency, R.id.btn_save);

        View remarks = dialogOf(settings, "remarks", "remarks");
        type(remarks, R.id.edittext_text, "Goods once sold are not taken back");
        click(remarks, R.id.button_save);
        assertEquals(settings.getString(R.string.msg_remarks_saved), ShadowToast.getTextOfLatestToast());

        View due = dialogOf(settings, "set_due_days", "select_due_date");
        // Switching to the days mode and saving with an empty count is refused with a field error.
        // The count of 10 is typed only after that.
        click(due, R.id.tax_type_days);
        click(due, R.id.button_save);
        assertEquals("Please enter number of days", ((EditText) due.findViewById(R.id.default_days_input)).getError());
        type(due, R.id.default_days_input, "10");
        click(due, R.id.button_save);

        // Remarks reach the bill only when enable_remarks is ticked on the wizard's extras page.
        Bill bill = nextBill(wizard -> click(wizard.getWindow().getDecorView(), R.id.enable_remarks));
        JSONObject details = new JSONObject(bill.getDetails());
        assertEquals("Service Bill", details.getJSONArray("layoutdata").getJSONObject(0).getString("bill_title"));
        assertEquals("Rs.", details.getJSONArray("currency").getJSONObject(0).getString("symbol"));
        assertEquals("Goods once sold are not taken back",
                details.getJSONArray("narration").getJSONObject(0).getString("narration_text"));
        // The expected due date is today plus 10 days. Only the yyyy-MM-dd prefix is compared, so
        // any time part of the stored value is ignored. A bill made on the 5th must be due on the
        // 15th.
        Calendar dueDay = Calendar.getInstance();
        dueDay.add(Calendar.DATE, 10);
        assertTrue(bill.getDueDate(), bill.getDueDate().startsWith(
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dueDay.getTime())));
        // This checks what the bill page was given, not only what was stored.
        assertTrue(shown(bill).contains("\"bill_title\":\"Service Bill\""));
    }

    @Test
    public void everyEntryOpensItsScreen() {
        SettingsActivity settings = openSettings();
        // keys and screens are parallel: the entry at index i must open the screen at index i.
        String[] keys = {"item_list", "profiles", "formats", "tax", "contacts", "backup", "upi", "set_signature", "subscriptions"};
        Class<?>[] screens = {ItemListActivity.class, ViewProfileActivity.class, ViewFormatActivity.class,
                TaxListActivity.class, ViewContactActivity.class, BackupActivity.class, SetPaymentMethodsActivity.class,
                FingerPaintActivity.class, CurrentSubscriptionActivity.class};
        for (int i = 0; i < keys.length; i++) {
            clickPreference(settings, keys[i]);
            Activity screen = follow(settings, screens[i].asSubclass(Activity.class));
            // A content view with children shows the screen inflated its layout. keys[i] is the
            // message, so a failure names the entry.
            assertTrue(keys[i], ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
        }
    }

    @Test
    public void drawnThenPickedSignatureShowsOnTheNextBill() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings, "set_signature");
        FingerPaintActivity paint = follow(settings, FingerPaintActivity.class);
        // The switch is toggled before the canvas is touched.
        click(paint.getWindow().getDecorView(), R.id.signatureSwitch);
        View canvas = paint.findViewById(R.id.drawView);
        // The coordinates come from the action constants. DOWN (0) lands at (10,10), MOVE (2) at
        // (50,20) and UP (1) at (30,15), which makes a short stroke.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + action * 20, 10 + action * 5, 0));
        }
        click(paint.getWindow().getDecorView(), R.id.savePainting);
        assertEquals("Signature saved successfully", ShadowToast.getTextOfLatestToast());
        File signature = new File(app.getFilesDir(), "signature.png");
        // Saving writes signature.png in the app's files directory and closes the paint screen.
        assertTrue(paint.isFinishing() && signature.exists());
        // The bill page points at that file with a cachekey query.
        assertTrue(shown(nextBill(wizard -> { })).contains("/signature.png?cachekey="));

        clickPreference(settings, "set_signature");
        paint = follow(settings, FingerPaintActivity.class);
        // The second pass picks a solid red 40x20 picture instead of drawing. Saving overwrites
        // the same file, so a red centre pixel proves the picked picture replaced the drawing.
        click(paint.getWindow().getDecorView(), R.id.pickImage);
        pickPicture(paint, Color.RED);
        click(paint.getWindow().getDecorView(), R.id.savePainting);
        Bitmap saved = BitmapFactory.decodeFile(signature.getPath());
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }

    @Test
    public void upiDetailsAreCheckedStoredAndPaidThroughOnTheNextBill() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings, "upi");
        SetPaymentMethodsActivity methods = follow(settings, SetPaymentMethodsActivity.class);
        View page = methods.getWindow().getDecorView();
        click(page, R.id.upi_method);
        type(page, R.id.accountName, "Test Shop");
        type(page, R.id.upi_id, "shop@upi");
        click(page, R.id.btn_save_payment_methods);
        // "shop@upi" fails because it does not start with a mobile number. The screen stays open
        // so the value can be corrected.
        assertEquals("Invalid UPI VPA. It should start with mobile number followed by @upi", ShadowToast.getTextOfLatestToast());
        assertFalse(methods.isFinishing());
        type(page, R.id.upi_id, "9876543210@upi");
        click(page, R.id.btn_save_payment_methods);
        assertTrue(methods.isFinishing());

        clickPreference(settings, "upi");
        page = follow(settings, SetPaymentMethodsActivity.class).getWindow().getDecorView();
        // Reopening the screen shows the stored id, so the save persisted.
        assertEquals("9876543210@upi", ((TextView) page.findViewById(R.id.upi_id)).getText().toString());
        // The bill's payment link is built from the stored id, passed as the pa parameter.
        assertTrue(shown(nextBill(wizard -> { })).contains("setUPIPaymentURL('upi://pay?pa=9876543210@upi&pn="));
    }

    /**
     * Missing fields are reported one at a time: account number first, then IFSC.
     */
    @Test
    public void bankAccountNeedsEachFieldAndComesBackAsBankDetails() {
        SettingsActivity settings = openSettings();
        clickPreference(settings, "upi");
        View page = follow(settings, SetPaymentMethodsActivity.class).getWindow().getDecorView();
        click(page, R.id.bank_method);
        type(page, R.id.accountName, "Test Shop");
        click(page, R.id.btn_save_payment_methods);
        assertEquals("Please enter Account Number", ((EditText) page.findViewById(R.id.account_number)).getError());
        type(page, R.id.account_number, "123456789");
        click(page, R.id.btn_save_payment_methods);
        assertEquals("Please enter IFSC", ((EditText) page.findViewById(R.id.ifsc)).getError());
        type(page, R.id.ifsc, "SBIN0001234");
        click(page, R.id.btn_save_payment_methods);
        assertEquals("123456789@SBIN0001234.ifsc.npci",
                PreferenceStore.getInstance(app).getString(settings.getString(R.string.key_upi_id), null));

        clickPreference(settings, "upi");
        page = follow(settings, SetPaymentMethodsActivity.class).getWindow().getDecorView();
        // On reopening, that stored form is shown as bank details, with the IFSC split back into
        // its own field.
        assertEquals(View.VISIBLE, page.findViewById(R.id.bank_layout).getVisibility());
        assertEquals("SBIN0001234", ((TextView) page.findViewById(R.id.ifsc)).getText().toString());
    }

    @Test
    public void regionChoiceSetsCountryLanguageCurrencyAndPayments() {
        SettingsActivity settings = openSettings();
        // While the country is India, the payment preference is listed.
        assertNotNull(preference(settings, "payment"));
        View picker = dialogOf(settings, settings.getString(R.string.pref_language), "regional_dialog");
        Spinner countries = picker.findViewById(R.id.sp_country);
        assertEquals("India", countries.getSelectedItem());
        select(countries, "United States");
        select(picker.findViewById(R.id.sp_language), "Hindi");
        click(picker, R.id.btn_ok);
        assertEquals(settings.getString(R.string.msg_language_restart), ShadowToast.getTextOfLatestToast());
        // The choice is stored at once as country code US and language code hi.
        assertEquals("US", AppUtils.getCountryCode(app, null));
        assertEquals("hi", PreferenceStore.getInstance(app).getString(settings.getString(R.string.pref_language), null));

        // Settings is opened again so the screen is rebuilt for the new region. The summary shows
        // both choices, the payment preference is gone, and the currency dialog defaults to the
        // dollar.
        settings = openSettings();
        assertEquals("United States, Hindi", preference(settings, settings.getString(R.string.pref_language)).getSummary());
        assertNull(preference(settings, "payment"));
        View currency = dialogOf(settings, "set_currency", "select_currency");
        assertEquals("$", ((TextView) currency.findViewById(R.id.symbol)).getText().toString());
        assertEquals("US Dollar ($)", ((Spinner) currency.findViewById(R.id.currency_spinner)).getSelectedItem());
    }

    @Test
    public void currencyIsPickedOrTypedAndAnEmptySymbolIsRefused() {
        SettingsActivity settings = openSettings();
        View currency = dialogOf(settings, "set_currency", "select_currency");
        Spinner list = currency.findViewById(R.id.currency_spinner);
        select(list, "Euro (€)");
        // Idling lets the spinner's selection callback run and copy the Euro sign into the symbol
        // field.
        ShadowLooper.idleMainLooper();
        assertEquals("€", ((TextView) currency.findViewById(R.id.symbol)).getText().toString());
        click(currency, R.id.btn_save);
        // Saving stores the symbol the spinner filled in.
        assertEquals("€", AppUtils.getCurrencySymbol(app));

        currency = dialogOf(settings, "set_currency", "select_currency");
        // The dialog reopens on the saved currency.
        assertEquals("Euro (€)", ((Spinner) currency.findViewById(R.id.currency_spinner)).getSelectedItem());
        // An empty symbol is refused with a toast, and the stored symbol stays the Euro sign.
        type(currency, R.id.symbol, "");
        click(currency, R.id.btn_save);
        assertEquals("Invalid currency symbol", ShadowToast.getTextOfLatestToast());
        assertEquals("€", AppUtils.getCurrencySymbol(app));
    }

    /**
     * Selects the entry whose label equals item, comparing with toString at every position, so the
     * last match wins when labels repeat. If nothing matches, the selection is left as it was and
     * the assertion fails unless item was already selected.
     */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        }
        assertEquals(item, String.valueOf(spinner.getSelectedItem()));
    }
}
