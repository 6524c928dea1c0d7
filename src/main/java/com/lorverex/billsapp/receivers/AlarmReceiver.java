/*
 * Routes alarm broadcasts by action string: the due-reminder action posts a fixed credit-alert
 * notification, the auto-backup action hands the same intent to the backup job queue, and any
 * other action or a null intent is ignored.
 */
package com.lorverex.billsapp.receivers;

import app.util.AppUtils;
import app.util.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.AutoDriveBackup;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Message and action text both come from string resources, so the reminder carries no data
     * from the alarm intent.
     */
    private void showDueReminder(Context context) {
        NotificationHelper mBuilder = new NotificationHelper(context);
        mBuilder.setMessage(context.getString(R.string.str_credit_alert));
        mBuilder.setAction(context.getString(R.string.notificationSummary));
        mBuilder.dispatchNotifications();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.debugMode) { Log.d("AlarmReceiver", "Intent received: " + intent); }
        if (intent != null) {
            String event = intent.getAction();
            if ("com.lorverex.billsapp.receivers.AlarmReceiver.action.DUE_REMINDER".equals(event)) {
                showDueReminder(context);
            } else if ("com.lorverex.billsapp.receivers.AlarmReceiver.action.AUTO_BACKUP".equals(event)) {
                AutoDriveBackup.enqueueBackup(context, intent);
            }
        }
    }
}
