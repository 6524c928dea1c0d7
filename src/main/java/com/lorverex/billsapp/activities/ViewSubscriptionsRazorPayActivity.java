/*
 * Shows the subscription packs fetched from a server, lets the user buy one through the Razorpay
 * Checkout, then verifies the payment and refreshes the stored subscription status. onCreate
 * builds the views, registers for preference changes and calls loadSubscriptions. ProductsTask
 * then reports to onProductsLoaded, which fills the shared subscriptions list and attaches the
 * two-tab pager. Each tab fragment filters that list by period type and shows pack cards. A
 * subscribe tap runs RazorPayOrderTask, whose onOrderResult opens Checkout through startPayment;
 * onPaymentSuccess runs RazorPayVerifyTask, and a successful onVerifyResult runs
 * SubscriptionStatusTask. One progress dialog is shown before each task and hidden in its
 * callback.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sync.ProductsTask;
import app.sync.RazorPayOrderTask;
import app.sync.RazorPayVerifyTask;
import app.sync.SubscriptionStatusTask;

import app.model.Company;
import app.model.RazorPayOrderRequest;
import app.model.RazorPayOrderResult;
import app.model.Subscription;

import app.storage.PreferenceStore;

import app.db.MasterInfoManager;

import analytics.Analytics;

import base.BaseActivity;

/**
 * The activity itself receives each task's callback and the Checkout result, so every asynchronous
 * step returns here on the same instance that started it.
 */
public class ViewSubscriptionsRazorPayActivity extends BaseActivity implements PreferenceStore.PreferenceListener, ProductsTask.ProductsListener, RazorPayOrderTask.OnOrderListener, PaymentResultWithDataListener, RazorPayVerifyTask.OnVerifyListener {

    /**
     * Read for the expiry time and the current subscription. The listener is registered on it in
     * onCreate and removed in onDestroy.
     */
    private PreferenceStore billingManager;

    /**
     * Raw list of Subscription objects, refilled in place by onProductsLoaded. startPayment and
     * updateStatusText read it, and the pager adapter hands this same list to each tab fragment.
     */
    private ArrayList subscriptions = new ArrayList();

    private TextView statusText;

    private SubscriptionPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Created in onCreate before any task starts; showProgress and hideProgress both check
     * isShowing, so repeated or unpaired calls do not stack dialogs.
     */
    private ProgressDialog progressDialog;

