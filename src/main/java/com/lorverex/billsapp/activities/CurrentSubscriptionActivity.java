/*
 * Shows the user's subscription features and status. onCreate binds the views and, if
 * SubscriptionManager returns details, showDetails renders one row per JSON key. updateStatusText
 * then sets the status message and the manage button label from a stored status code. The refresh
 * menu item either re-reads the stored details or, with a network connection, runs
 * SubscriptionStatusTask and re-renders in its completion callback. Other handlers open the
 * subscription manager's view, a support chat link carrying the customer id, and, from rows whose
 * key mentions subscription, the Play Store subscriptions page.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import app.autosave.SubscriptionManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverex.billsapp.R;

import java.util.Iterator;

import base.BaseActivity;
import ui.ActionBarHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.sync.SubscriptionStatusTask;

import app.storage.PreferenceStore;

public class CurrentSubscriptionActivity extends BaseActivity {

    private PreferenceStore preferences;
    /**
     * Constructed with this activity during field initialisation, before onCreate runs. It is
     * shared by the manage button, onCreate and the refresh path.
     */
    private SubscriptionManager subscriptionManager = new SubscriptionManager(this);
    private LinearLayout featuresLayout;
    private TextView statusText;
    private Button manageButton;

    /**
     * Returns false when the connectivity service is unavailable or when no active network is
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo;
        if (connectivityManager!=null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        else {
            activeNetworkInfo = null;
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds the Play Store subscriptions URL with a fixed package parameter and adds sku when a
     * product key is stored; for example, a stored sku abc yields ...&sku=abc. If no activity can
     * open the URL, the exception is swallowed and its trace is printed only in debug mode.
     */
    private void openSubscriptionsPage() {
        String sku = preferences.getString(getString(R.string.product_key), null);
        String extra_params;
        if (sku != null) {
            extra_params = "package=com.lorverex.btprinter";
            extra_params += "&sku=" + sku;
        } else {
            extra_params = "package=com.lorverex.btprinter";
        }
        String url = "https://play.google.com/store/account/subscriptions?" + extra_params;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
                if (AppUtils.debugMode) ex.printStackTrace();
        }
    }

    private void showDetails(JSONObject object) {
        // Clearing first lets repeated refreshes replace the rows instead of appending duplicates.
        featuresLayout.removeAllViews();
        Iterator<String> iter = object.keys();
        while (iter.hasNext()) {
            View v = getLayoutInflater().inflate(R.layout.simple_subscription_feature_entry, featuresLayout, false);
            TextView title = (TextView)v.findViewById(R.id.item_name);
            TextView extra = (TextView)v.findViewById(R.id.item_value);
            ImageView enabled = (ImageView)v.findViewById(R.id.item_status_enabled);
            ImageView disabled = (ImageView)v.findViewById(R.id.item_status_disabled);

            String key = iter.next();
            // Defaults to false, so a key whose get throws shows as a disabled feature.
            Object value = Boolean.FALSE;
            try {
                value = object.get(key);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            title.setText(key);
            // Booleans show exactly one status icon and hide the text, while strings and integers
            // show the text with both icons hidden. Other value types, such as Long, Double or
            // nested objects, get no visibility changes, so the row keeps its inflated layout with
            // only the title set.
            if (value instanceof Boolean) {
                boolean status = ((Boolean)value).booleanValue();
                if (status) {
                    enabled.setVisibility(View.VISIBLE);
                    disabled.setVisibility(View.GONE);
                } else {
                    enabled.setVisibility(View.GONE);
                    disabled.setVisibility(View.VISIBLE);
                }
                extra.setVisibility(View.GONE);
            } else if (value instanceof String) {
                extra.setText((String)value);
                enabled.setVisibility(View.GONE);
                disabled.setVisibility(View.GONE);
                extra.setVisibility(View.VISIBLE);
            } else if (value instanceof Integer) {
                int value_int = ((Integer)value).intValue();
                extra.setText(String.valueOf(value_int));
                enabled.setVisibility(View.GONE);
                disabled.setVisibility(View.GONE);
                extra.setVisibility(View.VISIBLE);
            }

            // The match ignores case; for example, a key named Subscription Status makes the row
            // open the store page when tapped.
            if (key.toLowerCase().contains("subscription")) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSubscriptionsPage();
                    }
                });
            }
            featuresLayout.addView(v);
        }
        // The status text is updated only through showDetails, so when no details exist it keeps
        // its layout default.
        updateStatusText();
    }

    private void updateStatusText() {
        // Status code of the last subscription check
        int status = AppUtils.getStoredIntValue(this);
        // Codes not listed fall to the default invalid-subscription message. 2004, 2006 and 2011
        // share the payment-pending text and the update-payment button label.
        switch (status) {
            case 2003:
                statusText.setText(getString(R.string.msg_subscription_valid));
                manageButton.setText(getString(R.string.btn_open_subscriptions));
                break;
            case 2004:
            case 2006:
            case 2011:
                statusText.setText(getString(R.string.msg_invalid_payment_pending));
                manageButton.setText(getString(R.string.btn_update_payment));
                break;
            case 2009:
                statusText.setText(getString(R.string.msg_subscription_validity_expired));
                manageButton.setText(getString(R.string.btn_restore_subscription));
                break;
            default:
                statusText.setText(getString(R.string.msg_invalid_subscription));
                manageButton.setText(getString(R.string.btn_open_subscriptions));
                break;
        }

    }

    private void setupToolbar() {
        ActionBarHelper helper = getActionBarHelper();
        if (helper != null) {
            helper.setHomeEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_current_subscription);
        setupToolbar();
        preferences = PreferenceStore.getInstance(this);

        featuresLayout = (LinearLayout)findViewById(R.id.features_list);
        manageButton = (Button)findViewById(R.id.manage_subscription_btn);
        Button support_btn = (Button)findViewById(R.id.manage_support_btn);
        statusText = (TextView)findViewById(R.id.tvSubscriptionInfo);

        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscriptionManager.openViewSubscriptions();
            }
        });
        support_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The customer id comes from AppUtils.formatPhoneNumber. It is put into the
                // message, which is URI-encoded and appended to the support URL resource.
                String customer_id = AppUtils.formatPhoneNumber(CurrentSubscriptionActivity.this);
                String mymsg = "Hello, My customer id is: " + customer_id;
                String strUri = getString(R.string.relay_whatsapp_url) + Uri.encode(mymsg);
                Uri uri = Uri.parse(strUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        JSONObject object = subscriptionManager.getSubscriptionDetails();
        if (object != null) {
            showDetails(object);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_subscription, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // The loading toast appears before any branch, so when there is no network it is
            // followed by the internet-needed toast.
            Toast.makeText(this, getString(R.string.msg_loading), Toast.LENGTH_SHORT).show();
            String appName = getString(R.string.app_name);
            // When the app name resource equals this literal, the stored details are shown again
            // without any network call.
            if ("btprinter".equals(appName)) {
                JSONObject object = subscriptionManager.getSubscriptionDetails();
                if (object != null) {
                    showDetails(object);
                }
            } else if (isNetworkAvailable()) {
                // The callback re-reads the details from SubscriptionManager and re-renders only
                // if they are non-null.
                SubscriptionStatusTask task = new SubscriptionStatusTask(this, true,
                        new SubscriptionStatusTask.SubscriptionStatusCallback() {
                            @Override
                            public void onComplete() {
                                JSONObject object  = subscriptionManager.getSubscriptionDetails();
                                if (object != null) {
                                    showDetails(object);
                                }
                            }
                        });
                task.execute();
            } else {
                Toast.makeText(this, getString(R.string.msg_internet_needed), Toast.LENGTH_SHORT).show();
            }
        }
        // Returns the superclass result for every item, including refresh.
        return super.onOptionsItemSelected(item);
    }
}
