package com.lorverex.billsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.CurrentSubscriptionActivity;
import com.lorverex.billsapp.activities.SmsSubscriptionActivity;
import com.lorverex.billsapp.activities.ViewSubscriptionsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import app.util.AppUtils;
import ui.StoreActivity;

/** The plan, the plans on offer, SMS packs, the store and the demo pack, all answering as for an unpaid account. */
public class SubscriptionJobsTest extends JobsTestBase {

    @After
    public void releaseTheAsyncTaskQueue() {
        // Razorpay's checkout waits in an AsyncTask for Play services' advertising id, which never
        // answers here; that wait would hold the AsyncTask queue the app's tasks share.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (Arrays.toString(t.getValue()).contains("AdvertisingIdUtil")) t.getKey().interrupt();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void plansPacksAndTheDemoPackAnswerUnpaid() throws Exception {
        networkBack();
        runQueuedWork();
        CurrentSubscriptionActivity current = openFromSettings("subscriptions", CurrentSubscriptionActivity.class);
        assertEquals(current.getString(R.string.msg_subscription_valid), text(current, R.id.tvSubscriptionInfo));
        assertEquals(3, ((ViewGroup) current.findViewById(R.id.features_list)).getChildCount());
        current.findViewById(R.id.manage_subscription_btn).performClick();
        ViewSubscriptionsActivity plans = follow(current, ViewSubscriptionsActivity.class);
        // Play billing has no store service here: no plan is offered, the status is the free plan's
        idleUntil(() -> !text(plans, R.id.subscription_status).isEmpty());
        assertEquals(plans.getString(R.string.trial_version_status), text(plans, R.id.subscription_status));

        SmsSubscriptionActivity sms = Robolectric.buildActivity(SmsSubscriptionActivity.class).setup().get();
        idleUntil(() -> text(sms, R.id.sms_balance_packs).equals(sms.getString(R.string.sms_activate_subscription)));
        sms.findViewById(R.id.sms_subscribe_try_btn).performClick();
        idleUntil(() -> "No demo package is available".equals(ShadowToast.getTextOfLatestToast()));
        sms.findViewById(R.id.sms_buy_packs_btn).performClick();
        StoreActivity store = follow(sms, StoreActivity.class);
        idleUntil(() -> store.findViewById(R.id.product_list) != null);
        RecyclerView monthly = store.findViewById(R.id.product_list);
        assertEquals(1, monthly.getAdapter().getItemCount());
        monthly.measure(0, 0);
        monthly.layout(0, 0, 1000, 2000);
        monthly.getChildAt(0).findViewById(R.id.subscribe_button).performClick();
        Intent[] checkout = new Intent[1];
        idleUntil(() -> (checkout[0] = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()) != null);
        // the order comes from the backend, and the payment never completes
        JSONObject options = new JSONObject(checkout[0].getStringExtra("OPTIONS"));
        assertTrue(options.getString("order_id").startsWith("order_"));
        assertEquals("19900.0", options.getString("amount"));
        assertEquals(2003, AppUtils.getStoredIntValue(app));
    }
}
