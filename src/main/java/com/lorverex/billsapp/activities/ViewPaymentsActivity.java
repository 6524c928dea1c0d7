/*
 * Shows one bill's payment history with its total, paid and due amounts, and lets the bill's owner
 * add, edit or delete payments. onCreate loads the bill by the "row_id" extra and parses its
 * stored payments JSON into a PaymentLedger. refreshPaymentList and updateSummary then draw the
 * list and the amounts from that ledger. Edits from PaymentDialogFragment callbacks, or a
 * confirmed delete, change paymentHistory and then call syncPaymentChanges. That method writes the
 * JSON back to the bill and the repository, sets the status to "3" or "1", queues a sync task and
 * starts an upload when online. If the payments JSON is too large, the callers restore the
 * previous payments.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.BillRepository;
import app.storage.PreferenceStore;
import app.model.Bill;
import app.model.PaymentLedger;
import ui.ActionBarHelper;
import base.BaseActivity;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.fragments.PaymentDialogFragment;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPaymentsActivity extends BaseActivity implements PaymentDialogFragment.PaymentListener {

    /**
     * Set in onCreate to exactly two decimals with half-up rounding. It formats the amounts shown
     * and also rounds paid and due before they are compared in syncPaymentChanges.
     */
    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);

    /**
     * The bill's amount, copied once in onCreate; every due figure is computed from it.
     */
    private double totalAmount = 0;
    private Bill transaction;
    /**
     * The bill's status string. syncPaymentChanges sets it to "3" when the paid amount covers the
     * amount due and to "1" otherwise, and the summary and list read it to pick their display.
     */
    private String paymentType;
    private String rowId;
    private Button addPaymentButton;
    private TextView dueAmountView;
    private TextView paidAmountView;
    private TextView totalAmountView;
    private PaymentDialogFragment paymentDialog;
    private RecyclerView recyclerView;
    private FrameLayout emptyView;
    private TextView statusText;
    private PaymentLedger paymentHistory;
    private LinearLayout listContainer;
    /**
     * Copied from transaction.isOwned(). Delete buttons and row editing are offered only when this
     * is true.
     */
    private boolean canEdit = false;
    /**
     * Read from the "action" extra, defaulting to 2. A value of 1 hides the add button and every
     * delete button; 2 allows a row tap to open the edit dialog. It stays -1 only when there are
     * no extras, and then onCreate finishes.
     */
    private int action = -1;

    /**
     * Returns false when there is no active network, so the caller skips starting the upload but
     * keeps its queued sync task.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Binds each JSON object of the ledger's payment array to one list row.
     */
    private class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.PaymentViewHolder> {
        private JSONArray payments = new JSONArray();
        /**
         * Configured in the constructor the same way as the activity's formatter, so row amounts
         * always show two decimals.
         */
        private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);

        public PaymentsAdapter(JSONArray payments) {
            // A null array keeps the empty default, so getItemCount returns 0 instead of failing.
            if (payments != null) {
                this.payments = payments;
            }
            amountFormat.setMaximumFractionDigits(2);
            amountFormat.setMinimumFractionDigits(2);
            amountFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        @Override
        public PaymentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_payment, viewGroup, false);
            return new PaymentViewHolder(v);
        }

        /**
         * Reads "type", "amount" and "date" from the payment at this position. A missing key
         * throws JSONException, which is only logged in debug mode, and the recycled row keeps
         * whatever it showed before.
         */
        public void bindPayment(PaymentViewHolder paymentViewHolder, final int position) {

            if (position < payments.length()) {
                JSONObject payment;
                String paymentType;
                double amount;
                String paid_date;
                try {
                    payment = payments.getJSONObject(position);
                    if (payment != null) {
                        paymentType = payment.getString("type");
                        amount = payment.getDouble("amount");
                        paid_date = payment.getString("date");
                        // Delete is offered only on owned bills and only for positive amounts. A
                        // 0.00 payment gets INVISIBLE, which still keeps its space in the layout.
                        if (canEdit && amount > 0) {
                            paymentViewHolder.deleteButton.setVisibility(View.VISIBLE);
                        } else {
                            paymentViewHolder.deleteButton.setVisibility(View.INVISIBLE);
                        }
                        paymentViewHolder.dateView.setText(AppUtils.formatDateLong(AppUtils.toLocalTimestamp(paid_date)));
                        paymentViewHolder.amountView.setText(amountFormat.format(amount));
                        paymentViewHolder.typeView.setText(paymentType);

                        // The listener captures this bind's amount and position; the position
                        // becomes the index passed to removeItem.
                        paymentViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmDeletePayment(amount, position);
                            }
                        });

                        // Holders are recycled, so the listener is cleared explicitly in the else
                        // branch. Otherwise a row could keep an edit listener from an earlier
                        // bind.
                        if (canEdit && action == 2) {
                            paymentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showPaymentDialog(position);
                                }
                            });
                        } else {
                            paymentViewHolder.itemView.setOnClickListener(null);
                        }


                        // Runs after the visibility choice above and overrides it. With action 1
                        // the button is always GONE and takes no space.
                        if (action == 1) {
                            paymentViewHolder.deleteButton.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            }
        }

        @Override
        public void onBindViewHolder(PaymentViewHolder paymentViewHolder, int position) {
            bindPayment(paymentViewHolder, position);
        }

        @Override
        public int getItemCount() {
            return payments.length();
        }

        public class PaymentViewHolder extends RecyclerView.ViewHolder {

            private final TextView dateView;
            private final TextView typeView;
            private final TextView amountView;
            private final ImageButton deleteButton;

            public PaymentViewHolder(View view) {
                super(view);
                dateView = (TextView) view.findViewById(R.id.txt_payment_date);
                typeView = (TextView) view.findViewById(R.id.txt_payment_type);
                amountView = (TextView) view.findViewById(R.id.txt_amount);
                deleteButton = (ImageButton) view.findViewById(R.id.img_btn_delete);

            }
        }
    }

    /**
     * Switches between the list and the empty view and installs a fresh adapter each time, instead
     * of notifying the old one.
     */
    private void refreshPaymentList() {
        if (paymentHistory != null) {

            JSONArray paymentItems = paymentHistory.getPaymentItems();
            if (paymentItems.length() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                recyclerView.setAdapter(new PaymentsAdapter(paymentItems));
            } else {
                recyclerView.setVisibility(View.GONE);
                listContainer.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            // When the ledger's total is below the bill amount but the status is "3", the "no
            // details" text and the empty view are shown. This happens even when the list is
            // visible. For example, a total of 100, a ledger of 60 and status "3" show both.
            if (paymentHistory.getTotal() < totalAmount) {
                if ("3".equals(paymentType)) {
                    statusText.setText(R.string.there_are_no_details);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // With no ledger at all, only the empty view shows, and its text depends on whether
            // the bill has status "3".
            recyclerView.setVisibility(View.GONE);
            listContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            if ("3".equals(paymentType)) {
                statusText.setText(R.string.there_are_no_details);
            } else {
                statusText.setText(R.string.no_payments_yet);
            }
        }
    }

    private void updateSummary() {
        // The add button is shown only for an owned bill with status "1", and only when action is
        // 2. In other owned, status "1" cases it keeps the visibility it already had.
        if (transaction.isOwned() && "1".equals(paymentType)) {
            if (action == 2) addPaymentButton.setVisibility(View.VISIBLE);

        } else {
            addPaymentButton.setVisibility(View.GONE);
        }

        double paidAmount = 0;
        if (paymentHistory != null) {
            // Exact double equality. When the ledger total matches the bill amount exactly, the
            // add button is hidden.
            if (totalAmount == paymentHistory.getTotal()) {
                addPaymentButton.setVisibility(View.GONE);
            }
            paidAmount = paymentHistory.getTotal();
        }
        // Status "3" forces the paid figure to the full amount. For example, a total of 250 with a
        // ledger of 200 shows 250.00 paid and 0.00 due.
        if ("3".equals(paymentType)) paidAmount = totalAmount;
        double dueAmount = totalAmount - paidAmount;
        paidAmountView.setText(amountFormat.format(paidAmount));
        dueAmountView.setText(amountFormat.format(dueAmount));
        totalAmountView.setText(amountFormat.format(totalAmount));
    }


    /**
     * Called after the edit dialog reports an update. paymentHistory already holds the edited
     * ledger, so the message uses its last amount. Yes saves and syncs that ledger. Cancelling,
     * which the No button also triggers through dialog.cancel, reloads the ledger from the bill
     * and drops the edit.
     */
    private void confirmDeleteRow(final String paymentJson) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String msg = getString(R.string.confirm_delete_payment_desc,
                amountFormat.format(paymentHistory.getLastAmount()), transaction.getDescription());
        String title = getString(R.string.confirm_delete);

        alert.setMessage(msg);
        alert.setTitle(title);
        // Set the positive button
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Captured before syncing, because syncPaymentChanges overwrites the bill's
                // payments before it checks their size.
                String previousPayments = transaction.getPayments();
                PreferenceStore pStore = PreferenceStore.getInstance(ViewPaymentsActivity.this);
                pStore.putString(getString(R.string.last_updated_payment), paymentJson);
                syncPaymentChanges();
                // syncPaymentChanges has already shown the too-large toast and written nothing to
                // the repository. Here the bill's payments are restored and the ledger is rebuilt
                // from them.
                if (transaction.isPaymentsOversized()) {
                    transaction.setPayments(previousPayments);
                    reloadPaymentHistory();
                    dialog.dismiss();
                    return;
                }
                refreshPaymentList();
                updateSummary();
                Toast.makeText(ViewPaymentsActivity.this, getString(R.string.transaction_updated), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        //Set the negative button
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                reloadPaymentHistory();
            }
        });
        alert.show();
    }

    /** Rebuilds paymentHistory from the bill's stored payments, dropping an edit not saved. */
    private void reloadPaymentHistory() {
        String payments = transaction.getPayments();
        // Cleared first, so null payments or unparsable JSON leave no ledger rather than the
        // rejected edit.
        paymentHistory = null;
        if (payments != null) {
            try {
                paymentHistory = new PaymentLedger(new JSONObject(payments));
            } catch (JSONException e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
    }

    /**
     * Confirms and then removes the payment at the adapter position given, using the ledger as it
     * is now.
     */
    private void confirmDeletePayment(final double paymentAmount, final int index) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String msg = getString(R.string.confirm_delete_payment,
                amountFormat.format(paymentAmount), transaction.getDescription());
        String title = getString(R.string.confirm_delete);

        alert.setMessage(msg);
        alert.setTitle(title);
        // Set the positive button
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Changes the ledger in place; syncPaymentChanges then writes it to the bill and
                // the repository.
                paymentHistory.removeItem(index);
                syncPaymentChanges();
                refreshPaymentList();
                updateSummary();
                Toast.makeText(ViewPaymentsActivity.this, getString(R.string.transaction_updated), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        //Set the negative button
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * An index of -1 comes from the add button and means a new payment; any other value is the row
     * being edited. The dialog is kept in a field so that onActivityResult can forward results to
     * it.
     */
    private void showPaymentDialog(int index) {
        FragmentManager fm = getSupportFragmentManager();
        paymentDialog = new PaymentDialogFragment();
        paymentDialog.setPaymentData(index, transaction.getAmountValue(), transaction.getPayments(), this, false, transaction.getPayerPhone(), transaction.getPayerEmail(), transaction.getBillNumber(), transaction.getDescription());
        paymentDialog.show(fm, "payments");
    }

    /**
     * Writes the ledger JSON into the bill first, then checks its size. Only when the JSON fits
     * does it persist the payments, recompute the status, queue a sync task and possibly start an
     * upload. Otherwise it only shows a long toast.
     */
    private void syncPaymentChanges() {
        BillRepository dbStore = BillRepository.getInstance(ViewPaymentsActivity.this);
        transaction.setPayments(paymentHistory.toJson());
        if (!transaction.isPaymentsOversized()) {
            dbStore.updatePayments(rowId, paymentHistory.toJson());
            double paidAmount = paymentHistory.getTotal();
            double dueAmount = transaction.getAmountValue();
            try {
                // Formatting and then parsing rounds both values to two decimals, half-up, before
                // they are compared. A floating sum like 0.1 + 0.2 = 0.30000000000000004 becomes
                // 0.30 and compares equal to a due amount of 0.30. A ParseException leaves the
                // unrounded values in place.
                NumberFormat nf = amountFormat;
                dueAmount = nf.parse(nf.format(dueAmount)).doubleValue();
                paidAmount = nf.parse(nf.format(paidAmount)).doubleValue();
            } catch (ParseException e) {

            }
            // A paid amount at or above the amount due marks the bill "3" and records the ledger's
            // last payment date as the paid date. Anything less marks it "1".
            if (Double.compare(paidAmount, dueAmount) >= 0) {
                dbStore.updateStatus(rowId, "3");
                paymentType = "3";
                dbStore.setPaidDate(rowId, AppUtils.toGmtTimestamp(paymentHistory.getFormattedLastDate()));
            } else {
                String dueDate = transaction.getDueDate();
                // The due date is replaced with the current UTC time only when it is null or
                // equals the pending or saved status strings.
                if (dueDate == null || getString(R.string.status_pending).equals(dueDate) || getString(R.string.status_saved).equals(dueDate)) {
                    dbStore.setDueDate(rowId, AppUtils.getUtcTimestamp());
                }
                dbStore.updateStatus(rowId, "1");
                paymentType = "1";
            }
            // The sync task is queued whether or not a network is available; only starting the
            // upload service depends on connectivity.
            dbStore.addSyncTask(rowId, getString(R.string.item_type_customer));
            if (isNetworkConnected()) {
                Intent intent = new Intent(ViewPaymentsActivity.this, SyncDataService.class);
                intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                SyncDataService.enqueue(ViewPaymentsActivity.this, intent);
            }
        } else {
            Toast.makeText(ViewPaymentsActivity.this, getString(R.string.transaction_too_big), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPaymentSaved(PaymentLedger paymentObj, String paymentData) {
        String previousPayments = transaction.getPayments();
        PaymentLedger previousHistory = paymentHistory;
        paymentHistory = paymentObj;
        PreferenceStore pStore = PreferenceStore.getInstance(this);
        pStore.putString(getString(R.string.last_updated_payment), paymentData);
        syncPaymentChanges();
        if (transaction.isPaymentsOversized()) {
            transaction.setPayments(previousPayments);
            paymentHistory = previousHistory;
            return;
        }
        refreshPaymentList();
        updateSummary();
        Toast.makeText(this, getString(R.string.transaction_updated), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPaymentError(String errorMsg) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPaymentUpdated(PaymentLedger paymentObj, String paymentData) {
        // Set before confirmation, so that confirmDeleteRow's message and its sync both use the
        // updated ledger.
        this.paymentHistory = paymentObj;
        confirmDeleteRow(paymentData);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Only results with these two request codes are passed on, and only once a dialog has been
        // created.
        if ((requestCode == 123 || requestCode == 2002) && paymentDialog != null) paymentDialog.onPaymentResult(requestCode, responseCode, intent);
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_payments);

        // Configured before any rendering, because refreshPaymentList and updateSummary below use
        // this formatter.
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);

        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            rowId = bundle.getString("row_id", null);
            action = bundle.getInt("action", 2);
        }
        if (rowId != null) {
            recyclerView = (RecyclerView) findViewById(R.id.txn_list);
            totalAmountView = (TextView) findViewById(R.id.total_amount);
            paidAmountView = (TextView) findViewById(R.id.paid_amount);
            dueAmountView = (TextView) findViewById(R.id.balance);
            addPaymentButton = (Button) findViewById(R.id.btn_add_payment);
            emptyView = (FrameLayout) findViewById(R.id.layout_no_transactions);
            listContainer = (LinearLayout) findViewById(R.id.msg_section);
            statusText = (TextView) findViewById(R.id.framelayout_text);

            addPaymentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPaymentDialog(-1);
                }
            });
            // Must be set before refreshPaymentList installs an adapter.
            recyclerView.setLayoutManager(new NPALinearLayoutManager(this));

            if (action == 1) {
                addPaymentButton.setVisibility(View.GONE);
            }
            transaction = BillRepository.getInstance(this).getBillById(rowId, false);
            // A missing bill, like a missing row id, falls through to finish below. The return is
            // what keeps a loaded screen open.
            if (transaction != null) {
                paymentType = transaction.getStatus();
                totalAmount = transaction.getAmountValue();
                canEdit = transaction.isOwned();
                String payments = transaction.getPayments();
                if (payments != null) {
                    try {
                        JSONObject paymentObj = new JSONObject(payments);
                        paymentHistory = new PaymentLedger(paymentObj);
                    } catch (JSONException e) {
                        if (AppUtils.debugMode) e.printStackTrace();
                    }
                }
                refreshPaymentList();
                updateSummary();
                return;
            }
        }
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        // Home closes the screen; the item is still passed on to the superclass.
        if (itemID == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
