/*
 * Rebuilds exported voucher records for every stored bill in the background while a non-cancelable
 * spinner dialog shows the percentage done. For each bill it parses the stored details into an
 * InvoiceDocument, deletes the records already saved under that bill's token and record id, and
 * saves the newly built vouchers, so each bill has one current set. The InventoryManager is
 * disabled in onPreExecute and again in doInBackground, and enabled once the loop ends;
 * onPostExecute then dismisses the dialog.
 */
package app.util;

import app.R;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import app.model.Bill;
import app.model.InvoiceDocument;
import app.storage.BillRepository;
import app.storage.InventoryManager;

public class SyncTask extends AsyncTask<Void, String, Void> {
    private Context context;

    private ProgressDialog progressDialog;
    private InventoryManager exportStore;

    public SyncTask(Context context) {
        this.context = context;

        this.progressDialog = new ProgressDialog(this.context);

        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setCancelable(false);

        exportStore = InventoryManager.getInstance(this.context);
    }

    @Override
    protected Void doInBackground(Void... args) {
        int progress;
        float counter = 0.0F;
        float totalSize;
        String jsonData;
        ArrayList jsonArray;

        BillRepository billRepository = BillRepository.getInstance(context);
        ArrayList<Bill> billList = billRepository.getAllBills(false);

        totalSize = billList.size();
        exportStore.setEnabled(false);

        for (Bill bill : billList) {
            // Progress is computed in floats before each bill is handled, so four bills report 0,
            // 25, 50 and 75 and never 100; an empty list skips the loop, so there is no division
            // by zero.
            progress = (int) ((counter / totalSize) * 100);

            publishProgress(context.getString(R.string.progress_export_bills, String.valueOf(progress)));

            jsonData = bill.getDetails();

            InvoiceDocument bed = new InvoiceDocument(jsonData);
            jsonArray = bed.buildVouchers(bill);

            String billToken = bill.getBillToken();
            String billType = bill.getRecordId();

            // Deleting before saving keeps a rerun from duplicating a bill's records.
            exportStore.deleteByBillToken(billToken, billType);
            exportStore.saveAll(jsonArray);
            counter += 1.0F;
        }

        exportStore.setEnabled(true);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        progressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(String... args) {
        super.onProgressUpdate(args);

        progressDialog.setMessage(args[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog.setMessage(context.getString(R.string.progress_export_bills, String.valueOf(0)));
        progressDialog.show();

        exportStore.setEnabled(false);
    }
}