    /**
     * True only when a connectivity service exists and it reports an active network that is
     * connected. The order, verify and refresh paths check it before starting a request.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The spinner is shown first; onProductsLoaded hides it on both its success and failure
     * branches.
     */
    private void loadSubscriptions() {
        showProgress();
        new ProductsTask(this).execute();
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the Razorpay Checkout for an order already created on the server. Amount, currency,
     * key, order id and customer details all come from the order result unchanged; only the
     * description is looked up locally.
     */
    private void startPayment(RazorPayOrderResult orderRes) {
        double amount = orderRes.getAmount();
        String keyId = orderRes.getKeyId();
        String currency = orderRes.getCurrency();
        String email = orderRes.getEmail();
        String customerName = orderRes.getName();
        String orderId = orderRes.getOrderId();
        String phone = orderRes.getPhone();
        String productId = orderRes.getProductId();

        // Fallback description, used when productId is null or no loaded pack matches it.
        String title = "Subscription Pack";
        Iterator iterator = this.subscriptions.iterator();
        while (iterator.hasNext()) {
            Subscription pack = (Subscription) iterator.next();
            String pid = pack.getDescription();
            // The first pack whose getDescription() equals the order's product id supplies the
            // title, and the loop stops there.
            if (productId != null && pid != null && productId.equals(pid)) {
                title = pack.getTitle();
                break;
            }
        }

        // The key id comes from the order result rather than being fixed in the app, so the server
        // decides which Razorpay account is charged.
        Checkout checkout = new Checkout();
        checkout.setKeyID(keyId);
        checkout.setImage(R.drawable.logo_momo_white);

        try {
            JSONObject options = new JSONObject();
            options.put("name", customerName);
            options.put("description", title);
            options.put("image", "https://www.app-vendor.example/assets/imgs/logo.png");
            // order_id ties this checkout to the order created by RazorPayOrderTask; the
            // PaymentData later passed to onPaymentSuccess is what gets sent to
            // RazorPayVerifyTask.
            options.put("order_id", orderId);
            options.put("theme.color", "#20b2aa");

            options.put("currency", currency);
            // The double is sent as its string form with no unit conversion, e.g. 49900.0 becomes
            // "49900.0", so the server's amount is used as given.
            options.put("amount", String.valueOf(amount));

            options.put("prefill.email", email);
            options.put("prefill.contact", phone);

            // The outcome arrives later through onPaymentSuccess or onPaymentError. Any exception
            // while building the options or opening is only printed in debug mode, and the screen
            // stays as it is.
            checkout.open(this, options);
        } catch(Exception e) {
            if(AppUtils.debugMode) e.printStackTrace();
        }
    }

    /**
     * Picks a status message from the integer returned by AppUtils.getStoredIntValue, using the
     * stored expiry and current subscription. It runs after products load and whenever the watched
     * preference key changes.
     */
    private void updateStatusText() {
        int subscriptionStatus = AppUtils.getStoredIntValue(this);
        // With no stored expiry the default -1 ms is formatted, giving a date at the epoch in the
        // device's time zone. It shows only in the cases that include expiryDate.
        long expiryDateMs = billingManager.getLong(getString(R.string.subscription_expiry), -1L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expiryDateMs);
        String expiryDate = AppUtils.formatDate(calendar.getTime(), "dd-MMM-yyyy");
        String subscriptionType = billingManager.getString(getString(R.string.current_subscription), null);
        switch (subscriptionStatus) {
            case 2001:
            case 2002:
            case 2008:
                statusText.setText(getString(R.string.subscription_valid_msg, expiryDate));
                break;
            case 2003:
                statusText.setText(getString(R.string.subscription_suspended_msg));
                break;
            case 2006:
                statusText.setText(getString(R.string.subscription_expired_msg));
                break;
            case 2005:
            case 2007:
                statusText.setText(getString(R.string.subscription_deactivated_msg));
                break;
            case 2004:
            case 2011:
                // Text is set here only when a current subscription is stored and a loaded pack's
                // description equals it. Otherwise statusText keeps its previous text, which also
                // happens if this runs before products have loaded.
                if (subscriptionType != null) {
                    for (Iterator it = subscriptions.iterator(); it.hasNext(); ) {
                        Subscription obj = (Subscription) it.next();
                        if (obj.getDescription() != null && obj.getDescription().equals(subscriptionType)) {
                            statusText.setText(getString(R.string.subscription_playstore_renew_msg, obj.getTitle(), expiryDate));
                            break;
                        }
                    }
                }
                break;
            case 2009:
                statusText.setText(getString(2131822168));
                break;
            case 2010:
                statusText.setText(getString(2131822164));
                break;
            // Hides the status view. The other cases set text without touching visibility.
            default:
                statusText.setVisibility(View.GONE);
                break;
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * A null array means the fetch failed, so a toast is shown and the failure text goes into the
     * status view. Otherwise each element is parsed with isNull checks: absent or JSON-null keys
     * give null strings, false or 0.0. Any element that throws JSONException is skipped and the
     * rest are kept.
     */
    @Override
    public void onProductsLoaded(JSONArray products) {
        if (products != null) {
            ArrayList subList = new ArrayList();
            for (int i = 0; i < products.length(); i++) {
                try {
                    JSONObject json = products.getJSONObject(i);
                    String type = json.isNull("type") ? null : json.getString("type");
                    String productId = json.isNull("productId") ? null : json.getString("productId");
                    String description = json.isNull("description") ? null : json.getString("description");
                    String priceFormatted = json.isNull("price") ? null : json.getString("price");
                    String currency = json.isNull("price_currency_code") ? null : json.getString("price_currency_code");
                    String title = json.isNull("title") ? null : json.getString("title");
                    String period = json.isNull("subscriptionPeriod") ? null : json.getString("subscriptionPeriod");
                    boolean multiCompany = !json.isNull("ismulticompany") && json.getBoolean("ismulticompany");
                    double discount = json.isNull("discount") ? 0.0D : json.getDouble("discount");
                    // The detailed description object is kept as its JSON text inside
                    // Subscription.
                    JSONObject jsonDetails = json.isNull("DetailedDescription") ? null : json.getJSONObject("DetailedDescription");
                    String detailedDesc = null;
                    if (jsonDetails != null) {
                        detailedDesc = jsonDetails.toString();
                    }

                    Subscription subscription = new Subscription(type, title, productId, description, priceFormatted, currency, period, multiCompany, discount, detailedDesc);
                    subList.add(subscription);
                } catch (JSONException e) {
                    if(AppUtils.debugMode) e.printStackTrace();
                }
            }
            // Clearing and refilling keeps the same list instance, so fragments built from this
            // list see the new contents.
            this.subscriptions.clear();
            this.subscriptions.addAll(subList);

            // An empty result attaches no adapter and leaves the tabs and status text as they
            // were. A non-empty result re-attaches the adapter each time, which rebuilds the
            // pages.
            if (subscriptions.size() > 0) {
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setVisibility(View.VISIBLE);
                updateStatusText();
            }
            hideProgress();
        } else {
            hideProgress();
            Toast.makeText(this, getString(R.string.products_fetch_failed), Toast.LENGTH_SHORT).show();
            statusText.setText(getString(R.string.products_fetch_failed));
        }
    }

    /**
     * Only the Razorpay status key triggers a redraw. The listener is registered with a Handler
     * created in onCreate, so callbacks arrive on the main thread's looper.
     */
    @Override
    public void onPreferenceChanged(String key) {
        if (key != null && key.equals(getString(R.string.razorpay_subscription_status))) {
            updateStatusText();
        }
    }

    /**
     * The dialog shown by startSubscribe is hidden first. A null result shows the response code in
     * the failure message and opens no checkout.
     */
    @Override
    public void onOrderResult(int responseCode, RazorPayOrderResult orderResult) {
        hideProgress();
        if (orderResult != null) {
            //Start razorpay payment
            startPayment(orderResult);
        } else {
            Toast.makeText(this, getString(R.string.failed_subscription_create, responseCode), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called after the payment signature check. On success the stored status is refreshed through
     * SubscriptionStatusTask, whose callback does nothing. If that task writes the watched key,
     * onPreferenceChanged redraws the status text. On failure the server message and code are
     * shown.
     */
    @Override
    public void onVerifyResult(int responseCode, boolean success, String message) {
        hideProgress();
        if (success) {
            Toast.makeText(this, getString(R.string.subscribed_success_message), Toast.LENGTH_LONG).show();

            //Update subscription details
            new SubscriptionStatusTask(this, false, new SubscriptionStatusTask.SubscriptionStatusCallback() {
                @Override
                public void onComplete() {

                }
            }).execute();
        }else{
            Toast.makeText(this, message + "(Code: " + responseCode + ")", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Order matters here: the dialog, status view, adapter, pager and tabs are created before
     * loadSubscriptions, because its callback uses all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_subscriptions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.label_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        statusText = findViewById(R.id.status_text);

        pagerAdapter = new SubscriptionPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.subscriptions_pager);

        tabLayout = findViewById(R.id.tab_layout);
        // Linked before any adapter exists; the tabs are filled once onProductsLoaded attaches
        // pagerAdapter.
        tabLayout.setupWithViewPager(viewPager);

        billingManager = PreferenceStore.getInstance(this);
        // Registered for just the Razorpay status key.
        billingManager.addListener(this, getString(R.string.razorpay_subscription_status), new Handler());

        loadSubscriptions();

        Analytics analytics = Analytics.getInstance(this);
        analytics.logEvent("opened_subscription", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_subscriptions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removing the listener keeps the store from calling updateStatusText on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        billingManager.removeListener(this);
        super.onDestroy();
    }

    /**
     * Home closes the screen. Refresh reloads the products and the subscription status together,
     * but only when isNetworkAvailable passes; otherwise it shows only a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_refresh) {
            if (isNetworkAvailable()) {
                Toast.makeText(this, getString(R.string.refreshing_subscription), Toast.LENGTH_SHORT).show();
                loadSubscriptions();
                new SubscriptionStatusTask(this, false, new SubscriptionStatusTask.SubscriptionStatusCallback() {
                    @Override
                    public void onComplete() {

                    }
                }).execute();
            } else {
                Toast.makeText(this, getString(R.string.network_required), Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The library's own error message is shown to the user as is; no retry or server call follows.
     */
    @Override
    public void onPaymentError(int errorCode, String s, PaymentData paymentData) {
        if(AppUtils.debugMode) Log.d("ViewSubscriptions", "RazorPay Failed Msg: " + s + "(Code: " + errorCode + ")");
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Passes the payment data to RazorPayVerifyTask, which reports back to onVerifyResult. Without
     * a network nothing is verified and only a toast is shown.
     */
    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        if(AppUtils.debugMode) Log.d("ViewSubscriptions", "RazorPay Success Msg: " + s);
        //Verify payment signature
        if (isNetworkAvailable()) {
            showProgress();
            new RazorPayVerifyTask(this, this).execute(paymentData);
        } else {
            Toast.makeText(this, getString(R.string.network_required), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inner, non-static class so getItem can read the activity's subscriptions list.
     */
    public class SubscriptionPagerAdapter extends FragmentPagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Monthly";
                case 1:
                    return "Annual";
                default:
                    return null;
            }
        }

        /**
         * The count must stay in step with the titles in getPageTitle() and the cases in getItem().
         */
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int pos) {
            // Page 0 becomes type 1 and page 1 becomes type 2; both get the full list, and the
            // fragment keeps the packs whose getPeriodType() equals its type.
            SubscriptionListFragment fragmentView = new SubscriptionListFragment(ViewSubscriptionsRazorPayActivity.this);
            Bundle bundle = new Bundle();
            switch (pos) {
                case 0:
                    bundle.putInt("type", 1);
                    bundle.putParcelableArrayList("list", subscriptions);
                    break;
                case 1:
                    bundle.putInt("type", 2);
                    bundle.putParcelableArrayList("list", subscriptions);
                    break;
            }
            fragmentView.setArguments(bundle);
            return fragmentView;
        }

        SubscriptionPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    /**
     * One tab's list of packs. It keeps the activity passed to its constructor, for the progress
     * dialog, the network check and as the order listener.
     */
    public static class SubscriptionListFragment extends Fragment {

        private ArrayList items = new ArrayList();
        private int type = -1;
        private RecyclerView recyclerView;
        private TextView titleText;
        private ViewSubscriptionsRazorPayActivity activity;

        /**
         * Rounds a price up to a step that grows with its size: 1 below 50, then 10, 100, 1000 and
         * 10000. Adding 0.501 before Math.round pushes any value up to the next step. For example,
         * 623.75 uses a step of 100: 6.2375 + 0.501 = 6.7385, which rounds to 7 and returns 700.
         * An exact 1200 gives 12.501, which rounds to 13 and returns 1300.
         */
        private double roundToPrice(double price){
            int integerDivisor = 1;
            if(price < 50){
                integerDivisor = 1;
            }else if(price < 500){
                integerDivisor = 10;
            }else if(price < 5000){
                integerDivisor = 100;
            }else if(price < 50000){
                integerDivisor = 1000;
            }else{
                integerDivisor = 10000;
            }
            double remainder = price / integerDivisor + 0.501;
            return Math.round(remainder) * integerDivisor;
        }

        /**
         * Needs a parent company whose unique code is non-negative; without one it shows the
         * failure message and sends no request.
         */
        private void startSubscribe(Subscription subscription){
            Company company = MasterInfoManager.getInstance(requireContext()).getParentCompany();
            long companyId = company != null ? company.getUniqueCode() : -1;
            if(companyId < 0){
                Toast.makeText(requireContext(), getString(R.string.failed_create_company), Toast.LENGTH_LONG).show();
                return;
            }
            String companyCode = AppUtils.getSelectedCompanyCode(getContext());
            // The getFormattedPrice() value goes into the order request in the currency-code slot;
            // the adapter passes the same value to Currency.getInstance.
            String currencyCode = subscription.getFormattedPrice();
            String productId = subscription.getDescription();
            // Product id comes from getDescription(); the two nulls are left for the request class
            // to handle.
            RazorPayOrderRequest orderRequest = new RazorPayOrderRequest(companyId, companyCode, null, null, currencyCode, productId);
            if(activity.isNetworkAvailable()) {
                // The activity's dialog is shown here and hidden in its onOrderResult, which then
                // opens Checkout.
                activity.showProgress();
                //Create a payment order
                new RazorPayOrderTask(getContext(), activity).execute(orderRequest);
            }else{
                Toast.makeText(getContext(), getString(R.string.network_required), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Without arguments, items stays an empty list and type stays -1, so no pack matches and
         * the list is hidden.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_subscriptions_list_item, container, false);
            Bundle bundle = getArguments();
            if (bundle != null) {
                this.items = bundle.getParcelableArrayList("list");
                this.type = bundle.getInt("type");
            }

            final TextView moreIndicator = rootView.findViewById(R.id.more_indicator);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.product_list);
            titleText = (TextView) rootView.findViewById(R.id.list_title);

            if(type == 1){
                titleText.setText(R.string.MonthlyPacksTitle);
            }else if(type == 2){
                titleText.setText(R.string.AnnualPacksTitle);
            }

            final NPALinearLayoutManager layoutManager = new NPALinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            // Final so the scroll listener can compare its size with the last fully visible
            // position.
            final ArrayList filtered = new ArrayList();
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                Subscription pack = (Subscription) iterator.next();
                if(type == pack.getPeriodType()){
                    filtered.add(pack);
                }
            }

            if(filtered.size() > 0){
                recyclerView.setVisibility(View.VISIBLE);
            }else{
                recyclerView.setVisibility(View.GONE);
            }
            recyclerView.setAdapter(new PackAdapter(filtered));
            // A scroll with dy == 0 leaves the indicator unchanged.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    // Scrolling either way hides the indicator once findLastCompletelyVisibleItemPosition()
                    // equals the last index of the filtered list. Otherwise it stays visible.
                    if (dy > 0) {
                        if (filtered.size() - 1 == layoutManager.findLastCompletelyVisibleItemPosition()) {
                            moreIndicator.setVisibility(View.GONE);
                        } else {
                            moreIndicator.setVisibility(View.VISIBLE);
                        }
                    } else if (dy < 0) {
                        if (filtered.size() - 1 == layoutManager.findLastCompletelyVisibleItemPosition()) {
                            moreIndicator.setVisibility(View.GONE);
                        } else {
                            moreIndicator.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            // Sets the starting indicator state once from the layout manager, before any scroll
            // event.
            if (layoutManager.canScrollVertically()) {
                moreIndicator.setVisibility(View.VISIBLE);
            } else {
                moreIndicator.setVisibility(View.GONE);
            }
            return rootView;
        }

        /**
         * Shows one card per pack. One priceFormat instance is shared by every bind, so any change
         * to its settings must be undone before the next use.
         */
        private class PackAdapter extends RecyclerView.Adapter {

            private ArrayList packs = new ArrayList();
            private NumberFormat priceFormat;

            /**
             * Positions at or past the end of packs, and null packs, are ignored. The subtitle is
             * shown as the paid price and also parsed to compute the savings.
             */
            public void bindPack(PackViewHolder packViewHolder, int position) {
                if (position < packs.size()) {
                    final Subscription pack = (Subscription) packs.get(position);
                    if (pack != null) {
                        String title = pack.getTitle();
                        String priceText = pack.getSubtitle();
                        JSONObject details = pack.getOfferJson();
                        // getFormattedPrice() must be a currency code accepted by
                        // Currency.getInstance, which throws on an unknown code.
                        Currency currency = Currency.getInstance(pack.getFormattedPrice());
                        String currencySymbol = currency.getSymbol();
                        double discount = pack.getPrice();

                        packViewHolder.titleText.setText(title);
                        packViewHolder.priceText.setText(priceText);

                        if(discount > 0){
                            double pricePaid = 0;
                            try {
                                // Parsed with the US-locale format, so "499.00" gives 499.0. If
                                // parsing fails, pricePaid stays 0.
                                pricePaid = priceFormat.parse(priceText).doubleValue();
                            }catch (ParseException e){
                                e.printStackTrace();
                            }

                            //Calculate actual price value and savings
                            double actualPrice = pricePaid * 100 / (100 - discount);
                            double roundedActualPrice = roundToPrice(actualPrice);

                            if(currencySymbol != null) {
                                packViewHolder.originalPriceText.setText(currencySymbol.concat(priceFormat.format(roundedActualPrice)));
                            }else {
                                packViewHolder.originalPriceText.setText(priceFormat.format(roundedActualPrice));
                            }

                            //Modify precision of savings price to support rounding as well
                            double savingsPrecentage = 100 * (roundedActualPrice - pricePaid) / roundedActualPrice;
                            // Adding 0.501 and rounding raises any fraction to the next whole
                            // percent. Continuing the example: 100 * (700 - 499) / 700 = 28.71,
                            // and 28.71 + 0.501 rounds to 29.
                            double savingsPercentageCeil = (double) Math.round(savingsPrecentage + 0.501);
                            // Switched to whole numbers only for the percentage. The following
                            // lines restore two decimals, which later price formatting and parsing
                            // depend on.
                            priceFormat.setMinimumFractionDigits(0);
                            priceFormat.setMaximumFractionDigits(0);
                            String savingsPercentageText = priceFormat.format(savingsPercentageCeil);
                            packViewHolder.savingsText.setText(getString(R.string.savings_label, savingsPercentageText));

                            priceFormat.setMinimumFractionDigits(2);
                            priceFormat.setMaximumFractionDigits(2);

                            packViewHolder.originalPriceText.setVisibility(View.VISIBLE);
                            packViewHolder.savingsText.setVisibility(View.VISIBLE);
                        }else{
                            packViewHolder.originalPriceText.setVisibility(View.GONE);
                            packViewHolder.savingsText.setVisibility(View.GONE);
                        }

                        // Each key becomes one row. A Boolean shows a tick or a cross, while a
                        // String or Integer shows its text. Any other JSON type leaves the row's
                        // views as inflated. Rows are appended to featuresContainer.
                        if (details != null) {
                            for (Iterator<String> it = details.keys(); it.hasNext(); ) {
                                String key = it.next();
                                // The item view is given as parent only for layout parameters; the
                                // row is attached by the addView call below.
                                View rowView = getLayoutInflater().inflate(R.layout.subscription_pack_details_view, (ViewGroup) packViewHolder.itemView, false);
                                TextView featureNameTV = (TextView) rowView.findViewById(R.id.feature_name);
                                TextView featureValueTV = rowView.findViewById(R.id.feature_value);
                                ImageView featureTickTV = (ImageView) rowView.findViewById(R.id.tickIcon);
                                ImageView featureCrossTV = (ImageView) rowView.findViewById(R.id.crossIcon);
                                // If the lookup fails, the default makes the row show a cross.
                                Object val = Boolean.FALSE;
                                try {
                                    val = details.get(key);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                featureNameTV.setText(key);
                                if (val instanceof Boolean) {
                                    if (((Boolean) val).booleanValue()) {
                                        featureTickTV.setVisibility(View.VISIBLE);
                                        featureCrossTV.setVisibility(View.GONE);
                                    } else {
                                        featureTickTV.setVisibility(View.GONE);
                                        featureCrossTV.setVisibility(View.VISIBLE);
                                    }
                                    featureValueTV.setVisibility(View.GONE);
                                } else if (val instanceof String) {
                                    featureValueTV.setText((String) val);
                                    featureTickTV.setVisibility(View.GONE);
                                    featureCrossTV.setVisibility(View.GONE);
                                    featureValueTV.setVisibility(View.VISIBLE);
                                } else if (val instanceof Integer) {
                                    featureValueTV.setText(String.valueOf(((Integer) val).intValue()));
                                    featureTickTV.setVisibility(View.GONE);
                                    featureCrossTV.setVisibility(View.GONE);
                                    featureValueTV.setVisibility(View.VISIBLE);
                                }
                                packViewHolder.featuresContainer.addView(rowView);
                            }

                        }
                        packViewHolder.subscribeButton.setText(getString(R.string.subscribe_label));
                        // The click handler captures this card's pack, so each button subscribes
                        // to its own pack.
                        packViewHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startSubscribe(pack);
                            }
                        });
                    }
                }
            }

            @Override
            public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_pack_item_view, parent, false);
                return new PackViewHolder(itemView);
            }

            @Override
            public int getItemCount() {
                return packs.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindPack((PackViewHolder) holder, position);
            }

            /**
             * Copies the given list. US locale fixes "." as the decimal mark for both parsing and
             * formatting; with grouping off, 1300 formats as "1300.00", not "1,300.00"; HALF_UP
             * rounds 2.005 up to "2.01".
             */
            PackAdapter(ArrayList phrases) {
                packs.addAll(phrases);
                priceFormat = NumberFormat.getInstance(Locale.US);
                priceFormat.setMaximumFractionDigits(2);
                priceFormat.setMinimumFractionDigits(2);
                priceFormat.setGroupingUsed(false);
		        priceFormat.setRoundingMode(RoundingMode.HALF_UP);
            }

            /**
             * Looks up the card's views once so later binds reuse them.
             */
            class PackViewHolder extends RecyclerView.ViewHolder {

                private final TextView priceText;

                private final TextView titleText;

                private final LinearLayout featuresContainer;

                private final Button subscribeButton;

                private final TextView originalPriceText;

                private final TextView savingsText;

                PackViewHolder(View itemView) {
                    super(itemView);

                    titleText = (TextView) itemView.findViewById(R.id.title);
                    featuresContainer = (LinearLayout) itemView.findViewById(R.id.features_container);
                    subscribeButton = (Button) itemView.findViewById(R.id.subscribe_button);
                    priceText = (TextView) itemView.findViewById(R.id.price);
                    originalPriceText = (TextView) itemView.findViewById(R.id.originalPrice);
                    savingsText = (TextView) itemView.findViewById(R.id.savings_price);
                }
            }
        }

        public SubscriptionListFragment(ViewSubscriptionsRazorPayActivity activity) {
            super();
            this.activity = activity;
        }

    }
}
