/*
 * Tracks pending SMS and email work for each token and type pair in the asynctask_info table.
 * saveTask writes both flags. markSmsSent and markEmailSent each clear one flag and then purge
 * every row whose flags are both 0, so a pair disappears once both have been marked. isSmsSent and
 * isEmailSent report true only while the stored flag equals 1. getInstance lazily builds one
 * instance and is not synchronized.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.Range;
import app.util.AppUtils;

public class AsyncTaskStore {
    private static AsyncTaskStore instance;
    private BillDatabaseHelper dbHelper;

    private AsyncTaskStore(Context context) {
        dbHelper = BillDatabaseHelper.getInstance(context);
    }

    public static AsyncTaskStore getInstance(Context context) {
        if (instance == null) {
            // Passing the application context keeps the long-lived instance from pinning a
            // shorter-lived context.
            instance = new AsyncTaskStore(context.getApplicationContext());
        }
        return instance;
    }

    // Drops tasks whose sms and email flags are both cleared
    private void deleteCompletedTasks() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "sms = 0 AND email = 0";
        // The delete covers every token and type in the table, not only the pair the caller just
        // changed.
        int count = db.delete("asynctask_info", whereClause, null);
        if (count > 0) {
            if (AppUtils.debugMode)
                Log.d("AsyncTaskInfo", "Removed entries");
        } else {
            Log.e("AsyncTaskInfo", "Unable to remove entry");
        }
    }

    /**
     * Inserts a task keyed by token and type, or overwrites an existing one. Range fields map as
     * token to token, type to type, smsFlag to sms and emailFlag to email.
     */
    void saveTask(Range range) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("token", range.getToken());
        values.put("type", range.getType());
        values.put("sms", range.getSmsFlag());
        values.put("email", range.getEmailFlag());

        // Selection arguments must be strings, so type goes through String.valueOf for both the
        // lookup and the update.
        Cursor cursor = db.query(
                "asynctask_info", null,
                "token = ? AND type = ?",
                new String[]{range.getToken(), String.valueOf(range.getType())},
                null, null, null);

        // Any matching row triggers an update that rewrites all four columns, with token and type
        // set to their existing values.
        if (cursor.moveToNext()) {
            if (AppUtils.debugMode)
                Log.d("AsyncTaskInfo", "task is already present; updating");
            int count = db.update(
                    "asynctask_info", values,
                    "token = ? AND type = ?",
                    new String[]{range.getToken(), String.valueOf(range.getType())});
            if (count <= 0)
                Log.e("AsyncTaskInfo", "Unable to update the task");
            else if (AppUtils.debugMode)
                Log.d("AsyncTaskInfo", "task is updated");
        } else {
            // insert returns -1 on failure, which is the only case treated as an error here.
            long id = db.insert("asynctask_info", "null", values);
            if (id < 0)
                Log.e("AsyncTaskInfo", "Unable to insert task");
            else if (AppUtils.debugMode)
                Log.d("AsyncTaskInfo", "Inserted new task");
        }
        cursor.close();
    }

    /**
     * Sets the email column to 0 for the pair, then runs the purge. For example, a row with sms 0
     * and email 1 becomes 0 and 0 and is deleted. The purge runs even when no row matched.
     */
    public void markEmailSent(String token, int type) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("email", 0);
        int count = db.update(
                "asynctask_info", values,
                "token = ? AND type = ?",
                new String[]{token, String.valueOf(type)});
        if (count > 0) {
            if (AppUtils.debugMode)
                Log.d("AsyncTaskInfo", "updated sms status");
        } else {
            Log.e("AsyncTaskInfo", "unable to set update status");
        }
        deleteCompletedTasks();
    }

    /**
     * Returns false both when no row exists and when the email column holds anything but 1, so a
     * missing pair and a cleared flag look the same.
     */
    public boolean isEmailSent(String token, int type) {
        boolean status = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "asynctask_info", null,
                "token = ? AND type = ?",
                new String[]{token, String.valueOf(type)},
                null, null, null);
        // Only the first matching row is read.
        if (cursor.moveToNext()) {
            int value = cursor.getInt(
                    cursor.getColumnIndex("email"));
            if (value == 1)
                status = true;
        }
        cursor.close();
        return status;
    }

    /**
     * Same lookup as isEmailSent, reading the sms column; absence of the pair also yields false.
     */
    public boolean isSmsSent(String token, int type) {
        boolean status = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "asynctask_info", null,
                "token = ? AND type = ?",
                new String[]{token, String.valueOf(type)},
                null, null, null);
        if (cursor.moveToNext()) {
            int value = cursor.getInt(
                    cursor.getColumnIndex("sms"));
            if (value == 1)
                status = true;
        }
        cursor.close();
        return status;
    }

    /**
     * Mirrors markEmailSent for the sms column. For example, a row with sms 1 and email 0 ends
     * with both at 0 and is then removed by the purge.
     */
    public void markSmsSent(String token, int type) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sms", 0);
        int count = db.update(
                "asynctask_info", values,
                "token = ? AND type = ?",
                new String[]{token, String.valueOf(type)});
        if (count > 0) {
            if (AppUtils.debugMode)
                Log.d("AsyncTaskInfo", "updated sms status");
        } else {
            Log.e("AsyncTaskInfo", "unable to set update status");
        }
        deleteCompletedTasks();
    }
}
