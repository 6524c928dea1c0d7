/*
 * Stores categories in the category_info table as rows of id, name and parent id (pid), and reads
 * them back as a tree. saveAll upserts each category by id, and every read builds Category objects
 * from rows. The path methods climb from a category towards the root by calling getParentCategory
 * again and again, one query per step, until a lookup finds no stored parent. getName(0) then
 * supplies the empty root name. Every method opens the helper's database on each call and closes
 * its cursor before returning.
 */
package app.storage;

import app.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

import app.model.Category;
import app.model.LineItem2;
import app.util.AppUtils;
import app.util.SparseCallbackArray;

public class CategoryStore {
    private static CategoryStore instance;
    private Context context;
    private BillDatabaseHelper dbHelper;

    private CategoryStore(Context ctx) {
        context = ctx;
        dbHelper = BillDatabaseHelper.getInstance(ctx);
    }

    /**
     * Upserts one row keyed by id. A lookup query chooses between update and insert, so saving the
     * same id again overwrites name and pid instead of adding a duplicate row. Failures are only
     * logged and are not reported to the caller.
     */
    private void saveCategory(Category category) {
        SQLiteDatabase wdb = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("id", category.getId());
        cv.put("name", category.getName());
        cv.put("pid", category.getPid());

        Cursor cursor = wdb.query("category_info",
                null,
                "id = ?",
                new String[]{String.valueOf(category.getId())},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            if (AppUtils.debugMode)
                Log.i("CategoryInfo", "Order already exists but updating it");
            int affectedRows = wdb.update("category_info",
                    cv,
                    "id = ?",
                    new String[]{String.valueOf(category.getId())});
            if (affectedRows > 0) {
                if (AppUtils.debugMode)
                    Log.i("CategoryInfo", "Order is updated");
            } else {
                Log.e("CategoryInfo", "Error in updating order");
            }
        } else {
            // insert returns the new row id, or -1 on error, which is why success is tested with >
            // 0.
            long affectedRows = wdb.insert("category_info", "null", cv);
            if (affectedRows > 0) {
                if (AppUtils.debugMode)
                    Log.i("CategoryInfo", "Order is added to local database");
            } else {
                Log.e("CategoryInfo", "Failed to insert message to local database");
            }
        }
        cursor.close();
    }

