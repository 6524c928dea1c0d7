/*
 * Restores the app's Drive backup on a background thread in a fixed order: master database, user
 * database, product images, then format images. Each step runs only if the previous one succeeded,
 * and restoreAll returns false at the first failure without undoing earlier steps. A partial
 * restore can therefore leave a newly restored master database beside the old user database. Each
 * database backup is decrypted with the secret key resource the backup task encrypts with, then
 * renamed over the live database file.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import app.auth.DriveAccountCredential;
import app.util.AppUtils;
import app.util.DriveBackupHelper;
import app.util.FileCrypto;
import app.metrics.MetricsFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * The Boolean result is true only when all four restore steps succeed.
 */
public class DriveRestoreTask extends AsyncTask<Void, String, Boolean> {

    public interface RestoreListener {
        void onProgress(String message);
        void onComplete(boolean status);
    }

    private Context context;
    private RestoreListener listener;

    public DriveRestoreTask(Context context, RestoreListener listener){
        this.context = context;
        this.listener = listener;
    }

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
                    drive, context, new DriveBackupHelper.ProgressListener() {
                @Override
                public void onProgress(String message) {
                    publishProgress(message);
                }
            });
        }

        return backupHelper;
    }

    /**
     * renameTo returns false rather than throwing when the move is impossible, for example across
     * file systems, and that false is passed on as a failed restore.
     */
    private boolean moveFile(File source, File destination){
        boolean res = source.renameTo(destination);
        if(res) {
            if (AppUtils.debugMode) Log.d("GoogleDriveRestore", "Successfully restored");
        } else {
            Log.e("GoogleDriveRestore", "startDatabaseRestore restore failed");
        }

        return res;
    }

    /**
     * status starts false, so a null master database stream goes straight to the master failure
     * branch without attempting any other download.
     */
    private boolean restoreAll(){
        boolean status = false;
        DriveBackupHelper driveServiceHelper = createDriveService();

        if (driveServiceHelper != null) {
            if (AppUtils.debugMode) Log.d("GoogleDriveRestore", "drive initialized successfully");
            InputStream fileStream = driveServiceHelper.downloadBackup(context.getString(R.string.drive_masterdb_filename));
            if (fileStream != null) {
                // The live master database file is replaced here, before the user database is even
                // fetched.
                status = downloadToFile(fileStream, context.getDatabasePath(context.getString(R.string.master_data_db)));
            }

            if (status) {
                fileStream = driveServiceHelper.downloadBackup(context.getString(R.string.drive_userdb_filename));
                if (fileStream != null) {
                    // If this stream is null, the restore fails at this step.
                    status = downloadToFile(fileStream, context.getDatabasePath(context.getString(R.string.user_data_db)));
                } else {
                    status = false;
                }

                if(status) {
                    if (AppUtils.debugMode) Log.d("GoogleDriveRestore", "Successfully restored database file");

                    // get product images from drive
                    File downloadJson = new File(
                            context.getFilesDir(), context.getString(R.string.upload_zip_image_filename));
                    // The target folder is created if it is missing. mkdir's result is not
                    // checked, so a failure to create it shows up only through downloadImages.
                    if (!downloadJson.exists()) {
                        downloadJson.mkdir();
                    }

                    // This filter and the later "not name contains 'local_'" filter are
                    // complementary: names containing "local_" go to the product image folder, and
                    // every other name goes to the format image folder.
                    String upload_parent = "name contains 'local_'";
                    boolean res = driveServiceHelper.downloadImages(upload_parent, downloadJson);
                    if(res) {
                        if (AppUtils.debugMode)
                            Log.d("GoogleDriveRestore", "Successfully restored product images");

                        // get format images from drive
                        File formatJson = new File(
                                context.getFilesDir(), context.getString(R.string.upload_format_zip_image_filename));
                        if (!formatJson.exists()) {
                            formatJson.mkdir();
                        }

                        upload_parent = "not name contains 'local_'";
                        res = driveServiceHelper.downloadImages(upload_parent, formatJson);
                        if(res) {
                            if (AppUtils.debugMode)
                                Log.d("GoogleDriveRestore", "Successfully restored format images");
                        } else {
                            Log.e("GoogleDriveRestore", "Unable to restore format images");
                            status = false;
                        }
                    } else {
                        Log.e("GoogleDriveRestore", "Unable to restore product images");
                        status = false;
                    }
                } else {
                    Log.e("GoogleDriveRestore", "Unable to restore user database file");
                    status = false;
                }
            } else {
                Log.e("GoogleDriveRestore", "Unable to restore master database file");
                status = false;
            }
        } else {
            Log.e("GoogleDriveRestore", "Drive init failed, unable to restore file to drive");
            status = false;
        }

        return status;
    }

    /**
     * Returns true only if restoreEncryptedBackup succeeded and the decrypted file was renamed
     * onto destination. An IOException, such as a failure to create the cache temp file, yields
     * false. The decrypted copy is staged as temp.db in the databases folder, the same folder as
     * both destinations, so the final rename stays within one directory.
     */
    private boolean downloadToFile(InputStream fileStream, File destination) {
        boolean res = false;
        try {
            File tmp_zip = File.createTempFile("temp", ".db", context.getCacheDir());
            // tmp points at the same path as tmp_zip, so both names refer to the one temp file
            // created in the cache directory.
            File tmp = new File(tmp_zip.getPath());
            File decryptedFile = context.getDatabasePath("temp.db");

            if(FileCrypto.restoreEncryptedBackup(context.getString(R.string.drive_secret_key), fileStream, tmp, decryptedFile)) {
                res = moveFile(decryptedFile, destination);
            }
        } catch (IOException e) {
            e.printStackTrace();
            res = false;
        }

        return res;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return restoreAll();
    }

    /**
     * Runs on the main thread via onPostExecute, and the listener receives the unboxed status.
     */
    protected void notifyResult(Boolean status){
        super.onPostExecute(status);
        if(listener != null)
            listener.onComplete(status);
    }

    /**
     * Forwards only the first message; every publishProgress call in this class passes exactly
     * one.
     */
    protected void notifyProgress(String... values){
        super.onProgressUpdate(values);
        if(listener != null)
            listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean status){
        notifyResult(status);
    }

    @Override
    protected void onProgressUpdate(String... values){
        notifyProgress(values);
    }
}
