/*
 * Records one stock transaction for a single item, found by the item_token extra, and keeps a live
 * price summary on screen. The type spinner picks the side: type 1 works on the item's purchase
 * price, discount and tax, while type 0 uses its rate, discount and tax and also opens a batch
 * picker. Text watchers on the price and quantity fields write into the item and call
 * updateSummary, as do the discount, tax and batch dialogs and inventory events. Confirm leads
 * through an alert and an optional password check to saveItem, which stores the transaction
 * through InventoryManager and enqueues a sync when online.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.DiscountFragment;
import com.lorverex.billsapp.fragments.PasswordCheckFragment;
import com.lorverex.billsapp.fragments.TaxSelectFragment;
import com.lorverex.billsapp.fragments.TaxSelectionFragment;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Invoice;
import app.model.LineItem;
import app.model.LineItem2;

import app.storage.InventoryManager;
import app.storage.ItemStore;
import app.storage.PreferenceStore;

/**
 * Implements the three listener interfaces so the discount dialog, the tax dialog and
 * InventoryManager can call back into this screen.
 */
public class AddStock
        extends BaseActivity
        implements DiscountFragment.OnDiscountChangedListener, TaxSelectionFragment.TaxSelectionListener, InventoryManager.InventoryListener {

    /**
     * tv_mrp_value holds the quantity text and tv_amount_tax the notes text read by saveItem;
     * tv_amount_without_tax is the editable unit price.
     */
    private TextView tv_mrp, tv_mrp_value;
    private TextView tv_amount_tax, tv_amount_without_tax, tv_amount, tv_discount, tv_amount_after_discount, tv_taxes;
    private TextView tv_sub_total, tv_total, tv_date_text, tv_expiry_text;
    private Button btn_discount, btn_tax;
    private EditText et_reference;
    /**
     * Set by setDate, which updateSummary calls with the current moment on every refresh, so a
     * picked date holds only until the next refresh.
     */
    private String stock_transaction_date = null;
    /**
     * Null until an expiry is picked, and set back to null when the expiry picker is cancelled.
     */
    private String expiry_date = null;
    private Spinner sp_type;
    /**
     * Loaded from ItemStore in onCreate; the watchers and dialogs change its prices, discounts and
     * taxes through its setters.
     */
    private LineItem2 item;
    /**
     * Configured in onCreate for exactly two decimals, no grouping and half-up rounding, so text
     * it formats can be parsed back by the same instance. For example, 2.125 formats as 2.13 and
     * 1234.5 as 1234.50 in a locale that uses a dot.
     */
    private NumberFormat df = NumberFormat.getInstance(Locale.getDefault());
    private InventoryManager mInventoryManager;
    private PreferenceStore mPreferenceStore;
    /**
     * Token from the launching intent; it loads the item, opens the batch picker and goes into the
     * saved transaction and its code.
     */
    private String itemToken;

    /**
     * Returns false when the connectivity service is missing or no active network is connected;
     * saveItem uses it only to decide whether to enqueue a sync.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onDiscountChanged(int itemPos, int disType, double discount, int tag) {
        // Only itemPos 1 is acted on. Tag 1 changes the purchase-side discount and any other tag
        // the rate-side one, then the summary is redrawn with the price field rewritten.
        if (itemPos == 1) {
            if (tag == 1) {
                item.applyPurchaseDiscount(disType, discount);
            } else {
                item.applyRateDiscount(disType, discount);
            }
            updateSummary(true);
        }
    }

    @Override
    public void onTaxesSelected(int itemPos, JSONArray taxList, int tag) {
        // Same routing as onDiscountChanged, applied to the tax list.
        if (itemPos == 1) {
            if (tag == 1) {
                item.setPurchaseTax(taxList);
            } else {
                item.setTax(taxList);
            }
            updateSummary(true);
        }
    }

    // Spinner position 1 maps to type 0, every other position to type 1
    private int getSelectedType() {
        return sp_type.getSelectedItemPosition() == 1 ? 0 : 1;
    }

    /**
     * Saves one transaction. It stops without saving if the app isn't activated (no business
     * profile saved yet), the sale-side stock check fails, the notes text is empty, the quantity
     * is zero, or no transaction items were built.
     */
    private void saveItem() {
        // The flag defaults to false, so a missing preference blocks saving.
        boolean isActivated = mPreferenceStore.getBoolean(getString(R.string.app_is_active), false);
        if (!isActivated) {
            Toast.makeText(this, getString(R.string.msg_app_not_activated), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty notes value stops the save further down with the valid-quantity message.
        String notes = tv_amount_tax.getText().toString();
        String quantityText = tv_mrp_value.getText().toString();
        double quantity = 0.0;
        if (!quantityText.isEmpty()) {
            // Sales (type 0) are stored with a negative quantity: entering 5 gives -5.0, while the
            // stock check below uses Math.abs and sees 5. Unparseable text counts as 0, which the
            // zero check rejects.
            try {
                quantity = getSelectedType() == 1 ? df.parse(quantityText).doubleValue() : df.parse(quantityText).doubleValue() * -1;
            } catch (ParseException e) {
                quantity = 0.0;
            }
        }
        // The spinner's display text is stored as the transaction type.
        String type = sp_type.getSelectedItem().toString();
        String tr_token = AppUtils.generateRandomBase32();
        String tr_sync_time = AppUtils.toGmtTimestamp(stock_transaction_date);
        String ref = et_reference.getText().toString();
        // A blank reference becomes null, and that null also feeds the code, the batch number and
        // the stock check.
        if (ref.isEmpty()) {
            ref = null;
        }
        // The code is built from the item token, the reference and the expiry date together.
        String code = AppUtils.sha1OfJoined(new String[]{itemToken, ref, expiry_date});
        Invoice txn = new Invoice(null, itemToken, tr_token, type, quantity, null, notes, 0, null, tr_sync_time, ref, expiry_date, code);
        JSONObject transaction_items = null;
        String name = item.getName();
        JSONArray jArray = null;
        // The price JSON carries a one-element array holding the currency symbol; if building it
        // throws, null is passed to buildJson instead.
        try {
            jArray = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("symbol", AppUtils.getCurrencySymbol(this));
            jArray.put(json);
        } catch (JSONException e) {
            if (AppUtils.debugMode) e.printStackTrace();
            jArray = null;
        }
        // Purchases price the JSON from the purchase fields. Sales use the rate fields and must
        // also pass the stock check for the batch, expiry and absolute quantity, and nothing is
        // saved when it fails.
        if (getSelectedType() == 1) {
            transaction_items = Invoice.buildJson(item.getPurchasePrice(), item.getPurchaseDiscount(), item.getPurchaseTax(), name, jArray);
        } else {
            transaction_items = Invoice.buildJson(item.getRate(), item.getItemDiscount(), item.getTax(), name, jArray);
            LineItem li = item.toRecord(0);
            li.setQty(Math.abs(quantity));
            li.setBatchNumber(ref);
            li.setExpiry(expiry_date);
            // This check runs before the notes and quantity checks, so it can show its own outcome
            // even when those checks would stop the save anyway.
            if (!li.checkStockAvailable(true, null, this)) return;
        }
        if (notes.isEmpty()) {
            Toast.makeText(this, getString(R.string.msg_enter_valid_qty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Compared exactly against 0, so any non-zero quantity of either sign passes.
        if (quantity == 0) {
            Toast.makeText(this, getString(R.string.msg_enter_valid_amount), Toast.LENGTH_SHORT).show();
            return;
        }
        // A null price JSON stops the save with the auth-fail message.
        if (transaction_items != null) {
            txn.setPriceJson(transaction_items.toString());
            // saveAll takes a list, so the single transaction is wrapped in one.
            ArrayList<Invoice> bulk_data = new ArrayList<>();
            bulk_data.add(txn);
            mInventoryManager.saveAll(bulk_data);
            // The sync is enqueued only when a connected network is found at save time.
            if (isNetworkAvailable()) {
                Intent serv = new Intent(this, SyncDataService.class);
                serv.setAction("com.lorverex.billsapp.services.action.SYNC_INVENTORY");
                SyncDataService.enqueue(this, serv);
            }
            Toast.makeText(this, getString(R.string.msg_record_added), Toast.LENGTH_SHORT).show();
            // The screen closes only after a successful save; every failed check leaves it open
            // for correction.
            finish();
        } else {
            Toast.makeText(this, getString(R.string.err_auth_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * stock_transaction_date is formatted from the full given time, but the label compares only
     * the calendar day with today's midnight. Any time today shows "Today", and any other day
     * shows the long date.
     */
    private void setDate(Calendar date) {
        stock_transaction_date = AppUtils.formatDate(date.getTime());
        Calendar now_time = Calendar.getInstance();
        now_time.set(Calendar.HOUR_OF_DAY, 0);
        now_time.set(Calendar.MINUTE, 0);
        now_time.set(Calendar.SECOND, 0);
        now_time.set(Calendar.MILLISECOND, 0);
        Date current_date = now_time.getTime();
        now_time.set(Calendar.YEAR, date.get(Calendar.YEAR));
        now_time.set(Calendar.MONTH, date.get(Calendar.MONTH));
        now_time.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
        Date selected_date = now_time.getTime();
        if (selected_date.before(current_date) ||
                selected_date.after(current_date)) {
            tv_date_text.setText(AppUtils.formatDateLong(stock_transaction_date));
        } else {
            tv_date_text.setText("Today");
        }
    }

    /**
     * Unlike setDate, expiry_date is formatted from the chosen day at midnight rather than from
     * the given time of day.
     */
    private void setExpiryDate(Calendar expiry) {
        Calendar now_time = Calendar.getInstance();
        now_time.set(Calendar.HOUR_OF_DAY, 0);
        now_time.set(Calendar.MINUTE, 0);
        now_time.set(Calendar.SECOND, 0);
        now_time.set(Calendar.MILLISECOND, 0);
        Date current_date = now_time.getTime();
        now_time.set(Calendar.YEAR, expiry.get(Calendar.YEAR));
        now_time.set(Calendar.MONTH, expiry.get(Calendar.MONTH));
        now_time.set(Calendar.DAY_OF_MONTH, expiry.get(Calendar.DAY_OF_MONTH));
        expiry_date = AppUtils.formatDate(now_time.getTime());
        Date selected_date = now_time.getTime();
        if (selected_date.before(current_date) ||
                selected_date.after(current_date)) {
            tv_expiry_text.setText(AppUtils.formatDateLong(expiry_date));
        } else {
            tv_expiry_text.setText("Today");
        }
    }

    /**
     * force controls only whether the price field is rewritten. The price watcher passes false,
     * because a rewrite from inside that watcher would fire it again and recurse. With true, the
     * rewrite fires the watcher once; it parses the formatted text back into the item and redraws
     * with false.
     */
    private void updateSummary(boolean force) {
        // sub_total is the raw quantity, without the negative sign that saveItem adds for sales.
        String sub_amt = tv_mrp_value.getText().toString();
        double sub_total = 0.0;
        if (!sub_amt.isEmpty()) {
            try {
                sub_total = df.parse(sub_amt).doubleValue();
            } catch (ParseException e) {
                sub_total = 0.0;
            }
        }
        // Every refresh resets the transaction date and its label to the current moment.
        setDate(Calendar.getInstance());
        if (getSelectedType() == 1) {
            double mrp = item.getPurchaseWithTax();
            double amount = item.getPurchasePrice();
            double disc = item.getPurchaseDiscountValue();
            double disc_t = item.getPurchaseDiscountPercent();
            double afd = item.getPurchaseAfterDiscount();
            double taxes_t = item.sumPurchaseTaxDiscount();
            double taxes = item.sumPurchaseTaxAmounts(true);
            double at = item.getTaxedPurchaseAfterDiscount();
            // The total is the quantity times the taxed amount after discount, rounded to 2
            // places. Quantity 3 with a taxed amount of 12.5 gives 37.5, shown as 37.50.
            double res = AppUtils.roundTo(sub_total * at, 2);
            if (force) tv_amount_without_tax.setText(df.format(amount));
            tv_mrp.setText(df.format(mrp));
            tv_amount.setText(df.format(amount));
            tv_discount.setText(df.format(disc));
            tv_amount_after_discount.setText(df.format(afd));
            tv_taxes.setText(df.format(taxes));
            tv_sub_total.setText(df.format(at));
            btn_discount.setText(getString(R.string.format_discount, df.format(disc_t), "%"));
            btn_tax.setText(getString(R.string.format_tax, df.format(taxes_t), "%"));
            tv_total.setText(df.format(res));
            return;
        }
        // Sales (type 0) fill the same views from the rate-side values.
        double mrp = item.getRateWithTax();
        double amount = item.getRate();
        double disc = item.getItemDiscountValue();
        double disc_t = item.getItemDiscountPercent();
        double afd = item.getRateAfterDiscount();
        double taxes_t = item.sumTaxDiscount();
        double taxes = item.sumTaxAmounts(true);
        double at = item.getRateTaxedAmount();
        double res = AppUtils.roundTo(sub_total * at, 2);
        if (force) tv_amount_without_tax.setText(df.format(amount));
        tv_mrp.setText(df.format(mrp));
        tv_amount.setText(df.format(amount));
        tv_discount.setText(df.format(disc));
        tv_amount_after_discount.setText(df.format(afd));
        tv_taxes.setText(df.format(taxes));
        tv_sub_total.setText(df.format(at));
        btn_discount.setText(getString(R.string.format_discount, df.format(disc_t), "%"));
        btn_tax.setText(getString(R.string.format_tax, df.format(taxes_t), "%"));
        tv_total.setText(df.format(res));
    }

    /**
     * The fragment is opened for this item's token. Its callback fills the reference and the
     * expiry only when they are non-null, and it always redraws the summary.
     */
    private void showBatches() {
        TaxSelectFragment taxSelectFragment = TaxSelectFragment.newInstance(itemToken);
        taxSelectFragment.setListener(new TaxSelectFragment.OnTaxSelectedListener() {
            @Override
            public void onTaxSelected(String ref, String expiry) {
                if (ref != null) {
                    et_reference.setText(ref);
                }
                if (expiry != null) {
                    Calendar expDate = Calendar.getInstance();
                    // The expiry string is parsed by AppUtils.parseDate and then set to midnight
                    // by setExpiryDate.
                    expDate.setTime(AppUtils.parseDate(expiry));
                    setExpiryDate(expDate);
                }
                updateSummary(true);
            }
        });
        taxSelectFragment.show(getSupportFragmentManager(), "batches");
    }

    /**
     * Opens on today; a chosen date goes through setDate, and cancelling keeps the previous date.
     */
    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                try {
                    Calendar date = Calendar.getInstance();
                    date.set(Calendar.YEAR, year);
                    date.set(Calendar.MONTH, month);
                    date.set(Calendar.DAY_OF_MONTH, day);
                    setDate(date);
                } catch (Exception e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            }
        }, year, month, day);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });
        dialog.setTitle(getString(R.string.text_stock_txn_date));
        dialog.show();
    }

    private void showExpiryPicker() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                try {
                    Calendar date = Calendar.getInstance();
                    date.set(Calendar.YEAR, year);
                    date.set(Calendar.MONTH, month);
                    date.set(Calendar.DAY_OF_MONTH, day);
                    setExpiryDate(date);
                } catch (Exception e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            }
        }, year, month, day);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling clears the expiry, unlike the transaction date picker, whose cancel
                // keeps the old value.
                expiry_date = null;
                tv_expiry_text.setText("None");
            }
        });
        dialog.setTitle(getString(R.string.text_expiry_date));
        dialog.show();
    }

    /**
     * The save runs only when the callback reports request code 1 and result code 1; any other
     * result leaves the screen unsaved.
     */
    private void showConfirmDialog(int requestCode) {
        PasswordCheckFragment dialog = PasswordCheckFragment.newInstance(1, requestCode);
        dialog.setResultListener(new PasswordCheckFragment.ResultListener() {
            @Override
            public void onResult(int requestCode, int requestTag, int resultCode) {
                if (requestCode == 1 && resultCode == 1) {
                    saveItem();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "invoice");
    }

    private void showConfirmation() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Confirm?");
        alertDialog.setMessage(getString(R.string.msg_confirm_send, item.getName()));
        alertDialog.setPositiveButton(
                "Add",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The pass_invoice_save preference, false by default, decides whether a
                        // password check sits between this dialog and saveItem.
                        boolean passEnabled = mPreferenceStore.getBoolean(getString(R.string.pass_invoice_save), false);
                        if (passEnabled) {
                            showConfirmDialog(1);
                        } else {
                            saveItem();
                        }
                    }
                });

        alertDialog.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    @Override
    public void onInventoryChanged(int event, HashMap data) {
        // Any inventory event, whatever its kind or data, redraws the summary with the price field
        // rewritten.
        updateSummary(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_stock);
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // finish() does not end onCreate, so the view setup below still runs. Without extras
        // nothing is loaded and item stays null.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            itemToken = args.getString("item_token", null);
            if (itemToken != null) {
                item = ItemStore.getInstance(this).getItemByToken(itemToken);
                if (item == null) {
                    finish();
                }
            } else {
                finish();
            }
        }
        // df is configured before the views and listeners below are wired, so later formatting and
        // parsing use two-decimal, ungrouped values.
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        df.setGroupingUsed(false);
        df.setRoundingMode(RoundingMode.HALF_UP);
        btn_discount = findViewById(R.id.btn_discount);
        btn_tax = findViewById(R.id.btn_tax);
        LinearLayout date_btn = findViewById(R.id.add_details_date);
        LinearLayout expiry_btn = findViewById(R.id.add_details_expiry);
        Button btn_confirm = findViewById(R.id.btn_confirm);
        Button btn_cancel = findViewById(R.id.btn_cancel);
        sp_type = findViewById(R.id.spinner_filter_type);
        tv_amount_tax = findViewById(R.id.tv_amount_with_tax);
        tv_amount_without_tax = findViewById(R.id.tv_amount_without_tax);
        tv_mrp_value = findViewById(R.id.tv_mrp_value);
        tv_date_text = findViewById(R.id.tv_date_text);
        et_reference = findViewById(R.id.et_reference);
        tv_expiry_text = findViewById(R.id.tv_expiry_text);
        tv_mrp = findViewById(R.id.tv_mrp);
        tv_amount = findViewById(R.id.tv_amount);
        tv_discount = findViewById(R.id.tv_discount);
        tv_amount_after_discount = findViewById(R.id.tv_amount_after_discount);
        tv_taxes = findViewById(R.id.tv_taxes);
        tv_sub_total = findViewById(R.id.tv_sub_total);
        tv_total = findViewById(R.id.tv_total);
        mInventoryManager = InventoryManager.getInstance(this);
        // The listener added here is removed in onDestroy.
        mInventoryManager.addListener(this, new Handler());
        mPreferenceStore = PreferenceStore.getInstance(this);
        sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner also reports its initial selection here, so the first layout
                // triggers either a summary or the batch picker.
                if (getSelectedType() == 1) {
                    updateSummary(true);
                } else {
                    showBatches();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        tv_amount_without_tax.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty or unparseable text sets the price to 0; type 1 edits the purchase price
                // and other types edit the rate.
                String amt = tv_amount_without_tax.getText().toString();
                double price = 0.0;
                if (!amt.isEmpty()) {
                    try {
                        price = df.parse(amt).doubleValue();
                    } catch (ParseException e) {
                        price = 0.0;
                    }
                }
                if (getSelectedType() == 1) {
                    item.setPurchasePrice(price);
                } else {
                    item.setRate(price);
                }
                updateSummary(false);
            }
        });
        tv_mrp_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Quantity changes redraw with force, which rewrites the price field in df's
                // format.
                updateSummary(true);
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmation();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btn_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiscountFragment discountFragment;
                if (getSelectedType() == 1) {
                    // Discount type 2 opens the dialog with the discount value and every other
                    // type with the percent; purchases use position 1 and sales position 0.
                    int discount_type = item.getPurchaseDiscountType();
                    discountFragment = DiscountFragment.newInstance(discount_type, discount_type == 2 ? item.getPurchaseDiscountValue() : item.getPurchaseDiscountPercent(), AddStock.this);
                    discountFragment.setPosition(1);
                } else {
                    int discount_type = item.getItemDiscountType();
                    discountFragment = DiscountFragment.newInstance(discount_type, discount_type == 2 ? item.getItemDiscountValue() : item.getItemDiscountPercent(), AddStock.this);
                    discountFragment.setPosition(0);
                }
                discountFragment.show(getSupportFragmentManager(), "discount");
            }
        });
        btn_tax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaxSelectionFragment taxSelectionFragment;
                // Both sides open the dialog with false as the second argument; the selected id is
                // 1 for purchases and 0 for sales.
                if (getSelectedType() == 1) {
                    taxSelectionFragment = TaxSelectionFragment.newInstance(item.getPurchaseTax(), false, AddStock.this);
                    taxSelectionFragment.setSelectedId(1);
                } else {
                    taxSelectionFragment = TaxSelectionFragment.newInstance(item.getTax(), false, AddStock.this);
                    taxSelectionFragment.setSelectedId(0);
                }
                taxSelectionFragment.show(getSupportFragmentManager(), "tax_pager");
            }
        });
        date_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        expiry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExpiryPicker();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops InventoryManager from calling onInventoryChanged on this destroyed
        // screen.
        mInventoryManager.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the event is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
