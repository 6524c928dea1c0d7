/*
 * Stores invoices as rows of the bill_info table and keeps related data in step with each save:
 * stock vouchers are rebuilt through InventoryManager, payment rows are written through
 * BillPaymentStore from the bill's payments JSON, and print and sync work is queued through
 * AsyncTaskStore. Many successful writes announce themselves through notifyListeners with a tag
 * such as new_bill, update_bill or delete_bill and a map holding the row id. Readers rebuild Bill
 * objects from whole rows, and many of them hide rows whose sync_type contains DB. The summary and
 * list methods build SQL from bit masks of status, type and due-date tests, several of them
 * joining bill_info with invoice_payment_info, and getLedgerEntries merges date-sorted bills and
 * payments into one sequence. Fiscal-year checks read their start day and month from a bundled
 * JSON asset, and one shared instance built on the application context serves all callers.
 */
package app.storage;

import app.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.InvoiceDocument;
import app.model.InvoiceFormat;
import app.model.LedgerEntry;
import app.model.PaymentLedger;
import app.model.Range;
import app.model.BillList;
import app.model.ContactEntry;
import app.model.TaxRate;
import app.model.Transaction;
import app.util.AppUtils;

/**
 * Listener bookkeeping methods are synchronized on this instance, but the database methods are
 * not; each one takes a database handle from BillDatabaseHelper at the moment it is called.
 */
public class BillRepository {
    /**
     * Created lazily by getInstance and never reset by any code here, so it lives for the rest of
     * the process once made.
     */
    private static BillRepository instance;
    private BillDatabaseHelper dbHelper;
    private Context context;
    /**
     * Raw list of ListenerEntry objects. Every read and change of it happens inside the
     * synchronized notifyListeners, addListener and removeListener.
     */
    private ArrayList listeners;
    /**
     * Schedules the delayed delete_bill event from addSyncTask. That method cancels and replaces
     * it on each delete, because a cancelled java.util.Timer cannot accept new tasks.
     */
    private Timer timer;

    /**
     * tag names the kind of change; every event this class sends carries the affected row id under
     * the key row_id in params.
     */
    public interface BillListener {
        void onBillChanged(String tag, HashMap params);
    }

