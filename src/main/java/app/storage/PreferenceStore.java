/*
 * Stores typed app preferences as key/value rows in the preference_info table of the shared
 * database, and getInstance hands out one instance for the whole process. Each successful write is
 * an upsert: it first queries for the key, then updates or inserts. After that it notifies
 * subscribers registered for that exact key and, for keys in the cloud-sync resource array,
 * enqueues a sync job when a network is connected. Each row also carries a status: local writes
 * store 0 and imported values store 1. toJson exports only status-0 rows whose keys are in the
 * shared-JSON array, while importPreferences and updateStatus handle the incoming side of that
 * exchange.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class PreferenceStore {
    /**
     * Shared database helper; each method asks it for a readable or writable database rather than
     * keeping one.
     */
    private BillDatabaseHelper dbHelper;
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static PreferenceStore instance;
    /**
     * Always the application context, as getInstance passes it; used for system services, string
     * resources and starting the sync service.
     */
    private Context context;
    /**
     * Raw list of PreferenceSubscriber entries; changed only inside synchronized methods of this
     * instance, and copied under the same lock before notifying.
     */
    private ArrayList subscribers = new ArrayList<>();
    /**
     * Read once from resource arrays in the constructor: syncKeys decides whether
     * notifySyncService starts a sync, and jsonKeys filters what toJson exports. Arrays.asList
     * gives fixed-size lists, and they are only read here.
     */
    private List syncKeys, jsonKeys;
    /**
     * Gets only the key that was written, not the new value, so a listener reads the value back
     * with one of the getters.
     */
    public interface PreferenceListener {
        void onPreferenceChanged(String key);
    }

    /**
     * Posted to a subscriber's Handler so the callback runs on that Handler's thread instead of
     * the thread that did the write.
     */
    private class PreferenceNotifyTask implements Runnable {
        String key;
        PreferenceListener listener;
        public PreferenceNotifyTask(String key, PreferenceListener listener) {
            this.key = key;
            this.listener = listener;
        }
        @Override
        public void run() {
            listener.onPreferenceChanged(key);
        }
    }

    /**
     * One registration: a listener for a single key with an optional Handler. A null handler means
     * the listener is called synchronously on the writing thread.
     */
    private class PreferenceSubscriber {
        PreferenceListener listener;
        Handler handler;
        String key;
        PreferenceSubscriber(PreferenceListener listener, String key, Handler handler) {
            this.listener = listener;
            this.key = key;
            this.handler = handler;
        }
    }

    /**
     * Private, so instances come only from getInstance; the two key arrays are read here once, so
     * later resource changes are not seen.
     */
    private PreferenceStore(Context context) {
        this.dbHelper = BillDatabaseHelper.getInstance(context);
        this.context = context;
        Resources res = context.getResources();
        this.syncKeys = Arrays.asList(res.getStringArray(R.array.cloud_sync_preferences));
        this.jsonKeys = Arrays.asList(res.getStringArray(R.array.shared_json_preferences));
    }

    /**
     * Synchronized on the class so concurrent first calls build a single instance. It stores the
     * application context so the long-lived singleton holds no Activity; later calls ignore their
     * context argument.
     */
    public synchronized static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }
    /**
     * Copies the list under the lock and calls listeners outside it, so a listener can add or
     * remove registrations from its callback without a ConcurrentModificationException. Only
     * subscribers whose key equals the written key are called, and entries with a null key never
     * match.
     */
    private void notifySubscribers(String key) {
        ArrayList<PreferenceSubscriber> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<PreferenceSubscriber>(subscribers);
        }
        for (PreferenceSubscriber sub : snapshot) {
            if (sub.listener != null && sub.key != null && sub.key.equals(key)) {
                if (AppUtils.debugMode)
                    Log.i("PreferenceInfo", "Notifying client " + sub.listener.toString() + " for " + key);
                // With a Handler the call is queued and this returns at once; without one the
                // listener runs before the write method returns.
                if (sub.handler != null)
                    sub.handler.post(new PreferenceNotifyTask(key, sub.listener));
                else
                    sub.listener.onPreferenceChanged(key);
            }
        }
    }
    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is none, which gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = manager.getActiveNetworkInfo();
        return nInfo != null && nInfo.isConnected();
    }
    // Starts a sync only for keys that are configured for cloud sync
    private void notifySyncService(String key) {
        // A null key, or a key not in syncKeys, never starts a sync, and while offline a write
        // enqueues nothing from here.
        if (key != null && syncKeys.contains(key) && isNetworkConnected()) {
            // The intent names only an action; it carries no key or value.
            Intent intent = new Intent(context, SyncDataService.class);
            intent.setAction("com.lorverex.billsapp.services.action.SET_PREFERENCES");
            SyncDataService.enqueue(context, intent);
        }
    }
    /**
     * Writes status into the status column: 0 for putString and 1 for importPreferences. On
     * success of either branch it notifies that key's subscribers, may start a sync, and returns
     * true. On failure it logs, sends no notification and returns false.
     */
    private boolean savePreference(String key, String val, int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", val);
        contentValues.put("status", status);

        // The result of this lookup decides between update and insert; the cursor is closed on
        // each of the four return paths.
        Cursor cursor = db.query("preference_info",
                new String[]{"key", "value"},
                "key = ?", new String[]{key},
                null, null, null);
        if (cursor.moveToNext()) {
            // update returns the number of rows changed, so 0 counts as failure.
            int result = db.update("preference_info", contentValues,
                    "key = ?", new String[]{key});
            if (result > 0)  {
                cursor.close();
                notifySubscribers(key);
                notifySyncService(key);
                return true;
            }
            else {
                Log.e("PreferenceInfo", "Failed to update key");
                cursor.close();
                return false;
            }
        } else {
            // insert returns the new row id, or -1 on error, so an id above 0 is treated as
            // success.
            long result = db.insert("preference_info", "null",
                    contentValues);
            if (result > 0) {
                cursor.close();
                notifySubscribers(key);
                notifySyncService(key);
                return true;
            }
            else {
                Log.e("PreferenceInfo", "Failed to insert key");
                cursor.close();
                return false;
            }
        }
    }
    /**
     * Returns true only when the stored text is exactly "1". putBoolean stores true as 1 and false
     * as 0, so a value written by putString("true") reads back as false. A missing key gives
     * defaultVal.
     */
    public boolean getBoolean(String key, boolean defaultVal) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("preference_info",
                new String[]{"key", "value"},
                "key = ?", new String[]{key},
                null, null, null);
        boolean value = defaultVal;
        if (cursor.moveToNext()) {
            value = cursor.getString(cursor.getColumnIndex("value")).equals("1");
        }
        cursor.close();
        return value;
    }
    /**
     * A missing key gives defaultVal; otherwise the cursor converts the stored value to an int, so
     * text written by putString goes through SQLite's numeric conversion.
     */
    public int getInt(String key, int defaultVal) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("preference_info",
                new String[]{"key", "value"},
                "key = ?", new String[]{key},
                null, null, null);
        int value = defaultVal;
        if (cursor.moveToNext()) {
            value = cursor.getInt(cursor.getColumnIndex("value"));
        }
        cursor.close();
        return value;
    }
    /**
     * Same lookup as getInt, but reads a 64-bit value to match what putLong writes.
     */
    public long getLong(String key, long defaultVal) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("preference_info",
                new String[]{"key", "value"},
                "key = ?", new String[]{key},
                null, null, null);
        long value = defaultVal;
        if (cursor.moveToNext()) {
            value = cursor.getLong(cursor.getColumnIndex("value"));
        }
        cursor.close();
        return value;
    }
    /**
     * Returns the stored value as text whatever type was written; for example, 5 written by putInt
     * comes back as "5". toJson relies on this to export every type as a string.
     */
    public String getString(String key, String defaultVal) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("preference_info",
                new String[]{"key", "value"},
                "key = ?", new String[]{key},
                null, null, null);
        String value = defaultVal;
        if (cursor.moveToNext()) {
            value = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();
        return value;
    }
    /**
     * Same upsert as savePreference with status 0, but binds a Boolean, which SQLite stores as 1
     * or 0 for getBoolean to read.
     */
    public boolean putBoolean(String key, boolean val) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", val);
        contentValues.put("status", 0);

        Cursor cursor = db.query("preference_info",
                new String[]{"key", "value"},
                "key = ?", new String[]{key},
                null, null, null);
        if (cursor.moveToNext()) {
            int result = db.update("preference_info", contentValues,
                    "key = ?", new String[]{key});
            if (result > 0)  {
                cursor.close();
                notifySubscribers(key);
                notifySyncService(key);
                return true;
            }
            else {
                Log.e("PreferenceInfo", "Failed to update key");
                cursor.close();
                return false;
            }
        } else {
            long result = db.insert("preference_info", "null",
                    contentValues);
            if (result > 0) {
                cursor.close();
                notifySubscribers(key);
                notifySyncService(key);
                return true;
            }
            else {
                Log.e("PreferenceInfo", "Failed to insert key");
                cursor.close();
                return false;
            }
        }
    }
    /**
     * Same upsert with status 0, storing the value as a number that getInt reads back.
     */
    public boolean putInt(String key, int val) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", val);
        contentValues.put("status", 0);

        Cursor cursor = db.query("preference_info",
                new String[]{"key", "value"},
                "key = ?", new String[]{key},
                null, null, null);
        if (cursor.moveToNext()) {
            int result = db.update("preference_info", contentValues,
                    "key = ?", new String[]{key});
            if (result > 0)  {
                cursor.close();
                notifySubscribers(key);
                notifySyncService(key);
                return true;
            }
            else {
                Log.e("PreferenceInfo", "Failed to update key");
                cursor.close();
                return false;
            }
        } else {
            long result = db.insert("preference_info", "null",
                    contentValues);
            if (result > 0) {
                cursor.close();
                notifySubscribers(key);
                notifySyncService(key);
                return true;
            }
            else {
                Log.e("PreferenceInfo", "Failed to insert key");
                cursor.close();
                return false;
            }
        }
    }
    /**
     * Same upsert with status 0, storing a 64-bit number that getLong reads back.
     */
    public boolean putLong(String key, long val) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", val);
        contentValues.put("status", 0);

        Cursor cursor = db.query("preference_info",
                new String[]{"key", "value"},
                "key = ?", new String[]{key},
                null, null, null);
        if (cursor.moveToNext()) {
            int result = db.update("preference_info", contentValues,
                    "key = ?", new String[]{key});
            if (result > 0)  {
                cursor.close();
                notifySubscribers(key);
                notifySyncService(key);
                return true;
            }
            else {
                Log.e("PreferenceInfo", "Failed to update key");
                cursor.close();
                return false;
            }
        } else {
            long result = db.insert("preference_info", "null",
                    contentValues);
            if (result > 0) {
                cursor.close();
                notifySubscribers(key);
                notifySyncService(key);
                return true;
            }
            else {
                Log.e("PreferenceInfo", "Failed to insert key");
                cursor.close();
                return false;
            }
        }
    }
    /**
     * Local string writes get status 0, which makes them eligible for toJson.
     */
    public boolean putString(String key, String val) {
        return savePreference(key, val, 0);
    }
    /**
     * A registration is identified by listener identity plus key, and Objects.equals lets a null
     * key match a null key. Registering the same pair again keeps the first entry and its handler.
     * One listener may hold several registrations for different keys.
     */
    public synchronized void addListener(PreferenceListener listener, String key, Handler handler) {
        boolean alreadyExists = false;
        for (PreferenceSubscriber sub : (ArrayList<PreferenceSubscriber>) subscribers) {
            if (sub.listener == listener && Objects.equals(sub.key, key)) {
                alreadyExists = true;
            }
        }
        if (!alreadyExists) {
            subscribers.add(new PreferenceSubscriber(listener, key, handler));
        }
    }
    /**
     * Drops every registration of this listener, for all its keys, matching by identity rather
     * than equals.
     */
    public synchronized void removeListener(PreferenceListener listener) {
        Iterator iter = subscribers.iterator();
        while (iter.hasNext()) {
            PreferenceSubscriber next = (PreferenceSubscriber) iter.next();
            if (next.listener == listener ) iter.remove();
        }
    }
    /**
     * Returns the keys of all rows with the given status, or an empty list when none match.
     */
    private ArrayList loadKeysByStatus(int status) {
        ArrayList keys = new ArrayList();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("preference_info",
                null,
                "status = ?", new String[]{String.valueOf(status)},
                null, null, null);
        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex("key"));
            keys.add(key);
        }
        cursor.close();
        return keys;
    }
    // Collects the values of status-0 preferences whose keys are in jsonKeys
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Only status-0 rows are considered, so values stored by importPreferences with status
            // 1 are not exported again.
            ArrayList keys = loadKeysByStatus(0);
            for (Object keyObj : keys) {
                String key = (String)keyObj;
                if (this.jsonKeys.contains(key)) {
                    // Each value is re-read as a string, and a null value is left out of the
                    // object.
                    String val = getString(key, null);
                    if (val != null) {
                        json.put(key, val);
                    }
                }
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return json;
    }
    /**
     * Saves each key with status 1 through savePreference, so subscribers and the sync check fire
     * just as for a local write. The values of three specific keys are then passed on to the
     * category, tax and unit stores. A null or empty object does nothing.
     */
    public void importPreferences(JSONObject json) {
        if (json != null && json.length() > 0) {
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                // The try wraps each key on its own, so a value that getString cannot read is
                // skipped and the other keys still import.
                try {
                    String val = json.getString(key);
                    savePreference(key, val, 1);
                    // The raw value is stored first and then passed on; any key other than these
                    // three is only stored.
                    if (key.equals(context.getString(R.string.key_list_of_categories))) {
                        BillCategoryStore.getInstance(context).restoreCategories(val);
                    } else if (key.equals(context.getString(R.string.key_app_taxes))) {
                        TaxInfoManager.getInstance(context).importJson(val);
                    } else if (key.equals(context.getString(R.string.key_item_unit_names))) {
                        ItemUnitStore.getInstance(context).importUnits(val);
                    }
                } catch (JSONException ex) {
                    if (AppUtils.debugMode) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Sets the status column for each key in jsonObject and ignores the values; a key with no row
     * changes nothing and is logged as an error. jsonObject must not be null. For example, passing
     * the object from toJson with status 1 marks those rows so toJson skips them on its next call.
     */
    public void updateStatus(JSONObject jsonObject, int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()){
            int result = db.update("preference_info", contentValues,
                    "key = ?", new String[]{(String)keys.next()});
            if (result > 0)  {
                if (AppUtils.debugMode) {
                    Log.d("PreferenceInfo", "Updated preference status");
                }
            }
            else {
                Log.e("PreferenceInfo", "Unable to update preference status");
            }
        }
    }
}
