/*
 * Packs and unpacks the database backup. encryptAndCompress AES-encrypts a file with the given key
 * and gzips the result. restoreEncryptedBackup gunzips a stream into a temporary file and decrypts
 * that file into the target. zipDirectory separately zips the plain files of one directory. Every
 * step reports failure by returning false, and each intermediate file is deleted only after the
 * step that reads it succeeds.
 */
package app.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class FileCrypto {

  /**
   * Returns false on any read or write error, which can leave a partial target file. The explicit
   * closes finish the gzip trailer before true is returned; the second close done by
   * try-with-resources has no further effect.
   */
  private static boolean gzipFile(String sFile, String tFile) {
    try (FileInputStream in = new FileInputStream(sFile);
         FileOutputStream out = new FileOutputStream(tFile);
         GZIPOutputStream outstr = new GZIPOutputStream(out)) {
      byte[] buf = new byte[1024];
      int len;

      while ((len = in.read(buf)) != -1) {
        outstr.write(buf, 0, len);
      }
      outstr.close();
      out.close();
      in.close();
      return true;
    } catch (IOException e) {
      if (AppUtils.debugMode) {
        e.printStackTrace();
      }
      return false;
    }
  }

  /**
   * Adds each top-level regular file as an entry named by its file name; subdirectories are
   * skipped, not walked. listFiles gives null when srcDir is not a readable directory, and by then
   * the output file has already been created.
   */
  public static boolean zipDirectory(String srcDir, String outZipDir) {
    try (FileOutputStream outstr = new FileOutputStream(outZipDir);
         ZipOutputStream out = new ZipOutputStream(outstr)) {
      File dir = new File(srcDir);
      File[] file = dir.listFiles();
      if (file == null) {
        return false;
      }

      for (int i = 0; i < file.length; i++) {
        if (file[i].isDirectory()) {
          continue;
        }
        byte[] buf = new byte[1024];
        try (FileInputStream in = new FileInputStream(file[i])) {

          out.putNextEntry(new ZipEntry(file[i].getName()));

          int len;
          while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
          }
          out.closeEntry();
          in.close();
        }
      }
      out.close();
      outstr.close();
      return true;
    } catch (IOException e) {
      if (AppUtils.debugMode) { e.printStackTrace(); }
    }
    return false;
  }

  /**
   * The passed stream is a resource of this try, so it is closed on every path. Unlike the other
   * helpers, errors here print even outside debug mode.
   */
  private static boolean gunzipStream(InputStream sFile, String tFile) {
    try (InputStream src = sFile;
         GZIPInputStream in = new GZIPInputStream(src);
         FileOutputStream out = new FileOutputStream(tFile)) {
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
      out.close();
      in.close();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Decryption runs only after a full gunzip. On any failure the temporary file stays in place.
   */
  public static boolean restoreEncryptedBackup(String key, InputStream sFile, File tempT, File tFile) {
    if (gunzipStream(sFile, tempT.getPath())) {
      if (cryptFile(Cipher.DECRYPT_MODE, key, tempT, tFile)) {
        tempT.delete();
        return true;
      }
    }
    return false;
  }

  // encrypt & decrypt file using AES encryption
  private static boolean cryptFile(int mode, String key, File sFile, File tFile) {
    try {
      // The key's bytes in the default charset become the raw AES key, so they must number 16, 24
      // or 32; any other length fails at init and returns false.
      SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
      // Plain "AES" uses the provider's default mode and padding with no IV, so decryption needs
      // the same provider defaults.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(mode, secretKey);

      byte[] output;
      try (FileInputStream in = new FileInputStream(sFile)) {
        // The whole file is loaded and transformed in memory in one doFinal call, and output is
        // written only if that call succeeds.
        byte[] b = new byte[(int) sFile.length()];
        in.read(b);
        output = cipher.doFinal(b);
        in.close();
      }
      try (FileOutputStream out = new FileOutputStream(tFile)) {
        out.write(output);
        out.close();
      }
      return true;
    } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException |
        BadPaddingException | IllegalBlockSizeException | IOException e) {
      if (AppUtils.debugMode) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Encrypts into tFile, gzips it to the same path plus .gz (for example db.enc becomes
   * db.enc.gz), then deletes tFile, leaving only the .gz file. Failures log an error even outside
   * debug mode.
   */
  public static boolean encryptAndCompress(String key, File sFile, File tFile) {

    if (cryptFile(Cipher.ENCRYPT_MODE, key, sFile, tFile)) {
      if (AppUtils.debugMode) {
        Log.d("Crypto", "encryption of database is successful");
      }
    } else {
      Log.e("Crypto", "Unable to encrypt database");
      return false;
    }

    if (gzipFile(tFile.getPath(), tFile.getPath() + ".gz")) {
      if (AppUtils.debugMode) {
        Log.d("Crypto", "compress of database is successful");
      }
    } else {
      Log.e("Crypto", "Unable to compress database");
      return false;
    }

    tFile.delete();
    return true;
  }

}
