/*
 * Shows the SMS balance and the list of SMS packs, and sells packs through one of two payment
 * paths. A refresh runs a status task that fills the balance view, and a product list task that
 * either shows the server's packs at once or first connects the billing client, merges store
 * product details into the packs and consumes any purchases still left unconsumed. A pack whose
 * product id is "IN" is sold through a Razorpay order, then checkout, then server verification.
 * Any other pack opens the Play Billing flow, whose result arrives in onPurchasesUpdated. Both
 * paths end by storing or syncing the purchase and running a refresh. The shared packList field is
 * also the adapter's item list, so every change to it must be followed by a notify on the adapter.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.common.collect.ImmutableList;

import ui.ActionBarHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.db.MasterInfoManager;

import base.BaseActivity;
import ui.StoreActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.sync.ClaimDemoPackageTask;
import app.sync.RazorPayOrderTask;
import app.sync.RazorPayVerifyTask;
import app.sync.SmsProductListTask;
import app.sync.SmsSubscriptionStatusTask;

import app.model.BillSummary;
import app.model.Company;
import app.model.PurchaseRecord;
import app.model.RazorPayOrderRequest;
import app.model.RazorPayOrderResult;
import app.model.SelectableOption;

import app.storage.PreferenceStore;
import app.storage.PurchaseDao;
import app.storage.SmsPurchaseDao;

/**
 * Serves as its own callback target for the order task, the Razorpay checkout, the verify task and
 * the billing client. Results from each payment step therefore come back into this activity's
 * override methods rather than into separate listeners.
 */
public class SmsSubscriptionActivity extends BaseActivity implements RazorPayOrderTask.OnOrderListener, PaymentResultWithDataListener, RazorPayVerifyTask.OnVerifyListener, PurchasesUpdatedListener {

    private TextView balanceText, balanceLabel;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private CheckBox autoRenewCheck;
    private FrameLayout loadingLayout;
    private LinearLayout contentLayout, subscribeLayout;
    private PreferenceStore localStore;
    private SmsPurchaseDao subscriptionStore;
    private ProgressDialog progressDialog;
    /**
     * The raw pack list from the last product list task. It is read by the billing setup listener
     * when the connection finishes, so it has to be set before queryPurchaseHistory is called.
     */
    private ArrayList<PurchaseRecord> smsPacks;
    private TextView emptyText;
    /**
     * Static, so it is shared by every instance of this activity. Each onCreate replaces it with a
     * new client whose listener is the new instance, and onDestroy ends the connection.
     */
    private static BillingClient billingClient;
    /**
     * Created in onCreate and handed to every startConnection call. A successful setup queries
     * product details and unconsumed purchases, while a failed setup or a lost connection shows
     * the empty state.
     */
    private BillingClientStateListener billingListener;
    /**
     * The same list object is passed to PackAdapter, so clearing or filling it here changes the
     * adapter's data directly.
     */
    private ArrayList<PurchaseRecord> packList;
    private PackAdapter packAdapter;

