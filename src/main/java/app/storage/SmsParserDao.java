/*
 * Reads the telephone column of smsparser_info through the shared BillDatabaseHelper and returns
 * the values as a list of strings, in query order. getInstance keeps a single instance, though the
 * constructor is also public.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Database Access Object for sms parser information
 */
public class SmsParserDao {
	private static SmsParserDao instance;
	private BillDatabaseHelper dbHelper;
	
	public SmsParserDao(Context ctx) {
		this.dbHelper = BillDatabaseHelper.getInstance(ctx);
	}
	
	public static synchronized SmsParserDao getInstance(Context ctx) {
		if(instance==null) instance = new SmsParserDao(ctx);
		return instance;
	}
	
	/**
	 * Gets list of telephones having sms parser support
	 * @return
	 */
	public ArrayList getTelephones() {
		ArrayList telephones = new ArrayList();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns an empty list when the table has no rows; a NULL telephone is added as a null
		// entry.
		Cursor c = db.query("smsparser_info", new String[]{"telephone"}, null, null, null, null, null);
		while(c.moveToNext()) {
			String phone = c.getString(c.getColumnIndex("telephone"));
			telephones.add(phone);
			if(c.isLast()) break;
		}
		c.close();
		return telephones;
	}
}
