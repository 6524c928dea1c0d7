/*
 * Runs a dialog where the user records a new payment on a bill or edits an existing one.
 * setPaymentData stores the bill JSON, the amount due, the payment index and the customer details,
 * and onCreateView then fills the form from them, with the amount defaulting to the outstanding
 * balance. Each edit to the amount updates a change figure, and a date picker sets the payment
 * date. On save, the amount is rounded to two decimals and capped at the balance. Card types go to
 * PaymentManager, whose result comes back through onPaymentResult; other types are added to a
 * PaymentLedger and passed to the PaymentListener before the dialog closes.
 */
package com.lorverex.billsapp.fragments;

import app.util.PhoneUtils;
import app.util.AppUtils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.lorverex.billsapp.R;

import app.autosave.PaymentManager;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.PaymentLedger;

import app.storage.PreferenceStore;

import app.dialogs.QrCodeDialog;

/**
 * Dialog for adding a payment to a bill, or editing one. setPaymentData must be called first,
 * because onCreateView reads those fields while it builds the view. Card payments are passed to
 * PaymentManager, and their outcome comes back through onPaymentResult.
 */
public class PaymentDialogFragment extends androidx.fragment.app.DialogFragment
        implements PaymentManager.PaymentCallback
{

    /**
     * Bill amount given to setPaymentData; every balance here is totalAmount minus paidAmount.
     */
    private double totalAmount;
    /**
     * Set by updateDateDisplay through AppUtils.formatDate, and converted with
     * AppUtils.toGmtTimestamp whenever a payment is added to the ledger.
     */
    private String paymentDate;
    private TextView changeView;
    private TextView dateView;
    private EditText totalField;
    private EditText amountField;
    private EditText balanceField;
    private PaymentListener listener = null;

    /**
     * Rounded and capped amount from the last save click. It is a field because onPaymentResult,
     * which may run later for card payments, uses it for the ledger entry.
     */
    double enteredAmount = 0;
    private String customerPhone;
    private Spinner typeSpinner;
    private String reference;
    private String receiptNo;
    private EditText referenceField;
    private EditText receiptField;
    /**
     * Built from the same string array as the spinner adapter, so a spinner position indexes
     * straight into this list.
     */
    private ArrayList paymentTypes;
    private String transactionRef;
    private PreferenceStore appSettings;
    private PaymentManager cardPaymentHelper;

    /**
     * -1 means a new payment. A value of 0 or more selects the entry in the bill's paymentitems
     * array that is being edited, and it is passed to addPayment.
     */
    private int paymentIndex=-1;
    /**
     * Previous amount of the payment being edited, added back to the balance in the cap and change
     * checks so the replaced payment does not count against itself; stays 0 for new payments.
     */
    private double originalAmount=0.0;
    private JSONObject billJson=null;
    private String customerName;
    private String extraInfo;
    private boolean notifyCustomer = false;
    /**
     * US locale so the decimal separator is always a dot; the constructor fixes it to exactly two
     * decimals, no grouping and half-up rounding.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private double paidAmount=0;

    /**
     * Reads the bill's "total" value into paidAmount, which is then subtracted from totalAmount as
     * already paid. With no bill JSON, or a missing or non-numeric key, paidAmount stays 0 and the
     * whole totalAmount counts as due.
     */
    private void loadTotal() {

        paidAmount=0;
        if(billJson!=null){
            try {
                paidAmount = billJson.getDouble("total");
            }catch (JSONException je){
                if(AppUtils.debugMode)
                    je.printStackTrace();
            }
        }
    }


    /**
     * Closes the soft keyboard through the view's window token; a null view or a missing input
     * service does nothing.
     */
    private void hideKeyboard(View view){
        if(view!=null){
            InputMethodManager imm =
                    (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Stores the formatted date, then shows "Today" when cal falls on the current day and the long
     * date otherwise. Only year, month and day are copied onto a calendar zeroed to today's
     * midnight, so a cal at 15:30 today gives the same instant as d1 and shows "Today", while any
     * other day differs.
     */
    private void updateDateDisplay(Calendar cal) {
        paymentDate = AppUtils.formatDate(cal.getTime());
        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dayCalendar.set(Calendar.MINUTE, 0);
        dayCalendar.set(Calendar.SECOND, 0);
        dayCalendar.set(Calendar.MILLISECOND, 0);
        Date d1 = dayCalendar.getTime();

        dayCalendar.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        dayCalendar.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        dayCalendar.set(Calendar.DATE, cal.get(Calendar.DATE));
        Date d2 = dayCalendar.getTime();
        if (!d2.before(d1) && !d2.after(d1)) {
            dateView.setText("Today");
        } else {
            dateView.setText(AppUtils.formatDateLong(paymentDate));
        }
    }

    /**
     * For an edit (paymentIndex 0 or more), copies the stored payment's amount, type, reference,
     * receipt number and date into the form and keeps the amount in originalAmount. For a new
     * payment it only proposes a receipt number. It runs after updateAmounts and the default date,
     * so its values replace those defaults.
     */
    private void populateExistingPayment() {
        if(this.paymentIndex>=0) {
            try {

                JSONArray paymentData = billJson.getJSONArray("paymentitems");
                JSONObject paymentItem = paymentData.getJSONObject(this.paymentIndex);
                double amount = paymentItem.getDouble("amount");
                originalAmount = amount;
                amountField.setText(numberFormat.format(amount));
                String type = paymentItem.getString("type");
                List types = Arrays.asList(getResources().getStringArray(R.array.payment_types_array));
                // The spinner adapter uses this same array, so a position in this list is also a
                // spinner position.
                int idx = types.indexOf(type);
                typeSpinner.setSelection(idx);

                String ref = null;
                // isNull is true for a missing key and for a JSON null alike, so either case
                // leaves the field as it was.
                if (!paymentItem.isNull("reference")) {
                    ref = paymentItem.getString("reference");
                }
                if (ref != null) {
                    referenceField.setText(ref);
                }
                ref = null;
                if (!paymentItem.isNull("receipt_no")) {
                    ref = paymentItem.getString("receipt_no");
                }
                if (ref != null) {
                    receiptField.setText(ref);
                }

                String date = paymentItem.getString("date");
                if(date!=null){
                    // Stored dates are turned back into local time before parsing, the reverse of
                    // the toGmtTimestamp step used on save.
                    date = AppUtils.toLocalTimestamp(date);
                    Date d = AppUtils.parseDate(date);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(d);
                    updateDateDisplay(calendar);
                }
            } catch (JSONException je) {
                if(AppUtils.debugMode)
                    je.printStackTrace();
            }
        }else{
            setDefaultReceiptNo();
        }

    }

    /**
     * Proposes the next receipt number by incrementing the code stored under key_digit_code1, or
     * the AppUtils default code when none is stored.
     */
    private void setDefaultReceiptNo(){
        String code1 = appSettings.getString(getString(R.string.key_digit_code1),AppUtils.getDefaultCode());
        String nextCode = AppUtils.incrementInvoiceNumber(code1);
        receiptField.setText(nextCode);
    }

    private void setToolbarTitle(Toolbar toolbar) {
        toolbar.setTitle(getString(R.string.toolbar_payments_title));
    }


    /**
     * Shows the total and the outstanding balance and pre-fills the amount with that balance. It
     * needs loadTotal first, because it reads paidAmount. For example, total 100 and paid 60 give
     * 40.00 in both the balance and amount fields, and a change of 0.
     */
    private void updateAmounts() {
        totalField.setText(numberFormat.format(totalAmount));
        balanceField.setText(numberFormat.format(totalAmount-paidAmount));
        amountField.requestFocus();
        amountField.setText(numberFormat.format(totalAmount-paidAmount));
        amountField.requestFocus();
        updateChange(AppUtils.roundTo(totalAmount-paidAmount,2));

    }

    /**
     * Opens a picker on today's date with today as the latest selectable day, so future dates
     * can't be chosen. A chosen day goes through updateDateDisplay, and cancelling leaves the
     * current date unchanged.
     */
    private void showDatePicker() {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        Context ctx = getContext();
        if (AppUtils.isSamsungLollipop())
            ctx = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);

        // Create a new instance of DatePickerDialog
        DatePickerDialog dlg = new DatePickerDialog(ctx,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        try{
                            // A fresh calendar keeps the current time of day; only year, month and
                            // day come from the picker, and updateDateDisplay compares only the
                            // date.
                            Calendar d = Calendar.getInstance();
                            d.set(Calendar.YEAR, year);
                            d.set(Calendar.MONTH, monthOfYear);
                            d.set(Calendar.DATE, dayOfMonth);
                            updateDateDisplay(d);
                        }catch (Exception e){
                            if(AppUtils.debugMode)
                                e.printStackTrace();
                        }
                    }
                }, year, month, day);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dlg.getDatePicker().setMaxDate(System.currentTimeMillis());
        dlg.setTitle(getString(R.string.bill_date_label));
        dlg.show();
    }

    /**
     * Routes a card payment by PaymentManager state. When the helper is not available it is only
     * attached to the fragment manager. When payment is enabled, onPaymentResult is called at once
     * with request 2003 and RESULT_OK. Otherwise the helper records the amount with transactionRef
     * and the phone number. The dialog stays open on every path until onPaymentResult dismisses
     * it.
     */
    private void handleCardPayment(String amountText) {

        if (cardPaymentHelper.isAvailable()) {
            double amount = 0.0;
            try {
                // Parsed from the raw field text passed in by the save click; a parse failure
                // leaves 0.0.
                amount = numberFormat.parse(amountText).doubleValue();
            } catch (ParseException pe) {
                if (AppUtils.debugMode)
                    pe.printStackTrace();
            }
            if (cardPaymentHelper.isPaymentEnabled()) {
                onPaymentResult(2003,
                        Activity.RESULT_OK, new Intent());
            } else {
                cardPaymentHelper.recordPayment(amount, transactionRef, customerPhone);
            }
        } else {
            cardPaymentHelper.attachFragment(getFragmentManager());
        }
    }

    /**
     * Configures the shared formatter used for every display and parse here; for example, 12.3456
     * formats as 12.35, and 40 formats as 40.00. appSettings is fetched again in onCreate.
     */
    public PaymentDialogFragment() {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        appSettings = PreferenceStore.getInstance(getContext());
    }

    /**
     * Change is the part of amt above the balance plus originalAmount. For example, total 100,
     * paid 60 and a new payment give a balance of 40, so typing 50 shows 10.00 and typing 30 shows
     * 0.00.
     */
    private void updateChange(double amt){
        double balance = (totalAmount-paidAmount)+originalAmount;
        if (amt > balance)
            amt = amt - balance;
        else
            amt = 0;
        changeView.setText(numberFormat.format(amt));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper gets this fragment as its callback, which is how onPaymentResult is reached
        // after a card payment.
        cardPaymentHelper = new PaymentManager(getContext(), getActivity(), this);
        appSettings = PreferenceStore.getInstance(getContext());
        paymentTypes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.payment_types_array)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_dialog, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // Requested while the view is built, because window features can't be requested once the
        // dialog's content has been set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Button saveButton = view.findViewById(R.id.payment_done_btn);
        Button cancelButton = view.findViewById(R.id.cancel_btn);
        typeSpinner = (Spinner) view.findViewById(R.id.payment_type_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                view.getContext(), android.R.layout.simple_spinner_dropdown_item, paymentTypes);
        typeSpinner.setAdapter(adapter);
        LinearLayout dateRow = view.findViewById(R.id.payment_date_widget);
        referenceField = view.findViewById(R.id.payment_ref_edittext);
        receiptField = view.findViewById(R.id.payment_rcptno_edittext);
        amountField = view.findViewById(R.id.payment_amount_edittext);
        dateView = view.findViewById(R.id.payment_date_textview);
        totalField = view.findViewById(R.id.payment_total_edittext);
        balanceField = view.findViewById(R.id.payment_due_edittext);
        changeView = view.findViewById(R.id.payment_change_textview);
        TextView collectView = view.findViewById(R.id.payment_collect_textview);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The spinner and paymentTypes share one order, so the selected position gives the
                // type string.
                int index = typeSpinner.getSelectedItemPosition();
                String paymentType = (String)
                        paymentTypes.get(index);
                reference = referenceField.getText().toString();
                String amount = amountField.getText().toString();
                receiptNo = receiptField.getText().toString();
                if(amount.isEmpty()){
                    Snackbar.make(view, "Please enter amount", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                try{
                    // Parsing, formatting and parsing again rounds the typed value to two
                    // decimals, so 12.3456 becomes 12.35 before the cap check. NumberFormat.parse
                    // reads a leading number, so text such as "12abc" parses as 12.
                    enteredAmount = numberFormat.parse(amount).doubleValue();
                    String formattedAmount = numberFormat.format(enteredAmount);
                    enteredAmount  = numberFormat.parse(formattedAmount).doubleValue();
                    if ( enteredAmount > 0) {
                        double bal = (totalAmount-paidAmount);
                        String formattedBalance = numberFormat.format(bal);
                        double balance = numberFormat.parse(formattedBalance).doubleValue();
                        // Caps the amount at the balance plus originalAmount. For example, with
                        // total 100 and paid 60, a new payment typed as 50 is saved as 40. When
                        // editing a payment of 30 in that bill, up to 70 is allowed.
                        if( enteredAmount > (balance + originalAmount))
                            enteredAmount = balance + originalAmount;
                    }else{
                        Snackbar.make(view, "amount should be grater than zero", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                }catch (ParseException pe){
                    if(AppUtils.debugMode)
                        pe.printStackTrace();
                    Toast.makeText(getContext(),"Invalid amount entered",Toast.LENGTH_SHORT).show();
                    return;
                }


                PaymentLedger paymentLedger;
                if (billJson != null) {
                    paymentLedger = new PaymentLedger(billJson);
                } else {
                    paymentLedger = new PaymentLedger();
                }

                // Card payments go through the card payment helper
                if (paymentType.equals("Credit-Card") || paymentType.equals("Debit-Card")) {
                    handleCardPayment(amount);
                } else {
                    // Non-card types are added at paymentIndex (-1 for a new payment) and reported
                    // through onPaymentUpdated, and then the dialog closes.
                    String timestamp = AppUtils.toGmtTimestamp(paymentDate);
                    paymentLedger.addPayment(paymentType, timestamp, enteredAmount, reference, notifyCustomer,paymentIndex,receiptNo);
                    if (listener != null) {
                        listener.onPaymentUpdated(paymentLedger,receiptNo);
                    }

                    hideKeyboard(view);
                    dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                dismiss();
            }
        });

        dateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a QR code dialog for the outstanding balance, then switches the type
                // spinner to the "UPI" entry of paymentTypes.
                FragmentManager fragmentActivity = getFragmentManager();
                if(fragmentActivity!=null){
                    QrCodeDialog.newInstanceForInvoice(customerPhone,
                            customerName,numberFormat.format(totalAmount-paidAmount))
                        .show(fragmentActivity,"payment_collect");
                        int index =paymentTypes.indexOf("UPI");
                        typeSpinner.setSelection(index);
                }
            }
        });

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the setText calls in updateAmounts and
                // populateExistingPayment, so the change figure stays current. Text that doesn't
                // parse, such as an empty field, leaves the previous change showing.
                String amountTxt = s.toString();
                try{
                    double amt = numberFormat.parse(amountTxt).doubleValue();
                    updateChange(amt);
                }catch (ParseException pe){
                    if(AppUtils.debugMode)
                        pe.printStackTrace();
                }
            }
        });

        // The order matters: paidAmount must be loaded before updateAmounts, and today's date and
        // the balance are set before populateExistingPayment replaces them for an edit.
        setToolbarTitle(toolbar);
        loadTotal();
        updateAmounts();
        updateDateDisplay( Calendar.getInstance());
        populateExistingPayment();
        amountField.selectAll();

        // The QR collect option is shown only when AppUtils.isIndiaRegion reports that region.
        if(AppUtils.isIndiaRegion(getContext())){
            collectView.setVisibility(View.VISIBLE);
        }else{
            collectView.setVisibility(View.GONE);
        }
        return view;
    }


    /**
     * Stores everything onCreateView reads, so it must be called before the dialog is shown. A
     * null or malformed jsonData leaves billJson null, and the bill then counts as having nothing
     * paid.
     */
    public void setPaymentData(int index, double amount,
                               String jsonData, PaymentListener listener,
                               boolean notifyCustomer, String transactionRef,
                               String extra, String phoneNo, String customerName) {

        this.listener = listener;
        totalAmount = amount;
        if (jsonData != null) {
            try {
                this.billJson = new JSONObject(jsonData);
            }catch (JSONException je){
                if(AppUtils.debugMode)
                    je.printStackTrace();
            }
        }
        this.notifyCustomer = notifyCustomer;
        this.transactionRef = transactionRef;
        // A non-empty transactionRef is reduced by PhoneUtils.toLastTenDigits before it reaches
        // the card helper.
        if(this.transactionRef!=null && !this.transactionRef.equals(""))
            this.transactionRef = PhoneUtils.toLastTenDigits(this.transactionRef);

        this.extraInfo = extra;
        this.customerPhone = phoneNo;
        this.customerName=customerName;
        this.paymentIndex = index;
    }



    @Override
    public void onStart() {

        super.onStart();
        // Resizes the window to wrap its content after super.onStart, once the dialog exists.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }

    }


    /**
     * onPaymentUpdated is called for non-card saves, onPaymentSaved after a card result of 0 and
     * onPaymentError after a card result of 1. The string argument is the receipt number or the
     * error text.
     */
    public interface PaymentListener {
        void onPaymentSaved(PaymentLedger paymentDetail,String extra);
        void onPaymentError(String error);
        void onPaymentUpdated(PaymentLedger paymentDetail,String extra);
    }

    /**
     * Only result code 0 adds a "Card Payment" entry, using the enteredAmount saved by the last
     * save click. Code 3 also resets the helper, and code 1 passes the helper's message to the
     * listener. dismiss() runs after every outcome.
     */
    public void onPaymentResult(int requestCode, int resultCode, Intent data) {

        // The helper reads the raw result first. The branches below test its getResultCode, not
        // the resultCode argument, including for the direct 2003 call from handleCardPayment.
        cardPaymentHelper.handleResult(requestCode,resultCode,data);
        if (cardPaymentHelper.getResultCode() ==0) {
            PaymentLedger paymentLedger;
            if (billJson != null) {
                paymentLedger = new PaymentLedger(billJson);
            } else {
                paymentLedger = new PaymentLedger();
            }
            paymentLedger.addPayment("Card Payment", AppUtils.toGmtTimestamp(paymentDate),
                    enteredAmount, cardPaymentHelper.getTitle(), notifyCustomer,paymentIndex,receiptNo);
            if (listener != null) {
                listener.onPaymentSaved(paymentLedger,receiptNo);
            }
            Toast.makeText(getContext(), getString(R.string.paytm_payment_complete), Toast.LENGTH_SHORT).show();
        } else if (cardPaymentHelper.getResultCode()==3) {
            Toast.makeText(getContext(), "Merchant Login Failure", Toast.LENGTH_LONG).show();
            cardPaymentHelper.reset();
        } else if (cardPaymentHelper.getResultCode() ==1) {
            Toast.makeText(getContext(), "Card Payment: Failed", Toast.LENGTH_LONG).show();
            // The helper's message becomes the error text passed to the listener; a null or empty
            // message is replaced by the fixed failure text.
            String response = cardPaymentHelper.getSuccessMessage();
            if(AppUtils.debugMode && response!=null)
                Log.d("DEBUG",response);
            if (listener != null){
                if(response!=null && !response.isEmpty()) {
                    listener.onPaymentError(response);
                }else{
                    listener.onPaymentError("Card Payment: Failed");
                }
            }
        } else {
            Toast.makeText(getContext(), "Card Payment: Failed", Toast.LENGTH_LONG).show();
        }
        dismiss();
    }
}
