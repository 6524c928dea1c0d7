package com.lorverex.billsapp.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import app.model.LineItem2;
import app.storage.FormatInfo;
import app.storage.ItemStore;
import app.storage.ProfileStore;
import app.sync.SubscriptionStatusTask;
import testing.AppTestBase;

/** Bill jobs start signed in on the free plan (status from the backend), with the default profile and format. */
@Config(shadows = BillJobTestBase.RecordingWebView.class)
public abstract class BillJobTestBase extends AppTestBase {

    /** Keeps every URL a WebView loads, the javascript: calls included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }

        /** The page as the web engine (absent here) would draw it: a blank page, 600 x 1000. */
        @Implementation
        protected android.graphics.Picture capturePicture() {
            android.graphics.Picture picture = new android.graphics.Picture();
            picture.beginRecording(600, 1000).drawColor(android.graphics.Color.WHITE);
            picture.endRecording();
            return picture;
        }

        /** Ends the page load as the WebView would, and runs what the page's client posts. */
        List<String> finishLoad(WebView view) {
            getWebViewClient().onPageFinished(view, urls.get(0));
            ShadowLooper.idleMainLooper();
            return urls;
        }
    }

    static RecordingWebView web(Object root, int id) {
        return Shadow.extract(view(root, id));
    }

    @Before
    public void freePlanShop() {
        signIn();
        new SubscriptionStatusTask(app).syncSubscriptionStatus(false);
        ProfileStore.getInstance(app).addDefaultProfile(app);
        FormatInfo.getInstance(app).addDefaultFormat(app);
    }

    /** Clicks entry {@code position} of the home screen's bill grid and starts the screen it asks for. */
    protected <T extends Activity> T openFromBillGrid(int position, Class<T> type) {
        return follow(home(R.id.bill_grid, position), type);
    }

    /** Confirms the latest question (a loading spinner a bill view shows over it is no question). */
    protected static void yes() {
        answer(alert(), DialogInterface.BUTTON_POSITIVE);
    }

    /** A product in the product list: sale and purchase price. */
    protected static void saveProduct(String name, double price, double purchasePrice, String barcode) {
        java.util.ArrayList<LineItem2> products = new java.util.ArrayList<>();
        products.add(new LineItem2("P-" + name, name, price, "kg", null, null, "tok-" + name, null, null, false,
                purchasePrice, null, null, false, barcode, 0, 0, 0L));
        ItemStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).saveItems(products);
    }

    /**
     * The wizard of bill grid entry {@code gridEntry} filled up to its review page: the customer typed
     * (a phone or name, or none), the first category, the first product of the picker {@code picks} times.
     */
    protected GenerateBillActivity fillWizard(int gridEntry, String customer, int picks) {
        GenerateBillActivity wizard = openFromBillGrid(gridEntry, GenerateBillActivity.class);
        ((androidx.viewpager.widget.ViewPager) view(wizard, R.id.container)).setCurrentItem(1);
        if (customer != null) type(wizard, R.id.name_input, customer);
        click(wizard, R.id.category_row);
        pick(dialog(wizard, "category"), R.id.nodes, 0);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.select);
        DialogFragment picker = dialog(wizard, "item_picker");
        for (int i = 0; i < picks; i++) pick(picker, R.id.itemsGrid, 0);
        click(picker, R.id.button_done);
        click(wizard, R.id.nextButton);
        click(wizard, R.id.nextButton);
        return wizard;
    }

    /** Saves the filled wizard and opens the bill view it starts. */
    protected ViewBillActivity quickBill(int gridEntry, String customer, int picks) {
        GenerateBillActivity wizard = fillWizard(gridEntry, customer, picks);
        click(wizard, R.id.nextButton);
        return follow(wizard, ViewBillActivity.class);
    }
}
