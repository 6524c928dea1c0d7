/*
 * Shows the notification settings screen: the activity turns on the up arrow and puts
 * NotificationFragment in as its whole content. The fragment inflates the notification preferences
 * XML. Each of its two switches writes its new boolean into PreferenceStore, and on creation each
 * is set from that store, defaulting to on. The ringtone preference goes through the shared
 * summaryListener, which saves the chosen value as a string and turns it into a readable summary.
 * bindPreferenceSummary attaches that listener and runs it once, so the summary is filled in
 * before any change.
 */
package com.lorverex.billsapp.activities;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.MenuItem;

import com.lorverex.billsapp.R;

import ui.ActionBarHelper;

import base.BasePreferenceActivity;

import app.storage.PreferenceStore;

public class NotificationPreferences extends BasePreferenceActivity {

    /**
     * For the home (up) item, onBackPressed runs only when the base class did not handle it, and
     * the item counts as handled either way. Any other item gets the base class result unchanged.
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
     * Saves the new value into PreferenceStore under the preference key, then picks a summary by
     * preference type. It always returns true, so the framework accepts every change.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            PreferenceStore preferenceStore = PreferenceStore.getInstance(preference.getContext());
            preferenceStore.putString(preference.getKey(), (String) value);

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // Maps the stored value to its display label. A value found at index 2 shows the
                // third entry, while an unknown value gives index -1 and clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone URI is shown as the silent label instead of being looked up.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                    // RingtoneManager returns null for a URI it cannot resolve, and in that case
                    // the summary is cleared.
                    if (ringtone != null) preference.setSummary(ringtone.getTitle(preference.getContext()));
                    else preference.setSummary(null);
                }
            } else if (preference instanceof EditTextPreference) {
                // Text values are shown as percentages, so a stored "15" reads "15%".
                stringValue = String.valueOf(stringValue).concat("%");
                preference.setSummary(stringValue);
            } else preference.setSummary(stringValue);
            return true;
        }
    };

    /**
     * Registers summaryListener and then calls it directly with the value from the default shared
     * preferences, so the summary is right when the screen opens. A missing key is passed as an
     * empty string, which the ringtone branch shows as silent. This first call also writes that
     * value into PreferenceStore.
     */
    private static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);

        summaryListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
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
                .replace(android.R.id.content, new NotificationFragment()).commit();
    }

    public static class NotificationFragment extends PreferenceFragment {
        SwitchPreference enabledSwitch, soundSwitch;
        PreferenceStore prefStore;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notifications);
            setHasOptionsMenu(true);
            enabledSwitch = (SwitchPreference) findPreference(getString(R.string.pref_show_notifications_tag));
            soundSwitch = (SwitchPreference) findPreference(getString(R.string.pref_enable_notification_sound_tag));
            prefStore = PreferenceStore.getInstance(getActivity().getApplicationContext());
            bindPreferenceSummary(findPreference(getString(R.string.pref_notification_ringtone_tag)));

            // Copies the switch's new state into PreferenceStore under the switch key; returning
            // true lets the switch toggle.
            enabledSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    prefStore.putBoolean(preference.getKey(), (Boolean)o);
                    return true;
                }
            });

            soundSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    prefStore.putBoolean(preference.getKey(), (Boolean)o);
                    return true;
                }
            });

            // The saved states are loaded after the listeners are attached. setChecked does not
            // call the change listeners, so this restore does not write back to the store. A key
            // that was never saved reads as true.
            enabledSwitch.setChecked(prefStore.getBoolean(enabledSwitch.getKey(), true));
            soundSwitch.setChecked(prefStore.getBoolean(soundSwitch.getKey(), true));
        }

        /**
         * The up arrow reaches the fragment because setHasOptionsMenu(true) is called in onCreate;
         * here it sends the activity back.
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
