/*
 * Keeps tax entries in the SQLite table tax_info and mirrors the whole list as one JSON string
 * under a preference key read from resources. getInstance hands out one shared object built from
 * the application context. After a successful sync-enabled save, a removal or a selection change,
 * it re-reads every row and serialises each row with toJsonSelection. That string is stored only
 * if its UTF-8 size is under 2048 bytes, so a larger list leaves the previous stored value in
 * place. clear and importJson change the table without rewriting the preference.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.model.TaxEntry;
import app.util.AppUtils;

public class TaxInfoManager {
    private static TaxInfoManager instance;
    private BillDatabaseHelper dbHelper;
    private PreferenceStore prefs;
    /**
     * Preference key that holds the JSON copy of the table.
     */
    private String syncKey;

    public TaxInfoManager(Context ctx) {
        this.dbHelper = BillDatabaseHelper.getInstance(ctx);
        this.prefs = PreferenceStore.getInstance(ctx);
        this.syncKey = ctx.getString(R.string.preference_key_bill_taxes);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. Later calls ignore ctx
     * and return that same object.
     */
    public static synchronized TaxInfoManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new TaxInfoManager(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Re-reads every row through getTaxes and keeps the cursor order in the resulting array.
     */
    private JSONArray toJson() {
        ArrayList list = getTaxes();
        JSONArray array = new JSONArray();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            array.put(((TaxEntry) it.next()).toJsonSelection());
        }
        return array;
    }

    /**
     * Same as saveTax with sync on.
     */
    public void addTax(TaxEntry taxEntry) {
        saveTax(taxEntry, true);
    }

    /**
     * An entry with a key is matched by name, not by key: the first row whose tax_name equals the
     * entry's name is updated, and its tax_id is set to the entry's key. An entry without a key,
     * or whose name matches no row, is inserted as a new row.
     */
    public void saveTax(TaxEntry taxInfoModel, boolean sync) {
        String syncData;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("tax_name", taxInfoModel.getName());
        values.put("tax_percentage", taxInfoModel.getPercentText());
        values.put("tax_type", Integer.valueOf(taxInfoModel.getType()));
        values.put("is_selected", taxInfoModel.isSelected());
        if (taxInfoModel.getKey() != null) {
            values.put("tax_id", taxInfoModel.getKey());
            Cursor cursor = db.query("tax_info", null, "tax_name = ?", new String[]{taxInfoModel.getName()}, null, null, null);
            // Only the first matching row is updated, even if several rows share the same name.
            if (cursor.moveToNext()) {
                if (db.update("tax_info", values, "tax_id = ?", new String[]{cursor.getString(cursor.getColumnIndex("tax_id"))}) > 0) {
                    cursor.close();
                    if (sync) {
                        syncData = toJson().toString();
                        // The limit counts UTF-8 bytes, not characters. A 2047-byte string is
                        // stored, while one of 2048 bytes or more is dropped.
                        if (syncData.getBytes(StandardCharsets.UTF_8).length < 2048) {
                            this.prefs.putString(this.syncKey, syncData);
                            return;
                        }
                        return;
                    }
                    return;
                }
                Log.e("TaxInfo", "Unable to update the tax entry");
                cursor.close();
                return;
            }
            // When no row has that name, execution falls through to the insert below, and values
            // still carries the key as tax_id.
            cursor.close();
            if (AppUtils.debugMode) {
                Log.d("TaxInfo", "Unable to find the tax entry, adding new");
            }
        }
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
        // success.
        if (db.insert("tax_info", "null", values) > 0) {
            if (AppUtils.debugMode) {
                Log.d("TaxInfo", "Tax entry is inserted successfully");
            }
            if (sync) {
                syncData = toJson().toString();
                if (syncData.getBytes(StandardCharsets.UTF_8).length < 2048) {
                    this.prefs.putString(this.syncKey, syncData);
                    return;
                }
                return;
            }
            return;
        }
        Log.e("TaxInfo", "Failed to insert tax entry");
    }

    /**
     * Builds one TaxEntry per row in query order, and an empty table gives an empty list.
     * is_selected counts as selected only when its text is exactly "1".
     */
    public ArrayList getTaxes() {
        ArrayList taxList = new ArrayList();
        Cursor cursor = this.dbHelper.getReadableDatabase().query("tax_info", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            taxList.add(new TaxEntry(cursor.getString(cursor.getColumnIndex("tax_id")), cursor.getString(cursor.getColumnIndex("tax_name")), cursor.getString(cursor.getColumnIndex("tax_percentage")), cursor.getString(cursor.getColumnIndex("is_selected")).equals("1"), cursor.getInt(cursor.getColumnIndex("tax_type")), null));
            if (cursor.isLast()) {
                break;
            }
        }
        cursor.close();
        return taxList;
    }

    /**
     * Deletes every row but leaves the stored JSON copy untouched.
     */
    public void clear() {
        this.dbHelper.getWritableDatabase().delete("tax_info", null, null);
    }

    /**
     * Returns true whenever a row was deleted, even when the JSON copy is too large to store.
     * Returns false when no row has that id.
     */
    public boolean removeTax(String taxId) {
        if (this.dbHelper.getWritableDatabase().delete("tax_info", "tax_id = ?", new String[]{taxId}) > 0) {
            if (AppUtils.debugMode) {
                Log.d("TaxInfo", "Removed tax entry from local database");
            }
            String syncData = toJson().toString();
            if (syncData.getBytes(StandardCharsets.UTF_8).length >= 2048) {
                return true;
            }
            this.prefs.putString(this.syncKey, syncData);
            return true;
        }
        Log.d("TaxInfo", "Failed to remove tax entry from local database");
        return false;
    }

    /**
     * A null string changes nothing. Otherwise the whole list is parsed before the table is
     * emptied, so a JSONException leaves the existing rows in place.
     */
    public void importJson(String jsonStr) {
        try {
            if (jsonStr != null) {
                JSONArray jsonArr = new JSONArray(jsonStr);
                ArrayList parsed = new ArrayList();
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    // JSONObject.isNull is true for a missing or JSON-null "name", and only then
                    // is "real_name" read. Imported entries carry no key, so saveTax inserts each
                    // one, duplicates by name included.
                    parsed.add(new TaxEntry(null, jsonObj.isNull("name") ? jsonObj.getString("real_name") : jsonObj.getString("name"), jsonObj.getString("percent"), jsonObj.getBoolean("is_selected"), jsonObj.getInt("type"), null));
                }
                clear();
                Iterator it = parsed.iterator();
                while (it.hasNext()) {
                    // With sync false, the preference copy is not rewritten after an import.
                    saveTax((TaxEntry) it.next(), false);
                }
            }
        } catch (JSONException e) {
            Log.e("TaxInfo", "Unable to import the tax list", e);
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the flag as the text "1" or "0", which getTaxes reads back. An id that matches no row
     * changes nothing, and the JSON copy stays as it was.
     */
    public void setSelected(String taxId, boolean selected) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String selectedStr = selected ? "1" : "0";
        ContentValues values = new ContentValues();
        values.put("is_selected", selectedStr);
        if (db.update("tax_info", values, "tax_id = ?", new String[]{taxId}) > 0) {
            if (AppUtils.debugMode) {
                Log.d("TaxInfo", "Tax " + taxId + " is updated");
            }
            String syncData = toJson().toString();
            if (syncData.getBytes(StandardCharsets.UTF_8).length < 2048) {
                this.prefs.putString(this.syncKey, syncData);
            }
        }
    }
}