    /**
     * Returns a Category built from the first row with this id, or null when none exists; the loop
     * breaks after one row.
     */
    private Category findById(int id) {
        Category category = null;
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("category_info",
                null,
                "id = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndex("id"));
            int pid = cursor.getInt(cursor.getColumnIndex("pid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            category = new Category(name, id, pid);
            break;
        }
        cursor.close();
        return category;
    }

    /**
     * Keeps the application context rather than the caller's, so an activity passed here is not
     * held by the singleton.
     */
    public static CategoryStore getInstance(Context ctx) {
        if (instance == null)
            instance = new CategoryStore(ctx.getApplicationContext());
        return instance;
    }

    /**
     * The raw list must hold only Category objects. Any other element throws ClassCastException in
     * the loop, after the earlier elements are already saved.
     */
    public void saveAll(ArrayList list) {
        for (Category category : (ArrayList<Category>) list) {
            saveCategory(category);
        }
    }

    /**
     * Wraps the term in % for a substring match ordered by name. A % or _ inside the term also
     * acts as a LIKE wildcard, and an empty term matches every row with a non-null name.
     */
    public ArrayList searchByName(String term) {
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        ArrayList categories = new ArrayList();
        Cursor cursor = rdb.query("category_info",
                null,
                "name LIKE ?",
                new String[]{"%" + term + "%"},
                null,
                null,
                "name");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            int pid = cursor.getInt(cursor.getColumnIndex("pid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Category Category = new Category(name, id, pid);
            categories.add(Category);
        }
        cursor.close();
        return categories;
    }

    /**
     * Returns direct children only, ordered by name; an id of 0 gives the rows whose pid is 0.
     */
    public ArrayList getChildren(int id) {
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        ArrayList categories = new ArrayList();
        Cursor cursor = rdb.query("category_info",
                null,
                "pid = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                "name");
        while (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndex("id"));
            int pid = cursor.getInt(cursor.getColumnIndex("pid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Category Category = new Category(name, id, pid);
            categories.add(Category);
        }
        cursor.close();
        return categories;
    }

    /**
     * Id 0 yields an empty string without a query, which getPath uses as the root name; an unknown
     * id yields null.
     */
    public String getName(int id) {
        if (id == 0) {
            return "";
        }
        Category category = findById(id);
        return category != null ? category.getName() : null;
    }

    /**
     * Returns MAX(id) of the table; -1 remains only if the query yields no row.
     */
    public int getMaxId() {
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.rawQuery("SELECT MAX(id) AS id FROM category_info", null);
        int max = -1;
        while (cursor.moveToNext()) {
            max = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return max;
    }

    /**
     * Makes two lookups: the row for categoryId to read its pid, then findById(pid). It returns
     * null when categoryId is not stored or its pid has no row, and that null is what ends the
     * climbing loops in getPath, getPathMap and getBreadcrumb.
     */
    public Category getParentCategory(int categoryId) {
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("category_info",
                null,
                "id = ?",
                new String[]{String.valueOf(categoryId)},
                null, null, null);
        Category category = null;

        while (cursor.moveToNext()) {
            int pid = cursor.getInt(cursor.getColumnIndex("pid"));
            category = findById(pid);
            break;
        }
        cursor.close();

        //striving to get close to root
        return category;
    }

    /**
     * Collects names from the category up to the root, then joins them in reverse. For Tea (pid
     * Drinks) and Drinks (pid 0), names is [Tea, Drinks, ""] and the result is "Drinks > Tea". The
     * loop ends only when a parent lookup fails, so the pid chain must end at an unstored id.
     */
    public String getPath(int id) {
        ArrayList<String> names = new ArrayList<>();
        if (id > 0) {
            names.add(getName(id));
        }
        while (true) {
            Category category = getParentCategory(id);
            if (category != null) {
                names.add(getName(category.getId()));
                id = category.getId();
            } else {
                break;
            }
        }
        names.add(getName(0));

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = names.size() - 1; i >= 0; i--) {
            stringBuilder.append(names.get(i));
            // No separator follows the first appended entry, which is the empty root name, or the
            // last one, so the result has neither a leading nor a trailing " > ".
            if (i > 0 && i < names.size() - 1) {
                stringBuilder.append(" > ");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Follows the same climb as getPath but gathers id-to-name pairs, with 0 mapped to the empty
     * root name. SparseArray keeps its keys in ascending order, not in path order.
     */
    public SparseArray getPathMap(int id) {
        SparseArray resultSet = new SparseArray();
        if (id > 0) {
            resultSet.put(id, getName(id));
        }
        while (true) {
            Category category = getParentCategory(id);
            if (category != null) {
                resultSet.put(category.getId(), getName(category.getId()));
                id = category.getId();
            } else {
                break;
            }
        }
        resultSet.put(0, getName(0));
        return resultSet;
    }

    /**
     * Works like getPath, but the loop stops at index 1, so names[0], the category itself, is left
     * out and only ancestors appear. [Tea, Drinks, Food, ""] gives "Food > Drinks". A category
     * whose pid is 0 gives [Tea, ""], and so an empty string.
     */
    public String getBreadcrumb(int id) {
        ArrayList<String> names = new ArrayList<>();
        if (id > 0) {
            names.add(getName(id));
        }
        while (true) {
            Category category = getParentCategory(id);
            if (category != null) {
                names.add(getName(category.getId()));
                id = category.getId();
            } else {
                break;
            }
        }
        names.add(getName(0));
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = names.size() - 1; i > 0; i--) {
            stringBuilder.append(names.get(i));
            if (i > 1 && i < names.size() - 1) {
                stringBuilder.append(" > ");
            }
        }
        return stringBuilder.toString();
    }

    // returns true when no category has this one as its parent
    public boolean isLeaf(int id) {
        SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("category_info",
                null,
                "pid = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);
        // An id that has no row of its own also counts as a leaf.
        boolean isLeaf = cursor.getCount() <= 0;
        cursor.close();
        return isLeaf;
    }

    /**
     * Sort mode 2 is used when the alphabetical preference is on, and 1 otherwise. Items are keyed
     * by their category id.
     */
    public SparseCallbackArray buildLookup() {
        SparseCallbackArray lookupList = new SparseCallbackArray(context);
        ItemStore itemStore = ItemStore.getInstance(context);
        ArrayList items = itemStore.getItemsSorted(PreferenceStore.getInstance(context).getBoolean(context.getString(R.string.item_alphabetical_sort_enabled), false) ?
                2 : 1);
        // The raw list from ItemStore must hold LineItem2 objects, or the loop throws
        // ClassCastException.
        for (LineItem2 item : (ArrayList<LineItem2>) items) {
            lookupList.addListener(item.getCategoryId(), item);
        }
        return lookupList;
    }
}
