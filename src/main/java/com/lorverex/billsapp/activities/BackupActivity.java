package com.lorverex.billsapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.util.DateTime;
import com.lorverex.billsapp.R;

import java.util.Date;

import app.autosave.AppRestarter;
import app.sync.DriveBackupTask;
import app.sync.DriveRestoreInfoTask;
import app.sync.DriveRestoreTask;
import app.util.AppUtils;
import base.BaseActivity;
import ui.ActionBarHelper;

/**
 * Backs the data up to the signed-in Google account's Drive app folder and restores it from there,
 * through the Drive tasks. Shows when the last backup was made and how large it is.
 */
public class BackupActivity extends BaseActivity {

    private TextView accountText, infoText, progressText;
    private Button backupButton, restoreButton;

    private void setBusy(boolean busy) {
        backupButton.setEnabled(!busy);
        restoreButton.setEnabled(!busy);
    }

    private void refresh() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            accountText.setText("No Google account is signed in on this device");
            infoText.setText("");
            backupButton.setEnabled(false);
            restoreButton.setEnabled(false);
        } else {
            accountText.setText(account.getEmail());
            setBusy(false);
            loadBackupInfo();
        }
    }

    private void loadBackupInfo() {
        infoText.setText("Checking Drive...");
        new DriveRestoreInfoTask(this, new DriveRestoreInfoTask.RestoreInfoListener() {
            @Override
            public void onInfo(DateTime modificationTime, long totalSize) {
                if (modificationTime == null) {
                    infoText.setText("No backup on Drive");
                } else {
                    infoText.setText("Last backup: " + AppUtils.formatDate(new Date(modificationTime.getValue()), "dd-MMM-yyyy HH:mm")
                            + " (" + AppUtils.formatFileSize(totalSize) + ")");
                }
            }
        }).execute();
    }

    private void startBackup() {
        setBusy(true);
        new DriveBackupTask(this, new DriveBackupTask.BackupListener() {
            @Override
            public void onProgress(String message) {
                progressText.setText(message);
            }

            @Override
            public void onComplete(int result) {
                setBusy(false);
                // 0 is success, 2 means Drive access was not granted, anything else a failure.
                if (result == 0) {
                    progressText.setText("Backup completed");
                    loadBackupInfo();
                } else {
                    progressText.setText(result == 2 ? "Drive access was not granted" : "Backup failed");
                }
            }
        }).execute();
    }

    private void startRestore() {
        setBusy(true);
        new DriveRestoreTask(this, new DriveRestoreTask.RestoreListener() {
            @Override
            public void onProgress(String message) {
                progressText.setText(message);
            }

            @Override
            public void onComplete(boolean status) {
                setBusy(false);
                if (status) {
                    // The app starts again so that it opens the restored databases.
                    AppRestarter.restartApp(BackupActivity.this);
                } else {
                    progressText.setText("Restore failed");
                }
            }
        }).execute();
    }

    private void confirmRestore() {
        new AlertDialog.Builder(this)
                .setTitle("Restore from Drive")
                .setMessage("The data on this device will be replaced by the backup.")
                .setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRestore();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001: the Drive access screen opened by DriveBackupHelper; once granted, Drive is read again.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            loadBackupInfo();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        accountText = findViewById(R.id.backup_account);
        infoText = findViewById(R.id.backup_info);
        progressText = findViewById(R.id.backup_progress);
        backupButton = findViewById(R.id.backup_now);
        restoreButton = findViewById(R.id.backup_restore);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBackup();
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRestore();
            }
        });
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
