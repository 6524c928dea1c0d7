/*
 * Reads and updates rows of gcm_msgs_info through one lazily created instance. getUnreadMessages
 * lists a bill's messages whose readflag is "0". markMessageRead sets a message's readflag to "1"
 * by its _id, which leaves it out of later unread lists.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import app.model.GcmMessage;
import app.util.AppUtils;

public class GcmMessageStore {
    private static GcmMessageStore instance;
    private BillDatabaseHelper dbHelper;

    private GcmMessageStore(Context context) {
        this.dbHelper = BillDatabaseHelper.getInstance(context);
    }

    public static synchronized GcmMessageStore getInstance(Context context) {
        GcmMessageStore gcmMessageStore;
        synchronized (GcmMessageStore.class) {
            if (instance == null) {
                // Built from the application context, so the kept instance does not hold on to the
                // caller's Activity.
                instance = new GcmMessageStore(context.getApplicationContext());
            }
            gcmMessageStore = instance;
        }
        return gcmMessageStore;
    }

    public ArrayList getUnreadMessages(String billId) {
        // readflag is matched against the string "0". Returns an empty list when the bill has no
        // unread rows.
        Cursor cur = this.dbHelper.getReadableDatabase().query("gcm_msgs_info", null, "billid = ? AND readflag = ?", new String[]{billId, "0"}, null, null, null);
        ArrayList msgList = new ArrayList();
        while (cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex("_id"));
            String type = cur.getString(cur.getColumnIndex("type"));
            String readFlag = cur.getString(cur.getColumnIndex("readflag"));
            // billId comes from the argument rather than the row, which is the same value because
            // the query filtered on it.
            msgList.add(new GcmMessage(id, type, readFlag, billId));
            if (cur.isLast()) {
                break;
            }
        }
        cur.close();
        return msgList;
    }

    public boolean markMessageRead(String msgId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("readflag", "1");
        // Returns false without logging when no row has that id.
        if (db.update("gcm_msgs_info", cv, "_id = ?", new String[]{msgId}) > 0) {
            if (AppUtils.debugMode) {
                Log.d("GCMInfo", "mark gcm msg : " + msgId);
            }
            return true;
        }
        return false;
    }
}
