/*
 * Backs up the app's two databases and its image folders to the signed-in user's Google Drive
 * app-data area on a background thread. doInBackground first runs backupDatabases, which encrypts
 * and compresses both database files into the files directory and zips any non-empty image folder.
 * Only if that succeeds does it call uploadToDrive, which sends the files through a
 * DriveBackupHelper that createDriveService builds for each run. Progress messages from the helper
 * and from the task itself pass through publishProgress to onProgressUpdate and on to the
 * listener. The final result code reaches the listener's onComplete, where 0 means success.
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
import app.model.DriveFile;
import app.model.LogoFile;
import app.model.ProductImageKey;
import app.storage.LogoStore;
import app.storage.PreferenceStore;
import app.storage.ProductImageStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The Integer result is 0 on success and 1 for each failure path in this class. The String
 * progress values are user-facing messages, taken either from string resources or from the Drive
 * helper.
 */
public class DriveBackupTask extends AsyncTask<Void, String, Integer> {
    private Context context;
    private BackupListener listener;

    /**
     * Both callbacks arrive on the main thread through onProgressUpdate and onPostExecute. The
     * listener may be null, in which case the outcome appears only in the log.
     */
    public interface BackupListener {
        void onProgress(String message);
        void onComplete(int result);
    }

    public DriveBackupTask(Context context, BackupListener listener){
        this.context = context;
        this.listener = listener;
    }


    /**
     * Returns true only if both database files were encrypted and every non-empty image folder was
     * zipped. It stops at the first failure and returns false, leaving any files it already wrote
     * in place. The progress message is published before any work starts, so the caller sees
     * activity during the slow encryption.
     */
    private boolean backupDatabases(){
        String res;
        String upload_database_name = context.getString(R.string.master_data_backup_filename);
        String upload_user_database_name = context.getString(R.string.user_data_backup_filename);

        publishProgress(context.getString(R.string.drive_backing_up_db));
        if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "started database backup");

