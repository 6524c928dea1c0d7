/*
 * Runs the scheduled backup as queued background work. Creation puts the service in the foreground
 * with an ongoing progress notification. Each queued auto-backup intent then checks the stored
 * subscription code and the Google sign-in before starting a DriveBackupTask. The worker thread
 * blocks on the service monitor until the task reports completion, so one backup ends before the
 * work method returns. Progress messages update the foreground notification, while failures and
 * sign-in or subscription problems post a separate notice that opens the backup or subscription
 * screen.
 */
package com.lorverex.billsapp.services;

import app.util.AppUtils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.BackupActivity;
import com.lorverex.billsapp.activities.CurrentSubscriptionActivity;

import app.sync.DriveBackupTask;

import app.storage.PreferenceStore;

public class AutoDriveBackup extends JobIntentService {

    /**
     * Both fields are assigned in onCreate and read later by the backup callbacks, so they must be
     * set before any work runs.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Job id 3 must stay the same for every enqueue of this service.
     */
    public static void enqueueBackup(Context context, Intent intent) {
        enqueueWork(context, AutoDriveBackup.class, 3, intent);
    }
    private boolean isLoggedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Returns false only when the stored int matches one of the six listed codes; any other value
     * counts as active.
     */
    private boolean isSubscriptionActive() {
        /// check for subscription validation
        boolean subscriptionActive = true;
        int currentRole = AppUtils.getStoredIntValue(this);

        switch(currentRole) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                subscriptionActive = false;
                break;
        }
        return subscriptionActive;
    }

    /**
     * Posts a one-off notice under id 0, separate from the foreground progress notification under
     * id 1. Vibration and sound come from preferences, with vibration defaulting to on. The notice
     * is skipped when the sync-notification preference is off, and a SecurityException from
     * posting is swallowed.
     */
    private void showNotification(String title, String content, PendingIntent action) {
        final PreferenceStore preference = PreferenceStore.getInstance(this);
        final boolean vibrate = preference.getBoolean(getString(R.string.str_notification_vibration), true);
        final String notificationSound = preference.getString(getString(R.string.str_notification_sound), getString(R.string.default_notify_sound));

        final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_background);

        final String notificationChannelId = "ch";
        final Uri soundUri = Uri.parse(notificationSound);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(action);
        if (vibrate) {
            // Android reads this pattern as alternating off and on durations in milliseconds,
            // starting with a 200 ms delay.
            builder.setVibrate(new long[]{200, 200, 200, 200, 200});
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same channel id as the progress notification.
            NotificationChannel channel = new NotificationChannel(notificationChannelId, "Ledgerly", NotificationManager.IMPORTANCE_HIGH);
            // Using audio attributes for Notification Channel
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(soundUri, audioAttributes);
            if (notificationManager != null) { notificationManager.createNotificationChannel(channel); }
        }

        boolean shouldNotify = preference.getBoolean(getString(R.string.str_notification_sync), true);
        if (builder != null) {
            if (shouldNotify && notificationManager != null) {
                if (AppUtils.debugMode) { Log.i("AutoDriveBackup", "Sending notification: " + title); }
                try {
                    notificationManager.notify(0, builder.build());
                } catch (SecurityException e) {
                    if (AppUtils.debugMode) { e.printStackTrace(); }
                }
            }
        }
    }

    private void performBackup() {
        if (isLoggedIn()) {
            // The monitor is held from before the task starts and released only by wait, so the
            // task's notifyAll can't come before the wait and be lost.
            synchronized (this) {
            // The task runs with this service as its context; its listener is the only place the
            // waiting thread gets released.
            new DriveBackupTask(this, new DriveBackupTask.BackupListener() {
                @Override
                public void onProgress(String message) {
                    // Reuses the foreground builder and reposts id 1, replacing the progress text
                    // rather than adding a notification.
                    notificationBuilder.setContentText(message);
                    if (notificationManager != null) { notificationManager.notify(1, notificationBuilder.build()); }
                }

                @Override
                public void onComplete(int errorCode) {
                    // The wait is released first, so the worker may return while the failure
                    // notice below is still being built.
                    synchronized (AutoDriveBackup.this) {
                        AutoDriveBackup.this.notifyAll();
                    }
                    Intent intent = new Intent(getApplicationContext(), BackupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The click action reopens the backup screen, bringing an existing instance
                    // forward instead of stacking a new one.
                    PendingIntent action = PendingIntent.getActivity(getApplicationContext(),
                            0, intent, PendingIntent.FLAG_IMMUTABLE);
                    // DriveBackupTask gives 0 on success, which only releases the wait; 2 (Drive
                    // access not granted) and 1 each post a failure notice.
                    if (errorCode == 2) {
                        Toast.makeText(AutoDriveBackup.this, getString(R.string.backup_toast_general_error), Toast.LENGTH_LONG).show();

                        String title = getString(R.string.backup_notice_failed_title);
                        String content = getString(R.string.backup_general_error);
                        showNotification(title, content, action);
                    }
                    if (errorCode == 1) {
                        Toast.makeText(AutoDriveBackup.this, getString(R.string.backup_toast_notice_error), Toast.LENGTH_LONG).show();

                        String title = getString(R.string.backup_notice_error_title);
                        String content = getString(R.string.backup_notice_failed);
                        showNotification(title, content, action);
                    }
                }
            }).execute();
                // blocking backup process
                try {
                    // If interrupted, the stack trace is printed and the method returns as if the
                    // backup had ended.
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a signed-in Google account no task starts; the user gets a notice that opens
            // the backup screen.
            if (AppUtils.debugMode) { Log.d("AutoDriveBackup", "Account is not logged in"); }

            String title = getString(R.string.backup_notice_error_title);
            String content = getString(R.string.backup_notice_error);

            /// setup click action
            Intent intent = new Intent(this, BackupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent action = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            showNotification(title, content, action);
        }
    }

    /**
     * Reads the notificationManager field, so onCreate assigns that field before calling this.
     */
    private NotificationCompat.Builder buildProgressNotification(String title) {

        final String notificationChannelId = "ch";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationChannelId, "Ledgerly", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        builder.setContentTitle("Tallyway")
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);
        // A max of zero and progress of zero with the indeterminate flag give a spinner-style bar
        // with no percentage.
        builder.setProgress(0, 0, true);
        return builder;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (AppUtils.debugMode) { Log.d("AutoDriveBackup", "Triggered auto-backup service"); }
        if ("com.lorverex.billsapp.receivers.AlarmReceiver.action.AUTO_BACKUP".equals(intent.getAction()))  {
            if (isSubscriptionActive()) {
                performBackup();
            } else {
                Log.e("AutoDriveBackup", "Subscription is not active");

                String title = getString(R.string.backup_notice_error_title);
                String content = getString(R.string.backup_notice_error_subscription_issue);

                /// show subscription activity
                Intent subscriptionIntent = new Intent(this, CurrentSubscriptionActivity.class);
                subscriptionIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent action = PendingIntent.getActivity(this, 0, subscriptionIntent, PendingIntent.FLAG_IMMUTABLE);
                showNotification(title, content, action);
            }
        } else {
            Log.e("AutoDriveBackup", "Auto backup service intent is not handled");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (AppUtils.debugMode) { Log.d("AutoDriveBackup", "Auto backup service created"); }

        /// assigns notification manager
        notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.auto_backup_start);
        notificationBuilder = buildProgressNotification(title);
        // Entering the foreground here, before any work arrives, uses notification id 1, which
        // onProgress later overwrites with progress text.
        startForeground(1, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppUtils.debugMode) { Log.d("AutoDriveBackup", "onDestroy: AutoDriveBackup is done"); }
    }

}
