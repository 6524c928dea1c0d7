/*
 * Hosts a privacy settings screen with two PIN checkboxes, one for invoices and one for the app,
 * plus a reset entry for each. Checking a box opens a PIN entry dialog when no PIN is stored yet,
 * and otherwise records the flag directly. Unchecking a box or resetting a PIN opens a
 * verification dialog first. Results come back through two callbacks, onResult from PinDialog and
 * the listener set in showPinVerifyDialog. These write the enabled flags to PreferenceStore and
 * set the checkboxes from the stored flags.
 */
package com.lorverex.billsapp.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lorverex.billsapp.R;

import app.storage.PreferenceStore;

import app.dialogs.PinDialog;

import com.lorverex.billsapp.fragments.PasswordCheckFragment;

import ui.ActionBarHelper;

import base.BaseActivity;

public class PrivacyPreferences extends BaseActivity {

    private void setupActionBar() {
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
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

        setupActionBar();

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                new PrivacyFragment()).commit();
    }

    public static class PrivacyFragment extends PreferenceFragmentCompat implements PinDialog.PinResultListener {
        private CheckBoxPreference invoicePinPref, appPinPref;
        PreferenceStore prefStore;
        /**
         * Captured in onAttach, which the fragment lifecycle runs before onCreatePreferences,
         * where it is used to reach PreferenceStore.
         */
        Context context;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.context = context;
        }

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_privacy);
            invoicePinPref = (CheckBoxPreference) findPreference(getString(R.string.pref_invoice_pin_enabled_key));
            appPinPref = (CheckBoxPreference) findPreference(getString(R.string.pref_app_pin_enabled_key));
            // The reset entries are found by the literal keys "reset_invoice_pin" and
            // "reset_app_pin", which have to match the XML.
            Preference resetInvoicePinPref = findPreference("reset_invoice_pin");
            Preference resetAppPinPref = findPreference("reset_app_pin");
            prefStore = PreferenceStore.getInstance(context);

            // Every change returns true, so the box toggles at once, and the dialog callbacks
            // later set it from the stored flag. Enabling with a stored PIN writes the flag right
            // away. Enabling with none asks for a new PIN with pinMode 1 and requestCode 1.
            // Disabling goes through verification with requestCode 1 and type 1.
            invoicePinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean selected = (Boolean) o;
                    if (selected) {
                        String pinValue = prefStore.getString(getString(R.string.pref_invoice_pin_key), null);
                        if (pinValue == null) {
                            showPinEntryDialog(1, 1);
                        } else prefStore.putBoolean(getString(R.string.pref_invoice_pin_enabled_key), selected);
                    } else showPinVerifyDialog(1, 1);
                    return true;
                }
            });

            // Same flow for the app PIN: a new PIN uses requestCode 2, and disabling uses
            // verification with requestCode 2 and type 3.
            appPinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean selected = (Boolean) o;
                    if (selected) {
                        String pinValue = prefStore.getString(getString(R.string.pref_app_pin_key), null);
                        if (pinValue == null) {
                            showPinEntryDialog(1, 2);
                        } else prefStore.putBoolean(getString(R.string.pref_app_pin_enabled_key), selected);
                    } else showPinVerifyDialog(2, 3);
                    return true;
                }
            });

            // Resetting needs verification first, with type 2 for the invoice PIN and type 4 for
            // the app PIN. On the matching result below, each of these opens a PIN entry dialog
            // with pinMode 2.
            resetInvoicePinPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showPinVerifyDialog(1, 2);
                    return true;
                }
            });
            resetAppPinPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showPinVerifyDialog(2, 4);
                    return true;
                }
            });
            // restore the stored enabled states
            boolean invoicePinSet = prefStore.getBoolean(getString(R.string.pref_invoice_pin_enabled_key), false);
            // Missing flags read as false, so both boxes stay unchecked until a flag has been
            // stored.
            invoicePinPref.setChecked(invoicePinSet);
            boolean appPinSet = prefStore.getBoolean(getString(R.string.pref_app_pin_enabled_key), false);
            appPinPref.setChecked(appPinSet);
        }

        @Override
        public void onResult(int pinMode, int requestCode) {
            if (requestCode == 1) {
                if (pinMode == 1) {
                    prefStore.putBoolean(getString(R.string.pref_invoice_pin_enabled_key), true);
                    invoicePinPref.setChecked(true);
                } else {
                    boolean value1 = prefStore.getBoolean(getString(R.string.pref_invoice_pin_enabled_key), false);
                    invoicePinPref.setChecked(value1);
                }
            } else if (requestCode == 2) {
                if (pinMode == 1) {
                    prefStore.putBoolean(getString(R.string.pref_app_pin_enabled_key), true);
                    appPinPref.setChecked(true);
                } else {
                    boolean value2 = prefStore.getBoolean(getString(R.string.pref_app_pin_enabled_key), false);
                    appPinPref.setChecked(value2);
                }
            }
        }

        private void showPinVerifyDialog(final int requestCode, final int type) {
            PasswordCheckFragment dialog = PasswordCheckFragment.newInstance(requestCode, type);
            // The result codes handled here match the type values passed at the call sites: 1 and
            // 3 come from unchecking the invoice and app boxes, and 2 and 4 come from the two
            // reset entries.
            dialog.setResultListener(new PasswordCheckFragment.ResultListener() {
                @Override
                public void onResult(int mode, int reqCode, int resultCode) {
                    // With mode 1, codes 1 and 3 clear the matching enabled flag; the box is
                    // already unchecked because the change was accepted. Codes 2 and 4 open a PIN
                    // entry dialog with pinMode 2 for the invoice (requestCode 1) or app
                    // (requestCode 2) PIN.
                    if (mode == 1) {
                        switch (resultCode) {
                            case 1:
                                prefStore.putBoolean(getString(R.string.pref_invoice_pin_enabled_key), false);
                                break;
                            case 2:
                                showPinEntryDialog(2, 1);
                                break;
                            case 3:
                                prefStore.putBoolean(getString(R.string.pref_app_pin_enabled_key), false);
                                break;
                            case 4:
                                showPinEntryDialog(2, 2);
                                break;
                        }
                    } else if (mode == 3) {
                        switch (resultCode) {
                            case 1:
                                boolean invoiceEnabled = prefStore.getBoolean(getString(R.string.pref_invoice_pin_enabled_key), false);
                                invoicePinPref.setChecked(invoiceEnabled);
                                break;
                            case 3:
                                boolean enabled = prefStore.getBoolean(getString(R.string.pref_app_pin_enabled_key), false);
                                appPinPref.setChecked(enabled);
                                break;
                        }
                    }
                }
            });
            // get fragment manager;
            FragmentManager fm = getFragmentManager();
            // The androidx fragment manager is null while the fragment is not attached, and in
            // that case no dialog is shown.
            if (fm != null) {
                dialog.show(fm, "pin");
            }
        }

        // show the dialog
        private void showPinEntryDialog(int pinMode, int requestCode) {
            // The fragment itself is the listener, so the result arrives in onResult above.
            PinDialog dialog = PinDialog.newInstance(pinMode, requestCode);
            dialog.setResultListener(this);
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                dialog.show(fm, "pin");
            }
        }
    }

}