        // Master data database backup
        File data = context.getDatabasePath(context.getString(R.string.master_data_db));
        // Despite its name, master_data points at the user_data_db database and is encrypted into
        // the user_data_backup_filename file, while data comes from master_data_db.
        File master_data = context.getDatabasePath(context.getString(R.string.user_data_db));
        File encrypted_data = new File(context.getFilesDir(), upload_database_name);
        File encrypted_master_data = new File(context.getFilesDir(), upload_user_database_name);
        if (AppUtils.debugMode) Log.d("GoogleDriveBackup", data.getPath());
        if (AppUtils.debugMode) Log.d("GoogleDriveBackup", encrypted_data.getPath());
        // The user database is processed only after the master database succeeds. Both use the
        // drive_secret_key resource, the same one DriveRestoreTask passes when it decrypts.
        if (FileCrypto.encryptAndCompress(context.getString(R.string.drive_secret_key), data, encrypted_data)) {

            // Store user database backup
            if (AppUtils.debugMode) Log.d("GoogleDriveBackup", master_data.getPath());
            if (AppUtils.debugMode) Log.d("GoogleDriveBackup", encrypted_master_data.getPath());

            if(FileCrypto.encryptAndCompress(context.getString(R.string.drive_secret_key), master_data, encrypted_master_data)) {
                if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "database backup is completed successfully");
            } else {
                res = "error in compressing master database";
                Log.e("GoogleDriveBackup", res);
                return false;
            }
        } else {
            res = "error in compressing user database";
            Log.e("GoogleDriveBackup", res);
            return false;
        }

        if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "started product images backup");
        File zip_product_images = new File(context.getFilesDir(), context.getString(R.string.upload_zip_image_filename));
        // A missing folder, an unlistable one (listFiles returns null) or an empty one is skipped,
        // so no zip is produced and no error is raised. Only a failed zipDirectory call aborts the
        // backup.
        if(zip_product_images.exists()) {
            File[] images = zip_product_images.listFiles();
            if(images != null && images.length > 0) {
                // The archive sits next to the folder with ".zip" appended; for example, a folder
                // at files/X produces files/X.zip.
                String outputZip = zip_product_images.getPath() + ".zip";
                if(!FileCrypto.zipDirectory(zip_product_images.getPath(), outputZip)){
                    res = "error in compressing product images";
                    Log.e("GoogleDriveBackup", res);
                    return false;
                }
            }
        }

        if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "product images backup is completed successfully");

        if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "started format images backup");
        File zip_format_images = new File(context.getFilesDir(), context.getString(R.string.upload_format_zip_image_filename));
        // Follows the same rules as the product image folder: a missing or empty folder is not an
        // error.
        if(zip_format_images.exists()) {
            File[] images = zip_format_images.listFiles();
            if(images != null && images.length > 0) {
                String outputZip = zip_format_images.getPath() + ".zip";
                if(!FileCrypto.zipDirectory(zip_format_images.getPath(), outputZip)){
                    res = "error in compressing format images";
                    Log.e("GoogleDriveBackup", res);
                    return false;
                }
            }
        }

        if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "format images backup is completed successfully");

        return true;
    }

    /**
     * Returns null when no Google account is signed in, and callers treat that as a Drive init
     * failure. The client is limited to the drive.appdata scope, so it sees only the app's hidden
     * app-data folder and not the user's regular files. The helper's listener forwards each
     * message to publishProgress, so helper messages reach onProgressUpdate on the main thread.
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
     * Returns 0 only when the user database upload reports version 0 and syncImages succeeds;
     * every other path returns 1. The master database result does not stop the run: if its version
     * is not 0, the local file is kept and no Drive id is saved, but the method carries on.
     */
    private int uploadToDrive() {
        int res = 1;
        // These resource names differ from the ones backupDatabases writes with
        // (master_data_backup_filename and user_data_backup_filename). The upload finds the
        // encrypted files only if each pair resolves to the same file name.
        String upload_database_name = context.getString(R.string.master_data_upload_filename);
        String upload_user_database_name = context.getString(R.string.user_data_upload_filename);
        File file;

        DriveBackupHelper driveServiceHelper = createDriveService();

        if (driveServiceHelper != null) {
            if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "drive initialized successfully");

            file = new File(context.getFilesDir(), upload_database_name);
            File file2 = new File(context.getFilesDir(), upload_user_database_name);

            publishProgress(context.getString(R.string.drive_uploading_db));
            DriveFile f = driveServiceHelper.uploadBackup(file, context.getString(R.string.drive_masterdb_filename));
            // A version of 0 is the only result treated as a successful upload. Only then is the
            // local encrypted file deleted and its Drive id stored in PreferenceStore, so a failed
            // upload leaves the file on disk.
            if(f.getVersion() == 0) {
                if (AppUtils.debugMode)
                    Log.d("GoogleDriveBackup", "Database uploaded: " + f.toString());

                boolean deleted = file.delete();
                if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "File Deleted: " + deleted);
                PreferenceStore.getInstance(context).putString(
                        context.getString(R.string.master_data_backup_drive_id),
                        f.getId());
            }

            f = driveServiceHelper.uploadBackup(file2, context.getString(R.string.drive_userdb_filename));
            if(f.getVersion() == 0) {
                if (AppUtils.debugMode)
                    Log.d("GoogleDriveBackup", "Master Database uploaded: " + f.toString());

                boolean deleted = file2.delete();
                if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "File Deleted: " + deleted);
                PreferenceStore.getInstance(context).putString(
                        context.getString(R.string.user_data_backup_drive_id),
                        f.getId());
            } else {
                // Returning here skips the image sync, so if the master database upload succeeded,
                // it stays uploaded with its id saved.
                return res;
            }

            // Logos with status 0 and product images with status 1 are the ones collected. The two
            // stores use different status values, and the combined list goes to syncImages in a
            // single call.
            ArrayList<LogoFile> logos= LogoStore.getInstance(context).getLogosByStatus(0);
            ArrayList<File> images = new ArrayList<>();
            for(LogoFile logo: logos){
                images.add(logo.getFile(context));
            }

            ArrayList<ProductImageKey> productImages = ProductImageStore.getInstance(context).getByStatus(1);
            for(ProductImageKey key: productImages){
                images.add(key.getImageFile(context));
            }


            // If both stores return nothing, an empty list is still passed, so the result then
            // depends only on what syncImages returns for no files.
            if(driveServiceHelper.syncImages(images)){
                res = 0;
            }
        } else {
            res = 1;
            Log.e("GoogleDriveBackup", "Drive init failed, unable to upload file to drive");
        }
        return res;
    }

    /**
     * A local backup failure yields 1 without attempting any upload. Any code other than 0 is
     * logged, with 2 reported as a permission denial, and the code passes unchanged to
     * onPostExecute.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        int res;
        if(backupDatabases()) {
            if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "Going to upload file to drive");
            res = uploadToDrive();
            if(res == 0) {
                if (AppUtils.debugMode) Log.d("GoogleDriveBackup", "uploaded file to drive");
            } else {
                String result = "failed to upload file to drive";
                if(res == 2){
                    result = "Permission denied";
                }
                Log.e("GoogleDriveBackup", result);
            }
        } else {
            res = 1;
            String result = "failed to backup and encrypt file locally";
            Log.e("GoogleDriveBackup", result);
        }

        return res;
    }

    /**
     * Called from onPostExecute on the main thread. The super call runs AsyncTask's default
     * handling before the listener receives the raw result code.
     */
    protected void notifyResult(Integer res){
        super.onPostExecute(res);
        if(listener != null)
            listener.onComplete(res);
    }

    /**
     * Only the first value is forwarded, which matches every publishProgress call in this class,
     * each of which passes exactly one message.
     */
    protected void notifyProgress(String... values){
        super.onProgressUpdate(values);
        if(listener != null)
            listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer res){
        notifyResult(res);
    }

    @Override
    protected void onProgressUpdate(String... values){
        notifyProgress(values);
    }
}
