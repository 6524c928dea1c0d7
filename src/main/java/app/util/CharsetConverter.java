/*
 * Re-encodes a string as GBK bytes by way of a UTF-8 round trip, returning null after printing the
 * stack trace when either charset is unsupported.
 */
package app.util;

import java.io.UnsupportedEncodingException;

public abstract class CharsetConverter {
    public static byte[] toGbkBytes(String formattedData) {
        byte[] returnData = null;
        try {

            byte[] temp = formattedData.getBytes("utf-8");
            String strTmp = new String(temp, "utf-8");
            returnData = strTmp.getBytes("gbk");
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        return returnData;
    }
}
