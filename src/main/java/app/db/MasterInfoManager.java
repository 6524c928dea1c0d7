/*
 * Reads and writes company rows in the master table through the shared helper, with pubtoken as
 * the key that locates a row. One row is marked selected, and getCompanies and getParentCompany
 * both start from getSelectedCompany and follow its parent_pubtoken, either to the rows that share
 * it or to the type 1 row it names. Writers check whether the pubtoken exists and then update or
 * insert. saveCompany and updateCompanyName also dump the selected group to the log in debug mode.
 * No two writes share a transaction, and failures surface through the log and, for saveCompany and
 * selectCompany, through a false return.
 */
package app.db;

import app.util.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.model.Company;

public class MasterInfoManager {
    /**
     * Comes from the same helper that PreferenceStore uses, so both work on one database.
     */
    private MasterDbHelper dbHelper = null;
    private ArrayList listeners = new ArrayList();

    private static MasterInfoManager instance = null;

    /**
     * Built from the application context on the first call, and later calls ignore their argument.
     */
    public static synchronized MasterInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new MasterInfoManager(context.getApplicationContext());
        }
        return instance;
    }

    private MasterInfoManager(Context context) {
        dbHelper = MasterDbHelper.getInstance(context);
    }

    private synchronized void notifyListeners(int state, HashMap values) {
        Iterator it = listeners.iterator();
        if (it.hasNext()) {
            it.next();
            if (AppUtils.debugMode) {
                StringBuilder sb = new StringBuilder();
                sb.append("Notifying client ");
                throw null;
            }
            throw null;
        }
    }

    /**
     * Upserts by pubtoken. An existing row has its name, token, key, contact fields, selection
     * flag, parent, country and unique code overwritten, while dbname, pubtoken, type and
     * logintype are written only when the row is first inserted. Returns false only if the insert
     * fails, and a failed update is logged but still returns true. Saving a row as selected does
     * not clear the flag on other rows.
     */
    public boolean saveCompany(Company companyInfo) {
        Cursor cursor;
        String msg, msg2;
        boolean ret = true;

        ContentValues values = new ContentValues();
        values.put("company_name", companyInfo.getCompanyName());
        values.put("token", companyInfo.getToken());
        values.put("enckey", companyInfo.getEncKey());
        values.put("user_name", companyInfo.getUserName());
        values.put("email", companyInfo.getEmail());
        values.put("telephone", companyInfo.getTelephone());
        // Booleans are stored as 1 or 0, the form that getSelectedCompany and selectCompany match
        // on.
        values.put("selected", companyInfo.isSelected() ? 1 : 0);
        values.put("parent_pubtoken", companyInfo.getParentPubtoken());
        values.put("countrycode", companyInfo.getCountryCode());
        values.put("uniquecode", companyInfo.getUniqueCode());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "pubtoken = ?";
        String pubtoken = companyInfo.getPubtoken();
        String[] whereArgs = new String[]{pubtoken};
        // The cursor only tests whether the pubtoken exists, and its columns are never read.
        cursor = db.query("master", null, whereClause, whereArgs, null, null, null);
        if (cursor.moveToNext()) {
            if (AppUtils.debugMode) {
                Log.d("MasterInfo", "company is already exist; updating token in case re-logging");
            }
            // Overwrites the stored row with the latest token and details, matched on the same
            // pubtoken.
            int count = db.update("master", values, whereClause, whereArgs);
            if (count <= 0) {
                msg2 = "Unable to update the company details";
                Log.e("MasterInfo", msg2);
            } else if (AppUtils.debugMode) {
                msg2 = "company details are updated";
                Log.d("MasterInfo", msg2);
            }
        } else {
            values.put("dbname", companyInfo.getDbName());
            values.put("pubtoken", companyInfo.getPubtoken());
            values.put("type", companyInfo.getType());
            values.put("logintype", companyInfo.getLoginType());
            // insert returns -1 on failure, which sets the false return.
            long rowId = db.insert("master", "null", values);
            if (rowId < 0) {
                msg = "Unable to add new company";
                Log.e("MasterInfo", msg);
                ret = false;
            } else if (AppUtils.debugMode) {
                msg = "Company is added";
                Log.d("MasterInfo", msg);
            }
        }
        cursor.close();
        if (AppUtils.debugMode) {
            // Debug only: lists the group of the selected company, which need not include the row
            // just saved.
            ArrayList companies = getCompanies();
            Log.d("MasterInfo", "==========================================");
            Iterator it = companies.iterator();
            while (it.hasNext()) {
                Company company = (Company) it.next();
                Log.d("MasterInfo", company.toString());
            }
            Log.d("MasterInfo", "==========================================");
        }
        return ret;
    }

    /**
     * Returns every row that shares the selected company's parent_pubtoken, or an empty list when
     * nothing is selected. Example: a type 1 row P and rows A (selected) and B all hold
     * parent_pubtoken P after the version 2 upgrade, so the result is P, A and B. They come in
     * SQLite's row order, since the query has no ORDER BY.
     */
    public ArrayList getCompanies() {
        ArrayList companies = new ArrayList();
        Company parentCompany = getSelectedCompany();
        if (parentCompany != null) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query("master", null, "parent_pubtoken = ?", new String[]{parentCompany.getParentPubtoken()}, null, null, null);
            while (cursor.moveToNext()) {
                // A NULL uniquecode comes back from getLong as 0, and NULL text columns come back
                // as null strings.
                int columnIndex = cursor.getColumnIndex("company_name");
                String companyName = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("pubtoken");
                String pubtoken = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("dbname");
                String dbname = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("type");
                int type = cursor.getInt(columnIndex);
                columnIndex = cursor.getColumnIndex("selected");
                int selectedStatus = cursor.getInt(columnIndex);
                columnIndex = cursor.getColumnIndex("token");
                String token = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("user_name");
                String username = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("email");
                String email = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("telephone");
                String telephone = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("logintype");
                String loginType = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("enckey");
                String enckey = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("parent_pubtoken");
                String parentPubtoken = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("countrycode");
                String countryCode = cursor.getString(columnIndex);
                columnIndex = cursor.getColumnIndex("uniquecode");
                long uniqueCode = cursor.getLong(columnIndex);
                Company companyInfo = new Company(companyName, pubtoken, token, type, username, email, telephone, loginType,
                        enckey, dbname, selectedStatus, parentPubtoken, countryCode, uniqueCode);
                companies.add(companyInfo);
            }
            cursor.close();
        }
        return companies;
    }

    /**
     * Counts every row in the table, selected group or not, by opening a cursor over all columns.
     */
    public int getCompanyCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("master", null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Finds the type 1 row whose pubtoken equals the selected row's parent_pubtoken, and returns
     * null when nothing is selected or no such row exists. If the selected row is that type 1 row
     * itself, holding its own pubtoken as parent, it is the one returned.
     */
    public Company getParentCompany() {
        Company company = null;
        Company parentCompany = getSelectedCompany();

        if (parentCompany != null) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.query("master", null, "type = 1 AND pubtoken = ?", new String[]{parentCompany.getParentPubtoken()}, null, null, null, null);
            if (c.moveToNext()) {
                int columnIndex = c.getColumnIndex("company_name");
                String companyName = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("pubtoken");
                String pubtoken = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("dbname");
                String dbname = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("type");
                int type = c.getInt(columnIndex);
                columnIndex = c.getColumnIndex("selected");
                int selectedStatus = c.getInt(columnIndex);
                columnIndex = c.getColumnIndex("token");
                String token = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("user_name");
                String username = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("email");
                String email = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("telephone");
                String telephone = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("logintype");
                String loginType = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("enckey");
                String enckey = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("parent_pubtoken");
                String parentPubtoken = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("countrycode");
                String countryCode = c.getString(columnIndex);
                columnIndex = c.getColumnIndex("uniquecode");
                long uniqueCode = c.getLong(columnIndex);
                company = new Company(companyName, pubtoken, token, type, username, email, telephone, loginType,
                        enckey, dbname, selectedStatus, parentPubtoken, countryCode, uniqueCode);
            }
            c.close();
        }
        return company;
    }

    /**
     * Returns the first row with selected = 1, or null if there is none. saveCompany can set the
     * flag on several rows, and then which one comes back depends on SQLite's unordered scan.
     */
    public Company getSelectedCompany() {
        Company company = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = "selected = 1";
        Cursor c = db.query("master", null, whereClause, null, null, null, null, null);
        if (c.moveToNext()) {
            int columnIndex = c.getColumnIndex("company_name");
            String companyName = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("pubtoken");
            String pubtoken = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("dbname");
            String dbname = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("type");
            int type = c.getInt(columnIndex);
            columnIndex = c.getColumnIndex("selected");
            int selectedStatus = c.getInt(columnIndex);
            columnIndex = c.getColumnIndex("token");
            String token = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("user_name");
            String username = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("email");
            String email = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("telephone");
            String telephone = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("logintype");
            String loginType = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("enckey");
            String enckey = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("parent_pubtoken");
            String parentPubtoken = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("countrycode");
            String countryCode = c.getString(columnIndex);
            columnIndex = c.getColumnIndex("uniquecode");
            long uniqueCode = c.getLong(columnIndex);
            company = new Company(companyName, pubtoken, token, type, username, email, telephone, loginType,
                    enckey, dbname, selectedStatus, parentPubtoken, countryCode, uniqueCode);
        }
        c.close();
        return company;
    }

    /**
     * Clears the token on every row that holds it, so a token shared by several companies is
     * cleared on all of them, and zero matches is only logged.
     */
    public void resetToken(String token) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull("token");

        // Rows whose token is already NULL never match the = test.
        int count = db.update("master", values, "token = ?", new String[]{token});
        if (count > 0) {
            if (AppUtils.debugMode) {
                Log.d("MasterInfo", "reset company token successfully");
            }
        } else {
            Log.e("MasterInfo", "Unable to reset company tokens");
        }
    }

    /**
     * Marks the pubtoken's row as selected, then clears the flag on every other row, as two
     * separate updates without a transaction. Returns false and changes nothing if the pubtoken
     * has no row. With a single row in the table the second update matches nothing, so the result
     * is false even though that row was selected.
     */
    public boolean selectCompany(String desiredPubtoken) {
        boolean success = true;
        ContentValues values = new ContentValues();
        values.put("selected", 1);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "pubtoken = ?";
        String[] wherearg = {desiredPubtoken};

        // update returns the number of rows changed, and that count is the only success signal
        // used.
        int count = db.update("master", values, whereClause, wherearg);
        if (count > 0) {
            if (AppUtils.debugMode) {
                Log.d("MasterInfo", "selected the company");
            }
            // unselect other companies
            values.put("selected", 0);
            // Uses the same argument with the condition inverted, and the put above has already
            // replaced selected in the shared values.
            whereClause = "pubtoken != ?";
            count = db.update("master", values, whereClause, wherearg);
            if (count > 0) {
                if (AppUtils.debugMode) {
                    Log.d("MasterInfo", "unselected rest companies");
                }
            } else {
                success = false;
            }
        } else {
            success = false;
            Log.e("MasterInfo", "Unable to update the company name");
        }
        return success;
    }

    /**
     * Updates only company_name when the pubtoken exists. Otherwise it inserts a partial row with
     * name, pubtoken, dbname, type, selection and parent, which leaves token, contact fields,
     * logintype and country NULL and uniquecode at -1. Errors are logged, not returned.
     */
    public void updateCompanyName(Company companyInfo) {
        Cursor cursor;
        String msg, msg2;

        ContentValues values = new ContentValues();
        values.put("company_name", companyInfo.getCompanyName());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "pubtoken = ?";
        String pubtoken = companyInfo.getPubtoken();
        String[] whereArgs = new String[]{pubtoken};
        cursor = db.query("master", null, whereClause, whereArgs, null, null, null);
        if (cursor.moveToNext()) {  // company data is there so update it name
            if (AppUtils.debugMode) {
                Log.d("MasterInfo", "company is already exist; updating only name");
            }
            int count = db.update("master", values, whereClause, whereArgs);
            if (count > 0) {
                if (AppUtils.debugMode) {
                    Log.d("MasterInfo", "company is updated");
                }
                notifyListeners(1, new HashMap());
            } else {
                msg2 = "Unable to update company list";
                Log.e("MasterInfo", msg2);
            }
        } else {
            values.put("pubtoken", companyInfo.getPubtoken());
            values.put("dbname", companyInfo.getDbName());
            values.put("type", companyInfo.getType());
            // selected is stored as 1 or 0 here too, and other rows keep their flags.
            values.put("selected", companyInfo.isSelected() ? 1 : 0);
            values.put("parent_pubtoken", companyInfo.getParentPubtoken());
            long rowId = db.insert("master", "null", values);
            if (rowId >= 0) {
                if (AppUtils.debugMode) {
                    msg = "Company is added";
                    Log.d("MasterInfo", msg);
                }
            } else {
                msg = "Unable to add new company";
                Log.e("MasterInfo", msg);
            }
        }
        cursor.close();
        if (AppUtils.debugMode) {
            ArrayList companies = getCompanies();
            Log.d("MasterInfo", "==========================================");
            Iterator it = companies.iterator();
            while (it.hasNext()) {
                Company company = (Company) it.next();
                Log.d("MasterInfo", company.toString());
            }
            Log.d("MasterInfo", "==========================================");
        }
    }

    /**
     * Writes pubtoken back with its own value alongside countrycode, so the key does not change,
     * and a pubtoken with no row only logs an error.
     */
    public void updateCountryCode(String pubtoken, String countryCode) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pubtoken", pubtoken);
        values.put("countrycode", countryCode);
        int count = db.update("master", values, "pubtoken = ?", new String[]{pubtoken});
        if (count > 0) {
            if (AppUtils.debugMode) {
                Log.d("MasterInfo", "updated country code");
            }
        } else {
            Log.e("MasterInfo", "Unable to update the country code");
        }
    }

    /**
     * Follows the same pattern as updateCountryCode, for the uniquecode column.
     */
    public void updateUniqueCode(String pubtoken, long uniqueCode) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pubtoken", pubtoken);
        values.put("uniquecode", uniqueCode);
        int count = db.update("master", values, "pubtoken = ?", new String[]{pubtoken});
        if (count > 0) {
            if (AppUtils.debugMode) {
                Log.d("MasterInfo", "updated unique code");
            }
        } else {
            Log.e("MasterInfo", "Unable to update the unique code");
        }
    }
}
