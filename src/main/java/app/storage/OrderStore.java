/*
 * Stores orders, held as Product values, in the SQLite table order_info and reads them back.
 * upsertOrder writes every column, and a lookup by order_token first decides whether it updates or
 * inserts; saveOrders runs such writes in a loop between events 4 and 5. The readers rebuild
 * Product values by reading each column by name and parsing the two detail columns as JSON. Other
 * methods rewrite only invoice_token or sync. All of them reach the database through one
 * BillDatabaseHelper held by a single shared instance, and every write except setSyncState passes
 * an event number and a token map to notifyListeners.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Product;
import app.util.AppUtils;

/**
 * Keeps Product values in order_info, one row per order_token taken from getOrderToken(). Event numbers
 * used here: 1 for insert, 2 for update, 4 and 5 around a batch, 6 for an invoice token change.
 */
public class OrderStore {

    /**
     * Shared helper. Each method asks it for a readable or writable database on each call, and it
     * lives as long as the single instance.
     */
    private BillDatabaseHelper dbHelper;
    private static OrderStore instance;

    private OrderStore(Context context) {
        dbHelper = BillDatabaseHelper.getInstance(context);
    }

    /**
     * Creates the one instance on the first call only, and later calls ignore their context.
     * Passing the application context keeps the instance from holding on to the caller's own
     * context.
     */
    public static OrderStore getInstance(Context context) {
        if (instance == null) {
            instance = new OrderStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Listener Mechanism **/

    private ArrayList listeners = new ArrayList();
    /**
     * Looks only at whether the list has an entry. With an empty list it returns at once, and
     * event and args go unused.
     */
    private synchronized void notifyListeners(int event, HashMap args) {
        Iterator it = listeners.iterator();
        if (it.hasNext()) {
            it.next();
            // no listener type exists for orders, so a stored entry cannot be notified
            throw new NullPointerException();
        }
    }

    /**
     * Inserts or updates by order_token. Event 1 follows an insert and event 2 an update.
     * getCustomerDetails() and getOrderDetails() are stored as their toString() text, which the readers parse
     * back as JSON.
     */
    private void upsertOrder(Product order) {

        // The values are built once so the same set serves both branches below. Every column is
        // written, so an update replaces every stored field of the row, not just the ones that
        // changed.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("order_token", order.getOrderToken());
        values.put("order_number", order.getOrderNumber());
        values.put("customer_details", order.getCustomerDetails().toString());
        values.put("order_details", order.getOrderDetails().toString());
        values.put("order_state", order.getOrderState());

        values.put("order_date", Long.valueOf(order.getOrderDate()));
        values.put("accepted_date", Long.valueOf(order.getAcceptedDate()));
        values.put("rejected_date", Long.valueOf(order.getRejectedDate()));
        values.put("ready_date", Long.valueOf(order.getReadyDate()));
        values.put("ship_date", Long.valueOf(order.getShipDate()));
        values.put("complete_date", Long.valueOf(order.getCompleteDate()));
        values.put("cancel_date", Long.valueOf(order.getCancelDate()));
        values.put("update_date", Long.valueOf(order.getUpdateDate()));

        values.put("invoice_token", order.getInvoiceToken());
        values.put("sync", Integer.valueOf(order.getSyncState()));

        // This lookup by token decides between update and insert. For example, saving a Product
        // whose token already has a row goes to update and raises event 2, while a new token goes
        // to insert and raises event 1.
        Cursor cur = db.query("order_info", null, "order_token = ?", new String[]{order.getOrderToken()},  null, null, null);

        if (cur.moveToFirst()) {
            if (AppUtils.debugMode) {
                Log.i("OrderInfo", "Order already exists but updating it");
            }
            // An update count of zero is only logged as an error and raises no event.
            int updCount = db.update("order_info", values, "order_token = ?", new String[]{order.getOrderToken()});

            if (updCount > 0) {
                if (AppUtils.debugMode) {
                    Log.i("OrderInfo", "Order is updated");
                }
                HashMap args = new HashMap();
                args.put("token", order.getOrderToken());
                notifyListeners(2, args);
            } else {
                Log.e("OrderInfo", "Error in updating order");
            }
        } else {
            // insert returns -1 on failure, so a row id that is not positive skips the event.
            long rowNum = db.insert("order_info", "null", values);
            if (rowNum > 0) {
                if (AppUtils.debugMode) {
                    Log.i("OrderInfo", "Order is added to local database");
                }
                HashMap args = new HashMap();
                args.put("token", order.getOrderToken());
                notifyListeners(1, args);
            } else {
                Log.e("OrderInfo", "Failed to insert message to local database");
            }
        }
        // The lookup cursor is closed after both branches, so it is released whichever path ran.
        cur.close();
    }

    /**
     * Every element must be a Product or the cast throws. Event 4 is raised before the first write
     * and event 5 after the last, with the same empty map both times, and the per-order events 1
     * or 2 fall between them. An empty list raises only 4 and 5. No transaction wraps the loop, so
     * rows already written stay if a later order throws.
     */
    public void saveOrders(ArrayList orders) {
        HashMap args = new HashMap();
        notifyListeners(4, args);

        for (Object order1 : orders) {
            Product order = (Product) order1;
            upsertOrder(order);
        }

        notifyListeners(5, args);
    }

    public Product getOrderByToken(String orderToken) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows whose sync is 2 are excluded, so such an order reads as null here even though
        // getOrdersBySync(2) still returns it. Only the first matching row is used, and the method
        // returns null when none matches.
        Cursor cursor = db.query("order_info", null, "order_token = ? AND sync != 2", new String[]{orderToken}, null, null, null);
        Product order = null;
        if(cursor.moveToNext()) {
            String token = cursor.getString(cursor.getColumnIndex("order_token"));
            String orderNumber = cursor.getString(cursor.getColumnIndex("order_number"));
            String customerDetails = cursor.getString(cursor.getColumnIndex("customer_details"));
            String orderDetails = cursor.getString(cursor.getColumnIndex("order_details"));
            String orderState = cursor.getString(cursor.getColumnIndex("order_state"));
            long orderDate = cursor.getLong(cursor.getColumnIndex("order_date"));
            long acceptedDate = cursor.getLong(cursor.getColumnIndex("accepted_date"));
            long rejectedDate = cursor.getLong(cursor.getColumnIndex("rejected_date"));
            long readyDate = cursor.getLong(cursor.getColumnIndex("ready_date"));
            long shipDate = cursor.getLong(cursor.getColumnIndex("ship_date"));
            long completeDate = cursor.getLong(cursor.getColumnIndex("complete_date"));
            long cancelDate = cursor.getLong(cursor.getColumnIndex("cancel_date"));
            long updateDate = cursor.getLong(cursor.getColumnIndex("update_date"));
            String invoiceToken = cursor.getString(cursor.getColumnIndex("invoice_token"));
            int sync = cursor.getInt(cursor.getColumnIndex("sync"));

            JSONObject customerDetailsJSON = null;
            JSONObject orderDetailsJSON = null;
            // Both parses share one try. If customer details fail, neither is set and both stay
            // null; if only order details fail, customer details are kept and order details stay
            // null. The Product is built either way.
            try {
                customerDetailsJSON = new JSONObject(customerDetails);
                orderDetailsJSON = new JSONObject(orderDetails);
            } catch (JSONException ignored) {

            }
            order = new Product(token, orderNumber, customerDetailsJSON, orderDetailsJSON, orderState,
                    orderDate, acceptedDate, rejectedDate,readyDate, shipDate,
                    completeDate, cancelDate, updateDate, invoiceToken, sync);
        }
        cursor.close();
        return order;
    }

    public ArrayList getOrdersBySync(int sync) {
        ArrayList orders = new ArrayList();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // sync is bound as its string form. When no rows match, the result is an empty list, never
        // null.
        Cursor cursor = db.query("order_info", null,  "sync = ?", new String[]{String.valueOf(sync)}, null,  null, null);
        while(cursor.moveToNext()) {
            String token = cursor.getString(cursor.getColumnIndex("order_token"));
            String orderNumber = cursor.getString(cursor.getColumnIndex("order_number"));
            String customerDetails = cursor.getString(cursor.getColumnIndex("customer_details"));
            String orderDetails = cursor.getString(cursor.getColumnIndex("order_details"));
            String orderState = cursor.getString(cursor.getColumnIndex("order_state"));
            long orderDate = cursor.getLong(cursor.getColumnIndex("order_date"));
            long acceptedDate = cursor.getLong(cursor.getColumnIndex("accepted_date"));
            long rejectedDate = cursor.getLong(cursor.getColumnIndex("rejected_date"));
            long readyDate = cursor.getLong(cursor.getColumnIndex("ready_date"));
            long shipDate = cursor.getLong(cursor.getColumnIndex("ship_date"));
            long completeDate = cursor.getLong(cursor.getColumnIndex("complete_date"));
            long cancelDate = cursor.getLong(cursor.getColumnIndex("cancel_date"));
            long updateDate = cursor.getLong(cursor.getColumnIndex("update_date"));
            String invoiceToken = cursor.getString(cursor.getColumnIndex("invoice_token"));
            int syncVal = cursor.getInt(cursor.getColumnIndex("sync"));

            JSONObject customerDetailsJSON = null;
            JSONObject orderDetailsJSON = null;
            try {
                // The same shared try as in getOrderByToken: a parse failure leaves one or both
                // detail objects null, and the Product is still added.
                customerDetailsJSON = new JSONObject(customerDetails);
                orderDetailsJSON = new JSONObject(orderDetails);
            } catch (JSONException ignored) {

            }
            Product order = new Product(token, orderNumber, customerDetailsJSON, orderDetailsJSON, orderState,
                    orderDate, acceptedDate, rejectedDate,readyDate, shipDate,
                    completeDate, cancelDate, updateDate, invoiceToken, syncVal);
            orders.add(order);
            if (cursor.isLast()) {
                break;
            }
        }
        cursor.close();
        return orders;
    }

    /**
     * Changes only invoice_token for that order and raises event 6 when a row matched. sync is
     * left as it was, unlike in updateInvoiceTokenByInvoice.
     */
    public void setInvoiceToken(String orderToken, String invoiceToken) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("invoice_token", invoiceToken);
        int updCount = db.update("order_info", vals, "order_token = ?", new String[]{orderToken});

        if (updCount > 0) {
            HashMap args = new HashMap();
            args.put("token", orderToken);
            notifyListeners(6, args);
        }
    }

