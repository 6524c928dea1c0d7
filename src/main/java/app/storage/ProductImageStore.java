/*
 * Tracks product images in the productimage_info table, one row per product token and image index,
 * each with a sync status, update date and hash. Writes go through the upsert, delete and
 * status-change methods, each of which notifies every registered listener with an event code and a
 * map holding the token and index as strings. The codes are 0 for insert, 1 for update, 2 for
 * delete and 3 for a status change. Query methods return rows as ProductImageKey objects or answer
 * yes/no checks on hash and update date.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.model.ProductImageKey;
import app.util.AppUtils;

public class ProductImageStore {
    private BillDatabaseHelper dbHelper;
    /**
     * Created lazily in getInstance.
     */
    private static ProductImageStore instance;
    /**
     * Raw list of ImageSubscriber entries, changed and read only inside synchronized methods.
     */
    private ArrayList subscribers = new ArrayList<>();

    /**
     * Gets the event code and a map with "producttoken" and "imageindex" entries; every listener
     * receives the same map object for a given event.
     */
    public interface ImageListener {
        void onImageChanged(int status, HashMap bundle);
    }
    /**
     * Posted to a listener's Handler so the callback runs on that Handler's thread.
     */
    class ImageNotifyTask implements Runnable {
        final ImageListener listener;
        final int status;
        final HashMap bundle;
        ImageNotifyTask(ImageListener listener, int status, HashMap bundle) {
            this.status = status;
            this.bundle = bundle;
            this.listener = listener;
        }
        @Override
        public void run() {
            listener.onImageChanged(status, bundle);
        }
    }
    /**
     * A registration with no key filter; a null handler means the listener is called synchronously
     * on the writing thread.
     */
    private class ImageSubscriber {
        ImageListener listener;
        Handler handler;
        ImageSubscriber(ImageListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    private ProductImageStore(Context context) {
        this.dbHelper = BillDatabaseHelper.getInstance(context);
    }

    /**
     * Builds the single instance from the application context; later calls ignore their argument.
     */
    public static ProductImageStore getInstance(Context context) {
        if (instance == null) {
            instance = new ProductImageStore(context.getApplicationContext());
        }
        return instance;
    }
    /**
     * Runs while holding this instance's lock, so listeners with no handler are called under it.
     * Every subscriber receives every event.
     */
    private synchronized void notifySubscribers(int status, HashMap bundle) {
        for (ImageSubscriber sub : (ArrayList<ImageSubscriber>)subscribers) {
            if (AppUtils.debugMode)
                Log.i("ProductImageInfo", "Notifying client " + sub.listener.toString() + " for " + status);
            if (sub.handler != null) {
                sub.handler.post(new ImageNotifyTask(sub.listener,status, bundle));
            } else {
                sub.listener.onImageChanged(status, bundle);
            }
        }
    }
    /**
     * Upsert keyed on token and index. An existing row has all five columns overwritten and
     * triggers event 1; a new row is inserted and triggers event 0. Failures only log and send no
     * event, and nothing is returned.
     */
    public void saveProductImage(ProductImageKey imageItem) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", imageItem.getProductToken());
        contentValues.put("imageindex", imageItem.getImageIndex());
        contentValues.put("sync_status", imageItem.getSyncStatus());
        contentValues.put("updatedate", imageItem.getUpdateDate());
        contentValues.put("imagehash", imageItem.getImageHash());

        // The index is bound as text, both for this lookup and for the update below.
        Cursor cursor = db.query("productimage_info",
                null,
                "name = ? AND imageindex = ?", new String[] {imageItem.getProductToken(), String.valueOf(imageItem.getImageIndex())},
                null, null, null);
        if (cursor.moveToNext()) {
            if (AppUtils.debugMode)
                Log.d("ProductImageInfo", "product image is exist; updating same");
            int result = db.update("productimage_info", contentValues,
                    "name = ? AND imageindex = ?", new String[] {imageItem.getProductToken(), String.valueOf(imageItem.getImageIndex())});
            if (result <= 0) {
                Log.e("ProductImageInfo", "Failed to update product image");
            }
            else {
                if (AppUtils.debugMode)
                    Log.d("ProductImageInfo", "product image is update");
                HashMap bundle = new HashMap();
                bundle.put("producttoken", imageItem.getProductToken());
                bundle.put("imageindex", String.valueOf(imageItem.getImageIndex()));
                notifySubscribers(1, bundle);
            }
        } else {
            // insert returns -1 on error; any other value is a row id.
            long result = db.insert("productimage_info", "null", contentValues);
            if (result < 0) {
                Log.e("ProductImageInfo", "Unable to add product image");
            }
            else {
                if (AppUtils.debugMode)
                    Log.d("ProductImageInfo", "product image is added");
                HashMap bundle = new HashMap();
                bundle.put("producttoken", imageItem.getProductToken());
                bundle.put("imageindex", String.valueOf(imageItem.getImageIndex()));
                notifySubscribers(0, bundle);
            }
        }
        // Closed after both branches, failure paths included.
        cursor.close();
    }

    /**
     * Removes the row for this token and index, and sends event 2 only when a row was actually
     * deleted; a missing image just logs.
     */
    public void deleteProductImage(String productToken, String imageIndex) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.delete("productimage_info", "name = ? AND imageindex = ?", new String[] {productToken, String.valueOf(imageIndex)});
        if (result > 0) {
            if (AppUtils.debugMode)
                Log.d("ProductImageInfo", "deleted product image");
            HashMap bundle = new HashMap();
            bundle.put("producttoken", productToken);
            bundle.put("imageindex", String.valueOf(imageIndex));
            notifySubscribers(2, bundle);
        } else {
            Log.e("ProductImageInfo", "No product image is deleted");
        }
    }

    /**
     * Returns every row whose sync_status equals status, across all products, as ProductImageKey
     * objects; the list is empty when none match.
     */
    public ArrayList getByStatus(int status) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList imagekeys = new ArrayList();
        Cursor cursor = db.query("productimage_info",
                null,
                "sync_status = ?", new String[]{String.valueOf(status)},
                null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String index = cursor.getString(cursor.getColumnIndex("imageindex"));
            int sync = cursor.getInt(cursor.getColumnIndex("sync_status"));
            String updateDate = cursor.getString(cursor.getColumnIndex("updatedate"));
            String imageHash = cursor.getString(cursor.getColumnIndex("imagehash"));
            imagekeys.add(new ProductImageKey(name, index, imageHash, updateDate, sync));
        }
        cursor.close();
        return imagekeys;
    }

    /**
     * Rows for one product except those with sync_status 3, ordered by imageindex, so a row set to
     * 3 by updateSyncStatus drops out of this list while staying in the table.
     */
    public ArrayList getByName(String productToken) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList imagekeys = new ArrayList();
        Cursor cursor = db.query("productimage_info",
                null,
                "name = ? AND sync_status != 3", new String[]{productToken},
                null, null, "imageindex");
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String index = cursor.getString(cursor.getColumnIndex("imageindex"));
            int sync = cursor.getInt(cursor.getColumnIndex("sync_status"));
            String updateDate = cursor.getString(cursor.getColumnIndex("updatedate"));
            String imageHash = cursor.getString(cursor.getColumnIndex("imagehash"));
            imagekeys.add(new ProductImageKey(name, index, imageHash, updateDate, sync));
        }
        cursor.close();
        return imagekeys;
    }

    /**
     * True only when one row matches token, index and hash together; a different hash, or no row,
     * gives false.
     */
    public boolean existsWithHash(String productToken, String imageIndex, String imageHash) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("productimage_info",
                null,
                "name = ? AND imageindex = ? AND imagehash = ?", new String[]{productToken, String.valueOf(imageIndex), imageHash},
                null, null, null);
        if (cursor.moveToNext()) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * True when the stored row's updatedate is less than the given one under SQLite comparison; an
     * equal or later stored date, or no row, gives false.
     */
    public boolean isOutdated(String productToken, String imageIndex, String updateDate) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("productimage_info",
                null,
                "name = ? AND " +
                        "imageindex = ? AND " +
                        "updatedate < ?",
                new String[]{productToken, String.valueOf(imageIndex), updateDate},
                null, null, null);
        if (cursor.moveToNext()) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }
    /**
     * Each listener is registered only once, by identity; a repeat call keeps the first handler.
     */
    public synchronized void addListener(ImageListener listener, Handler handler) {
        boolean containsObser = false;
        for (ImageSubscriber sub : (ArrayList<ImageSubscriber>)subscribers) {
            if (sub.listener == listener) {
                containsObser = true;
            }
        }
        if (!containsObser) subscribers.add(new ImageSubscriber(listener, handler));
    }

    /**
     * Sets sync_status for one image and sends event 3, except in the delete case. For example, a
     * row at sync_status 1 asked for 3 is removed with event 2, while a row at 0 asked for 3 stays
     * with sync_status 3 and only disappears from getByName.
     */
    public void updateSyncStatus(String productToken, String imageIndex, int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Status 3 on a row whose sync_status is 1 deletes the row instead of updating it
        if (status == 3) {
            Cursor cursor = db.query("productimage_info",
                    new String[]{"sync_status"},
                    "name = ? AND " +
                            "imageindex = ? AND " +
                            "sync_status = 1",
                    new String[]{productToken, String.valueOf(imageIndex)},
                    null, null, null);
            // Returns early so the update below does not run against the deleted row.
            if (cursor.moveToNext()) {
                db.delete("productimage_info", "name = ? AND imageindex = ?", new String[] {productToken, String.valueOf(imageIndex)});
                HashMap hashMap = new HashMap();
                hashMap.put("producttoken", productToken);
                hashMap.put("imageindex", String.valueOf(imageIndex));
                notifySubscribers(2, hashMap);
                cursor.close();
                return;
            }
            cursor.close();
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", status);
        // Zero rows changed means there is no row for this token and index; this is logged and no
        // event is sent.
        int result = db.update("productimage_info", contentValues,
                "name = ? AND imageindex = ?", new String[]{productToken, String.valueOf(imageIndex)});
        if (result > 0) {
            if (AppUtils.debugMode)
                Log.d("ProductImageInfo", "updated the product image status");
            HashMap bundle = new HashMap();
            bundle.put("producttoken", productToken);
            bundle.put("imageindex", String.valueOf(imageIndex));
            notifySubscribers(3, bundle);
        } else {
            Log.e("ProductImageInfo", "No product image status is updated");
        }
    }
    /**
     * Removes every registration of this listener, matching by identity.
     */
    public synchronized void removeListener(ImageListener listener) {
        for (Iterator iter = subscribers.iterator(); iter.hasNext();) {
            ImageSubscriber next = (ImageSubscriber)iter.next();
            if (next.listener == listener) iter.remove();
        }
    }
}
