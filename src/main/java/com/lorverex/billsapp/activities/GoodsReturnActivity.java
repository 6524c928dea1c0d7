/*
 * Records a goods return against an existing invoice, which is opened through the row id in the
 * intent extras. Each invoice item is listed with a checkbox and a quantity field. Checked rows
 * enter selectedItems, and every change recomputes the return total and the refund, which is
 * capped at the payment ledger's total. After confirmation, SaveReturnTask runs saveReturn off the
 * main thread: it lowers item quantities, writes the updated items and any refund payment back
 * into the invoice, sets its status and dates, stores it, queues a sync task and advances the
 * stored next invoice serial. A toast reports the outcome and the activity closes.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.LineItem;
import app.model.PaymentLedger;
import app.model.InvoiceDocument;

import app.storage.BillRepository;
import app.storage.PreferenceStore;

import ui.ActionBarHelper;

public class GoodsReturnActivity extends BaseActivity {

    private BillRepository database;private Bill invoice;
    private PreferenceStore prefs;
    private InvoiceDocument itemsJson;private PaymentLedger payment;
    /**
     * items holds every parsed LineItem in list order; selectedItems holds the checked subset as
     * the same objects, so a return quantity set on an item is seen through both lists.
     */
    private ArrayList items = new ArrayList();
    private ArrayList selectedItems = new ArrayList();
    /**
     * onCreate sets two decimals, HALF_UP and no grouping, so 1234.5 formats as "1234.50"; text
     * typed into the quantity fields is parsed with this same instance.
     */
    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);
    private ReturnItemsAdapter itemsAdapter;
    private ProgressDialog progressDialog;
    private Spinner paymentSpinner;private TextView totalReturnText, totalQuantityText,
            creditText, refundText;
    private String currencySymbol;
    /**
     * previousCredit is the payment ledger's total as read by loadCreditInfo; refundAmount is
     * recomputed by updateTotals and read by saveReturn.
     */
    private double previousCredit = 0, refundAmount = 0;
    /**
     * Set by loadItems from getNextReturnId and used as the key under which each item's return
     * quantity is stored and recorded with the return info and refund payment.
     */
    private int priceTier = 0;
    /**
     * Shows the progress dialog, runs saveReturn on a background thread, then hides the dialog,
     * toasts the message saveReturn returned and closes the activity whatever the outcome.
     */
    private class SaveReturnTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return saveReturn();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgress();
            Toast.makeText(GoodsReturnActivity.this, result, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_return);
        setupActionBar();

        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setGroupingUsed(false);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        database = BillRepository.getInstance(this);
        prefs = PreferenceStore.getInstance(this);

        // The invoice is looked up by the "row_id" extra; a missing extra or an unknown id leaves
        // invoice null, and the activity closes before any view is touched.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String bil_row_id = bundle.getString("row_id", null);
            if(bil_row_id != null) {
                invoice = database.getBillById(bil_row_id, false);
            }
        }
        if(invoice == null) {
            finish();
            return;
        }

        currencySymbol = AppUtils.getCurrencySymbol(this);
        RecyclerView itemsRecyclerView = findViewById(R.id.returnItemsList);
        itemsRecyclerView.setLayoutManager(new NPALinearLayoutManager(this));
        totalReturnText = findViewById(R.id.returnTotalAmount);
        totalQuantityText = findViewById(R.id.returnTotalQuantity);
        creditText = findViewById(R.id.returnCurrentCredit);
        refundText = findViewById(R.id.returnRefundAmount);

        Button cancelButton = findViewById(R.id.btnCancelReturn);
        Button confirmButton = findViewById(R.id.btnConfirmReturn);
        paymentSpinner = findViewById(R.id.returnPaymentType);

        itemsAdapter = new ReturnItemsAdapter();
        itemsRecyclerView.setAdapter(itemsAdapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedItems.isEmpty()) {
                    Toast.makeText(GoodsReturnActivity.this, getString(R.string.error_no_item_selected),
                            Toast.LENGTH_LONG).show();
                } else {
                    confirmSave();
                }
            }
        });
        // Order matters: loadCreditInfo sets previousCredit before updateTotals uses it to cap the
        // refund. With nothing selected yet, this first updateTotals shows zero totals.
        setupPaymentSpinner();
        loadCreditInfo();
        updateTotals();
        loadItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button finishes the activity, and the call still falls through to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sums, over the selected items only, each item's discounted rate with tax times its return
     * quantity, rounding each line to two decimals before adding.
     */
    private void updateTotals() {
        refundAmount = 0;
        double returnAmount = 0;
        double returnQty = 0;
        LineItem item;
        for (Object object : selectedItems) {
            item = (LineItem) object;
            double qty = item.getReturnQty(priceTier);
            returnAmount += AppUtils.roundTo(item.getDiscountedRateWithTax() * qty, 2);
            returnQty += qty;
        }
        totalReturnText.setText(getString(R.string.return_amount,
                currencySymbol.concat(amountFormat.format(returnAmount))));
        totalQuantityText.setText(getString(R.string.return_quantity, amountFormat.format(returnQty)));
        // The refund is the smaller of the return amount and the previous credit: credit 50 with a
        // return of 30 refunds 30, while credit 20 with a return of 30 refunds 20.
        refundAmount = previousCredit - returnAmount >= 0 ? returnAmount : previousCredit;
        refundText.setText(getString(R.string.return_refund_total,
                currencySymbol.concat(amountFormat.format(refundAmount))));
    }

    private void setupActionBar() {
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void loadCreditInfo() {
        // The invoice's payment ledger JSON. If it is null or not valid JSON, previousCredit
        // stays 0 and payment stays null.
        String invoiceDetails = invoice.getPayments();
        JSONObject json = null;
        previousCredit = 0;
        if(invoiceDetails != null) {
            try {
                json = new JSONObject(invoiceDetails);
            } catch (JSONException e) {
                if(AppUtils.debugMode)
                    e.printStackTrace();
            }
            if(json != null) {
                payment = new PaymentLedger(json);
                previousCredit = payment.getTotal();
            }
        }
        creditText.setText(getString(R.string.return_prev_credit,
                currencySymbol.concat(amountFormat.format(previousCredit))));
    }

    /**
     * The first spinner entry depends on the invoice status: code "1" picks the first credit mode
     * and any other status picks the second; the regular payment modes follow.
     */
    private void setupPaymentSpinner() {
        ArrayList paymentTypeList = new ArrayList();
        String[] creditPaymentModes = getResources().getStringArray(R.array.payment_modes_credit);
        paymentTypeList.add("1".equals(invoice.getStatusCode()) ?
                creditPaymentModes[0] : creditPaymentModes[1]);
        paymentTypeList.addAll(Arrays.asList(getResources().getStringArray(R.array.payment_modes)));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, paymentTypeList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Rebuilds items from the invoice's details JSON. An entry that is not a JSON object is
     * skipped, so row positions follow only the parsed items.
     */
    private void loadItems() {
        String details = invoice.getDetails();
        itemsJson = new InvoiceDocument(details);
        priceTier = itemsJson.getNextReturnId();
        JSONArray itemsInJson = itemsJson.getItems();
        items.clear();
        for (int i = 0; i < itemsInJson.length(); i++) {
            try {
                JSONObject json = itemsInJson.getJSONObject(i);
                LineItem item = new LineItem(json);
                items.add(item);
            } catch (JSONException e) {
                if(AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
        itemsAdapter.notifyDataSetChanged();
    }

    /**
     * Subtracts each item's return quantity from its quantity only when the return is positive and
     * at most the quantity: quantity 5 with a return of 2 becomes 3, while a return of 6 or 0
     * leaves 5.
     */
    private void applyQuantities() {
        double returnQty;
        double existingQty;
        for(Object object : items) {
            LineItem item = (LineItem) object;
            returnQty = item.getReturnQty(priceTier);
            existingQty = item.getQty();
            if(returnQty > 0 && returnQty <= existingQty) {
                item.setQty(existingQty - returnQty);
            }
        }
    }
    /**
     * Returns a message for the toast rather than throwing. The empty-selection check repeats the
     * confirm button's guard before any invoice field is changed.
     */
    private String saveReturn() {
        String resultMessage;
        if (selectedItems.isEmpty()) {
            resultMessage = getString(R.string.error_no_item_selected);
        } else if (itemsJson == null) {
            resultMessage = getString(R.string.error_generic);
        } else {
            // Quantities are reduced first, so the items written back, and the total calculated
            // from them, reflect the return.
            applyQuantities();
            itemsJson.setItems(AppUtils.toJsonArray(items));
            itemsJson.addReturnInfo(priceTier);
            invoice.setAmount(itemsJson.calculateTotal());
            invoice.setDetails(itemsJson.toJsonString());
            // The next serial is computed from the stored value now but saved to preferences only
            // after the invoice update succeeds, so a failed or oversized save does not advance
            // it.
            String invoiceNext = AppUtils.incrementInvoiceNumber(prefs.getString(getString(R.string.pref_invoice_serial_number_next),
                    AppUtils.getDefaultCode()));
            // A refund is recorded on the ledger as a negative payment, with a note naming the
            // invoice number; a ledger is created if the invoice had none.
            if(refundAmount > 0) {
                String paymentType = paymentSpinner.getSelectedItem().toString();
                String paymentTime = AppUtils.getUtcTimestamp();
                String paymentNote = "GR:Invoice#:" + invoice.getBillNumber();
                if(payment == null)
                    payment = new PaymentLedger();
                payment.addReturnPayment(paymentType, paymentTime, -1 * refundAmount, paymentNote,
                        false, -1, invoiceNext, priceTier);
                invoice.setPayments(payment.toJson());
            }
            if(!invoice.isPaymentsOversized()) {
                // Both totals are rounded to whole units for the paid-in-full test, and the format
                // is then returned to two decimals for the UI: paid 99.6 and total 100.4 both
                // become 100, so the invoice counts as paid.
                amountFormat.setMaximumFractionDigits(0);
                amountFormat.setMinimumFractionDigits(0);
                double totalPaid = payment == null ? 0 :
                        Double.parseDouble(amountFormat.format(payment.getTotal()));
                double grandTotal = Double.parseDouble(amountFormat.format(invoice.getAmountValue()));
                amountFormat.setMaximumFractionDigits(2);
                amountFormat.setMinimumFractionDigits(2);
                if (totalPaid < grandTotal) {
                    // Status "1" is set when less than the total is paid. The due date is reset to
                    // now only when it is absent or equals one of the two default strings.
                    invoice.setStatus("1");
                    String prevDueDate = invoice.getDueDate();
                    if(prevDueDate == null || getString(R.string.default_due_date).equals(prevDueDate) ||
                            getString(R.string.default_due_date_gmt).equals(prevDueDate))
                        invoice.setDueDate(AppUtils.getUtcTimestamp());
                } else {
                    // Otherwise status "3" is set, and the paid date comes from the ledger's last
                    // payment date, or is now when there is none.
                    invoice.setStatus("3");
                    String lastDatePayment = payment != null ? payment.getFormattedLastDate() : null;
                    if (lastDatePayment != null)
                        invoice.setPaidDate(AppUtils.toGmtTimestamp(lastDatePayment));
                    else
                        invoice.setPaidDate(AppUtils.getUtcTimestamp());
                }
                String recordRowId = database.updateBill(invoice);
                // An empty row id from updateBill means the write failed; the early return skips
                // the sync task and leaves the serial preference unchanged.
                if(recordRowId.isEmpty()) {
                    return getString(R.string.error_generic);
                } else {
                    database.addSyncTask(recordRowId, getString(R.string.sync_task_create_invoice));
                    // The upload service is started right away only when a network is connected,
                    // but the sync task is queued either way.
                    if (isNetworkAvailable()) {
                        Intent intent = new Intent(this, SyncDataService.class);
                        intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                        SyncDataService.enqueue(this, intent);
                    }
                    prefs.putString(getString(R.string.pref_invoice_serial_number_next), invoiceNext);
                }
                resultMessage = getString(R.string.generic_save_success);
            } else {
                // When the payments data is oversized, nothing is written to the database.
                resultMessage = getString(R.string.error_oversized);
            }
        }
        return resultMessage;
    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Nothing is saved until the user confirms; only Yes starts SaveReturnTask.
     */
    private void confirmSave() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String alertMessage = getString(R.string.alert_goods_return);
        String alertTitle = getString(R.string.action_return);
        // Setting Dialog Message
        alertDialog.setMessage(alertMessage);
        // Setting Dialog Title
        alertDialog.setTitle(alertTitle);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new SaveReturnTask().execute();
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Checks the dialog's state so repeated calls do not dismiss it twice.
     */
    private void dismissProgress() {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checks the dialog's state so repeated calls do not show it twice.
     */
    private void showProgress() {
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Binds each LineItem in items to a row with an index, a name, a quantity field and a
     * checkbox, and keeps selectedItems and the item's return quantity in step with the row.
     */
    private class ReturnItemsAdapter extends RecyclerView.Adapter {

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_return_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        public void bindItem(final ItemViewHolder holder, final int position) {
            // Guards against a position past the end of items; in that case the row is left as it
            // was.
            if (items.size() > position) {
                final LineItem item = (LineItem) items.get(position);
                // Odd positions get bg_list_selected and even ones get bg_list_deselect, which
                // gives alternating row colours.
                if(position % 2 != 0) {
                    holder.itemView.setBackgroundColor(ContextCompat
                            .getColor(GoodsReturnActivity.this, R.color.bg_list_selected));
                } else {
                    holder.itemView.setBackgroundColor(ContextCompat
                            .getColor(GoodsReturnActivity.this, R.color.bg_list_deselect));
                }

                // Rows are recycled, so the watcher left from an earlier item is removed first;
                // otherwise typing here would also update that item.
                if (holder.amountWatcher != null) {
                    holder.amountInput.removeTextChangedListener(holder.amountWatcher);
                }
                holder.amountWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        double typedValue = 0;
                        // Empty text leaves the value at 0, so clearing the field on a checked row
                        // sets its return quantity to 0. NumberFormat.parse reads a leading number
                        // and ignores what follows, and text with no leading number keeps 0.
                        if (s.length() > 0) {
                            try {
                                typedValue = amountFormat.parse(s.toString()).doubleValue();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // A value above the item's quantity or below zero shows an error and
                            // is not stored: with quantity 3, typing 4 leaves the stored return
                            // quantity unchanged.
                            if (typedValue > item.getQty()){
                                holder.amountInput.setError(getString(R.string.error_exceeds_quantity));
                                return;
                            }
                            else if (typedValue < 0) {
                                holder.amountInput.setError(getString(R.string.error_below_min_value));
                                return;
                            }
                        }
                        // Typed values are stored only for checked rows; for an unchecked row the
                        // field is read again when the box is ticked.
                        if (holder.selectCheckBox.isChecked()) {
                            item.updateReturnQty(priceTier, typedValue);
                            updateTotals();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                holder.amountInput.addTextChangedListener(holder.amountWatcher);

                // The listener is cleared before the checked state is set from selectedItems, so
                // binding does not toggle the selection.
                holder.selectCheckBox.setOnCheckedChangeListener(null);
                holder.selectCheckBox.setChecked(selectedItems.contains(item));
                holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Selection is decided by membership in selectedItems, not by the new
                        // checked value. Selecting reads the current field text as the return
                        // quantity, and deselecting resets it to 0. Calling setChecked with the
                        // state the box already has does not call this listener again.
                        if (!selectedItems.contains(item)) {
                            double returnQty = 0;
                            try {
                                returnQty = amountFormat.parse(holder.amountInput.getText().toString()).doubleValue();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if(returnQty > item.getQty()) {
                                holder.amountInput.setError(getString(R.string.error_exceeds_quantity));
                            } else if(returnQty < 0) {
                                holder.amountInput.setError(getString(R.string.error_below_min_value));
                            } else {
                                item.updateReturnQty(priceTier, returnQty);
                            }
                            selectedItems.add(item);
                            holder.selectCheckBox.setChecked(true);
                        } else {
                            item.updateReturnQty(priceTier, 0);
                            selectedItems.remove(item);
                            holder.selectCheckBox.setChecked(false);
                        }
                        updateTotals();
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row flips the checkbox, which runs the checkbox listener set
                        // above.
                        holder.selectCheckBox.setChecked(!holder.selectCheckBox.isChecked());
                    }
                });

                // The shown index is 1-based: position 0 reads "1.".
                holder.indexText.setText(String.valueOf(position + 1).concat("."));
                holder.nameText.setText(item.getName());
                // Set after the listeners are attached, so the watcher sees this text; it records
                // it only if the row is already checked, which then shows its return quantity.
                holder.amountInput.setText(amountFormat.format(selectedItems.contains(item) ? item.getReturnQty(priceTier) : item.getQty()));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView indexText;
            private final TextView nameText;
            private final EditText amountInput;private final CheckBox selectCheckBox;
            /**
             * Kept so bindItem can detach it when the holder is reused for another item.
             */
            private TextWatcher amountWatcher;

            ItemViewHolder(View view) {
                super(view);
                indexText = view.findViewById(R.id.itemIndex);
                nameText = view.findViewById(R.id.itemName);
                amountInput = view.findViewById(R.id.itemAmount);
                selectCheckBox = view.findViewById(R.id.itemCheckbox);
            }
        }
    }
}
