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

import app.model.Message2;
import app.util.AppUtils;

/**
 * Keeps messages in the message_info table, one row per message_token. Listeners hear about
 * inserts ("new_message") and deletes ("delete_message"), each with the token under "token".
 * Updating an existing message sends no event.
 */
public class MessageStore {

    private BillDatabaseHelper dbHelper;
    private static MessageStore instance;
    private Context context;

    public MessageStore(Context context) {
        this.context = context;
        dbHelper = BillDatabaseHelper.getInstance(context);
    }

    /**
     * Builds one shared store from the application context, so the store does not keep an activity
     * alive. Later calls ignore their context argument.
     */
    public static MessageStore getInstance(Context context) {
        if (instance == null) {
            instance = new MessageStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Listener Mechanism **/

    private ArrayList listeners = new ArrayList();
    /**
     * Runs while holding the store's lock. An entry with a handler gets the event posted to that
     * handler's thread. An entry without one is called right here, on the caller's thread, before
     * the lock is released. Every listener receives the same args map.
     */
    private synchronized void notifyListeners(String event, HashMap args) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ListenerEntry e = (ListenerEntry) it.next();
            if (AppUtils.debugMode) {
                Log.i("MessageInfo", "Notifying client " + e.listener.toString() + " for " + event);
            }
            if (e.handler != null) {
                e.handler.post(new NotifyTask(e.listener, event, args));
            } else {
                e.listener.onEvent(event, args);
            }
        }
    }

    /**
     * Carries one event to one listener, so it can run later on the thread that owns the
     * listener's handler.
     */
    class NotifyTask implements Runnable {
        final String event;
        final HashMap args;
        final MessageListener listener;

        NotifyTask(MessageListener listener, String event, HashMap args) {
            this.event = event;
            this.args = args;
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onEvent(event, args);
        }
    }

    public interface MessageListener {
        void onEvent(String event, HashMap args);
    }

