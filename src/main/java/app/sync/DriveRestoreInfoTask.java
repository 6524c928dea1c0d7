/*
 * Inspects the app's Drive backup without downloading it, and reports the modification time of the
 * master database backup and the combined size of all listed files. doInBackground runs
 * fetchFileInfo, which fills the two fields, and onPostExecute then passes them to the listener on
 * the main thread.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import app.auth.DriveAccountCredential;
import app.util.AppUtils;
import app.util.DriveBackupHelper;
import app.metrics.MetricsFactory;

import java.util.Collections;
import java.util.List;

public class DriveRestoreInfoTask extends AsyncTask<Void, Void, Void> {

    public interface RestoreInfoListener {
        /**
         * modificationTime is null when no file carries the master database backup name or Drive
         * could not be initialised; in the second case total_size is also 0.
         */
        void onInfo(DateTime modificationTime, long total_size);
    }

    private DateTime modifiedTime;
    private long totalSize=0;

    private Context context;
    private RestoreInfoListener listener;

    public DriveRestoreInfoTask(Context context, RestoreInfoListener listener){
        this.context = context;
        this.listener = listener;
    }

    /**
     * Sums getSize over every file that listAllFiles returns, not only the database backups; for
     * example, files of 100 and 250 bytes give 350. If several files carry the master database
     * name, the last one in list order sets modifiedTime. On init failure both fields keep their
     * defaults, null and 0.
     */
    private void fetchFileInfo() {
        DriveBackupHelper driveServiceHelper = createDriveService();

        if (driveServiceHelper != null) {
            if (AppUtils.debugMode) Log.d("GoogleDriveRestore", "drive initialized successfully");

            List<File> files = driveServiceHelper.listAllFiles();
            for(File f : files){
                if (AppUtils.debugMode) Log.d("GoogleDriveRestore", "File: "+f.getName());
                totalSize += f.getSize();
                if(f.getName().equals(context.getString(R.string.drive_masterdb_filename))){
                    modifiedTime = f.getModifiedTime();
                }
            }

            if (AppUtils.debugMode) Log.d("GoogleDriveRestore", "Total: " + files.size());
        } else {
            Log.e("GoogleDriveRestore", "Drive init failed, unable to download file to drive");
        }
    }

    /**
     * Built the same way as in the backup and restore tasks, but with a null progress listener,
     * since this task publishes no progress.
     */
    private DriveBackupHelper createDriveService() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        DriveBackupHelper backupHelper = null;

        if (account != null) {
            DriveAccountCredential credential = DriveAccountCredential.usingScopes(
                    context, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
            credential.setSelectedAccount(account.getAccount());
            Drive drive = new Drive.Builder(
                    MetricsFactory.create(),
                    new GsonFactory(),
                    credential)
                    .setApplicationName(context.getString(R.string.app_name))
                    .build();

            backupHelper = new DriveBackupHelper(
                    drive, context, null);
        }

        return backupHelper;
    }

    @Override
    protected Void doInBackground(Void... params) {
        fetchFileInfo();
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        super.onPostExecute(result);
        if(listener != null)
            listener.onInfo(modifiedTime, totalSize);
    }
}
