/*
 * Moves backup data between the device and the Drive app data folder. It finds, downloads and
 * uploads a gzip backup by name, downloads images, and syncs local images by uploading missing
 * ones and deleting stale ones. The public methods and all private helpers except the paging
 * lister catch IOException. A UserRecoverableAuthException triggers at most one authorization
 * prompt through the static canPromptForAuth flag, which each successful call sets again. Failures
 * come back as null, false, an empty list or a status code in DriveFile's version, not as
 * exceptions. An optional listener receives localized progress text.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.BackupActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import auth.UserRecoverableAuthException;
import com.google.api.client.http.FileContent;
import app.model.DriveFile;

public class DriveBackupHelper {
    private final Drive drive;
    // the authorization screen is shown at most once until a drive call succeeds again
    private static boolean canPromptForAuth = true;

    /**
     * Used for string resources and, only when it is a BackupActivity, to launch the authorization
     * screen.
     */
    private Context context;
    /**
     * May be null; every progress call checks it first.
     */
    private ProgressListener listener;

    public DriveBackupHelper(Drive drive, Context context, ProgressListener progressListener) {
        this.drive = drive;
        this.context = context;
        this.listener = progressListener;
    }

    /**
     * Called synchronously from the method doing the work, on the caller's thread.
     */
    public interface ProgressListener {
        void onProgress(String message);
    }

    /** Only BackupActivity asks for Drive access; the helper also runs in the background backup job. */
    private void promptForAuth(UserRecoverableAuthException e, int requestCode) {
        // The flag is static, so it is shared by all helpers. Clearing it keeps repeated failures
        // from stacking authorization screens until some Drive call succeeds. Callers pass request
        // code 1002 from downloads and 1001 from everything else.
        if (canPromptForAuth && context instanceof BackupActivity) {
            ((BackupActivity) context).startActivityForResult(e.getIntent(), requestCode);
            canPromptForAuth = false;
        }
    }

    /**
     * Returns the named backup's bytes as an in-memory stream, or null when no file matches, the
     * lookup fails or the download fails.
     */
    public InputStream downloadBackup(String filename) {

        if (listener != null) {
            listener.onProgress(context.getString(R.string.progress_download_backup));
        }

        try {
            // Backslashes are escaped before quotes so the added escapes are not doubled; for
            // example a'b.gz becomes a\'b.gz inside the quoted term. String.valueOf turns a null
            // name into the text null instead of throwing.
            String escapedName = String.valueOf(filename).replace("\\", "\\\\").replace("'", "\\'");
            FileList result = drive.files().list()
                    .setQ("mimeType = 'application/gzip' and name = '" + escapedName + "' and trashed = false")
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name)")
                    .execute();

            // Only the first page is read and its first match is used, so when several files share
            // the name, Drive's ordering decides which one is used.
            String targetId = result.getFiles().size() > 0 ? result.getFiles().get(0).getId() : null;

            // The whole file is held in memory before it is wrapped in a stream.
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();

            if (targetId != null) {
                drive.files().get(targetId).executeMediaAndDownloadTo(outstr);
                byte[] result2 = outstr.toByteArray();
                canPromptForAuth = true;
                return new ByteArrayInputStream(result2);
            }
            Log.e("DriveServiceHelper", "No backup file is found");
            // Finding no match still counts as a working Drive call, so the prompt flag is set
            // again before null is returned.
            canPromptForAuth = true;
        } catch (IOException e) {
            // UserRecoverableAuthException is a subtype of IOException, so it is told apart here;
            // other errors print only in debug mode.
            if (e instanceof UserRecoverableAuthException) {
                promptForAuth((UserRecoverableAuthException) e, 1002);
            } else {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * filename is inserted raw, without quotes or escaping, so the caller passes a complete query
     * condition rather than a bare name.
     */
    public boolean downloadImages(String filename, File imageDir) {
        try {
            String query = "mimeType contains 'image/' and " + filename + " and trashed = false";
            List<com.google.api.services.drive.model.File> listOfImages = new ArrayList<>();
            String pageToken = null;
            // Follows nextPageToken until Drive returns none, gathering matches from every page
            // before any download starts.
            do {
                FileList result = drive.files().list()
                        .setQ(query)
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
                listOfImages.addAll(result.getFiles());
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
            // The total is known before the first download, so the listener receives 1 and 5, then
            // 2 and 5, up to 5 and 5.
            int totalFiles = listOfImages.size();
            int currentFile = 0;

            for (com.google.api.services.drive.model.File f: listOfImages) {

                currentFile++;

                if (listener != null) {
                    listener.onProgress(context.getString(R.string.progress_download_images, currentFile, totalFiles));
                }

                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                drive.files().get(f.getId()).executeMediaAndDownloadTo(outstr);

                byte[] result2 = outstr.toByteArray();

                // Each image is written under its Drive name inside imageDir, replacing any file
                // with that name.
                File imageFile = new File(imageDir.getPath(), f.getName());

                if (!imageFile.exists()) {
                    if (imageFile.createNewFile()) {
                        if (AppUtils.debugMode) {
                            Log.d("DriveServiceHelper", "New image file created");
                        }
                    }
                } else {
                    // The delete and create results only affect logging; the FileOutputStream
                    // below creates or truncates the file either way.
                    if (imageFile.delete() && imageFile.createNewFile()) {
                        if (AppUtils.debugMode) {
                            Log.d("DriveServiceHelper", "deleted and created image file");
                        }
                    }
                }

                // Copies the buffered bytes 1024 at a time; try-with-resources closes the file
                // even if a write throws.
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    InputStream initialStream = new ByteArrayInputStream(result2);
                    byte[] buffer = new byte[1024];
                    int len;

                    while ((len = initialStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                }

            }

            // Reached only when every listed image has been written; a failure partway returns
            // false and leaves the earlier images on disk.
            canPromptForAuth = true;
            return true;

        } catch (IOException e) {
            if (e instanceof UserRecoverableAuthException) {
                promptForAuth((UserRecoverableAuthException) e, 1002);
            } else {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns every non-trashed file in the app data folder across all pages. If listing fails,
     * the result is an empty list, which looks the same as an empty folder.
     */
    public List<com.google.api.services.drive.model.File> listAllFiles() {
        List<com.google.api.services.drive.model.File> listOfFiles = new ArrayList<>();
        try {
            listOfFiles = listAppDataFiles("trashed = false");

            canPromptForAuth = true;
        } catch (IOException e) {
            if (e instanceof UserRecoverableAuthException) {
                promptForAuth((UserRecoverableAuthException) e, 1001);
            } else {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return listOfFiles;
    }

    /**

     * Creates or updates the target backup file if it is already exist in app data folder</br>
     * Tries to re-auth once user account is not quite recognized by the drive service.</br></br>
     *
     * @param localFile Local database file in device
     * @param  targetName nameString of local database
     * @return id, name and status (0 on success) of the file uploaded.
     **/

    public DriveFile uploadBackup(File localFile, String targetName) {
        String targetId;
        DriveFile driveFile = new DriveFile();
        try {
            // Escaped as in downloadBackup, but this lookup has no trashed filter, so a trashed
            // file with this name also matches and is updated.
            String escapedName = String.valueOf(targetName).replace("\\", "\\\\").replace("'", "\\'");
            FileList result = drive.files().list()
                    .setQ("mimeType = 'application/gzip' and name = '" + escapedName + "'")
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name)")
                    .execute();

            targetId = result.getFiles().size() > 0 ? result.getFiles().get(0).getId() : null;

            FileContent mediaContent = new FileContent("application/gzip", localFile);

            if (targetId != null) {

                // Null metadata means only the file's content is replaced.
                com.google.api.services.drive.model.File file = drive.files().update(targetId, null, mediaContent).execute();
                if (AppUtils.debugMode) {
                    Log.d("DriveServiceHelper", "drive folder updated successfully");
                }
                driveFile.setId(file.getId());
                driveFile.setName(file.getName());
                driveFile.setVersion(0);

            } else {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                // A new file must name appDataFolder as its parent to land in the space that every
                // lookup here searches.
                fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                fileMetadata.setName(targetName);

                com.google.api.services.drive.model.File file = drive.files().create(fileMetadata, mediaContent).execute();

                if (AppUtils.debugMode) {
                    Log.d("DriveServiceHelper", "drive folder created successfully");
                }

                driveFile.setId(file.getId());
                driveFile.setName(file.getName());
                driveFile.setVersion(0);
            }
            canPromptForAuth = true;
            return driveFile;

        } catch (IOException e) {
            // 1 = upload failed, 2 = user authorization needed
            driveFile.setVersion(1);
            if (e instanceof UserRecoverableAuthException) {

                // An authorization failure replaces the generic 1 with 2, so callers can tell the
                // two failures apart.
                driveFile.setVersion(2);

                promptForAuth((UserRecoverableAuthException) e, 1001);

            } else {
                if (AppUtils.debugMode) {
                e.printStackTrace();
                }
            }
        }
        return driveFile;

    }

    // to delete an image backup file from google drive
    private boolean deleteFile(com.google.api.services.drive.model.File file) {

        // True only after Drive accepts the delete.
        boolean success = false;

        try {
            drive.files().delete(file.getId()).execute();
            if (AppUtils.debugMode) {
                Log.d("DriveServiceHelper", "file deleted successfully");
            }
            success = true;
            canPromptForAuth = true;
        } catch (IOException e) {
            if (e instanceof UserRecoverableAuthException) {
                promptForAuth((UserRecoverableAuthException) e, 1001);

            } else {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    // Every page of the app data folder's files that match the query
    private List<com.google.api.services.drive.model.File> listAppDataFiles(String query) throws IOException {
        List<com.google.api.services.drive.model.File> files = new ArrayList<>();
        String pageToken = null;
        do {
            // Asks for every file field, so the size that syncImages compares is filled in. Errors
            // propagate to the caller, which handles authorization.
            FileList result = drive.files().list()
                    .setQ(query)
                    .setSpaces("appDataFolder")
                    .setFields("*")
                    .setPageToken(pageToken)
                    .execute();
            files.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    // to list all image files in the app data folder of google drive
    private List<com.google.api.services.drive.model.File> listImageFiles() {
        // Returns null on any failure, which syncImages treats as a reason to stop; an empty list
        // means there are no images.
        List<com.google.api.services.drive.model.File> listOfImages;
        try {
            // No trashed filter here, so trashed images are listed too and take part in the sync.
            listOfImages = listAppDataFiles("mimeType contains 'image/'");
            canPromptForAuth = true;
        } catch (IOException e) {
            listOfImages = null;
            if (e instanceof UserRecoverableAuthException) {
                promptForAuth((UserRecoverableAuthException) e, 1001);
            } else {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return listOfImages;
    }

    // to upload an image file to google drive app data folder
    private DriveFile uploadImage(File localFile) {
        DriveFile driveFile = new DriveFile();
        try {
            // Every upload is labelled image/png, whatever the local file's format.
            String mimeType = "image/png";

            if (AppUtils.debugMode) {
                Log.d("DriveServiceHelper", "Image MIME Type: " + mimeType);
            }
            FileContent mediaContent = new FileContent(mimeType, localFile);

            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            // create never replaces a file, so uploading a name that is already on Drive adds a
            // second file with that name.
            fileMetadata.setName(localFile.getName());

            com.google.api.services.drive.model.File file = drive.files().create(fileMetadata, mediaContent).execute();

            if (AppUtils.debugMode) {
                Log.d("DriveServiceHelper", "image uploaded successfully");
            }
            driveFile.setId(file.getId());
            driveFile.setName(file.getName());
            driveFile.setVersion(0);
            canPromptForAuth = true;
        } catch (IOException e) {
            // 1 = upload failed, 2 = user authorization needed
            driveFile.setVersion(1);
            if (e instanceof UserRecoverableAuthException) {

                driveFile.setVersion(2);

                promptForAuth((UserRecoverableAuthException) e, 1001);
            } else {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return driveFile;
    }

    /**
     * Makes the Drive image set match the local list in two passes. First it uploads each local
     * file that has no Drive copy with the same name and size. Then it deletes each Drive image
     * that has no local file with the same name and size. An empty local list returns true without
     * any Drive call, so nothing is deleted in that case. The first failed listing, upload or
     * delete returns false and leaves earlier steps in place.
     */
    public boolean syncImages(List<File> listOfLocalImages) {

        boolean success = false;

        if (listOfLocalImages.size() > 0) {
            List<com.google.api.services.drive.model.File> listOfDriveImages = listImageFiles();

            if (listOfDriveImages != null) {

                ArrayList<File> listOfImagesToBackup = new ArrayList<>();

                for (File localImage: listOfLocalImages) {

                    String fileName = localImage.getName();
                    boolean isBackupImageAvailable = true;

                    for (com.google.api.services.drive.model.File driveFile: listOfDriveImages) {

                        // A match needs both the name and the byte size. For example, if local
                        // a.png has 2048 bytes and Drive's copy has 2000, a.png is uploaded again.
                        // The second pass then finds no local file matching the 2000-byte copy and
                        // deletes it.
                        if (driveFile.getName().equals(fileName) && driveFile.getSize() == localImage.length()) {
                            isBackupImageAvailable = false;
                        }

                        if (!isBackupImageAvailable) {
                            break;
                        }

                    }
                    if (isBackupImageAvailable) {
                        listOfImagesToBackup.add(localImage);
                    }

                }

                int totalImages = listOfImagesToBackup.size();
                int currentImage = 0;

                if (listener != null) {
                    // Reports 0 done before the first upload, then the count after each finished
                    // upload.
                    listener.onProgress(context.getString(R.string.progress_upload_image_files, currentImage, totalImages));
                }

                for (File f: listOfImagesToBackup) {

                    DriveFile driveFile = uploadImage(f);
                    // Any nonzero status, 1 for a failed upload or 2 for needed authorization,
                    // ends the sync at once.
                    if (driveFile.getVersion() != 0) {
                        return false;
                    }
                    currentImage++;

                    if (listener != null) {
                        listener.onProgress(context.getString(R.string.progress_upload_image_files, currentImage, totalImages));
                    }
                }

                if (AppUtils.debugMode) {
                    Log.d("DriveServiceHelper", "uploaded " + listOfImagesToBackup.size() + " files");
                }

                if (listener != null) {
                    listener.onProgress(context.getString(R.string.progress_delete_image_files));
                }

                // To check for images to be removed in backup
                // i.e. new image path or image is deleted
                listOfDriveImages = listImageFiles();
                if (listOfDriveImages == null) {
                    return false;
                }

                ArrayList<com.google.api.services.drive.model.File> listOfImagesToDelete = new ArrayList<>();

                for (com.google.api.services.drive.model.File driveFile: listOfDriveImages) {

                    boolean isBackupImageValid = false;

                    for (File localImage: listOfLocalImages) {
                        if (localImage.getName().equals(driveFile.getName()) && localImage.length() == driveFile.getSize()) {
                            isBackupImageValid = true;
                        }
                        if (isBackupImageValid) {
                            break;
                        }
                    }
                    if (!isBackupImageValid) {
                        listOfImagesToDelete.add(driveFile);
                    }
                }

                for (com.google.api.services.drive.model.File f: listOfImagesToDelete) {
                    // Deletion stops at the first failure, so some stale images may remain.
                    if (!deleteFile(f)) {
                        return false;
                    }
                }

                if (AppUtils.debugMode) {
                    Log.d("DriveServiceHelper", "deleted " + listOfImagesToDelete.size() + " files");
                }

                success = true;
            }
        }
        else {
            // With no local images there are no Drive calls, so the prompt flag is not changed.
            success = true;
            if (AppUtils.debugMode) {
                Log.d("DriveServiceHelper", "No images to upload");
            }
        }

        return success;
    }

}
