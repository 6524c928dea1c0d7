/*
 * Tracks logo URIs in the bill_logo_info table with an is_downloaded flag and tells listeners when
 * downloads are recorded. addLogoUri inserts unseen URIs as not downloaded, and getPendingLogoUris
 * lists those still at 0. markLogosDownloaded sets the flag to 1 for a batch, then notifies every
 * registered client once. A client registered with a Handler gets its callback posted there;
 * otherwise the callback runs on the thread calling markLogosDownloaded. The client list is
 * guarded by the instance lock through the synchronized register, unregister and notify methods.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.AppUtils;

public class BillLogoStore {
    private static BillLogoStore instance;
    private BillDatabaseHelper dbHelper;
    /**
     * Holds LogoClient entries, at most one per callback identity, as enforced by registerClient.
     */
    private ArrayList clients = new ArrayList();

    /**
     * Implemented by listeners that want to know when a batch of logos has been marked downloaded.
     */
    public interface LogoCallback {
        void onLogosReady();
    }

    /**
     * Pairs a callback with the handler it should run on; the handler may be null.
     */
    private class LogoClient {
        LogoCallback callback;
        Handler handler;

        LogoClient(LogoCallback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }
    }

    /**
     * Wraps a callback so it can be posted to a Handler's message queue.
     */
    class NotifyRunnable implements Runnable {
        final LogoCallback callback;

        NotifyRunnable(LogoCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.onLogosReady();
        }
    }

    public BillLogoStore(Context context) {
        dbHelper = BillDatabaseHelper.getInstance(context);
    }

    public static synchronized BillLogoStore getInstance(Context context) {
        if (instance == null) {
            // Passing the application context keeps the long-lived singleton from pinning a
            // shorter-lived context.
            instance = new BillLogoStore(context.getApplicationContext());
        }
        return instance;
    }

    // Clients with a handler are notified on that handler, the rest directly
    private synchronized void notifyClients() {
        // A callback called directly runs inside this iteration and may register or unregister,
        // so the loop walks a copy of the list.
        Iterator iterator = new ArrayList(clients).iterator();
        while (iterator.hasNext()) {
            final LogoClient client = (LogoClient) iterator.next();
            if (client.handler != null) {
                if (AppUtils.debugMode)
                    Log.i("BillLogoInfo", "Notifying client " +
                            client.callback.toString() + " for downloaded logos");
                // The callback runs on the handler's thread, not inside this loop.
                client.handler.post(new NotifyRunnable(client.callback));
            } else
                client.callback.onLogosReady();
        }
    }

    /**
     * Returns true only when a new row is inserted. A known URI returns false and keeps its
     * current is_downloaded value, so adding it again does not reset a downloaded logo.
     */
    public boolean addLogoUri(String uri) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("logo_uri", uri);
        values.put("is_downloaded", 0);
        if (AppUtils.debugMode)
            Log.d("BillLogoInfo", "Logo URI: " + uri);

        Cursor cursor = db.query(
                "bill_logo_info", null,
                "logo_uri = ?",
                new String[]{uri}, null, null, null);
        if (cursor.moveToFirst()) {
            if (AppUtils.debugMode)
                Log.i("BillLogoInfo", "logo uri already exist in database");
        } else {
            long newRowId = db.insert("bill_logo_info", "null", values);
            if (newRowId > 0) {
                if (AppUtils.debugMode)
                    Log.i("BillLogoInfo", "New uri is added");
                cursor.close();
                return true;
            } else {
                Log.e("BillLogoInfo", "Failed to insert logo uri");
            }
        }
        cursor.close();
        return false;
    }

    /**
     * Lists URIs whose is_downloaded is 0, with the flag bound as the string "0". The list is
     * empty when nothing is pending.
     */
    public ArrayList getPendingLogoUris() {
        ArrayList uris = new ArrayList();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "bill_logo_info", null,
                "is_downloaded = ?",
                new String[]{"0"}, null, null, null);
        while (cursor.moveToNext()) {
            String uri = cursor.getString(cursor.getColumnIndex("logo_uri"));
            uris.add(uri);
            if (cursor.isLast())
                break;
        }

        cursor.close();
        return uris;
    }

    /**
     * A second registration of the same callback, compared by identity, is ignored and keeps the
     * first handler. For example, registering again with a new handler still delivers on the
     * original one.
     */
    public synchronized void registerClient(LogoCallback client, Handler handler) {
        boolean found = false;
        Iterator iter = clients.iterator();

        while (iter.hasNext()) {
            LogoClient logoClient = (LogoClient) iter.next();
            if (logoClient.callback == client) {
                found = true;
            }
        }
        if (!found) {
            clients.add(new LogoClient(client, handler));
        }
    }

    /**
     * Each URI is updated separately with no transaction; a URI missing from the table only logs
     * an error. Clients are notified once per non-empty batch, even if no row actually changed,
     * and an empty list skips notification.
     */
    public void markLogosDownloaded(ArrayList uris) {
        Iterator iter = uris.iterator();
        String uri;

        while (iter.hasNext()) {
            uri = (String) iter.next();
            String[] uriArgs = new String[]{uri};
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("is_downloaded", 1);
            int updateCount = database.update(
                    "bill_logo_info", values,
                    "logo_uri = ?", uriArgs);
            if (updateCount > 0) {
                if (AppUtils.debugMode)
                    Log.i("BillLogoInfo", "logo uri is marked as downloaded");
            } else {
                Log.e("BillLogoInfo", "Failed to update unit name");
            }
        }
        if (!uris.isEmpty()) {
            notifyClients();
        }
    }

    /**
     * Removes every entry whose callback is this exact object; an unknown callback is a no-op.
     * Removing through the iterator avoids a ConcurrentModificationException during the walk.
     */
    public synchronized void unregisterClient(LogoCallback callback) {
        Iterator iter = clients.iterator();
        while (iter.hasNext()) {
            LogoClient client = (LogoClient) iter.next();
            if (client.callback == callback) {
                iter.remove();
            }
        }
    }
}
