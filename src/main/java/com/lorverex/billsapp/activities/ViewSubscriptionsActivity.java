/*
 * Lists the app's subscription plans from Google Play Billing in two tabbed pages and starts
 * purchases. onCreate loads per-product extras from a bundled JSON asset, reads the product ids
 * from a string array, builds the billing client and connects. On success, loadSubscriptionDetails
 * queries those ids, buildSubscriptionList turns the answers into Subscription objects in the
 * shared subscriptions list, and showPager attaches the pager adapter, whose two
 * SubscriptionListFragment pages each filter that list by period type. A subscribe button queries
 * existing subscriptions and launches the billing flow through the static billingClient.
 * refreshStatus fills the status line from a stored premium state and preferences, and runs again
 * on resume, after the pager is shown, and when the purchased_ver preference changes.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.common.collect.ImmutableList;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;

import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;

import base.BaseActivity;

import app.sync.SubscriptionStatus;

import app.model.Subscription;

import app.storage.PreferenceStore;

/**
 * Registers itself both as the billing client's purchase listener and as a preference listener;
 * the preference listener is added in onCreate and removed in onDestroy.
 */
public class ViewSubscriptionsActivity extends BaseActivity implements PreferenceStore.PreferenceListener, PurchasesUpdatedListener {

    private PreferenceStore pref;
    /**
     * Static so the nested static SubscriptionListFragment can reach it; each onCreate assigns a
     * new client, so it holds the client built by the most recent onCreate.
     */
    private static com.android.billingclient.api.BillingClient billingClient;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Replaced in onCreate by the list from the inapp_sku_ids array; its order sets the order of
     * the plans built by buildSubscriptionList.
     */
    private List productIds;
    /**
     * Maps productId to its JSONObject from the bundled asset; filled by loadProductInfo before
     * billing connects, and read by buildSubscriptionList for the discount and detailed
     * description.
     */
    private HashMap productInfo;
    /**
     * Cleared and refilled by buildSubscriptionList; the pager adapter hands this same list object
     * to both pages.
     */
    private ArrayList subscriptions;
    private SubscriptionPagerAdapter pagerAdapter;
    private TextView statusView;
    /**
     * Shown by connectBilling and by the refresh menu item; dismissed by showPager, showLoadError
     * or the connection error paths.
     */
    private ProgressDialog progressDialog;

    public ViewSubscriptionsActivity() {
        subscriptions = new ArrayList();
        productIds = new ArrayList();
        productInfo = new HashMap();
    }

