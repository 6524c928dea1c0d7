/*
 * runQueuedWork reports the job actions it ran, and the tests compare that list with ALL and
 * UPLOAD to check which jobs a network event started. Screens create the records, and the tests
 * then check both the stores and the backend's view after a reinstall. Two tests stop and rebuild
 * the backend. One shows that a save made while the server is down goes up with a later one, and
 * the other that a company token the server no longer knows is wiped.
 */
package com.lorverex.billsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;


import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AddProductActivity;
import com.lorverex.billsapp.activities.CreateContactActivity;
import com.lorverex.billsapp.activities.CreateProfileActivity;
import com.lorverex.billsapp.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.db.MasterInfoManager;
import app.model.Bill;
import app.model.Company;
import app.model.ProductsJsonBuilder;
import app.model.ProfileDetails;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.ItemStore;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.sync.ProductDeleter;
import stub.BackendServer;

/** Sync in use: what the app saves reaches the backend, a new install fetches it back, deletions go both ways. */
public class SyncJobsTest extends JobsTestBase {
    /**
     * Action strings of the full-sync and upload jobs, as they appear in the list runQueuedWork
     * returns.
     */
    static final String ALL = "com.lorverex.billsapp.services.action.ALL";
    static final String UPLOAD = "com.lorverex.billsapp.services.action.UPLOADTASK";

