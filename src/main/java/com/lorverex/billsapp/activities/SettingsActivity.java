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
     * Static, so each onCreate replaces the dialog kept by the previous instance. It is a
     * non-cancelable spinner.
     */
    private static ProgressDialog progressDialog;

    private void setupActionBar() {
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean t0() {
        onBackPressed();
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(2131822269));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);


        // Display the fragment as the main content.
        d0().i()
                .q(android.R.id.content, new SettingsActivity.SettingsFragment())
                .i();
    }

    /**
     * Each preference opens its own screen or dialog. Summaries are refreshed from PreferenceStore
     * in g1, and the subscription summary is also refreshed when the key registered in
     * onCreatePreferences changes.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements PreferenceStore.PreferenceListener, NoteEditFragment.DoneListener {

        PreferenceScreen preferenceScreen;
        PreferenceCategory paymentCategory;

        PreferenceStore preferences;
        Preference titlePref, itemListPref, profilesPref, taxPref, remarksPref, formatsPref,
                contactsPref, regionPref, dueDaysPref, currencyPref, signaturePref, upiPref,
                inventoryPref, subscriptionsPref, backupPref;
        Context context;
        CheckBoxPreference checkPref;

        private void updateInventoryStatus() {
            // A flag that was never set reads as false and shows "Disabled".
            boolean inventoryStatus = PreferenceStore.getInstance(context).getBoolean(p0(2131820847), false);
            inventoryPref.E0(inventoryStatus ? "Enabled" : "Disabled");
        }

        private void updateRegionSummary() {
            // With no country code, the summary shows only the region name, without a "country, "
            // prefix.
            String alpha2country = AppUtils.getCountryCode(context, null);
            String country = null;

            if (alpha2country != null) {
                // The country name is given in the device's default locale.
                country = new Locale("", alpha2country).getDisplayCountry().trim();
            }
            // With no stored choice, the device language is looked up in the region list.
            String region = PreferenceStore.getInstance(context).getString(p0(2131820863),
                    Locale.getDefault().getLanguage());

            // These two arrays are indexed in parallel, so they must keep the same order and
            // length.
            List<String> regionList = Arrays.asList(j0().getStringArray(2130903045));
            List<String> regionNames = Arrays.asList(j0().getStringArray(2130903046));

            int index = regionList.indexOf(region);

            if (index >= 0) {
                regionPref.E0((country != null? country + ", " : "") + regionNames.get(index));
            } else {
                // An unknown region falls back to entry 1, not entry 0. For example, a missing
                // country and an unlisted language show regionNames[1] alone, so that array needs
                // at least two entries.
                regionPref.E0((country != null? country + ", " : "") + regionNames.get(1));
            }
        }

        private void updateSubscriptionSummary() {
            // This stays -1 when w0() is false, which falls to the default summary below.
            int subscriptionType = -1;
            int summaryStringRes;

            if (w0()) {
                subscriptionType = AppUtils.getStoredIntValue(G());
            }

            long dueDate = PreferenceStore.getInstance(context).getLong(p0(2131820942), -1);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dueDate);

            // Several type codes share one summary. Any code not listed, including -1, gets the
            // default text.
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

            subscriptionsPref.E0(p0(summaryStringRes));
        }

        private void showInvoiceTitleDialog() {

            InvoiceDefaultsFragment.newInstance().r2(a0(), "invoice_title");

        }

        private void showRegionalDialog() {
            CountryPickerDialog picker =  CountryPickerDialog.newInstance();
            picker.r2(a0(), "regional_dialog");
            picker.setListener(new CountryPickerDialog.CountryPickerDismissListener() {
                @Override
                public void onDismiss() {
                    Toast.makeText(context, p0(2131820966), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootkey) {
            g2(2132017157);

            // The context is assigned here and captured by every listener below, so it is set
            // before any click can happen.
            preferences = PreferenceStore.getInstance(context = G());
            // new Handler() is bound to the looper of the thread running this method. The listener
            // is removed again in R0.
            preferences.registerListener(this, p0(2131820899), new Handler());

            // Every key looked up here must exist in the inflated XML, because each result is
            // dereferenced below.
            preferenceScreen = f("preference_screen");
            titlePref = f("title");
            itemListPref = f("item_list");
            profilesPref = f("profiles");
            formatsPref = f("formats");
            taxPref = f("tax");
            remarksPref = f("remarks");
            contactsPref = f("contacts");
            checkPref = f(p0(2131820936));
            regionPref = f(p0(2131820863));
            dueDaysPref = f("set_due_days");
            currencyPref = f("set_currency");
            signaturePref = f("set_signature");
            inventoryPref = f("inventory");
            subscriptionsPref = f("subscriptions");
            backupPref = f("backup");
            paymentCategory = (PreferenceCategory) f("payment");
            upiPref = f("upi");

            // Only the category is removed from the screen. upiPref is still looked up and still
            // gets its click listener.
            if (!AppUtils.isPaymentAvailable(context)) {
                preferenceScreen.W0(paymentCategory);
            }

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
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a second one. The other launches below use the same
                    // flag.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    c2(intent);
                    return true;
                }
            });

            profilesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, ViewProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    c2(intent);
                    return true;
                }
            });

            formatsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, ViewFormatActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    c2(intent);
                    return true;
                }
            });

            taxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, TaxListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    c2(intent);
                    return true;
                }
            });

            remarksPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NoteEditFragment.newInstance(SettingsFragment.this)
                            .r2(a0(), "remarks");
                    return true;
                }
            });

            contactsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, ViewContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    c2(intent);
                    return true;
                }
            });


            backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, BackupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    c2(intent);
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
                    TaxDefaultDialog.newInstance().r2(a0(), "select_due_date");
                    return true;
                }
            });

            currencyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CurrencyFragment.newInstance().r2(a0(), "select_currency");
                    return true;
                }
            });

            upiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, SetPaymentMethodsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    c2(intent);
                    return true;
                }
            });

            signaturePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, FingerPaintActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    c2(intent);
                    return true;
                }
            });

            subscriptionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SubscriptionManager manager = new SubscriptionManager(context);
                    manager.openCurrentSubscription();
                    return true;
                }
            });

            checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Writes to PreferenceStore under the same key that updateCheckBox reads.
                    // Returning true lets the checkbox take the new value.
                    preferences.putBoolean(p0(2131820936),(Boolean) newValue);
                    return true;
                }
            });
        }

        private void updateCheckBox() {
            checkPref.O0(preferences.getBoolean(p0(2131820936), false));
        }

        @Override
        public void onDone() {

        }

        @Override
        public void R0() {
            preferences.removeListener(this);
            super.R0();
        }

        @Override
        public void onPreferenceChanged(String key) {
            // Other keys and null keys are ignored.
            if (key != null && key.equals(p0(2131820899))) {
                updateSubscriptionSummary();
            }
        }

        @Override
        public void g1() {
            // Refreshes every summary each time this runs, so changes made in the screens opened
            // above show up on return.
            super.g1();
            updateInventoryStatus();
            updateSubscriptionSummary();
            updateRegionSummary();
            updateCheckBox();
        }
    }
}
