/*
 * Shows the print settings screen: the activity turns on the up arrow and hosts PrintFragment,
 * which inflates the print preferences XML and wires each control to PreferenceStore. The two
 * checkboxes store booleans and the margin field stores a parsed integer. The paper and font size
 * lists store their string value through summaryListener, which also shows the chosen entry label.
 * On creation the paper size list is first selected from its stored value, and then both lists are
 * bound so their summaries appear from the start.
 */
package com.lorverex.billsapp.activities;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.lorverex.billsapp.R;

import ui.ActionBarHelper;

import base.BasePreferenceActivity;

import app.storage.PreferenceStore;

public class PrintPreferences extends BasePreferenceActivity {

    /**
     * The up item calls onBackPressed only if the base class left it unhandled, and it always
     * counts as handled. Other items return the base class result.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean onMenuItemSelected = super.onMenuItemSelected(featureId, menuItem);
        if (id != android.R.id.home) {
            return onMenuItemSelected;
        }
        if (!onMenuItemSelected) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Acts only on list preferences: the entry label for the value becomes the summary (an unknown
     * value gives index -1 and clears it), and the raw value is saved to PreferenceStore. Any
     * other preference type is accepted without effect, since every call returns true.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof ListPreference) {
                String stringValue = value.toString();
                PreferenceStore preferenceStore = PreferenceStore.getInstance(preference.getContext());
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);
                preferenceStore.putString(preference.getKey(), stringValue);
            }
            return true;
        }
    };

    /**
     * Attaches summaryListener and runs it at once with the current value from the default shared
     * preferences. A missing key is passed as "None", which is stored as is and shows no summary
     * unless "None" is one of the list's values.
     */
    private static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);

        summaryListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "None"));
    }

    private void setupActionBar() {
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PrintFragment()).commit();
    }

    public static class PrintFragment extends PreferenceFragment {
        ListPreference paperSizePref, fontSizePref;
        CheckBoxPreference autoPrintPref, showTotalPref;
        EditTextPreference marginPref;
        PreferenceStore prefStore;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_print);
            setHasOptionsMenu(true);
            paperSizePref = (ListPreference) findPreference(getString(R.string.pref_paper_size_key));
            fontSizePref = (ListPreference) findPreference(getString(R.string.pref_font_size_key));
            prefStore = PreferenceStore.getInstance(getActivity().getApplicationContext());
            autoPrintPref = (CheckBoxPreference) findPreference(getString(R.string.pref_auto_print_key));
            showTotalPref = (CheckBoxPreference) findPreference(getString(R.string.pref_show_total_in_print_key));
            marginPref = (EditTextPreference) findPreference(getString(R.string.pref_print_margin_key));

            // Checkbox changes are copied into PreferenceStore as booleans; returning true lets
            // the checkbox toggle.
            autoPrintPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    prefStore.putBoolean(preference.getKey(), (Boolean)o);
                    return true;
                }
            });

            showTotalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    prefStore.putBoolean(preference.getKey(), (Boolean)o);
                    return true;
                }
            });

            // Margin edits go through saveNumberPreference. When it returns false for non-numeric
            // text, the framework discards the edit.
            marginPref.setOnPreferenceChangeListener((preference, o) -> saveNumberPreference(preference, o));

            // The margin summary starts from the stored integer, or from 1 when none is stored.
            marginPref.setSummary(String.valueOf(prefStore.getInt(getString(R.string.pref_print_margin_key), 1)));

            // The stored paper size, or the default resource value, is parsed as an integer index
            // into the list entries, so "0" selects the first entry. The string has to be numeric
            // and within the entry range.
            String printerDefaultKey = prefStore.getString(getString(R.string.pref_paper_size_key), getString(R.string.def_paper_size_value));
            paperSizePref.setValueIndex(Integer.valueOf(printerDefaultKey));
            bindPreferenceSummary(findPreference(getString(R.string.pref_paper_size_key)));
            bindPreferenceSummary(findPreference(getString(R.string.pref_font_size_key)));
        }

        /**
         * Parses the edited text as an int. For example, "12" is saved under the preference key
         * and shown as the summary "12", while text such as "1.5" does not parse.
         */
        private boolean saveNumberPreference(Preference preference, Object o) {
            int number;
            try {
                number = Integer.parseInt((String)o);
            } catch (NumberFormatException e) {
                // reject values that are not whole numbers
                return false;
            }
            prefStore.putInt(preference.getKey(), number);
            marginPref.setSummary(String.valueOf(number));
            return true;
        }

        /**
         * Sends the activity back when the up arrow reaches the fragment, which gets menu calls
         * because of setHasOptionsMenu(true).
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                getActivity().onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

}
