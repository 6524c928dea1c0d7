/*
 * Stores bill category names in the bill_category_info table and mirrors the full name list as a
 * JSON array string under a preference key read from a string resource. Name matching uses an
 * escaped LIKE, which SQLite applies case-insensitively for ASCII, so case variants count as
 * duplicates on insert and are removed together. The preference copy is rewritten after a
 * successful add or remove, but only while its UTF-8 form is under 2048 bytes. restoreCategories
 * rebuilds the table from such a string without touching the preference.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorverex.billsapp.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.model.BillCategory;
import app.util.AppUtils;

public class BillCategoryStore {
    private static BillCategoryStore instance;
    private BillDatabaseHelper dbHelper;
    private PreferenceStore prefStore;
    private String prefKey;

    private BillCategoryStore(Context context) {
        dbHelper = BillDatabaseHelper.getInstance(context);
        prefStore = PreferenceStore.getInstance(context);
        prefKey = context.getString(R.string.key_list_of_categories);
    }

    public static synchronized BillCategoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new BillCategoryStore(context);
        }
        return instance;
    }

    /**
     * Rebuilt from the table on each call, so the result reflects current rows; for example, rows
     * Rent and Water give ["Rent","Water"].
     */
    private JSONArray toJsonArray() {
        ArrayList categories = getAllCategories();
        JSONArray jsonArray = new JSONArray();
        for (Object categoryObj : categories) {
            BillCategory category = (BillCategory) categoryObj;
            jsonArray.put(category.getCategoryName());
        }
        return jsonArray;
    }

    /**
     * Public add path that also refreshes the preference copy.
     */
    public void addCategory(BillCategory category) {
        insertCategory(category, true);
    }

    /**
     * Skips the insert when any row already matches the name under LIKE. The preference is
     * refreshed only after a successful insert, and only when addToPreference is true.
     */
    public void insertCategory(BillCategory category, boolean addToPreference) {
        SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("category_name", category.getCategoryName());
        if (AppUtils.debugMode)
            Log.d("BillCategoryInfo", category.toString());
        // Escaping makes %, _ and backslash in a name match literally instead of acting as
        // wildcards, so a name like 50%_off matches only itself.
        Cursor cursor = dbWriter.query(
                "bill_category_info", null,
                "category_name LIKE ? ESCAPE '\\'",
                new String[]{escapeLike(category.getCategoryName())}, null, null, null);
        if (cursor.moveToFirst()) {
            if (AppUtils.debugMode)
                Log.i("BillCategoryInfo", "Category already exist in database");
        } else {
            long newRowId = dbWriter.insert("bill_category_info", "null", values);
            if (newRowId > 0) {
                if (AppUtils.debugMode)
                    Log.i("BillCategoryInfo", "New bill category is added");
                // Closed here because this branch returns early; the other paths close the cursor
                // at the end.
                cursor.close();
                if (addToPreference) {
                    String prefValue = toJsonArray().toString();
                    // The limit counts UTF-8 bytes, not characters, so non-ASCII names use more of
                    // it; when over the limit, the preference keeps its previous value.
                    byte[] data = prefValue.getBytes(StandardCharsets.UTF_8);
                    // Only stored when the serialized list stays under 2048 bytes
                    if (data.length < 2048) {
                        prefStore.putString(prefKey, prefValue);
                    }
                }
                return;
            } else {
                Log.e("BillCategoryInfo", "Failed to insert bill category");
            }
        }
        cursor.close();
    }

    /**
     * Backslash is doubled first so the backslashes added before % and _ are not doubled again;
     * for example, a_b% becomes a\_b\%.
     */
    private static String escapeLike(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Returns a raw list of BillCategory, one per row; it is empty when the table has no rows.
     */
    public ArrayList getAllCategories() {
        ArrayList categories = new ArrayList();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "bill_category_info", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("category_name"));
            categories.add(new BillCategory(name));
            if (cursor.isLast())
                break;
        }

        cursor.close();
        return categories;
    }

    /**
     * Deletes every row but leaves the preference copy as it was.
     */
    public void clearCategories() {
        SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
        dbWriter.delete("bill_category_info", null, null);
    }

    /**
     * Deletes every row whose name matches under the escaped LIKE, so case variants are removed
     * too. The preference is rewritten only if at least one row was deleted and the list stays
     * under 2048 bytes.
     */
    public void removeCategory(String categoryName) {
        SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
        int count = dbWriter.delete("bill_category_info",
                "category_name LIKE ? ESCAPE '\\'",
                new String[]{escapeLike(categoryName)});
        if (count > 0) {
            String prefValue = toJsonArray().toString();
            byte[] data = prefValue.getBytes(StandardCharsets.UTF_8);
            if (data.length < 2048) {
                prefStore.putString(prefKey, prefValue);
            }
        } else
            Log.e("BillCategoryInfo", "Failed to remove bill category");
    }

    /**
     * Replaces the table with the names in a JSON array string; null leaves everything unchanged.
     * The whole array is parsed before the table is cleared, so malformed JSON leaves it unchanged.
     */
    public void restoreCategories(String jsonArrayStr) {
        if (jsonArrayStr != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayStr);
                ArrayList parsed = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String name = jsonArray.getString(i);
                    parsed.add(new BillCategory(name));
                }
                // A getString failure on any element also aborts before this point, so the table
                // is never half rebuilt by a parse error.
                clearCategories();
                for (Object categoryObj : parsed) {
                    // Passing false keeps the preference untouched during the restore. Duplicate
                    // names in the array collapse to one row through insertCategory's LIKE check.
                    insertCategory((BillCategory) categoryObj, false);
                }
            } catch (JSONException e) {
                // JSON errors are swallowed; the stack trace is printed only in debug mode.
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }
}
