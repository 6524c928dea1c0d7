/*
 * Lets the user pick open invoices of one customer and mark them paid, limited by the customer's
 * available credit. onCreate needs a customer_token extra and closes without one. A type extra
 * chooses which pair of credit-balance and invoice loaders runs. Each checked row adds its
 * remaining amount to selectedTotal, and a check is refused when the cent-rounded total would
 * exceed availableCredit. Confirming updates the status and paid date of every checked invoice on
 * a worker thread and queues a sync task for each one. It then starts an upload if a network is
 * connected and closes the screen.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import base.BaseActivity;

import app.model.Bill;
import app.model.ProductItem;

import app.storage.BillRepository;

import ui.ActionBarHelper;

public class MarkInvoicePaidActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private TextView totalText;
    private TextView emptyText;
    private TextView balanceText;
    private TextView titleText;
    private InvoiceAdapter adapter;
    /**
     * ProductItem rows, one per open invoice. Each item's isActive flag marks it as checked, and
     * markSelectedPaid goes by that flag rather than by selectedInvoices.
     */
    private ArrayList invoices = new ArrayList();
    private ProgressDialog progressDialog;
    private BillRepository billRepository;
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private String currencySymbol;
    private String customerToken = null;
    /**
     * Checked rows, used for the count in the total line and in the confirmation message.
     */
    private ArrayList selectedInvoices = new ArrayList();
    /**
     * Credit the selection may not exceed. It is set by the refreshCreditBalance methods, clamped
     * at zero, and rounded to cents on each check attempt.
     */
    private double availableCredit = 0.0;
    /**
     * Running sum of getAmount() over the checked rows. It is kept by selectInvoice and
     * deselectInvoice.
     */
    private double selectedTotal = 0.0;
    /**
     * Stays 1 when the intent has no type extra.
     */
    private int listType = 1;

    /**
     * Callers must set item.isActive themselves. This method only keeps the list, the running sum
     * and the total text in step.
     */
    private void selectInvoice(ProductItem item) {
        selectedInvoices.add(item);
        selectedTotal += item.getAmount();
        updateSelectionTotal();
    }

    /**
     * Credit is the payments total for code 8 minus (the summary total minus the payments total
     * for code 32), all with 1 as the third argument. For example, received 100, summary 60 and
     * paid 20 give an advance of 40 and a credit of 60. Received 30 against an advance of 40 gives
     * -10, which is clamped to 0.
     */
    private void refreshCreditBalanceType1() {
        double received = billRepository.getPaymentsByPaymentDate(customerToken, 8, 1, null, null).getTotal();

        double advance = billRepository.getAmountSummary(customerToken, 32, 1, null, null, 0).getTotal()
                - billRepository.getPaymentsByPaymentDate(customerToken, 32, 1, null, null).getTotal();

        availableCredit = received - advance;

        if (availableCredit < 0.0) {
            availableCredit = 0.0;
        }

        balanceText.setText(getString(R.string.creditbalance, currencySymbol, numberFormat.format(availableCredit)));
    }

    /**
     * Same formula as refreshCreditBalanceType1, but with 2 as the third argument to every query.
     * onCreate uses it when listType is 1.
     */
    private void refreshCreditBalanceType2() {
        double received = billRepository.getPaymentsByPaymentDate(customerToken, 8, 2, null, null).getTotal();

        double advance = billRepository.getAmountSummary(customerToken, 32, 2, null, null, 0).getTotal()
                - billRepository.getPaymentsByPaymentDate(customerToken, 32, 2, null, null).getTotal();

        availableCredit = received - advance;

        if (availableCredit < 0.0) {
            availableCredit = 0.0;
        }

        balanceText.setText(getString(R.string.creditbalance, currencySymbol, numberFormat.format(availableCredit)));
    }

    /**
     * The message embeds the selected count. Only the positive button goes on to markSelectedPaid,
     * and the negative button just closes the dialog with nothing changed.
     */
    private void confirmMarkPaid() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.alert_preference_title4, String.valueOf(selectedInvoices.size()));
        String title = getString(R.string.alert_preference_title3);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Mark Paid", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                markSelectedPaid();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reports true only when there is an active network and it is connected. With no active
     * network the info is null, and the method returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The timestamp is taken once before the thread starts, so every invoice marked in this pass
     * gets the same paid date.
     */
    private void markSelectedPaid() {
        showProgress();
        final String timestamp = AppUtils.getUtcTimestamp();
        Thread markThread = new Thread() {
            // The updates are done inside run(), so they run on this background thread.
            @Override
            public void run() {
                // Walks all rows and acts on the checked ones only. Each gets status "3" and the
                // shared timestamp, then a sync task tagged with the paid action string.
                for (ProductItem item : (ArrayList<ProductItem>) invoices) {
                    if (item.isActive()) {
                        String invoiceKey = String.valueOf(item.getKey());
                        billRepository.updateStatusAndPaidDate(invoiceKey, "3", timestamp);
                        // The sync task is stored even without a network. The connectivity check
                        // afterwards only decides whether an upload is started now.
                        billRepository.addSyncTask(invoiceKey, getString(R.string.action_paid));
                    }
                }
                // The dialog and finish() must run on the UI thread. The screen closes whether or
                // not an upload was enqueued.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (isNetworkAvailable()) {
                            Intent svcIntent = new Intent(MarkInvoicePaidActivity.this,
                                    SyncDataService.class);
                            svcIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                            SyncDataService.enqueue(MarkInvoicePaidActivity.this, svcIntent);
                        }
                        finish();
                    }
                });
            }
        };
        markThread.start();
    }

    /**
     * Rebuilds the rows from bills queried with codes 16 and 1. Each row's remaining amount is the
     * bill amount minus that invoice's payment summary; for example, 250 billed with 100 paid
     * gives 150. An empty result shows the empty text instead of the list.
     */
    private void loadOpenInvoices() {
        invoices.clear();
        if (customerToken != null) {
            ArrayList bills = billRepository.queryBillsFiltered(customerToken, 16, 1, null, null);
            if (bills.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                Iterator iterator = bills.iterator();

                while (iterator.hasNext()) {
                    Bill bill = (Bill) iterator.next();
                    double invoiceAmount = bill.getAmountValue();
                    // The record id string must parse as a long. A non-numeric id throws
                    // NumberFormatException and stops the load.
                    long recordId = Long.parseLong(bill.getRecordId());
                    String invoiceDate = bill.getDate();
                    String invoiceNumber = bill.getBillNumber();
                    double remainingAmount = invoiceAmount -
                            billRepository.getInvoicePaymentSummary(customerToken,
                                    recordId, 16, 1, null, null, 0).getTotal();

                    // New rows start unchecked, so any earlier selection flags are not carried
                    // over.
                    invoices.add(new ProductItem(invoiceNumber, recordId, invoiceDate,
                            remainingAmount, invoiceAmount, false));
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same as loadOpenInvoices, but with 2 as the type argument in both queries. onCreate uses it
     * when listType is 1.
     */
    private void loadOpenInvoicesAlt() {
        invoices.clear();
        if (customerToken != null) {
            ArrayList bills = billRepository.queryBillsFiltered(customerToken, 16, 2, null, null);
            if (bills.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                Iterator iterator = bills.iterator();

                while (iterator.hasNext()) {
                    Bill bill = (Bill) iterator.next();
                    double invoiceAmount = bill.getAmountValue();
                    long recordId = Long.parseLong(bill.getRecordId());
                    String invoiceDate = bill.getDate();
                    String invoiceNumber = bill.getBillNumber();
                    double remainingAmount = invoiceAmount -
                            billRepository.getInvoicePaymentSummary(customerToken,
                                    recordId, 16, 2, null, null, 0).getTotal();

                    invoices.add(new ProductItem(invoiceNumber, recordId, invoiceDate,
                            remainingAmount, invoiceAmount, false));
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reverses selectInvoice. The item is removed from the list and its amount subtracted from the
     * running sum.
     */
    private void deselectInvoice(ProductItem item) {
        selectedInvoices.remove(item);
        selectedTotal -= item.getAmount();
        updateSelectionTotal();
    }

    /**
     * Shows the currency symbol, the running sum with two decimals and the number of checked rows.
     * After onCreate this reads as a zero sum with count 0.
     */
    private void updateSelectionTotal() {
        totalText.setText(getString(R.string.totalinvoiced, currencySymbol, numberFormat.format(selectedTotal),
                Integer.valueOf(selectedInvoices.size())));
    }

    private void enableHomeUp() {
        ActionBarHelper supportActionBar = getActionBarHelper();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Up navigation behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_mark_invoice_paid);
        enableHomeUp();
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            customerToken = extras.getString("customer_token", null);
            listType = extras.getInt("type", 1);
        }

        // finish() does not end onCreate itself, so all setup lives in the else branch, and no
        // views or listeners are wired when the token is missing.
        if (customerToken == null) {
            finish();
        } else {
            currencySymbol = AppUtils.getCurrencySymbol(this);

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // Amounts always show two decimals without grouping and round half up. For example,
            // 1234.5 formats as "1234.50".
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setGroupingUsed(false);
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);

            billRepository = BillRepository.getInstance(this);

            recyclerView = findViewById(R.id.item_list);
            titleText = findViewById(R.id.paid_dialog_title);
            balanceText = findViewById(R.id.balance_text);
            totalText = findViewById(R.id.bill_total);
            emptyText = findViewById(R.id.empty_invoice_list);
            Button cancelButton = findViewById(R.id.button2);
            Button markButton = findViewById(R.id.markbutton);

            recyclerView.setLayoutManager(new NPALinearLayoutManager(this));
            adapter = new InvoiceAdapter();
            recyclerView.setAdapter(adapter);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            markButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmMarkPaid();
                }
            });

            // Type 1 shows the creditadvances title and uses the loaders with argument 2. Type 2
            // shows invoicesowed and uses those with argument 1. Any other value loads nothing,
            // and the screen only shows the zero total.
            if (listType == 1) {
                titleText.setText(getString(R.string.creditadvances));
                refreshCreditBalanceType2();
                loadOpenInvoicesAlt();
            } else if (listType == 2) {
                titleText.setText(getString(R.string.invoicesowed));
                refreshCreditBalanceType1();
                loadOpenInvoices();
            }

            updateSelectionTotal();
        }
    }

    /**
     * Adapter over invoices. Its checkbox listener enforces the credit limit on each selection.
     */
    private class InvoiceAdapter extends RecyclerView.Adapter {

        @Override
        public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.paid_bill_item_view, parent, false);
            return new InvoiceViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((InvoiceViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return invoices.size();
        }

        /**
         * getCurrency() supplies the date string, formatted as dd-MMM-yyyy. getRate() and
         * getAmount() are formatted to two decimals for the creditbalance and balance strings.
         */
        public void bindItem(InvoiceViewHolder viewHolder, int position) {
            if (position < invoices.size()) {
                ProductItem item = (ProductItem) invoices.get(position);
                String itemName = item.getName();
                String date = AppUtils.formatLocalDateWithPattern(item.getCurrency(), "dd-MMM-yyyy");
                String billTotal = numberFormat.format(item.getRate());
                String billBalance = numberFormat.format(item.getAmount());
                final long recordId = item.getKey();

                viewHolder.itemNameText.setText(getString(R.string.receiptdate, itemName));
                viewHolder.dateText.setText(getString(R.string.receiptnumber, date));
                viewHolder.balanceAmountText.setText(getString(R.string.creditbalance, currencySymbol, billTotal));
                viewHolder.totalAmountText.setText(getString(R.string.balance, currencySymbol, billBalance));
                // Detach the listener of a recycled row before restoring the check state.
                viewHolder.paidCheckBox.setOnCheckedChangeListener(null);
                viewHolder.paidCheckBox.setChecked(item.isActive());
                viewHolder.paidCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Compare rounded to cents so floating point noise does not block a selection.
                            double newTotal = Math.round((selectedTotal + item.getAmount()) * 100.0) / 100.0;
                            availableCredit = Math.round(availableCredit * 100.0) / 100.0;
                            if (newTotal <= availableCredit) {
                                selectInvoice(item);
                                item.setActive(true);
                            } else {
                                // Unchecking here runs this listener again with isChecked false.
                                // The item is still inactive, so the else-if below leaves the
                                // total untouched, and only the toast appears.
                                viewHolder.paidCheckBox.setChecked(false);
                                Toast.makeText(MarkInvoicePaidActivity.this,
                                        getString(R.string.creditbalanceover), Toast.LENGTH_LONG).show();
                            }
                        } else if (item.isActive()) {
                            // Only a previously accepted row is deselected, so a refused check is
                            // never subtracted from the total.
                            deselectInvoice(item);
                            item.setActive(false);
                        }
                    }
                });
                viewHolder.viewBillButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MarkInvoicePaidActivity.this,
                                ViewBillActivity.class);
                        // The bill screen receives the record id as a string under the "_id"
                        // extra.
                        intent.putExtra("_id", String.valueOf(recordId));
                        MarkInvoicePaidActivity.this.startActivity(intent);
                    }
                });
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row toggles the checkbox, which runs the same listener, so
                        // the credit limit applies here as well.
                        viewHolder.paidCheckBox.setChecked(!viewHolder.paidCheckBox.isChecked());
                    }
                });
            }
        }

        public class InvoiceViewHolder extends RecyclerView.ViewHolder {
            private final TextView itemNameText;
            private final TextView dateText;
            private final TextView totalAmountText;
            private final TextView balanceAmountText;
            private final CheckBox paidCheckBox;
            private final ImageButton viewBillButton;

            public InvoiceViewHolder(View viewItem) {
                super(viewItem);
                itemNameText = viewItem.findViewById(R.id.paid_item_name_text);
                dateText = viewItem.findViewById(R.id.paid_date_text);
                totalAmountText = viewItem.findViewById(R.id.paid_bill_total);
                balanceAmountText = viewItem.findViewById(R.id.amount_text);
                paidCheckBox = viewItem.findViewById(R.id.paid_check);
                viewBillButton = viewItem.findViewById(R.id.view_bill_button);
            }
        }
    }
}
