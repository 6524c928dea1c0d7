/*
 * Runs business profiles through the list and form screens and into a bill. A new profile is
 * checked field by field, saved and synced; then the default is switched, one profile is removed
 * through its sync button, another is edited, and the next bill must carry the edited firm name.
 * row finds a list row by the firm name in its R.id.phone view, and rows fixes the list id for the
 * shared row-count helper.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.model.Bill;
import app.model.ProfileDetails;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;

/** Business profiles: listed, created, chosen as the default, deleted and edited; the default is on the next bill. */
public class ViewProfileActivityTest extends ShopSettingsTestBase {

    @Test
    public void profilesAreCreatedChosenDeletedEditedAndBillFromTheDefault() throws Exception {
        // A second profile, as fetched from the server after sign-in.
        ProfileStore.getInstance(app).saveProfile(new ProfileDetails("branch", "Branch", "Branch Store", "1 Main Road",
                null, "Pune", null, null, "411001", null, null, null, null, null, null, 1, 1, 1, null));
        // Position 3 of the management grid opens the profile list, two rows with the saved
        // profile.
        ViewProfileActivity list = follow(home(R.id.management_grid, 3), ViewProfileActivity.class);
        rows(list, 2);

        click(list.getWindow().getDecorView(), R.id.create_profile_fab);
        CreateProfileActivity create = follow(list, CreateProfileActivity.class);
        View form = create.getWindow().getDecorView();
        // Empty fields give the name error first; with a name typed the pincode error follows;
        // with both filled the profile saves.
        click(form, R.id.btnInputDone);
        assertEquals(create.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.input_name)).getError());
        type(form, R.id.input_name, "Asha Traders");
        click(form, R.id.btnInputDone);
        assertEquals(create.getString(R.string.error_pincode_required), ((EditText) form.findViewById(R.id.input_pincode)).getError());
        type(form, R.id.input_pincode, "560001");
        click(form, R.id.btnInputDone);
        assertEquals(create.getString(R.string.msg_profile_saved), ShadowToast.getTextOfLatestToast());
        runSync("com.lorverex.billsapp.services.action.SYNC_PROFILE");

        list = follow(home(R.id.management_grid, 3), ViewProfileActivity.class);
        RecyclerView rows = rows(list, 3);
        // The just-created profile is the selected default.
        assertTrue(row(rows, "Asha Traders").<android.widget.RadioButton>findViewById(R.id.active_profile).isChecked());
        click(row(rows, "Branch Store"), R.id.active_profile);
        // Picking Branch Store stores its token, branch, as the default.
        assertEquals("branch", PreferenceStore.getInstance(app).getString(list.getString(R.string.app_default_profile_token), null));
        // Syncing the created profile drops the list back to two rows.
        click(row(rows, "Asha Traders"), R.id.sync);
        rows(list, 2);
        runSync("com.lorverex.billsapp.services.action.SYNC_PROFILE");
        // After the sync runs, no profile is left with sync status 2.
        assertTrue(ProfileStore.getInstance(app).getProfilesBySyncStatus(2).isEmpty());

        click(row(rows(list, 2), "Branch Store"), R.id.edit);
        form = follow(list, CreateProfileActivity.class).getWindow().getDecorView();
        // The edit form is filled from the stored profile.
        assertEquals("411001", ((TextView) form.findViewById(R.id.input_pincode)).getText().toString());
        type(form, R.id.input_name, "Branch Store East");
        click(form, R.id.btnInputDone);

        Bill bill = nextBill(wizard -> { });
        // The bill stores the edited firm name in its profile detail and shows it on its page.
        assertEquals("Branch Store East", new JSONObject(bill.getProfileDetail()).getJSONArray("items")
                .getJSONObject(0).getString("firmname"));
        assertTrue(shown(bill).contains("\"firmname\":\"Branch Store East\""));
    }

    @Test
    public void removingTheLastProfilesEmptiesTheList() throws Exception {
        ProfileStore store = ProfileStore.getInstance(app);
        store.saveProfile(new ProfileDetails("branch", "Branch", "Branch Store", "1 Main Road",
                null, "Pune", null, null, "411001", null, null, null, null, null, null, 1, 1, 1, null));
        ViewProfileActivity list = follow(home(R.id.management_grid, 3), ViewProfileActivity.class);
        RecyclerView rows = rows(list, 2);

        // The other profile is removed on the server; the deleted-tokens sync drops it from the device.
        for (ProfileDetails profile : store.getActiveProfiles()) {
            // Every active profile but branch is deleted straight from storage.
            if (!"branch".equals(profile.getToken())) store.deleteProfile(profile.getToken());
        }
        // Syncing from the remaining row leaves the list empty.
        click(row(rows, "Branch Store"), R.id.sync);
        rows(list, 0);
    }

    private static RecyclerView rows(ViewProfileActivity list, int count) throws InterruptedException {
        return rows(list, R.id.profiles_list_view, count);
    }

    private static View row(RecyclerView rows, String firm) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (firm.equals(((TextView) row.findViewById(R.id.phone)).getText().toString())) return row;
        }
        // An unknown firm fails the test.
        throw new AssertionError("no row for " + firm);
    }
}
