/*
 * Keeps customers in the customer_info table, keyed by customer_token, and tells registered
 * listeners when one changes. The synced column drives the queries: lookups by token, name,
 * telephone or local token skip rows with synced 2 or more, which are the rows getDeletedCustomers
 * returns, while getUnsyncedCustomers reads only synced 0. saveCustomer and removeCustomer
 * schedule a notification on a Timer, and each new schedule cancels the pending one, so a burst of
 * changes produces one callback carrying the last token. Listener entries are guarded by the
 * store's monitor and copied before dispatch. Each callback runs on its entry's Handler, or on the
 * timer thread when the entry has none.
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
import java.util.Timer;
import java.util.TimerTask;

import app.model.Customer;
import app.util.AppUtils;

public class CustomerStore {
    private BillDatabaseHelper dbHelper;
    /**
     * Holds ListenerEntry objects; every access to it happens while holding this store's monitor.
     */
    private ArrayList listeners = new ArrayList();

    /**
     * Replaced on each scheduleNotify, because a cancelled Timer accepts no new tasks.
     */
    private Timer timer = new Timer();
    private static CustomerStore instance;

    private CustomerStore(Context ctx) {
        dbHelper = BillDatabaseHelper.getInstance(ctx);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CustomerStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new CustomerStore(ctx);
        }
        return instance;
    }

    /**
     * Cancelling drops the pending task, so only the newest token is delivered. If A is saved at 0
     * s and B at 1 s, listeners hear only B, at about 4 s. A task that is already running is not
     * interrupted.
     */
    private synchronized void scheduleNotify(String customerToken) {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new NotifyTask(customerToken), 3000);  // notify only once in every 3 seconds
    }

    /**
     * Upserts by customer_token. The customer's sync status is stored in the synced column. Listeners are
     * notified only when the insert or update succeeded.
     */
    public void saveCustomer(Customer customer) {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("customer_token", customer.getToken());
        cv.put("telephone", customer.getTelephone());
        cv.put("name", customer.getName());
        cv.put("detail", customer.getDetail());
        cv.put("synced", customer.getSyncStatus());

        boolean success = false;

        // The query also finds rows with synced 2, so saving an existing token overwrites every
        // column, including its synced value.
        Cursor cursor = wdb.query("customer_info",
                null,
                "customer_token = ?",
                new String[]{customer.getToken()},
                null, null, null);

        if (cursor.moveToNext()) {
            int affectedRows = wdb.update("customer_info",
                    cv,
                    "customer_token = ?",
                    new String[]{customer.getToken()});
            if (affectedRows > 0) {
                Log.d("CustomerInfo", "Updated customer info in local database");
                success = true;
            } else {
                Log.e("CustomerInfo", "Unable to update the customer info");
            }
        } else {
            // insert case;
            long affectedRows = wdb.insert("customer_info", "null", cv);
            if (affectedRows > 0) {
                Log.d("CustomerInfo", "Customer info is inserted to local database");
                success = true;
            } else {
                Log.e("CustomerInfo", "Unable to insert the customer info");
            }
        }
        // Listeners are reached only through the delayed timer task and never on the calling
        // thread.
        if (success)
            scheduleNotify(customer.getToken());
        cursor.close();
    }

    /**
     * Selects rows with synced below 2, excluding the reserved tokens DEFAULT, EXPENSE and SELF
     * and telephones matching the LIKE prefix. The IS NULL test is needed because NOT LIKE on a
     * null telephone is null in SQL and would drop customers without a phone. Named customers sort
     * first, by name, followed by those with a null or empty name.
     */
    public ArrayList getPendingCustomers() {
        ArrayList list = new ArrayList();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("customer_info",
                null,
                "synced < ? AND (customer_token != 'DEFAULT' AND customer_token != 'EXPENSE' AND customer_token != 'SELF') AND (" +
                        "telephone IS NULL OR " +
                        "telephone NOT LIKE '+91-100000%')",
                new String[]{String.valueOf(2)},
                null,
                null,
                "case when name is null or " +
                        "name = '' then 2 else 1 end, " +
                        "name");
        while (cursor.moveToNext()) {
            String customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            String phone = cursor.getString(cursor.getColumnIndex("telephone"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            int syncStatus = cursor.getInt(cursor.getColumnIndex("synced"));

            list.add(new Customer(customerToken, phone, name, detail, syncStatus));
            if (cursor.isLast()) {
                break;
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the first row with this token and synced below 2, or null. getNameByToken,
     * getTelephoneByToken and getEmailByToken depend on it, so they return null for a missing
     * customer or one with synced 2.
     */
    public Customer findByToken(String customerToken) {
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("customer_info",
                null,
                "customer_token = ? AND synced < ?",
                new String[]{customerToken, String.valueOf(2)},
                null,
                null,
                null);
        Customer customer = null;

        while (cursor.moveToNext()) {
            customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            String phone = cursor.getString(cursor.getColumnIndex("telephone"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            int syncStatus = cursor.getInt(cursor.getColumnIndex("synced"));
            customer = new Customer(customerToken, phone, name, detail, syncStatus);
            break;
        }
        cursor.close();
        return customer;
    }

    /**
     * Matches the name exactly. With no ORDER BY, which of several customers sharing a name is
     * returned is not fixed.
     */
    public Customer findByName(String name) {
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("customer_info",
                null,
                "name = ? AND synced < ?",
                new String[]{name, String.valueOf(2)},
                null,
                null,
                null);
        Customer customer = null;
        String customerToken = null;

        while (cursor.moveToNext()) {
            customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            String phone = cursor.getString(cursor.getColumnIndex("telephone"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            int syncStatus = cursor.getInt(cursor.getColumnIndex("synced"));
            customer = new Customer(customerToken, phone, name, detail, syncStatus);
            break;
        }
        cursor.close();
        return customer;
    }

    /**
     * Matches the telephone exactly, among rows with synced below 2; the first row wins, and null
     * means no match.
     */
    public Customer findByTelephone(String telephone) {
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("customer_info",
                null,
                "telephone = ? AND synced < ?",
                new String[]{telephone, String.valueOf(2)},
                null,
                null,
                null);
        Customer customer = null;
        String customerToken = null;

        while (cursor.moveToNext()) {
            customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            int syncStatus = cursor.getInt(cursor.getColumnIndex("synced"));
            customer = new Customer(customerToken, telephone, name, detail, syncStatus);
            break;
        }
        cursor.close();
        return customer;
    }

    /**
     * Maps a local_token to its customer_token for rows with synced below 2, or returns null.
     */
    public String getTokenByLocalToken(String localToken) {
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("customer_info",
                null,
                "local_token = ? AND synced < ?",
                new String[]{localToken, String.valueOf(2)},
                null,
                null,
                null);
        String customerToken = null;

        while (cursor.moveToNext()) {
            customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            break;
        }
        cursor.close();
        return customerToken;
    }

    /**
     * Returns rows with synced exactly 2, the ones every find method skips.
     */
    public ArrayList getDeletedCustomers() {
        ArrayList list = new ArrayList();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("customer_info",
                null,
                "synced = ?",
                new String[]{String.valueOf(2)},
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            String customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            String phone = cursor.getString(cursor.getColumnIndex("telephone"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            int syncStatus = cursor.getInt(cursor.getColumnIndex("synced"));

            list.add(new Customer(customerToken, phone, name, detail, syncStatus));
            if (cursor.isLast()) {
                break;
            }
        }
        cursor.close();
        return list;
    }

    public String getNameByToken(String customerToken) {
        Customer customer = findByToken(customerToken);
        return customer != null ? customer.getName() : null;
    }

    /**
     * Only rows with synced exactly 0. Rows with synced 1 appear in neither this list nor
     * getDeletedCustomers.
     */
    public ArrayList getUnsyncedCustomers() {
        ArrayList list = new ArrayList();
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        // Unlike getPendingCustomers, this query does not filter out the reserved tokens or the
        // telephone prefix.
        Cursor cursor = rdb.query("customer_info",
                null,
                "synced = ?",
                new String[]{String.valueOf(0)},
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            String customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            String phone = cursor.getString(cursor.getColumnIndex("telephone"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            int syncStatus = cursor.getInt(cursor.getColumnIndex("synced"));

            list.add(new Customer(customerToken, phone, name, detail, syncStatus));
            if (cursor.isLast()) {
                break;
            }
        }
        cursor.close();
        return list;
    }

    public String getTelephoneByToken(String customerToken) {
        Customer customer = findByToken(customerToken);
        return customer != null ? customer.getTelephone() : null;
    }

    public String getEmailByToken(String customerToken) {
        Customer customer = findByToken(customerToken);
        return customer != null ? customer.getEmail() : null;
    }

    /**
     * Runs on the Timer's background thread once the delay has passed.
     */
    private class NotifyTask extends TimerTask {
        String token;

        NotifyTask(String token) {
            this.token = token;
        }

        @Override
        public void run() {
            //notify the observers
            ArrayList<ListenerEntry> snapshot;
            // The copy is taken under the store's monitor and iterated outside it. Listeners can
            // therefore add or remove themselves during dispatch without a
            // ConcurrentModificationException, and no lock is held while callbacks run.
            synchronized (CustomerStore.this) {
                snapshot = new ArrayList<ListenerEntry>(listeners);
            }
            for (ListenerEntry entry : snapshot) {
                if (entry.handler != null) {
                    if (AppUtils.debugMode)
                        Log.i("CustomerInfo", "Notifying client " + entry.listener.toString());
                    entry.handler.post(new NotifyRunnable(token, entry.listener));
                } else {
                    // An entry without a Handler gets its callback directly on the timer thread.
                    entry.listener.onChanged(token);
                }
            }
        }
    }

    /**
     * Compares listeners by identity. Adding one that is already registered does nothing, so the
     * Handler given first stays in effect.
     */
    public synchronized void addListener(CustomerListener listener, Handler handler) {
        boolean found = false;
        for (ListenerEntry entry : (ArrayList<ListenerEntry>) listeners) {
            if (entry.listener == listener) {
                found = true;
            }
        }
        if (!found)
            listeners.add(new ListenerEntry(listener, handler));
    }

    /**
     * Delivers one callback on the thread of the Handler it is posted to.
     */
    private class NotifyRunnable implements Runnable {
        final String token;
        final CustomerListener listener;

        NotifyRunnable(String customerToken, CustomerListener listener) {
            this.token = customerToken;
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onChanged(token);
        }
    }

    /**
     * Deletes the row outright rather than setting synced to 2, and notifies listeners only when a
     * row was removed.
     */
    public void removeCustomer(String customerToken) {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        int affectedRows = wdb.delete("customer_info",
                "customer_token = ?",
                new String[]{customerToken});
        if (affectedRows > 0) {
            if (AppUtils.debugMode)
                Log.d("CustomerInfo", "Removed item from local database");
            scheduleNotify(customerToken);
        } else {
            Log.d("CustomerInfo", "Failed to remove item from local database");
        }
    }

    /**
     * Changes only the synced value and schedules no notification; an unknown token updates
     * nothing and is ignored.
     */
    public void markSynced(String customerToken, int syncStatus) {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("synced", syncStatus);
        int count = wdb.update("customer_info", cv,
                "customer_token = ?",
                new String[]{customerToken});
        if (count > 0) {
            if (AppUtils.debugMode)
                Log.d("CustomerInfo", "customer detail is marked as synced");
        }
    }

    /**
     * Removes every entry holding this exact listener; a listener that is not registered is
     * ignored.
     */
    public synchronized void removeListener(CustomerListener listener) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ListenerEntry next = (ListenerEntry) iterator.next();
            if (next.listener == listener) {
                iterator.remove();
            }
        }
    }

    /**
     * Pairs a listener with the Handler its callbacks are posted to; a null Handler means direct
     * calls on the timer thread.
     */
    private class ListenerEntry {
        CustomerListener listener;
        Handler handler;

        ListenerEntry(CustomerListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }

    /**
     * Receives the token of the most recent save or delete within the debounce window.
     */
    public interface CustomerListener {
        public void onChanged(String customerToken);
    }
}
