/*
 * Holds one product image's identity and sync metadata, and maps that identity to a file in the
 * app's private files directory. getImageFile takes its file name from buildKey, so the path is
 * productImgDir/<token>_<index>, and no file is given while the product token is null.
 */
package app.model;

import android.content.Context;

import java.io.File;

public class ProductImageKey {

    private String productToken;
    private String imageIndex;
    private int syncStatus;
    private String updateDate;
    private String imageHash;
    public ProductImageKey(String productToken, String imageIndex, String imageHash, String updateDate, int syncStatus) {
        this.productToken = productToken;
        this.imageIndex = imageIndex;
        this.syncStatus = syncStatus;
        this.updateDate = updateDate;
        this.imageHash = imageHash;
    }

    public String getImageHash() {
        return imageHash;
    }

    public String getImageIndex() {
        return imageIndex;
    }

    /**
     * Joins productToken and imageIndex with an underscore. A null productToken gives null, but a null imageIndex
     * becomes the text "null" through String.valueOf. For example, productToken "p12" and imageIndex "3"
     * give "p12_3".
     */
    public String buildKey() {
        if (this.productToken != null) {
            return productToken.concat("_").concat(String.valueOf(imageIndex));
        } else {
            return null;
        }
    }


    /**
     * Returns null instead of a File when buildKey gives null. The productImgDir folder is not
     * created here, so it must exist before anything is written there. For example, token "p12"
     * and index "3" map to <filesDir>/productImgDir/p12_3.
     */
    public File getImageFile(Context context) {
        File imgFile = null;
        if (this.buildKey() != null) {
            String prodImgDir = context.getFilesDir().getAbsoluteFile() + File.separator + "productImgDir";
            imgFile = new File(prodImgDir, this.buildKey());
        }
        return imgFile;
    }

    public String getProductToken() {
        return this.productToken;
    }

    public int getSyncStatus() {
        return this.syncStatus;
    }

    public String getUpdateDate() {
        return this.updateDate;
    }

}
