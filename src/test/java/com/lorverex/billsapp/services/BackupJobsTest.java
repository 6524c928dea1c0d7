/*
 * Exercises Drive backup and restore against a separate Java process serving the Drive API on a
 * free local port, started before each test and destroyed after it. Setup points the app's Drive
 * URL and signed-in account at it through system properties and saves a contact, so a backup has
 * user data. backUp makes a backup from settings, restoreIntoEmptyInstall wipes the databases and
 * restores it, and driveAsTheAppUsesIt builds a client with the app's scope to read, damage or
 * delete stored files.
 */
package com.lorverex.billsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.BackupActivity;
import com.lorverex.billsapp.activities.CreateContactActivity;
import com.lorverex.billsapp.activities.CurrentSubscriptionActivity;
import com.lorverex.billsapp.receivers.AlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import app.auth.DriveAccountCredential;
import app.db.MasterInfoManager;
import app.metrics.MetricsFactory;
import app.storage.CustomerStore;
import app.storage.PreferenceStore;

/** Backup and restore through BackupActivity and the AUTO_BACKUP alarm, on the Drive replacement. */
public class BackupJobsTest extends JobsTestBase {
    private Process drive;

    @Before
    public void driveReplacement() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes before the server binds it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The java launcher runs the server straight from its source file, relative to the working
        // directory.
        drive = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/drive/DriveServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, so no request races its start.
        assertTrue(new BufferedReader(new InputStreamReader(drive.getInputStream())).readLine().contains("listening"));
        System.setProperty(MetricsFactory.DRIVE_URL_SETTING, "http://127.0.0.1:" + port + "/");
        System.setProperty(GoogleSignIn.ACCOUNT_SETTING, "shop@example.com");
        networkBack();
        runQueuedWork();
        // This contact is looked up after restore to prove the user data came back.
        CreateContactActivity contact = Robolectric.buildActivity(CreateContactActivity.class).setup().get();
        ((TextView) contact.findViewById(R.id.name)).setText("Ravi Traders");
        contact.findViewById(R.id.button_ok).performClick();
    }

    @After
    public void stopDrive() {
        System.clearProperty(GoogleSignIn.ACCOUNT_SETTING);
        System.clearProperty(MetricsFactory.DRIVE_URL_SETTING);
        drive.destroy();
    }

    private static String text(BackupActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private BackupActivity backUp() throws Exception {
        BackupActivity backup = openFromSettings("backup", BackupActivity.class);
        // Each wait polls every 50 ms, idling the main looper, and fails after 300 tries, about 15
        // seconds.
        idleUntil(() -> text(backup, R.id.backup_info).equals("No backup on Drive"));
        backup.findViewById(R.id.backup_now).performClick();
        idleUntil(() -> text(backup, R.id.backup_progress).equals("Backup completed"));
        idleUntil(() -> text(backup, R.id.backup_info).startsWith("Last backup: "));
        return backup;
    }

    /** Restores into an install whose data is gone; returns the screen (the app restarted on the restored data or not). */
    private BackupActivity restoreIntoEmptyInstall() throws Exception {
        // Deleting every database and rebuilding the app leaves an install with no local data.
        for (String db : app.databaseList()) app.deleteDatabase(db);
        freshApp();
        BackupActivity restore = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The backup is found on Drive before restore is tapped.
        idleUntil(() -> text(restore, R.id.backup_info).startsWith("Last backup: "));
        restore.findViewById(R.id.backup_restore).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The restore button is enabled again once the restore ends, whether it worked or not.
        idleUntil(() -> restore.findViewById(R.id.backup_restore).isEnabled());
        freshApp();
        return restore;
    }

    private Drive driveAsTheAppUsesIt() {
        // The appdata scope gives access to the app's appDataFolder files.
        DriveAccountCredential credential = DriveAccountCredential.usingScopes(app,
                Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(app).getAccount());
        return new Drive.Builder(MetricsFactory.create(), new GsonFactory(), credential).build();
    }

    @Test
    public void backupListAndRestoreIntoAnEmptyInstall() throws Exception {
        backUp();
        Intent restart = shadowOf(restoreIntoEmptyInstall()).getNextStartedActivity();
        // A successful restore restarts the app with FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(TOKEN, MasterInfoManager.getInstance(app).getSelectedCompany().getToken());
        assertNotNull(CustomerStore.getInstance(app).findByName("Ravi Traders"));
    }

    @Test
    public void aBackupThatFailsToDecryptLeavesTheInstallAsItIs() throws Exception {
        backUp();
        Drive files = driveAsTheAppUsesIt();
        String id = files.files().list().setSpaces("appDataFolder").setQ("name = 'master_data.bak'").execute()
                .getFiles().get(0).getId();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        files.files().get(id).executeMediaAndDownloadTo(stored);
        // Unzipped, the file must not start with "SQLite format", the header of a plain SQLite
        // database.
        byte[] plain = new GZIPInputStream(new java.io.ByteArrayInputStream(stored.toByteArray())).readAllBytes();
        assertFalse("stored in clear", new String(plain, 0, 15, "ISO-8859-1").startsWith("SQLite format"));
        // the same file, its ciphertext cut short
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(cut)) {
            // Re-gzipping all but the last 7 bytes keeps valid gzip around a shortened ciphertext,
            // so only decryption can fail.
            gz.write(plain, 0, plain.length - 7);
        }
        files.files().update(id, new File(), new ByteArrayContent("application/gzip", cut.toByteArray())).execute();

        assertEquals("Restore failed", text(restoreIntoEmptyInstall(), R.id.backup_progress));
        // The failed restore leaves no company selected.
        assertEquals(null, MasterInfoManager.getInstance(app).getSelectedCompany());
    }

    /** A backup whose user database is missing from Drive is not restored as a success. */
    @Test
    public void aBackupWithoutTheUserDatabaseFailsToRestore() throws Exception {
        backUp();
        Drive files = driveAsTheAppUsesIt();
        // Only the user data backup is removed; the master data one stays.
        files.files().delete(files.files().list().setSpaces("appDataFolder").setQ("name = 'user_data.bak'").execute()
                .getFiles().get(0).getId()).execute();

        assertEquals("Restore failed", text(restoreIntoEmptyInstall(), R.id.backup_progress));
    }

    @Test
    public void autoBackupRunsOnAPaidPlanOnly() throws Exception {
        Intent alarm = new Intent(app, AlarmReceiver.class)
                .setAction("com.lorverex.billsapp.receivers.AlarmReceiver.action.AUTO_BACKUP");
        app.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        runQueuedWork();
        Notification refused = notification(0);
        // On the free plan notification 0 reports the subscription issue, opens the subscription
        // screen, and nothing is uploaded.
        assertEquals(app.getString(R.string.backup_notice_error_subscription_issue),
                refused.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(CurrentSubscriptionActivity.class.getName(),
                shadowOf(refused.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(driveAsTheAppUsesIt().files().list().setSpaces("appDataFolder").execute().getFiles().isEmpty());

        PreferenceStore.getInstance(app).putInt(app.getString(R.string.key_internal_value), 2004);
        app.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        runQueuedWork();
        // After the plan value changes, the same alarm leaves two gzip files in appDataFolder.
        assertEquals(2, driveAsTheAppUsesIt().files().list().setSpaces("appDataFolder")
                .setQ("mimeType = 'application/gzip'").execute().getFiles().size());
        assertNotEquals(app.getString(R.string.backup_toast_general_error), ShadowToast.getTextOfLatestToast());
    }
}