    private <T extends android.app.Activity> T screen(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Bill onlyBill() {
        ArrayList<?> bills = BillRepository.getInstance(app).getAllBills(true);
        assertEquals(1, bills.size());
        return (Bill) bills.get(0);
    }

    @Test
    public void savesReachTheServerAndANewInstallFetchesThemBack() throws Exception {
        networkBack();
        // The first network event runs the full sync and then the upload, with null entries
        // between them in the reported list.
        assertEquals(Arrays.asList(ALL, null, UPLOAD, null), runQueuedWork().subList(0, 4));

        CreateProfileActivity profile = screen(CreateProfileActivity.class, null);
        ((TextView) profile.findViewById(R.id.input_name)).setText("Asha Stores");
        ((TextView) profile.findViewById(R.id.input_pincode)).setText("560001");
        profile.findViewById(R.id.btnInputDone).performClick();
        CreateContactActivity contact = screen(CreateContactActivity.class, null);
        ((TextView) contact.findViewById(R.id.name)).setText("Ravi Traders");
        contact.findViewById(R.id.button_ok).performClick();
        contact = screen(CreateContactActivity.class, null);
        ((TextView) contact.findViewById(R.id.name)).setText("Gone Soon");
        contact.findViewById(R.id.button_ok).performClick();
        AddProductActivity product = screen(AddProductActivity.class, null);
        ((TextView) product.findViewById(R.id.product_name)).setText("Rice");
        ((TextView) product.findViewById(R.id.product_rate)).setText("50");
        product.findViewById(R.id.product_save).performClick();
        // The bill of 2 × 50 is saved last, after the profile, two contacts and a product; its
        // amount of 100 is checked again after the reinstall.
        HomeActivity home = screen(HomeActivity.class, null);
        quickBill(home, "Walk-in", "Rice", 2, 50);
        runQueuedWork();

        // the free plan keeps the bill queued; paid, the next upload sends it
        assertEquals(app.getString(R.string.generate_bill_tag), onlyBill().getSyncType());
        PreferenceStore.getInstance(app).putInt(app.getString(R.string.key_internal_value), 2004);
        networkBack();
        // With the setting at 2004, the upload job runs first this time, and the bill comes back
        // with a server token that is later used to match it after the reinstall.
        assertEquals(Collections.singletonList(UPLOAD), runQueuedWork().subList(0, 1));
        String billToken = onlyBill().getBillToken();
        assertNotNull(billToken);

        // deleted here: removed on the server; deleted on another device: removed here at the next full sync
        String gone = CustomerStore.getInstance(app).findByName("Gone Soon").getToken();
        // Opens the contact by its token, deletes it through the menu and confirms; the looper
        // idles between steps so the dialog exists before its button is clicked.
        contact = screen(CreateContactActivity.class, new Intent().putExtra("customertoken", gone));
        shadowOf(contact).clickMenuItem(R.id.menu_item_delete);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        runQueuedWork();
        assertNull(CustomerStore.getInstance(app).findByName("Gone Soon"));
        ItemStore items = ItemStore.getInstance(app);
        // Deletes the product on the server directly while the local item still exists, so only a
        // later sync can remove it here.
        assertTrue(new ProductDeleter(app).delete(new ProductsJsonBuilder(
                Collections.singletonList(items.getItemByName("Rice"))).toProductTokensJson()));
        PreferenceStore.getInstance(app).putString(app.getString(R.string.str_last_sync), "2000-01-01 00:00:00");
        networkBack();
        // With the last sync back-dated, the next network event runs the full sync again, and that
        // sync drops the server-deleted product locally.
        assertEquals(Arrays.asList(ALL, null, UPLOAD, null), runQueuedWork().subList(0, 4));
        assertFalse(items.hasItemName("Rice"));

        // After a fresh install, the full sync must restore the kept contact, the bill with the
        // same token and amount, and the profile among those with sync status 1, while leaving out
        // both deleted records.
        freshInstall();
        networkBack();
        runQueuedWork();
        assertNotNull(CustomerStore.getInstance(app).findByName("Ravi Traders"));
        assertNull(CustomerStore.getInstance(app).findByName("Gone Soon"));
        assertFalse(ItemStore.getInstance(app).hasItemName("Rice"));
        assertEquals(billToken, onlyBill().getBillToken());
        assertEquals(100.0, onlyBill().getAmountValue(), 1e-9);
        ArrayList<String> firms = new ArrayList<>();
        for (Object p : ProfileStore.getInstance(app).getProfilesBySyncStatus(1)) firms.add(((ProfileDetails) p).getFirmName());
        assertTrue(firms.toString(), firms.contains("Asha Stores"));
    }

    /**
     * The upload of the saved customer happens only when a later runQueuedWork drains the queue.
     */
    private void saveCustomer(String name) {
        CreateContactActivity contact = screen(CreateContactActivity.class, null);
        ((TextView) contact.findViewById(R.id.name)).setText(name);
        contact.findViewById(R.id.button_ok).performClick();
    }

    /** The backend restarted on its port, knowing the signed-in company again or not. */
    private void restartServer(boolean knowsCompany) throws Exception {
        // The new server must take the old port, because the app's server URL property is set only
        // once, when the first server starts.
        int port = java.net.URI.create(server.getUrl()).getPort();
        server.stop();
        server = new BackendServer(port, BackendServer.KEYSTORE);
        if (knowsCompany) server.addCompany(TOKEN, "Test Shop", null);
    }

    @Test
    public void aSaveMadeWhileTheServerIsDownGoesUpWithTheNextOne() throws Exception {
        saveCustomer("Ravi Traders");
        int port = java.net.URI.create(server.getUrl()).getPort();
        server.stop();
        // The finally block rebuilds the server on its port and adds the company back even if the
        // assertion fails, since later tests share the static server.
        try {
            runQueuedWork();
            assertEquals(1, CustomerStore.getInstance(app).getUnsyncedCustomers().size());
        } finally {
            server = new BackendServer(port, BackendServer.KEYSTORE);
            server.addCompany(TOKEN, "Test Shop", null);
        }
        saveCustomer("Asha Stores");
        runQueuedWork();
        // This run uploads both customers, including the one saved while the server was down,
        // leaving none unsynced.
        assertEquals(0, CustomerStore.getInstance(app).getUnsyncedCustomers().size());
    }

    @Test
    public void aTokenTheServerRefusesIsWipedAndTheAppRestarts() throws Exception {
        // The restarted server does not know TOKEN, so it refuses the sync's requests.
        restartServer(false);
        networkBack();
        runQueuedWork();
        assertNull(MasterInfoManager.getInstance(app).getSelectedCompany().getToken());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // The app cleared the company token and relaunched HomeActivity with
        // FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
