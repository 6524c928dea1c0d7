/*
 * Records failed sync calls in syncerror_info, one row per pair of api and token, with the call's
 * args, error code and date. saveSyncError inserts or updates by that pair, and getSyncError and
 * deleteSyncError look rows up by the same pair. countSyncErrors counts the rows for one api
 * across all tokens.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.BillSyncError;
import app.util.AppUtils;

/**
 * Sync error Dao
 */
public class SyncErrorDao {
	private BillDatabaseHelper dbHelper;
	private static SyncErrorDao instance;
	
	private SyncErrorDao(Context ctx) {
		this.dbHelper = BillDatabaseHelper.getInstance(ctx);
	}
	
	public static synchronized SyncErrorDao getInstance(Context ctx) {
		if(instance==null) instance = new SyncErrorDao(ctx);
		return instance;
	}
	
	/**
	 * Saves sync action error details
	 * @param error
	 * @return true only when an existing entry was updated
	 */
	public boolean saveSyncError(BillSyncError error) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("api", error.getApi());
		values.put("args", error.getArgs());
		values.put("token", error.getToken());
		values.put("error_code", error.getErrorCode());
		values.put("date", error.getDate());
		
		// Matches on the api and token pair only; the other stored fields play no part.
		Cursor c = db.query("syncerror_info", null, "api = ? AND token = ?", new String[]{error.getApi(), error.getToken()}, null, null, null);
		if(c.moveToNext()) {
			if(AppUtils.debugMode) Log.d("SyncErrorInfo", "sync error is already exist, updating it");
			if(db.update("syncerror_info", values, "api = ? AND token = ?", new String[]{error.getApi(), error.getToken()})>0) {
				// result becomes true only here, so a fresh insert, even a successful one, still
				// returns false.
				result = true;
				if(AppUtils.debugMode) Log.d("SyncErrorInfo", "sync error is updated");
			} else {
				Log.e("SyncErrorInfo", "Unable to update sync error");
			}
		} else {
			if(db.insert("syncerror_info", "null", values)>0) {
				if(AppUtils.debugMode) Log.d("SyncErrorInfo", "sync error is inserted to the table");
			} else {
				Log.e("SyncErrorInfo", "Error in inserting sync error");
			}
		}
		c.close();
		return result;
	}
	
	/**
	 * Deletes the sync error from the table
	 * @param api
	 * @param token
	 * @return
	 */
	public boolean deleteSyncError(String api, String token) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns false both when no row matches and when the delete fails.
		if(db.delete("syncerror_info", "api = ? AND token = ?", new String[]{api, token})>0) {
			if(AppUtils.debugMode) Log.d("SyncErrorInfo", "sync error deleted successfully");
			return true;
		} else {
			Log.e("SyncErrorInfo", "Error to delete sync error");
			return false;
		}
	}
	
	/**
	 * Retrives the sync error from the table
	 * @param api
	 * @param token
	 * @return
	 */
	public BillSyncError getSyncError(String api, String token) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("syncerror_info", null, "api = ? AND token = ?", new String[]{api, token}, null, null, null);
		BillSyncError error;
		// Only the first matching row is mapped, and the error code and date are read back as
		// strings.
		if(c.moveToNext()) {
			String mAPi = c.getString(c.getColumnIndex("api"));
			String args = c.getString(c.getColumnIndex("args"));
			String mToken = c.getString(c.getColumnIndex("token"));
			String code = c.getString(c.getColumnIndex("error_code"));
			String date = c.getString(c.getColumnIndex("date"));
			error = new BillSyncError(mAPi, args, mToken, code, date);
		} else {
			error = null;
		}
		c.close();
		return error;
	}
	
	/**
	 * Counts sync errors based on api
	 * @param api
	 * @return
	 */
	public int countSyncErrors(String api) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("syncerror_info", null, "api = ?", new String[]{api}, null, null, null);
		// Counts the rows the cursor returns; zero when the api has no stored errors.
		int count = c.getCount();
		c.close();
		return count;
	}
}
