/*
 * Records logo files in the logo_info table, with one row per logo_uri holding a type and an
 * integer status. saveLogo inserts a row or updates the existing one for that uri.
 * getLogosByStatus lists the rows that have a given status. updateLogoStatus changes only the
 * status of the rows for a uri.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import app.model.LogoFile;
import app.util.AppUtils;

public class LogoStore
{
    private static LogoStore instance;

    private BillDatabaseHelper dbHelper;

    private LogoStore(Context c)
    {
        dbHelper = BillDatabaseHelper.getInstance(c);
    }

    /**
     * Synchronized so concurrent first calls create one instance. The helper is built from the
     * first context passed; later contexts are ignored.
     */
    public synchronized static LogoStore getInstance(Context c)
    {
        if(instance == null)
        {
            instance = new LogoStore(c);
        }

        return instance;
    }

    /**
     * Keyed on logo_uri: an existing row has all three columns rewritten, otherwise a row is
     * inserted. Returns true only when the update changed a row or the insert gave an id above 0.
     * The cursor is closed on every path before returning.
     */
    public boolean saveLogo(LogoFile file)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("logo_uri", file.getLogoUri());
        values.put("logo_type", file.getLogoType());
        values.put("status", file.getStatus());

        Cursor cursor = db.query("logo_info",
                null,
                "logo_uri = ?",
                new String[]{file.getLogoUri()},
                null, null, null);

        // Only whether a row exists is used; the cursor's values are never read.
        if(cursor.moveToNext())
        {
            // Exist in database
            if(AppUtils.debugMode)
            {
                Log.d("LogoInfo", "Logo details are already present and updating the same");
            }

            int res = db.update("logo_info", values, "logo_uri = ?", new String[] {file.getLogoUri()});
            if(res > 0)
            {
                cursor.close();
                return true;
            }
            else
            {
                Log.e("LogoInfo", "Failed to update the logo details");
            }
        }
        else
        {
            // Insert the same into database
            long res = db.insert("logo_info", "null", values);
            if(res > 0)
            {
                if(AppUtils.debugMode)
                {
                    Log.d("LogoInfo", "Successfully inserted logo details");
                }

                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * The status column is read back as the LogoFile status, mirroring saveLogo, which writes
     * getStatus() into status. Null columns leave null text and status 0.
     */
    public ArrayList getLogosByStatus(int status)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList arr = new ArrayList();

        Cursor cursor = db.query("logo_info",
                null,
                "status = ?",
                new String[]{String.valueOf(status)},
                null, null, null);

        while(cursor.moveToNext())
        {
            String uri = null;
            String type = null;
            int logoStatus = 0;

            if(!cursor.isNull(cursor.getColumnIndex("logo_uri")))
                uri = cursor.getString(cursor.getColumnIndex("logo_uri"));

            if(!cursor.isNull(cursor.getColumnIndex("logo_type")))
                type = cursor.getString(cursor.getColumnIndex("logo_type"));

            if(!cursor.isNull(cursor.getColumnIndex("status")))
                logoStatus = cursor.getInt(cursor.getColumnIndex("status"));

            LogoFile item = new LogoFile(uri, type, logoStatus);
            arr.add(item);

            if(cursor.isLast()) break;
        }

        cursor.close();

        return arr;
    }

    /**
     * Changes the status on every row with this uri. Returns false and logs an error when none
     * matched, as for a uri that was never saved.
     */
    public boolean updateLogoStatus(String uri, int status)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", status);

        int res = db.update("logo_info", values, "logo_uri = ?", new String[]{uri});

        // Exist in database
        if(res > 0)
        {
            if(AppUtils.debugMode)
            {
                Log.d("LogoInfo", "updated status for logo details");
            }
            return true;
        }
        else
        {
            Log.e("LogoInfo", "failed to update logo details status");
        }

        return false;
    }
}
