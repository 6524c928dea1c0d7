/*
 * Points at a stored logo image by its file name, type and status, and turns that name into a path
 * under the app's private files directory.
 */
package app.model;

import android.content.Context;

import java.io.File;

public class LogoFile {
    private String logoType;
    private String logoUri;
    private int status;

    public LogoFile(String logoUri, String logoType, int status) {
        this.logoUri = logoUri;
        this.logoType = logoType;
        this.status = status;
    }

    /**
     * Gives filesDir/logoDir/logoUri, or null when logoUri is null. The directory is not created
     * here.
     */
    public File getFile(Context context) {
        File logoFile = null;
        if (logoUri != null) {
            String path = context.getFilesDir().getAbsoluteFile() + File.separator + "logoDir";
            logoFile = new File(path, logoUri);
        }
        return logoFile;
    }

    public String getLogoType() {
        return logoType;
    }

    public String getLogoUri() {
        return logoUri;
    }

    /**
     * Gives the text after the last underscore: "logo_main.png" gives "main.png". Without an
     * underscore, lastIndexOf gives -1, so the whole name is returned. Unlike getFile, this needs
     * a non-null logoUri.
     */
    public String getNameSuffix() {
        return logoUri.substring(logoUri.lastIndexOf("_") + 1);
    }

    public int getStatus() {
        return status;
    }

}
