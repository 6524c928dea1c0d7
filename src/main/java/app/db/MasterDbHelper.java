/*
 * Owns the single SQLite file that the company and preference stores share. One process-wide
 * helper creates the master table of account rows and the preference_info key-value table, and it
 * upgrades older files step by step to the current schema.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MasterDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this needs a matching step in onUpgrade, and onCreate must still build the full
     * schema for the new number.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String MASTER_DB_NAME = "master.db";

    private static MasterDbHelper instance = null;

    /**
     * Keeps only the application context, so the helper can outlive whatever screen first asked
     * for it.
     */
    public static synchronized MasterDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MasterDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private MasterDbHelper(Context context) {
        super(context, MASTER_DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Fresh installs get the version 3 columns here directly, and onUpgrade never runs for
        // them.
        String createTableQuery = "CREATE TABLE master (" +
                "company_name TEXT," +
                "pubtoken TEXT," +
                "token TEXT," +
                "type INTEGER," +
                "user_name TEXT," +
                "email TEXT," +
                "telephone TEXT," +
                "logintype TEXT," +
                "enckey TEXT," +
                "dbname TEXT," +
                "selected INTEGER," +
                "parent_pubtoken TEXT," +
                "countrycode TEXT," +
                "uniquecode INTEGER DEFAULT -1" +
                ")";

        db.execSQL(createTableQuery);
        db.execSQL("CREATE TABLE preference_info (key TEXT PRIMARY KEY ,value TEXT )");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (oldVersion < newVersion) {
            // Steps run in ascending order, so a version 1 database gets both. A failing step
            // throws SQLiteException, so the upgrade rolls back, the old version stays and the
            // next open retries it.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE master ADD COLUMN parent_pubtoken TEXT");
                // Copies the pubtoken of the type 1 row into every row, that row included, and
                // with no type 1 row the column stays NULL.
                String query = "UPDATE master SET parent_pubtoken = (" +
                        " SELECT pubtoken FROM master WHERE type = 1)";
                db.execSQL(query);
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE master ADD COLUMN countrycode TEXT");
                // The default puts -1 into every existing row, the same value new rows get when no
                // unique code is written.
                db.execSQL("ALTER TABLE master ADD COLUMN uniquecode INTEGER DEFAULT -1");
            }
        }
    }
}
