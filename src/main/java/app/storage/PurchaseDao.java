/*
 * Keeps one purchase_info row per product_id, using the generic fields of SelectableOption to
 * carry purchase data. Code holds the product id, label the purchase token, description the
 * purchase time, sort order the purchase state, selected the auto-renewing flag and count the
 * status. savePurchase inserts or updates a row depending on whether the product id already
 * exists. getPurchasesByStatus maps rows back into SelectableOption, and updateStatus rewrites
 * only the status column.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import app.model.SelectableOption;
import app.util.AppUtils;

/**
 * Purchase Data Access Object
 */
public class PurchaseDao {
	private BillDatabaseHelper dbHelper;
	/**
	 * Created on the first getInstance call; the private constructor makes getInstance the only
	 * way to obtain one.
	 */
	private static PurchaseDao instance;
	
	private PurchaseDao(Context ctx) {
		this.dbHelper = BillDatabaseHelper.getInstance(ctx);
	}
	
	public static synchronized PurchaseDao getInstance(Context ctx) {
		if(instance==null) instance = new PurchaseDao(ctx);
		return instance;
	}
	
	/**
	 * Stores the purchase entry
	 * @param option
	 * @return
	 */
	public boolean savePurchase(SelectableOption option) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("product_id", option.getCode());
		values.put("purchase_token", option.getLabel());
		values.put("purchase_time", option.getDescription());
		values.put("purchase_state", option.getSortOrder());
		// Stored as a boolean through ContentValues; getPurchasesByStatus reads it back as an int
		// and treats only 1 as true.
		values.put("auto_renewing", option.isSelected());
		values.put("status", option.getCount());
		
		// Projects product_id alone, since the cursor only tests whether the product is already
		// stored.
		Cursor c = db.query("purchase_info", new String[]{"product_id"}, "product_id = ?", new String[]{option.getCode()}, null, null, null);
		boolean status = false;
		// status becomes true when the update or insert changed a row, and stays false for either
		// failure.
		if(c.moveToNext()) {
			if(AppUtils.debugMode) Log.d("PurchaseInfo", "Purchase entry already exist; updating same");
			if(db.update("purchase_info", values, "product_id = ?", new String[]{option.getCode()})>0) {
				status = true;
				if(AppUtils.debugMode) Log.d("PurchaseInfo", "Updated purchase entry successfully");
			} else {
				Log.e("PurchaseInfo", "Unable to update the purchase entry");
			}
		} else {
			if(db.insert("purchase_info", "null", values)>0) {
				status = true;
				if(AppUtils.debugMode) Log.d("PurchaseInfo", "Successfully added purchase entry");
			} else {
				Log.e("PurchaseInfo", "Unable to add purchase entry");
			}
		}
		c.close();
		return status;
	}
	
	/**
	 * Retrives a list of purchases with given status
	 * @param status
	 * @return
	 */
	public ArrayList getPurchasesByStatus(int status) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList purchases = new ArrayList();
		// Status is bound as its string form; the result is an empty list when no purchase has
		// this status.
		Cursor c = db.query("purchase_info", null, "status = ?", new String[]{String.valueOf(status)}, null, null, null);
		while(c.moveToNext()) {
			String productId = c.getString(c.getColumnIndex("product_id"));
			String purchaseToken = c.getString(c.getColumnIndex("purchase_token"));
			String time = c.getString(c.getColumnIndex("purchase_time"));
			int state = c.getInt(c.getColumnIndex("purchase_state"));
			boolean auto = c.getInt(c.getColumnIndex("auto_renewing"))==1?true:false;
			int stat = c.getInt(c.getColumnIndex("status"));
			SelectableOption option = new SelectableOption(productId, purchaseToken, time, state, auto, stat);
			purchases.add(option);
			if(c.isLast()) break;
		}
		c.close();
		return purchases;
	}
	
	/**
	 * Updates the purchase status
	 * @param productId
	 * @param status
	 * @return
	 */
	public boolean updateStatus(String productId, int status) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Returns false both when no row has this product id and when the write fails.
		if(db.update("purchase_info", values, "product_id = ?", new String[]{productId})>0) {
			result = true;
			if(AppUtils.debugMode) Log.d("PurchaseInfo", "Updated product status");
		} else {
			Log.e("PurchaseInfo", "Unable to update the product status");
		}
		return result;
	}
}
