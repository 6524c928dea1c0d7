package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.model.Bill;
import app.storage.BillRepository;
import app.storage.FormatInfo;
import app.storage.ProfileStore;
import app.sync.SubscriptionStatusTask;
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

    @Before
    public void freePlanShop() {
        signIn();
        new SubscriptionStatusTask(app).syncSubscriptionStatus(false);
        ProfileStore.getInstance(app).addDefaultProfile(app);
        FormatInfo.getInstance(app).addDefaultFormat(app);
        RecordingWebView.loaded.clear();
    }

    /** Clicks entry {@code position} of a home grid and returns the launcher. */
    protected static HomeActivity home(int gridId, int position) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView grid = home.findViewById(gridId);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Starts the activity {@code from} started last, with its intent passed through a parcel as the system does. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", next);
        return Robolectric.buildActivity(type, parcel(next)).setup().get();
    }

    /** Hands the result of {@code finished} back to {@code from}, which started it for a result. */
    protected static void returnResult(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                parcel(shadowOf(finished).getResultIntent()));
        ShadowLooper.idleMainLooper();
    }

    protected static Intent parcel(Intent intent) {
        if (intent == null) return null;
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    /** The settings screen, opened from the last entry of the home management grid. */
    protected static SettingsActivity openSettings() {
        return follow(home(R.id.management_grid, 5), SettingsActivity.class);
    }

    protected static void clickPreference(FragmentActivity screen, String key) {
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        f.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the preference {@code key} and returns the view of the dialog it shows under {@code tag}. */
    protected static View dialogOf(FragmentActivity screen, String key, String tag) {
        clickPreference(screen, key);
        return dialog(screen, tag).getView();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends DialogFragment> T dialog(FragmentActivity screen, String tag) {
        ShadowLooper.idleMainLooper();
        T found = (T) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, found);
        return found;
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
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
        RecordingWebView.loaded.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastLoadedUrl() + String.join("\n", RecordingWebView.loaded);
    }
}
