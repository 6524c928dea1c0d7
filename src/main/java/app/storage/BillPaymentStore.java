/*
 * Keeps each invoice's payment rows in the invoice_payment_info table, reached through one shared
 * instance that holds the shared BillDatabaseHelper. Writes go through replacePayments, which can
 * first clear an invoice's rows with deleteByInvoiceId and then adds one row per Transaction.
 * deleteAll clears the rows of every invoice. Results are only logged and never returned to
 * callers.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import app.model.Transaction;
import app.util.AppUtils;

public class BillPaymentStore
{
	private BillDatabaseHelper dbHelper;
    private static BillPaymentStore instance;

    private BillPaymentStore(Context context)
    {
        dbHelper = BillDatabaseHelper.getInstance(context);
    }

    /**
     * Creates the single instance on the first call. Later calls return it and ignore their
     * context. Only the application context is passed on, so a short-lived context given here is
     * not what the helper receives.
     */
    public static BillPaymentStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new BillPaymentStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Replaces rather than appends: every existing row for invoiceId is deleted before the new
     * list is written, so calling it twice with the same list leaves one copy.
     */
    public void insertPayments(long invoiceId, ArrayList transactions)
    {
    	replacePayments(invoiceId, transactions, true);
    }

    /**
     * Each element must be a Transaction or the cast throws. An empty list with removePrev true
     * just clears the invoice. A row that fails to insert is logged and the loop goes on with the
     * rest.
     */
    public void replacePayments(long invoiceId, ArrayList transactions, boolean removePrev)
    {
    	if(removePrev) deleteByInvoiceId(invoiceId);

    	Transaction transaction = null;
    	SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();

    	for(int i = 0; i < transactions.size(); i++)
    	{
        	transaction = (Transaction) transactions.get(i);
        	ContentValues values = new ContentValues();
        	values.put("invoice_id", invoiceId);
        	values.put("payment_date", transaction.getPaymentDate());
        	values.put("amount", transaction.getAmount());
        	values.put("type", transaction.getPaymentType());
        	values.put("reference", transaction.getReference());
        	values.put("receipt_no", transaction.getReceiptNo());
        	values.put("is_generate", transaction.getIsGenerate());
            values.put("return_id", transaction.getReturnId());

            // insert gives -1 on error, so any row id of 0 or more counts as added.
            long res = sqliteDb.insert("invoice_payment_info", "null", values);
            if (res >= 0)
            {
                if(AppUtils.debugMode) Log.d("BillPaymentInfo", "Invoice payments are added");
            }
            else
            {
                Log.e("BillPaymentInfo", "Unable to insert invoice payment");
            }
    	}
    }

    public void deleteAll()
    {
    	SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();
        // The where clause "1" matches every row and still lets delete report how many rows went.
        int rowsAffected = sqliteDb.delete("invoice_payment_info", "1", null);

        if(rowsAffected > 0)
        {
            if(AppUtils.debugMode)
            {
                Log.d("BillPaymentInfo", "Invoice payments entries deleted");
            }
        }
    }

    public void deleteByInvoiceId(long invoiceId)
    {
    	SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();
        int rowsAffected = sqliteDb.delete("invoice_payment_info", "invoice_id = ?", new String[]{String.valueOf(invoiceId)});

        if(rowsAffected > 0)
        {
            if(AppUtils.debugMode)
            {
                Log.d("BillPaymentInfo", "Invoice payments entries deleted");
            }
        }
    }
}
