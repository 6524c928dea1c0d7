/*
 * Stores SMS purchases in sms_purchase_info, keyed by order_id, using the generic getters of
 * BillSummary for the purchase fields. Title holds the gateway, currency the product id, due time
 * the purchase date, paid count the SMS count and total count the used count. savePurchase inserts
 * or updates by order id. getActivePurchases and getPurchaseByProduct rebuild BillSummary objects
 * from rows, and clearPurchases empties the table.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import app.model.BillSummary;
import app.util.AppUtils;

/**
 * Sms purchase Dao class
 */
public class SmsPurchaseDao {
	private BillDatabaseHelper dbHelper;
	private static SmsPurchaseDao instance;
	private ArrayList purchases = new ArrayList();
	
	private SmsPurchaseDao(Context ctx) {
		this.dbHelper = BillDatabaseHelper.getInstance(ctx);
	}
	
	public static SmsPurchaseDao getInstance(Context ctx) {
		// Passes the application context down, so the Context the caller supplied is not what
		// reaches BillDatabaseHelper.
		if(instance==null) instance = new SmsPurchaseDao(ctx.getApplicationContext());
		return instance;
	}
	
	/**
	 * Adds new purchase entry or update existing one
	 * @param purchase
	 */
	public void savePurchase(BillSummary purchase) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("order_id", purchase.getCode());
		values.put("gateway", purchase.getTitle());
		values.put("product_id", purchase.getCurrency());
		values.put("purchase_date", purchase.getDueTime());
		values.put("sms_count", purchase.getPaidCount());
		values.put("used_count", purchase.getTotalCount());
		values.put("expiry_date", purchase.getExpiryTime());
		values.put("details", purchase.getIcon());
		// Tests only whether the order id already exists, so the projection holds just that
		// column.
		Cursor c = db.query("sms_purchase_info", new String[]{"order_id"}, "order_id = ?", new String[]{purchase.getCode()}, null, null, null);
		if(c.moveToNext()) {
			if(AppUtils.debugMode) Log.d("SMSPurchaseInfo", "SMS purchase entry is exist; updating");
			if(db.update("sms_purchase_info", values, "order_id = ?", new String[]{purchase.getCode()})>0) {
				if(AppUtils.debugMode) Log.d("SMSPurchaseInfo", "SMS purchase entry is updated");
			} else {
				Log.e("SMSPurchaseInfo", "Unable to update SMS purchase entry");
			}
		} else {
			// insert returns -1 on failure, so any row id of 0 or more counts as added; the caller
			// gets no result either way.
			if(db.insert("sms_purchase_info", "null", values)>=0) {
				if(AppUtils.debugMode) Log.d("SMSPurchaseInfo", "SMS purchase entry is added");
			} else {
				Log.e("SMSPurchaseInfo", "Unable to update SMS purchase entry");
			}
		}
		c.close();
	}
	
	/**
	 * Gets list of active SMS purchases
	 * @return
	 */
	public ArrayList getActivePurchases() {
		ArrayList purchase = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Active means unused SMS remain and the expiry, compared in seconds, is still ahead. For
		// example, currentTimeMillis 5000123 divides to 5000, so a row with expiry_date 5001,
		// sms_count 10 and used_count 9 qualifies, but the same row with used_count 10 does not.
		String selection = "(sms_count > used_count) AND (expiry_date > "+System.currentTimeMillis()/1000+")";
		Cursor c = db.query("sms_purchase_info", null, selection, null, null, null, null);
		while(c.moveToNext()) {
			String orderId = c.getString(c.getColumnIndex("order_id"));
			String transaction = c.getString(c.getColumnIndex("gateway"));
			String productId = c.getString(c.getColumnIndex("product_id"));
			long date = c.getLong(c.getColumnIndex("purchase_date"));
			int total = c.getInt(c.getColumnIndex("sms_count"));
			int used = c.getInt(c.getColumnIndex("used_count"));
			long expiry = c.getLong(c.getColumnIndex("expiry_date"));
			String details = c.getString(c.getColumnIndex("details"));
			int smscount = c.getInt(c.getColumnIndex("multiplier"));
			BillSummary summary = new BillSummary(orderId, transaction, productId, date, total, used, expiry, details, smscount);
			purchase.add(summary);
		}
		c.close();
		return purchase;
	}
	
	/**
	 * Gets SMS purchase entry for given product id
	 * @param productId
	 * @return
	 */
	public BillSummary getPurchaseByProduct(String productId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Ordered by purchase_date ascending, so when several orders share the product the
		// earliest is returned; null when none match.
		Cursor c = db.query("sms_purchase_info", null, "product_id = ?", new String[]{productId}, null, null, "purchase_date");
		BillSummary summary;
		if(c.moveToNext()) {
			String orderId = c.getString(c.getColumnIndex("order_id"));
			String transaction = c.getString(c.getColumnIndex("gateway"));
			productId = c.getString(c.getColumnIndex("product_id"));
			long date = c.getLong(c.getColumnIndex("purchase_date"));
			int total = c.getInt(c.getColumnIndex("sms_count"));
			int used = c.getInt(c.getColumnIndex("used_count"));
			long expiry = c.getLong(c.getColumnIndex("expiry_date"));
			String details = c.getString(c.getColumnIndex("details"));
			int smscount = c.getInt(c.getColumnIndex("multiplier"));
			summary = new BillSummary(orderId, transaction, productId, date, total, used, expiry, 
					details, smscount);
		} else {
			summary = null;
		}
		c.close();
		return summary;
	}
	
	/**
	 * Removes all SMS purchases
	 */
	public void clearPurchases() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null where clause deletes every row in the table.
		db.delete("sms_purchase_info", null, null);
	}
}
