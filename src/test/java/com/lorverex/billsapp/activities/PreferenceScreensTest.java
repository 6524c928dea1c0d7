/*
 * Drives three preference screens through Robolectric by tapping their list rows and dialogs. It
 * then checks what each choice leaves in PreferenceStore and what it changes elsewhere: the alarm
 * the reminder switch schedules, whether a due-reminder broadcast posts a notification, and the
 * receipt width in the print preview. The private helpers build on one another. preference finds a
 * key in the activity's content fragment, clickFrameworkPreference taps that preference's row in
 * the fragment's list, and chooseFromList taps a row and then an entry of the dialog it opens.
 * Each helper idles the main looper, so listeners and dialogs have run before the test reads
 * results.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.receivers.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import app.model.Bill;
import app.storage.PreferenceStore;

/** The printing, reminder and notification screens, started as the system starts them. */
public class PreferenceScreensTest extends ShopSettingsTestBase {

    @Test
    public void reminderSwitchSchedulesTheDailyDueReminderAtTheChosenTime() throws Exception {
        // A bill is saved first through the inherited nextBill, with the wizard lambda left empty.
        nextBill(wizard -> { });
        ReminderPreferences reminders = Robolectric.buildActivity(ReminderPreferences.class).setup().get();
        // The time is chosen before the switch is touched, so the alarm scheduled when the switch
        // turns on uses 12:00.
        chooseFromList(reminders, reminders.getString(R.string.pref_reminder_time_key), "12:00");
        String enable = reminders.getString(R.string.pref_enable_reminder_key);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // After the first tap no alarm is pending, and only the second tap schedules one, so the
        // test relies on each tap toggling the switch.
        clickFrameworkPreference(reminders, enable);
        assertNull(alarms.peekNextScheduledAlarm());
        clickFrameworkPreference(reminders, enable);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        // A repeating alarm with INTERVAL_DAY means the reminder recurs daily at the chosen hour.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // Sending the alarm's PendingIntent by hand and then idling the looper runs the receiver,
        // so its notification can be read.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.notificationTodaysSummaryTitle), shadowOf(app.getSystemService(
                NotificationManager.class)).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void notificationSoundSwitchDecidesWhetherRemindersArePosted() {
        nextBill(wizard -> { });
        NotificationPreferences notifications = Robolectric.buildActivity(NotificationPreferences.class).setup().get();
        String sound = notifications.getString(R.string.pref_enable_notification_sound_tag);
        clickFrameworkPreference(notifications, sound);
        // The default of true means this passes only if false was actually written.
        assertFalse(PreferenceStore.getInstance(app).getBoolean(sound, true));
        // A due-reminder broadcast goes straight to AlarmReceiver: with the sound switch off
        // nothing is posted, and once it is back on exactly one notification appears.
        Intent reminder = new Intent(app, AlarmReceiver.class).setAction("com.lorverex.billsapp.receivers.AlarmReceiver.action.DUE_REMINDER");
        app.sendBroadcast(reminder);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        clickFrameworkPreference(notifications, sound);
        app.sendBroadcast(reminder);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void printSettingsAreStoredAndTheMarginMustBeAWholeNumber() {
        Bill bill = nextBill(wizard -> { });
        // 58 columns before any paper is chosen; after "3 inch" the widest line is 80.
        assertEquals(58, receiptWidth(bill));
        PrintPreferences print = Robolectric.buildActivity(PrintPreferences.class).setup().get();
        String paper = print.getString(R.string.pref_paper_size_key);
        chooseFromList(print, paper, "3 inch");
        // The list stores the entry's value "1" rather than its label, while the summary shows the
        // label.
        assertEquals("1", PreferenceStore.getInstance(app).getString(paper, null));
        assertEquals("3 inch", preference(print, paper).getSummary());
        // the print preview takes the chosen paper's width
        assertEquals(80, receiptWidth(bill));
        chooseFromList(print, print.getString(R.string.pref_font_size_key), "Large");
        // The font size is stored as an int under the separate preference_textsize key: "Large"
        // becomes 2, and the default of 1 proves a write happened.
        assertEquals(2, PreferenceStore.getInstance(app).getInt(print.getString(R.string.preference_textsize), 1));
        clickFrameworkPreference(print, print.getString(R.string.pref_auto_print_key));
        assertTrue(PreferenceStore.getInstance(app).getBoolean(print.getString(R.string.pref_auto_print_key), false));

        String margin = print.getString(R.string.pref_print_margin_key);
        // "1.5" is typed first and must be refused, so after both dialogs the margin holds 12; the
        // default of 1 in getInt shows that a value was written.
        for (String typed : new String[]{"1.5", "12"}) {
            // Each pass opens the margin's edit dialog by tapping its row, types into the
            // preference's EditText and presses the dialog's positive button.
            clickFrameworkPreference(print, margin);
            ((EditTextPreference) preference(print, margin)).getEditText().setText(typed);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(12, PreferenceStore.getInstance(app).getInt(margin, 1));
        assertEquals("12", preference(print, margin).getSummary());
    }

    /** The widest line of the bill's receipt in the print preview; its date line is labelled. */
    private static int receiptWidth(Bill bill) {
        // PrintPreview is opened with the bill's record id as the "bill_content" extra, and the
        // text of print_preview_text is measured.
        PrintPreview preview = Robolectric.buildActivity(PrintPreview.class, new Intent(RuntimeEnvironment.getApplication(),
                PrintPreview.class).putExtra("bill_content", bill.getRecordId())).setup().get();
        String receipt = ((TextView) preview.findViewById(R.id.print_preview_text)).getText().toString();
        // The message argument prints the whole receipt on failure; the check also fails if a
        // "%1$s" placeholder was left unformatted.
        assertTrue(receipt, receipt.contains("\nDate ") && !receipt.contains("%1$s"));
        int width = 0;
        // Width is the longest line's length in characters, so 58 and 80 are column counts.
        for (String line : receipt.split("\n")) width = Math.max(width, line.length());
        return width;
    }

    private static Preference preference(PreferenceActivity screen, String key) {
        ShadowLooper.idleMainLooper();
        // The preference fragment sits in android.R.id.content; the looper is idled first so that
        // a fragment added during setup is attached.
        return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Taps the preference's row in the screen's list. */
    private static void clickFrameworkPreference(PreferenceActivity screen, String key) {
        Preference preference = preference(screen, key);
        ListView list = ((PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content))
                .getView().findViewById(android.R.id.list);
        // The row is found by comparing list items with the preference by identity, and the
        // adapter's row view is passed so the click runs as a tap would.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void chooseFromList(PreferenceActivity screen, String key, String entry) {
        clickFrameworkPreference(screen, key);
        // The latest dialog is the list dialog the tap opened; entries are matched on their
        // toString text, and the position doubles as the id.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
