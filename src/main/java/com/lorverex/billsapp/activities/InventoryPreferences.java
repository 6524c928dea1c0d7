/*
 * Shows the inventory settings screen. The activity hosts a preference fragment that loads
 * inventory_preferences, saves both check boxes to PreferenceStore and opens report filter
 * dialogs. The master inventory toggle enables or disables the detail toggle, the summary entry
 * and both report entries. It does so from the stored value when the screen opens, and again
 * whenever the toggle changes.
 */
package com.lorverex.billsapp.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lorverex.billsapp.R;

import base.BaseActivity;
import app.dialogs.ReportFilterDialog;
import app.storage.PreferenceStore;

public class InventoryPreferences extends BaseActivity {

    public static class InventoryPreferencesFragment extends PreferenceFragmentCompat {
        CheckBoxPreference toggleMaster;
        CheckBoxPreference toggleDetail;
        Preference summaryReportPref, summaryPref, detailReportPref;
        PreferenceStore settingsStore;
        Context context;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.context = context;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Every key looked up below must exist in this XML. A missing one leaves its field
            // null, and the listener setup that follows would then throw.
            addPreferencesFromResource(R.xml.inventory_preferences);

            toggleMaster = findPreference(getString(R.string.pref_key_inventory_use));
            toggleDetail = findPreference(getString(R.string.pref_key_inventory_track));
            summaryPref = findPreference("summary");

            summaryReportPref = findPreference("summary_report");
            detailReportPref = findPreference("detail_report");

            settingsStore = PreferenceStore.getInstance(requireContext());
            toggleMaster.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is written to PreferenceStore before the dependent entries are
                    // switched. Returning true lets the check box take the new state.
                    settingsStore.putBoolean(preference.getKey(), (Boolean) newValue);
                    boolean value = (Boolean) newValue;
                    toggleDetail.setEnabled(value);
                    summaryPref.setEnabled(value);
                    summaryReportPref.setEnabled(value);
                    detailReportPref.setEnabled(value);
                    toggleDetail.setEnabled(value);
                    return true;
                }
            });

            toggleDetail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stores only the detail flag. Unlike the master toggle, it changes no other
                    // entry.
                    settingsStore.putBoolean(preference.getKey(), (Boolean) newValue);
                    return true;
                }
            });

            // Stored values default to false, so on the first visit inventory is off and every
            // dependent entry starts disabled.
            boolean usage = settingsStore.getBoolean(getString(R.string.pref_key_inventory_use), false);
            toggleMaster.setChecked(usage);
            toggleDetail.setEnabled(usage);
            summaryPref.setEnabled(usage);
            summaryReportPref.setEnabled(usage);
            detailReportPref.setEnabled(usage);

            // The detail check box is restored even while it is disabled, so turning the master
            // back on shows the earlier choice.
            boolean detail = settingsStore.getBoolean(getString(R.string.pref_key_inventory_track), false);
            toggleDetail.setChecked(detail);

            summaryReportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Both report entries open the same filter dialog type under the tag "report".
                    // Only the first argument differs: 17 here and 18 below.
                    DialogFragment filterDialog = ReportFilterDialog
                            .newInstance(17, null);
                    FragmentManager fragmentManager = getParentFragmentManager();
                    if (fragmentManager != null) {
                        filterDialog.show(fragmentManager, "report");
                    }
                    return true;
                }
            });

            detailReportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogFragment filterDialog = ReportFilterDialog
                            .newInstance(18, null);
                    FragmentManager fragmentManager = getParentFragmentManager();
                    if (fragmentManager != null) {
                        filterDialog.show(fragmentManager, "report");
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Shows the Up button in the action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Up navigation behaves the same as the Back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // The fragment replaces the window's content view, so this activity needs no layout of its
        // own.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new InventoryPreferencesFragment())
                .commit();
    }


}
