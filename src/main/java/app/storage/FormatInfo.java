/*
 * Keeps invoice formats as rows of the format_info table, keyed by a format token, behind one
 * shared instance that owns the database helper. saveFormat and replaceFormatToken notify
 * registered listeners after a successful write. A listener registered with a Handler gets its
 * callback posted to that Handler; one without a Handler is called directly on the writing thread.
 * The read methods each run one query and build an InvoiceTemplate2 from the same six columns of
 * each row. addDefaultFormat seeds a template on first setup when no active self format exists,
 * then records it as the default in preferences.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.model.InvoiceTemplate;
import app.model.InvoiceTemplate2;
import app.util.AppUtils;

public class FormatInfo {
    /**
     * Created lazily by getInstance. Only the first caller's Context is used to reach the database
     * helper; contexts passed on later calls are ignored.
     */
    private static FormatInfo instance;
    /**
     * Raw list of ListenerEntry objects. It is read and changed only inside synchronized methods,
     * so addListener, removeListener and notifyListeners never overlap.
     */
    private ArrayList listeners = new ArrayList();
    private BillDatabaseHelper dbHelper;

    public static synchronized FormatInfo getInstance(Context context) {
        if (instance == null) {
            instance = new FormatInfo(context);
        }
        return instance;
    }

    private FormatInfo(Context context) {
        this.dbHelper = BillDatabaseHelper.getInstance(context);
    }

    /**
     * The value of what picks the callback: "new_format" calls onNewFormat(newFormat) and
     * "update_token" calls onTokenUpdate(). Any other value reaches neither callback, whether or
     * not a Handler is set.
     */
    private synchronized void notifyListeners(String what, InvoiceTemplate2 newFormat) {
        Iterator iter = this.listeners.iterator();
        while (iter.hasNext()) {
            ListenerEntry entry = (ListenerEntry) iter.next();
            if (entry.handler != null) {
                if (AppUtils.debugMode) {
                    Log.i("FormatInfo", "Notifying client " + entry.listener.toString() + " for " + what);
                }
                // The callback runs later on the Handler's thread, after the database write and
                // this method have returned. The task holds the same format reference as the
                // caller.
                entry.handler.post(new NotifyTask(entry.listener, what, newFormat));
            } else {
                // With no Handler, the callback runs synchronously on the caller's thread while
                // this instance's lock is held.
                if ("new_format".equals(what)) {
                    entry.listener.onNewFormat(newFormat);
                } else if ("update_token".equals(what)) {
                    entry.listener.onTokenUpdate();
                }
            }
        }
    }

    /**
     * Upserts one row keyed by format_token, which is taken from getFormatToken(). Fields map to columns
     * as formatType→formattype, version→version, syncState→issynced and isSelf→is_self. Returns 0 after an
     * insert, -2 when the insert fails, and -1 whenever the token already existed.
     */
    public int saveFormat(InvoiceTemplate2 format) {
        int result;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("format_token", format.getFormatToken());
        cv.put("formattype", format.getFormatType());
        cv.put("version", Integer.valueOf(format.getVersion()));
        cv.put("items", format.getTemplateJson());
        cv.put("issynced", Integer.valueOf(format.getSyncState()));
        cv.put("is_self", Integer.valueOf(format.getIsSelf()));
        // This lookup decides between update and insert. Only the row count is used, so one row
        // per token is kept as long as writes go through here.
        Cursor cur = db.query("format_info", null, "format_token = ?", new String[]{format.getFormatToken()}, null, null, null);
        cur.moveToFirst();
        int count = cur.getCount();
        String str;
        if (count > 0) {
            if (AppUtils.debugMode) {
                Log.d("FormatInfo", "Format already exist and update contents with latest one");
            }
            // The update rewrites the six mapped columns but leaves islogodownloaded alone, so an
            // existing row keeps its logo flag.
            if (db.update("format_info", cv, "format_token = ?", new String[]{format.getFormatToken()}) > 0) {
                if (AppUtils.debugMode) {
                    Log.i("FormatInfo", "Format is updated successfully");
                }
                notifyListeners("new_format", format);
            } else {
                str = "FormatInfo";
                Log.e(str, "Failed to update format: " + format.toString());
            }
            result = -1;
        } else {
            if (AppUtils.debugMode) {
                Log.i("FormatInfo", format.toString());
            }
            // The logo flag is set only on insert. A new row starts at 0, so
            // getNotLogoDownloadedFormats will list it.
            cv.put("islogodownloaded", Integer.valueOf(0));
            // insert returns the new row id, or -1 on error. Listeners are told "new_format" after
            // an insert and after an update alike.
            if (db.insert("format_info", "null", cv) > 0) {
                if (AppUtils.debugMode) {
                    Log.d("FormatInfo", "New format is added");
                }
                notifyListeners("new_format", format);
                result = 0;
            } else {
                str = "FormatInfo";
                Log.d(str, "Failed to insert format");
                result = -2;
            }
        }
        cur.close();
        return result;
    }

    public void addDefaultFormat(Context ctx) {
        PreferenceStore ps = PreferenceStore.getInstance(ctx);
        // Returns early, without touching preferences, once any active self format exists. A
        // second call after seeding therefore does nothing.
        ArrayList formats = getActiveSelfFormats();
        if (formats.size() > 0) {
            return;
        }
        String formatToken = AppUtils.generateRandomBase32();
        // The template name depends on the region check, and the same name is used to load the
        // template JSON.
        String templateName = AppUtils.isIndiaRegion(ctx) ? "Template_9" : "Template_6";
        saveFormat(new InvoiceTemplate2(formatToken, null, null, templateName, 1, 1, 0, InvoiceTemplate.loadTemplate(templateName, ctx)));
        // Overrides the 0 that the insert just wrote, so the seeded default is not listed by
        // getNotLogoDownloadedFormats unless resetLogoDownloaded runs later.
        setLogoDownloaded(formatToken);
        // The default-format preference and the setup flag are written whatever saveFormat
        // returned, including -2.
        ps.putString(ctx.getString(R.string.pref_default_format), formatToken);
        ps.putBoolean(ctx.getString(R.string.finished_setup_preference_key), true);
    }

    public ArrayList getNotLogoDownloadedFormats() {
        ArrayList formats = new ArrayList();
        // The explicit NULL test is needed because in SQL a NULL value compared with != 1 is not
        // true, so rows with no flag would otherwise be dropped.
        Cursor cur = this.dbHelper.getReadableDatabase().query("format_info", null, "islogodownloaded != 1 OR islogodownloaded IS NULL", null, null, null, null);
        while (cur.moveToNext()) {
            String formatToken = cur.getString(cur.getColumnIndex("format_token"));
            String formatType = cur.getString(cur.getColumnIndex("formattype"));
            int version = cur.getInt(cur.getColumnIndex("version"));
            String templateJson = cur.getString(cur.getColumnIndex("items"));
            int isSelf = cur.getInt(cur.getColumnIndex("is_self"));
            int sync = cur.getInt(cur.getColumnIndex("issynced"));
            formats.add(new InvoiceTemplate2(formatToken, formatType, version, templateJson, isSelf, sync));
            // Ends the loop at the last row, which is the same point where moveToNext would return
            // false.
            if (cur.isLast()) {
                break;
            }
        }
        cur.close();
        return formats;
    }

    public InvoiceTemplate2 getFormatByToken(String token) {
        InvoiceTemplate2 format = null;
        Cursor cur = this.dbHelper.getReadableDatabase().query("format_info", null, "format_token = ?", new String[]{token}, null, null, null);
        // Reads only the first matching row. Returns null when no row has that token.
        if (cur.moveToFirst()) {
            String formatToken = cur.getString(cur.getColumnIndex("format_token"));
            String formatType = cur.getString(cur.getColumnIndex("formattype"));
            int version = cur.getInt(cur.getColumnIndex("version"));
            String templateJson = cur.getString(cur.getColumnIndex("items"));
            int isSelf = cur.getInt(cur.getColumnIndex("is_self"));
            int sync = cur.getInt(cur.getColumnIndex("issynced"));
            format = new InvoiceTemplate2(formatToken, formatType, version, templateJson, isSelf, sync);
        }
        cur.close();
        return format;
    }

    public ArrayList getFormatsBySyncState(int syncState) {
        ArrayList formats = new ArrayList();
        // Limited to rows with is_self equal to 1 and an exact issynced match. For example, a
        // syncState of 2 returns exactly the self rows that getActiveSelfFormats leaves out.
        Cursor cur = this.dbHelper.getReadableDatabase().query("format_info", null, "is_self = ? AND issynced = ?", new String[]{String.valueOf(1), String.valueOf(syncState)}, null, null, null);
        while (cur.moveToNext()) {
            String formatToken = cur.getString(cur.getColumnIndex("format_token"));
            String formatType = cur.getString(cur.getColumnIndex("formattype"));
            int version = cur.getInt(cur.getColumnIndex("version"));
            String templateJson = cur.getString(cur.getColumnIndex("items"));
            int isSelf = cur.getInt(cur.getColumnIndex("is_self"));
            int itemsync = cur.getInt(cur.getColumnIndex("issynced"));
            formats.add(new InvoiceTemplate2(formatToken, formatType, version, templateJson, isSelf, itemsync));
            if (cur.isLast()) {
                break;
            }
        }
        cur.close();
        return formats;
    }

    public InvoiceTemplate2 getReceiptFormat() {
        InvoiceTemplate2 format = null;
        // Matches on formattype, not on the token. There is no ORDER BY, so if several receipt
        // rows exist, SQLite decides which one comes first.
        Cursor cur = this.dbHelper.getReadableDatabase().query("format_info", null, "formattype = ?", new String[]{"Template_Receipt"}, null, null, null);
        if (cur.moveToFirst()) {
            String formatToken = cur.getString(cur.getColumnIndex("format_token"));
            String formatType = cur.getString(cur.getColumnIndex("formattype"));
            int version = cur.getInt(cur.getColumnIndex("version"));
            String templateJson = cur.getString(cur.getColumnIndex("items"));
            int isSelf = cur.getInt(cur.getColumnIndex("is_self"));
            int sync = cur.getInt(cur.getColumnIndex("issynced"));
            format = new InvoiceTemplate2(formatToken, formatType, version, templateJson, isSelf, sync);
        }
        cur.close();
        return format;
    }

    public ArrayList<InvoiceTemplate2> getActiveSelfFormats() {
        ArrayList formats = new ArrayList();
        // Excludes the receipt template, rows with isdeleted 1, and rows with issynced 2. A row
        // whose isdeleted or issynced is NULL is also excluded, because a != comparison with NULL
        // is not true. addDefaultFormat seeds only when this list is empty.
        Cursor cur = this.dbHelper.getReadableDatabase().query("format_info", null, "is_self = ? AND isdeleted != 1 AND issynced != ? AND formattype != ?", new String[]{String.valueOf(1), String.valueOf(2), "Template_Receipt"}, null, null, null);
        while (cur.moveToNext()) {
            String formatToken = cur.getString(cur.getColumnIndex("format_token"));
            String formatType = cur.getString(cur.getColumnIndex("formattype"));
            int version = cur.getInt(cur.getColumnIndex("version"));
            String templateJson = cur.getString(cur.getColumnIndex("items"));
            int isSelf = cur.getInt(cur.getColumnIndex("is_self"));
            int sync = cur.getInt(cur.getColumnIndex("issynced"));
            formats.add(new InvoiceTemplate2(formatToken, formatType, version, templateJson, isSelf, sync));
            if (cur.isLast()) {
                break;
            }
        }
        cur.close();
        return formats;
    }

    public boolean isLogoDownloaded(String token) {
        boolean isDownloaded = false;
        Cursor cur = this.dbHelper.getReadableDatabase().query("format_info", new String[]{"islogodownloaded"}, "format_token = ?", new String[]{token}, null, null, null);
        if (cur.moveToFirst()) {
            // Only the value 1 counts as downloaded. A missing token returns false.
            isDownloaded = cur.getInt(cur.getColumnIndex("islogodownloaded")) == 1;
        }
        cur.close();
        return isDownloaded;
    }

    public synchronized void addListener(FormatListener listener, Handler handler) {
        boolean contains = false;
        Iterator iter = this.listeners.iterator();
        while (iter.hasNext()) {
            // Listeners are compared by identity. Adding the same listener again with another
            // Handler is ignored, so the first Handler is kept.
            if (((ListenerEntry) iter.next()).listener == listener) {
                contains = true;
            }
        }
        if (!contains) {
            this.listeners.add(new ListenerEntry(listener, handler));
        }
    }

    public boolean removeFormat(String name) {
        // The parameter is matched as a format token. The row is deleted outright rather than
        // flagged through isdeleted, and no listener is notified.
        if (this.dbHelper.getWritableDatabase().delete("format_info", "format_token = ?", new String[]{name}) > 0) {
            if (AppUtils.debugMode) {
                Log.d("FormatInfo", "Removed format from local database");
            }
            return true;
        }
        Log.d("FormatInfo", "Failed to remove item from local database");
        return false;
    }

    public boolean replaceFormatToken(String oldTokenName, String newTokenName) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("format_token", newTokenName);
        // Only the table changes. A token stored elsewhere, such as the default-format preference
        // written by addDefaultFormat, keeps the old value. Listeners get onTokenUpdate with no
        // format.
        if (db.update("format_info", cv, "format_token = ?", new String[]{oldTokenName}) > 0) {
            if (AppUtils.debugMode) {
                Log.d("FormatInfo", "format token is replaced");
            }
            notifyListeners("update_token", null);
            return true;
        }
        Log.e("FormatInfo", "Failed to replace format token");
        return false;
    }

    public void resetLogoDownloaded(String token) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("islogodownloaded", Integer.valueOf(0));
        // Setting the flag back to 0 returns the row to getNotLogoDownloadedFormats. A failure is
        // only logged; the caller gets no result.
        if (db.update("format_info", cv, "format_token = ?", new String[]{token}) > 0) {
            if (AppUtils.debugMode) {
                Log.d("FormatInfo", "Reset format logo as downloaded");
                return;
            }
            return;
        }
        Log.e("FormatInfo", "Failed to reset format logo as downloaded");
    }

    public boolean setSyncState(String token, int syncState) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("issynced", Integer.valueOf(syncState));
        // Returns true when at least one row changed. Listeners are not notified. For example,
        // setSyncState(token, 2) drops a self row out of getActiveSelfFormats.
        if (db.update("format_info", cv, "format_token = ?", new String[]{token}) > 0) {
            if (AppUtils.debugMode) {
                Log.d("FormatInfo", "Set format as deleted");
            }
            return true;
        }
        Log.e("FormatInfo", "Failed to set format as deleted");
        return false;
    }

    public boolean setLogoDownloaded(String token) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("islogodownloaded", Integer.valueOf(1));
        // Returns false when no row has the token.
        if (db.update("format_info", cv, "format_token = ?", new String[]{token}) > 0) {
            if (AppUtils.debugMode) {
                Log.d("FormatInfo", "Set format logo as downloaded");
            }
            return true;
        }
        Log.e("FormatInfo", "Failed to set format logo as downloaded");
        return false;
    }

    public synchronized void removeListener(FormatListener listener) {
        Iterator iter = this.listeners.iterator();
        while (iter.hasNext()) {
            // Every entry holding this listener is removed. Iterator.remove lets the list shrink
            // during the loop without a ConcurrentModificationException.
            if (((ListenerEntry) iter.next()).listener == listener) {
                iter.remove();
            }
        }
    }

    /**
     * Pairs a listener with an optional Handler. A null handler means notifyListeners calls the
     * listener directly.
     */
    private class ListenerEntry {
        FormatListener listener;
        Handler handler;

        ListenerEntry(FormatListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    /**
     * Depending on how the listener was registered, callbacks arrive on its Handler's thread or on
     * the thread that did the write.
     */
    public interface FormatListener {
        void onNewFormat(InvoiceTemplate2 format);

        void onTokenUpdate();
    }

    // Delivers a notification on the listener's handler thread
    private class NotifyTask implements Runnable {
        final String what;
        final InvoiceTemplate2 format;
        final FormatListener listener;

        /**
         * Captures the event when it is posted. The format field refers to the object the writer
         * passed in.
         */
        NotifyTask(FormatListener listener, String what, InvoiceTemplate2 format) {
            this.what = what;
            this.format = format;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Uses the same dispatch on what as the direct path in notifyListeners.
            if ("new_format".equals(what)) {
                listener.onNewFormat(format);
            } else if ("update_token".equals(what)) {
                listener.onTokenUpdate();
            }
        }
    }
}