    public void updateInvoiceTokenByInvoice(String oldInvoiceToken, String newInvoiceToken) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("invoice_token", newInvoiceToken);
        // Also sets sync to 0 on every row that carried the old invoice token.
        vals.put("sync", Integer.valueOf(0));
        int updCount = db.update("order_info", vals, "invoice_token = ?", new String[]{oldInvoiceToken});

        // Every row with the old token is rewritten, but only the first order token found under
        // the new token gets event 6. For example, if two orders shared the old token, both change
        // and a single event fires.
        if (updCount > 0) {
            Cursor cursor = db.query("order_info", new String[]{"order_token"}, "invoice_token = ?", new String[]{newInvoiceToken}, null, null, null);
            if(cursor.moveToNext()) {
                String token = cursor.getString(cursor.getColumnIndex("order_token"));
                HashMap args = new HashMap();
                args.put("token", token);
                notifyListeners(6, args);
            }
            cursor.close();
        }
    }

    /**
     * Rewrites only sync. It raises no event and ignores the update count, so an unknown token
     * passes silently.
     */
    public void setSyncState(String orderToken, int state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues vals = new ContentValues();
        vals.put("sync", Integer.valueOf(state));
        db.update("order_info", vals, "order_token = ?", new String[]{orderToken});
    }
}