    /**
     * Balance is the sum of paid counts minus the sum of total counts over the active purchases.
     * For example, paid counts of 500 and 1000 with total counts of 200 and 100 show 1200 units,
     * with a label built from 1500.
     */
    private void updateBalance() {
        // Only the status value 9002 shows a number. Any other status hides the count and shows
        // the activation prompt with an arrow icon.
        if (AppUtils.getSmsSubscriptionStatus(SmsSubscriptionActivity.this) == 9002){
            ArrayList<BillSummary> subscriptions = subscriptionStore.getActivePurchases();
            int packTotal = 0, usageTotal = 0;
            for (BillSummary subscription : subscriptions){
                packTotal += subscription.getPaidCount();
                usageTotal += subscription.getTotalCount();
            }
            int balance = packTotal - usageTotal;
            balanceText.setText(String.valueOf(balance));
            balanceText.setVisibility(View.VISIBLE);
            balanceLabel.setText(getString(R.string.sms_units_of_packs, packTotal));
            // Clears the arrow icon that the other branch sets, because the same label view is
            // reused across refreshes.
            balanceLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            balanceText.setText("");
            balanceText.setVisibility(View.GONE);
            balanceLabel.setText(getString(R.string.sms_activate_subscription));
            Drawable img = ContextCompat.getDrawable(SmsSubscriptionActivity.this,R.drawable.ic_arrow_right);
            balanceLabel.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
        }
        // Both branches end by swapping the balance spinner for the content, which undoes the
        // first half of showLoading.
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Claims the package named by the tryNow_package string on the server. This runs only when a
     * network is available, and the progress dialog stays up until the callback returns.
     */
    private void redeemVoucher(){
        if(isNetworkAvailable()){
            showProgress();
            new ClaimDemoPackageTask(SmsSubscriptionActivity.this, new ClaimDemoPackageTask.ClaimCallback() {
                @Override
                public void onClaimResult(JSONObject resultJson) {
                    hideProgress();
                    if (resultJson != null) {
                        try {
                            boolean result = resultJson.getBoolean("result");
                            // getString throws when "msg" is absent, so such a response falls into
                            // the catch block and neither refreshes nor shows a toast, even when
                            // result is true.
                            String msg = resultJson.getString("msg");
                            if (result) {
                                // A successful claim reloads the balance and pack list, and also
                                // ticks auto-renew. Ticking auto-renew writes the preference
                                // through the checkbox listener.
                                refreshSubscriptionData();
                                autoRenewCheck.setChecked(true);
                            } else if (msg != null && !msg.isEmpty()) {
                                Toast.makeText(SmsSubscriptionActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            if (AppUtils.debugMode) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).execute(getString(R.string.tryNow_package));
        } else {
            Toast.makeText(SmsSubscriptionActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does not query anything by itself. It only starts the billing connection, and the actual
     * queries run in billingListener once setup succeeds.
     */
    private void queryPurchaseHistory() {
        billingClient.startConnection(billingListener);
    }

    /**
     * Lists purchases of one-time products that the store still holds. Each purchased one is
     * consumed in onPurchasesQueried.
     */
    private void queryInAppProducts() {
        QueryPurchasesParams queryParams =QueryPurchasesParams.newBuilder().setProductType("inapp").build();
                        billingClient.queryPurchasesAsync(queryParams, this::onPurchasesQueried);
    }

    /**
     * The purchase object is captured in the callback so that onPurchaseConsumed can record its
     * products once consumption succeeds.
     */
    private void consumePurchase(final Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                            onPurchaseConsumed(purchase, billingResult, outToken);
                        });
    }

    /**
     * Each pack's order id is used as the store product id. Matching in matchProductDetails relies
     * on this same pairing.
     */
    private void queryProductDetails(ArrayList<PurchaseRecord> skuList) {
        ArrayList<String> skuIds = new ArrayList<>();
        for (PurchaseRecord item : skuList) {
            skuIds.add(item.getOrderId());
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : skuIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        // The callback may run off the main thread, which is why the success and failure paths
        // each post their view changes with runOnUiThread.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, skuDetailsList1) -> {
            onProductDetailsResult(skuList, billingResult, skuDetailsList1);
        });
    }

    /**
     * Returns true only when there is an active network that reports itself connected. It returns
     * false when the connectivity service is unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Rounds the price up to a step that grows with its magnitude
    private double roundPrice(double price){
        // The step is the power of ten one decade below the price band. For example, 123.4 uses a
        // step of 10, so 12.34 plus 0.501 gives 12.841, which rounds to 13, and the result is 130.
        // An exact multiple still moves up one step, so 40 gives 41.
        int round;
        if(price<50){
            round = 1;
        }else if (price<500){
            round = 10;
        }else if (price<5000){
            round = 100;
        }else if (price<50000){
            round = 1000;
        }else {
            round = 10000;
        }
        return Math.round((price/round)+0.501) * round;
    }

    /**
     * Starts the status task and the product list task together. Their callbacks update different
     * views, so they can finish in either order.
     */
    private void refreshSubscriptionData() {
        showLoading();
        //check for current package status
        new SmsSubscriptionStatusTask(this, new SmsSubscriptionStatusTask.SmsStatusCallback(){
            @Override
            public void onComplete() {
                updateBalance();
                updateSubscribeVisibility();
            }
        }).execute();
        //get the list of SMS packs
        new SmsProductListTask(this, new SmsProductListTask.SmsProductListCallback(){
            @Override
            public void onComplete(ArrayList<PurchaseRecord> packs, boolean useBilling) {
                // Kept for the billing setup listener, which merges store details into these
                // records before they are shown.
                smsPacks = packs;
                if(useBilling){
                    queryPurchaseHistory();
                }else{
                    // On the server-only path the list is cleared before filling so that repeated
                    // refreshes do not duplicate packs.
                    packList.clear();
                    if (packs.size() > 0) {
                        showContent();
                        packList.addAll(packs);
                        packAdapter.notifyDataSetChanged();
                    } else {
                        showEmptyState();
                    }
                }
            }
        }).execute();
    }

    /**
     * Handles a purchase completed through the billing flow. Each product in it is saved locally
     * before consumption is requested, so the local record exists whatever the consume result is.
     */
    private void handlePurchase(Purchase purchase) {
        for(String pId : purchase.getSkus()){
            // The same record shape, including the trailing 3, is written by onPurchaseConsumed
            // for purchases found on a later query.
            SelectableOption item = new SelectableOption(pId, purchase.getPurchaseToken(), String.valueOf(purchase.getPurchaseTime()), purchase.getPurchaseState(), purchase.isAutoRenewing(), 3);
            PurchaseDao.getInstance(this).savePurchase(item);
        }
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, (billingResult1, outToken) -> {
            onConsumeResult(billingResult1, outToken);
        });

        // Without a network the sync and refresh are skipped. The purchase stays in local storage
        // only until a later sync.
        if (isNetworkAvailable()) {
            Intent subService = new Intent(this, SyncDataService.class);
            subService.setAction("com.lorverex.billsapp.services.action.SYNC_SMS_PURCHASES");
            SyncDataService.enqueue(this, subService);
            refreshSubscriptionData();
        }
    }

    /**
     * Checks isShowing first so that a callback arriving after the dialog was already dismissed
     * does nothing.
     */
    private void hideProgress(){
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hides both the loading layout and the empty text, so it can follow either showLoading or
     * showEmptyState.
     */
    private void showContent(){
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    private void showEmptyState(){
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Handles purchases that the store still holds unconsumed, for example ones left over from an
     * earlier session. Only those in the purchased state are consumed, and pending ones are left
     * alone.
     */
    private void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchaseList) {
        // response code 0: OK
        if (billingResult.getResponseCode() == 0) {
            for (Purchase purchase : purchaseList) {
                // Process non-consumed purchases.
                if (AppUtils.debugMode)
                    Log.d("SmsSubscriptionActivity", "Non-consumed purchase with order Id: " + purchase.getOrderId());
                // purchase state 1: purchased
                if (purchase.getPurchaseState() == 1) {
                    consumePurchase(purchase);
                }
            }
        }
    }

    /**
     * Runs only through consumePurchase. Products are saved and the sync is queued only when
     * consumption succeeded, so a failed consume leaves no local record and the purchase shows up
     * again on the next query.
     */
    private void onPurchaseConsumed(Purchase purchase, BillingResult billingResult, String outToken){
        if (AppUtils.debugMode)
            Log.d("SmsSubscriptionActivity", "Consumed purchase with order Id: " + purchase.getOrderId());
        if(billingResult.getResponseCode() == 0){
            for(String pId : purchase.getSkus()){
                SelectableOption item = new SelectableOption(pId, purchase.getPurchaseToken(), String.valueOf(purchase.getPurchaseTime()), purchase.getPurchaseState(), purchase.isAutoRenewing(), 3);
                PurchaseDao.getInstance(this).savePurchase(item);
            }
            if(isNetworkAvailable()) {
                Intent subService = new Intent(this, SyncDataService.class);
                subService.setAction("com.lorverex.billsapp.services.action.SYNC_SMS_PURCHASES");
                SyncDataService.enqueue(this, subService);
            }
        }
    }

    /**
     * Shows the empty state on the main thread, which makes it usable from billing callbacks.
     */
    private void onQueryFailed() {
        runOnUiThread(() -> {
            showEmptyState();
        });
    }

    /**
     * A non-zero response leaves packList as it was and shows the empty state, so no store packs
     * are listed.
     */
    private void onProductDetailsResult(ArrayList<PurchaseRecord> skuList, BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == 0) {
            matchProductDetails(productDetailsList, skuList);
        } else {
            runOnUiThread(() -> {
                onQueryFailed();
            });
        }
    }

    /**
     * Logs success only in debug mode. A failed consume from handlePurchase is not retried here,
     * but the next purchase query picks it up again.
     */
    private static void onConsumeResult(BillingResult billingResult, String outToken){
        if (billingResult.getResponseCode() == 0) {
            // Handle the success of the consume operation.
            if (AppUtils.debugMode) Log.d("SmsSubscriptionActivity", "Purchased item is successfully consumed");
        }
    }

    /**
     * Appends to packList without clearing it. The caller matchProductDetails clears the field
     * beforehand so that a refresh does not duplicate rows.
     */
    private void showPacks(ArrayList<PurchaseRecord> packs){
        if (!packs.isEmpty()) {
            showContent();
            packList.addAll(packs);
            packAdapter.notifyDataSetChanged();
        } else {
            showEmptyState();
        }
    }

    /**
     * Binds each pack to a card showing title, price, an optional discount, a feature list and a
     * buy button. The card's buy button chooses the payment path by product id.
     */
    private class PackAdapter extends RecyclerView.Adapter<PackAdapter.PackViewHolder> {

        /**
         * Uses the US locale, so prices are parsed and printed with a dot for decimals and, with
         * grouping off, no thousands separators. bindPack switches it to zero decimals for the
         * discount percentage and then restores two.
         */
        private java.text.NumberFormat numberFormat = java.text.NumberFormat.getInstance(Locale.US);
        private ArrayList<PurchaseRecord> items;

        PackAdapter(ArrayList<PurchaseRecord> packs) {
            // Holds a reference to the activity's packList rather than a copy, so changes to that
            // list appear here after a notify.
            items = packs;
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setGroupingUsed(false);
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        @Override
        public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_packs, parent, false);
            return new PackViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PackViewHolder holder, int position) {
            bindPack(holder, position);
        }

        /**
         * The bounds and null checks mean a position past the list end, or a null record, leaves
         * the holder showing whatever it last displayed.
         */
        public void bindPack(PackViewHolder holder, int position) {
            if(position < items.size()) {
                final PurchaseRecord pack = items.get(position);
                if(pack != null) {
                    String title = pack.getSignature(), desc = pack.getDescription();
                    String currency = null;
                    JSONObject jsonObject = pack.parseReceipt();
                    if(pack.getPurchaseToken() != null){
                        // Currency.getInstance throws for a value that is not an ISO 4217 code.
                        // After matchProductDetails, this field holds the store's price currency
                        // code.
                        currency = Currency.getInstance(pack.getPurchaseToken()).getSymbol();
                    }
                    double discount = pack.getPrice();
                    holder.titleText.setText(title);
                    // Only "IN" packs get the currency symbol added in front. Other packs are
                    // shown with the description text as it is.
                    if(pack.getProductId().equals("IN") && currency != null){
                        holder.priceText.setText(currency.concat(desc));
                    }else {
                        holder.priceText.setText(desc);
                    }
                    if(discount > 0) {
                        double actual;
                        try {
                            // parse reads a number from the start of the description. Text that
                            // does not begin with a digit throws, and actual becomes 0.
                            actual = Double.valueOf(numberFormat.parse(desc).doubleValue());
                        } catch (ParseException e) {
                            actual = 0;
                            if (AppUtils.debugMode) e.printStackTrace();
                        }
                        // Works back from the sale price to a list price, then recomputes the
                        // shown percentage from the rounded list price. For example, a price of
                        // 90.00 with a discount of 10 gives 100, which roundPrice turns into 110.
                        // Then (110 - 90) * 100 / 110 is 18.18, adding 0.501 and rounding gives
                        // 19, so the card shows 110.00 and 19.
                        double origPrice = (actual * 100) / (double) (100 - discount);
                        origPrice = roundPrice(origPrice);
                        String priceWithCurr = numberFormat.format(origPrice);
                        holder.discountPriceText.setText((currency != null) ? currency.concat(priceWithCurr) : priceWithCurr);
                        discount = Double.valueOf((origPrice - actual) * 100 / origPrice);
                        discount = (Math.round(discount + 0.501));
                        // The formatter is shared by all rows, so the two-decimal setting must be
                        // restored right after, before the next price is formatted.
                        numberFormat.setMinimumFractionDigits(0);
                        numberFormat.setMaximumFractionDigits(0);
                        holder.discountText.setText(getString(R.string.package_discount_value, numberFormat.format(discount)));
                        numberFormat.setMinimumFractionDigits(2);
                        numberFormat.setMaximumFractionDigits(2);
                        holder.discountPriceText.setVisibility(View.VISIBLE);
                        holder.discountText.setVisibility(View.VISIBLE);
                    }else{
                        holder.discountPriceText.setVisibility(View.GONE);
                        holder.discountText.setVisibility(View.GONE);
                    }
                    if (jsonObject != null) {
                        // Each key of the parsed JSON becomes one feature row. Boolean values show
                        // a yes or no icon, while strings and integers show the value as text.
                        Iterator<String> jsonKeys = jsonObject.keys();
                        // Cleared before adding rows because recycled holders still carry the
                        // previous pack's features.
                        holder.featuresLayout.removeAllViews();
                        while (jsonKeys.hasNext()) {
                            String key = jsonKeys.next();
                            View featureView = getLayoutInflater().inflate(R.layout.item_package_features, (ViewGroup) holder.itemView, false);
                            TextView keyView = featureView.findViewById(R.id.package_feature_name);
                            TextView valView = featureView.findViewById(R.id.package_feature_value);
                            ImageView impressed = featureView.findViewById(R.id.package_feature_yes);
                            ImageView flopped = featureView.findViewById(R.id.package_feature_no);
                            // Starts as false, so a key whose value cannot be read is shown with
                            // the "no" icon.
                            Object value = false;
                            try {
                                value = jsonObject.get(key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            keyView.setText(key);
                            if (value instanceof Boolean) {
                                if ((Boolean) value) {
                                    impressed.setVisibility(View.VISIBLE);
                                    flopped.setVisibility(View.GONE);
                                } else {
                                    impressed.setVisibility(View.GONE);
                                    flopped.setVisibility(View.VISIBLE);
                                }
                                valView.setVisibility(View.GONE);
                            } else if (value instanceof String) {
                                valView.setText((String) value);
                                impressed.setVisibility(View.GONE);
                                flopped.setVisibility(View.GONE);
                                valView.setVisibility(View.VISIBLE);
                            } else if (value instanceof Integer) {
                                valView.setText(String.valueOf((Integer) value));
                                impressed.setVisibility(View.GONE);
                                flopped.setVisibility(View.GONE);
                                valView.setVisibility(View.VISIBLE);
                            }
                            holder.featuresLayout.addView(featureView);
                        }
                        // An empty JSON object produces a single row with no icon or value, whose
                        // text comes from getCurrency. After matchProductDetails, that field holds
                        // the store description.
                        if(jsonObject.length() == 0){
                            View featureView = getLayoutInflater().inflate(R.layout.item_package_features, (ViewGroup) holder.itemView, false);
                            TextView keyView = featureView.findViewById(R.id.package_feature_name);
                            TextView valView = featureView.findViewById(R.id.package_feature_value);
                            ImageView impressed = featureView.findViewById(R.id.package_feature_yes);
                            ImageView flopped = featureView.findViewById(R.id.package_feature_no);
                            keyView.setText(pack.getCurrency());
                            impressed.setVisibility(View.GONE);
                            flopped.setVisibility(View.GONE);
                            valView.setVisibility(View.GONE);
                            holder.featuresLayout.addView(featureView);
                        }
                    } else {
                        // A null parse result is shown the same way as an empty object, with one
                        // plain row.
                        holder.featuresLayout.removeAllViews();
                        View featureView = getLayoutInflater().inflate(R.layout.item_package_features, (ViewGroup) holder.itemView, false);
                        TextView keyView = featureView.findViewById(R.id.package_feature_name);
                        TextView valView = featureView.findViewById(R.id.package_feature_value);
                        ImageView impressed = featureView.findViewById(R.id.package_feature_yes);
                        ImageView flopped = featureView.findViewById(R.id.package_feature_no);
                        keyView.setText(pack.getCurrency());
                        impressed.setVisibility(View.GONE);
                        flopped.setVisibility(View.GONE);
                        valView.setVisibility(View.GONE);
                        holder.featuresLayout.addView(featureView);
                    }
                    holder.buyButton.setText(getString(R.string.buy));
                    holder.buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "IN" packs are bought through a Razorpay order. Every other pack
                            // uses the ProductDetails attached in matchProductDetails, so it is
                            // only buyable after the billing query has succeeded.
                            if(pack.getProductId().equals("IN")){
                                startSmsPurchase(pack);
                            } else {
                                launchBillingFlow(pack.getSkuDetails());
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the card's views once per holder so that rebinding does not search the layout
         * again.
         */
        public class PackViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleText;
            private final TextView priceText;
            private final TextView discountPriceText;
            private final TextView discountText;
            private final LinearLayout featuresLayout;
            private final Button buyButton;

            PackViewHolder(View view) {
                super(view);
                titleText = (TextView) view.findViewById(R.id.package_title);
                featuresLayout = (LinearLayout) view.findViewById(R.id.package_features_view);
                buyButton = (Button) view.findViewById(R.id.package_buy);
                priceText = view.findViewById(R.id.package_price_text);
                discountPriceText = view.findViewById(R.id.package_price_original);
                discountText = view.findViewById(R.id.package_discount_value);
            }
        }
    }

    /**
     * Buys a single product per flow. The outcome arrives in onPurchasesUpdated through the
     * listener set on the client in onCreate.
     */
    private void launchBillingFlow(com.android.billingclient.api.ProductDetails productDetails) {
        ImmutableList productDetailsParams =ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();
        billingClient.launchBillingFlow(SmsSubscriptionActivity.this, billingFlowParams);
    }

    /**
     * Opens Razorpay checkout for an order created by the server. The result comes back through
     * onPaymentSuccess or onPaymentError.
     */
    private void startRazorpayCheckout(final RazorPayOrderResult result) {
        final double price = result.getAmount();
        final String razorPayKey = result.getKeyId();
        final String currency = result.getCurrency();
        final String email = result.getEmail();
        final String displayName = result.getName();
        final String orderId = result.getOrderId();
        final String purchaseCode = result.getProductId();
        final String phone = result.getPhone();

        // The fallback title is used when no listed pack has an order id equal to the order's
        // product id, for example after packList was cleared by a refresh.
        String title = "SMS Pack";
        for (PurchaseRecord pack : packList) {
            if (purchaseCode != null && pack.getOrderId() != null && purchaseCode.equals(pack.getOrderId())) {
                title = pack.getSignature();
                break;
            }
        }

        final String packageTitle = title;
        final Checkout co = new Checkout();
        co.setKeyID(razorPayKey);
        co.setImage(R.drawable.amu_bubble_shadow);
        try {
            JSONObject options = new JSONObject();
            options.put("name", displayName);
            options.put("description", packageTitle);
            options.put("image", "https://www.billing-app.example/assets/imgs/logo.png");
            options.put("order_id", orderId);
            options.put("theme.color", "#20b2aa");

            options.put("currency", currency);
            // The amount is passed as the text form of the double returned by the order result.
            options.put("amount", String.valueOf(price));
            options.put("prefill.email", email);
            options.put("prefill.contact", phone);

            co.open(SmsSubscriptionActivity.this, options);
        } catch (Exception e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
    }

    private void contactSupport() {
        // The customer id in the message comes from formatPhoneNumber. The text is URL-encoded and
        // appended to a base link from the string resources, then opened with ACTION_VIEW.
        String supportMsg = "Hello, My customer id is: " + AppUtils.formatPhoneNumber(SmsSubscriptionActivity.this);
        Uri uri = Uri.parse(getString(R.string.url_65th_perse_wa) + Uri.encode(supportMsg));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Builds the server order request for an "IN" pack. Progress is shown until onOrderResult
     * hides it.
     */
    private void startSmsPurchase(PurchaseRecord pack) {

        Company company = MasterInfoManager.getInstance(this).getParentCompany();
        // A missing parent company maps to -1. Any negative code stops the purchase with a toast.
        long companyId = (company != null) ? company.getUniqueCode() : -1L;
        if (companyId < 0) {
            Toast.makeText(SmsSubscriptionActivity.this, getString(R.string.company_not_loaded), Toast.LENGTH_LONG).show();
            return;
        }

        String companyCode = AppUtils.getSelectedCompanyCode(SmsSubscriptionActivity.this);
        // The pack's purchase token is sent as the product code and its order id as the order id.
        // The two null fields are left empty for this request.
        String productCode = pack.getPurchaseToken();
        String orderId = pack.getOrderId();
        RazorPayOrderRequest request = new RazorPayOrderRequest(companyId, companyCode, null, null, productCode, orderId);

        if (isNetworkAvailable()) {
            showProgress();
            new RazorPayOrderTask(SmsSubscriptionActivity.this, SmsSubscriptionActivity.this).execute(request);
        } else {
            Toast.makeText(SmsSubscriptionActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sms_subscribe_buy_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Copies fields from each store product onto the pack whose order id matches its product id,
     * and attaches the ProductDetails used by the buy button. Packs with no match keep their
     * server values and have no ProductDetails.
     */
    private void matchProductDetails(List<com.android.billingclient.api.ProductDetails> productDetailsList, ArrayList<PurchaseRecord> packList) {
        for (PurchaseRecord pack : packList) {
            for (com.android.billingclient.api.ProductDetails skuDet : productDetailsList) {
                if (skuDet.getProductId().equals(pack.getOrderId())) {
                    pack.setTitle(skuDet.getProductType());
                    // requireNonNull throws when the product has no one-time offer, which stops
                    // the merge for every pack after it.
                    pack.setDescription(Objects.requireNonNull(skuDet.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                    pack.setPurchaseToken(skuDet.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    pack.setSignature(skuDet.getTitle());
                    pack.setCurrency(skuDet.getDescription());
                    pack.setSkuDetails(skuDet);
                }
            }
        }
        // The parameter packList shadows the field, so this clears the adapter's list while the
        // merged records are kept in the parameter and added back by showPacks.
        this.packList.clear();
        runOnUiThread(() -> {
            showPacks(packList);
        });
    }

    /**
     * Each handled item still falls through to the superclass, whose return value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.sms_subscribe_refresh:
                if (isNetworkAvailable()) {
                    Toast.makeText(SmsSubscriptionActivity.this, getString(R.string.refreshing_balance), Toast.LENGTH_SHORT).show();
                    refreshSubscriptionData();
                } else {
                    // Offline, the balance is redrawn from local storage instead of fetched again.
                    updateBalance();
                    Toast.makeText(SmsSubscriptionActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sms_subscribe_help:
                contactSupport();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        final ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Hides the balance, list and empty text and shows both spinners. updateBalance and
     * showContent or showEmptyState undo this when their tasks finish.
     */
    private void showLoading() {
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Checks isShowing first so that nested calls do not show the dialog twice.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The try-now button is shown only when no stored purchase exists for the trial package and
     * the region check passes. After a successful claim and refresh, it is hidden.
     */
    private void updateSubscribeVisibility(){
        boolean isIndia = AppUtils.isIndiaRegion(SmsSubscriptionActivity.this);
        subscribeLayout.setVisibility((subscriptionStore.getPurchaseByProduct(getString(R.string.tryNow_package)) == null && isIndia) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_subscription);
        // Preloads Razorpay checkout resources so that the first checkout opens faster.
        Checkout.preload(this);
        setupActionBar();

        progressDialog = new ProgressDialog(SmsSubscriptionActivity.this);
        progressDialog.setMessage(getString(R.string.initializing_transaction));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        recyclerView = findViewById(R.id.smsPacksList);
        autoRenewCheck = findViewById(R.id.sms_auto_renew_switch);
        balanceText = findViewById(R.id.sms_balance_count);
        balanceLabel = findViewById(R.id.sms_balance_packs);
        progressBar = findViewById(R.id.sms_balance_progress);
        emptyText = findViewById(R.id.sms_packs_empty);
        loadingLayout = findViewById(R.id.sms_progress_layout);
        contentLayout = findViewById(R.id.sms_balance_view);
        subscribeLayout = findViewById(R.id.sms_subscribe_try_btn);
        LinearLayout buyBtn = findViewById(R.id.sms_buy_packs_btn);

        // The list and adapter must exist before refreshSubscriptionData runs, because the task
        // callbacks fill the list and notify the adapter.
        packList = new ArrayList<>();
        packAdapter = new PackAdapter(packList);
        recyclerView.setAdapter(packAdapter);
        localStore = PreferenceStore.getInstance(SmsSubscriptionActivity.this);
        subscriptionStore = SmsPurchaseDao.getInstance(SmsSubscriptionActivity.this);
        // This activity is passed as the purchase listener, so billing flow results arrive in
        // onPurchasesUpdated. Pending one-time purchases are enabled, and such purchases are left
        // unconsumed in onPurchasesQueried.
        billingClient = BillingClient.newBuilder(SmsSubscriptionActivity.this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener(SmsSubscriptionActivity.this).build();

        // Must be assigned before refreshSubscriptionData, because the product list callback can
        // call startConnection with it.
        billingListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    queryProductDetails(smsPacks);
                    queryInAppProducts();
                } else {
                    showEmptyState();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                showEmptyState();
            }
        };

        autoRenewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton autoRenewCheck, boolean isChecked) {
                // Every change is written to the auto-renew preference, including the programmatic
                // setChecked calls in onCreate and redeemVoucher.
                PreferenceStore.getInstance(SmsSubscriptionActivity.this).putBoolean(getString(R.string.pref_autorenew_key),
                        isChecked);
                // The hint appears only when auto-renew is switched on while the status is 9001.
                if(AppUtils.getSmsSubscriptionStatus(SmsSubscriptionActivity.this) == 9001 && isChecked) {
                    Toast toast = Toast.makeText(SmsSubscriptionActivity.this, getString(R.string.sms_subscription_hint),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,0);
                    toast.show();
                }
            }
        });

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent store = new Intent(SmsSubscriptionActivity.this, StoreActivity.class);
                // REORDER_TO_FRONT brings an existing store screen forward instead of stacking a
                // new one.
                store.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(store);
            }
        });

        subscribeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        redeemVoucher();
                    }
                });
        // The listener registered above is already attached, so the setChecked below fires it
        // whenever the value differs from the layout's initial state.
        refreshSubscriptionData();
        autoRenewCheck.setChecked(AppUtils.isPrintEnabled(SmsSubscriptionActivity.this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases this instance's billing connection. Because the client field is static, it
        // refers to the client built by the most recent onCreate.
        billingClient.endConnection();
    }

    @Override
    public void onOrderResult(int resultCode, RazorPayOrderResult response) {
        hideProgress();
        if (response != null) {
            startRazorpayCheckout(response);
        } else {
            Toast.makeText(SmsSubscriptionActivity.this, getString(R.string.connection_error_code, resultCode), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int errorCode = billingResult.getResponseCode();
        if (errorCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // response code 1: user cancelled
            Toast.makeText(SmsSubscriptionActivity.this,
                    (errorCode == 1) ? getString(R.string.purchase_cancelled) : getString(R.string.purchase_failed, errorCode),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onVerifyResult(int resultCode, boolean verified, String errorMsg) {
        hideProgress();
        if (verified) {
            Toast toast = Toast.makeText(SmsSubscriptionActivity.this,
                    getString(R.string.transaction_completed), Toast.LENGTH_LONG);
            toast.show();
            refreshSubscriptionData();
        } else {
            Toast.makeText(SmsSubscriptionActivity.this, errorMsg + "(Code: " + resultCode + ")", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID, PaymentData paymentData) {
        if (AppUtils.debugMode) Log.d("SmsSubscriptionActivity", "RazorPay Success Msg: " + razorpayPaymentID);
        if (isNetworkAvailable()) {
            showProgress();
            RazorPayVerifyTask verifyTask = new RazorPayVerifyTask(SmsSubscriptionActivity.this, SmsSubscriptionActivity.this);
            verifyTask.execute(paymentData);
        } else {
            // Offline, the payment is not verified here and the user is only told about the
            // connection.
            Toast.makeText(SmsSubscriptionActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPaymentError(int resultCode, String errorMsg, PaymentData paymentData) {
        if (AppUtils.debugMode) Log.d("SmsSubscriptionActivity", "RazorPay Failed Msg: " + errorMsg + "(Code: " + resultCode + ")");
        Toast.makeText(SmsSubscriptionActivity.this, errorMsg, Toast.LENGTH_LONG).show();
    }
}
