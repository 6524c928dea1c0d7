/*
 * Stores small settings as text in the preference_info table of the same database the company data
 * uses, one row per key. Reads return the caller's default when the key is missing, and writes
 * look the key up first and then update or insert. Every method is synchronized on the single
 * instance, so the check and the write in one put cannot interleave with another call on this
 * class.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PreferenceStore {
    private MasterDbHelper dbHelper = null;

    private static PreferenceStore instance = null;

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    private PreferenceStore(Context context) {
        dbHelper = MasterDbHelper.getInstance(context);
    }

    /**
     * Returns true only when the stored text is exactly "1", and any other stored value, such as
     * "0", gives false.
     */
    public synchronized boolean getBoolean(String key, boolean defValue) {
        boolean value = defValue;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("preference_info", new String[]{"key", "value"}, "key = ?", new String[]{key}, null, null, null);
        if (c.moveToNext()) {
            int index = c.getColumnIndex("value");
            String str_value = c.getString(index);
            value = str_value.equals("1") ? true : false;
        }
        c.close();
        return value;
    }

    /**
     * SQLite converts the stored text to an integer, so text that is not a number reads as 0
     * rather than as the default.
     */
    public synchronized int getInt(String key, int defValue) {
        int value = defValue;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("preference_info", new String[]{"key", "value"}, "key = ?", new String[]{key}, null, null, null);
        if (c.moveToNext()) {
            int index = c.getColumnIndex("value");
            value = c.getInt(index);
        }
        c.close();
        return value;
    }

    /**
     * The boolean is bound as 1 or 0, and the TEXT column keeps it as "1" or "0", which getBoolean
     * compares against.
     */
    public synchronized boolean putBoolean(String key, boolean value) {
        boolean ret = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        Cursor c = db.query("preference_info", new String[]{"key", "value"}, "key = ?", new String[]{key}, null, null, null);
        if (c.moveToNext()) { // update
            // update returns the number of changed rows, held here in rowId, so 0 means no row
            // changed.
            long rowId = db.update("preference_info", values, "key = ?", new String[]{key});
            if (rowId <= 0) {
                ret = false;
                Log.e("PreferenceInfo", "Failed to update key");
            }
        } else { // insert new
            // insert returns -1 on failure, which includes a duplicate key, since key is the
            // primary key.
            long rowId = db.insert("preference_info", "null", values);
            if (rowId <= 0) {
                ret = false;
                Log.e("PreferenceInfo", "Failed to insert key");
            }
        }
        c.close();
        return ret;
    }

    /**
     * Uses the same query-then-write as putBoolean, and the int ends up as text in the value
     * column, which getInt reads back.
     */
    public synchronized boolean putInt(String key, int value) {
        boolean ret = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        Cursor c = db.query("preference_info", new String[]{"key", "value"}, "key = ?", new String[]{key}, null, null, null);
        if (c.moveToNext()) { // update
            long rowId = db.update("preference_info", values, "key = ?", new String[]{key});
            if (rowId <= 0) {
                ret = false;
                Log.e("PreferenceInfo", "Failed to update key");
            }
        } else { // insert new
            long rowId = db.insert("preference_info", "null", values);
            if (rowId <= 0) {
                ret = false;
                Log.e("PreferenceInfo", "Failed to insert key");
            }
        }
        c.close();
        return ret;
    }
}