    /**
     * Listeners are matched by identity. Registering a listener a second time keeps its first
     * handler, so the call cannot be used to move it to another thread.
     */
    public synchronized void addListener(MessageListener l, Handler handler) {
        boolean add = true;
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            if (((ListenerEntry) it.next()).listener == l) {
                add = false;
            }
        }
        if (add) {
            listeners.add(new ListenerEntry(l, handler));
        }
    }

    /**
     * Matches by identity and removes through the iterator, so the list can shrink while it is
     * walked. A listener that was never added is ignored.
     */
    public synchronized void removeListener(MessageListener messageListener) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            if (((ListenerEntry) it.next()).listener == messageListener) {
                it.remove();
            }
        }
    }

    private class ListenerEntry {
        MessageListener listener;
        Handler handler;

        ListenerEntry(MessageListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    /**
     * Inserts or updates by message_token, writing every column from the message. Only a fresh
     * insert notifies listeners.
     */
    public void saveMessage(Message2 message) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("message_token", message.getToken());
        values.put("title", message.getTitle());
        values.put("content", message.getContent());
        values.put("date", message.getDate());
        values.put("expiry", message.getExpiry());
        values.put("click_detail", message.getClickDetail());
        values.put("type", message.getType());
        values.put("status", message.getStatus());
        values.put("bill_id", message.getBillId());
        values.put("customertoken", message.getCustomerToken());

        Cursor cur = db.query("message_info", null, "message_token = ?", new String[]{message.getToken()},  null, null, null);

        // An existing row decides between update and insert, so the same token never creates a
        // second row through this method.
        if (cur.moveToFirst()) {
            if (AppUtils.debugMode) {
                Log.i("MessageInfo", "Message already exists but updating it");
            }
            int updCount = db.update("message_info", values, "message_token = ?", new String[]{message.getToken()});
            if (updCount > 0) {
                if (AppUtils.debugMode) {
                    Log.i("MessageInfo", "Message is updated");
                }
            } else {
                Log.e("MessageInfo", "Error in updating message");
            }
        } else {
            values.put("date", message.getDate());
            long rowNum = db.insert("message_info", "null", values);
            // insert returns -1 on failure, so only a positive row id counts as added.
            if (rowNum > 0) {
                if (AppUtils.debugMode) {
                    Log.i("MessageInfo", "Message is added to local database");
                }
                HashMap args = new HashMap();
                args.put("token", message.getToken());
                notifyListeners("new_message", args);
            } else {
                Log.e("MessageInfo", "Failed to insert message to local database");
            }
        }
        cur.close();
    }

    /**
     * Counts rows with type >= 1 and status < 3. For example, type 1 with status 2 is counted,
     * while type 0 or status 3 is not. markAllAsRead clears exactly this set, so afterwards the
     * count is 0.
     */
    public int getUnreadCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.query("message_info", null, "type >= ? AND status < ?", new String[]{String.valueOf(1), String.valueOf(3)}, null, null, "date DESC");
        int unreadCount = cur.getCount();
        cur.close();
        return unreadCount;
    }

    /**
     * Notifies only when a row was actually removed, so deleting an unknown token is silent.
     */
    public void deleteMessage(String messageToken) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int delCount = db.delete("message_info", "message_token = ?", new String[]{messageToken});
        if (delCount > 0) {
            HashMap args = new HashMap();
            args.put("token", messageToken);
            notifyListeners("delete_message", args);
        }
    }

    /**
     * Returns null when customerToken is null. Otherwise the caller owns the cursor and must close
     * it. Rows come oldest date first.
     */
    public Cursor getCustomerMessages(String customerToken) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        if(customerToken!= null)
             cursor = db.query("message_info", null, "(customertoken = ?) AND \"0\" AND type = ?", new String[]{customerToken, String.valueOf(0)}, null,  null, "date");
        return  cursor;
    }

    /**
     * Returns rows with type >= 1, newest first. Every column is read as a string. With no
     * matching rows the list is empty.
     */
    public ArrayList getAllMessages(){
        ArrayList itemMessages = new ArrayList();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("message_info", null,  "type >= 1", null, null,  null,  "date DESC");
        while(cursor.moveToNext()){
            String token = cursor.getString(cursor.getColumnIndex("message_token"));
            String title= cursor.getString(cursor.getColumnIndex("title"));
            String content= cursor.getString(cursor.getColumnIndex("content"));
            String date= cursor.getString(cursor.getColumnIndex("date"));
            String expiry= cursor.getString(cursor.getColumnIndex("expiry"));
            String clickDetail= cursor.getString(cursor.getColumnIndex("click_detail"));
            String type= cursor.getString(cursor.getColumnIndex("type"));
            String status= cursor.getString(cursor.getColumnIndex("status"));
            String billId =  cursor.getString(cursor.getColumnIndex("bill_id"));
            String customerToken = cursor.getString(cursor.getColumnIndex("customertoken"));
            Message2 message   =  new Message2(token, title,  content, date,  expiry,  clickDetail, type, status, billId, customerToken);
            itemMessages.add(message);
            if (cursor.isLast()) {
                break;
            }
        }
        cursor.close();
        return itemMessages;
    }

    /**
     * Uses only the first row for the bill id. With no ORDER BY, which row that is, when several
     * match, is up to SQLite. Returns null when none match.
     */
    public Message2 getMessageByBillId(String billId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("message_info", null, "bill_id = ?", new String[]{billId},
                null, null, null);
        Message2 message = null;
        if(cursor.moveToNext()){
            String token = cursor.getString(cursor.getColumnIndex("message_token"));
            String title= cursor.getString(cursor.getColumnIndex("title"));
            String content= cursor.getString(cursor.getColumnIndex("content"));
            String date= cursor.getString(cursor.getColumnIndex("date"));
            String expiry= cursor.getString(cursor.getColumnIndex("expiry"));
            String clickDetail= cursor.getString(cursor.getColumnIndex("click_detail"));
            String type= cursor.getString(cursor.getColumnIndex("type"));
            String status= cursor.getString(cursor.getColumnIndex("status"));
            String billId1 =  cursor.getString(cursor.getColumnIndex("bill_id"));
            String customerToken = cursor.getString(cursor.getColumnIndex("customertoken"));
            message  = new Message2(token, title,  content, date,  expiry,  clickDetail, type, status, billId1, customerToken);
        }
        cursor.close();
        return message;
    }

    /**
     * Returns null when no row has this token.
     */
    public Message2 getMessageByToken(String token) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("message_info", null, "message_token = ?", new String[]{token},
                null, null, null);
        Message2 message = null;
        if(cursor.moveToNext()){
            String token1 = cursor.getString(cursor.getColumnIndex("message_token"));
            String title= cursor.getString(cursor.getColumnIndex("title"));
            String content= cursor.getString(cursor.getColumnIndex("content"));
            String date= cursor.getString(cursor.getColumnIndex("date"));
            String expiry= cursor.getString(cursor.getColumnIndex("expiry"));
            String clickDetail= cursor.getString(cursor.getColumnIndex("click_detail"));
            String type= cursor.getString(cursor.getColumnIndex("type"));
            String status= cursor.getString(cursor.getColumnIndex("status"));
            String billId = cursor.getString(cursor.getColumnIndex("bill_id"));
            String customerToken = cursor.getString(cursor.getColumnIndex("customertoken"));
            message  = new Message2(token1, title,  content, date,  expiry,  clickDetail, type, status, billId, customerToken);
        }
        cursor.close();
        return message;
    }

    /**
     * Sets status 3 on the rows getUnreadCount counts. No listener is told.
     */
    public void markAllAsRead() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("status", Integer.valueOf(3));
        db.update("message_info", vals, "type >= ? AND status < ?", new String[]{String.valueOf(1), String.valueOf(3)});
    }
    /**
     * Changes every message row carrying this bill id. No listener is told.
     */
    public void updateCustomerToken(String billId, String customerToken){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("customertoken", customerToken);
        db.update("message_info", vals, "bill_id = ?", new String[]{billId});
    }
}
