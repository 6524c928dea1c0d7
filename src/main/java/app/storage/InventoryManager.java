/*
 * Stores inventory movements in the inventory_info table and derives stock figures from their
 * signed quantities: positive ones are stock coming in and negative ones are stock going out.
 * saveAll, the two delete methods and updateSyncStatus change rows and then call notifyListeners,
 * which calls each registered InventoryListener either through its own Handler or directly on the
 * calling thread. The read methods list or sum a product's rows, most of them skipping rows whose
 * syncstatus is 2 or more. computeStockSummary runs a first in, first out pass over those rows to
 * get amounts and profit. setEnabled(false) drops notifications until setEnabled(true), which
 * sends a single one.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Invoice;
import app.model.Payment;
import app.model.StockBalance;
import app.util.AppUtils;

public class InventoryManager
{
	private BillDatabaseHelper dbHelper;
    private static InventoryManager instance;
    private Context context;
    /**
     * Holds ListenerEntry objects; after construction it is read and changed only inside the
     * synchronized methods addListener, removeListener and notifyListeners.
     */
    private ArrayList listeners;
    
    /**
     * When false, notifyListeners returns at once and nothing is queued, so no missed notice is
     * replayed later; the only catch-up is the single notice that setEnabled(true) sends.
     */
    private boolean enabled = true;

    /**
     * Pairs a listener with the Handler its callback is posted to. A null handler means a direct
     * call on whatever thread made the change.
     */
    private class ListenerEntry
    {
        InventoryListener listener;
        Handler handler;

        ListenerEntry(InventoryListener inventoryListener, Handler handler)
        {
            listener = inventoryListener;
            this.handler = handler;
        }
    }
    
    /**
     * Carries one callback to a Handler; type, data and listener are fixed when the task is built,
     * before it is posted.
     */
    private class NotifyTask implements Runnable
    {
        final int type;
        final HashMap data;
        final InventoryListener listener;

        NotifyTask(InventoryListener inventoryListener, int i, HashMap hashmap)
        {
            type = i;
            data = hashmap;
            listener = inventoryListener;
        }

        public void run()
        {
            listener.onInventoryChanged(type, data);
        }
    }

    /**
     * Every notice sent from this class has type 1 and null params.
     */
    public static interface InventoryListener
    {
        public abstract void onInventoryChanged(int type, HashMap params);
    }
    
    private InventoryManager(Context context1)
    {
        listeners = new ArrayList();
        dbHelper = BillDatabaseHelper.getInstance(context1.getApplicationContext());
        context = context1;
    }

    /**
     * Synchronized so two threads making their first call cannot create two instances. The context
     * from the first call is kept as given; the helper gets its application context.
     */
    public static synchronized InventoryManager getInstance(Context context1)
    {
        if (instance == null)
        {
            instance = new InventoryManager(context1);
        }
        return instance;
    }

    /**
     * Writes one row and reports whether it was written. With a generator ID, the row with that
     * generatorid is updated, or a new row is inserted. Without one, a bill token and a product
     * token are both required and a row is always inserted. With neither, nothing is written and
     * false is returned.
     */
    private boolean saveInventory(Invoice invoice)
    {
        SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();
		
		Cursor cursor = null;
        
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("inventorytoken", invoice.getInventoryToken());
        contentvalues.put("producttoken", invoice.getProductToken());
        contentvalues.put("generatorid", invoice.getGeneratorId());
        contentvalues.put("type", invoice.getType());
        contentvalues.put("quantity", invoice.getQuantity());
        contentvalues.put("price", invoice.getPriceJson());
        contentvalues.put("description", invoice.getDescription());
        contentvalues.put("syncstatus", invoice.getSyncStatus());
        contentvalues.put("billtoken", invoice.getBillToken());
        contentvalues.put("inventorydate", invoice.getInventoryDate());
        contentvalues.put("batchnumber", invoice.getBatchNumber());
        contentvalues.put("expiry", invoice.getExpiry());
        contentvalues.put("hashid", invoice.getHashId());
        
        // Generator ID is available: update the existing row or insert a new one
        if(invoice.getGeneratorId() != null)
        {
        	cursor = sqliteDb.query("inventory_info", 
                    null, 
                    "generatorid = ?", 
                    new String[]{invoice.getGeneratorId()}, null, null, null);

	        if (cursor.moveToNext())
	        {
	            if(AppUtils.debugMode) Log.d("InventoryInfo", "Inventory item is already exist; updating same");
	
	            // The update reuses the full set of values, so every column, generatorid included,
	            // is rewritten from the invoice.
	            int res = sqliteDb.update("inventory_info", contentvalues, "generatorid = ?", new String[] {invoice.getGeneratorId()});
	
	            if (res > 0) {
	                if(AppUtils.debugMode) Log.d("InventoryInfo", "Inventory item is updated successfully");
	                cursor.close();
	                return true;
	            }
	            else {
	                if(AppUtils.debugMode) Log.d("InventoryInfo", "Unable to update inventory item");
	                cursor.close();
	                return false;
	            }
	        }
	        else
	        {
	        	cursor.close();
	
	            long res = sqliteDb.insert("inventory_info", "null", contentvalues);
	            // insert returns the new row id or -1 on error, and only an id above 0 counts as
	            // success here.
	            if (res > 0)
	            {
	                if(AppUtils.debugMode) Log.d("InventoryInfo", "Inventory item is inserted successfully");
	                return true;
	            }
	            else
	            {
	                if(AppUtils.debugMode) Log.d("InventoryInfo", "Unable to insert inventory item");
	            }
	        }
        }
        else if(invoice.getBillToken() != null && invoice.getProductToken() != null)
        {
        	// A null hashid cannot be matched with = in SQL, so the IS NULL form and a
        	// one-argument list are chosen for it.
        	cursor = sqliteDb.query("inventory_info", 
                    null, 
                    invoice.getHashId() != null ? "billtoken = ? AND hashid = ?" : "billtoken = ? AND hashid IS NULL", 
                    invoice.getHashId() != null ? new String[]{invoice.getBillToken(), invoice.getHashId()} : new String[]{invoice.getBillToken()}, null, null, null);
        	
        	// A matching row is only logged; the insert below still runs, so the same bill and
        	// hash pair can end up in a second row.
        	if (cursor.moveToNext())
	        {
	            if(AppUtils.debugMode) Log.d("InventoryInfo", "Inventory item is already exist; please check the error");
	        }
        	
        	cursor.close();
        	
        	long res = sqliteDb.insert("inventory_info", "null", contentvalues);
            if (res > 0)
            {
                if(AppUtils.debugMode) Log.d("InventoryInfo", "Inventory item is inserted successfully");
                return true;
            }
            else
            {
                if(AppUtils.debugMode) Log.d("InventoryInfo", "Unable to insert inventory item");
            }
        }

        return false;
    }
    
    /**
     * Zeroes hour, minute and second so dates compare by day. A time of 14:35:20 becomes 00:00:00
     * of the same day, in the default time zone of Calendar.getInstance().
     */
    private Date stripTime(Date indate)
    {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(indate);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	return cal.getTime();
    }

    /**
     * Synchronized with addListener and removeListener, so the list cannot change during
     * iteration. The same description map goes to every listener. Posted calls run later on each
     * handler's thread, while direct calls finish before this returns.
     */
    private synchronized void notifyListeners(int type, HashMap description)
    {
    	if(!enabled) return;

        final Iterator it = listeners.iterator();

        while (it.hasNext())
        {
            final ListenerEntry entry = (ListenerEntry)it.next();
            if (AppUtils.debugMode)
            {
                Log.i("InventoryInfo", "Notifying client " + entry.listener.toString() + " for " + type);
            }
            if (entry.handler != null)
            {
                entry.handler.post(new NotifyTask(entry.listener, type, description));
            } else
            {
                entry.listener.onInventoryChanged(type, description);
            }
        }
    }

    // Save all inventory items to the database
    public boolean saveAll(ArrayList<Invoice> invoices)
    {
    	Invoice invoice = null;

        // Each result of saveInventory is ignored and true is returned in every case. Listeners
        // get one notice for the whole batch, and none for an empty list.
        for(int i = 0; i < invoices.size(); i++) {
            invoice = invoices.get(i);

            saveInventory(invoice);
        }

        if(invoices.size() > 0) {
            notifyListeners(1, null);
        }
        
        return true;
    }

    /**
     * Listeners are told only when at least one row was deleted; an unknown token changes nothing
     * and sends no notice.
     */
    public void deleteByInventoryToken(String invToken)
    {
        SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();

        int numDel = sqliteDb.delete(
                "inventory_info",
                "inventorytoken = ?", new String[]{invToken});

        if(numDel > 0) {
            notifyListeners(1, null);
        }
    }

    /**
     * Rows matching either token are deleted in one statement, with one notice covering both.
     */
    public void deleteByBillToken(String billToken, String oldToken)
    {
        SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();

        int numDel = sqliteDb.delete(
                "inventory_info",
                "billtoken = ? OR billtoken = ?", new String[]{billToken, oldToken});

        if(numDel > 0) {
        	notifyListeners(1, null);
        }
    }

    // Get the average price of the given product token and return the average price of it
    public double getAveragePrice(String productToken)
    {
        SQLiteDatabase sqliteDb = dbHelper.getReadableDatabase();
        double avgPrice = 0;

        // Averages the rate field of each row's price JSON over all returned rows. The mean is per
        // row, not weighted by quantity, and outgoing rows count too. A price that does not parse
        // adds nothing to the sum but still counts in the divisor, so rates 4 and 6 plus one
        // unreadable price give 10 / 3. No rows gives 0.
        Cursor cursor = sqliteDb.rawQuery("SELECT price FROM inventory_info WHERE producttoken" + " = ? AND syncstatus < 2", new String[]{productToken});
        
        while(cursor.moveToNext())
        {
            String rate = cursor.getString(cursor.getColumnIndex("price"));
            try
            {
                JSONObject obj = new JSONObject(rate);
                avgPrice = avgPrice + obj.getDouble("rate");
            }
            catch(JSONException jsonex)
            {
                
            }
        }
        
        if(cursor.getCount() > 0) avgPrice = avgPrice/cursor.getCount();

        cursor.close();
        
        return avgPrice;
    }

    // Get the different batches of a product, grouped by hash ID.
    public ArrayList getBatches(String productToken)
    {
        SQLiteDatabase sqliteDb = dbHelper.getReadableDatabase();
        String batchName = null;
        String expiry = null;
        String hashID = null;
        double qty = 0;

        ArrayList batches = new ArrayList();

        // Returns one result row per distinct hashid, with rows of NULL hashid grouped together.
        // QTY is the signed sum, so +10 and -4 in one batch give 6. batchnumber and expiry are not
        // aggregated and come from one row of the group. Each group becomes a Payment of batch
        // name, quantity, expiry and hash ID.
        Cursor cursor = sqliteDb.rawQuery("SELECT hashid, expiry, batchnumber, SUM(quantity) AS QTY FROM inventory_info " +
        										   "WHERE producttoken = ? AND syncstatus < 2 GROUP BY hashid ORDER BY inventorydate DESC", new String[]{productToken});


        while(cursor.moveToNext())
        {
            batchName = cursor.getString(cursor.getColumnIndex("batchnumber"));
            qty = cursor.getDouble(cursor.getColumnIndex("QTY"));
            expiry = cursor.getString(cursor.getColumnIndex("expiry"));
            hashID = cursor.getString(cursor.getColumnIndex("hashid"));

            batches.add(new Payment(batchName, qty, expiry, hashID));
        }

        cursor.close();

        return batches;
    }

    // Get all inventory items based on the sync status
    public ArrayList<Invoice> getItemsBySyncStatus(int syncStatus)
    {
        SQLiteDatabase sqliteDb = dbHelper.getReadableDatabase();

        ArrayList items = new ArrayList();

        // Matches syncstatus exactly, so values of 2 and above are returned here although the
        // other reads skip them. Rows are sorted by inventorydate ascending, oldest first.
        Cursor cursor = sqliteDb.query("inventory_info", 
        		null, 
        		"syncstatus = ?", 
        		new String[]{String.valueOf(syncStatus)}, 
        		null, 
        		null, 
        		"inventorydate");


        while(cursor.moveToNext())
        {
            // Object got from cursor not null
            String invToken = null, gstToken = null, genID = null, invType = null, invPrice = null, invDesc = null;
            String localTime = null;
            double qty = 0;
            int syncStatusTemp = 0;
            String billToken = null;
            String batchName = null;
            String expiry = null;
            String hashID = null;

            // Each column is read only when it is not NULL, so missing text stays null and missing
            // numbers stay 0.
            if(!cursor.isNull(cursor.getColumnIndex("inventorytoken")))
                invToken = cursor.getString(cursor.getColumnIndex("inventorytoken"));
            if(!cursor.isNull(cursor.getColumnIndex("producttoken")))
                gstToken = cursor.getString(cursor.getColumnIndex("producttoken"));
            if(!cursor.isNull(cursor.getColumnIndex("generatorid")))
                genID = cursor.getString(cursor.getColumnIndex("generatorid"));
            if(!cursor.isNull(cursor.getColumnIndex("type")))
                invType = cursor.getString(cursor.getColumnIndex("type"));
            if(!cursor.isNull(cursor.getColumnIndex("quantity")))
                qty = cursor.getDouble(cursor.getColumnIndex("quantity"));
            if(!cursor.isNull(cursor.getColumnIndex("price")))
                invPrice = cursor.getString(cursor.getColumnIndex("price"));
            if(!cursor.isNull(cursor.getColumnIndex("description")))
                invDesc = cursor.getString(cursor.getColumnIndex("description"));
            if(!cursor.isNull(cursor.getColumnIndex("syncstatus")))
                syncStatusTemp = cursor.getInt(cursor.getColumnIndex("syncstatus"));
            if(!cursor.isNull(cursor.getColumnIndex("billtoken")))
                billToken = cursor.getString(cursor.getColumnIndex("billtoken"));
            if(!cursor.isNull(cursor.getColumnIndex("inventorydate")))
                localTime = cursor.getString(cursor.getColumnIndex("inventorydate"));
            if(!cursor.isNull(cursor.getColumnIndex("batchnumber")))   batchName = cursor.getString(cursor.getColumnIndex("batchnumber"));
            if(!cursor.isNull(cursor.getColumnIndex("expiry")))   expiry = cursor.getString(cursor.getColumnIndex("expiry"));
            if(!cursor.isNull(cursor.getColumnIndex("hashid")))   hashID = cursor.getString(cursor.getColumnIndex("hashid"));

            items.add(new Invoice(invToken, gstToken, genID, invType, qty, invPrice, invDesc, syncStatusTemp, billToken, localTime, batchName, expiry, hashID));

            if(cursor.isLast()) break;
        }

        cursor.close();

        return items;

    }

    /**
     * Returns one product's rows with syncstatus below 2, newest first. from and to are optional
     * inclusive bounds, each turned into a GMT timestamp by AppUtils.toGmtTimestamp and compared
     * with inventorydate. A null bound leaves that side open; computeStockSummary passes both as
     * null to get the whole history.
     */
    public ArrayList getItemsByProductAndDate(String ProductToken, String from, String to)
    {
        SQLiteDatabase sqliteDb = dbHelper.getReadableDatabase();

        ArrayList items = new ArrayList();

        String wherePredicate = "producttoken = ? AND syncstatus < 2";
        if(from != null) wherePredicate = wherePredicate.concat(" AND inventorydate >= '" + AppUtils.toGmtTimestamp(from) + "'");
        if(to != null) wherePredicate = wherePredicate.concat(" AND inventorydate <= '" + AppUtils.toGmtTimestamp(to) + "'");

        Cursor cursor = sqliteDb.query("inventory_info", null, wherePredicate, new String[]{String.valueOf(ProductToken)}, null, null, "inventorydate DESC");

        while(cursor.moveToNext())
        {
            // Object got from cursor not null
            String invToken = null, gstToken = null, genID = null, invType = null, invPrice = null, invDesc = null;
            String localTime = null;
            double qty = 0;
            int syncStatus = 0;
            String billToken = null;
            String batchName = null;
            String expiry = null;
            String hashID = null;

            if(!cursor.isNull(cursor.getColumnIndex("inventorytoken")))
                invToken = cursor.getString(cursor.getColumnIndex("inventorytoken"));
            if(!cursor.isNull(cursor.getColumnIndex("producttoken")))
                gstToken = cursor.getString(cursor.getColumnIndex("producttoken"));
            if(!cursor.isNull(cursor.getColumnIndex("generatorid")))
                genID = cursor.getString(cursor.getColumnIndex("generatorid"));
            if(!cursor.isNull(cursor.getColumnIndex("type")))
                invType = cursor.getString(cursor.getColumnIndex("type"));
            if(!cursor.isNull(cursor.getColumnIndex("quantity")))
                qty = cursor.getDouble(cursor.getColumnIndex("quantity"));
            if(!cursor.isNull(cursor.getColumnIndex("price")))
                invPrice = cursor.getString(cursor.getColumnIndex("price"));
            if(!cursor.isNull(cursor.getColumnIndex("description")))
                invDesc = cursor.getString(cursor.getColumnIndex("description"));
            if(!cursor.isNull(cursor.getColumnIndex("syncstatus")))
                syncStatus = cursor.getInt(cursor.getColumnIndex("syncstatus"));
            if(!cursor.isNull(cursor.getColumnIndex("billtoken")))
                billToken = cursor.getString(cursor.getColumnIndex("billtoken"));
            if(!cursor.isNull(cursor.getColumnIndex("inventorydate")))
                localTime = cursor.getString(cursor.getColumnIndex("inventorydate"));
            if(!cursor.isNull(cursor.getColumnIndex("batchnumber")))   batchName = cursor.getString(cursor.getColumnIndex("batchnumber"));
            if(!cursor.isNull(cursor.getColumnIndex("expiry")))   expiry = cursor.getString(cursor.getColumnIndex("expiry"));
            if(!cursor.isNull(cursor.getColumnIndex("hashid")))   hashID = cursor.getString(cursor.getColumnIndex("hashid"));

            items.add(new Invoice(invToken, gstToken, genID, invType, qty, invPrice, invDesc, syncStatus, billToken, localTime, batchName, expiry, hashID));

            if(cursor.isLast()) break;
        }

        cursor.close();

        return items;
    }

    /**
     * Returns null for a null productToken. Otherwise it loads the whole history oldest first and
     * adds up the in-range incoming and outgoing quantities and amounts. It then matches each
     * outgoing item against the incoming ones in order to get profit, and values what is left of
     * the incoming items. If fromDate or toDate is null, every item counts as in range.
     */
    public StockBalance computeStockSummary(String productToken, Date fromDate, Date toDate)
    {
        if(productToken != null)
        {
            ArrayList<Invoice> temps = getItemsByProductAndDate(productToken, null, null);
            // That list is newest first; first in, first out needs the oldest first.
            Collections.reverse(temps);
            ArrayList<Invoice> neg = new ArrayList();
            ArrayList<Invoice> pos = new ArrayList();

            // Split the items into incoming and outgoing ones; sum up quantities and amounts in the given range of dates
            double incomingQty = 0;
            double outgoingQty = 0;
            double closingQty = 0;
            double incomingAmount = 0;
            double outgoingAmount = 0;
            double profit = 0;
            double openingQty = 0;
            double openingAmount = 0;

            for(Invoice temp: temps)
            {
                // A positive getQuantity is incoming stock and a negative one is outgoing; zero is
                // skipped entirely. Amounts are computeTotal() times the absolute quantity, so -3
                // at 4.0 adds 3 to outgoingQty and 12 to outgoingAmount.
                double qty = temp.getQuantity();
                double price = temp.computeTotal();
                Date stamp = AppUtils.parseDate(AppUtils.toLocalTimestamp(temp.getInventoryDate()));
                stamp = stripTime(stamp);

                // sameDate is true when the stripped day falls within fromDate to toDate
                // inclusive, or when either bound is null.
                boolean sameDate = true;
                if(fromDate != null && toDate != null)
                {
                    if((stamp.compareTo(fromDate) < 0) || (stamp.compareTo(toDate) > 0)) sameDate = false;
                }

                if(qty > 0)
                {
                    if(sameDate)
                    {
                        incomingQty = incomingQty + Math.abs(qty);
                        incomingAmount = incomingAmount + (price*Math.abs(qty));
                    }
                    pos.add(temp);
                }
                else if(qty < 0)
                {
                    if(sameDate)
                    {
                        outgoingQty = outgoingQty + Math.abs(qty);
                        outgoingAmount = outgoingAmount + (price*Math.abs(qty));
                    }
                    neg.add(temp);
                }
            }

            // Compute profit by FIFO Accounting
            for(Invoice item_neg: neg)
            {
                // Each outgoing quantity is drawn from incoming items, oldest first. The reduced
                // quantities are kept on the loaded items, so consumption carries over to later
                // outgoing items.
                double qty_neg = Math.abs(item_neg.getQuantity());
                Date stamp = AppUtils.parseDate(AppUtils.toLocalTimestamp(item_neg.getInventoryDate()));
                stamp = stripTime(stamp);

                boolean sameDate = true;
                if(fromDate != null && toDate != null)
                {
                    if((stamp.compareTo(fromDate) < 0) || (stamp.compareTo(toDate) > 0)) sameDate = false;
                }

                // Worked case: incoming +5 at 2.0 then +5 at 3.0, and one in-range outgoing -7 at
                // 4.0. The first incoming item is smaller, so profit gains (4.0 - 2.0) * 5 = 10,
                // qty_neg drops to 2 and that item goes to 0. The second covers the rest: profit
                // gains (4.0 - 3.0) * 2 = 2 and it keeps 3. Profit ends at 12. Only the loaded
                // objects change; this method makes no database write.
                for(Invoice item_pos: pos)
                {
                    // Get the quantity
                    double temp1 = Math.abs(item_pos.getQuantity());

                    // Used-up incoming items are passed over, so each later outgoing item starts
                    // at the oldest stock still left.
                    if(temp1 == 0) continue;

                    // When this incoming item covers the rest, it is reduced and the search stops.
                    // Otherwise it is used up and qty_neg carries the shortfall to the next one.
                    // If every incoming item runs out first, the leftover qty_neg adds nothing.
                    if(qty_neg <= temp1)
                    {
                        if(sameDate)
                        {
                            profit += (item_neg.computeTotal() - item_pos.computeTotal())*qty_neg;
                        }
                        else
                        {
                            // This entry happened before
                            if(stamp.compareTo(fromDate) < 0)
                            {
                                // Reached only when sameDate is false, which needs both dates set,
                                // so fromDate is not null here. Each such case overwrites the
                                // previous values, so the two fields end up with the remainder,
                                // and its amount, from the last outgoing item before fromDate that
                                // finished inside an incoming item.
                                openingQty = temp1 - qty_neg;
                                openingAmount = item_pos.computeTotal() * Math.abs(temp1 - qty_neg);
                            }
                        }

                        // Subtract this item from the current item
                        item_pos.setQuantity(temp1 - qty_neg);
                        // No more value to go further
                        break;
                    }
                    else
                    {
                        // Total items in this iteration will be neutralized and go to the next transaction even
                        // Increase the profit
                        if(sameDate)
                        {
                            profit += (item_neg.computeTotal() - item_pos.computeTotal())*temp1;
                        }

                        // Subtract the remaining items to sold quantity
                        qty_neg = qty_neg - temp1;
                        // This incoming item is used up
                        item_pos.setQuantity(0);

                        // Go to the next item in pos array
                    }
                }
            }

            // Adds remaining quantity times computeTotal(), so closingQty holds an amount; after
            // the worked case above it is 3 * 3.0 = 9. Outgoing items do not enter it.
            for(Invoice item_pos: pos)
            {
                // Get the quantity
                double temp1 = Math.abs(item_pos.getQuantity());
                closingQty = closingQty + (Math.abs(temp1)*item_pos.computeTotal());
            }

            return new StockBalance(outgoingAmount, incomingAmount, incomingQty, outgoingQty, closingQty, profit, openingQty, openingAmount);
        }
        return null;
    }

    /**
     * Net balance over all of a product's rows with syncstatus below 2: signed quantities are
     * added, so +10, -3 and +2 give 9. NULL quantities are skipped.
     */
    public double getTotalQuantity(String productToken)
    {
        SQLiteDatabase sqliteDb = dbHelper.getReadableDatabase();
        double qty = 0;

        Cursor cursor = sqliteDb.query("inventory_info", null, "producttoken = ? AND syncstatus < 2", new String[]{productToken}, null, null, null);

        while(cursor.moveToNext())
        {
            if(!cursor.isNull(cursor.getColumnIndex("quantity")))   qty = qty + cursor.getDouble(cursor.getColumnIndex("quantity"));

            if(cursor.isLast()) break;
        }

        cursor.close();
        return qty;
    }

    // Get quantity balance based on a hash ID
    public double getQuantityByHash(String productToken, String hashNumer)
    {
        SQLiteDatabase sqliteDb = dbHelper.getReadableDatabase();
        double qty = 0;

        // Same net sum as getTotalQuantity, limited to rows of one hashid, so rows whose hashid is
        // NULL are never counted here.
        Cursor cursor = sqliteDb.query("inventory_info", null, "producttoken = ? AND hashid = ? AND syncstatus < 2", new String[]{productToken, hashNumer}, null, null, null);

        while(cursor.moveToNext())
        {
            if(!cursor.isNull(cursor.getColumnIndex("quantity")))   qty = qty + cursor.getDouble(cursor.getColumnIndex("quantity"));

            if(cursor.isLast()) break;
        }

        cursor.close();
        return qty;
    }

    /**
     * Net quantity of one batch, leaving out the rows of billToken. The IS NULL test is needed
     * because billtoken != ? is not true for NULL, so rows with no bill token would otherwise drop
     * out. Rows of +10 with no bill, -2 under bill A and -3 under bill B give 7 when billToken is
     * A.
     */
    public double getQuantityExcludingBill(String productToken, String billToken, String hashNumer)
    {
        SQLiteDatabase sqliteDb = dbHelper.getReadableDatabase();
        double qty = 0;

        Cursor cursor = sqliteDb.query("inventory_info", null, "producttoken = ? AND (billtoken != ? OR billtoken IS NULL) AND hashid = ? AND syncstatus < 2", new String[]{productToken, billToken, hashNumer}, null, null, null);

        while(cursor.moveToNext())
        {
            if(!cursor.isNull(cursor.getColumnIndex("quantity")))   qty = qty + cursor.getDouble(cursor.getColumnIndex("quantity"));

            if(cursor.isLast()) break;
        }

        cursor.close();
        return qty;
    }

    /**
     * Adds an entry only if this exact listener object is not registered yet, checked by identity
     * across the whole list. A repeat call keeps the first Handler and ignores the new one.
     */
    public synchronized void addListener(InventoryListener inventoryListener, Handler handler)
    {
        boolean flag = false;
        Iterator iterator = listeners.iterator();

        do
        {
            if(!iterator.hasNext())
            {
                if(flag == false)
                {
                    listeners.add(new ListenerEntry((InventoryListener)inventoryListener, handler));
                }
                return;
            }
            if(((ListenerEntry)iterator.next()).listener != inventoryListener)
            {
                continue;
            }
            flag = true;
        } while(true);
    }

    /**
     * Removes every entry holding this listener object, compared by identity. A listener that is
     * not registered changes nothing.
     */
    public synchronized void removeListener(InventoryListener inventoryListener)
    {
        ListenerEntry entry;
        Iterator iterator = listeners.iterator();

        do
        {
            if(!iterator.hasNext())
            {
                break;
            }
            entry = (ListenerEntry)iterator.next();
            if(entry.listener == inventoryListener)
            {
                iterator.remove();
            }
        } while(true);
    }

    /**
     * Moves every row from oldBill to newBill and returns true when at least one row changed.
     * Listeners are not told.
     */
    public boolean updateBillToken(String oldBill, String newBill)
    {
        SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("billtoken", newBill);

        int result = sqliteDb.update("inventory_info", values, "billtoken = ?", new String[]{oldBill});

        if(result > 0)
        {
            if(AppUtils.debugMode)
            {
                Log.d("InventoryInfo", "Successfully updated inventory token");
            }

            return true;
        }

        return false;
    }

    /**
     * Sets the new token on the rows with generatorid genId and returns true when at least one
     * changed. No notice is sent.
     */
    public boolean updateInventoryToken(String genId, String newToken)
    {
        SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("inventorytoken", newToken);

        int result = sqliteDb.update("inventory_info", values, "generatorid = ?", new String[]{genId});

        if(result > 0)
        {
            if(AppUtils.debugMode)
            {
                Log.d("InventoryInfo", "Successfully updated inventory token");
            }

            return true;
        }

        return false;
    }

    /**
     * Storing false only drops later notices. Storing true sends one notice at once, whether or
     * not anything changed while notices were off.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        if(enabled) notifyListeners(1, null);
    }

    /**
     * Unlike the two token updates, a change here notifies listeners; a new status can move a row
     * into or out of the reads that keep only syncstatus below 2.
     */
    public boolean updateSyncStatus(String genID, int syncStatus)
    {
        SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("syncstatus", syncStatus);

        int result = sqliteDb.update("inventory_info", values, "generatorid = ?", new String[]{genID});

        if(result > 0)
        {
            if(AppUtils.debugMode)
            {
                Log.d("InventoryInfo", "Successfully updated the sync status");
            }

            // As inventory List is updated, it can be notified to parties
            notifyListeners(1, null);

            return true;
        }

        return false;
    }
}
