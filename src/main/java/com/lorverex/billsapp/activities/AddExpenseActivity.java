/*
 * Runs the screen for entering or editing an expense made of named amounts, plus party name,
 * voucher number, date, narration, payment mode and reference. The `action` extra picks the mode:
 * 1 and 3 create a bill (3 starts from a loaded bill but takes a fresh number and today's date),
 * and 2 edits the loaded bill in place. `items` backs the list adapter and feeds `total` and
 * `totalText`, and `billDate` holds the date chosen in the picker or loaded from the bill. Save
 * builds a `Bill` with JSON details and a one-entry payment ledger, then asks for confirmation. It
 * then checks credits and size limits before it stores the bill, records a sync task and starts
 * the upload service when online.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import app.autosave.AdsManager;
import app.autosave.SubscriptionManager;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.services.SyncDataService;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import app.model.Bill;
import app.model.Customer;
import app.model.InvoiceDocument;
import app.model.LineItem;
import app.model.PaymentLedger;
import app.model.ProfileDetails;

import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddExpenseActivity extends BaseActivity {
    /**
     * Id from the "id" extra; when null, `loadBill` prepares a blank expense instead of loading
     * one.
     */
    private String billId;
    /**
     * Save mode: 1 or 3 build a new bill, 2 updates `currentBill`, and any other value makes the
     * save button do nothing.
     */
    private int action;
    /**
     * Shared by parsing of typed amounts and formatting of totals and rows; `onCreate` sets it to
     * exactly two decimals, no grouping, rounding half-up.
     */
    private NumberFormat formatter;
    /**
     * Formatted `total`; it is shown in the save confirmation and becomes the amount string of a
     * new bill.
     */
    private String totalText;
    private double total;
    private boolean taxEnabled;
    private ArrayList items;
    /**
     * When false, every save first needs `getRemainingCredits()` above zero and spends one credit
     * after a successful store.
     */
    private boolean restricted;
    private PreferenceStore settings;
    private BillRepository billRepository;
    private AdsManager syncTracker;
    private SubscriptionManager syncHelper;
    /**
     * Bill read by `loadBill`; `buildUpdatedBill` edits and returns this same object, so updating
     * needs it non-null.
     */
    private Bill currentBill;
    private ItemAdapter adapter;
    private CardView itemsCard;
    /**
     * Records whether the items card is tall or shrunk, so each focus listener animates only on a
     * real change.
     */
    private boolean cardExpanded;
    private TextInputEditText partyNameInput;
    private TextInputEditText partyPhoneInput;
    private TextInputEditText dateInput;
    private TextInputEditText narrationInput;
    private Spinner paymentModeSpinner;
    private TextInputEditText referenceInput;
    private TextInputEditText itemNameInput;
    private TextInputEditText amountInput;
    private RecyclerView itemList;
    private TextView emptyView;
    private TextView totalView;
    /**
     * Date in `AppUtils.formatDate` form; null until set, and both bill builders reject null or
     * empty.
     */
    private String billDate;

    /**
     * Only defaults here; `onCreate` finishes setting up `formatter`, because the number precision
     * is applied there.
     */
    public AddExpenseActivity() {
        items = new ArrayList();
        formatter = NumberFormat.getInstance(Locale.US);
        totalText = "0.00";
        total = 0.0;
        taxEnabled = false;
        billId = null;
        action = -1;
        currentBill = null;
        cardExpanded = true;
    }

    /**
     * Sends the Up arrow through the same discard confirmation as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Back never closes the screen directly; only the Yes button in `confirmExit` calls
     * `finish()`.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_expense);
        enableHomeButton();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            billId = extras.getString("id", null);
            // The default of 1 applies only when extras exist; with no extras at all, `action`
            // stays -1.
            action = extras.getInt("action", 1);
        }
        // Two fixed decimals with half-up rounding, so 12.345 formats as "12.345" → "12.35" and
        // 1234.5 as "1234.50", with no comma separator.
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        formatter.setGroupingUsed(false);
        formatter.setRoundingMode(java.math.RoundingMode.HALF_UP);
        taxEnabled = AppUtils.isIndiaRegion(this);
        // Read once per screen; it decides whether `saveBill` checks and spends credits.
        restricted = isRestrictedPlan();
        settings = PreferenceStore.getInstance(this);
        billRepository = BillRepository.getInstance(this);
        syncTracker = new AdsManager(this);
        syncHelper = new SubscriptionManager(this);
        itemsCard = findViewById(R.id.itemsCard);
        partyNameInput = findViewById(R.id.et_party_name);
        partyPhoneInput = findViewById(R.id.et_party_phone);
        dateInput = findViewById(R.id.et_date);
        narrationInput = findViewById(R.id.narration);
        referenceInput = findViewById(R.id.et_voucher_no);
        itemNameInput = findViewById(R.id.itemName);
        amountInput = findViewById(R.id.item_amount);
        View addButton = findViewById(R.id.addItemBtn);
        itemList = findViewById(R.id.item_list);
        paymentModeSpinner = findViewById(R.id.payment_mode);
        emptyView = findViewById(R.id.emptyView);
        totalView = findViewById(R.id.total_text);
        View cancelButton = findViewById(R.id.cancel_item);
        View saveButton = findViewById(R.id.save_item);
        adapter = new ItemAdapter();
        itemList.setAdapter(adapter);
        itemList.setLayoutManager(new NPALinearLayoutManager(this));
        dateInput.setOnClickListener(v -> showDatePicker());
        // Focusing the item name shrinks the card to a quarter of its measured height, e.g. 400 →
        // 400 − (int) 300 = 100. The flag stops this from repeating until the party name field
        // expands the card again.
        itemNameInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && cardExpanded) {
                cardExpanded = false;
                int height = itemsCard.getMeasuredHeight();
                animateCardHeight(height, height - (int) (height * 0.75));
            }
        });
        amountInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && cardExpanded) {
                cardExpanded = false;
                int height = itemsCard.getMeasuredHeight();
                animateCardHeight(height, height - (int) (height * 0.75));
            }
        });
        // Grows the card to four times its current measured height, e.g. 100 → 400, which reverses
        // the shrink when the height divided evenly.
        partyNameInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !cardExpanded) {
                cardExpanded = true;
                int height = itemsCard.getMeasuredHeight();
                animateCardHeight(height, height * 3 + height);
            }
        });
        addButton.setOnClickListener(v -> {
            addItem();
            hideKeyboard(v);
        });
        cancelButton.setOnClickListener(v -> confirmExit());
        // A row still typed in the inputs is added before the bill is built, so it is counted in
        // the total. `addItem` shows its own errors, and the save carries on either way.
        saveButton.setOnClickListener(v -> {
            Bill bill;
            if (Objects.requireNonNull(itemNameInput.getText()).length() > 0 && Objects.requireNonNull(amountInput.getText()).length() > 0) {
                addItem();
                hideKeyboard(v);
            }
            if (action != 1 && action != 3) {
                if (action != 2) return;
                bill = buildUpdatedBill();
            } else {
                bill = buildNewBill();
            }
            // A null bill means a builder already showed the validation error or lacked
            // `currentBill`, so no dialog opens.
            if (bill == null) return;
            confirmSave(bill);
        });
        // Called last because it fills the inputs and the adapter, which must already be bound
        // above.
        loadBill();
    }


    /**
     * The dialog shows `totalText` as last computed by `updateTotal`. Yes calls `saveBill`, while
     * No only closes the dialog and leaves the form as it is.
     */
    private void confirmSave(final Bill bill) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.confirm_expense_total, new Object[]{totalText});
        String title = getString(R.string.saveDetails);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                saveBill(bill);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    /**
     * Yes discards the form by finishing the activity, and nothing is saved.
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.discardExpense);
        String title = getString(R.string.cancellingBill);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    /**
     * Turns the two inputs into a `LineItem` with quantity 1 and rate equal to the amount.
     * `NumberFormat.parse` reads only a leading number, so "12.5x" yields 12.5. Text that does not
     * parse leaves the amount at 0, which then fails the positive-amount check. The name is
     * checked first, so with both fields empty only the name shows an error.
     */
    private void addItem() {
        String name = Objects.requireNonNull(itemNameInput.getText()).toString();
        String amountStr = Objects.requireNonNull(amountInput.getText()).toString();
        double amount = 0;
        try {
            amount = formatter.parse(amountStr).doubleValue();
        } catch (ParseException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        View focusView = null;
        if (name.isEmpty()) {
            itemNameInput.setError(getString(R.string.nameEnter));
            focusView = itemNameInput;
        } else if (amount <= 0) {
            amountInput.setError(getString(R.string.amountEnter));
            focusView = amountInput;
        } else {
            // Each item gets a key made of the "exp_" prefix and random hex.
            String hash = "exp_" + AppUtils.generateRandomHex();
            LineItem item = new LineItem(null, name, 1, amount, null,
                    null, null, hash, null, null,
                    false, false, null, 0,
                    null, null);
            items.add(item);
            // After a change, the list, the total and the empty-state views are all refreshed
            // together, so they stay in step.
            adapter.notifyDataSetChanged();
            updateTotal();
            updateEmptyState();
            itemNameInput.setText("");
            amountInput.setText("");
            focusView = itemNameInput;
        }
        // Each branch sets `focusView`, so focus lands on the field with the error, or on the name
        // field ready for the next row.
        focusView.requestFocus();
    }

    /**
     * Finds the item with `indexOf` (equals) and removes it. `notifyItemRangeChanged` rebinds the
     * rows after it so their serial numbers shift, e.g. removing position 1 of 4 rebinds positions
     * 1 and 2 of the remaining 3. The total and the empty state are refreshed even when the item
     * is absent.
     */
    private void removeItem(LineItem item) {
        int pos = items.indexOf(item);
        if (pos >= 0) {
            items.remove(item);
            adapter.notifyItemRemoved(pos);
            adapter.notifyItemRangeChanged(pos, items.size() - pos);
        }
        updateTotal();
        updateEmptyState();
    }

    /**
     * Applies the credit check, then the item-list size check, then the payment-list size check,
     * before anything is stored; failing any of them leaves the screen open.
     */
    private void saveBill(Bill bill) {
        if (AppUtils.debugMode) {
            Log.d("AddExpenseActivity", bill.toString());
        }
        if (!restricted && syncTracker.getRemainingCredits() <= 0) {
            showDiscardDialog();
            return;
        }
        if (bill.isDetailsOversized()) {
            Toast.makeText(this, getString(R.string.item_list_full), Toast.LENGTH_LONG).show();
            return;
        }
        if (bill.isPaymentsOversized()) {
            Toast.makeText(this, getString(R.string.payment_list_full), Toast.LENGTH_LONG).show();
            return;
        }
        if (action == 1 || action == 3) {
            // `insertBill` returns the new id, or an empty string when the insert did not happen.
            String billId = billRepository.insertBill(bill);
            if (!billId.isEmpty()) {
                if (!restricted) {
                    // The credit is spent only after a successful insert.
                    syncTracker.useCredit();
                }
                // The sync task is recorded whether or not the device is online; the upload
                // service is enqueued only when a network is connected.
                billRepository.addSyncTask(billId, getString(R.string.addSyncTask));
                if (isNetworkConnected()) {
                    Intent intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.enqueue(this, intent);
                }
                // Saves the number just used, not the next one; `loadBill` increments the stored
                // value when it proposes a number for the next expense.
                String invoice = bill.getBillNumber();
                String next = AppUtils.incrementInvoiceNumber(invoice);
                if (!next.isEmpty()) {
                    settings.putString(getString(R.string.pref_invoice_number), invoice);
                }
                Toast.makeText(this, getString(R.string.billAdd), Toast.LENGTH_LONG).show();
                // Opens the saved expense by its new id, and `REORDER_TO_FRONT` brings a running
                // instance of that screen forward instead of stacking a new one.
                Intent intent = new Intent(this, ViewExpenseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("_id", billId);
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
            }
        } else if (action == 2) {
            // Update path: it returns the bill id or an empty string, and it opens no view screen
            // afterwards.
            String billId = billRepository.updateBill(bill);
            if (!billId.isEmpty()) {
                billRepository.addSyncTask(billId, getString(R.string.udpateSyncTask));
                if (!restricted) {
                    syncTracker.useCredit();
                }
                if (isNetworkConnected()) {
                    Intent intent = new Intent(this, SyncDataService.class);
                    intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.enqueue(this, intent);
                }
            } else {
                Toast.makeText(this, getString(R.string.unable_to_update), Toast.LENGTH_LONG).show();
            }
        }
        // Reached after both branches, success or failure, so the screen closes once storage has
        // been attempted.
        hideKeyboard(this.getCurrentFocus());
        finish();
    }


    /**
     * Reports false when there is no active network, as well as when the active one is not
     * connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * `getCurrentFocus()` may return null, hence the guard before asking for a window token.
     */
    private void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * The plan value returned by `AppUtils.getStoredIntValue` is compared against a fixed list:
     * the listed values give false, and every other value gives true.
     */
    private boolean isRestrictedPlan() {
        switch (AppUtils.getStoredIntValue(this)) {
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

    /**
     * The picker always opens on today's date, even when `billDate` already holds another day.
     * When the device check in `AppUtils` is true, a Holo light dialog theme wraps the context.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Context context = this;

        if (AppUtils.isSamsungLollipop()) {
            context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int yearInt, int i1, int i2) {
                // The picker's month is zero-based like `Calendar.MONTH`, so it is copied over
                // unchanged.
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, yearInt);
                    cal.set(Calendar.MONTH, i1);
                    cal.set(Calendar.DAY_OF_MONTH, i2);
                    setBillDate(cal);
                } catch (Exception e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        }, year, month, day);

        // Cancelling the picker keeps the date already set, and sets it to today only when none is set.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (billDate == null || billDate.isEmpty()) setBillDate(Calendar.getInstance());
            }
        });
        datePickerDialog.setTitle(getString(R.string.date));
        datePickerDialog.show();
    }

    /**
     * Stores the short form in `billDate` for saving and shows the long form in the input. A null
     * calendar falls back to today and shows the short form.
     */
    private void setBillDate(Calendar cal) {
        if (cal != null) {
            billDate = AppUtils.formatDate(cal.getTime());
            dateInput.setText(AppUtils.formatDateLong(billDate));
        } else {
            billDate = AppUtils.formatDate(Calendar.getInstance().getTime());
            dateInput.setText(billDate);
        }
    }

    /**
     * Recomputes everything from `items` rather than adding to the old total. For example, rows of
     * 10.125 and 2 sum to 12.125, which formats half-up as "12.13".
     */
    private void updateTotal() {
        double sum = 0;
        for (LineItem item : (ArrayList<LineItem>) items) {
            sum += item.getDiscountedRateWithTax();
        }
        total = sum;
        totalText = formatter.format(total);
        totalView.setText(getString(R.string.totalIs, totalText));
    }

    /**
     * Keeps the empty message and the list with its total mutually exclusive.
     */
    private void updateEmptyState() {
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            itemList.setVisibility(View.GONE);
            totalView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            itemList.setVisibility(View.VISIBLE);
            totalView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the fields in order (party name, voucher number, date, items) and returns null at the
     * first failure, after flagging it. On success it assembles the JSON detail sections and a
     * one-payment ledger into a new `Bill`.
     */
    private Bill buildNewBill() {
        String partyName = Objects.requireNonNull(partyNameInput.getText()).toString();
        String accountNo = Objects.requireNonNull(partyPhoneInput.getText()).toString();
        String date = billDate;
        String narration = Objects.requireNonNull(narrationInput.getText()).toString();
        String mode = (String) paymentModeSpinner.getSelectedItem();
        String reference = Objects.requireNonNull(referenceInput.getText()).toString();
        String customer = getString(R.string.expenses_party);
        // A snapshot of the last formatted total, which becomes the bill's amount string.
        String amount = totalText;

        if (partyName.isEmpty()) {
            partyNameInput.setError(getString(R.string.enter_expense_name));
            partyNameInput.requestFocus();
            return null;
        } else if (accountNo.isEmpty()) {
            partyPhoneInput.setError(getString(R.string.no_enter_imei));
            partyPhoneInput.requestFocus();
            return null;
        } else if (date == null || date.isEmpty()) {
            Toast.makeText(this, getString(R.string.invalidDate), Toast.LENGTH_SHORT).show();
            return null;
        } else if (items.isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_items_list), Toast.LENGTH_LONG).show();
            return null;
        }

        // A customer entry for the shared expenses party token is created the first time only, and
        // later saves find it by token.
        CustomerStore customerRepository = CustomerStore.getInstance(this);
        if (customerRepository.findByToken(customer) == null) {
            Customer payerDetails = new Customer(customer, null, getString(R.string.local_copy), null, 1);
            customerRepository.saveCustomer(payerDetails);
        }

        JSONArray itemsArray = AppUtils.toJsonArray(items);

        // The narration section stays null when the field is empty, so no empty entry is written.
        JSONArray narrationArray = null;
        if (!narration.isEmpty()) {
            try {
                narrationArray = new JSONArray();
                JSONObject narrationObj = new JSONObject();
                narrationObj.put("narration_text", narration);
                narrationArray.put(narrationObj);
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
                narrationArray = null;
            }
        }

        JSONArray currencyArray;
        try {
            currencyArray = new JSONArray();
            JSONObject currencyObj = new JSONObject();
            currencyObj.put("symbol", AppUtils.getCurrencySymbol(this));
            currencyArray.put(currencyObj);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            currencyArray = null;
        }

        JSONArray billInfoArray;
        try {
            billInfoArray = new JSONArray();
            JSONObject billInfoObj = new JSONObject();
            billInfoObj.put("bill_title", "Expense");
            billInfoObj.put("tin_prefix", AppUtils.getTaxIdLabel(this) + ":");
            billInfoArray.put(billInfoObj);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            billInfoArray = null;
        }

        // The app's version code is recorded as the document format number.
        int documentFormat = AppUtils.getVersionCode(this);
        ProfileStore profileDao = ProfileStore.getInstance(this);
        String profileId = settings.getString(getString(R.string.pref_selected_profile), null);
        ProfileDetails profile = null;
        if (profileId != null) {
            profile = profileDao.getProfile(profileId);
        }

        // Payer is the selected profile, or the signed-in user when no profile is selected
        JSONArray payerArray;
        if (profile != null) {
            try {
                payerArray = new JSONArray();
                JSONObject payerObj = new JSONObject();
                payerObj.put("name", profile.getProfileName());
                payerArray.put(payerObj);
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
                payerArray = null;
            }
        } else {
            payerArray = new JSONArray();
            JSONObject payerObj = new JSONObject();
            try {
                payerObj.put("name", AppUtils.getUserName(this));
                payerObj.put("email", AppUtils.getUserEmail(this));
                payerArray.put(payerObj);
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
                payerArray = null;
            }
        }

        // The date is passed in stored form as the document date, while the bill fields below get
        // its GMT timestamp.
        InvoiceDocument details = new InvoiceDocument(itemsArray, null, narrationArray, payerArray, currencyArray,
                null, null, billInfoArray, null, null, null, false, documentFormat, 1, date);
        // One payment for the whole `total`, carrying the selected mode and reference.
        PaymentLedger ledger = new PaymentLedger();
        ledger.addPayment(mode, AppUtils.toGmtTimestamp(date), total, reference, true, -1, "");
        // The bill amount is `totalText`, and date and paid date both come from the same
        // GMT-converted `billDate`.
        return new Bill(null, partyName, AppUtils.toGmtTimestamp(date), amount, getString(R.string.expense_type), "201",
                details.toJsonString(), AppUtils.toGmtTimestamp(date), accountNo, "", "2", "0", "", null, "4",
                AppUtils.generateRandomBase32(), AppUtils.getUtcTimestamp(), ledger.toJson(), true, null, null, customer);
    }

    /**
     * With `billId` set, it fills the form from the stored bill; `action` 3 swaps in the next
     * invoice number and today's date. Without `billId`, it proposes the next invoice number after
     * the stored one and sets today's date.
     */
    private void loadBill() {
        String narration;
        String type;
        String reference;
        if (billId != null) {
            currentBill = billRepository.getBillById(billId, false);
            // An unknown id returns here, which also skips the `updateEmptyState` call at the end.
            if (currentBill == null) return;
            String partyName = currentBill.getDescription();
            String invoiceNo = currentBill.getBillNumber();
            // The stored timestamp is converted to local form before it becomes `billDate`.
            String date = AppUtils.toLocalTimestamp(currentBill.getDate());
            if (action == 3) {
                invoiceNo = AppUtils.incrementInvoiceNumber(settings.getString(getString(R.string.pref_invoice_number), AppUtils.getDefaultCode()));
                setBillDate(Calendar.getInstance());
            } else {
                billDate = date;
                dateInput.setText(AppUtils.formatDateLong(date));
            }
            InvoiceDocument details = new InvoiceDocument(currentBill.getDetails());
            JSONArray narrations = details.getNarration();
            narration = null;
            if (narrations != null) {
                try {
                    // Only the first narration entry is read.
                    JSONObject nObj = narrations.getJSONObject(0);
                    narration = nObj.getString("narration_text");
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
            JSONObject payments = null;
            try {
                payments = new JSONObject(currentBill.getPayments());
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
            type = null;
            reference = null;
            if (narration != null) {
                narrationInput.setText(narration);
            }
            if (payments != null) {
                PaymentLedger ledger = new PaymentLedger(payments);
                final JSONArray paymentsArr = ledger.getPaymentItems();
                // Each payment overwrites `type` and `reference`, so with two payments the form
                // shows the second one's mode and reference.
                for (int i = 0; i < paymentsArr.length(); i++) {
                    try {
                        JSONObject pObj = paymentsArr.getJSONObject(i);
                        type = pObj.getString("type");
                        reference = pObj.isNull("reference") ? null : pObj.getString("reference");
                    } catch (JSONException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            partyNameInput.setText(partyName);
            // The voucher-number field holds the invoice number, and the builders read it back as
            // the bill number.
            partyPhoneInput.setText(invoiceNo);
            if (type != null) {
                // The spinner is matched by exact string in `R.array.payment_types`; an unknown
                // mode leaves the current selection.
                String[] typeValues = getResources().getStringArray(R.array.payment_types);
                int index = Arrays.asList(typeValues).indexOf(type);
                if (index >= 0) {
                    paymentModeSpinner.setSelection(index);
                }
            }
            if (reference != null) {
                referenceInput.setText(reference);
            }
            // Rows are rebuilt from the stored JSON, and a malformed entry is skipped rather than
            // stopping the load.
            JSONArray detailsItems = details.getItems();
            for (int i = 0; i < detailsItems.length(); i++) {
                try {
                    JSONObject iObj = detailsItems.getJSONObject(i);
                    LineItem item = new LineItem(iObj);
                    items.add(item);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
            adapter.notifyDataSetChanged();
            updateTotal();
        } else {
            String invoiceNo = AppUtils.incrementInvoiceNumber(settings.getString(getString(R.string.pref_invoice_number), AppUtils.getDefaultCode()));
            partyPhoneInput.setText(invoiceNo);
            setBillDate(Calendar.getInstance());
        }
        updateEmptyState();
    }

    private void enableHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shown when no credits remain. Subscribe opens the subscription screen, and the second button
     * depends on `AppUtils.isFeatureEnabled`; either way the bill is not saved.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.no_free_credits);
        String title = getString(R.string.avail_subscription);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(getString(R.string.subscribe), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                syncHelper.openCurrentSubscription();
                dialogInterface.dismiss();
            }
        });
        String negativeText;
        DialogInterface.OnClickListener listener;
        if (AppUtils.isFeatureEnabled(this)) {
            negativeText = getString(R.string.watch_ad);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    syncTracker.onPause();
                }
            };
        } else {
            negativeText = getString(R.string.item_discard);
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            };
        }
        builder.setNegativeButton(negativeText, listener);
        builder.show();
    }

    /**
     * Sets the card's layout height on every frame over 250 ms; the focus listeners read the
     * resulting measured height on their next change.
     */
    private void animateCardHeight(int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int height = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = itemsCard.getLayoutParams();
                layoutParams.height = height;
                itemsCard.setLayoutParams(layoutParams);
            }
        });
        animator.setDuration(250L);
        animator.start();
    }

    /**
     * Uses the same validation order as `buildNewBill`, after serializing the items. It then
     * writes the new values into `currentBill` itself: the number, the numeric total, the dates,
     * the party name and the customer token.
     */
    private Bill buildUpdatedBill() {
        if (currentBill == null) return null;
        String partyName = Objects.requireNonNull(partyNameInput.getText()).toString();
        String accountNo = Objects.requireNonNull(partyPhoneInput.getText()).toString();
        String date = billDate;
        String narration = Objects.requireNonNull(narrationInput.getText()).toString();
        String mode = (String) paymentModeSpinner.getSelectedItem();
        String reference = Objects.requireNonNull(referenceInput.getText()).toString();
        String customer = getString(R.string.expenses_party);

        JSONArray itemsArray = AppUtils.toJsonArray(items);

        if (partyName.isEmpty()) {
            partyNameInput.setError(getString(R.string.enter_expense_name));
            partyNameInput.requestFocus();
            return null;
        } else if (accountNo.isEmpty()) {
            partyPhoneInput.setError(getString(R.string.no_enter_imei));
            partyPhoneInput.requestFocus();
            return null;
        } else if (date == null || date.isEmpty()) {
            Toast.makeText(this, getString(R.string.invalidDate), Toast.LENGTH_SHORT).show();
            return null;
        } else if (items.isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_items_list), Toast.LENGTH_LONG).show();
            return null;
        }

        CustomerStore customerRepository = CustomerStore.getInstance(this);
        if (customerRepository.findByToken(customer) == null) {
            Customer payerDetails = new Customer(customer, null, getString(R.string.local_copy), null, 1);
            customerRepository.saveCustomer(payerDetails);
        }

        currentBill.setBillNumber(accountNo);
        currentBill.setAmount(total);
        currentBill.setDate(AppUtils.toGmtTimestamp(date));
        currentBill.setDescription(partyName);
        currentBill.setPaidDate(AppUtils.toGmtTimestamp(date));
        currentBill.setCustomerToken(customer);

        // Starts from the stored details, so sections not set here keep their saved values; the
        // payer details become just the party name.
        InvoiceDocument details = new InvoiceDocument(currentBill.getDetails());
        details.setNarration(narration);
        details.setItems(itemsArray);
        try {
            JSONArray payerDetails = new JSONArray();
            JSONObject pd = new JSONObject();
            pd.put("name", partyName);
            payerDetails.put(pd);
            details.setPayerDetails(payerDetails);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        currentBill.setDetails(details.toJsonString());

        // The payment list is replaced outright by a single entry for the new total, so any
        // earlier payments are dropped.
        PaymentLedger ledger = new PaymentLedger();
        ledger.addPayment(mode, AppUtils.toGmtTimestamp(date), total, reference, true, -1, "");
        currentBill.setPayments(ledger.toJson());
        return currentBill;
    }

    /**
     * Reads `items` directly rather than a copy, so every change to the list must be followed by a
     * notify call.
     */
    private class ItemAdapter extends RecyclerView.Adapter {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expense_row, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        void bindItem(ItemViewHolder holder, int position) {
            // Guards against a bind for a position the list no longer has.
            if (position >= items.size()) return;
            LineItem item = (LineItem) items.get(position);
            String itemName = item.getName();
            double itemAmount = item.getDiscountedRateWithTax();
            String amount = formatter.format(itemAmount);
            // The first column shows the 1-based row number, not a quantity.
            holder.quantityView.setText(String.valueOf(position + 1));
            holder.nameView.setText(itemName);
            holder.amountView.setText(amount);
            holder.deleteButton.setOnClickListener(v -> removeItem(item));
            // Tapping a row moves its name and amount back into the inputs and removes the row;
            // adding it again appends it at the end.
            holder.itemView.setOnClickListener(v -> {
                itemNameInput.setText(item.getName());
                amountInput.setText(formatter.format(item.getDiscountedRateWithTax()));
                removeItem(item);
            });
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView quantityView;
            private final TextView nameView;
            private final TextView amountView;
            private final ImageButton deleteButton;

            ItemViewHolder(View view) {
                super(view);
                quantityView = view.findViewById(R.id.item_qty);
                nameView = view.findViewById(R.id.itemName);
                amountView = view.findViewById(R.id.item_amount);
                deleteButton = view.findViewById(R.id.delete_item);
            }
        }
    }
}
