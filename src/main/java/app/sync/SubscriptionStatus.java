/*
 * Works out the account's subscription status in the background and writes it as an integer code
 * to preferences, together with the trial end time and the latest purchase's JSON and SKU.
 * doInBackground first derives a trial-based code from the stored initial date, then starts a Play
 * Billing connection. Once connected, the client queries "subs" purchases asynchronously, and
 * handlePurchases may replace the code based on the most recent purchase. Because the status field
 * is shared across these steps, each later callback starts from the value the trial check left. If
 * billing setup fails or disconnects, that trial-based code is what gets saved.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import app.storage.PreferenceStore;
import app.util.AppUtils;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class SubscriptionStatus extends AsyncTask<Void, Void, Void>
    implements PurchasesUpdatedListener 
{
    private final Context context;
    private final PreferenceStore prefs;
    /**
     * Starts at 2010, the same code doInBackground uses when no initial date is stored.
     */
    private int status = 2010;
    private final BillingClient billingClient;

    public SubscriptionStatus(Context context) 
    {
        this.context = context;
        prefs = PreferenceStore.getInstance(this.context);
        billingClient = BillingClient.newBuilder(context).
            setListener(this).enablePendingPurchases().build();
    }

    /**
     * startConnection returns at once and the listener runs later, so the query and any status
     * write may happen after doInBackground has returned.
     */
    private void connectBillingClient() 
    {
        billingClient.startConnection(new BillingClientStateListener() 
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) 
            {
                int responseCode = billingResult.getResponseCode();
                // 0 is the billing OK response code; any other code saves the current status
                // unchanged.
                if (responseCode == 0) 
                {
                    if (AppUtils.debugMode)
                    {
                        Log.d("SubscriptionStatus","The billing client is ready.");
                    }
                    querySubscriptions();
                } 
                else 
                {
                    prefs.putInt(context.getString(R.string.pref_acc_status), status);
                    Log.e("SubscriptionStatus",context.getString(R.string.err_billing_unavailable));
                }
            }
            @Override
            public void onBillingServiceDisconnected() 
            {
                prefs.putInt(context.getString(R.string.pref_acc_status), status);
                Log.e("SubscriptionStatus", context.getString(R.string.err_billing_unavailable));
            }
        });
    }
    
    /**
     * Used as the acknowledge callback. The result is not checked, so a failed acknowledgement is
     * only attempted again on a later run that still finds isAcknowledged false.
     */
    private static void ignoreResult(BillingResult result)
    {
        
    }
    
    /**
     * Purchases are handled only for an OK (0) response; on any other response this run writes no
     * status at all.
     */
    private void onQueryResult(BillingResult billingResult, List purchases) 
    {
        if (billingResult.getResponseCode() == 0) 
        {
             handlePurchases(purchases);
        }
    }
    private void handlePurchases(List purchases) 
    {
        Purchase currentPurchase = null;
        if (purchases != null) 
        {
            if (AppUtils.debugMode)
                Log.d("SubscriptionStatus", "Total purchases: " + purchases.size());
            
            long maxTime = -1;

            // keep the most recent purchase
            for (Object obj: purchases) 
            {
                Purchase purchase = (Purchase) obj;
                long purchaseTime = purchase.getPurchaseTime();
                
                // Only a strictly greater time replaces the current choice, so purchase times 100,
                // 300, 300 select the first entry with 300.
                if (purchaseTime > maxTime)
                {
                    maxTime = purchaseTime;
                    currentPurchase = purchase;
                }
            }
        }

        if (currentPurchase != null) 
        {
            if (AppUtils.debugMode)
                Log.d("SubscriptionStatus", currentPurchase.getOriginalJson());
            
            prefs.putString(context.getString(R.string.pref_order_id),
                    currentPurchase.getOriginalJson());
            // The last SKU in the purchase's list is stored. An empty list stores no SKU and
            // leaves status as the trial check set it, and that value is still written below.
            ArrayList<String> skuList = currentPurchase.getSkus();
            
            if (!skuList.isEmpty())
            {
                String sku = skuList.get(skuList.size() - 1);
                prefs.putString(context.getString(R.string.pref_sku),sku);
                
                boolean isRecurring = currentPurchase.isAutoRenewing();
                int purchaseState = currentPurchase.getPurchaseState();
                
                // Only the PURCHASED state counts, so a pending purchase gives 2010.
                // Acknowledgement is requested before, and independently of, the choice between
                // 2004 for auto-renewing and 2006 otherwise.
                if (purchaseState == Purchase.PurchaseState.PURCHASED) 
                {
                    boolean isAcknowledged = currentPurchase.isAcknowledged();
                    if (!isAcknowledged) 
                    {
                        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().
                            setPurchaseToken(currentPurchase.getPurchaseToken()).build();
                        
                        billingClient.acknowledgePurchase(acknowledgeParams,(result) -> ignoreResult(result));
                    }
                    if (isRecurring)
                    {
                        status = 2004;
                    }
                    else
                    {
                        status = 2006;
                    }
                } 
                else 
                {
                    status = 2010;
                }
            }
        } 
        else 
        {
            // With no purchase, the stored order id and SKU are cleared, and 2003 replaces every
            // status except 2002; an unset initial date (2010) therefore also ends as 2003.
            prefs.putString(context.getString(R.string.pref_order_id),null);
            prefs.putString(context.getString(R.string.pref_sku),null);
            if (status != 2002) 
            {
                status = 2003;
            }
        }
        
        prefs.putInt(context.getString(R.string.pref_acc_status),status);
    }
    
    private void querySubscriptions() 
    {
         billingClient.queryPurchasesAsync("subs",(result, purchases) -> onQueryResult(result, purchases));
    }

    @Override
    protected Void doInBackground(Void... params) 
    {
        // -1 is the default when no initial date is stored, and any negative value is treated the
        // same way.
        long initDate = prefs.getLong(context.getString(R.string.pref_init_date), -1);

        if (initDate >= 0)
        {
            if (AppUtils.debugMode)
            {
                Log.d("SubscriptionStatus", "Checking for trail period");
            }
            String date = context.getString(R.string.pref_acc_endtime);
            // trial ends 430000000 ms after the initial date
            prefs.putLong(date,initDate + 430000000L);
            // Math.abs also counts a start date in the future: with now at 1000 and initDate at
            // 5000 the difference is 4000, below the limit, so the trial counts as running.
            long diff = Math.abs(System.currentTimeMillis() - initDate);
            
            if (diff < 430000000L)
            {
                if (AppUtils.debugMode)
                {
                    Log.d("SubscriptionStatus", "Trail period is running: " + initDate);
                }
                status = 2002;
            }
            else
            {
                if (AppUtils.debugMode)
                {
                    Log.d("SubscriptionStatus", "Trail period is expired: " + initDate);
                }
                status = 2003;
            }
        }
        else
        {
            if (AppUtils.debugMode)
            {
                Log.d("SubscriptionStatus", "Initial time is not set");
            }
            status = 2010;
        }
        connectBillingClient();
        
        return null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) 
    {
        // Ignores the given result and list and queries again, so the stored status is
        // recalculated from the full current set of purchases.
        querySubscriptions();
    }
} // SubscriptionStatus
