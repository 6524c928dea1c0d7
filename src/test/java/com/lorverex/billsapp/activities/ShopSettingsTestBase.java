package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.model.Bill;
import app.storage.BillRepository;
import app.storage.FormatInfo;
import app.storage.ProfileStore;
import app.sync.SubscriptionStatusTask;
import com.lorverex.billsapp.services.SyncDataService;
import testing.AppTestBase;

/**
 * A signed-in shop on the free plan with the default profile and format the first sync creates; helpers
 * to go through the screens and to make the next bill through the bill wizard and read how it is shown.
 */
@Config(shadows = ShopSettingsTestBase.RecordingWebView.class)
public abstract class ShopSettingsTestBase extends AppTestBase {

    /** Keeps every URL a WebView loads, the page and the scripts that fill it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** The device's picture gallery, serving the one picture a test put there. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_size"});
            cursor.addRow(new Object[]{picture.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void freePlanShop() throws Exception {
        // Queued work goes to the job scheduler of the app that queued first: each test has a new app.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        signIn();
        new SubscriptionStatusTask(app).syncSubscriptionStatus(false);
        ProfileStore.getInstance(app).addDefaultProfile(app);
        FormatInfo.getInstance(app).addDefaultFormat(app);
        RecordingWebView.loaded.clear();
    }

    /** Answers the picture picker {@code screen} opened with a {@code color} picture from the gallery. */
    protected void pickPicture(Activity screen, int color) throws IOException {
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Gallery.picture = new File(app.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/picture.png")));
        ShadowLooper.idleMainLooper();
    }

    /** The settings screen, opened from the last entry of the home management grid. */
    protected static SettingsActivity openSettings() {
        return follow(home(R.id.management_grid, 5), SettingsActivity.class);
    }

    protected static Preference preference(FragmentActivity screen, String key) {
        ShadowLooper.idleMainLooper();
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key);
    }

    protected static void clickPreference(FragmentActivity screen, String key) {
        preference(screen, key).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the preference {@code key} and returns the view of the dialog it shows under {@code tag}. */
    protected static View dialogOf(FragmentActivity screen, String key, String tag) {
        clickPreference(screen, key);
        return dialog(screen, tag).getView();
    }

    /**
     * Makes the next invoice through the bill wizard from the home grid: a customer, one item of 2 x 50,
     * {@code onExtras} on the extras page, then save. Returns the stored bill.
     */
    protected static Bill nextBill(Consumer<GenerateBillActivity> onExtras) {
        GenerateBillActivity wizard = follow(home(R.id.bill_grid, 0), GenerateBillActivity.class);
        View page = wizard.getWindow().getDecorView();
        click(page, R.id.nextButton);
        type(page, R.id.name_input, "Asha");
        click(page, R.id.category_row);
        ListView categories = dialog(wizard, "category").getDialog().findViewById(R.id.nodes);
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        click(page, R.id.nextButton);
        click(page, R.id.addNew);
        AddItemActivity add = follow(wizard, AddItemActivity.class);
        type(add.getWindow().getDecorView(), R.id.prdNameInput, "Rice");
        type(add.getWindow().getDecorView(), R.id.qtyInput, "2");
        type(add.getWindow().getDecorView(), R.id.pPriceInput, "50");
        click(add.getWindow().getDecorView(), R.id.doneBtn);
        returnResult(wizard, add);
        click(page, R.id.nextButton);
        onExtras.accept(wizard);
        click(page, R.id.nextButton);
        click(page, R.id.nextButton);
        Intent view = shadowOf(wizard).getNextStartedActivity();
        assertNotNull("the bill was not saved", view);
        return BillRepository.getInstance(wizard).getBillById(view.getStringExtra("_id"), false);
    }

    /** Waits for the list a screen loads on a background thread and lays out its rows. */
    protected static RecyclerView rows(Activity screen, int id, int count) throws InterruptedException {
        RecyclerView rows = screen.findViewById(id);
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 4000);
            if (rows.getChildCount() == count && rows.getAdapter().getItemCount() == count) return rows;
            Thread.sleep(20);
        }
        throw new AssertionError(rows.getChildCount() + " rows, not " + count);
    }

    /** Runs the sync work a screen queued, as the system runs the queued job. */
    protected void runSync(String action) throws Exception {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(action + " not queued", jobs.getPendingJob(1));
        jobs.cancel(1);
        SyncDataService service = Robolectric.buildService(SyncDataService.class).create().get();
        Method work = SyncDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent(action));
    }

    /** Opens the bill as the program does after saving it and returns everything its page was given. */
    protected static String shown(Bill bill) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewBillActivity.class).putExtra("_id", bill.getRecordId());
        RecordingWebView.loaded.clear();
        ViewBillActivity view = Robolectric.buildActivity(ViewBillActivity.class, intent).setup().get();
        WebView web = view.findViewById(R.id.view_bill_content);
        // The payment link is made on a background thread and handed to the page when ready.
        for (int i = 0; i < 100 && !String.join("", RecordingWebView.loaded).contains("setUPIPaymentURL"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        String page = RecordingWebView.loaded.stream().filter(u -> u.contains("/templates/")).findFirst().get();
        RecordingWebView.loaded.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        ShadowLooper.idleMainLooper();
        return page + "\n" + String.join("\n", RecordingWebView.loaded);
    }
}
