package app.autosave;

import android.content.Context;
import android.content.Intent;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.CurrentSubscriptionActivity;
import com.lorverex.billsapp.activities.ViewSubscriptionsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.ItemStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;

/**
 * Opens the subscription screens and answers plan questions from the stored plan value. Premium
 * holds only while the stored status is a running trial (2002) or a purchase (2004, 2006).
 */
public class SubscriptionManager {
    private final Context context;

    public SubscriptionManager(Context context) {
        this.context = context;
    }

    private void open(Class<?> screen) {
        Intent intent = new Intent(context, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void openCurrentSubscription() {
        open(CurrentSubscriptionActivity.class);
    }

    public void openViewSubscriptions() {
        open(ViewSubscriptionsActivity.class);
    }

    public void startSubscription() {
        open(ViewSubscriptionsActivity.class);
    }

    /** The plan's feature list the server last sent (displaydata), or null. */
    public JSONObject getSubscriptionDetails() {
        String details = PreferenceStore.getInstance(context)
                .getString(context.getString(R.string.sp_stripe_packages), null);
        if (details == null) {
            return null;
        }
        try {
            return new JSONObject(details);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean canUsePremium() {
        switch (AppUtils.getStoredIntValue(context)) {
            case 2002:
            case 2004:
            case 2006:
                return true;
            default:
                return false;
        }
    }

    /** Whether the plan can take count more products (free plans: up to the allowed count). */
    public boolean isSupported(int count) {
        if (canUsePremium()) {
            return true;
        }
        int allowed = PreferenceStore.getInstance(context)
                .getInt(context.getString(R.string.app_restriction_allowed_count), 50);
        return ItemStore.getInstance(context).getItemCount() + count <= allowed;
    }
}