    /**
     * Shows the spinner. A result code of 0 moves on to loadSubscriptionDetails, whose path
     * dismisses it in showPager. Any other code, or the onBillingServiceDisconnected() callback,
     * dismisses it and shows the error text.
     */
    private void connectBilling() {
        progressDialog.show();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult != null) {
                    if (billingResult.getResponseCode() == 0)
                        loadSubscriptionDetails();
                    else {
                        progressDialog.dismiss();
                        statusView.setText(getString(R.string.error_fetching_subscription_data));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                progressDialog.dismiss();
                statusView.setText(getString(R.string.error_fetching_subscription_data));
            }
        });
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network;
     * called only to gate the refresh menu item.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Builds one "subs" product entry per configured id and requests their details; the answer
     * arrives in handleDetailsResult, which moves UI work to the main thread. A SubscriptionStatus
     * task built with this activity is started on each call, whatever the query's outcome.
     */
    private void loadSubscriptionDetails() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for(String id: (List<String>) productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType("subs")
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> handleDetailsResult(billingResult, productDetailsList));

        SubscriptionStatus updateSubscriptionInfo = new SubscriptionStatus(ViewSubscriptionsActivity.this);
        updateSubscriptionInfo.execute();
    }

    /**
     * Touches the dialog and status view, so it must run on the UI thread; handleDetailsResult
     * posts it with runOnUiThread.
     */
    private void showLoadError() {
        progressDialog.dismiss();
        statusView.setText(getString(R.string.error_fetching_subscription_data));
    }

    /**
     * Code 0 passes the list on to buildSubscriptionList and any other code only shows the load
     * error. No empty-list check is made here, so an empty answer yields an empty subscriptions
     * list and showPager then leaves the pager without an adapter.
     */
    private void handleDetailsResult(BillingResult billingResult, List productDetailsList) {
        if(billingResult.getResponseCode() == 0) {
            buildSubscriptionList(productDetailsList);
        } else {
            runOnUiThread(() -> showLoadError());
        }
    }

    /**
     * The adapter is attached and the tabs are shown only when at least one plan was built; with
     * none, only the spinner is dismissed and the status line keeps its text. refreshStatus runs
     * after the tabs appear.
     */
    private void showPager() {
        if(subscriptions.size() > 0) {
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setVisibility(View.VISIBLE);
            refreshStatus();
        }
        progressDialog.dismiss();
    }

    /**
     * Uses the title of the first returned product, cut before the first '(' so "Gold (Extra)"
     * becomes "Gold " with the trailing space kept. Tapping the status line then opens
     * subscription management; an empty list shows the fetch error instead.
     */
    private void showPlanName(List purchaseList) {
        if(!purchaseList.isEmpty()) {
            String planType = ((ProductDetails) purchaseList.get(0)).getTitle();
            String newPlan;
            if(planType.contains("(")) {
                newPlan = planType.substring(0, planType.indexOf('('));
            } else {
                newPlan = planType;
            }
            statusView.setText( getString(R.string.active_plan_details, newPlan));
            statusView.setOnClickListener(new OpenSubscriptionsClickListener(this));
        } else {
            statusView.setText(getString(R.string.error_fetching_subscription_data));
        }
    }


    /**
     * Moves the returned list onto the UI thread for showPlanName, which handles the empty case.
     */
    private void handleSubscriptionsResult(BillingResult billingResult, List purchaseList) {
        runOnUiThread(() -> showPlanName(purchaseList));
    }

    /**
     * Package-private so OpenSubscriptionsClickListener can call it. Opens the store's
     * subscriptions page with an ACTION_VIEW intent and adds the stored purchased SKU as an sku
     * query parameter when one exists. When no app can handle the intent, nothing is shown to the
     * user, and the stack trace is printed only in debug mode.
     */
    final void openSubscriptionManagement() {
        String sku = pref.getString(getString(R.string.purchased_sku), null);
        String url = "https://play.google.com/store/account/subscriptions?package=com.lorverex.btprinter";
        if(sku != null) {
            url = url.concat("&sku=").concat(sku);
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if(AppUtils.debugMode)
                e.printStackTrace();
        }
    }

    /**
     * Walks productIds in order and, for each id, every returned detail with the same product id,
     * so plan order follows the id array and not the billing answer. Products with no subscription
     * offers are dropped. Price, currency code, billing period and micros all come from the first
     * pricing phase of the first offer.
     */
    private void buildSubscriptionList(List productDetails) {
        ArrayList tempList = new ArrayList();
        for(String productId: (List<String>) productIds) {
            for (ProductDetails productDetail : (List<ProductDetails>) productDetails) {
                String id = productDetail.getProductId();
                if(productId.equals(id)) {
                    // With no asset entry, the discount stays 0 and the description null. Inside
                    // the try, a missing or non-numeric discount throws before the description is
                    // read, so both keep their defaults; a missing DetailedDescription keeps the
                    // discount already read.
                    JSONObject otherInfo = (JSONObject) productInfo.get(productId);
                    String description = null;
                    double discount = 0;
                    if(otherInfo != null) {
                        try {
                            discount = otherInfo.getDouble("discount");
                            description = otherInfo.getJSONObject("DetailedDescription").toString();
                        } catch (JSONException e) {
                            if(AppUtils.debugMode)
                                e.printStackTrace();
                        }
                    }
                    String type = productDetail.getProductType();
                    String sName = productDetail.getTitle();
                    String sDesc = productDetail.getDescription();
                    List offerDetails = productDetail.getSubscriptionOfferDetails();
                    String price = null;
                    String token = null;
                    String currency = null;

                    if(offerDetails != null && !offerDetails.isEmpty()) {
                        price = ((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) offerDetails.get(0)).getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice();
                        currency = ((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) offerDetails.get(0)).getPricingPhases().getPricingPhaseList().get(0)).getPriceCurrencyCode();
                        // token receives the phase's billing period string, not an offer token.
                        token = ((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) offerDetails.get(0)).getPricingPhases().getPricingPhaseList().get(0)).getBillingPeriod();
                        String newSName;
                        // The title is cut before the first '(' in the same way as in
                        // showPlanName.
                        if(sName.contains("(")) {
                            newSName = sName.substring(0, sName.indexOf('('));
                        } else {
                            newSName = sName;
                        }
                        Subscription s = new Subscription(type, newSName, id, sDesc, price, currency, token, false, discount, description );
                        // Keeps the ProductDetails so that the subscribe button can later launch
                        // the billing flow with them.
                        s.setDetails(productDetail);
                        // Micros are millionths of the price unit, for example 3,990,000 for 3.99;
                        // bindItem divides them by 1,000,000.
                        s.setPriceMicros(((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails)offerDetails.get(0)).getPricingPhases().getPricingPhaseList().get(0)).getPriceAmountMicros());
                        tempList.add(s);
                    }
                }
            }
        }
        // The shared list is replaced only after the full scan. showPager is posted to the UI
        // thread because this method is reached from the billing callback.
        subscriptions.clear();
        subscriptions.addAll(tempList);
        runOnUiThread(() -> showPager());
    }

    /**
     * Reads the bundled JSON array asset and indexes each element by its productId. If the asset
     * can't be opened or parsed, the map stays empty and plans show with no discount or
     * description. An element without productId is skipped and its stack trace printed, and a
     * later element with the same productId replaces an earlier one.
     */
    private void loadProductInfo() {
        productInfo.clear();
        JSONArray data = null;
        try {
            AssetManager am = getAssets();
            InputStream is = am.open("nanobills_product_list.json");

            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String jsonString = new String(buffer, "UTF-8");
            data = new JSONArray(jsonString);
        } catch (IOException | JSONException e) {
            if(AppUtils.debugMode)
                e.printStackTrace();
        }
        if(data == null) return;
        for(int i = 0; i <data.length(); i++) {
            try {
                JSONObject obj = data.getJSONObject(i);
                String id = obj.getString("productId");
                productInfo.put(id, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the status text from the stored premium state returned by
     * AppUtils.getStoredIntValue. States 2001, 2002 and 2008 show the stored end date as
     * dd-MMM-yyyy; 2004 and 2011 look up the purchased SKU's details and show its plan name
     * asynchronously; the other listed states set fixed strings, and any unlisted value hides the
     * status line.
     */
    private void refreshStatus() {
        int premiumState = AppUtils.getStoredIntValue(this);
        String sku = pref.getString(getString(R.string.purchased_sku), null);
        switch (premiumState) {
            case 2001:
            case 2002:
            case 2008:
                // With no stored end date, the default -1 gives a time one millisecond before the
                // epoch.
                long end_date = pref.getLong(getString(R.string.purchased_sku_end_date), -1L);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(end_date);
                String endDate = AppUtils.formatDate(calendar.getTime(), "dd-MMM-yyyy");
                statusView.setText(getString(R.string.subscription_active_till_date, endDate));
                break;
            case 2004:
            case 2011:
                // Without a stored SKU nothing is queried and the status text is left as it was.
                if(sku != null) {
                    ArrayList<String> skuList;
                    skuList = new ArrayList<>();
                    skuList.add(sku);
                    QueryProductDetailsParams.Builder params =
                            QueryProductDetailsParams.newBuilder();
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    for (String id : skuList) {
                        products.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType("subs")
                                .build());
                    }
                    params.setProductList(products);
                    // The answer goes to handleSubscriptionsResult, which passes it to
                    // showPlanName on the UI thread.
                    billingClient.queryProductDetailsAsync(params.build(), (billingResult, list) -> handleSubscriptionsResult(billingResult, list));
                }
                break;
            case 2003:
                statusView.setText(getString(R.string.trial_version_status));
                break;
            case 2006:
                statusView.setText(R.string.subscription_expired_status);
                break;
            case 2009:
                statusView.setText(R.string.free_version_status);
                break;
            case 2005:
            case 2007:
                statusView.setText(R.string.subscription_paused);
                break;
            case 2010:
                statusView.setText(R.string.subscription_on_hold_status);
                break;
            default:
                statusView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPreferenceChanged(String pref) {
        if(pref != null && pref.equals(getString(R.string.purchased_ver))) {
            refreshStatus();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // With code 0 and a list, entries with state 1 whose isAcknowledged() is false are sent for
        // acknowledgement, and that result is ignored. Code 1 shows the cancellation toast; any
        // other code is shown with its number.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                int purchaseState = purchase.getPurchaseState();
                // Only state 1, PURCHASED in the billing library, is acknowledged; other states
                // are left alone.
                if (purchaseState == 1) {
                    if (!purchase.isAcknowledged()) {
                        com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                                com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult1) {
                                // The acknowledgement result is not used.
                            }
                        });
                    }
                }
            }
        } else if (responseCode == 1) {
            Toast.makeText(this, getString(R.string.user_cancelled_purchase), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ViewSubscriptionsActivity.this,
                    getString(R.string.error_purchasing_app, responseCode), Toast.LENGTH_SHORT).show();
        }
        // Starts a SubscriptionStatus task after every outcome, cancellations and errors included.
        SubscriptionStatus updateSubscriptionInfo = new SubscriptionStatus(ViewSubscriptionsActivity.this);
        updateSubscriptionInfo.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_pages);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if(ab!= null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        loadProductInfo();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Arrays.asList gives a fixed-size list backed by the resource array; it replaces the list
        // made in the constructor.
        productIds = Arrays.asList(getResources().getStringArray(R.array.inapp_sku_ids));

        com.android.billingclient.api.PendingPurchasesParams params =
                com.android.billingclient.api.PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        // The activity itself goes into the builder; it implements PurchasesUpdatedListener, whose onPurchasesUpdated() is below.
        billingClient = com.android.billingclient.api.BillingClient
                .newBuilder(this)
                .enablePendingPurchases(params)
                .setListener(this)
                .build();

        statusView = findViewById(R.id.subscription_status);
        pagerAdapter = new SubscriptionPagerAdapter(
                getSupportFragmentManager());

        viewPager = findViewById(R.id.container);

        tabLayout = findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);

        pref = PreferenceStore.getInstance(this);
        // Listens for changes to purchased_ver only; onDestroy removes the listener.
        pref.addListener(this, getString(R.string.purchased_ver), new Handler());
        connectBilling();
        Analytics.getInstance(this)
                .logEvent("opened_subscription", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_subscription, menu);
        MenuItem defMenu = menu.findItem(R.id.restore_item);
        defMenu.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        pref.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
        } else if (id == R.id.refresh_item) {
            if(isNetworkConnected()) {
                progressDialog.show();
                loadSubscriptionDetails();
            } else {
                Toast.makeText(this, getString(R.string.please_check_your_network_connection), Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshStatus();
    }

    /**
     * One pager page. Its arguments carry the full plan list and a type, 1 or 2, which picks the
     * heading and filters plans by getPeriodType(); planType starts at -1, which matches no
     * heading.
     */
    public static class SubscriptionListFragment extends Fragment {

        private ArrayList items;
        private int planType;

        public SubscriptionListFragment() {
            items = new ArrayList();
            planType = -1;
        }

        /**
         * Rounds a price up to a step that grows with its size: 1 below 50, 10 below 500, 100
         * below 5000, 1000 below 50000, else 10000. Adding 0.501 before Math.round pushes even
         * exact multiples up one step: 449.99 gives 44.999+0.501=45.501, rounded to 46, so 460,
         * and 40 gives 41.
         */
        private double roundPrice(double price) {
            int divBy = 0;
            if(price  < 50) {
                divBy = 1;
            } else if(price < 500) {
                divBy = 10;
            } else if(price < 5000) {
                divBy = 100;
            } else if(price < 50000) {
                divBy = 1000;
            } else {
                divBy = 10000;
            }
            return divBy * Math.round(price / divBy + 0.501);
        }

        /**
         * On code 0, the last entry of purchasesList supplies the old token for replacement params
         * with mode 2; with no entries, a plain flow is built. The offer comes from the first
         * entry of productDetail.getSubscriptionOfferDetails(). Any other code does nothing and shows no message.
         */
        private void onPurchaseResult(ProductDetails productDetail, BillingResult at, List purchasesList) {
            int responseCode = at.getResponseCode();
            if(responseCode == 0) {
                com.android.billingclient.api.BillingFlowParams billingFlowParams;

                com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams upgradeParams = null;
                if(!purchasesList.isEmpty()) {
                    // With several subscriptions returned, only the last listed one is passed as
                    // the one being replaced.
                    Purchase oldPurchase = (Purchase) purchasesList.get(purchasesList.size() - 1);
                    upgradeParams =
                            com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(oldPurchase.getPurchaseToken())
                            .setSubscriptionReplacementMode(2)
                            .build();
                }
                // get(0) needs at least one offer; buildSubscriptionList only creates a
                // Subscription, and so only stores details for the button, when the product's
                // offer list is non-empty.
                ImmutableList productDetailsParamsList = ImmutableList.of(
                        com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetail)
                                .setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetail.getSubscriptionOfferDetails().get(0)).getOfferToken())
                                .build());

                if(upgradeParams != null) {
                    billingFlowParams = com.android.billingclient.api.BillingFlowParams
                            .newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setSubscriptionUpdateParams(upgradeParams)
                            .build();
                } else {
                    billingFlowParams = com.android.billingclient.api.BillingFlowParams
                            .newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                }

                // The launch and the analytics event are skipped when getActivity() returns null.
                if(getActivity() != null) {
                    ViewSubscriptionsActivity.billingClient.launchBillingFlow(getActivity(), billingFlowParams);
                    Analytics.getInstance(getContext())
                            .logEvent("launched_purchase", null);
                }
            }
        }

        /**
         * Queries the current subscription purchases first so that onPurchaseResult can pass an
         * existing purchase token and launch a replacement of that purchase.
         */
        private void startPurchase(ProductDetails productDetail) {
            ViewSubscriptionsActivity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                    (at, purchasesList) -> onPurchaseResult(productDetail, at, purchasesList));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.activity_subscription_list, container, false);
            Bundle bundle = getArguments();
            if (bundle != null) {
                items = (ArrayList) bundle.getParcelableArrayList(
                        "list");
                planType = bundle.getInt("type");
            }
            final TextView scrollHint = rootView.findViewById(R.id.scroll_hint);
            final RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
            final TextView headingView= rootView.findViewById(R.id.pager_theme_title);
            if(planType == 1) {
                headingView.setText(R.string.monthly_plans);
            } else if (planType == 2) {
                headingView.setText(R.string.annual_plans);
            }

            final NPALinearLayoutManager layoutManager = new NPALinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            final ArrayList filteredItems = new ArrayList();
            // Both pages receive the full list and keep only the items whose getPeriodType() equals
            // this page's type.
            for(Object sub: items) {
                if(planType == ((Subscription) sub).getPeriodType()) {
                    filteredItems.add(sub);
                }
            }
            // A page with no matching plans hides its recycler view.
            if(filteredItems.size() > 0)
                recyclerView.setVisibility(View.VISIBLE);
            else
                recyclerView.setVisibility(View.GONE);

            recyclerView.setAdapter(new SubscriptionAdapter(filteredItems));
            // The hint hides when findLastVisibleItemPosition() equals the last index of
            // filteredItems and shows otherwise; a zero vertical scroll changes nothing.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(dy > 0) {
                        int lastItem = layoutManager.findLastVisibleItemPosition();
                        if (filteredItems.size() - 1 == lastItem)
                            scrollHint.setVisibility(View.GONE);
                        else
                            scrollHint.setVisibility(View.VISIBLE);
                    } else if(dy < 0) {
                        int lastItem = layoutManager.findLastVisibleItemPosition();
                        if (filteredItems.size() - 1 == lastItem)
                            scrollHint.setVisibility(View.GONE);
                        else
                            scrollHint.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Sets the initial hint state: shown only if the list can scroll further down at this
            // point.
            if(recyclerView.canScrollVertically(1))
                scrollHint.setVisibility(View.VISIBLE);
            else
                scrollHint.setVisibility(View.GONE);

            return rootView;
        }

        /**
         * Binds each plan to a subscription_options card: title, subtitle, device badge, the price
         * before discount with the percent off, feature rows and a subscribe button.
         */
        private class SubscriptionAdapter extends RecyclerView.Adapter {

            private ArrayList items;
            private NumberFormat formatter;

            /**
             * Works on its own copy of the filtered plans. The formatter prints US-style numbers
             * with exactly two decimals, no grouping and half-up rounding, so 1234.5 prints as
             * 1234.50.
             */
            SubscriptionAdapter(ArrayList itemsList) {
                items = new ArrayList();
                this.items.addAll(itemsList);
                formatter = NumberFormat.getInstance(Locale.US);
                formatter.setMaximumFractionDigits(2);
                formatter.setMinimumFractionDigits(2);
                formatter.setGroupingUsed(false);
                formatter.setRoundingMode(RoundingMode.HALF_UP);
            }

            class SubscriptionViewHolder extends RecyclerView.ViewHolder {

                private final TextView titleView;
                private final TextView descriptionView;
                private final LinearLayout featuresContainer;
                private final Button subscribeButton;
                private final TextView badgeView;
                private final TextView priceView;
                private final TextView discountView;

                SubscriptionViewHolder(View view) {
                    super(view);
                    titleView = view.findViewById(R.id.subscription_name);
                    featuresContainer = view.findViewById(R.id.features_container);
                    subscribeButton = view.findViewById(R.id.subscribe_button);
                    descriptionView = view.findViewById(R.id.subscription_description);
                    badgeView = view.findViewById(R.id.badge_tag);
                    priceView = view.findViewById(R.id.price_text);
                    discountView = view.findViewById(R.id.discount_text);
                }
            }

            @Override
            public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.subscription_options, parent, false);
                return new SubscriptionViewHolder(view);
            }

            /**
             * Positions past the list are ignored. Values come from the Subscription getters as
             * named: getFormattedPrice() is passed to Currency.getInstance as a currency code to
             * get the symbol, getPrice() is used as the discount percentage, and micros divided by
             * 1,000,000 give the actual price.
             */
            public void bindItem(SubscriptionViewHolder holder, final int position) {
                if (position < items.size()) {
                    final Subscription subscription = ((Subscription) items.get(position));
                    if(subscription != null) {
                        String title = subscription.getTitle();
                        String description = subscription.getSubtitle();
                        JSONObject featuresObj = subscription.getOfferJson();
                        String priceLocale = Currency.getInstance(subscription.getFormattedPrice()).getSymbol();
                        int sType = subscription.getPeriodType();
                        double discount= subscription.getPrice();
                        double priceRounded = subscription.getPriceMicros() / 1000000.0;
                        holder.titleView.setText(title);

                        holder.descriptionView.setText(description);
                        // Type 1 shows the single-device badge, type 2 the all-devices badge, and
                        // any other type hides the badge.
                        if(sType == 1) {
                            holder.badgeView.setText(getString(R.string.single_device));
                        } else if(sType == 2) {
                            holder.badgeView.setText(getString(R.string.all_devices));
                        } else {
                            holder.badgeView.setVisibility(View.GONE);
                        }
                        // With a discount, the price shown is the pre-discount price rebuilt from
                        // the actual price and rounded up by roundPrice: 3.99 at 20 gives
                        // 3.99*100/80=4.9875, rounded to 5 and shown as the symbol followed by
                        // 5.00. With no positive discount, both the price and discount views are
                        // hidden.
                        if(discount > 0) {
                            double price = roundPrice((priceRounded * 100) / (100 - discount));

                            if(priceLocale != null) {
                                holder.priceView.setText(priceLocale.concat(formatter.format(price)));
                            } else {
                                holder.priceView.setText(formatter.format(price));
                            }

                            // The percent off is recomputed from the rounded price and pushed up
                            // the same way: (5-3.99)*100/5=20.2, plus 0.501 gives 20.701, which
                            // rounds to 21.
                            double discountPercent = (price - priceRounded) * 100 / price;
                            discountPercent = Math.round(discountPercent + 0.501);
                            // The formatter is shared by all binds, so it switches to whole
                            // numbers only for the percent and goes back to two decimals right
                            // after.
                            formatter.setMinimumFractionDigits(0);
                            formatter.setMaximumFractionDigits(0);

                            holder.discountView.setText(getString( R.string.percent_off, formatter.format(discountPercent)));
                            formatter.setMinimumFractionDigits(2);
                            formatter.setMaximumFractionDigits(2);
                            holder.priceView.setVisibility(View.VISIBLE);
                            holder.discountView.setVisibility(View.VISIBLE);
                        } else {
                            holder.priceView.setVisibility(View.GONE);
                            holder.discountView.setVisibility(View.GONE);
                        }
                        // Each key of the offer JSON becomes a feature row. A true Boolean shows
                        // the included icon and false the not-included icon; a String or an
                        // Integer shows as sub text with both icons hidden; any other value type
                        // leaves the row with only its key text and the layout's default
                        // visibilities.
                        if(featuresObj != null) {
                            Iterator<String> keys = featuresObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                View v1 = getLayoutInflater().inflate(R.layout.subscription_item, (ViewGroup) holder.itemView, false);
                                TextView textView = v1.findViewById(R.id.item_text);
                                TextView subTextView = v1.findViewById(R.id.item_sub_text);
                                ImageView subscribedIcon = v1.findViewById(R.id.subscribed_item);
                                ImageView unsubscribedIcon = v1.findViewById(R.id.not_subscribed_item);
                                // If reading the value fails, it stays FALSE and the row shows the
                                // not-included icon.
                                Object value = Boolean.FALSE;
                                try {
                                    value = featuresObj.get(key);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                textView.setText(key);
                                if(value instanceof Boolean) {
                                    if((Boolean) value) {
                                        subscribedIcon.setVisibility(View.VISIBLE);
                                        unsubscribedIcon.setVisibility(View.GONE);
                                    } else {
                                        subscribedIcon.setVisibility(View.GONE);
                                        unsubscribedIcon.setVisibility(View.VISIBLE);
                                    }
                                    subTextView.setVisibility(View.GONE);
                                } else {
                                    String subText = null;
                                    if(value instanceof String) {
                                        subText = (String) value;
                                    } else if (value instanceof Integer) {
                                        subText = String.valueOf((int)value);
                                    }
                                    if(subText != null) {
                                        subTextView.setText(subText);
                                        subscribedIcon.setVisibility(View.GONE);
                                        unsubscribedIcon.setVisibility(View.GONE);
                                        subTextView.setVisibility(View.VISIBLE);
                                    }
                                }
                                holder.featuresContainer.addView(v1);
                            }
                            // An empty JSON object gets a single row that shows getCurrency() with
                            // no icons or sub text, the same as a missing object in the else
                            // branch.
                            if(featuresObj.length() == 0) {
                                View v1 = getLayoutInflater().inflate(R.layout.subscription_item, (ViewGroup) holder.itemView, false);
                                TextView textView = v1.findViewById(R.id.item_text);
                                TextView subTextView = v1.findViewById(R.id.item_sub_text);
                                ImageView subscribedIcon = v1.findViewById(R.id.subscribed_item);
                                ImageView unsubscribedIcon = v1.findViewById(R.id.not_subscribed_item);

                                textView.setText(subscription.getCurrency());
                                subscribedIcon.setVisibility(View.GONE);
                                unsubscribedIcon.setVisibility(View.GONE);
                                subTextView.setVisibility(View.GONE);
                                holder.featuresContainer.addView(v1);
                            }
                        } else {
                            View v1 = getLayoutInflater().inflate(R.layout.subscription_item, (ViewGroup) holder.itemView, false);
                            TextView textView = v1.findViewById(R.id.item_text);
                            TextView subTextView = v1.findViewById(R.id.item_sub_text);
                            ImageView subscribedIcon = v1.findViewById(R.id.subscribed_item);
                            ImageView unsubscribedIcon = v1.findViewById(R.id.not_subscribed_item);

                            textView.setText(subscription.getCurrency());
                            subscribedIcon.setVisibility(View.GONE);
                            unsubscribedIcon.setVisibility(View.GONE);
                            subTextView.setVisibility(View.GONE);
                            holder.featuresContainer.addView(v1);
                        }
                        holder.subscribeButton.setText(getString(R.string.subscribe));

                        holder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The purchase uses the product details stored by
                                // buildSubscriptionList through setDetails.
                                startPurchase(subscription.getDetails());
                            }
                        });
                    }
                }
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                bindItem((SubscriptionViewHolder) holder, position);
            }
        }
    }

    /**
     * An inner class, not static, because getItem reads the activity's subscriptions list;
     * showPager attaches it only after that list has been filled.
     */
    public class SubscriptionPagerAdapter extends FragmentPagerAdapter {

        SubscriptionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new SubscriptionListFragment();
            Bundle args = new Bundle();
            switch(position) {
                case 0:
                    args.putInt("type", 1);
                    args.putParcelableArrayList("list", subscriptions);
                    break;
                case 1:
                    args.putInt("type", 2);
                    args.putParcelableArrayList("list", subscriptions);
                    break;
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "Monthly";
                    break;
                case 1:
                    title = "Annual";
                    break;
            }
            return title;
        }
    }
}
