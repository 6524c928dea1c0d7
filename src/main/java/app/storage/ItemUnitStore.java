/*
 * Keeps item unit names in the item_unit_info table and mirrors them as a JSON array of names in
 * PreferenceStore, under the key from R.string.itemunitlist_key. insertUnit skips names already
 * present, matching them with a LIKE whose wildcards are escaped. After an insert it can refresh
 * the stored copy from the whole table. importUnits rebuilds the table from a JSON array without
 * touching that copy.
 */
package app.storage;

import app.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.model.ItemUnit;
import app.util.AppUtils;

public class ItemUnitStore
{
	private BillDatabaseHelper dbHelper;
	private static ItemUnitStore instance;
    private PreferenceStore settingsStore;
    private String syncKey;
	
	private ItemUnitStore(Context ctxt)
    {
		dbHelper = BillDatabaseHelper.getInstance(ctxt);
        settingsStore = PreferenceStore.getInstance(ctxt);
        syncKey = ctxt.getString(R.string.itemunitlist_key);
	}

    /**
     * Builds the array from the names in the order getAllUnits returns them, so two rows kg and
     * box give ["kg","box"].
     */
    private JSONArray toJsonArray() {
        ArrayList<ItemUnit> units = getAllUnits();
        JSONArray arr = new JSONArray();
        ItemUnit unit = null;

        for(int i = 0; i < units.size(); i++) {
            unit = units.get(i);
            arr.put(unit.getUnitName());
        }

        return arr;
    }

    /**
     * Backslash is replaced first so the backslashes added for % and _ are not doubled again. 50%
     * becomes 50\% and, under ESCAPE '\', matches only that literal text.
     */
    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
	
	public static synchronized ItemUnitStore getInstance(Context ctxt)
	{
		if(instance == null)
		{
			instance = new ItemUnitStore(ctxt);
		}
		
		return instance;
	}
	
	public void addUnit(ItemUnit unit)
	{
        insertUnit(unit, true);
	}

    /**
     * With updateStore false, only the table changes. A duplicate name or a failed insert returns
     * before the stored copy is touched.
     */
    public void insertUnit(ItemUnit unit, boolean updateStore)
    {
       SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();

        ContentValues contentvalues = new ContentValues();
        contentvalues.put("unit_name", unit.getUnitName());
        if(AppUtils.debugMode) Log.d("ItemUnitInfo", unit.toString());

        // With no wildcards left, LIKE acts as an equality test, but in SQLite it ignores ASCII
        // case, so kg and KG count as the same unit.
        Cursor cursor = sqliteDb.query("item_unit_info", null, "unit_name LIKE ? ESCAPE '\\'", new String[]{escapeLike(unit.getUnitName())}, null, null, null);
        if (cursor.moveToFirst())
        {
            if(AppUtils.debugMode) Log.i("ItemUnitInfo", "Unit name already exist in database");
            cursor.close();
            return;
        }
        else
        {
            long res = sqliteDb.insert("item_unit_info", "null", contentvalues);
            if (res > 0)
            {
                if(AppUtils.debugMode) Log.i("ItemUnitInfo", "New unit name is added");
            }
            else
            {
                Log.e("ItemUnitInfo", "Failed to insert unit name");
                cursor.close();
                return;
            }
        }

        cursor.close();

        if(updateStore)
        {
            // The unit list is kept in the settings store only while it is smaller than 2048 bytes
            String jsonStr = (this.toJsonArray()).toString();
            // When the array reaches 2048 bytes, the value stored earlier is left in place, not
            // cleared.
            if(jsonStr.getBytes(StandardCharsets.UTF_8).length < 2048) settingsStore.putString(syncKey, jsonStr);
        }
    }
	
	public ArrayList getAllUnits()
	{
		SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
		ArrayList arrayList = new ArrayList();
		String UnitName = null;
		
		Cursor cursor = sqliteDatabase.query("item_unit_info", null, null, null, null, null, null);
		
		while(cursor.moveToNext())
		{
		   UnitName = cursor.getString(cursor.getColumnIndex("unit_name"));
		   arrayList.add(new ItemUnit(UnitName));
		   if(cursor.isLast()) break;
		}
		
		cursor.close();
		
		return arrayList;
	}

    /**
     * Clears the table only; the copy in the settings store stays as it was.
     */
    public void deleteAll()
    {
        SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
        sqliteDatabase.delete("item_unit_info", null, null);
    }

    /**
     * A null content changes nothing. Otherwise the whole array is parsed before the table is
     * cleared, so text that is not a JSON array leaves it unchanged. The settings store is not
     * updated here.
     */
    public void importUnits(String content)
    {
        if(content == null) return;

        JSONArray contentJson = null;

        try
        {
            contentJson = new JSONArray(content);
            ArrayList<ItemUnit> parsed = new ArrayList<>();

            for(int i = 0; i < contentJson.length(); i++) {
                parsed.add(new ItemUnit(contentJson.getString(i)));
            }

            this.deleteAll();

            // insertUnit drops repeats, so an array listing kg twice, or kg and KG, yields one
            // row.
            for(ItemUnit unit : parsed) {
                this.insertUnit(unit, false);
            }
        }
        catch (JSONException jsonex)
        {
            if(AppUtils.debugMode) jsonex.printStackTrace();
        }
    }
}
