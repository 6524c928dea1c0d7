/*
 * Keeps a local SQLite table of catalogue items, item_list_info, and converts its rows to
 * LineItem2 objects and back. Writers (saveItems, removeItem, markSynced, updateAccessTime,
 * updateCategory) change rows keyed by item_token. They then notify registered FrameMetadata
 * listeners through notifyListeners, passing a numeric code and a small parameter map. Most
 * readers hide rows whose is_synced is 2 or 3, and they rebuild each item from its plain columns
 * plus the JSON held in p_price. One shared instance from getInstance owns the database helper and
 * the listener list, and the listener methods synchronize on that instance.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import app.util.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.LineItem2;

public class ItemStore {
    /**
     * Created lazily by getInstance and never reset in this class; only the Context from the first
     * call reaches BillDatabaseHelper.
     */
    private static ItemStore instance;
    private BillDatabaseHelper dbHelper;

    /**
     * Holds ListenerEntry objects. Every read and write of the list happens in the synchronized
     * addListener, removeListener and notifyListeners, so all three share the instance lock.
     */
    private ArrayList listeners = new ArrayList();

    private ItemStore(Context c){
         dbHelper = BillDatabaseHelper.getInstance(c);
    }

    /**
     * Upserts one item keyed by item_token by looking the token up first, then updating the found
     * row or inserting a new one. It returns 1 after an update that changed a row, 0 after an
     * insert with a positive row id, and 2 when either write fails. access_time is not among the
     * written columns, so an update keeps the row's last access time.
     */
    private int saveItem(LineItem2 item){
        JSONObject discount = item.getItemDiscount();
        JSONArray tax = item.getTax();
        JSONObject tempDiscount = item.toDiscountTaxJson();


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();

        Cursor c;

        v.put("item_token", item.getToken());
        v.put("item_code", item.getItemCode());
        v.put("item_name", item.getName());
        v.put("item_amount", item.getRate());
        v.put("item_unit", item.getUnit());
        v.put("item_desc", item.getDescription());
        v.put("barcode", item.getBarcode());
        v.put("item_hsn", item.getHsn());
        // Discount and tax are also stored on their own as JSON text. A null object stores SQL
        // NULL rather than text.
        v.put("item_discount", (discount != null)? item.getItemDiscount().toString() : null);
        v.put("item_tax", (tax != null)? item.getTax().toString() : null);
        // Booleans are stored as 1 or 0, and the readers treat only 1 as true.
        v.put("is_service", (item.isService())? 1 : 0);
        v.put("publish", (item.isPublished())? 1 : 0);
        // rate, discount and tax are kept together as JSON in p_price
        v.put("p_price", (tempDiscount != null)? item.toDiscountTaxJson().toString(): null);
        // The sync status is written exactly as the item carries it, so a save can move a row into
        // or out of the states 2 and 3 that the readers hide.
        v.put("is_synced", item.getSyncStatus());
        v.put("category_id", item.getCategoryId());

        // This lookup ignores is_synced, so a row hidden from the readers still counts as existing
        // and is updated rather than duplicated.
        c = db.query("item_list_info", null, "item_token = ?", new String[]{item.getToken()}, null, null, null);

        if(c.moveToFirst()){
            if(AppUtils.debugMode) Log.d("ItemListInfo", "Item is already exist; updating same");

            // A result of 0 changed rows falls through to the failure return of 2.
            if(db.update("item_list_info", v, "item_token = ?", new String[]{item.getToken()}) > 0){
                if(AppUtils.debugMode) Log.d("ItemListInfo", "Item is updated");
                c.close();
                return 1;
            }
            else{
                Log.d("ItemListInfo", "Failed to update item entry");
            }
        }
        else{
            // insert returns -1 on failure, so only a positive row id counts as success.
            long res = db.insert("item_list_info", "null", v);

            if(res > 0){
                if(AppUtils.debugMode) Log.d("ItemListInfo", "Item entry is inserted successfully");
                c.close();
                return 0;
            }
            else {
                Log.e("ItemListInfo", "Failed to insert item entry");
            }

        }

        // Reached only after a failed write; the cursor still has to be closed on this path.
        c.close();
        return 2;

    }

    /**
     * Returns the raw is_synced value for the token, or -1 when no row has it. It does not filter
     * hidden states, so markSynced sees rows in every state.
     */
    private int getSyncStatus(String token){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", new String[]{"is_synced"}, "item_token = ?", new String[]{token}, null, null, null);

        int status = -1;

        if(c.moveToNext()){
            status = c.getInt(c.getColumnIndex("is_synced"));
        }

        c.close();
        return status;
    }

    /**
     * synchronized makes the null check and the creation one step, so concurrent first calls still
     * build a single instance. Contexts passed on later calls are ignored.
     */
    public synchronized static ItemStore getInstance(Context c){
        if(instance == null){
            instance = new ItemStore(c);
        }

        return instance;
    }


    /**
     * Runs under the instance lock. Entries with a Handler get a NotifyTask posted to that
     * Handler's thread, so their callback runs later. Entries without one are called at once on
     * the calling thread while the lock is still held. The same param map object goes to every
     * listener.
     */
    private synchronized void notifyListeners(int status, HashMap param){
        Iterator<ListenerEntry> it = listeners.iterator();

        while(it.hasNext()){
            ListenerEntry entry = it.next();

            if(AppUtils.debugMode) Log.i("ItemListInfo", "Notifying client "+ entry.listener.toString()+" for " + status);

            if(entry.handler != null){
                entry.handler.post(new NotifyTask(entry.listener, status, param));
            }
            else {
                entry.listener.onItemsChanged(status, param);
            }
        }
    }

    /**
     * Pairs a listener with the Handler whose thread should receive its callbacks; a null handler
     * means direct calls.
     */
    private class ListenerEntry {
        FrameMetadata listener;
        Handler handler;

        ListenerEntry(FrameMetadata listener, Handler handler){
            this.listener = listener;
            this.handler = handler;
        }
    }


    /**
     * Carries one callback's arguments to a Handler thread. The listener is captured when the task
     * is built, so a task already posted still calls it after removeListener.
     */
    class NotifyTask implements Runnable {
        final FrameMetadata listener;
        final HashMap params;
        final int code;

        NotifyTask(FrameMetadata l, int code, HashMap p){
            this.code = code;
            this.params = p;
            this.listener = l;
        }

        @Override
        public void run() {
            listener.onItemsChanged(code, params);

        }
    }

    /**
     * Saves each item in order and then sends one notification with code 0, whatever each save
     * returned. The map carries item_token only when exactly one item was saved. For zero or
     * several items the map is empty, so listeners cannot tell which items changed, and an empty
     * list still notifies.
     */
    public void saveItems(ArrayList<LineItem2> items){
        for(LineItem2 item : items)
            saveItem(item);

        HashMap param = new HashMap();

        if(items.size() == 1){
            param.put("item_token", items.get(0).getToken());
        }

        notifyListeners(0, param);
    }

    /**
     * Returns every row outside states 2 and 3, ordered by name case-insensitively, so apple,
     * Banana and cherry come back in that order.
     */
    public ArrayList<LineItem2> getActiveItems(){
        ArrayList<LineItem2> items = new ArrayList<LineItem2>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "is_synced != ? AND is_synced != ?", new String[]{String.valueOf(2), String.valueOf(3)}, null, null, "item_name COLLATE NOCASE ASC");

        while(c.moveToNext()){
            String code = c.getString(c.getColumnIndex("item_code"));
            String name = c.getString(c.getColumnIndex("item_name"));
            Double rate = c.getDouble(c.getColumnIndex("item_amount"));
            int isSynced = c.getInt(c.getColumnIndex("is_synced"));
            String unit = c.getString(c.getColumnIndex("item_unit"));
            String itemDiscount = c.getString(c.getColumnIndex("item_discount"));
            String tax = c.getString(c.getColumnIndex("item_tax"));
            String token = c.getString(c.getColumnIndex("item_token"));
            String desc = c.getString(c.getColumnIndex("item_desc"));
            String hsn = c.getString(c.getColumnIndex("item_hsn"));
            int isService = c.getInt(c.getColumnIndex("is_service"));
            String tempData = c.getString(c.getColumnIndex("p_price"));
            int isPublished = c.getInt(c.getColumnIndex("publish"));
            String barcode = c.getString(c.getColumnIndex("barcode"));
            int categoryId = c.getInt(c.getColumnIndex("category_id"));
            // getRecentItems filters and orders by this column, and updateAccessTime sets it.
            long accessTime = c.getLong(c.getColumnIndex("access_time"));

            double tempRate = 0;
            String tempDiscount = null;
            String tempTax = null;

            boolean publish = isPublished == 1;
            boolean service = (isService == 1);

            // p_price holds a JSON object with rate, discount1 and tax, and a missing or null key
            // keeps the default of 0 or null. Parsing runs in order, so an exception part-way
            // keeps what was already read. For example, if rate is 12.5 but discount1 is not an
            // object, tempRate stays 12.5 while tempDiscount and tempTax stay null.
            try{
                JSONObject discountObj = (tempData != null) ? new JSONObject(tempData) : null;

                if(discountObj != null){
                    tempRate = (discountObj.isNull("rate")) ? 0 : discountObj.getDouble("rate");

                    JSONObject discountJson = (discountObj.isNull("discount1")) ? null : discountObj.getJSONObject("discount1");
                    JSONArray taxJson = (discountObj.isNull("tax")) ? null : discountObj.getJSONArray("tax");
                    tempDiscount = (discountJson != null) ? discountJson.toString() : null;
                    tempTax = (taxJson != null) ? taxJson.toString() : null;
                }

            }
            catch (JSONException ex){}


            // The constructor receives both the standalone item_discount and item_tax columns and
            // the values unpacked from p_price.
            items.add(new LineItem2(code, name, rate, unit, itemDiscount, tax, token, desc, hsn, service, tempRate, tempDiscount, tempTax, publish, barcode, isSynced, categoryId, accessTime));

            // Leaves the loop on the last row, where moveToNext would also end it.
            if(c.isLast())break;
        }

        c.close();

        return items;
    }

    /**
     * Returns rows whose is_synced equals status exactly, including states 2 and 3. The query has
     * no ORDER BY, so the order is whatever SQLite returns.
     */
    public ArrayList<LineItem2> getItemsBySyncStatus(int status){
        ArrayList<LineItem2> items = new ArrayList<LineItem2>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "is_synced = ?", new String[]{String.valueOf(status)}, null, null, null);

        while(c.moveToNext()){
            String code = c.getString(c.getColumnIndex("item_code"));
            String name = c.getString(c.getColumnIndex("item_name"));
            Double rate = c.getDouble(c.getColumnIndex("item_amount"));
            int isSynced = c.getInt(c.getColumnIndex("is_synced"));
            String unit = c.getString(c.getColumnIndex("item_unit"));
            String discount = c.getString(c.getColumnIndex("item_discount"));
            String tax = c.getString(c.getColumnIndex("item_tax"));
            String token = c.getString(c.getColumnIndex("item_token"));
            String desc = c.getString(c.getColumnIndex("item_desc"));
            String hsn = c.getString(c.getColumnIndex("item_hsn"));
            int isService = c.getInt(c.getColumnIndex("is_service"));
            String tempData = c.getString(c.getColumnIndex("p_price"));
            int isPublished = c.getInt(c.getColumnIndex("publish"));
            String barcode = c.getString(c.getColumnIndex("barcode"));
            int categoryId = c.getInt(c.getColumnIndex("category_id"));
            long accessTime = c.getLong(c.getColumnIndex("access_time"));

            double tempRate = 0;
            String tempDiscount = null;
            String tempTax = null;

            boolean publish = isPublished == 1;
            boolean service = (isService == 1);

            try{
                JSONObject discountObj = (tempData != null) ? new JSONObject(tempData) : null;

                if(discountObj != null){
                    tempRate = (discountObj.isNull("rate")) ? 0 : discountObj.getDouble("rate");

                    JSONObject discountJson = (discountObj.isNull("discount1")) ? null : discountObj.getJSONObject("discount1");
                    JSONArray taxJson = (discountObj.isNull("tax")) ? null : discountObj.getJSONArray("tax");
                    tempDiscount = (discountJson != null) ? discountJson.toString() : null;
                    tempTax = (taxJson != null) ? taxJson.toString() : null;
                }

            }
            catch (JSONException ex){}

            items.add(new LineItem2(code, name, rate, unit, discount, tax, token, desc, hsn, service, tempRate, tempDiscount, tempTax, publish, barcode, isSynced, categoryId, accessTime));

            if(c.isLast())break;
        }

        c.close();

        return items;
    }


    /**
     * A sequence of 2 sorts by item_code and any other value sorts by item_name. Both use NOCASE
     * text order, so codes 9, 10 and 100 come back as 10, 100, 9.
     */
    public ArrayList<LineItem2> getItemsSorted(int sequence){
        String column = (sequence == 2)? "item_code" : "item_name";
        ArrayList<LineItem2> items = new ArrayList<LineItem2>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "is_synced != ? AND is_synced != ?", new String[]{String.valueOf(2), String.valueOf(3)}, null, null, column + " COLLATE NOCASE ASC");

        while(c.moveToNext()){
            String code = c.getString(c.getColumnIndex("item_code"));
            String name = c.getString(c.getColumnIndex("item_name"));
            Double rate = c.getDouble(c.getColumnIndex("item_amount"));
            int isSynced = c.getInt(c.getColumnIndex("is_synced"));
            String unit = c.getString(c.getColumnIndex("item_unit"));
            String discount = c.getString(c.getColumnIndex("item_discount"));
            String tax = c.getString(c.getColumnIndex("item_tax"));
            String token = c.getString(c.getColumnIndex("item_token"));
            String desc = c.getString(c.getColumnIndex("item_desc"));
            String hsn = c.getString(c.getColumnIndex("item_hsn"));
            int isService = c.getInt(c.getColumnIndex("is_service"));
            String tempData = c.getString(c.getColumnIndex("p_price"));
            int isPublished = c.getInt(c.getColumnIndex("publish"));
            String barcode = c.getString(c.getColumnIndex("barcode"));
            int categoryId = c.getInt(c.getColumnIndex("category_id"));
            long accessTime = c.getLong(c.getColumnIndex("access_time"));

            double tempRate = 0;
            String tempDiscount = null;
            String tempTax = null;

            boolean publish = isPublished == 1;
            boolean service = (isService == 1);

            try{
                JSONObject discountObj = (tempData != null) ? new JSONObject(tempData) : null;

                if(discountObj != null){
                    tempRate = (discountObj.isNull("rate")) ? 0 : discountObj.getDouble("rate");

                    JSONObject discountJson = (discountObj.isNull("discount1")) ? null : discountObj.getJSONObject("discount1");
                    JSONArray taxJson = (discountObj.isNull("tax")) ? null : discountObj.getJSONArray("tax");
                    tempDiscount = (discountJson != null) ? discountJson.toString() : null;
                    tempTax = (taxJson != null) ? taxJson.toString() : null;
                }

            }
            catch (JSONException ex){}


            items.add(new LineItem2(code, name, rate, unit, discount, tax, token, desc, hsn, service, tempRate, tempDiscount, tempTax, publish, barcode, isSynced, categoryId, accessTime));

            if(c.isLast())break;
        }

        c.close();

        return items;
    }


    /**
     * Returns the visible item with this token, or null when no row has it or its row is in state
     * 2 or 3. Only the first row is read.
     */
    public LineItem2 getItemByToken(String token){
        LineItem2 item = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "is_synced != ? AND item_token = ? AND is_synced != ?", new String[]{String.valueOf(2), token, String.valueOf(3)}, null, null, "item_name COLLATE NOCASE ASC");

        if(c.moveToNext()){
            String code = c.getString(c.getColumnIndex("item_code"));
            String name = c.getString(c.getColumnIndex("item_name"));
            Double rate = c.getDouble(c.getColumnIndex("item_amount"));
            int isSynced = c.getInt(c.getColumnIndex("is_synced"));
            String unit = c.getString(c.getColumnIndex("item_unit"));
            String discount = c.getString(c.getColumnIndex("item_discount"));
            String tax = c.getString(c.getColumnIndex("item_tax"));
            String tempToken = c.getString(c.getColumnIndex("item_token"));
            String desc = c.getString(c.getColumnIndex("item_desc"));
            String hsn = c.getString(c.getColumnIndex("item_hsn"));
            int isService = c.getInt(c.getColumnIndex("is_service"));
            String tempData = c.getString(c.getColumnIndex("p_price"));
            int isPublished = c.getInt(c.getColumnIndex("publish"));
            String barcode = c.getString(c.getColumnIndex("barcode"));
            int categoryId = c.getInt(c.getColumnIndex("category_id"));
            long accessTime = c.getLong(c.getColumnIndex("access_time"));

            double tempRate = 0;
            String tempDiscount = null;
            String tempTax = null;

            boolean publish = isPublished == 1;
            boolean service = (isService == 1);

            try{
                JSONObject discountObj = (tempData != null) ? new JSONObject(tempData) : null;

                if(discountObj != null){
                    tempRate = (discountObj.isNull("rate")) ? 0 : discountObj.getDouble("rate");

                    JSONObject discountJson = (discountObj.isNull("discount1")) ? null : discountObj.getJSONObject("discount1");
                    JSONArray taxJson = (discountObj.isNull("tax")) ? null : discountObj.getJSONArray("tax");
                    tempDiscount = (discountJson != null) ? discountJson.toString() : null;
                    tempTax = (taxJson != null) ? taxJson.toString() : null;
                }

            }
            catch (JSONException ex){}

            item = new LineItem2(code, name, rate, unit, discount, tax, tempToken, desc, hsn, service, tempRate, tempDiscount, tempTax, publish, barcode, isSynced, categoryId, accessTime);
        }

        c.close();

        return item;
    }

    /**
     * Works like getItemByToken but is keyed by barcode. When several visible items share a
     * barcode, the one whose name sorts first case-insensitively is returned.
     */
    public LineItem2 getItemByBarcode(String barcode){
        LineItem2 item = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "is_synced != ? AND barcode = ? AND is_synced != ?", new String[]{String.valueOf(2), barcode, String.valueOf(3)}, null, null, "item_name COLLATE NOCASE ASC");

        if(c.moveToNext()){
            String code = c.getString(c.getColumnIndex("item_code"));
            String name = c.getString(c.getColumnIndex("item_name"));
            Double rate = c.getDouble(c.getColumnIndex("item_amount"));
            int isSynced = c.getInt(c.getColumnIndex("is_synced"));
            String unit = c.getString(c.getColumnIndex("item_unit"));
            String discount = c.getString(c.getColumnIndex("item_discount"));
            String tax = c.getString(c.getColumnIndex("item_tax"));
            String token = c.getString(c.getColumnIndex("item_token"));
            String desc = c.getString(c.getColumnIndex("item_desc"));
            String hsn = c.getString(c.getColumnIndex("item_hsn"));
            int isService = c.getInt(c.getColumnIndex("is_service"));
            String tempData = c.getString(c.getColumnIndex("p_price"));
            int isPublished = c.getInt(c.getColumnIndex("publish"));
            String tempBarcode = c.getString(c.getColumnIndex("barcode"));
            int categoryId = c.getInt(c.getColumnIndex("category_id"));
            long accessTime = c.getLong(c.getColumnIndex("access_time"));

            double tempRate = 0;
            String tempDiscount = null;
            String tempTax = null;

            boolean publish = isPublished == 1;
            boolean service = (isService == 1);

            try{
                JSONObject discountObj = (tempData != null) ? new JSONObject(tempData) : null;

                if(discountObj != null){
                    tempRate = (discountObj.isNull("rate")) ? 0 : discountObj.getDouble("rate");

                    JSONObject discountJson = (discountObj.isNull("discount1")) ? null : discountObj.getJSONObject("discount1");
                    JSONArray taxJson = (discountObj.isNull("tax")) ? null : discountObj.getJSONArray("tax");
                    tempDiscount = (discountJson != null) ? discountJson.toString() : null;
                    tempTax = (taxJson != null) ? taxJson.toString() : null;
                }

            }
            catch (JSONException ex){}

            item = new LineItem2(code, name, rate, unit, discount, tax, token, desc, hsn, service, tempRate, tempDiscount, tempTax, publish, tempBarcode, isSynced, categoryId, accessTime);
        }

        c.close();

        return item;
    }

    /**
     * Matches item_name with =; the NOCASE in the ORDER BY affects only the order of rows, not
     * which rows match. Returns the first visible match or null.
     */
    public LineItem2 getItemByName(String name){
        LineItem2 item = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "item_name = ? AND is_synced != ? AND is_synced != ?", new String[]{name, String.valueOf(2), String.valueOf(3)}, null, null, "item_name COLLATE NOCASE ASC");

        if(c.moveToNext()){
            String code = c.getString(c.getColumnIndex("item_code"));
            String n = c.getString(c.getColumnIndex("item_name"));
            Double rate = c.getDouble(c.getColumnIndex("item_amount"));
            int isSynced = c.getInt(c.getColumnIndex("is_synced"));
            String unit = c.getString(c.getColumnIndex("item_unit"));
            String discount = c.getString(c.getColumnIndex("item_discount"));
            String tax = c.getString(c.getColumnIndex("item_tax"));
            String token = c.getString(c.getColumnIndex("item_token"));
            String desc = c.getString(c.getColumnIndex("item_desc"));
            String hsn = c.getString(c.getColumnIndex("item_hsn"));
            int isService = c.getInt(c.getColumnIndex("is_service"));
            String tempData = c.getString(c.getColumnIndex("p_price"));
            int isPublished = c.getInt(c.getColumnIndex("publish"));
            String barcode = c.getString(c.getColumnIndex("barcode"));
            int categoryId = c.getInt(c.getColumnIndex("category_id"));
            long accessTime = c.getLong(c.getColumnIndex("access_time"));

            double tempRate = 0;
            String tempDiscount = null;
            String tempTax = null;

            boolean publish = isPublished == 1;
            boolean service = (isService == 1);

            try{
                JSONObject discountObj = (tempData != null) ? new JSONObject(tempData) : null;

                if(discountObj != null){
                    tempRate = (discountObj.isNull("rate")) ? 0 : discountObj.getDouble("rate");

                    JSONObject discountJson = (discountObj.isNull("discount1")) ? null : discountObj.getJSONObject("discount1");
                    JSONArray taxJson = (discountObj.isNull("tax")) ? null : discountObj.getJSONArray("tax");
                    tempDiscount = (discountJson != null) ? discountJson.toString() : null;
                    tempTax = (taxJson != null) ? taxJson.toString() : null;
                }

            }
            catch (JSONException ex){}

            item = new LineItem2(code, n, rate, unit, discount, tax, token, desc, hsn, service, tempRate, tempDiscount, tempTax, publish, barcode, isSynced, categoryId, accessTime);
        }

        c.close();
        return item;
    }

    /**
     * Counts visible rows by opening a cursor over all their columns and reading its size.
     */
    public int getItemCount(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "is_synced != ? AND is_synced != ?", new String[]{String.valueOf(2), String.valueOf(3)}, null, null, null);

        int count = c.getCount();

        c.close();
        return count;
    }

    /**
     * Casting item_code to a numeric type makes MAX compare numbers rather than text, so codes 009
     * and 010 yield 10 without leading zeros. When there are no visible rows, or MAX is NULL, the
     * result is the string 0000.
     */
    public String getMaxItemCode(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT MAX(cast(item_code AS SIGNED)) FROM item_list_info WHERE is_synced != ? AND is_synced != ?", new String[]{String.valueOf(2), String.valueOf(3)});

        String maxItemCode = (c.moveToNext() && ! c.isNull(0))? c.getString(0) : "0000";

        c.close();
        return maxItemCode;
    }

    /**
     * Takes up to max of the most recently used visible items (access_time above 0, newest first)
     * and then re-sorts them by name. For max 3 and five used items, the three newest are kept and
     * returned in name order. The size check runs only after an add, so a max of 0 or below never
     * matches and every used item is returned.
     */
    public ArrayList<LineItem2> getRecentItems(int max){
        ArrayList<LineItem2> items = new ArrayList<LineItem2>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "is_synced != ? AND is_synced != ? AND access_time > 0", new String[]{String.valueOf(2), String.valueOf(3)}, null, null, "access_time DESC");

        while(c.moveToNext()){
            String code = c.getString(c.getColumnIndex("item_code"));
            String name = c.getString(c.getColumnIndex("item_name"));
            Double rate = c.getDouble(c.getColumnIndex("item_amount"));
            int isSynced = c.getInt(c.getColumnIndex("is_synced"));
            String unit = c.getString(c.getColumnIndex("item_unit"));
            String discount = c.getString(c.getColumnIndex("item_discount"));
            String tax = c.getString(c.getColumnIndex("item_tax"));
            String token = c.getString(c.getColumnIndex("item_token"));
            String desc = c.getString(c.getColumnIndex("item_desc"));
            String hsn = c.getString(c.getColumnIndex("item_hsn"));
            int isService = c.getInt(c.getColumnIndex("is_service"));
            String tempData = c.getString(c.getColumnIndex("p_price"));
            int isPublished = c.getInt(c.getColumnIndex("publish"));
            String barcode = c.getString(c.getColumnIndex("barcode"));
            int categoryId = c.getInt(c.getColumnIndex("category_id"));
            long accessTime = c.getLong(c.getColumnIndex("access_time"));

            double tempRate = 0;
            String tempDiscount = null;
            String tempTax = null;

            boolean publish = isPublished == 1;
            boolean service = (isService == 1);

            try {
                JSONObject discountObj = (tempData != null) ? new JSONObject(tempData) : null;

                if (discountObj != null) {
                    tempRate = (discountObj.isNull("rate")) ? 0 : discountObj.getDouble("rate");

                    JSONObject discountJson = (discountObj.isNull("discount1")) ? null : discountObj.getJSONObject("discount1");
                    JSONArray taxJson = (discountObj.isNull("tax")) ? null : discountObj.getJSONArray("tax");
                    tempDiscount = (discountJson != null) ? discountJson.toString() : null;
                    tempTax = (taxJson != null) ? taxJson.toString() : null;
                }
            }
            catch (JSONException ex){}


            items.add(new LineItem2(code, name, rate, unit, discount, tax, token, desc, hsn, service, tempRate, tempDiscount, tempTax, publish, barcode, isSynced, categoryId, accessTime));

            if(c.isLast() || items.size() == max)break;
        }

        c.close();

        // String.compareTo is case-sensitive, so Zinc sorts before apple here, unlike the NOCASE
        // order of the other list methods.
        Collections.sort(items, new Comparator<LineItem2>() {
            @Override
            public int compare(LineItem2 lineItem2, LineItem2 t1) {
                return lineItem2.getName().compareTo(t1.getName());
            }
        });

        return items;
    }

    /**
     * Returns true when any other row, in any sync state, already uses the barcode. The row with
     * the given token is excluded, so an item being edited can keep its own barcode.
     */
    public boolean isBarcodeTaken(String barcode, String token){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", new String[]{"barcode"}, "barcode = ? AND item_token != ?", new String[]{barcode, token}, null, null, null);

        boolean taken = c.moveToNext();
        c.close();

        return  taken;
    }

    /**
     * Groups visible rows by item_code and returns each code that appears more than once, one
     * entry per code. For example, codes 001, 002, 002 and 002 give a single 002.
     */
    public ArrayList<String> getDuplicateItemCodes(){
        ArrayList<String> duplicateValues = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT item_code FROM item_list_info WHERE is_synced != ? AND is_synced != ?  GROUP BY item_code HAVING COUNT(*) > 1", new String[]{String.valueOf(2), String.valueOf(3)});

        while(c.moveToNext()){
            duplicateValues.add(c.getString(c.getColumnIndex("item_code")));
        }
        c.close();

        return duplicateValues;
    }

    /**
     * Counts only visible rows, so a token in state 2 or 3 reports false even though saveItem
     * would update that row rather than insert.
     */
    public boolean hasItemToken(String token){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "item_token = ? AND is_synced != ? AND is_synced != ?", new String[]{token, String.valueOf(2), String.valueOf(3)}, null, null, null);

        boolean exist = c.moveToNext();
        c.close();

        return exist;
    }

    /**
     * Uses the same visibility rule as hasItemToken, matched by exact name with =.
     */
    public boolean hasItemName(String name){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("item_list_info", null, "item_name = ? AND is_synced != ? AND is_synced != ?", new String[]{name, String.valueOf(2), String.valueOf(3)}, null, null, null);

        boolean exist = c.moveToNext();
        c.close();

        return exist;
    }

    /**
     * Registers a listener once, compared by identity. If it is already present, the existing
     * entry and its Handler are kept unchanged.
     */
    public synchronized void addListener(FrameMetadata listener, Handler handler){
        boolean isAdded = false;
        for(Object obj : listeners){
            ListenerEntry l = (ListenerEntry) obj;
            if(l.listener == listener){
                isAdded = true;
            }
        }

        if(!isAdded)listeners.add(new ListenerEntry(listener, handler));
    }

    /**
     * Deletes the row for the token whatever its sync state. Listeners hear code 5 with the token
     * only when a row was deleted and trigger is true. A token with no row returns false without
     * notifying.
     */
    public boolean removeItem(String token, boolean trigger){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int res = db.delete("item_list_info", "item_token = ?", new String[]{token});

        if(res > 0) {
            if (AppUtils.debugMode) Log.d("ItemListInfo", "Removed item from local database");

            if (trigger) {
                HashMap<String, String> param = new HashMap<>();
                param.put("item_token", token);

                notifyListeners(5, param);
            }

            return true;
        }
        else
            Log.d("ItemListInfo", "Failed to remove item from local database");

        return false;
    }

    /**
     * Rewrites the codes of visible items to the sequence 001, 002 and so on, in the order the
     * query returns rows, since it has no ORDER BY. Codes are at least three digits wide, so the
     * 1000th item gets 1000. Only rows whose code differs are written, and those rows also get
     * is_synced 0. No listener is notified.
     */
    public void renumberItemCodes(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("item_list_info", new String[]{"item_token", "item_code"}, "is_synced != ? AND is_synced != ?", new String[]{String.valueOf(2), String.valueOf(3)}, null, null, null);
        int counter = 1;

        while(c.moveToNext()){
            String token = c.getString(c.getColumnIndex("item_token"));
            String code = c.getString(c.getColumnIndex("item_code"));

            // counter advances for every visible row, including rows left unchanged, so the
            // numbering has no gaps.
            String counterStr = String.format(Locale.US, "%03d", counter++);

            if(! counterStr.equals(code)){
                ContentValues entry = new ContentValues();
                entry.put("item_code", counterStr);
                entry.put("is_synced", 0);

                db.update("item_list_info", entry, "item_token = ?", new String[]{token});
            }

            if(c.isLast())break;
        }

        c.close();
    }

    /**
     * Sets is_synced for the token, and on success notifies code 5 with the token. Returns false
     * when no row matched.
     */
    public boolean markSynced(String token, int syncStatus){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();

        // an item in status 0 that is marked with status 2 is stored with status 3 instead
        if(syncStatus == 2) {
            // getSyncStatus returns -1 for an unknown token. That case skips the redirect, and the
            // update below then finds no row.
            int status = getSyncStatus(token);

            if (status == 0) {
                // The recursive call passes 3, so it cannot re-enter this branch. Its result and
                // its notification stand for this call.
                return markSynced(token, 3);
            }
        }

        v.put("is_synced", syncStatus);

        if(db.update("item_list_info", v, "item_token = ?", new String[]{token}) > 0){
            if(AppUtils.debugMode) Log.d("ItemListInfo", "item is marked as synced");

            HashMap param = new HashMap();

            param.put("item_token", token);

            notifyListeners(5, param);

            return true;
        }

        return false;
    }


    /**
     * Callback for item changes. status is the writer's code: 0 for a save, 4 for a category
     * change, 5 for a removal or sync change, and 6 for an access-time update. param may be empty.
     */
    public interface FrameMetadata{
        void onItemsChanged(int status, HashMap param);
    }

    /**
     * Removes every entry for this listener, compared by identity.
     */
    public synchronized void removeListener(FrameMetadata listener){
        for(Iterator<ListenerEntry> iterator = listeners.iterator(); iterator.hasNext();){
            ListenerEntry entry = iterator.next();
            if(entry.listener == listener){
                iterator.remove();
            }
        }
    }

    /**
     * Stamps the row with the current wall-clock time in milliseconds, which getRecentItems orders
     * by. On success, listeners get code 6 with an empty map, so they cannot tell which item
     * changed.
     */
    public void updateAccessTime(String token){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("access_time", System.currentTimeMillis());

        if(db.update("item_list_info", v, "item_token = ?", new String[]{token}) > 0){
            if(AppUtils.debugMode) Log.d("ItemListInfo", "item access time is updated");

            HashMap param = new HashMap();

            notifyListeners(6, param);
        }
    }

    /**
     * Sets the category and is_synced 4 in one update. On success, listeners get code 4 with the
     * new category id as a string; the token is not included.
     */
    public void updateCategory(String token, int categoryId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("category_id", categoryId);
        v.put("is_synced", 4);

        if(db.update("item_list_info", v, "item_token = ?", new String[]{token}) > 0){
            if(AppUtils.debugMode) Log.d("ItemListInfo", "item category is updated");

            HashMap param = new HashMap();

            param.put("category_id", String.valueOf(categoryId));

            notifyListeners(4, param);
        }
    }
}
