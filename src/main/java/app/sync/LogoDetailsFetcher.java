/*
 * Looks up where a logo image can be downloaded and saves the image into a "logoDir" folder under
 * the app's files directory. fetchLogoDetails keeps the file name and key in fields, posts the
 * auth token and file name, and copies imagetype, encoding and downloadurl from the first result
 * into fields. It then calls downloadLogoImage, which reads those fields, so that call depends on
 * the lookup having run first. A "Base64" payload is decoded into a Bitmap and written as a PNG,
 * and any other payload is copied byte for byte. Both methods lock the class object, and a
 * successful download with a non-null key is recorded through setLogoDownloaded.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.storage.FormatInfo;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class LogoDetailsFetcher {
    /**
     * Target file name inside logoDir, set by fetchLogoDetails and used by both save methods.
     */
    private String logoFileName;
    private String logoKey;
    /**
     * Filled from the server lookup and read by downloadLogoImage.
     */
    private String imageType = null, encoding = null, imageUrl = null;
    private Context context;
    private PreferenceStore settings;
    private static final String logoDetailsUrl =
            ServerConfig.getInstance().getBaseUrl() + "/getlogodetails1";

    public LogoDetailsFetcher(Context context) {
        this.context = context;
        settings = PreferenceStore.getInstance(context);
    }

    /**
     * A missing type or URL returns true, which fetchLogoDetails counts as success. In that case
     * it also marks the logo downloaded when a key was given.
     */
    private boolean downloadLogoImage() {
        if (imageType == null || imageUrl == null) {
            Log.e("GetLogoDetails",
                  "ImageType: " + imageType + " Encoding: " + encoding + " URL: " + imageUrl);
            return true;
        }

        boolean needsUpgrade = settings.getBoolean(context.getString(R.string.protocol_upgrade), false);

        if (needsUpgrade) {
            Log.e("GetLogoDetails", "App needs to be upgraded");
            return false;
        }

        // Java monitors are reentrant, so entering this block from inside the fetchLogoDetails
        // block on the same lock does not block.
        synchronized (LogoDetailsFetcher.class) {

            InputStream inputStream = null;
            try {
                boolean logoStored;
                ApiClient httpClient = ApiClient.getInstance(context);
                inputStream = httpClient.openStream(imageUrl);

                // Only the exact, case-sensitive value "Base64" takes the decode path. A null or
                // any other encoding falls through to the raw byte copy.
                if (encoding != null) {
                    if ("Base64".equals(encoding)) {
                        StringBuilder encodedImage = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                        String line;
                        while ((line = reader.readLine()) != null)
                            encodedImage.append(line).append('\n');

                        Bitmap logoImage = AppUtils.bitmapFromBase64(encodedImage.toString());

                        String error;
                        if (logoImage != null) {
                            String destPath = saveBitmapToFile(logoImage);
                            if (destPath != null)
                                return true;

                            error = "Unable to store bitmap to internal storage";
                        }
                        else {
                            error = "Created bitmap is null";
                        }

                        Log.e("GetLogoDetails", error);
                        return false;
                    }
                }

                // A null stream counts as a failed store, so the method logs and returns false.
                if (inputStream != null)
                    logoStored = (saveStreamToFile(inputStream) != null);
                else
                    logoStored = false;

                if (logoStored)
                    return true;

                Log.e("GetLogoDetails", "encoded image came empty from server");
            } catch (Exception e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();

                Log.d("GetLogoDetails", "fetchImage passed invalid URL: " + imageUrl);
                return false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        if (AppUtils.debugMode)
                            e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Writes the bitmap as a PNG to logoDir/logoFileName, replacing any file of that name. It
     * returns the absolute path, or null when opening or writing the file throws.
     */
    private String saveBitmapToFile(Bitmap bitmap) {
        FileOutputStream fos = null;
        String destPath = null;

        String logoDir =
                context.getFilesDir().getAbsoluteFile() + File.separator + "logoDir";

        File directory = new File(logoDir);

        // The result of mkdirs is not checked. If the folder still does not exist, the
        // FileOutputStream constructor throws and the method returns null.
        if (!directory.exists())
            directory.mkdirs();

        File storedImageFile = new File(logoDir, logoFileName);

        try {
            fos = new FileOutputStream(storedImageFile);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            destPath = storedImageFile.getAbsolutePath();
        } catch (Exception e) {
            if (AppUtils.debugMode)
                e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }
            }
        }
        return destPath;
    }

    /**
     * Copies the stream to logoDir/logoFileName in 1024-byte chunks until read returns -1. If the
     * copy fails partway, the method returns null and the bytes already written stay in the file.
     */
    private String saveStreamToFile(InputStream inputStream) {
        FileOutputStream fos = null;
        String destPath = null;

        String logoDir =
                context.getFilesDir().getAbsoluteFile() + File.separator + "logoDir";

        File directory = new File(logoDir);

        if (!directory.exists())
            directory.mkdirs();

        File storedImageFile = new File(logoDir, logoFileName);

        try {
            fos = new FileOutputStream(storedImageFile);
            int bytesRead;
            byte[] buffer = new byte[1024];

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }

            destPath = storedImageFile.getAbsolutePath();
        } catch (Exception e) {
            if (AppUtils.debugMode)
                e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }
            }
        }
        return destPath;
    }

    /**
     * Both arguments are stored before the upgrade check, so they are kept even when the method
     * returns early.
     */
    public boolean fetchLogoDetails(String logoFileName, String logoKey) {
        this.logoFileName = logoFileName;
        this.logoKey = logoKey;

        boolean needsUpgrade = settings.getBoolean(context.getString(R.string.protocol_upgrade), false);

        if (needsUpgrade) {
            Log.e("GetLogoDetails", "App needs to be upgraded");
            return false;
        }

        synchronized (LogoDetailsFetcher.class) {
            String authToken = AppUtils.getAuthToken(context);

            if (authToken != null) {
                String errorMsg;
                ApiClient httpClient =
                        ApiClient.getInstance(context);

                try {
                    HashMap<String, String> params = new HashMap<>();

                    params.put("token", authToken);
                    // The file name is sent as the logouri parameter.
                    params.put("logouri", logoFileName);
                    JSONArray jsonResponse =
                            httpClient.post(logoDetailsUrl, params);

                    if (jsonResponse != null) {

                        JSONObject res = jsonResponse.getJSONObject(0);
                        int errStatus = res.getInt("last_error");

                        if (errStatus == 0) {
                            JSONObject data = jsonResponse.getJSONObject(1);
                            // Only the first entry of getlogodetails1 is used. An empty array
                            // makes getJSONObject(0) throw, and the outer catch then returns
                            // false.
                            JSONArray ja = data.getJSONArray("getlogodetails1");

                            JSONObject logoDetails = ja.getJSONObject(0);

                            // imagetype and downloadurl are required and throw when absent, while
                            // encoding is optional and becomes null when absent or JSON null.
                            imageType = logoDetails.getString("imagetype");
                            JSONObject logoDetailsobj = ja.getJSONObject(0);

                            encoding = !logoDetailsobj.isNull("encoding") ?
                                    logoDetailsobj.getString("encoding") : null;
                            imageUrl =
                                    ja.getJSONObject(0).getString("downloadurl");

                            boolean downloaded = downloadLogoImage();

                            // The logo is marked downloaded only after downloadLogoImage reports
                            // success and only when a key was supplied.
                            if (downloaded && logoKey != null) {
                                FormatInfo.getInstance(context).setLogoDownloaded(logoKey);
                            }

                            return downloaded;
                        }
                        else {
                            // On status 1001 the method calls refreshSelectedCompany and returns
                            // false. Any other status is logged as a server error.
                            if (errStatus == 1001) {
                                Log.e("GetLogoDetails", "Authentication failure");
                                AppUtils.refreshSelectedCompany(context);
                                return false;
                            }
                            else
                                errorMsg = "Server error: " + errStatus;
                        }


                    }
                    else
                        errorMsg = "Null response from server";

                    Log.e("GetLogoDetails", errorMsg);

                } catch (Exception e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }
            }
            else {
                Log.e("GetLogoDetails", "Invalid token");
            }
            // Reached after a logged error, a caught exception or a missing token, and always
            // returns false.
            return false;
        }
    }
}
