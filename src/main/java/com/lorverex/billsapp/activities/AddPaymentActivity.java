/*
 * Records a single payment against a customer, either received or given, as a Bill whose details
 * and payments are stored as JSON. onCreate reads the action, customer token and bill id from the
 * intent and wires the views, then runs loadCustomers, loadExistingPayment and preselectCustomer
 * in that order, so the customer list exists before a token is matched to a name. The save button
 * builds a Bill with buildNewPayment (new or duplicate) or buildUpdatedPayment (edit) and asks for
 * confirmation. savePayment then checks access or remaining credits before inserting or updating
 * the bill, queuing a sync task, and starting the upload service when a network is up. The
 * customer autocomplete uses an inner adapter whose filter rewrites the same list that selection
 * positions index into.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import app.autosave.AdsManager;
import app.autosave.SubscriptionManager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;

import app.model.Bill;
import app.model.Customer;
import app.model.InvoiceDocument;
import app.model.PaymentLedger;

import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.PreferenceStore;

import ui.ActionBarHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPaymentActivity extends BaseActivity {

    private TextView balanceText;
    private AutoCompleteTextView customerInput;
    /**
     * Set only by picking a list entry or by preselectCustomer. The customer text watcher clears
     * both whenever the field changes while focused, so free-typed text never counts as a
     * selection, and buildNewPayment rejects a null token.
     */
    private String customerToken, customerName;
    /**
     * Raw list shared by reference with customerAdapter and its ArrayAdapter superclass. Filtering
     * clears and refills it, so positions from item clicks index the filtered rows.
     */
    private ArrayList customers = new ArrayList<Customer>();
    private CustomerAdapter customerAdapter;
    private TextInputEditText numberInput;
    private TextInputEditText amountInput;
    private TextInputEditText dateInput;
    private TextInputEditText narrationInput;
    private TextInputEditText referenceInput;
    private Spinner transactionTypeSpinner;
    private Spinner modeSpinner;
    /**
     * String from AppUtils.formatDate, null until setDate or loadExistingPayment fills it; it is
     * converted with AppUtils.toGmtTimestamp when saving.
     */
    private String paymentDate;
    /**
     * Configured in onCreate for US locale, exactly two decimals, no grouping and HALF_UP
     * rounding, so 12.5 formats as "12.50" and 1234 as "1234.00". parse reads a leading number, so
     * "12.5x" gives 12.5 and "x" throws ParseException.
     */
    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);
    // 1 = new payment, 2 = edit payment, 3 = duplicate payment
    private int action = 1;
    private BillRepository paymentDatabase;
    private CustomerStore customerStore;
    private PreferenceStore preferences;
    private AdsManager syncQueue;
    private String paymentId;
    private SubscriptionManager retryHandler;
    /**
     * Bill loaded by loadExistingPayment for edit or duplicate. buildUpdatedPayment writes the
     * form values into this same object, so it stays modified even if the confirmation is
     * declined.
     */
    private Bill bill = null;
    private boolean isSmallScreen = false;
    /**
     * Computed once in onCreate by isAccessAllowed; when true, savePayment neither needs nor
     * consumes credits.
     */
    private boolean hasFullAccess = false;

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the same discard confirmation as back, instead of closing
        // directly.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The screen closes only from the dialog's Yes button, so back never discards form input
        // without asking.
        confirmDiscard();
    }

    private void confirmDiscard() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.alert_msg_goto_prev_screen);
        String title = getString(R.string.title_alert);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows the amount formatted with amountFormat and customerName. Only Yes reaches savePayment,
     * so a declined dialog leaves nothing stored.
     */
    private void confirmPayment(Bill candidate){
        if(AppUtils.debugMode) { Log.d("AddPaymentActivity", candidate.toString()); }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.alert_msg_save_expense, amountFormat.format(candidate.getAmountValue()), customerName);
        String title = getString(R.string.title_confirm_expense);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                savePayment(candidate);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void savePayment(Bill bill) {
        // Saving needs full access or at least one remaining credit; otherwise the credit-limit
        // dialog is shown and the screen stays open.
        if (hasFullAccess || syncQueue.getCredits() > 0) {
            // Size checks run before any write, so an oversized details or payments JSON aborts
            // with a toast and keeps the form for editing.
            if(bill.isDetailsOversized()) {
                Toast.makeText(this,
                        getString(R.string.error_msg_details_big),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if(bill.isPaymentsOversized()) {
                Toast.makeText(this,
                        getString(R.string.error_msg_payments_big),
                        Toast.LENGTH_LONG).show();
                return;
            }
            switch (action) {
                case 1:
                case 3:
                    // Actions 1 and 3 both insert a fresh record, and a non-empty id is the
                    // success signal.
                    String id = paymentDatabase.insertBill(bill);
                    if (!id.isEmpty()) {
                        // A credit is consumed only after a successful insert, and only for users
                        // without full access.
                        if(!hasFullAccess) syncQueue.useCredit();
                        // The sync task is recorded even offline so the upload can happen later;
                        // the service is started immediately only when a network is connected.
                        paymentDatabase.addSyncTask(id, getString(R.string.sync_task_insert));
                        if (isNetworkAvailable()) {
                            Intent uploadTaskService = new Intent(this, SyncDataService.class);
                            uploadTaskService.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                            SyncDataService.enqueue(this, uploadTaskService);
                        }

                        // The number just used is stored as the last generated number, which
                        // loadExistingPayment increments to prefill the next new or duplicated
                        // payment. It is stored only when AppUtils.incrementInvoiceNumber yields a
                        // non-empty result for it.
                        String lastGeneratedBillNumber = bill.getBillNumber();
                        String defaultCode = AppUtils.incrementInvoiceNumber(lastGeneratedBillNumber);
                        if (!defaultCode.isEmpty()) {
                            preferences.putString(getString(R.string.pk_bill_number), lastGeneratedBillNumber);
                        }
                        Toast.makeText(this, getString(R.string.payment_msg_success), Toast.LENGTH_LONG).show();
                        // REORDER_TO_FRONT brings an existing ViewExpenseActivity forward rather
                        // than stacking another; the extras pass the new id, the customer and the
                        // bill's type.
                        Intent launch_intent = new Intent(this, ViewExpenseActivity.class);
                        launch_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        launch_intent.putExtra("_id", id);
                        launch_intent.putExtra("customer_token", customerToken);
                        launch_intent.putExtra("payment_type", bill.getType());
                        launch_intent.putExtra("customer_name", customerName);
                        startActivity(launch_intent);
                    } else {
                        Toast.makeText(this, getString(R.string.payment_msg_failed), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    // Edit mode updates in place; an empty returned id is treated as failure and
                    // only a toast is shown.
                    String updatedId = paymentDatabase.updateBill(bill);
                    if (!updatedId.isEmpty()) {
                        paymentDatabase.addSyncTask(updatedId, getString(R.string.sync_task_update));
                        if(!hasFullAccess) syncQueue.useCredit();
                        if (isNetworkAvailable()) {
                            Intent uploadTaskService = new Intent(this, SyncDataService.class);
                            uploadTaskService.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                            SyncDataService.enqueue(this, uploadTaskService);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
            // Runs after every branch of the switch, so the screen also finishes after a failed
            // insert or update, once the toast is queued.
            hideKeyboard(getCurrentFocus());
            finish();
        } else {
            showErrorDialog();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Uses the active network's connection state. No active network counts as offline, which
        // only delays the upload because the sync task is already queued.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void hideKeyboard(View view) {
        // getCurrentFocus can return null when nothing has focus, and the keyboard is then left
        // alone.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean isAccessAllowed() {
        // The six listed stored codes deny full access; any other value grants it.
        int code = AppUtils.getStoredIntValue(this);
        switch (code) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                return false;
            default:
                return true;
        }
    }

    private void onCustomerSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the activity's customers list, which the adapter filter has refilled
        // with the shown matches, so it lines up with the tapped row.
        Customer customerSelected = (Customer) customers.get(position);
        customerToken = customerSelected.getToken();
        customerName = customerSelected.getName();
        // The balance refreshes for each new selection.
        updateBalance();
    }

    private void showDatePicker() {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog
        Context context;
        // When AppUtils.isSamsungLollipop is true, the picker gets the Holo Light dialog theme
        // through a wrapper context; otherwise it uses the activity theme.
        if(AppUtils.isSamsungLollipop()) {
            context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        } else {
            context = this;
        }

        // The picker always opens on today, not on the currently chosen paymentDate.
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                try {
                    // Starts from now and replaces year, month and day, keeping the current time
                    // of day. DatePicker months are zero-based like Calendar.MONTH, so monthOfYear
                    // passes straight through.
                    Calendar result = Calendar.getInstance();
                    result.set(Calendar.YEAR, year);
                    result.set(Calendar.MONTH, monthOfYear);
                    result.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    setDate(result);
                } catch(Exception ex) {
                    if(AppUtils.debugMode) ex.printStackTrace();
                }
            }
        }, year, month, day);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling keeps the date already set, and sets it to now only when none is set.
                if(paymentDate == null || paymentDate.isEmpty()) setDate(Calendar.getInstance());
            }
        });

        dialog.setTitle(getString(R.string.title_expense_date_picker));
        dialog.show();
    }

    private void loadCustomers() {
        // Rebuilds from customerStore.getPendingCustomers each time; the placeholder with an empty
        // name is inserted at index 0, ahead of the store's entries.
        customers.clear();
        customers.addAll(customerStore.getPendingCustomers());
        // Add default
        customers.add(0, new Customer(null, null, "", null, 1));
        customerAdapter.notifyDataSetChanged();
        // setItems takes a copy as the filter's search base, so the placeholder is included too,
        // but its empty name matches no non-empty prefix.
        customerAdapter.setItems(customers);
    }

    /**
     * customers is the live list handed to ArrayAdapter. allCustomers is the unfiltered snapshot
     * the filter searches, and each filtering pass builds its own matchedCustomers result list.
     */
    private class CustomerAdapter extends ArrayAdapter {
        /**
         * The same list object is given to the ArrayAdapter superclass, so clear and add in
         * publishResults change what getCount, getItem and getView read.
         */
        private final ArrayList customers;
        /**
         * Copy taken in setItems, which loadCustomers calls. performFiltering reads it, so it must
         * be set before the first filtering pass.
         */
        private ArrayList allCustomers;
        private final ArrayList matchedCustomers;
        private final int layoutResId;
        private final CustomerFilter customerFilter = new CustomerFilter();

        public class CustomerFilter extends Filter {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a row is chosen, the field shows the customer's name.
                String str = ((Customer)resultValue).getName();
                return str;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Case-insensitive prefix match over allCustomers, skipping entries with a null
                // name. Example: "ra" matches "Radio" and "RAIL" but not "Abra".
                if (constraint != null) {
                    ArrayList<Customer> matchedCustomers = new ArrayList<Customer>();
                    Customer customer;
                    for(Object obj: allCustomers) {
                        customer = (Customer)obj;
                        if(customer.getName() != null) {
                            if (customer.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                                matchedCustomers.add(customer);
                            }
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = matchedCustomers;
                    filterResults.count = matchedCustomers.size();
                    return filterResults;
                } else {
                    // A null constraint yields empty results with count 0, which publishResults
                    // ignores.
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<Customer> filteredList = (ArrayList<Customer>)results.values;
                // With no matches, the adapter's list keeps the previous entries rather than being
                // emptied.
                if(results.count > 0) {
                    // clear and add go through ArrayAdapter onto the shared customers list,
                    // replacing it with this pass's matches.
                    clear();
                    for (Customer customer : filteredList) {
                        add(customer);
                    }
                    notifyDataSetChanged();
                }
            }
        }

        public CustomerAdapter(Context context, int layoutResource, ArrayList customers) {
            // The layout passed to super is fixed to autocomplete_item. getView inflates
            // layoutResId, which onCreate also sets to autocomplete_item.
            super(context, R.layout.autocomplete_item, customers);
            this.customers = customers;
            this.matchedCustomers = new ArrayList<Customer>();
            this.layoutResId = layoutResource;
        }

        public void setItems(ArrayList items) {
            // Copies the list so that later clear and add calls on the live list don't change the
            // search base.
            this.allCustomers = new ArrayList<Customer>(items);
        }

        @Override
        public int getCount() {
            return customers.size();
        }

        @Override
        public Customer getItem(int position) {
            return (Customer)customers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift whenever filtering changes the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            // Reuses a recycled row view when one is given; only the row's name field is filled.
            if(row == null){
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                row = inflater.inflate(layoutResId, parent, false);
            }

            TextView customerName = (TextView) row.findViewById(R.id.id_name);
            customerName.setText(((Customer)customers.get(position)).getName());

            return row;
        }

        @Override
        public Filter getFilter() {
            return customerFilter;
        }
    }

    private void setDate(Calendar c) {
        // A non-null Calendar stores the formatted date and shows its long form; null falls back
        // to now and shows the short string. Callers here always pass a Calendar.
        if(c != null) {
            paymentDate = AppUtils.formatDate(c.getTime());
            dateInput.setText(AppUtils.formatDateLong(paymentDate));
        } else {
            paymentDate = AppUtils.formatDate(Calendar.getInstance().getTime());
            dateInput.setText(paymentDate);
        }
    }

    private Bill buildNewPayment() {
        // Reads every field first and validates afterwards. Any failure shows an error and returns
        // null, which the save handler treats as a signal to stay on screen.
        String number = numberInput.getText().toString();
        String date = paymentDate;
        String description = narrationInput.getText().toString();
        String generateType = (String) transactionTypeSpinner.getSelectedItem();
        String paymentMode = (String) modeSpinner.getSelectedItem();
        String reference = referenceInput.getText().toString();
        String partyToken = customerToken;
        String amount = amountInput.getText().toString();
        // amountVal stays 0 when parsing fails, but the checks below reject that case before the
        // value is used.
        double amountVal = 0;
        try {
            amountVal = amountFormat.parse(amount).doubleValue();
        } catch(ParseException ex) {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        // Validate If customer is selected or not
        if(partyToken == null) { Toast.makeText(this, getString(R.string.invalid_customer_selected), Toast.LENGTH_LONG).show(); return null; }
        // The checks run in this order: customer, amount present, amount parseable and positive,
        // number, date, mode, type. The first failure sets a field error or toast and stops.
        // Example: "0.00" parses to 0 and is rejected as not positive.
        if(amount.isEmpty()) { amountInput.setError(getString(R.string.invalid_payment_amount)); amountInput.requestFocus(); return null; }
        else {
            try {
                if(amountFormat.parse(amount).doubleValue() <= 0) { amountInput.setError(getString(R.string.invalid_payment_amount_val)); amountInput.requestFocus(); return null; }
            } catch(ParseException ex) {
                if(AppUtils.debugMode) ex.printStackTrace();
                amountInput.setError(getString(R.string.invalid_payment_amount_val));
                amountInput.requestFocus();
                return null;
            }
        }
        // Validate If invoice number is entered or not
        if(number.isEmpty()) { numberInput.setError(getString(R.string.invalid_payment_number)); numberInput.requestFocus(); return null; }
        // paymentDate is set only by setDate or loadExistingPayment, so null means no date was
        // ever set.
        if(date == null || date.isEmpty()) { dateInput.setError(getString(R.string.invalid_payment_date)); dateInput.requestFocus(); return null; }
        // Validate payment mode and transaction type
        if(paymentMode == null || paymentMode.isEmpty()) { Toast.makeText(this, getString(R.string.invalid_payment_mode), Toast.LENGTH_LONG).show(); return null; }
        if(generateType == null || generateType.isEmpty()) { Toast.makeText(this, getString(R.string.invalid_transaction_type), Toast.LENGTH_LONG).show(); return null; }
        // Set codes and title from the transaction type
        String status = "0";
        String generateTypeCode = null;
        String invoiceTitleName = "";
        // Only the exact spinner text "Received" takes code "5", status "0" and the collected
        // title. Any other type gets code "6", status "1" and the given title. loadExistingPayment
        // maps these codes back to spinner positions.
        if(generateType.equals("Received")) {
            generateTypeCode = "5";
            status = "0";
            invoiceTitleName = "Payment Collected";
        } else {
            generateTypeCode = "6";
            status = "1";
            invoiceTitleName = "Payment Given";
        }

        // A payment has no line items, so the items array is empty and fields stays null.
        JSONArray items = AppUtils.toJsonArray(new ArrayList<>());
        JSONArray fields = null, narration = null, payerDetails = null, tax = null, invoiceTitle = null;

        // Narration is stored only when text was entered; a JSON failure leaves it null instead of
        // aborting.
        if(!description.isEmpty()) {
            try {
                narration = new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("narration_text", description);
                narration.put(obj);
            } catch(JSONException ex) {
                if(AppUtils.debugMode) ex.printStackTrace();
                narration = null;
            }
        }

        // Stores the symbol from AppUtils.getCurrencySymbol under "symbol".
        try {
            tax = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("symbol", AppUtils.getCurrencySymbol(this));
            tax.put(obj);
        } catch(JSONException ex) {
            if(AppUtils.debugMode) ex.printStackTrace();
            tax = null;
        }

        // Title block for the document: the title chosen above, plus the tax id label with a
        // trailing colon.
        try {
            invoiceTitle = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("bill_title", invoiceTitleName);
            obj.put("tin_prefix", AppUtils.getTaxIdLabel(this)+":");
            invoiceTitle.put(obj);
        } catch(JSONException ex) {
            if(AppUtils.debugMode) ex.printStackTrace();
            invoiceTitle = null;
        }

        int vc = AppUtils.getVersionCode(this);
        // The stored record supplies the address and contact fields. A token with no stored
        // customer aborts the save with a toast.
        Customer customer = customerStore.findByToken(customerToken);
        if(customer == null) {
            Toast.makeText(this, getString(R.string.expense_msg_failed_customer), Toast.LENGTH_LONG).show();
            return null;
        }
        try {
            payerDetails = new JSONArray();
            JSONObject obj = new JSONObject();
            // name comes from customerName, the selected display name, while every other field
            // comes from the stored record.
            obj.put("name", customerName);
            obj.put("addr1", customer.getAddress1());
            obj.put("addr2", customer.getAddress2());
            obj.put("city", customer.getCity());
            obj.put("state", customer.getState());
            obj.put("pin", customer.getPin());
            obj.put("email", customer.getEmail());
            obj.put("tin", customer.getTin());
            obj.put("state_code", customer.getStateCode());
            obj.put("phone", customer.getTelephone());
            payerDetails.put(obj);
        } catch(JSONException ex) {
            if(AppUtils.debugMode) ex.printStackTrace();
            payerDetails = null;
        }
        InvoiceDocument invoiceData = new InvoiceDocument(
                items, // line items
                fields,
                narration, // narration
                payerDetails, // payer details
                tax,
                null,
                null,
                invoiceTitle, // invoice title
                null,
                null,
                null,
                false,
                vc,
                1,
                date);
        PaymentLedger payments = new PaymentLedger();
        // The ledger holds one entry with the mode, the date converted to GMT, the parsed amount
        // and the reference.
        payments.addPayment(paymentMode, AppUtils.toGmtTimestamp(date), amountVal, reference, true, -1, "");

        // The amount is passed as the raw typed text, while the ledger uses the parsed value. The
        // chosen date goes through AppUtils.toGmtTimestamp for each timestamp argument, and a
        // fresh random base32 string and current UTC timestamp are generated on every build.
        Bill bill = new Bill(null, "Payment", AppUtils.toGmtTimestamp(date), amount,
                getString(R.string.default_taxes), "301",
                invoiceData.toJsonString(), AppUtils.toGmtTimestamp(date),
                number, "", status, "0", "", null, generateTypeCode,
                AppUtils.generateRandomBase32(), AppUtils.getUtcTimestamp(), payments.toJson(), true, null, null, partyToken);

        return bill;
    }

    private void preselectCustomer() {
        // Runs after loadExistingPayment, which may have set customerToken from the stored bill.
        // The token is matched against the loaded customers to get a display name.
        if(customerToken != null) {
            String name = null, token;
            Customer candidate;
            // Search for name by token
            for(Object obj: customers) {
                candidate = (Customer) obj;
                token = candidate.getToken();
                if (customerToken.equals(token)) {
                    name = candidate.getName();
                    break;
                }
            }
            // A token that matches no loaded customer leaves the field text and customerName
            // unchanged.
            if (name != null) {
                customerName = name;
                // Passing false to setText skips filtering, so no dropdown opens; focus then moves
                // to the amount field.
                customerInput.setText(customerName, false);
                amountInput.requestFocus();
                updateBalance();
            }
        }
    }

    private void loadExistingPayment() {
        if(paymentId != null) {
            // If the store returns no bill, nothing in the form is filled: number, amount and date
            // stay blank.
            bill = paymentDatabase.getBillById(paymentId, false);
            if(bill != null) {
                customerToken = bill.getCustomerToken();
                String number = bill.getBillNumber();
                String date = AppUtils.toLocalTimestamp(bill.getDate());

                amountInput.setText(amountFormat.format(bill.getAmountValue()));

                // Duplicate mode keeps the amount, type, narration, mode and reference but takes a
                // fresh number and today's date, and leaves customer and type editable. Edit mode
                // keeps the stored date and locks customer and type.
                if(action == 3) {
                    String lastGeneratedNumber = preferences.getString(getString(R.string.pk_bill_number),
                            AppUtils.getDefaultCode());
                    number = AppUtils.incrementInvoiceNumber(lastGeneratedNumber);
                    Calendar currentDate = Calendar.getInstance();
                    setDate(currentDate);
                } else {
                    paymentDate = date;
                    dateInput.setText(AppUtils.formatDateLong(date));
                    customerInput.setEnabled(false);
                    transactionTypeSpinner.setEnabled(false);
                }
                String invoiceType = bill.getGenerateType();
                // "5" selects position 0 and "6" position 1; any other code leaves the spinner at
                // its default.
                if ("5".equals(invoiceType)) transactionTypeSpinner.setSelection(0);
                else if ("6".equals(invoiceType)) transactionTypeSpinner.setSelection(1);

                InvoiceDocument details = new InvoiceDocument(bill.getDetails());
                String narrationText = null;
                JSONArray narration = details.getNarration();
                try {
                    // Only the first narration entry is read.
                    if(narration != null) narrationText = narration.getJSONObject(0).getString("narration_text");
                } catch (JSONException e) {
                    if(AppUtils.debugMode) e.printStackTrace();
                }

                JSONObject payments = null;
                try {
                    // A malformed payments string leaves payments null, so mode and reference stay
                    // unset.
                    payments = new JSONObject(bill.getPayments());
                } catch (JSONException e) {
                    if(AppUtils.debugMode) e.printStackTrace();
                }

                String paymentMode = null;
                String reference = null;
                if(narrationText != null) {
                    narrationInput.setText(narrationText);
                }
                if(payments != null) {
                    PaymentLedger pd = new PaymentLedger(payments);
                    JSONArray dl = pd.getPaymentItems();
                    JSONObject item;
                    String referenceNumber;
                    // Each entry overwrites mode and reference, so the last ledger entry wins, and
                    // a null reference there sets reference to null.
                    for(int i = 0; i < dl.length(); i++) {
                        try {
                            item = dl.getJSONObject(i);
                            paymentMode = item.getString("type");
                            referenceNumber = (item.isNull("reference")) ? null : item.getString("reference");
                            reference = referenceNumber;
                        } catch(JSONException ex) {
                            if(AppUtils.debugMode) ex.printStackTrace();
                        }
                    }
                }

                numberInput.setText(number);
                if(paymentMode != null) {
                    List<String> modes = Arrays.asList(getResources().getStringArray(R.array.array_payment_mode));
                    // The stored mode must exactly match an entry of array_payment_mode; otherwise
                    // the spinner stays at its default.
                    int index = modes.indexOf(paymentMode);
                    if (index >= 0) modeSpinner.setSelection(index);
                }

                if(reference != null) {
                    referenceInput.setText(reference);
                }
            }
        } else {
            // New payment: prefills the increment of the last saved number, or of
            // AppUtils.getDefaultCode when none has been saved, and today's date.
            String lastGeneratedNumber = preferences.getString(getString(R.string.pk_bill_number), AppUtils.getDefaultCode());
            String number = AppUtils.incrementInvoiceNumber(lastGeneratedNumber);
            numberInput.setText(number);
            Calendar currentDate = Calendar.getInstance();
            setDate(currentDate);
        }
    }

    private void setupActionBar() {
        ActionBarHelper actionBar = getActionBarHelper();
        // Enables the home arrow when a helper exists; onSupportNavigateUp then routes it through
        // the discard dialog.
        if(actionBar != null) {
            actionBar.setHomeEnabled(true);
        }
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.alert_msg_failed_credit_limit);
        String title = getString(R.string.title_alert_failed_info);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(getString(R.string.action_vip_membership), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Opens the current subscription through retryHandler, then dismisses the dialog.
                retryHandler.openCurrentSubscription();
                dialog.dismiss();
            }
        });
        String actionText;
        DialogInterface.OnClickListener listener;
        // The negative button depends on AppUtils.isFeatureEnabled. When it is true, the button
        // calls syncQueue.onPause and the dialog closes by the button's default dismissal;
        // otherwise the button simply cancels.
        if(AppUtils.isFeatureEnabled(AddPaymentActivity.this)) {
            actionText = getString(R.string.action_manage_subscription);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    syncQueue.onPause();
                }
            };
        } else {
            actionText = getString(R.string.action_ok);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            };
        }
        builder.setNegativeButton(actionText, listener);
        builder.show();
    }

    private void updateBalance() {
        // Payable minus receivable, shown as an absolute value, so the direction is dropped.
        // Example: payable 150 and receivable 200 give -50, displayed via amountFormat as 50.00.
        double balance = AppUtils.getPayableBalance(this, customerToken) - AppUtils.getReceivableBalance(this, customerToken);
        balance = Math.abs(balance);
        balanceText.setText(getString(R.string.account_balance, amountFormat.format(balance)));
    }

    private Bill buildUpdatedPayment() {
        // Edit mode only: without a loaded bill there is nothing to update, and save stays on
        // screen.
        if(bill == null) return null;
        String number = numberInput.getText().toString();
        String date = paymentDate;
        // The customer comes from the loaded bill, not from the input, which loadExistingPayment
        // disables in edit mode.
        String partyToken = bill.getCustomerToken();
        String description = narrationInput.getText().toString();
        String paymentMode = (String) modeSpinner.getSelectedItem();
        String generateType = (String) transactionTypeSpinner.getSelectedItem();
        String reference = referenceInput.getText().toString();
        JSONArray items = AppUtils.toJsonArray(new ArrayList<>());
        String amount = amountInput.getText().toString();
        double amountVal = 0;
        try {
            amountVal = amountFormat.parse(amount).doubleValue();
        } catch(ParseException ex) {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        String paidDate = date;
        String invoiceTitleName = "";

        // Validate If customer is selected or not
        if(partyToken == null) { Toast.makeText(this, getString(R.string.invalid_customer_selected), Toast.LENGTH_LONG).show(); return null; }
        if(amount.isEmpty()) { amountInput.setError(getString(R.string.invalid_payment_amount)); amountInput.requestFocus(); return null; }
        else {
            try {
                if(amountFormat.parse(amount).doubleValue() <= 0) { amountInput.setError(getString(R.string.invalid_payment_amount_val)); amountInput.requestFocus(); return null; }
            } catch(ParseException ex) {
                if(AppUtils.debugMode) ex.printStackTrace();
                amountInput.setError(getString(R.string.invalid_payment_amount_val));
                amountInput.requestFocus();
                return null;
            }
        }
        // Validate If invoice number is entered or not
        if(number.isEmpty()) { numberInput.setError(getString(R.string.invalid_payment_number)); numberInput.requestFocus(); return null; }
        // Unlike buildNewPayment, a missing date is reported with a short toast rather than a
        // field error.
        if(date == null || date.isEmpty()) { Toast.makeText(this, getString(R.string.invalid_payment_date), Toast.LENGTH_SHORT).show(); return null; }
        // Validate payment mode and transaction type
        if(paymentMode == null || paymentMode.isEmpty()) { Toast.makeText(this, getString(R.string.invalid_payment_mode), Toast.LENGTH_LONG).show(); return null; }
        if(generateType == null || generateType.isEmpty()) { Toast.makeText(this, getString(R.string.invalid_transaction_type), Toast.LENGTH_LONG).show(); return null; }

        // Set title from the transaction type
        if(generateType.equals("Received")) {
            invoiceTitleName = "Payment Collected";
        } else {
            invoiceTitleName = "Payment Given";
        }

        // Values are written into the loaded bill in place, and both date and paid date get the
        // GMT-converted chosen date.
        bill.setBillNumber(number);
        bill.setAmount(amountVal);
        bill.setDate(AppUtils.toGmtTimestamp(date));
        bill.setDescription("Payment");
        bill.setPaidDate(AppUtils.toGmtTimestamp(paidDate));
        bill.setStatus("301");

        JSONArray invoiceTitle = null;

        // Starts from the stored details JSON and replaces the narration, items and title block.
        InvoiceDocument invoiceData = new InvoiceDocument(bill.getDetails());
        invoiceData.setNarration(description);
        invoiceData.setItems(items);
        try {
            invoiceTitle = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("bill_title", invoiceTitleName);
            obj.put("tin_prefix", AppUtils.getTaxIdLabel(this)+":");
            invoiceTitle.put(obj);
            invoiceData.setLayoutData(invoiceTitle);
        } catch(JSONException ex) {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        bill.setDetails(invoiceData.toJsonString());

        // The ledger is rebuilt with a single entry, replacing whatever the stored bill held.
        PaymentLedger payments = new PaymentLedger();
        payments.addPayment(paymentMode, AppUtils.toGmtTimestamp(date), amountVal, reference, true, -1, "");
        bill.setPayments(payments.toJson());

        return bill;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment);
        setupActionBar();

        // Get Intent data
        if(getIntent().getExtras() != null) {
            // action defaults to 1 (new) when the extra is absent, and paymentId, read from "id",
            // decides whether an existing bill is loaded.
            Bundle extras = getIntent().getExtras();
            customerToken = extras.getString("customer_token", null);
            action = extras.getInt("action", 1);
            paymentId = extras.getString("id", null);
        }

        // Two fixed decimals with HALF_UP apply to every displayed amount, including the
        // confirmation text and the balance.
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setGroupingUsed(false);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);
        isSmallScreen = AppUtils.isIndiaRegion(AddPaymentActivity.this);

        // Access is decided once per screen creation.
        hasFullAccess = isAccessAllowed();

        paymentDatabase = BillRepository.getInstance(this);
        customerStore = CustomerStore.getInstance(this);
        preferences = PreferenceStore.getInstance(this);
        // syncQueue supplies the credit count and consumption used by savePayment; retryHandler
        // backs the subscription button.
        syncQueue = new AdsManager(this);
        retryHandler = new SubscriptionManager(this);

        customerInput = (AutoCompleteTextView) findViewById(R.id.id_customer_name);

        transactionTypeSpinner = (Spinner) findViewById(R.id.id_generate_type);
        modeSpinner = (Spinner) findViewById(R.id.id_payment_type);

        amountInput = (TextInputEditText) findViewById(R.id.id_amount);
        numberInput = (TextInputEditText) findViewById(R.id.id_number);
        dateInput = (TextInputEditText) findViewById(R.id.id_date);
        referenceInput = (TextInputEditText) findViewById(R.id.id_description);
        narrationInput = (TextInputEditText) findViewById(R.id.id_narration);

        balanceText = (TextView) findViewById(R.id.id_balance);

        Button saveBtn = (Button) findViewById(R.id.id_save_btn);
        Button cancelBtn = (Button) findViewById(R.id.id_cancel_btn);

        // The adapter wraps the activity's customers list itself, not a copy.
        customerAdapter = new CustomerAdapter(this, R.layout.autocomplete_item, customers);
        customerInput.setAdapter(customerAdapter);
        customerInput.setThreshold(1); // Show list after 1 character
        // Picking an item replaces the text first, which clears the token through the watcher
        // below, and then onCustomerSelected restores it from the filtered position.
        customerInput.setOnItemClickListener((parent, view, position, id) -> onCustomerSelected(parent, view, position, id));
        customerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text changes while the field is focused drop the selection; text set while
                // it is unfocused keeps the token.
                if (customerInput.hasFocus()) {
                    customerToken = null;
                    customerName = null;
                }
            }
        });

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bill candidate = null;
                // Actions 1 and 3 build a new bill and 2 updates the loaded one. A null result or
                // an unknown action stays on screen without a dialog.
                switch(action) {
                    case 1:
                    case 3:
                        candidate = buildNewPayment();
                        if(candidate == null) return;
                    break;
                    case 2:
                        candidate = buildUpdatedPayment();
                        if(candidate == null) return;
                    break;
                    default:
                        return;
                }

                confirmPayment(candidate);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDiscard();
            }
        });

        // Order matters: customers must be loaded before preselectCustomer looks up a name, and
        // loadExistingPayment runs between them because it may set customerToken from the stored
        // bill.
        loadCustomers();
        loadExistingPayment();
        preselectCustomer();
    }
}
