/*
 * Hosts the app's settings screen: the activity sets up the Up button and places a
 * SettingsFragment in the window's content area. The fragment loads preferences from pref_general,
 * looks each one up by key, and wires clicks to other activities, to dialogs or to the
 * subscription manager, while the GST checkbox writes its value straight into PreferenceStore.
 * Summaries for inventory, subscription, region and the checkbox are refreshed on every resume.
 * The fragment registers with PreferenceStore in onCreatePreferences and unregisters in onDestroy,
 * so the subscription summary can follow changes for as long as it lives. The payment category is
 * removed when payments are not available.
 */
package com.lorverex.billsapp.activities;

import com.lorverex.billsapp.R;
import app.autosave.SubscriptionManager;
import app.dialogs.CountryPickerDialog;
import app.dialogs.CurrencyFragment;
import app.dialogs.InvoiceDefaultsFragment;
import app.dialogs.TaxDefaultDialog;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.lorverex.billsapp.fragments.NoteEditFragment;

import ui.ActionBarHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;

public class SettingsActivity extends BaseActivity {

    /**
     * Each instance keeps its own dialog, created in onCreate. It is a
     * non-cancelable spinner.
     */
    private ProgressDialog progressDialog;

    /**
     * When getActionBarHelper returns null, the screen simply has no Up arrow.
     */
    private void setupActionBar() {
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setHomeAsUpEnabled(true);
        }
    }

    /**
     * Up is handled as a back press, and returning true tells the framework that the navigation
     * was handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * No layout is set; the fragment committed at the end fills android.R.id.content. The
     * transaction runs on every creation, including after recreation, so each run puts a new
     * SettingsFragment in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);


        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsActivity.SettingsFragment())
                .commit();
    }

    /**
     * Each preference opens its own screen or dialog. Summaries are refreshed from PreferenceStore
     * in onResume, and the subscription summary is also refreshed when the key registered in
     * onCreatePreferences changes.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements PreferenceStore.PreferenceListener, NoteEditFragment.DoneListener {

        PreferenceScreen preferenceScreen;
        PreferenceCategory paymentCategory;

        PreferenceStore preferences;
        /**
         * Each reference is found by key in onCreatePreferences; findPreference gives null when
         * pref_general holds no preference with that key.
         */
        Preference titlePref, itemListPref, profilesPref, taxPref, remarksPref, formatsPref,
                contactsPref, regionPref, dueDaysPref, currencyPref, signaturePref, upiPref,
                inventoryPref, subscriptionsPref, backupPref;
        /**
         * The host activity, assigned in onCreatePreferences and used as the Context for intents,
         * toasts and PreferenceStore lookups.
         */
        Context context;
        CheckBoxPreference checkPref;

        /**
         * A missing value reads as false, so the summary shows "Disabled" until the inventory
         * setting is first stored.
         */
        private void updateInventoryStatus() {
            boolean inventoryStatus = PreferenceStore.getInstance(context).getBoolean(getString(R.string.pref_key_inventory_use), false);
            inventoryPref.setSummary(inventoryStatus ? "Enabled" : "Disabled");
        }

        /**
         * Builds "Country, Language". The country code from AppUtils.getCountryCode becomes a
         * display name in the device locale, so "IN" gives "India". The language code comes from
         * pref_language and defaults to the device language. language_codes and language_names are
         * parallel arrays, so a code at index 3 yields "India, " plus the name at index 3.
         */
        private void updateRegionSummary() {
            String alpha2country = AppUtils.getCountryCode(context, null);
            String country = null;

            if (alpha2country != null) {
                country = new Locale("", alpha2country).getDisplayCountry().trim();
            }
            String region = PreferenceStore.getInstance(context).getString(getString(R.string.pref_language),
                    Locale.getDefault().getLanguage());

            List<String> regionList = Arrays.asList(getResources().getStringArray(R.array.language_codes));
            List<String> regionNames = Arrays.asList(getResources().getStringArray(R.array.language_names));

            int index = regionList.indexOf(region);

            if (index >= 0) {
                regionPref.setSummary((country != null? country + ", " : "") + regionNames.get(index));
            } else {
                // A code missing from language_codes falls back to the second entry of
                // language_names; with no country, the summary is the language name alone.
                regionPref.setSummary((country != null? country + ", " : "") + regionNames.get(1));
            }
        }

        /**
         * Chooses a summary string from the stored subscription type. Types 2002 and 2008, 2003
         * and 2009, and 2005 and 2007 share a summary. Any other value, such as 2010 or the -1
         * left when the fragment is detached, gets the default resource.
         */
        private void updateSubscriptionSummary() {
            // This stays -1 when isAdded() is false, which falls to the default summary below.
            int subscriptionType = -1;
            int summaryStringRes;

            if (isAdded()) {
                subscriptionType = AppUtils.getStoredIntValue(getActivity());
            }

            long dueDate = PreferenceStore.getInstance(context).getLong(getString(2131820942), -1);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dueDate);

            switch (subscriptionType) {

                case 2001:
                    summaryStringRes = 2131822165;
                    break;

                case 2002:
                case 2008:
                    summaryStringRes = 2131822155;
                    break;

                case 2003:
                case 2009:
                    summaryStringRes = 2131822159;
                    break;

                case 2004:
                    summaryStringRes = 2131822157;
                    break;

                case 2005:
                case 2007:
                    summaryStringRes = 2131822160;
                    break;

                case 2006:
                    summaryStringRes = 2131822158;
                    break;

                case 2011:
                    summaryStringRes = 2131822161;
                    break;

                default:
                    summaryStringRes = 2131822164;
            }

            subscriptionsPref.setSummary(getString(summaryStringRes));
        }

        /**
         * Shown with the fragment's getFragmentManager, the same manager used for every dialog
         * opened from this fragment.
         */
        private void showInvoiceTitleDialog() {

            InvoiceDefaultsFragment.newInstance().show(getFragmentManager(), "invoice_title");

        }

        private void showRegionalDialog() {
            CountryPickerDialog picker =  CountryPickerDialog.newInstance();
            picker.show(getFragmentManager(), "regional_dialog");
            // The listener is attached after show(); on dismissal it shows a long toast with
            // msg_language_restart, using the context saved in onCreatePreferences.
            picker.setListener(new CountryPickerDialog.CountryPickerDismissListener() {
                @Override
                public void onDismiss() {
                    Toast.makeText(context, getString(R.string.msg_language_restart), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootkey) {
            addPreferencesFromResource(R.xml.pref_general);

            // context is assigned inside this call, so the later click handlers and summary
            // helpers all use this same activity.
            preferences = PreferenceStore.getInstance(context = getActivity());
            // new Handler() is bound to the looper of the thread running this method. The listener
            // is removed again in onDestroy.
            preferences.addListener(this, getString(R.string.sp_scan_mode), new Handler());

            // These keys must match pref_general; some are literal strings and others come from
            // string resources. A key with no preference leaves its field null, and the setter
            // calls below would then throw NullPointerException.
            preferenceScreen = findPreference("preference_screen");
            titlePref = findPreference("title");
            itemListPref = findPreference("item_list");
            profilesPref = findPreference("profiles");
            formatsPref = findPreference("formats");
            taxPref = findPreference("tax");
            remarksPref = findPreference("remarks");
            contactsPref = findPreference("contacts");
            checkPref = findPreference(getString(R.string.key_gst_status));
            regionPref = findPreference(getString(R.string.pref_language));
            dueDaysPref = findPreference("set_due_days");
            currencyPref = findPreference("set_currency");
            signaturePref = findPreference("set_signature");
            inventoryPref = findPreference("inventory");
            subscriptionsPref = findPreference("subscriptions");
            backupPref = findPreference("backup");
            paymentCategory = (PreferenceCategory) findPreference("payment");
            upiPref = findPreference("upi");

            // When payments are not available, the whole category leaves the screen; upiPref is
            // still looked up and given a listener below.
            if (!AppUtils.isPaymentAvailable(context)) {
                preferenceScreen.removePreference(paymentCategory);
            }

            // Every click listener here returns true to mark the click as handled.
            titlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showInvoiceTitleDialog();
                    return true;
                }
            });

            itemListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, ItemListActivity.class);
                    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target
                    // activity in this task to the front instead of starting a second one; the
                    // same flag is used for each screen opened here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

            profilesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, ViewProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

            formatsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, ViewFormatActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

            taxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, TaxListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

            remarksPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // This fragment is passed as the NoteEditFragment.DoneListener, whose onDone
                    // is implemented below.
                    NoteEditFragment.newInstance(SettingsFragment.this)
                            .show(getFragmentManager(), "remarks");
                    return true;
                }
            });

            contactsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, ViewContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });


            backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, BackupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

            regionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showRegionalDialog();
                    return true;
                }
            });

            dueDaysPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    TaxDefaultDialog.newInstance().show(getFragmentManager(), "select_due_date");
                    return true;
                }
            });

            currencyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CurrencyFragment.newInstance().show(getFragmentManager(), "select_currency");
                    return true;
                }
            });

            upiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, SetPaymentMethodsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

            signaturePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, FingerPaintActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    return true;
                }
            });

            subscriptionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A new SubscriptionManager is made for each click, with the host activity as
                    // its context.
                    SubscriptionManager manager = new SubscriptionManager(context);
                    manager.openCurrentSubscription();
                    return true;
                }
            });

            checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is copied into PreferenceStore under key_gst_status, which
                    // updateCheckBox reads on resume; returning true lets the checkbox take the
                    // new state.
                    preferences.putBoolean(getString(R.string.key_gst_status),(Boolean) newValue);
                    return true;
                }
            });
        }

        private void updateCheckBox() {
            // An unset value reads as false, so the box starts unchecked.
            checkPref.setChecked(preferences.getBoolean(getString(R.string.key_gst_status), false));
        }

        /**
         * DoneListener callback for the remarks dialog opened above; it updates nothing on this
         * screen.
         */
        @Override
        public void onDone() {

        }

        /**
         * Removes the listener added in onCreatePreferences before the fragment is torn down, so
         * PreferenceStore no longer holds this fragment as a listener.
         */
        @Override
        public void onDestroy() {
            preferences.removeListener(this);
            super.onDestroy();
        }

        @Override
        public void onPreferenceChanged(String key) {
            // A null key is ignored, and so is any key other than sp_scan_mode.
            if (key != null && key.equals(getString(R.string.sp_scan_mode))) {
                updateSubscriptionSummary();
            }
        }

        /**
         * Refreshing on every resume picks up changes made in the activities opened from this
         * screen once the user returns.
         */
        @Override
        public void onResume() {
            super.onResume();
            updateInventoryStatus();
            updateSubscriptionSummary();
            updateRegionSummary();
            updateCheckBox();
        }
    }
}