    /**
     * Private so that instances come only from getInstance; the helper is looked up once here and
     * reused by every method.
     */
    private BillRepository(Context context) {
        this.timer = new Timer();
        this.listeners = new ArrayList();
        this.dbHelper = BillDatabaseHelper.getInstance(context);
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot each build an instance. Only the first caller's context
     * is used, and it is reduced to the application context so the long-lived singleton does not
     * keep an Activity alive.
     */
    public static synchronized BillRepository getInstance(Context context) {
        if (instance == null) {
            instance = new BillRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Saves with listener events on and hands back whatever saveBill returned: the stored row id
     * as text, or an empty string when the save failed.
     */
    public String insertBill(Bill bill) {
        String rv = this.saveBill(bill, true);
        AsyncTaskStore store = AsyncTaskStore.getInstance(this.context);
        // The print and sync switches are read at call time and passed to the queued record as 1
        // or 0.
        int print = AppUtils.isPrintEnabled(this.context) ? 1 : 0;
        int sync = AppUtils.isSyncEnabled(this.context) ? 1 : 0;
        // The record id is the one saveBill returned, so tokened and token-less bills both queue
        // the stored row. Nothing is queued when the save failed.
        if (!rv.isEmpty()) {
            Range range = new Range(rv, 1, print, sync);
            store.saveTask(range);
        }
        return rv;
    }

    /**
     * Updates an existing row found by its record id and returns that id, or an empty string when
     * no row matched or any step threw. Only the columns listed below are rewritten; customer
     * token, bill token, tags, type, delivery flag, ownership and the generator columns keep their
     * stored values.
     */
    public String updateBill(Bill bill) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("billnumber", bill.getBillNumber());
        values.put("amount", bill.getAmountValue().toString());
        values.put("detail", bill.getDetails());
        values.put("date", bill.getDate());
        values.put("duedate", bill.getDueDate());
        values.put("paiddate", bill.getPaidDate());
        values.put("description", bill.getDescription());
        values.put("profile_detail", bill.getProfileDetail());
        values.put("format_detail", bill.getFormatDetail());
        values.put("status", bill.getStatus());
        values.put("payments", bill.getPayments());
        String rv = "";
        // Voucher and payment writes run inside this transaction, so an exception in any later
        // step leaves setTransactionSuccessful uncalled and endTransaction rolls back the
        // bill_info update made here.
        db.beginTransaction();

        try {
            // update returns the number of rows changed. Zero means no row has this id; then
            // nothing else runs, the empty transaction commits and the empty string is returned.
            long rc = (long) db.update("bill_info", values, "_id = ?", new String[]{bill.getRecordId()});
            if (rc > 0L) {
                rv = bill.getRecordId();
                HashMap extras = new HashMap();
                extras.put("row_id", rv);
                // Listeners registered without a Handler run right here on the calling thread,
                // before the transaction ends; listeners with a Handler get a posted task that may
                // run after the commit.
                this.notifyListeners("update_bill", extras);
                // The record id must be numeric; a NumberFormatException lands in the catch below,
                // which clears rv and rolls back.
                long id = Long.parseLong(bill.getRecordId());
                // Vouchers are rebuilt only for inventory-enabled bills. The old vouchers for this bill
                // token are deleted first, so a re-save replaces them rather than duplicating
                // them.
                if ((bill.isInventoryEnabled()) && id > 0L) {
                    // The new vouchers are built from the bill's detail JSON before the old ones
                    // are removed, so a parsing exception stops the call before anything is
                    // deleted.
                    ArrayList stockVouchers = new InvoiceDocument(bill.getDetails()).buildVouchers(bill);
                    InventoryManager inventoryManager =
                            InventoryManager.getInstance(this.context);
                    inventoryManager.deleteByBillToken(bill.getBillToken(), bill.getRecordId());
                    inventoryManager.saveAll(stockVouchers);
                }


                // Runs for every successful update, inventory-enabled or not. savePayments itself ignores a
                // null payments string.
                this.savePayments(bill.getPayments(), id);
                // Queued as kind 2 with the current print and sync settings; reached only when the
                // row was found and updated.
                AsyncTaskStore store1 = AsyncTaskStore.getInstance(this.context);
                int print1 = AppUtils.isPrintEnabled(this.context) ? 1 : 0;
                int sync1 = AppUtils.isSyncEnabled(this.context) ? 1 : 0;
                Range range1 = new Range(bill.getRecordId(), 2, print1, sync1);
                store1.saveTask(range1);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            rv = "";
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached; otherwise the
            // changes made through db in this call are discarded.
            db.endTransaction();
        }
        return rv;
    }

    /**
     * Inserts or updates a bill and returns its row id as text, or an empty string on failure.
     * With a bill token, an existing row matched by that token, or by generator id among owned
     * rows, is updated, and otherwise a row is inserted; without a token a new row is always
     * inserted and its id written back into the bill. isEvent only decides whether new_bill or
     * update_bill is sent. Vouchers and payments are written inside the same transaction.
     */
    public String saveBill(Bill bill, boolean isEvent) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("customer_token", bill.getCustomerToken());
        values.put("billtoken", bill.getBillToken());
        values.put("description", bill.getDescription());
        values.put("date", bill.getDate());
        values.put("amount", bill.getAmountValue().toString());
        values.put("duedate", bill.getDueDate());
        values.put("status", bill.getStatus());
        values.put("profile_detail", bill.getProfileDetail());
        values.put("detail", bill.getDetails());
        values.put("paiddate", bill.getPaidDate());
        values.put("billnumber", bill.getBillNumber());
        values.put("tags", bill.getTags());
        values.put("type", bill.getType());
        values.put("delivery_flag", bill.getDeliveryFlag());
        values.put("format_detail", bill.getFormatDetail());
        values.put("payments", bill.getPayments());
        // Stored from the boolean; every reader in this class treats the integer 1 as owned and
        // any other value as not owned.
        values.put("isowned", bill.isOwned());
        String rv = "";
        String billtoken = bill.getBillToken();
        long id;
        // A token makes repeated saves land on the same row: saving twice with one token updates
        // the first row instead of adding a second.
        if (billtoken != null) {
            db.beginTransaction();
            Cursor cursor = null;

            try {
                String where;
                String[] whereArgs;
                // With a generator id, a row also matches when it is owned and carries that
                // generator id, even if its token differs. The same where clause is reused for the
                // update below, so every matching row receives these values, while only the first
                // match's id is reported.
                if (bill.getGeneratorId() != null) {
                    where = "billtoken = ? OR (generatorid = ? AND isowned = 1)";
                    whereArgs = new String[]{billtoken, bill.getGeneratorId() == null ? "" : bill.getGeneratorId()};
                } else {
                    where = "billtoken = ?";
                    whereArgs = new String[]{billtoken};
                }

                // All columns are fetched, but only _id of the first matching row is read.
                cursor = db.query("bill_info", null, where, whereArgs, null, null, null);
                String recordId;
                if (cursor.moveToFirst()) {
                    if (AppUtils.debugMode) {
                        Log.d("BillInfo", "Bill " + billtoken + " is already exist and update the same");
                    }
                    recordId = cursor.getString(cursor.getColumnIndex("_id"));
                    id = Long.parseLong(recordId);
                    // update returns the count of rows changed; on zero the failure is logged, but
                    // id still holds the found row, so vouchers and payments are still rebuilt
                    // below.
                    if ((long) db.update("bill_info", values, where, whereArgs) > 0L) {
                        if (AppUtils.debugMode) {
                            Log.d("BillInfo", "Bill " + billtoken + " is updated");
                        }

                        if (isEvent) {
                            HashMap map1 = new HashMap();
                            map1.put("row_id", recordId);
                            this.notifyListeners("update_bill", map1);
                        }
                    } else {
                        Log.e("BillInfo", "Failed to update bill " + billtoken);
                    }
                } else {
                    // generatorid, local_date and generate_type are written only when a row is
                    // first inserted; later saves through the update branch leave them as first
                    // stored.
                    values.put("generatorid", bill.getGeneratorId());
                    values.put("local_date", bill.getLocalDate());
                    values.put("generate_type", bill.getGenerateType());
                    // insert returns -1 on failure, so id stays non-positive and both the voucher
                    // rebuild and savePayments are skipped.
                    id = db.insert("bill_info", "null", values);
                    if (id > 0L) {
                        if (AppUtils.debugMode) {
                            Log.i("BillInfo", "Bill " + billtoken + " is added");
                        }

                        recordId = String.valueOf(id);
                        if (isEvent) {
                            HashMap map2 = new HashMap();
                            map2.put("row_id", recordId);
                            this.notifyListeners("new_bill", map2);
                        }
                    } else {
                        Log.e("BillInfo", "Failed to insert bill entry");
                        recordId = "";
                    }
                }

                // Unlike updateBill and the token-less branch, this rebuild does not depend on
                // isInventoryEnabled; it runs whenever the row exists.
                if (id > 0L) {
                    String billDetail = bill.getDetails();
                    InvoiceDocument doc = new InvoiceDocument(billDetail);
                    ArrayList stockVouchers = doc.buildVouchers(bill);
                    InventoryManager inventoryManager =
                            InventoryManager.getInstance(this.context);
                    // Old vouchers for this bill token are deleted before the fresh ones are
                    // saved, so a repeated save with the same token does not leave duplicates.
                    inventoryManager.deleteByBillToken(bill.getBillToken(), bill.getRecordId());
                    inventoryManager.saveAll(stockVouchers);


                }

                // Runs even after a failed insert; savePayments then returns at once because id is
                // not positive.
                this.savePayments(bill.getPayments(), id);
                db.setTransactionSuccessful();
                // Set only after the commit flag; an exception anywhere earlier leaves rv at its
                // initial empty string.
                rv = recordId;
            } catch (Exception e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
        } else {
            // Without a token there is no lookup, so every call here adds a new row; saving the
            // same token-less bill twice yields two rows.
            db.beginTransaction();

            try {
                values.put("generatorid", bill.getGeneratorId());
                values.put("local_date", bill.getLocalDate());
                values.put("generate_type", bill.getGenerateType());
                // Each save in this branch inserts a fresh row, so the generator columns are
                // always written here.
                id = db.insert("bill_info", "null", values);
                if (id > 0L) {
                    if (AppUtils.debugMode) {
                        Log.d("BillInfo", "Pending bill is added to local db.");
                    }

                    rv = String.valueOf(id);
                    // Written back, so the caller's bill carries its new id.
                    bill.setRecordId(rv);
                    if (isEvent) {
                        HashMap map2 = new HashMap();
                        map2.put("row_id", rv);
                        this.notifyListeners("new_bill", map2);
                    }
                } else {
                    Log.e("BillInfo", "Failed to insert pending bill entry.");
                    rv = "";
                }

                // The row was just inserted, so there are no earlier vouchers to delete before
                // saving; the rebuild also requires inventory to be enabled on the bill.
                if ((bill.isInventoryEnabled()) && id > 0L) {
                    String billDetail = bill.getDetails();
                    InvoiceDocument doc = new InvoiceDocument(billDetail);
                    ArrayList stockVouchers = doc.buildVouchers(bill);
                    InventoryManager inventoryManager =
                            InventoryManager.getInstance(this.context);
                    inventoryManager.saveAll(stockVouchers);


                }

                // As in the token branch, a failed insert leaves id non-positive and savePayments
                // does nothing.
                this.savePayments(bill.getPayments(), id);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
                rv = "";
            } finally {
                db.endTransaction();
            }
        }

        return rv;
    }

    /**
     * Same as saveBill with events on; the returned id is discarded.
     */
    public void saveBillWithEvent(Bill vector) {
        this.saveBill(vector, true);
    }

    /**
     * Deletes one row by id and returns true only when a row was removed. After a removal it sends
     * delete_bill, deletes the bill's stock vouchers, clears the invoice token on the matching
     * order and removes the bill's payment rows; when no row matched, none of these run.
     */
    public boolean deleteBill(String recordId) {
        // The token is read before the delete because it cannot be looked up once the row is gone;
        // an unknown id yields an empty string.
        String billtoken = this.getBillToken(recordId);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        boolean rv = false;
        db.beginTransaction();

        try {
            // delete returns the number of rows removed; zero leaves rv false but still commits
            // the empty transaction.
            long rc = (long) db.delete("bill_info", "_id = ?", new String[]{recordId});
            if (rc > 0L) {
                HashMap extras = new HashMap();
                extras.put("row_id", String.valueOf(recordId));
                this.notifyListeners("delete_bill", extras);
                InventoryManager.getInstance(context).deleteByBillToken(billtoken, recordId);
                // Passing null detaches any order that pointed at this bill's token.
                OrderStore.getInstance(this.context).setInvoiceToken(billtoken, null);
                // recordId must be numeric here; a parse failure is caught below, leaves rv false
                // and rolls back the row delete.
                BillPaymentStore.getInstance(context).deleteByInvoiceId(Long.parseLong(recordId));
                rv = true;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        } finally {
            db.endTransaction();
        }

        return rv;
    }

    /**
     * Reassigns every row with this bill token to another customer. No event is sent, so listeners
     * learn of it only from a later change; the log line appears only in debug mode.
     */
    public void updateCustomer(String billToken, String customerToken) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("customer_token", customerToken);
        long rc = (long) db.update("bill_info", values, "billtoken = ?", new String[]{billToken});
        if (rc > 0L && AppUtils.debugMode) {
            Log.i("BillInfo", "Set customerToken: " + customerToken + " to billToken " + billToken);
        }
    }

    /**
     * Sets the token on the row with this id. The row_id sent with bill_token_updated is looked up
     * again through getBillIdByToken with the new token, which returns the first row holding that
     * token or that _id.
     */
    public void setBillToken(String recordid, String billtoken) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("billtoken", billtoken);
        long rc = (long) db.update("bill_info", values, "_id = ?", new String[]{recordid});
        if (rc > 0L) {
            if (AppUtils.debugMode) {
                Log.i("BillInfo", "Set billToken: " + billtoken + " to row " + recordid);
            }

            HashMap extras = new HashMap();
            // The lookup runs after the update, so the new token is already stored when it is
            // searched for.
            extras.put("row_id", this.getBillIdByToken(billtoken));
            this.notifyListeners("bill_token_updated", extras);
        }

    }

    /**
     * Sets a row's status, sends update_status and returns true when the row exists, false
     * otherwise.
     */
    public boolean updateStatus(String recordId, String status) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Status "2" is stored as "1"; every other value, including null, is stored unchanged.
        // Example: updateStatus(id, "2") writes 1 and sends update_status.
        if ("2".equals(status)) {
            status = "1";
        }

        values.put("status", status);
        long rc = (long) db.update("bill_info", values, "_id = ?", new String[]{recordId});
        if (rc > 0L) {
            HashMap extras = new HashMap();
            extras.put("row_id", String.valueOf(recordId));
            this.notifyListeners("update_status", extras);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same status mapping as updateStatus, with paiddate written in the same single update; a null
     * paidDate clears that column.
     */
    public boolean updateStatusAndPaidDate(String recordId, String status, String paidDate) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        if ("2".equals(status)) {
            status = "1";
        }

        values.put("status", status);
        values.put("paiddate", paidDate);
        long rc = (long) db.update("bill_info", values, "_id = ?", new String[]{recordId});
        if (rc > 0L) {
            HashMap extras = new HashMap();
            extras.put("row_id", String.valueOf(recordId));
            this.notifyListeners("update_status", extras);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewrites only the detail JSON. Unlike updateBill, stock vouchers and payments are not
     * rebuilt here, though listeners still receive update_bill.
     */
    public boolean updateDetails(String detail, String recordId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("detail", detail);
        long rc = (long) db.update("bill_info", values, "_id = ?", new String[]{recordId});
        if (rc > 0L) {
            HashMap extras = new HashMap();
            extras.put("row_id", recordId);
            this.notifyListeners("update_bill", extras);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads one bill by row id, or returns null when no row matches. With canSync true any row is
     * returned; with false, rows whose sync_type contains DB are hidden as well.
     */
    public Bill getBillById(String recordId, boolean canSync) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String where = "_id = ?";
        String[] whereArgs = new String[]{recordId};
        Bill rv = null;
        Cursor cursor;
        // The unfiltered path is what removeSyncTask uses, so it can find rows that carry a DB
        // task.
        if (canSync) {
            cursor = db.query("bill_info", null, where, whereArgs, null, null, null);
        } else {
            where = "_id = ? AND (sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
            cursor = db.query("bill_info", null, where, whereArgs, null, null, null);
        }

        if (cursor.moveToFirst()) {
            String billtoken = cursor.getString(cursor.getColumnIndex("billtoken"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String date = cursor.getString(cursor.getColumnIndex("date"));
            // amount is read as a double and turned back into text, so a stored 100 comes back in
            // the Bill as "100.0".
            Double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            String dueDate = cursor.getString(cursor.getColumnIndex("duedate"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String profile_detail = cursor.getString(cursor.getColumnIndex("profile_detail"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String paidDate = cursor.getString(cursor.getColumnIndex("paiddate"));
            String billNumber = cursor.getString(cursor.getColumnIndex("billnumber"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String deliveryFlag = cursor.getString(cursor.getColumnIndex("delivery_flag"));
            String syncTaskType = cursor.getString(cursor.getColumnIndex("sync_type"));
            String rowId = cursor.getString(cursor.getColumnIndex("_id"));
            String generate_type = cursor.getString(cursor.getColumnIndex("generate_type"));
            String generatorid = cursor.getString(cursor.getColumnIndex("generatorid"));
            String local_date = cursor.getString(cursor.getColumnIndex("local_date"));
            String formatDetail = cursor.getString(cursor.getColumnIndex("format_detail"));
            String payments = cursor.getString(cursor.getColumnIndex("payments"));
            // Only the exact integer 1 counts as owned.
            boolean isOwned = cursor.getInt(cursor.getColumnIndex("isowned")) == 1;
            String customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            rv =
                    new Bill(billtoken, description, date, String.valueOf(amount), dueDate,
                            status, detail, paidDate, billNumber, tags, type, deliveryFlag,
                            syncTaskType, rowId, generate_type, generatorid, local_date,
                            payments, isOwned, profile_detail, formatDetail, customerToken);
        }

        cursor.close();
        return rv;
    }

    /**
     * Lists bills of one type for one customer, newest first, hiding rows whose sync_type contains
     * DB. The status filter comes from statusFlags unless sortMode is given, in which case
     * sortMode replaces it. Optional fromDate and toDate bound the date column on both sides,
     * inclusively.
     */
    public BillList queryBills(String customerToken, int statusFlags, String billType, String sortMode, Date fromDate, Date toDate) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        BillList billList = new BillList();
        String customerWhere;
        if (customerToken == null) {
            // LIKE '%' matches any non-null text, so with no customer given, bills that have no
            // customer token are still left out.
            customerWhere = "%";
        } else {
            customerWhere = customerToken;
        }

        String sortOrder;
        if (sortMode == null) {
            sortOrder = "%";
        } else {
            sortOrder = sortMode;
        }

        String dateFrom = null;
        String dateTo = null;
        String statusExpr;
        if (fromDate != null) {
            // Formatted in local time first and then converted by toGmtTimestamp, so the bound
            // compares as text against the stored date strings.
            dateFrom = AppUtils.formatDate(fromDate, "yyyy-MM-dd HH:mm:ss");
            dateFrom = AppUtils.toGmtTimestamp(dateFrom);
        }

        if (toDate != null) {
            dateTo = AppUtils.formatDate(toDate, "yyyy-MM-dd HH:mm:ss");
            dateTo = AppUtils.toGmtTimestamp(dateTo);
        }

        String whereClause = customerWhere.equals("%") ? "customer_token LIKE ?" : "customer_token = ?";
        // statusFlags is a single choice here, not a bit mask: 1 or any unknown value keeps status
        // <= 3, 2 selects 101 to 103, 3 selects 201 and 4 selects 301.
        if (sortOrder.equals("%")) {
            statusExpr = "status <= 3";
            switch (statusFlags) {
                case 1:
                default:
                    break;
                case 2:
                    statusExpr = "status >= 101 AND status <= 103";
                    break;
                case 3:
                    statusExpr = "status = 201";
                    break;
                case 4:
                    statusExpr = "status = 301";
            }
        } else {
            // sortMode is spliced into the SQL text as-is, so it must already be a valid SQL
            // operand, such as a number or a quoted pattern.
            statusExpr = "status LIKE " + sortOrder;
        }

        String dateAscClause = null;
        String dateDescClause = null;
        if (dateFrom != null) {
            // Both date bounds are quoted into the SQL text and compare inclusively: date >= from
            // and date <= to.
            dateAscClause = "date >= '" + dateFrom + "'";
        }

        if (dateTo != null) {
            dateDescClause = "date <= '" + dateTo + "'";
        }

        // type = ? comes before the customer placeholder, which is why billType is the first bound
        // argument in the query below.
        String statusAndType = "(" + statusExpr + " AND type = ?  AND " + whereClause + ") AND (sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
        if (dateAscClause != null) {
            statusAndType = statusAndType.concat(" AND " + dateAscClause);
        }

        if (dateDescClause != null) {
            statusAndType = statusAndType.concat(" AND " + dateDescClause);
        }

        String orderBy = "date DESC";
        Cursor cursor = db.query("bill_info", null, statusAndType, new String[]{billType, customerWhere}, null, null, orderBy);

        while (cursor.moveToNext()) {
            String billtoken = cursor.getString(cursor.getColumnIndex("billtoken"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String date = cursor.getString(cursor.getColumnIndex("date"));
            Double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            String dueDate = cursor.getString(cursor.getColumnIndex("duedate"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String profile_detail = cursor.getString(cursor.getColumnIndex("profile_detail"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String paidDate = cursor.getString(cursor.getColumnIndex("paiddate"));
            String billNumber = cursor.getString(cursor.getColumnIndex("billnumber"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String deliveryFlag = cursor.getString(cursor.getColumnIndex("delivery_flag"));
            String syncTaskType = cursor.getString(cursor.getColumnIndex("sync_type"));
            String recordId = cursor.getString(cursor.getColumnIndex("_id"));
            String generate_type = cursor.getString(cursor.getColumnIndex("generate_type"));
            String generatorid = cursor.getString(cursor.getColumnIndex("generatorid"));
            String local_date = cursor.getString(cursor.getColumnIndex("local_date"));
            String formatDetail = cursor.getString(cursor.getColumnIndex("format_detail"));
            String payments = cursor.getString(cursor.getColumnIndex("payments"));
            boolean isOwned = cursor.getInt(cursor.getColumnIndex("isowned")) == 1;
            String custmerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            billList.addBill(new Bill(billtoken, description, date,
                    String.valueOf(amount), dueDate, status, detail, paidDate,
                    billNumber, tags, type, deliveryFlag, syncTaskType, recordId,
                    generate_type, generatorid, local_date, payments, isOwned, profile_detail,
                    formatDetail, custmerToken));
        }

        cursor.close();
        return billList;
    }

    /**
     * Same as getBillById but keyed by bill token; when several rows share a token only the first
     * one returned is used.
     */
    public Bill getBill(String billtoken, boolean canSync) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String where = "billtoken = ?";
        String[] whereArgs = new String[]{billtoken};
        Bill rv = null;
        Cursor cursor;
        if (canSync) {
            cursor = db.query("bill_info", null, where, whereArgs, null, null, null);
        } else {
            where = "billtoken = ? AND (sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
            cursor = db.query("bill_info", null, where, whereArgs, null, null, null);
        }

        if (cursor.moveToFirst()) {
            String billToken = cursor.getString(cursor.getColumnIndex("billtoken"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String date = cursor.getString(cursor.getColumnIndex("date"));
            Double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            String dueDate = cursor.getString(cursor.getColumnIndex("duedate"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String profile_detail = cursor.getString(cursor.getColumnIndex("profile_detail"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String paidDate = cursor.getString(cursor.getColumnIndex("paiddate"));
            String billNumber = cursor.getString(cursor.getColumnIndex("billnumber"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String deliveryFlag = cursor.getString(cursor.getColumnIndex("delivery_flag"));
            String syncTaskType = cursor.getString(cursor.getColumnIndex("sync_type"));
            String recordId = cursor.getString(cursor.getColumnIndex("_id"));
            String generate_type = cursor.getString(cursor.getColumnIndex("generate_type"));
            String generatorid = cursor.getString(cursor.getColumnIndex("generatorid"));
            String local_date = cursor.getString(cursor.getColumnIndex("local_date"));
            String formatDetail = cursor.getString(cursor.getColumnIndex("format_detail"));
            String payments = cursor.getString(cursor.getColumnIndex("payments"));
            boolean isOwned = cursor.getInt(cursor.getColumnIndex("isowned")) == 1;
            String customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            rv =
                    new Bill(billToken, description, date, String.valueOf(amount),
                            dueDate, status, detail, paidDate, billNumber, tags, type,
                            deliveryFlag, syncTaskType, recordId, generate_type, generatorid,
                            local_date, payments, isOwned, profile_detail, formatDetail,
                            customerToken);
        }

        cursor.close();
        return rv;
    }

    /**
     * Counts owned rows across the whole table, including rows whose sync_type contains DB.
     */
    public int countOwnedBills() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String where = "isowned = 1";
        Cursor cursor = db.query("bill_info", null, where, null, null, null, null);
        int rv = cursor.getCount();
        cursor.close();
        return rv;
    }

    /**
     * Counts rows whose sync_type text contains GB anywhere in it.
     */
    public int countPendingSyncBills() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String where = "sync_type LIKE '%GB%'";
        Cursor cursor = db.query("bill_info", null, where, null, null, null, null);
        int rv = cursor.getCount();
        cursor.close();
        return rv;
    }

    /**
     * Loads every bill; canSync false hides rows whose sync_type contains DB, while true returns
     * those too. No ORDER BY is given, so the order is whatever SQLite yields.
     */
    public ArrayList getAllBills(boolean canSync) {
        ArrayList billList = new ArrayList();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String where;
        if (canSync) {
            where = null;
        } else {
            where = "sync_type IS NULL OR sync_type NOT LIKE '%DB%'";
        }

        Cursor cursor = db.query("bill_info", null, where, null, null, null, null);

        while (cursor.moveToNext()) {
            Bill bill = null;
            String billtoken = cursor.getString(cursor.getColumnIndex("billtoken"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String date = cursor.getString(cursor.getColumnIndex("date"));
            Double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            String dueDate = cursor.getString(cursor.getColumnIndex("duedate"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String profile_detail = cursor.getString(cursor.getColumnIndex("profile_detail"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String paidDate = cursor.getString(cursor.getColumnIndex("paiddate"));
            String billNumber = cursor.getString(cursor.getColumnIndex("billnumber"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String deliveryFlag = cursor.getString(cursor.getColumnIndex("delivery_flag"));
            String syncTaskType = cursor.getString(cursor.getColumnIndex("sync_type"));
            String recordId = cursor.getString(cursor.getColumnIndex("_id"));
            String generate_type = cursor.getString(cursor.getColumnIndex("generate_type"));
            String generatorid = cursor.getString(cursor.getColumnIndex("generatorid"));
            String local_date = cursor.getString(cursor.getColumnIndex("local_date"));
            String formatDetail = cursor.getString(cursor.getColumnIndex("format_detail"));
            String payments = cursor.getString(cursor.getColumnIndex("payments"));
            boolean isOwned = cursor.getInt(cursor.getColumnIndex("isowned")) == 1;
            String customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            bill =
                    new Bill(billtoken, description, date, String.valueOf(amount), dueDate, status,
                            detail, paidDate, billNumber, tags, type, deliveryFlag, syncTaskType,
                            recordId, generate_type, generatorid, local_date, payments, isOwned,
                            profile_detail, formatDetail, customerToken);
            billList.add(bill);
            if (cursor.isLast()) {
                break;
            }
        }

        cursor.close();
        return billList;
    }

    /**
     * Returns the token stored for a row id, or an empty string when no row matches; a row with a
     * NULL token yields null.
     */
    public String getBillToken(String recordId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String where = "_id = ? ";
        String[] whereArgs = new String[]{recordId};
        Cursor cursor = db.query("bill_info", new String[]{"billtoken"}, where, whereArgs, null, null, null);
        String rv = "";
        if (cursor.moveToFirst()) {
            rv = cursor.getString(cursor.getColumnIndex("billtoken"));
        }

        cursor.close();
        return rv;
    }

    /**
     * Returns the status text for a row id, or an empty string when no row matches.
     */
    public String getBillStatus(String recordId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String where = "_id = ? ";
        String[] whereArgs = new String[]{recordId};
        Cursor cursor = db.query("bill_info", new String[]{"status"}, where, whereArgs, null, null, null);
        String rv = "";
        if (cursor.moveToFirst()) {
            rv = cursor.getString(cursor.getColumnIndex("status"));
        }

        cursor.close();
        return rv;
    }

    /**
     * The one argument is matched against both billtoken and _id, so either a token or a record id
     * resolves to the row id; an empty string means neither matched.
     */
    public String getBillIdByToken(String billToken) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String where = "billtoken = ? OR _id = ?";
        String[] whereArgs = new String[]{billToken, billToken};
        Cursor cursor = db.query("bill_info", new String[]{"_id"}, where, whereArgs, null, null, null);
        String rv = "";
        if (cursor.moveToFirst()) {
            rv = cursor.getString(cursor.getColumnIndex("_id"));
        }

        cursor.close();
        return rv;
    }

    /**
     * Returns an open cursor over the customer's visible bills, ordered by date ascending; the
     * caller must close it. A null customerToken returns null instead of a cursor.
     */
    public Cursor getBillsByCustomer(String customerToken) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        String orderBy = "date";
        if (customerToken != null) {
            String where = "(customer_token = ?) AND (sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
            String[] whereArgs = new String[]{customerToken};
            cursor = db.query("bill_info", null, where, whereArgs, null, null, orderBy);
        }

        return cursor;
    }

    /**
     * Copies sendertel, receivertel and local_token of the first row with this token into a map
     * under the same keys; the map is empty when no row matches.
     */
    public HashMap getSenderReceiverInfo(String billToken) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        HashMap map = new HashMap();
        Cursor cursor = db.query("bill_info", null, "billtoken = ?", new String[]{billToken}, null, null, null);
        if (cursor.moveToNext()) {
            String senderTel = cursor.getString(cursor.getColumnIndex("sendertel"));
            String receiverTel = cursor.getString(cursor.getColumnIndex("receivertel"));
            String localToken = cursor.getString(cursor.getColumnIndex("local_token"));
            map.put("sendertel", senderTel);
            map.put("receivertel", receiverTel);
            map.put("local_token", localToken);
        }

        cursor.close();
        return map;
    }

    /**
     * Sums and counts payment rows joined to their bills. statusFlags bits add OR alternatives: 1
     * status <= 3, 16 status = 1, 2 status 101 to 103, 8 status 301, 4 status 201. typeFlags bits
     * 1, 2 and 4 add type 1, type 0 and type 2. The date bounds apply to the bill date and
     * dueDateFlags picks one due-date test. Example: statusFlags 5 with typeFlags 3 gives
     * (invoices.status <= 3 OR invoices.status = 201) AND (invoices.type = 1 OR invoices.type =
     * 0).
     */
    public TaxRate getPaymentSummary(String customerToken, int statusFlags, int typeFlags, String dateFrom, String dateTo, int dueDateFlags) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        int count = 0;
        double totalAmount = 0.0D;
        // A null customer becomes the pattern %, which the LIKE form below uses to match every
        // non-null customer token.
        if (customerToken == null) {
            customerToken = "%";
        }

        if (dateFrom != null) {
            dateFrom = AppUtils.toGmtTimestamp(dateFrom);
        }

        if (dateTo != null) {
            dateTo = AppUtils.toGmtTimestamp(dateTo);
        }

        String vat = "";
        String tax = ")";
        String custWhere;
        String vatWhere;
        String stWhere;
        if (customerToken.equals("%")) {
            custWhere = "invoices.customer_token LIKE ?";
        } else {
            custWhere = "invoices.customer_token = ?";
        }

        vatWhere = null;
        if ((statusFlags & 1) != 0) {
            vatWhere = "(invoices.status <= 3";
        }

        // Each bit after the first set one appends OR to the open parenthesis; if it is the first
        // bit set, it opens a new parenthesis. The single closing parenthesis is added once all
        // bits are read.
        if ((statusFlags & 16) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "status = 1";
        }

        if ((statusFlags & 2) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "(invoices.status >= 101 AND invoices.status <= 103)";
        }

        if ((statusFlags & 8) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "invoices.status = 301";
        }

        if ((statusFlags & 4) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "invoices.status = 201";
        }

        if (vatWhere != null) {
            vatWhere = vatWhere + ")";
        }

        stWhere = null;
        // The type clause is built the same way; tax serves only as a scratch prefix for the
        // type-2 step.
        if ((typeFlags & 1) != 0) {
            stWhere = "(invoices.type = 1";
        }

        if ((typeFlags & 2) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "invoices.type = 0";
        }

        if ((typeFlags & 4) != 0) {
            if (stWhere != null) {
                tax = stWhere + " OR ";
            } else {
                tax = "(";
            }

            stWhere = tax + "invoices.type = 2";
        }

        // From here vat holds the finished type clause rather than a piece of the status clause.
        if (stWhere != null) {
            vat = stWhere + ")";
        } else {
            vat = stWhere;
        }

        String saleWhere = "1";
        if (dateFrom != null) {
            saleWhere = "invoices.date >= '" + dateFrom + "'";
        }

        // dateFrom and dateTo are reused from here: dateFrom ends as the upper-bound clause and
        // dateTo as the due-date clause, and the literal 1 stands for an always-true clause when a
        // bound or test is absent.
        dateFrom = "1";
        if (dateTo != null) {
            dateFrom = "invoices.date <= '" + dateTo + "'";
        }

        dateTo = "1";
        // Only one due-date test applies, checked in the order 4, 2, 1: bit 4 keeps bills due
        // after today, 2 due today, 1 due before today. date(duedate,'localtime') reads the stored
        // value as UTC and turns it into a local calendar date before comparing.
        if ((dueDateFlags & 4) != 0) {
            dateTo = "date(duedate,'localtime') > date('now','localtime')";
        } else if ((dueDateFlags & 2) != 0) {
            dateTo = "date(duedate,'localtime') = date('now','localtime')";
        } else if ((dueDateFlags & 1) != 0) {
            dateTo = "date(duedate,'localtime') < date('now','localtime')";
        }

        // Bills whose sync_type contains DB are left out of every total.
        String paginationWhere = "(sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
        String where =
                "SELECT SUM(payments.amount) as payment, COUNT(payments.invoice_id) as count"
                        + " FROM bill_info as invoices INNER JOIN invoice_payment_info"
                        + " as payments ON invoices._id = payments.invoice_id"
                        + " WHERE " + custWhere + " AND " + vatWhere + " AND " + vat + " AND "
                        + saleWhere + " AND " + dateFrom + " AND " + dateTo + " AND "
                        + paginationWhere;
        // Only the customer value is bound; every other filter is already part of the SQL text.
        String[] whereArgs = new String[]{customerToken};
        Cursor cursor = db.rawQuery(where, whereArgs);

        // The aggregate query yields a single row, so the loop sets the total and count once.
        while (cursor.moveToNext()) {
            totalAmount = cursor.getDouble(cursor.getColumnIndex("payment"));
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        cursor.close();
        return new TaxRate(totalAmount, count);
    }

    /**
     * Builds the same filter as getPaymentSummary, further narrowed to the bill whose _id equals
     * invoiceId. orderState and proformaFlag play the roles of the status and type masks, stockId
     * and productId serve as the lower and upper bill-date bounds, and the bits of amount choose
     * the due-date test.
     */
    public TaxRate getInvoicePaymentSummary(String customerToken, long invoiceId, int orderState, int proformaFlag, String stockId, String productId, int amount) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        int count = 0;
        double totalAmount = 0.0D;
        if (customerToken == null) {
            customerToken = "%";
        }

        if (stockId != null) {
            stockId = AppUtils.toGmtTimestamp(stockId);
        }

        if (productId != null) {
            productId = AppUtils.toGmtTimestamp(productId);
        }

        String vat = "";
        String tax = ")";
        String custWhere;
        String vatWhere;
        String stWhere;
        if (customerToken.equals("%")) {
            custWhere = "invoices.customer_token LIKE ?";
        } else {
            custWhere = "invoices.customer_token = ?";
        }

        vatWhere = null;
        if ((orderState & 1) != 0) {
            vatWhere = "(invoices.status <= 3";
        }

        if ((orderState & 16) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "status = 1";
        }

        if ((orderState & 2) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "(invoices.status >= 101 AND invoices.status <= 103)";
        }

        if ((orderState & 8) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "invoices.status = 301";
        }

        if ((orderState & 4) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "invoices.status = 201";
        }

        if (vatWhere != null) {
            vatWhere = vatWhere + ")";
        }

        stWhere = null;
        if ((proformaFlag & 1) != 0) {
            stWhere = "(invoices.type = 1";
        }

        if ((proformaFlag & 2) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "invoices.type = 0";
        }

        if ((proformaFlag & 4) != 0) {
            if (stWhere != null) {
                tax = stWhere + " OR ";
            } else {
                tax = "(";
            }

            stWhere = tax + "invoices.type = 2";
        }

        if (stWhere != null) {
            vat = stWhere + ")";
        } else {
            vat = stWhere;
        }

        String saleWhere = "1";
        if (stockId != null) {
            saleWhere = "invoices.date >= '" + stockId + "'";
        }

        stockId = "1";
        if (productId != null) {
            stockId = "invoices.date <= '" + productId + "'";
        }

        productId = "1";
        if ((amount & 4) != 0) {
            productId = "date(duedate,'localtime') > date('now','localtime')";
        } else if ((amount & 2) != 0) {
            productId = "date(duedate,'localtime') = date('now','localtime')";
        } else if ((amount & 1) != 0) {
            productId = "date(duedate,'localtime') < date('now','localtime')";
        }

        String paginationWhere = "(sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
        // invoiceId is a long, so its decimal text is placed straight into the SQL.
        String where =
                "SELECT SUM(payments.amount) as payment, COUNT(payments.invoice_id) as count"
                        + " FROM bill_info as invoices INNER JOIN invoice_payment_info as payments"
                        + " ON invoices._id = payments.invoice_id WHERE " + custWhere + " AND "
                        + vatWhere + " AND " + vat + " AND invoices._id = " + invoiceId + " AND "
                        + saleWhere + " AND " + stockId + " AND " + productId + " AND "
                        + paginationWhere;
        String[] whereArgs = new String[]{customerToken};
        Cursor cursor = db.rawQuery(where, whereArgs);

        while (cursor.moveToNext()) {
            totalAmount = cursor.getDouble(cursor.getColumnIndex("payment"));
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        cursor.close();
        return new TaxRate(totalAmount, count);
    }

    /**
     * Sums and counts payments like getPaymentSummary, but the date bounds apply to each payment's
     * payment_date, there is no due-date test, and bit 32 of statusFlags adds status = 3 where
     * getPaymentSummary uses bit 16 for status = 1.
     */
    public TaxRate getPaymentsByPaymentDate(String customerToken, int statusFlags, int typeFlags, String dateFrom, String dateTo) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        int count = 0;
        double totalAmount = 0.0D;
        if (customerToken == null) {
            customerToken = "%";
        }

        if (dateFrom != null) {
            dateFrom = AppUtils.toGmtTimestamp(dateFrom);
        }

        if (dateTo != null) {
            dateTo = AppUtils.toGmtTimestamp(dateTo);
        }

        String vat = "";
        String tax = ")";
        String custWhere;
        String vatWhere;
        String stWhere;
        if (customerToken.equals("%")) {
            custWhere = "invoices.customer_token LIKE ?";
        } else {
            custWhere = "invoices.customer_token = ?";
        }

        vatWhere = null;
        if ((statusFlags & 1) != 0) {
            vatWhere = "(invoices.status <= 3";
        }

        // Bit 16 is not recognised in this method; status = 3 is reached only through bit 32.
        if ((statusFlags & 32) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "status = 3";
        }

        if ((statusFlags & 2) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "(invoices.status >= 101 AND invoices.status <= 103)";
        }

        if ((statusFlags & 8) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "invoices.status = 301";
        }

        if ((statusFlags & 4) != 0) {
            if (vatWhere != null) {
                vat = vatWhere + " OR ";
            } else {
                vat = "(";
            }

            vatWhere = vat + "invoices.status = 201";
        }

        if (vatWhere != null) {
            vatWhere = vatWhere + ")";
        }

        stWhere = null;
        if ((typeFlags & 1) != 0) {
            stWhere = "(invoices.type = 1";
        }

        if ((typeFlags & 2) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "invoices.type = 0";
        }

        if ((typeFlags & 4) != 0) {
            if (stWhere != null) {
                tax = stWhere + " OR ";
            } else {
                tax = "(";
            }

            stWhere = tax + "invoices.type = 2";
        }

        if (stWhere != null) {
            vat = stWhere + ")";
        } else {
            vat = stWhere;
        }

        String saleWhere = "1";
        if (dateFrom != null) {
            // Bounds are compared against the payment's own date, so a bill dated outside the
            // range still contributes payments made inside it.
            saleWhere = "payments.payment_date >= '" + dateFrom + "'";
        }

        dateFrom = "1";
        if (dateTo != null) {
            dateFrom = "payments.payment_date <= '" + dateTo + "'";
        }

        // dateTo is reused here to hold the sync_type filter, which becomes the last clause of the
        // query.
        dateTo = "(sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
        String where =
                "SELECT SUM(payments.amount) as payment, COUNT(payments.invoice_id) as count"
                        + " FROM bill_info as invoices"
                        + " INNER JOIN invoice_payment_info as payments ON invoices._id = payments"
                        + ".invoice_id"
                        + " WHERE " + custWhere + " AND " + vatWhere + " AND " + vat + " AND "
                        + saleWhere + " AND " + dateFrom + " AND " + dateTo;
        String[] whereArgs = new String[]{customerToken};
        Cursor cursor = db.rawQuery(where, whereArgs);

        while (cursor.moveToNext()) {
            totalAmount = cursor.getDouble(cursor.getColumnIndex("payment"));
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        cursor.close();
        return new TaxRate(totalAmount, count);
    }

    /**
     * Returns one Transaction per payment row, oldest payment first, each carrying its bill's
     * detail, type, number, date, status and total. Status bits 1, 2, 8 and 4 map to the same
     * clauses as in the summaries, while 16 and 32 are not recognised. Type bits and payment-date
     * bounds work as in getPaymentsByPaymentDate.
     */
    public ArrayList getPaymentsList(String customerToken, int statusFlags, int typeFlags, String dateFrom, String dateTo) {
        ArrayList paymentList = new ArrayList();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String customerWhere;
        if (customerToken == null) {
            customerWhere = "%";
        } else {
            customerWhere = customerToken;
        }

        if (dateFrom != null) {
            dateFrom = AppUtils.toGmtTimestamp(dateFrom);
        }

        if (dateTo != null) {
            dateTo = AppUtils.toGmtTimestamp(dateTo);
        }

        String custWhere;
        if (customerWhere.equals("%")) {
            custWhere = "invoices.customer_token LIKE ?";
        } else {
            custWhere = "invoices.customer_token = ?";
        }

        // Unlike the summary methods, each clause here has its own variable, so statusWhere and
        // typeWhere keep one meaning throughout.
        String statusWhere = null;
        if ((statusFlags & 1) != 0) {
            statusWhere = "(invoices.status <= 3";
        }

        if ((statusFlags & 2) != 0) {
            if (statusWhere != null) {
                statusWhere = statusWhere + " OR ";
            } else {
                statusWhere = "(";
            }

            statusWhere = statusWhere + "(invoices.status >= 101 AND invoices.status <= 103)";
        }

        if ((statusFlags & 8) != 0) {
            if (statusWhere != null) {
                statusWhere = statusWhere + " OR ";
            } else {
                statusWhere = "(";
            }

            statusWhere = statusWhere + "invoices.status = 301";
        }

        if ((statusFlags & 4) != 0) {
            if (statusWhere != null) {
                statusWhere = statusWhere + " OR ";
            } else {
                statusWhere = "(";
            }

            statusWhere = statusWhere + "invoices.status = 201";
        }

        if (statusWhere != null) {
            statusWhere = statusWhere + ")";
        }

        String typeWhere = null;
        if ((typeFlags & 1) != 0) {
            typeWhere = "(invoices.type = 1";
        }

        if ((typeFlags & 2) != 0) {
            if (typeWhere != null) {
                typeWhere = typeWhere + " OR ";
            } else {
                typeWhere = "(";
            }

            typeWhere = typeWhere + "invoices.type = 0";
        }

        if ((typeFlags & 4) != 0) {
            if (typeWhere != null) {
                typeWhere = typeWhere + " OR ";
            } else {
                typeWhere = "(";
            }

            typeWhere = typeWhere + "invoices.type = 2";
        }

        if (typeWhere != null) {
            typeWhere = typeWhere + ")";
        }

        String fromWhere = "1";
        if (dateFrom != null) {
            fromWhere = "payments.payment_date >= '" + dateFrom + "'";
        }

        String toWhere = "1";
        if (dateTo != null) {
            toWhere = "payments.payment_date <= '" + dateTo + "'";
        }

        // The ORDER BY travels inside this last clause, so it must stay at the very end of the
        // assembled query.
        String paginationWhere =
                "(sync_type IS NULL OR sync_type NOT LIKE '%DB%') ORDER BY payments.payment_date "
                        + "ASC";
        // The bill's type and amount are aliased because the payment table has its own type and
        // amount columns; the aliases let the reads below take type and amount from payments.* and
        // the bill values from invoice_type and invoice_amount.
        String query =
                "SELECT payments.*, invoices.detail, invoices.type as invoice_type, invoices"
                        + ".billnumber, invoices.date, invoices.status, invoices.amount as "
                        + "invoice_amount"
                        + " FROM bill_info as invoices INNER JOIN invoice_payment_info as payments"
                        + " ON invoices._id = payments.invoice_id WHERE " + custWhere + " AND "
                        + statusWhere + " AND " + typeWhere + " AND " + fromWhere + " AND " + toWhere
                        + " AND " + paginationWhere + ";";
        // Only the customer value is bound; the placeholder sits in custWhere, the first clause of
        // the WHERE.
        Cursor cursor = db.rawQuery(query, new String[]{customerWhere});

        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("invoice_id"));
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            String typeStr = cursor.getString(cursor.getColumnIndex("type"));
            int is_generate = cursor.getInt(cursor.getColumnIndex("is_generate"));
            String paymentDt = cursor.getString(cursor.getColumnIndex("payment_date"));
            String receiptNo = cursor.getString(cursor.getColumnIndex("receipt_no"));
            String reference = cursor.getString(cursor.getColumnIndex("reference"));
            int returnid = cursor.getInt(cursor.getColumnIndex("return_id"));
            String billDetail = cursor.getString(cursor.getColumnIndex("detail"));
            String invoiceType = cursor.getString(cursor.getColumnIndex("invoice_type"));
            String invoiceNo = cursor.getString(cursor.getColumnIndex("billnumber"));
            String invoiceDate = cursor.getString(cursor.getColumnIndex("date"));
            String invoiceStatus = cursor.getString(cursor.getColumnIndex("status"));
            double invoiceTotal = cursor.getDouble(cursor.getColumnIndex("invoice_amount"));
            // invoice_id from the payment row becomes the transaction's invoice id, and
            // updateDetails attaches the bill fields read from the joined row.
            Transaction payment = new Transaction(id, paymentDt, amount, typeStr, reference, receiptNo, is_generate, returnid);
            payment.updateDetails(billDetail, invoiceType, invoiceNo, invoiceDate, invoiceStatus, invoiceTotal);
            paymentList.add(payment);
        }

        cursor.close();
        return paymentList;
    }

    /**
     * Returns one ContactEntry per customer token found in visible bills, joined with
     * customer_info for name, telephone and detail. The date is the latest bill date of that
     * customer. Customers with no customer_info row still appear, with null name, telephone and
     * labels.
     */
    public ArrayList getCustomers() {
        ArrayList contactList = new ArrayList();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // GROUP BY t1.customer_token folds all bills of a customer into one row, and MAX(date)
        // keeps the newest bill date for that group.
        String contactQuery =
                "SELECT t1.customer_token, customer_info.detail, MAX(date) AS date, customer_info"
                        + ".name, customer_info.telephone FROM bill_info AS t1 LEFT JOIN "
                        + "customer_info ON t1.customer_token = customer_info.customer_token "
                        + "WHERE (t1.sync_type IS NULL OR t1.sync_type NOT LIKE '%DB%')  GROUP "
                        + "BY t1.customer_token ORDER BY t1.date DESC;";
        Cursor cursor = db.rawQuery(contactQuery, null);

        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            String date = cursor.getString(cursor.getColumnIndex("date"));
            String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String label = null;
            if (detail != null) {
                try {
                    JSONObject json = new JSONObject(detail);
                    // The labels value is read as a string; it stays null when detail is missing,
                    // is not valid JSON, or has no labels.
                    if (json.isNull("labels")) {
                        label = null;
                    } else {
                        label = json.getString("labels");
                    }
                } catch (JSONException e) {
                    label = null;
                }
            }

            // The group formed by bills with no customer token comes back with a null token and is
            // skipped.
            if (customerToken != null) {
                ContactEntry entry = new ContactEntry(name, date, telephone, customerToken, label, null);
                contactList.add(entry);
            }

            if (cursor.isLast()) {
                break;
            }
        }

        cursor.close();
        return contactList;
    }

    /**
     * Returns the newest visible bill of this customer by date, or null when customerToken is null
     * or the customer has none.
     */
    public Bill getLatestBillForCustomer(String customerToken) {
        String orderBy = "date DESC";
        Bill bill = null;

        if (customerToken != null) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            // Rows whose sync_type contains DB are hidden, so the newest such row is never
            // returned.
            String where = "customer_token = ? AND (sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
            String[] whereArgs = new String[]{customerToken};
            Cursor cursor = db.query("bill_info", null, where, whereArgs, null, null, orderBy);

            if (cursor.moveToNext()) {
                String billtoken = cursor.getString(cursor.getColumnIndex("billtoken"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                Double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
                String dueDate = cursor.getString(cursor.getColumnIndex("duedate"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String profile_detail = cursor.getString(cursor.getColumnIndex("profile_detail"));
                String detail = cursor.getString(cursor.getColumnIndex("detail"));
                String paidDate = cursor.getString(cursor.getColumnIndex("paiddate"));
                String billNumber = cursor.getString(cursor.getColumnIndex("billnumber"));
                String tags = cursor.getString(cursor.getColumnIndex("tags"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String deliveryFlag = cursor.getString(cursor.getColumnIndex("delivery_flag"));
                String syncTaskType = cursor.getString(cursor.getColumnIndex("sync_type"));
                String recordId = cursor.getString(cursor.getColumnIndex("_id"));
                String generate_type = cursor.getString(cursor.getColumnIndex("generate_type"));
                String generatorid = cursor.getString(cursor.getColumnIndex("generatorid"));
                String local_date = cursor.getString(cursor.getColumnIndex("local_date"));
                String formatDetail = cursor.getString(cursor.getColumnIndex("format_detail"));
                String payments = cursor.getString(cursor.getColumnIndex("payments"));
                boolean isOwned = cursor.getInt(cursor.getColumnIndex("isowned")) == 1;
                String custmerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
                bill =
                        new Bill(billtoken, description, date, String.valueOf(amount), dueDate,
                                status, detail, paidDate, billNumber, tags, type, deliveryFlag,
                                syncTaskType, recordId, generate_type, generatorid, local_date,
                                payments,
                                isOwned, profile_detail, formatDetail, custmerToken);
            }
            cursor.close();
        }
        return bill;
    }

    /**
     * Returns a logo URI rather than the format detail itself: the first non-empty getLogoUri from
     * this customer's non-owned, visible bills, newest first. Rows with a missing or unparsable
     * format_detail are skipped; null comes back when none yields a logo or customerToken is null.
     */
    public String getLatestFormatDetail(String customerToken) {
        String rv = null;
        if (customerToken != null) {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            String orderBy = "date DESC";
            // Only the format_detail column is fetched, and only rows with isowned = 0 are
            // considered.
            Cursor cursor =
                    db.query("bill_info", new String[]{"format_detail"}, "(customer_token = ? AND " + "isowned = 0) AND (sync_type IS NULL OR sync_type NOT LIKE '%DB%')", new String[]{customerToken}, null, null, orderBy);

            while (cursor.moveToNext()) {
                String formatDetail = cursor.getString(cursor.getColumnIndex("format_detail"));
                if (formatDetail != null) {
                    InvoiceFormat format = null;

                    try {
                        JSONObject json = new JSONObject(formatDetail);
                        format = new InvoiceFormat(json);
                    } catch (JSONException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                    }

                    if (format != null) {
                        rv = format.getLogoUri();
                        // An empty URI is turned into null so the loop keeps looking at older
                        // bills.
                        if (rv != null && rv.isEmpty()) {
                            rv = null;
                        }
                    }

                    if (rv != null) {
                        break;
                    }
                }
            }

            cursor.close();
        }

        return rv;
    }

    /**
     * Plain column update that sends no event; returns whether a row with this id existed.
     */
    public boolean setDueDate(String recordId, String dueDate) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("duedate", dueDate);
        long rc = (long) db.update("bill_info", values, "_id = ?", new String[]{recordId});
        return rc > 0L;
    }

    /**
     * Like setDueDate but for paiddate; neither of the two notifies listeners.
     */
    public boolean setPaidDate(String recordId, String paidDate) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("paiddate", paidDate);
        long rc = (long) db.update("bill_info", values, "_id = ?", new String[]{recordId});
        return rc > 0L;
    }

    /**
     * Returns false when a bill of the chosen kind already falls inside the current fiscal year,
     * or when no fiscal config can be loaded. Returns true when none exists or type is not 1, 2 or
     * 3. Type 1 checks type 0 bills with status <= 3, type 2 checks type 0 bills with status >=
     * 101, and type 3 checks type 1 bills with status <= 3.
     */
    public boolean canCreateInvoice(int type) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        SimpleDateFormat format = new SimpleDateFormat(this.context.getString(R.string.date_format), Locale.US);
        JSONObject config = this.loadFiscalConfig();
        if (config == null) {
            return false;
        } else {
            // Day 1 and month 0 are defaults for fields missing from the config, since JSON errors
            // are ignored; if startdate reads but startmonth fails, the read day is kept with
            // month 0.
            int startDate = 1;
            int startMonth = 0;

            try {
                startDate = config.getInt("startdate");
                startMonth = config.getInt("startmonth");
            } catch (JSONException e) {
            }

            Calendar now = Calendar.getInstance();
            Calendar financialCal = Calendar.getInstance();
            // MONTH is counted from 0.
            financialCal.set(Calendar.DAY_OF_MONTH, startDate);
            financialCal.set(Calendar.MONTH, startMonth);
            financialCal.set(Calendar.HOUR_OF_DAY, 0);
            financialCal.set(Calendar.MINUTE, 0);
            financialCal.set(Calendar.SECOND, 0);
            int year;
            // The fiscal year started this calendar year if its start moment has passed, otherwise
            // last year. Example: with startmonth 3 and startdate 1, a call in February yields a
            // window from the previous year's start to this year's, and a call in May from this
            // year's start to next year's.
            if (now.getTimeInMillis() > financialCal.getTimeInMillis()) {
                year = financialCal.get(Calendar.YEAR);
            } else {
                year = financialCal.get(Calendar.YEAR) - 1;
            }

            financialCal.set(Calendar.YEAR, year);
            Calendar endCal = Calendar.getInstance();
            endCal.set(Calendar.DAY_OF_MONTH, startDate);
            endCal.set(Calendar.MONTH, startMonth);
            endCal.set(Calendar.HOUR_OF_DAY, 0);
            endCal.set(Calendar.MINUTE, 0);
            endCal.set(Calendar.SECOND, 0);
            // The end is exactly one year after the start, and the query uses date < end, so the
            // window is half-open.
            endCal.set(Calendar.YEAR, financialCal.get(Calendar.YEAR) + 1);
            String where = null;
            // Any other type leaves where null, skips the query and returns true.
            if (type == 2) {
                where = "date >= ? AND date < ? AND type = 0 AND status >= 101";
            } else if (type == 1) {
                where = "date >= ? AND date < ? AND type = 0 AND status <= 3";
            } else if (type == 3) {
                where = "date >= ? AND date < ? AND type = 1 AND status <= 3";
            }

            if (where != null) {
                // Both bounds are formatted with the app's date_format pattern under Locale.US and
                // compared as text, so stored dates must use a pattern that sorts the same way as
                // time.
                Cursor cursor =
                        db.query("bill_info", new String[]{"billnumber"}, where,
                                new String[]{format.format(financialCal.getTime()),
                                        format.format(endCal.getTime())}, null, null, null);
                boolean found = cursor.moveToNext();
                cursor.close();
                if (found) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Returns true only when a bill with this number and of the chosen kind exists in the current
     * fiscal year, using the same window and type mapping as canCreateInvoice. Missing config or
     * an unknown type gives false.
     */
    public boolean hasBillInPeriod(String billNumber, int type) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        SimpleDateFormat format = new SimpleDateFormat(this.context.getString(R.string.date_format), Locale.US);
        JSONObject config = this.loadFiscalConfig();
        if (config == null) {
            return false;
        } else {
            int startDate = 1;
            int startMonth = 0;

            try {
                startDate = config.getInt("startdate");
                startMonth = config.getInt("startmonth");
            } catch (JSONException e) {
            }

            Calendar now = Calendar.getInstance();
            Calendar financialCal = Calendar.getInstance();
            financialCal.set(Calendar.DAY_OF_MONTH, startDate);
            financialCal.set(Calendar.MONTH, startMonth);
            financialCal.set(Calendar.HOUR_OF_DAY, 0);
            financialCal.set(Calendar.MINUTE, 0);
            financialCal.set(Calendar.SECOND, 0);
            // Unlike canCreateInvoice, milliseconds are cleared here as well, so both
            // bounds fall exactly on midnight.
            financialCal.set(Calendar.MILLISECOND, 0);
            int year;
            if (now.getTimeInMillis() > financialCal.getTimeInMillis()) {
                year = financialCal.get(Calendar.YEAR);
            } else {
                year = financialCal.get(Calendar.YEAR) - 1;
            }

            financialCal.set(Calendar.YEAR, year);
            Calendar endCal = Calendar.getInstance();
            endCal.set(Calendar.DAY_OF_MONTH, startDate);
            endCal.set(Calendar.MONTH, startMonth);
            endCal.set(Calendar.HOUR_OF_DAY, 0);
            endCal.set(Calendar.MINUTE, 0);
            endCal.set(Calendar.SECOND, 0);
            endCal.set(Calendar.MILLISECOND, 0);
            endCal.set(Calendar.YEAR, financialCal.get(Calendar.YEAR) + 1);
            String where = null;
            // The bill number is the first bound argument, followed by the start and end bounds of
            // the window.
            if (type == 2) {
                where = "billnumber = ? AND (date >= ? AND date < ?) AND type = 0 AND status >= " + "101";
            } else if (type == 1) {
                where = "billnumber = ? AND (date >= ? AND date < ?) AND type = 0 AND status <= 3";
            } else if (type == 3) {
                where = "billnumber = ? AND (date >= ? AND date < ?) AND type = 1 AND status <= 3";
            }

            if (where != null) {
                Cursor cursor =
                        db.query("bill_info", new String[]{"billnumber"}, where, new String[]{billNumber, format.format(financialCal.getTime()), format.format(endCal.getTime())}, null, null, null);
                boolean found = cursor.moveToNext();
                cursor.close();
                if (found) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Reads the fiscal_data.json asset as a JSON array and returns the object whose country equals
     * the device country code, falling back to the first entry. Returns null when the asset cannot
     * be read or parsed, when the array is empty, or when an entry checked before a match has no
     * country field.
     */
    private JSONObject loadFiscalConfig() {
        try {
            InputStream is;
            int size;
            byte[] buffer;
            String json;
            is = this.context.getAssets().open("fiscal_data.json");
            size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            // The top level must be an array; an object there throws and ends in the outer catch
            // with null.
            JSONArray array = new JSONArray(json);
            // A null country code skips the search and goes straight to the first entry.
            String country = AppUtils.getCountryCode(this.context, null);

            try {
                if (country != null) {
                    JSONObject defaultConfig = null;

                    for (int i = 0; i < array.length(); ++i) {
                        if (array.getJSONObject(i).getString("country").equals(country)) {
                            defaultConfig = array.getJSONObject(i);
                            break;
                        }
                    }

                    if (defaultConfig != null) {
                        return defaultConfig;
                    }
                }

                // Reached when no entry matched or the country code is null; an empty array throws
                // here and the inner catch returns null.
                return array.getJSONObject(0);
            } catch (JSONException e) {
                return null;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sums bill_info.amount and counts bills directly, with no payment join. Status bits: 1 status
     * <= 3, 16 status = 1, 32 status = 3, 2 status 101 to 103, 8 status 301, 4 status 201. Type
     * bits 1, 2 and 4 add types 1, 0 and 2, while date bounds and due-date bits work as in
     * getPaymentSummary. Example: statusFlags 1, typeFlags 2 and no dates total every visible bill
     * of type 0 with status <= 3.
     */
    public TaxRate getAmountSummary(String customerToken, int statusFlags, int typeFlags, String dateFrom, String dateTo, int dueDateFlags) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        int count = 0;
        double totalAmount = 0.0D;
        if (customerToken == null) {
            customerToken = "%";
        }

        if (dateFrom != null) {
            dateFrom = AppUtils.toGmtTimestamp(dateFrom);
        }

        if (dateTo != null) {
            dateTo = AppUtils.toGmtTimestamp(dateTo);
        }

        String custWhere;
        if (customerToken.equals("%")) {
            custWhere = "customer_token LIKE ?";
        } else {
            custWhere = "customer_token = ?";
        }

        String stWhere = null;
        if ((statusFlags & 1) != 0) {
            stWhere = "(status <= 3";
        }

        if ((statusFlags & 16) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "status = 1";
        }

        if ((statusFlags & 32) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "status = 3";
        }

        if ((statusFlags & 2) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "(status >= 101 AND status <= 103)";
        }

        if ((statusFlags & 8) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "status = 301";
        }

        if ((statusFlags & 4) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "status = 201";
        }

        if (stWhere != null) {
            stWhere = stWhere + ")";
        }

        String saleWhere = null;
        if ((typeFlags & 1) != 0) {
            saleWhere = "(type = 1";
        }

        // accWhere first holds a scratch prefix and ends as the closed type clause used in the
        // query.
        String accWhere;
        if ((typeFlags & 2) != 0) {
            if (saleWhere != null) {
                accWhere = saleWhere + " OR ";
            } else {
                accWhere = "(";
            }

            saleWhere = accWhere + "type = 0";
        }

        if ((typeFlags & 4) != 0) {
            if (saleWhere != null) {
                accWhere = saleWhere + " OR ";
            } else {
                accWhere = "(";
            }

            saleWhere = accWhere + "type = 2";
        }

        if (saleWhere != null) {
            accWhere = saleWhere + ")";
        } else {
            accWhere = saleWhere;
        }

        // Bounds apply to the bill's own date, inclusively on both sides.
        String fromWhere = "1";
        if (dateFrom != null) {
            fromWhere = "date >= '" + dateFrom + "'";
        }

        String toWhere = "1";
        if (dateTo != null) {
            toWhere = "date <= '" + dateTo + "'";
        }

        String dueWhere = "1";
        if ((dueDateFlags & 4) != 0) {
            dueWhere = "date(duedate,'localtime') > date('now', 'localtime')";
        } else if ((dueDateFlags & 2) != 0) {
            dueWhere = "date(duedate,'localtime') = date('now', 'localtime')";
        } else if ((dueDateFlags & 1) != 0) {
            dueWhere = "date(duedate,'localtime') < date('now', 'localtime')";
        }

        String paginationWhere = "(sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
        // Only the customer value is bound; everything else is already in the SQL text.
        String where = "SELECT SUM(amount) AS amount, COUNT(_id) as count FROM bill_info WHERE " + custWhere + " AND " + stWhere + " AND " + accWhere + " AND " + fromWhere + " AND " + toWhere + " AND " + dueWhere + " AND " + paginationWhere;
        String[] whereArgs = new String[]{customerToken};
        Cursor cursor = db.rawQuery(where, whereArgs);

        while (cursor.moveToNext()) {
            totalAmount = cursor.getDouble(cursor.getColumnIndex("amount"));
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        cursor.close();
        return new TaxRate(totalAmount, count);
    }

    /**
     * Combines several totals into one signed figure. Bit 1 of statusFlags brings in type 1 bill
     * amounts and their payments, bit 2 type 0 bill amounts and their payments, and bit 4
     * subtracts type 2 bill amounts. Example: type 0 bills 1000 with payments 400, type 1 bills
     * 300 with payments 100, bit 4 clear: 1000 + 100 - 400 - 300 = 400.
     */
    public double calculateBalance(String customerToken, int statusFlags, int typeFlags, String dateFrom, String dateTo) {
        double proformaAmount = 0.0D;
        double purchasesAmount;
        double purchasePayments;
        if ((statusFlags & 1) != 0) {
            // Bill amounts use status mask 1, so only status <= 3 counts here.
            purchasesAmount = this.getAmountSummary(customerToken, 1, 1, dateFrom, dateTo, 0).getTotal();
            // The caller's typeFlags is passed as the status mask of the payment query, and the
            // literal 1 as its type mask; the payment date is what the bounds filter.
            purchasePayments = this.getPaymentsByPaymentDate(customerToken, typeFlags, 1, dateFrom, dateTo).getTotal();
        } else {
            purchasesAmount = 0.0D;
            purchasePayments = 0.0D;
        }

        double salesAmount;
        double salesPayments;
        if ((statusFlags & 2) != 0) {
            salesAmount = this.getAmountSummary(customerToken, 1, 2, dateFrom, dateTo, 0).getTotal();
            salesPayments = this.getPaymentsByPaymentDate(customerToken, typeFlags, 2, dateFrom, dateTo).getTotal();
        } else {
            salesAmount = 0.0D;
            salesPayments = 0.0D;
        }

        // Type 0 bill amounts and payments on type 1 bills add, while payments on type 0 bills and
        // type 1 and type 2 bill amounts subtract.
        double closingBalance = salesAmount + purchasePayments - salesPayments - purchasesAmount
                - ((statusFlags & 4) != 0 ? this.getAmountSummary(customerToken, typeFlags, 4, dateFrom, dateTo, 0).getTotal() : 0.0D);
        if (closingBalance != 0.0D) {
            proformaAmount = closingBalance;
        }

        return proformaAmount;
    }

    /**
     * Turns the bill's payments JSON into payment rows for one invoice. Does nothing when payment
     * is null or invoiceId is not positive. Each item needs type, amount and date; reference and
     * receipt_no default to null, returnid to -1 and isgenerate to 0 when absent or null. A
     * non-empty list goes to insertPayments, while an empty list deletes the invoice's stored
     * payments.
     */
    private void savePayments(String payment, long invoiceId) {
        if (payment != null && invoiceId > 0L) {
            try {
                JSONObject json = new JSONObject(payment);
                PaymentLedger paymentLedger = new PaymentLedger(json);
                JSONArray paymentItemsArray = paymentLedger.getPaymentItems();
                ArrayList transactionArrayList = new ArrayList();

                // A JSONException on any item, for example a missing amount, ends the whole method
                // through the catch below, so nothing is written for that invoice in that call.
                for (int i = 0; i < paymentItemsArray.length(); ++i) {
                    JSONObject item = paymentItemsArray.getJSONObject(i);
                    String type = item.getString("type");
                    double amount = item.getDouble("amount");
                    String paymentDt = item.getString("date");
                    String reference = item.isNull("reference") ? null : item.getString("reference");
                    String receiptNo = item.isNull("receipt_no") ? null : item.getString("receipt_no");
                    // isNull is true for both a missing key and an explicit JSON null, so either
                    // case takes the default.
                    int returnId = item.isNull("returnid") ? -1 : item.getInt("returnid");
                    int isGenerate = item.isNull("isgenerate") ? 0 : item.getInt("isgenerate");
                    Transaction transaction = new Transaction(invoiceId, paymentDt, amount, type, reference, receiptNo, isGenerate, returnId);
                    transactionArrayList.add(transaction);
                }

                BillPaymentStore paymentStore =
                        BillPaymentStore.getInstance(this.context);
                // An empty item list removes all stored payments for the invoice rather than
                // inserting nothing.
                if (!transactionArrayList.isEmpty()) {
                    paymentStore.insertPayments(invoiceId, transactionArrayList);
                } else {
                    paymentStore.deleteByInvoiceId(invoiceId);
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns full Bill objects, oldest first, filtered by customer, status bits (1, 16, 32, 2, 8,
     * 4 as in getAmountSummary), type bits (1, 2, 4 for types 1, 0, 2) and inclusive bill-date
     * bounds, hiding rows whose sync_type contains DB. getLedgerEntries relies on the ascending
     * date order.
     */
    public ArrayList queryBillsFiltered(String customerToken, int statusFlags, int typeFlags, String dateFrom, String dateTo) {
        ArrayList billList = new ArrayList();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String customerWhere;
        if (customerToken == null) {
            customerWhere = "%";
        } else {
            customerWhere = customerToken;
        }

        if (dateFrom != null) {
            dateFrom = AppUtils.toGmtTimestamp(dateFrom);
        }

        if (dateTo != null) {
            dateTo = AppUtils.toGmtTimestamp(dateTo);
        }

        String custWhere;
        if (customerWhere.equals("%")) {
            custWhere = "customer_token LIKE ?";
        } else {
            custWhere = "customer_token = ?";
        }

        String vatWhere = null;
        if ((statusFlags & 1) != 0) {
            vatWhere = "(status <= 3";
        }

        if ((statusFlags & 16) != 0) {
            if (vatWhere != null) {
                vatWhere = vatWhere + " OR ";
            } else {
                vatWhere = "(";
            }

            vatWhere = vatWhere + "status = 1";
        }

        if ((statusFlags & 32) != 0) {
            if (vatWhere != null) {
                vatWhere = vatWhere + " OR ";
            } else {
                vatWhere = "(";
            }

            vatWhere = vatWhere + "status = 3";
        }

        if ((statusFlags & 2) != 0) {
            if (vatWhere != null) {
                vatWhere = vatWhere + " OR ";
            } else {
                vatWhere = "(";
            }

            vatWhere = vatWhere + "(status >= 101 AND status <= 103)";
        }

        if ((statusFlags & 8) != 0) {
            if (vatWhere != null) {
                vatWhere = vatWhere + " OR ";
            } else {
                vatWhere = "(";
            }

            vatWhere = vatWhere + "status = 301";
        }

        if ((statusFlags & 4) != 0) {
            if (vatWhere != null) {
                vatWhere = vatWhere + " OR ";
            } else {
                vatWhere = "(";
            }

            vatWhere = vatWhere + "status = 201";
        }

        if (vatWhere != null) {
            vatWhere = vatWhere + ")";
        }

        String stWhere = null;
        if ((typeFlags & 1) != 0) {
            stWhere = "(type = 1";
        }

        if ((typeFlags & 2) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "type = 0";
        }

        if ((typeFlags & 4) != 0) {
            if (stWhere != null) {
                stWhere = stWhere + " OR ";
            } else {
                stWhere = "(";
            }

            stWhere = stWhere + "type = 2";
        }

        if (stWhere != null) {
            stWhere = stWhere + ")";
        }

        String saleWhere = "1";
        if (dateFrom != null) {
            saleWhere = "date >= '" + dateFrom + "'";
        }

        String dueWhere = "1";
        if (dateTo != null) {
            dueWhere = "date <= '" + dateTo + "'";
        }

        String accWhere = "(sync_type IS NULL OR sync_type NOT LIKE '%DB%')";
        // orderBy and paginationWhere only alias the two date clauses; the actual ordering is the
        // ORDER BY date ASC written into the query.
        String orderBy = saleWhere;
        String paginationWhere = dueWhere;
        // SELECT * returns every column, so the getColumnIndex reads below find the same names as
        // the table queries elsewhere in this class.
        String where =
                "SELECT * FROM bill_info WHERE " + custWhere + " AND " + vatWhere + " AND "
                        + stWhere + " AND " + orderBy + " AND " + paginationWhere + " AND "
                        + accWhere + " ORDER BY date ASC;";
        String[] whereArgs = new String[]{customerWhere};
        Cursor cursor = db.rawQuery(where, whereArgs);

        while (cursor.moveToNext()) {
            String billtoken = cursor.getString(cursor.getColumnIndex("billtoken"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String date = cursor.getString(cursor.getColumnIndex("date"));
            Double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            String dueDate = cursor.getString(cursor.getColumnIndex("duedate"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String profile_detail = cursor.getString(cursor.getColumnIndex("profile_detail"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String paidDate = cursor.getString(cursor.getColumnIndex("paiddate"));
            String billNumber = cursor.getString(cursor.getColumnIndex("billnumber"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String deliveryFlag = cursor.getString(cursor.getColumnIndex("delivery_flag"));
            String syncTaskType = cursor.getString(cursor.getColumnIndex("sync_type"));
            String recordId = cursor.getString(cursor.getColumnIndex("_id"));
            String generate_type = cursor.getString(cursor.getColumnIndex("generate_type"));
            String generatorid = cursor.getString(cursor.getColumnIndex("generatorid"));
            String local_date = cursor.getString(cursor.getColumnIndex("local_date"));
            String formatDetail = cursor.getString(cursor.getColumnIndex("format_detail"));
            String payments = cursor.getString(cursor.getColumnIndex("payments"));
            boolean isOwned = cursor.getInt(cursor.getColumnIndex("isowned")) == 1;
            String customerToken1 = cursor.getString(cursor.getColumnIndex("customer_token"));
            Bill bill =
                    new Bill(billtoken, description, date, String.valueOf(amount), dueDate,
                            status, detail, paidDate, billNumber, tags, type, deliveryFlag,
                            syncTaskType, recordId, generate_type, generatorid, local_date,
                            payments, isOwned, profile_detail, formatDetail, customerToken1);
            billList.add(bill);
        }

        cursor.close();
        return billList;
    }

    /**
     * Returns every bill whose customer_token is NULL, including rows with a DB sync task.
     */
    public ArrayList getBillsWithoutCustomer() {
        ArrayList billList = new ArrayList();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        String where = "customer_token IS NULL";
        Cursor cursor = db.query("bill_info", null, where, null, null, null, null);

        while (cursor.moveToNext()) {
            Bill bill = null;
            String billtoken = cursor.getString(cursor.getColumnIndex("billtoken"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String date = cursor.getString(cursor.getColumnIndex("date"));
            Double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            String dueDate = cursor.getString(cursor.getColumnIndex("duedate"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String profile_detail = cursor.getString(cursor.getColumnIndex("profile_detail"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String paidDate = cursor.getString(cursor.getColumnIndex("paiddate"));
            String billNumber = cursor.getString(cursor.getColumnIndex("billnumber"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String deliveryFlag = cursor.getString(cursor.getColumnIndex("delivery_flag"));
            String syncTaskType = cursor.getString(cursor.getColumnIndex("sync_type"));
            String recordId = cursor.getString(cursor.getColumnIndex("_id"));
            String generate_type = cursor.getString(cursor.getColumnIndex("generate_type"));
            String generatorid = cursor.getString(cursor.getColumnIndex("generatorid"));
            String local_date = cursor.getString(cursor.getColumnIndex("local_date"));
            String formatDetail = cursor.getString(cursor.getColumnIndex("format_detail"));
            String payments = cursor.getString(cursor.getColumnIndex("payments"));
            boolean isOwned = cursor.getInt(cursor.getColumnIndex("isowned")) == 1;
            String customerToken = cursor.getString(cursor.getColumnIndex("customer_token"));
            bill =
                    new Bill(billtoken, description, date, String.valueOf(amount), dueDate,
                            status, detail, paidDate, billNumber, tags, type, deliveryFlag,
                            syncTaskType, recordId, generate_type, generatorid, local_date,
                            payments, isOwned, profile_detail, formatDetail, customerToken);
            billList.add(bill);
            if (cursor.isLast()) {
                break;
            }
        }

        cursor.close();
        return billList;
    }

    /**
     * Sets delivery_flag on every row holding the token passed as stockId, then sends
     * delivery_status with the row id looked up by that token.
     */
    public boolean setDeliveryFlag(String stockId, String flag) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("delivery_flag", flag);
        long rc = (long) db.update("bill_info", values, "billtoken = ?", new String[]{stockId});
        if (rc > 0L) {
            HashMap extras = new HashMap();
            extras.put("row_id", this.getBillIdByToken(stockId));
            this.notifyListeners("delivery_status", extras);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pairs a listener with the Handler its events are posted to; a null Handler means the
     * listener is called directly.
     */
    private class ListenerEntry {
        Handler handler;
        BillListener listener;

        ListenerEntry(BillListener listener, Handler handler) {
            this.handler = handler;
            this.listener = listener;
        }
    }

    /**
     * Posted to a listener's Handler so the callback runs on that Handler's thread.
     */
    private class NotifyTask implements Runnable {
        final BillListener listener;
        final String name;
        final HashMap params;

        NotifyTask(BillListener listener, String name, HashMap params) {
            this.name = name;
            this.params = params;
            this.listener = listener;
        }

        @Override
        public void run() {
            this.listener.onBillChanged(this.name, this.params);
        }
    }

    /**
     * Timer task that sends a stored event later, from the Timer's own background thread.
     */
    private class DeleteTask extends TimerTask {
        String tag;
        HashMap params;

        DeleteTask(String tag, HashMap params) {
            this.tag = tag;
            this.params = params;
        }

        @Override
        public void run() {
            // Goes through notifyListeners, so listeners without a Handler are called on the Timer
            // thread.
            BillRepository.this.notifyListeners(this.tag, this.params);
        }
    }

    /**
     * Delivers an event to every registered listener in registration order. Entries with a Handler
     * get a posted NotifyTask and the loop moves on at once; entries without one are called inline
     * on the caller's thread while the lock on this instance is held.
     */
    public synchronized void notifyListeners(String tag, HashMap params) {
        for (Object o : this.listeners) {
            ListenerEntry entry = (ListenerEntry) o;
            if (entry.handler != null) {
                if (AppUtils.debugMode) {
                    Log.i("BillInfo", "Notifying client " + entry.listener.toString() + " for " + tag);
                }

                // Each entry gets its own NotifyTask, but all of them share the same params map.
                entry.handler.post(new NotifyTask(entry.listener, tag, params));
                continue;
            }

            entry.listener.onBillChanged(tag, params);
        }
    }

    /**
     * Adds a listener once, compared by identity. Registering the same listener again, even with a
     * different Handler, keeps the first entry and its Handler.
     */
    public synchronized void addListener(BillListener listener, Handler handler) {
        boolean found = false;
        for (Object o : this.listeners) {
            ListenerEntry entry = (ListenerEntry) o;
            if (entry.listener == listener) {
                found = true;
            }
        }

        if (!found) {
            ListenerEntry entry = new ListenerEntry(listener, handler);
            this.listeners.add(entry);
        }
    }

    /**
     * Removes every entry holding this listener instance; an unknown listener is ignored.
     */
    public synchronized void removeListener(BillListener listener) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ListenerEntry entry = (ListenerEntry) it.next();
            if (entry.listener == listener) {
                it.remove();
            }
        }
    }

    /**
     * Appends a task name to the row's comma-separated sync_type list and stores it, returning
     * true when the row was written, even if the list did not change. The bill is loaded with
     * canSync false, so a row already carrying a DB task is not found and the call returns false.
     */
    public boolean addSyncTask(String recordId, String task) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Bill bill = this.getBillById(recordId, false);
        if (bill != null) {
            String syncTaskType = bill.getSyncType();
            // A missing or empty list simply becomes the task itself.
            if ((syncTaskType == null) || (syncTaskType.isEmpty())) {
                syncTaskType = task;
            } else {
                boolean canUpdate = this.context.getString(R.string.sync_task_update).equals(task);
                boolean isAdded = syncTaskType.contains(this.context.getString(R.string.sync_task_post));
                // A task is skipped when the list already contains it as a substring, or when it
                // is the update task and the list already holds the post task. Example: with P the
                // sync_task_post string and U the sync_task_update string, a list "P" stays "P"
                // when U is added, while any other new task T gives "P,T".
                if (!(syncTaskType.contains(task)) && ((!canUpdate) || (!isAdded))) {
                    syncTaskType = syncTaskType.concat("," + task);
                } else if (AppUtils.debugMode) {
                    Log.i("BillInfo", "task " + task + " is already added");
                }
            }

            ContentValues values = new ContentValues();
            values.put("sync_type", syncTaskType);

            // The row is rewritten whether or not the list changed, so true means the row exists.
            if ((long) db.update("bill_info", values, "_id = ?", new String[]{recordId}) > 0L) {
                if (task.equals(this.context.getString(R.string.sync_task_delete))) {
                    HashMap extras = new HashMap();
                    extras.put("row_id", String.valueOf(recordId));
                    // Cancelling the old Timer drops any delete_bill event still waiting from an
                    // earlier call, even one for another row; a cancelled Timer cannot be reused,
                    // hence the new instance.
                    this.timer.cancel();
                    this.timer = new Timer();
                    // The event is sent about 500 ms later, from the Timer thread.
                    this.timer.schedule(new DeleteTask("delete_bill", extras), 500L);
                    // Stock vouchers are removed at once, while the row itself stays in bill_info
                    // carrying the delete task.
                    InventoryManager.getInstance(context).deleteByBillToken(bill.getBillToken(), recordId);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Removes a task name from the row's sync_type list. The bill is loaded with canSync true, so
     * rows with a DB task are found too. Returns true only when the list held the task and the row
     * was rewritten; the other outcomes are logged as errors.
     */
    public boolean removeSyncTask(String recordId, String task) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Bill bill = this.getBillById(recordId, true);
        if (bill != null) {
            String syncTaskType = bill.getSyncType();
            // Nothing is written in this case; the method falls through to false.
            if ((syncTaskType == null) || (syncTaskType.isEmpty())) {
                Log.e("BillInfo", "No pending tasks.");
            } else {
                if (!syncTaskType.contains(task)) {
                    Log.e("BillInfo", "Couldn't find task to remove.");
                } else {
                    // Example: list "A,B,C" with task B becomes "A,C", and every exact copy of the
                    // task is dropped. A list without a comma is cleared outright, since the
                    // contains check above already found the task in it.
                    if (syncTaskType.contains(",")) {
                        String[] items = syncTaskType.split(",");
                        syncTaskType = "";
                        for (String item : items) {
                            if (!item.equals(task)) {
                                if (syncTaskType.isEmpty()) {
                                    syncTaskType = item;
                                } else {
                                    syncTaskType = syncTaskType.concat("," + item);
                                }
                            }
                        }
                    } else {
                        syncTaskType = "";
                    }

                    ContentValues values = new ContentValues();
                    values.put("sync_type", syncTaskType);

                    if ((long) db.update("bill_info", values, "_id = ?", new String[]{recordId}) > 0L) {
                        return true;
                    }

                    Log.e("BillInfo", "Couldn't update sync task.");
                }
            }
        }

        return false;
    }

    /**
     * Builds a ledger for one customer between two dates. Bills come from queryBillsFiltered with
     * status mask 1 (status <= 3) and type mask 3 (types 1 and 0); payments come from
     * getPaymentsList with status mask 13 (status <= 3, 201 and 301) and type mask 7 (types 1, 0
     * and 2). Both lists arrive sorted ascending, and they are merged into one ascending sequence.
     */
    public ArrayList getLedgerEntries(String customerToken, String fromDate, String toDate) {
        ArrayList bills = this.queryBillsFiltered(customerToken, 1, 3, fromDate, toDate);
        ArrayList payments = this.getPaymentsList(customerToken, 13, 7, fromDate, toDate);
        int billCount = bills.size();
        int paymentCount = payments.size();
        ArrayList ledgerEntries = new ArrayList();
        int billIndex = 0;
        int paymentIndex = 0;

        // Merge bills and payments in date order
        while (billIndex < billCount && paymentIndex < paymentCount) {
            // The two indexes advance independently; each pass emits exactly one entry and moves
            // one index forward.
            Bill bill = (Bill) bills.get(billIndex);
            Transaction payment = (Transaction) payments.get(paymentIndex);
            String billDt = bill.getDate();
            String paymentDt = payment.getPaymentDate();
            Date date1 = AppUtils.parseDate(billDt);
            Date date2 = AppUtils.parseDate(paymentDt);
            // A bill goes first only when its date is strictly earlier; on equal dates the payment
            // is emitted first and the bill follows on a later pass.
            boolean isPaymentMore = date1.before(date2);
            String particulars = null;
            String formattedDate;
            long id;
            if (isPaymentMore) {
                id = Long.parseLong(bill.getRecordId());
                formattedDate = AppUtils.formatLocalDateWithPattern(billDt, "dd-MMM-yyyy");
                InvoiceDocument document = new InvoiceDocument(bill.getDetails());
                // Particulars is the name of the first payer in the bill detail; it stays null
                // when there is no payer, no name, or the first entry cannot be read.
                JSONArray jsonArray = document.getPayerDetails();
                if (jsonArray != null && jsonArray.length() > 0) {
                    try {
                        JSONObject json = jsonArray.getJSONObject(0);
                        if (json.isNull("name")) {
                            particulars = null;
                        } else {
                            particulars = json.getString("name");
                        }
                    } catch (JSONException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                    }
                }

                double amount = bill.getAmountValue();
                String displayName;
                int entryType;
                // Bill type 1 gives entry type 1 and type 0 gives entry type 2; any other type
                // gives -1 with no display name.
                if ("1".equals(bill.getType())) {
                    displayName = "Purchase Invoice";
                    entryType = 1;
                } else if ("0".equals(bill.getType())) {
                    displayName = "Sale Invoice";
                    entryType = 2;
                } else {
                    entryType = -1;
                    displayName = null;
                }

                String billNumber = bill.getBillNumber();
                LedgerEntry entry = new LedgerEntry(id, formattedDate, particulars, displayName, entryType, billNumber, (String) null, (String) null, (String) null, amount);
                ledgerEntries.add(entry);
                ++billIndex;
            } else {

                id = payment.getInvoiceId();
                formattedDate = AppUtils.formatLocalDateWithPattern(paymentDt, "dd-MMM-yyyy");
                InvoiceDocument document = new InvoiceDocument(payment.getBillDetail());
                JSONArray jsonArray = document.getPayerDetails();
                if (jsonArray != null && jsonArray.length() > 0) {
                    try {
                        JSONObject json = jsonArray.getJSONObject(0);
                        if (json.isNull("name")) {
                            particulars = null;
                        } else {
                            particulars = json.getString("name");
                        }
                    } catch (JSONException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                    }
                }

                double amount = payment.getAmount();
                String displayName = null;
                int entryType;
                // For payments the entry types run the other way round: payments on type 1 and
                // type 2 bills give 2, payments on type 0 bills give 1, and any other type gives
                // -1.
                if ("1".equals(payment.getInvoiceType())) {
                    displayName = "Payment Given";
                    entryType = 2;
                } else if ("0".equals(payment.getInvoiceType())) {
                    displayName = "Payment Received";
                    entryType = 1;
                } else if ("2".equals(payment.getInvoiceType())) {
                    displayName = "Expense";
                    entryType = 2;
                } else {
                    entryType = -1;
                }

                String invoiceNumber = payment.getInvoiceNumber();
                String invoiceStatus = payment.getInvoiceStatus();
                String receiptNo = payment.getReceiptNo();
                String paymentType = payment.getPaymentType();
                // Payment entries put the receipt number in the number slot and also carry the
                // bill's number, status and the payment type, while bill entries pass null for
                // those three.
                LedgerEntry entry = new LedgerEntry(id, formattedDate, particulars, displayName, entryType, receiptNo, invoiceNumber, invoiceStatus, paymentType, amount);
                ledgerEntries.add(entry);
                ++paymentIndex;
            }
        }

        long id;
        String formattedDate;
        String particulars;
        String displayName;
        int entryType;
        double amount;
        int index;
        LedgerEntry entry;

        // Once either list runs out, the rest of the other is appended in its own order; at most
        // one of these two loops has any rows left to add.
        for (index = billIndex; index < billCount; ++index) {
            Bill bill = (Bill) bills.get(index);
            id = Long.parseLong(bill.getRecordId());
            formattedDate = AppUtils.formatLocalDateWithPattern(bill.getDate(), "dd-MMM-yyyy");
            InvoiceDocument document = new InvoiceDocument(bill.getDetails());
            JSONArray jsonArray = document.getPayerDetails();
            particulars = null;
            if (jsonArray != null && jsonArray.length() > 0) {
                try {
                    JSONObject json = jsonArray.getJSONObject(0);
                    if (json.isNull("name")) {
                        particulars = null;
                    } else {
                        particulars = json.getString("name");
                    }
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }

            amount = bill.getAmountValue();
            displayName = null;
            if ("1".equals(bill.getType())) {
                displayName = "Purchase Invoice";
                entryType = 1;
            } else if ("0".equals(bill.getType())) {
                displayName = "Sale Invoice";
                entryType = 2;
            } else {
                entryType = -1;
            }

            String billNumber = bill.getBillNumber();
            entry = new LedgerEntry(id, formattedDate, particulars, displayName, entryType, billNumber, (String) null, (String) null, (String) null, amount);
            ledgerEntries.add(entry);
        }

        for (index = paymentIndex; index < paymentCount; ++index) {
            Transaction payment = (Transaction) payments.get(index);
            id = payment.getInvoiceId();
            formattedDate = AppUtils.formatLocalDateWithPattern(payment.getPaymentDate(), "dd-MMM-yyyy");
            InvoiceDocument document = new InvoiceDocument(payment.getBillDetail());
            JSONArray jsonArray = document.getPayerDetails();
            particulars = null;
            if (jsonArray != null && jsonArray.length() > 0) {
                try {
                    JSONObject json = jsonArray.getJSONObject(0);
                    if (json.isNull("name")) {
                        particulars = null;
                    } else {
                        particulars = json.getString("name");
                    }
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }

            amount = payment.getAmount();
            displayName = null;
            entryType = -1;
            if ("1".equals(payment.getInvoiceType())) {
                displayName = "Payment Given";
                entryType = 2;
            } else if ("0".equals(payment.getInvoiceType())) {
                displayName = "Payment Received";
                entryType = 1;
            } else if ("2".equals(payment.getInvoiceType())) {
                displayName = "Expense";
                entryType = 2;
            }

            String invoiceNumber = payment.getInvoiceNumber();
            String invoiceStatus = payment.getInvoiceStatus();
            String paymentType = payment.getPaymentType();
            String receiptNo = payment.getReceiptNo();
            entry = new LedgerEntry(id, formattedDate, particulars, displayName, entryType, receiptNo, invoiceNumber, invoiceStatus, paymentType, amount);
            ledgerEntries.add(entry);
        }

        return ledgerEntries;
    }

    /**
     * Stores a new payments JSON for a row, then rebuilds its payment rows through savePayments. A
     * null value sets the column to NULL but leaves stored payment rows as they are, because
     * savePayments skips null input. Returns true only when the row existed and every step
     * completed; listeners are told before the payment rows are written.
     */
    public boolean updatePayments(String recordId, String payments) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (payments != null) {
            values.put("payments", payments);
        } else {
            // putNull writes an explicit SQL NULL into the column.
            values.putNull("payments");
        }
        db.beginTransaction();
        boolean rv = false;

        try {
            long rc = (long) db.update("bill_info", values, "_id = ?", new String[]{recordId});
            if (rc > 0L) {
                HashMap extras = new HashMap();
                extras.put("row_id", String.valueOf(recordId));
                this.notifyListeners("update_payments", extras);
                this.savePayments(payments, Long.parseLong(recordId));
                rv = true;
                // The commit flag is set only on the success path, so an unknown id or an
                // exception both end without committing.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        } finally {
            db.endTransaction();
        }

        return rv;
    }

    /**
     * Counts bills of the given type and with the status passed as owner, whose due date lies on
     * today's day of the month within a window from one day before to two days after now. When
     * type is "1", every bill of that type is considered; for other types only owned bills are.
     */
    public int countDueToday(String type, String owner) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        int count = 0;
        // type is used twice: bound to the first placeholder and also spliced in for the 1 = type
        // test, so it must be numeric text.
        String where = "type = ? AND status = ? AND (1 = " + type + " OR isowned = 1)";
        String[] whereArgs = new String[]{type, owner};
        Cursor cursor = db.query("bill_info", new String[]{"duedate"}, where, whereArgs, null, null, null);

        while (cursor.moveToNext()) {
            String dueDate = cursor.getString(cursor.getColumnIndex("duedate"));

            try {
                Date due = AppUtils.parseDate(dueDate);
                Date now = Calendar.getInstance().getTime();
                Calendar dueCalendar = Calendar.getInstance();
                dueCalendar.setTime(due);
                int dueDay = dueCalendar.get(Calendar.DAY_OF_MONTH);
                dueCalendar.setTime(now);
                int nowDay = dueCalendar.get(Calendar.DAY_OF_MONTH);
                // difference in days
                double delta = (due.getTime() - now.getTime()) / 8.64E7D;
                // 8.64E7 is the number of milliseconds in a day. Example: due today at 09:00
                // checked at 15:00 gives delta -0.25 with equal day numbers, so it counts; due
                // tomorrow at 09:00 gives delta 0.75 but a different day, so it does not. Only the
                // day of the month is compared, and the delta range keeps out a due date a month
                // away on the same day.
                if (delta > -1.0D && delta < 2.0D && dueDay == nowDay) {
                    ++count;
                }
            } catch (Exception e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }

        cursor.close();
        return count;
    }

    /**
     * Counts bills of the given type and status, with the same ownership rule as countDueToday,
     * whose due moment has passed and whose due calendar date is before today.
     */
    public int countOverdue(String type, String owner) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        int count = 0;
        String where = "type = ? AND status = ? AND (1 = " + type + " OR isowned = 1)";
        String[] whereArgs = new String[]{type, owner};
        Cursor cursor = db.query("bill_info", new String[]{"duedate"}, where, whereArgs, null, null, null);

        while (cursor.moveToNext()) {
            String dueDate = cursor.getString(cursor.getColumnIndex("duedate"));

            try {
                Date due = AppUtils.parseDate(dueDate);
                Date now = Calendar.getInstance().getTime();
                // Signed milliseconds until the due time; a negative value means the due moment
                // has passed.
                long diffSec = due.getTime() - now.getTime();
                Calendar dueCalendar = Calendar.getInstance();
                dueCalendar.setTime(due);
                int dueDay = dueCalendar.get(Calendar.DAY_OF_MONTH);
                int dueMonth = dueCalendar.get(Calendar.MONTH);
                int dueYear = dueCalendar.get(Calendar.YEAR);
                dueCalendar.setTime(now);
                int nowDay = dueCalendar.get(Calendar.DAY_OF_MONTH);
                int nowMonth = dueCalendar.get(Calendar.MONTH);
                int nowYear = dueCalendar.get(Calendar.YEAR);
                // Compares year, then month, then day. Example: a bill due today at 09:00 checked
                // at 15:00 is in the past but falls on today, so it is not counted; one due
                // yesterday at 23:00 is counted.
                if ((diffSec < 0L) && ((dueYear < nowYear) || (dueYear == nowYear && (dueMonth < nowMonth || (dueMonth == nowMonth && dueDay < nowDay))))) {
                    ++count;
                }
            } catch (Exception e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }

        cursor.close();
        return count;
    }
}
