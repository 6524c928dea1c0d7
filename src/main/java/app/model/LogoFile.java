package app.model;

import android.content.Context;

import java.io.File;

public class LogoFile {
    private String url;
    private String fileName;
    private int version;

    public LogoFile(String fileName, String url, int version) {
        this.fileName = fileName;
        this.url = url;
        this.version = version;
    }

    /**
     * Gives filesDir/logoDir/fileName, or null when fileName is null. The directory is not created
     * here.
     */
    public File getFile(Context context) {
        File logoFile = null;
        if (fileName != null) {
            String path = context.getFilesDir().getAbsoluteFile() + File.separator + "logoDir";
            logoFile = new File(path, fileName);
        }
        return logoFile;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Text after the last underscore, so "logo_3.png" gives "3.png". With no underscore it returns
     * the whole name.
     */
    public String getNameSuffix() {
        return fileName.substring(fileName.lastIndexOf("_") + 1);
    }

    public int getVersion() {
        return version;
    }

}
