/*
 * Shows the reminder settings screen: the activity turns on the up arrow and hosts
 * ReminderFragment, which inflates the reminder preferences XML. Flipping the reminder switch
 * saves the flag to PreferenceStore. Using the stored reminder time, it then either schedules a
 * daily repeating alarm aimed at AlarmReceiver or cancels it. The time list is set from
 * PreferenceStore and bound to summaryListener, which saves later choices and shows the chosen
 * entry label.
 */
package com.lorverex.billsapp.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.lorverex.billsapp.receivers.AlarmReceiver;

import ui.ActionBarHelper;

import java.util.Calendar;

import base.BasePreferenceActivity;

import app.storage.PreferenceStore;

public class ReminderPreferences extends BasePreferenceActivity {

    /**
     * The up item calls onBackPressed only when the base class left it unhandled, and it always
     * counts as handled. Other items return the base result.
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
     * Saves each new value as a string in PreferenceStore, then sets a summary by type. A list
     * shows its entry label, cleared when the value is not in the list. A ringtone shows its
     * title, or the silent label for an empty URI. A text value gets "%" appended, so "15" becomes
     * "15%". Anything else shows the raw text. Every change is accepted.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            PreferenceStore preferenceStore = PreferenceStore.getInstance(preference.getContext());
            preferenceStore.putString(preference.getKey(), (String) value);

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof RingtonePreference) {
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                    if (ringtone != null) preference.setSummary(ringtone.getTitle(preference.getContext()));
                    else preference.setSummary(null);
                }
            } else if (preference instanceof EditTextPreference) {
                stringValue = String.valueOf(stringValue).concat("%");
                preference.setSummary(stringValue);
            } else preference.setSummary(stringValue);
            return true;
        }
    };

    /**
     * Attaches summaryListener and calls it once with the value from the default shared
     * preferences, or an empty string when absent, so the summary shows at once. This call also
     * stores that value in PreferenceStore.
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
                .replace(android.R.id.content, new ReminderFragment()).commit();
    }

    public static class ReminderFragment extends PreferenceFragment {
        SwitchPreference reminderSwitch;
        ListPreference reminderTimePref;
        PreferenceStore prefStore;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_reminder);
            setHasOptionsMenu(true);
            reminderSwitch = (SwitchPreference) findPreference(getString(R.string.pref_enable_reminder_key));
            reminderTimePref = (ListPreference) findPreference(getString(R.string.pref_reminder_time_key));
            prefStore = PreferenceStore.getInstance(getActivity().getApplicationContext());

            // Always returns true, so the switch toggles even when no alarm service is available.
            reminderSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean selected = (Boolean)o;
                    Context context = preference.getContext();
                    prefStore.putBoolean(preference.getKey(), selected);

                    // get value from pref time reminder
                    String reminderTime = prefStore.getString(getString(R.string.pref_reminder_time_key), getString(R.string.def_reminder_time_value));
                    // The stored time has to take the form hours:minutes with integer parts. For
                    // example, "21:30" gives hours 21 and minutes 30.
                    String timeValuePart[] = reminderTime.split(":");

                    int hours = Integer.parseInt(timeValuePart[0]);
                    int minutes = Integer.parseInt(timeValuePart[1]);

                    // Builds today's date at the stored time with seconds set to zero. If that
                    // moment has passed, for example 08:00 when it is now 09:15, one day is added
                    // so the first alarm falls tomorrow.
                    Calendar time = Calendar.getInstance();
                    time.setTimeInMillis(System.currentTimeMillis());
                    time.set(Calendar.HOUR_OF_DAY, hours);
                    time.set(Calendar.MINUTE, minutes);
                    time.set(Calendar.SECOND, 0);

                    if (time.getTimeInMillis() < System.currentTimeMillis()) time.add(Calendar.DATE, 1);

                    // getSystemService can return null, in which case the alarm step is skipped
                    // but the flag is still saved.
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        // Both the schedule and cancel paths build the same intent, action and
                        // request code 0, so the PendingIntent passed to cancel matches the one
                        // set earlier.
                        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                        alarmIntent.setAction("com.lorverex.billsapp.receivers.AlarmReceiver.action.DUE_REMINDER");
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,
                                alarmIntent,PendingIntent.FLAG_IMMUTABLE);
                        if (selected) {
                            // The first trigger is the computed time, then about once a day.
                            // Inexact repeating lets the system shift delivery, and RTC_WAKEUP
                            // wakes the device.
                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                                    AlarmManager.INTERVAL_DAY, pendingIntent);
                        } else alarmManager.cancel(pendingIntent);
                    }
                    return true;
                }
            });
            // setChecked does not call the change listener, so restoring the switch (true when
            // never saved) does not by itself schedule or cancel an alarm.
            reminderSwitch.setChecked(prefStore.getBoolean(reminderSwitch.getKey(), true));
            // The list value comes from PreferenceStore, falling back to the default time
            // resource, and is then bound to summaryListener.
            reminderTimePref.setValue(prefStore.getString(reminderTimePref.getKey(), getString(R.string.def_reminder_time_value)));
            bindPreferenceSummary(findPreference(getString(R.string.pref_reminder_time_key)));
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
