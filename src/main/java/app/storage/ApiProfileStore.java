/*
 * Keeps a call counter per name in the apiprofile_info table of the shared BillDatabaseHelper
 * database. recordApiCall looks up a row by api_name and either increments its api_count or
 * inserts a new row. getAllApiProfiles reads every row back as EventEntry objects. getInstance
 * hands out one lazily created, synchronized instance, though the constructor is also public.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import app.model.EventEntry;
import app.util.AppUtils;

public class ApiProfileStore {
    private static ApiProfileStore instance;
    private BillDatabaseHelper dbHelper;

    public ApiProfileStore(Context context) {
        dbHelper = BillDatabaseHelper.getInstance(context);
    }

    public static synchronized ApiProfileStore getInstance(Context context) {
        if (instance == null) {
            instance = new ApiProfileStore(context);
        }
        return instance;
    }

    /**
     * Returns true when the row was updated or inserted, and false when either write fails. For
     * example, a stored count of 4 is written back as 5. A new row gets only api_name, so its
     * api_count is left to the table definition.
     */
    public boolean recordApiCall(EventEntry apiProfile) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("api_name", apiProfile.getApiName());
        if (AppUtils.debugMode)
            Log.d("APIProfileInfo", apiProfile.toString());
        // The cursor is closed on every exit: early on the two success returns, and at the end on
        // both failure paths.
        Cursor cursor = db.query(
                "apiprofile_info", null,
                "api_name = ?",
                new String[]{apiProfile.getApiName()}, null, null, null);

        if (cursor.moveToFirst()) {
            if (AppUtils.debugMode)
                Log.i("APIProfileInfo", "updating API count");

            int count = cursor.getInt(cursor.getColumnIndex(
                    "api_count"));
            values.put("api_count", count + 1);

            int updatedCount = db.update(
                    "apiprofile_info", values,
                    "api_name = ?",
                    new String[]{apiProfile.getApiName()});

            if (updatedCount > 0) {
                if (AppUtils.debugMode)
                    Log.i("APIProfileInfo", "API count is updated");
                cursor.close();
                return true;
            } else
                Log.e("APIProfileInfo", "Error in updating API count");
        } else {
            // insert returns -1 on failure, so only a real row id counts as success.
            long id = db.insert("apiprofile_info", "null", values);
            if (id > 0) {
                if (AppUtils.debugMode)
                    Log.i("APIProfileInfo", "New API count is added");
                cursor.close();
                return true;
            } else
                Log.e("APIProfileInfo", "Failed to insert API count");
        }
        cursor.close();
        return false;
    }

    /**
     * Returns a raw list with one EventEntry per row, in the order the query yields them; the list
     * is empty when the table is empty.
     */
    public ArrayList getAllApiProfiles() {
        ArrayList apiProfiles = new ArrayList();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "apiprofile_info", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String apiName = cursor.getString(cursor.getColumnIndex(
                    "api_name"));
            int apiCount = cursor.getInt(cursor.getColumnIndex(
                    "api_count"));
            apiProfiles.add(new EventEntry(apiName, apiCount));
            if (cursor.isLast())
                break;
        }

        cursor.close();
        return apiProfiles;
    }
}
