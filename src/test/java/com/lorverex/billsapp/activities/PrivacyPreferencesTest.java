/*
 * Exercises the two PINs set on PrivacyPreferences: an invoice PIN that a bill's delete button
 * must pass, and an app PIN that HomeActivity asks for before showing its pager. Dialogs are found
 * by fragment tag through the inherited dialog helper: "pin" for setting, changing or checking on
 * the privacy screen, "invoice" on the bill screen and "app_pin" on home. enterPin and checkPin
 * type into a dialog's fields and press its button, then return the dialog's root view so shows
 * can search it for a message, such as a snackbar's.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.model.Bill;
import app.storage.PreferenceStore;
import app.util.AppUtils;

/** The privacy screen, started as the system starts it: the invoice PIN set there guards changing bills. */
public class PrivacyPreferencesTest extends ShopSettingsTestBase {

    @Test
    public void invoicePinSetHereGuardsDeletingABill() throws Exception {
        Bill bill = nextBill(wizard -> { });
        PrivacyPreferences privacy = Robolectric.buildActivity(PrivacyPreferences.class).setup().get();
        clickPreference(privacy, privacy.getString(R.string.pref_invoice_pin_enabled_key));
        // The current PIN is null because none is set yet, and the new PIN is typed twice.
        enterPin(privacy, null, "1357", "1357");
        assertEquals(privacy.getString(R.string.password_changed_success), ShadowToast.getTextOfLatestToast());

        ViewBillActivity view = Robolectric.buildActivity(ViewBillActivity.class,
                new Intent(app, ViewBillActivity.class).putExtra("_id", bill.getRecordId())).setup().get();
        click(view.getWindow().getDecorView(), R.id.button_delete);
        // Delete first asks for the invoice PIN in a dialog tagged "invoice"; only the right PIN
        // leads on to the confirmation alert.
        checkPin(view, "invoice", "1357");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(view.getString(R.string.delete_bill_confirmation), shadowOf(confirm).getMessage());
    }

    @Test
    public void pinMustMatchToBeSetAndIsCheckedToTurnItOffOrChangeIt() {
        PrivacyPreferences privacy = Robolectric.buildActivity(PrivacyPreferences.class).setup().get();
        String enabled = privacy.getString(R.string.pref_invoice_pin_enabled_key);
        clickPreference(privacy, enabled);
        // A confirmation that differs ("1375") shows the mismatch warning in the dialog's window.
        View pin = enterPin(privacy, null, "1357", "1375");
        assertTrue(shows(pin, privacy.getString(R.string.pin_mismatch_warning)));
        enterPin(privacy, null, "1357", "1357");
        assertTrue(PreferenceStore.getInstance(app).getBoolean(enabled, false));

        clickPreference(privacy, enabled);
        // With a PIN set, tapping the switch asks for that PIN before turning it off; an empty
        // entry gives msg_enter_pin.
        View check = checkPin(privacy, "pin", "");
        assertTrue(shows(check, privacy.getString(R.string.msg_enter_pin)));
        checkPin(privacy, "pin", "0000");
        assertTrue(shows(check, privacy.getString(R.string.msg_wrong_pin)));
        // A wrong PIN clears the field and leaves the switch on.
        assertEquals("", ((TextView) check.findViewById(R.id.edittext_password)).getText().toString());
        assertTrue(PreferenceStore.getInstance(app).getBoolean(enabled, false));
        checkPin(privacy, "pin", "1357");
        // The default of true means this passes only once false is written.
        assertFalse(PreferenceStore.getInstance(app).getBoolean(enabled, true));

        // Changing the PIN first checks the current one, and the change dialog then asks for it
        // again; a wrong current PIN ("0000") also shows the mismatch warning.
        clickPreference(privacy, "reset_invoice_pin");
        checkPin(privacy, "pin", "1357");
        pin = enterPin(privacy, "0000", "2468", "2468");
        assertTrue(shows(pin, privacy.getString(R.string.pin_mismatch_warning)));
        enterPin(privacy, "1357", "2468", "2468");
        // The store keeps AppUtils.sha1Hex of the PIN, not the digits themselves.
        assertEquals(AppUtils.sha1Hex("2468"),
                PreferenceStore.getInstance(app).getString(privacy.getString(R.string.pref_invoice_pin_key), null));
    }

    /** An app PIN set here is asked for by the launcher: the home grids show only after the right one. */
    @Test
    public void appPinSetHereGuardsTheLauncher() {
        PrivacyPreferences privacy = Robolectric.buildActivity(PrivacyPreferences.class).setup().get();
        clickPreference(privacy, privacy.getString(R.string.pref_app_pin_enabled_key));
        enterPin(privacy, null, "2468", "2468");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View grids = home.findViewById(R.id.home_pager);
        // The pager stays INVISIBLE through a wrong PIN, turns VISIBLE after the right one, and
        // the activity is not finished.
        assertEquals(View.INVISIBLE, grids.getVisibility());
        View check = checkPin(home, "app_pin", "1357");
        assertTrue(shows(check, home.getString(R.string.msg_wrong_pin)));
        assertEquals(View.INVISIBLE, grids.getVisibility());
        checkPin(home, "app_pin", "2468");
        assertEquals(View.VISIBLE, grids.getVisibility());
        assertFalse(home.isFinishing());
    }

    /** Fills the PIN dialog (the current PIN only when changing one) and saves. */
    private static View enterPin(PrivacyPreferences privacy, String current, String pin, String confirm) {
        View card = dialog(privacy, "pin").getView();
        if (current != null) type(card, R.id.editTextCurrentPin, current);
        type(card, R.id.editTextNewPin, pin);
        type(card, R.id.editTextConfirmPin, confirm);
        // The root is taken before Save is clicked, so the caller can search the dialog's window
        // for a warning after the click.
        View root = card.getRootView();
        click(card, R.id.buttonSave);
        return root;
    }

    private static View checkPin(androidx.fragment.app.FragmentActivity screen, String tag, String pin) {
        View check = dialog(screen, tag).getView();
        // Taken before Done is clicked, as in enterPin.
        View root = check.getRootView();
        type(check, R.id.edittext_password, pin);
        click(check, R.id.button_done);
        return root;
    }

    /** Whether a view under {@code root} shows {@code text} (a snackbar's message, for one). */
    private static boolean shows(View root, String text) {
        // Idling on every call lets pending posts, such as a snackbar being shown, land before the
        // tree is searched.
        ShadowLooper.idleMainLooper();
        // Only an exact match of a TextView's full text counts.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
