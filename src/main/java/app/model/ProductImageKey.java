package app.model;

import android.content.Context;

import java.io.File;

public class ProductImageKey {

    private String prefix;
    private String suffix;
    private int index;
    private String folder;
    private String fileName;
    public ProductImageKey(String key, String keySuffix, String fileName, String folder, int index) {
        this.prefix = key;
        this.suffix = keySuffix;
        this.index = index;
        this.folder = folder;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Joins prefix and suffix with an underscore. A null prefix gives null, but a null suffix
     * becomes the text "null" through String.valueOf. For example, prefix "p12" and suffix "3"
     * give "p12_3".
     */
    public String buildKey() {
        if (this.prefix != null) {
            return prefix.concat("_").concat(String.valueOf(suffix));
        } else {
            return null;
        }
    }


    /**
     * Returns null when buildKey is null. Otherwise the file sits under the app's internal files
     * dir in "productImgDir" and is named by the key. It may not exist yet.
     */
    public File getImageFile(Context context) {
        File imgFile = null;
        if (this.buildKey() != null) {
            String prodImgDir = context.getFilesDir().getAbsoluteFile() + File.separator + "productImgDir";
            imgFile = new File(prodImgDir, this.buildKey());
        }
        return imgFile;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public int getIndex() {
        return this.index;
    }

    public String getFolder() {
        return this.folder;
    }

}
