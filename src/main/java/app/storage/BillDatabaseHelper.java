/*
 * Creates and opens the app's SQLite file through one shared helper. getInstance hands every
 * caller the same helper. SQLiteOpenHelper runs onCreate the first time the file is opened, and
 * onCreate builds each table in TABLES in array order. Each TABLES entry is a table name followed
 * by its column list, so the schema lives in one place and becomes SQL statements only inside
 * onCreate.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The user database: bills, payments, stock, customers, items and the stores' other tables. */
public class BillDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file and calls onUpgrade
     * only when this value rises, so an edit to TABLES reaches only databases created afterwards
     * unless this number also changes.
     */
    private static final int DATABASE_VERSION = 1;
    // The file AppUtils.exportDatabase copies; Drive backup and restore name it by string user_data_db.
    private static final String DATABASE_NAME = "momoclient.db";

    /**
     * Guarded by the synchronized getInstance, so two threads asking at once still share one
     * helper and one open database.
     */
    private static BillDatabaseHelper instance = null;

    /**
     * Each entry must be valid SQL once "CREATE TABLE " is put in front of it; a syntax error in
     * any entry makes onCreate throw, and the first open fails. Tables with no INTEGER PRIMARY
     * KEY, such as category_info, rely on SQLite's implicit rowid, and preference_info rejects a
     * second row with the same key.
     */
    private static final String[] TABLES = {
            "bill_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, billtoken TEXT, customer_token TEXT,"
                    + " description TEXT, date TEXT, amount REAL, duedate TEXT, status INTEGER,"
                    + " profile_detail TEXT, detail TEXT, paiddate TEXT, billnumber TEXT, tags TEXT,"
                    + " type INTEGER, delivery_flag TEXT, format_detail TEXT, payments TEXT,"
                    + " isowned INTEGER DEFAULT 0, generatorid TEXT, local_date TEXT, generate_type TEXT,"
                    + " sync_type TEXT, sendertel TEXT, receivertel TEXT, local_token TEXT)",
            "invoice_payment_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, invoice_id INTEGER,"
                    + " payment_date TEXT, amount REAL, type TEXT, reference TEXT, receipt_no TEXT,"
                    + " is_generate INTEGER DEFAULT 0, return_id INTEGER DEFAULT -1)",
            "inventory_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, inventorytoken TEXT, producttoken TEXT,"
                    + " generatorid TEXT, type TEXT, quantity REAL, price TEXT, description TEXT,"
                    + " syncstatus INTEGER DEFAULT 0, billtoken TEXT, inventorydate TEXT, batchnumber TEXT,"
                    + " expiry TEXT, hashid TEXT)",
            "customer_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, customer_token TEXT, telephone TEXT,"
                    + " name TEXT, detail TEXT, synced INTEGER DEFAULT 0, local_token TEXT)",
            "format_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, format_token TEXT, formattype TEXT,"
                    + " version INTEGER, items TEXT, issynced INTEGER DEFAULT 0, is_self INTEGER DEFAULT 0,"
                    + " islogodownloaded INTEGER DEFAULT 0, isdeleted INTEGER DEFAULT 0)",
            "category_info (id INTEGER, name TEXT, pid INTEGER DEFAULT 0)",
            "bill_category_info (category_name TEXT)",
            "item_unit_info (unit_name TEXT)",
            "tax_info (tax_id INTEGER PRIMARY KEY AUTOINCREMENT, tax_name TEXT, tax_percentage TEXT,"
                    + " tax_type INTEGER DEFAULT 0, is_selected INTEGER DEFAULT 0)",
            "logo_info (logo_uri TEXT, logo_type TEXT, status INTEGER DEFAULT 0)",
            "bill_logo_info (logo_uri TEXT, is_downloaded INTEGER DEFAULT 0)",
            "gcm_msgs_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, readflag TEXT DEFAULT '0',"
                    + " billid TEXT)",
            "message_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_token TEXT, title TEXT,"
                    + " content TEXT, date TEXT, expiry TEXT, click_detail TEXT, type INTEGER, status INTEGER,"
                    + " bill_id TEXT, customertoken TEXT)",
            "order_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, order_token TEXT, order_number TEXT,"
                    + " customer_details TEXT, order_details TEXT, order_state TEXT, order_date INTEGER,"
                    + " accepted_date INTEGER, rejected_date INTEGER, ready_date INTEGER, ship_date INTEGER,"
                    + " complete_date INTEGER, cancel_date INTEGER, update_date INTEGER, invoice_token TEXT,"
                    + " sync INTEGER DEFAULT 0)",
            "asynctask_info (token TEXT, type INTEGER, sms INTEGER DEFAULT 0, email INTEGER DEFAULT 0)",
            "apiprofile_info (api_name TEXT, api_count INTEGER DEFAULT 1)",
            "item_list_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_token TEXT, item_code TEXT,"
                    + " item_name TEXT, item_amount REAL, item_unit TEXT, item_desc TEXT, barcode TEXT,"
                    + " item_hsn TEXT, item_discount TEXT, item_tax TEXT, is_service INTEGER DEFAULT 0,"
                    + " publish INTEGER DEFAULT 0, p_price TEXT, is_synced INTEGER DEFAULT 0,"
                    + " category_id INTEGER DEFAULT 0, access_time INTEGER DEFAULT 0)",
            "preference_info (key TEXT PRIMARY KEY, value TEXT, status INTEGER DEFAULT 0)",
            "productimage_info (name TEXT, imageindex INTEGER, sync_status INTEGER DEFAULT 0,"
                    + " updatedate TEXT, imagehash TEXT)",
            "profile_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, profiletoken TEXT, profiletype INTEGER,"
                    + " version INTEGER, items TEXT, issynced INTEGER DEFAULT 0, search_profile TEXT)",
            "purchase_info (product_id TEXT, purchase_token TEXT, purchase_time TEXT,"
                    + " purchase_state INTEGER, auto_renewing INTEGER DEFAULT 0, status INTEGER DEFAULT 0)",
            "smsparser_info (telephone TEXT)",
            "sms_purchase_info (order_id TEXT, gateway TEXT, product_id TEXT, purchase_date INTEGER,"
                    + " sms_count INTEGER DEFAULT 0, used_count INTEGER DEFAULT 0, expiry_date INTEGER,"
                    + " details TEXT, multiplier INTEGER DEFAULT 1)",
            "syncerror_info (api TEXT, args TEXT, token TEXT, error_code TEXT, date TEXT)"
    };

    /** Built on the application context, so the singleton never keeps a caller's Activity alive. */
    public static synchronized BillDatabaseHelper getInstance(Context context) {
        // The check and the construction both run under the class lock, so the helper is built at
        // most once per process.
        if (instance == null) {
            instance = new BillDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way in; the null cursor factory makes queries return
     * the default cursor type.
     */
    private BillDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs one statement per entry. SQLiteOpenHelper wraps onCreate in a transaction, so a
        // failure part way leaves no half-built schema behind.
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
