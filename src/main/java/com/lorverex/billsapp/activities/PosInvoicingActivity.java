/*
 * Runs a landscape point-of-sale billing screen. Items picked from the product grid, the
 * recent-items tab, the debounced barcode text field or the camera scanner go through an
 * ItemSelector into cartItems. Every change to the cart, the invoice-level discount, taxes, extra
 * charges or round-off ends in updateTotals, which recomputes subtotal and totalAmount and
 * refreshes the summary and payment rows. Dialog fragments report back through the listener
 * methods implemented here: each callback stores its result in a field and re-runs the matching
 * label update, which again reaches updateTotals. Saving runs buildInvoice and then saveInvoice,
 * which stores the Bill, queues a sync, advances the stored invoice number, keeps the bill in
 * currentInvoice for viewing or printing, and resets the form.
 */
package com.lorverex.billsapp.activities;

import app.autosave.AdsManager;
import app.autosave.SubscriptionManager;

import app.util.AppUtils;
import app.util.GstCalculator;
import app.util.ItemSelector;
import app.util.PhoneUtils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.application.Lorverex;
import com.lorverex.billsapp.barcode.BarcodeCameraSource;
import com.lorverex.billsapp.barcode.BarcodeScanProcessor;
import com.lorverex.billsapp.barcode.CameraSourcePreview;
import com.lorverex.billsapp.barcode.GraphicOverlay;
import com.lorverex.billsapp.fragments.AdditionalChargesFragment;
import com.lorverex.billsapp.fragments.DiscountFragment;
import com.lorverex.billsapp.fragments.PaymentDialogFragment;
import com.lorverex.billsapp.fragments.RoundOffFragment;
import com.lorverex.billsapp.fragments.TaxSelectionFragment;
import com.lorverex.billsapp.services.SyncDataService;

import app.dialogs.AdditionalFieldsDialog;
import app.dialogs.CategoryFragment;

import java.io.IOException;
import java.io.Serializable;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import base.BaseActivity;

import app.adapters.ItemListAdapter;
import app.adapters.PartySuggestionAdapter;
import app.adapters.ProductAdapter;

import analytics.Analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.BillCategory;
import app.model.ContactKey;
import app.model.Customer;
import app.model.InvoiceDocument;
import app.model.InvoiceFormat;
import app.model.InvoiceTemplate2;
import app.model.LineItem;
import app.model.LineItem2;
import app.model.PaymentLedger;
import app.model.ProfileDetails;
import app.model.ProfileRecord;
import app.model.TaxEntry;

import app.storage.BillCategoryStore;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.FormatInfo;
import app.storage.ItemStore;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.storage.TaxInfoManager;

import vision.Barcode2;
import printer.PrinterHelper;
import calculator.CalculatorController;

/**
 * Implements many callback interfaces so the cart adapter, the item selector, the item store
 * listener and each settings dialog can all report into this one object; several callbacks share a
 * name (onItemsChanged, onResult), so each overload below is told apart only by its parameter
 * list.
 */
public class PosInvoicingActivity extends BaseActivity implements ItemListAdapter.ItemActionListener,
        PaymentDialogFragment.PaymentListener, RoundOffFragment.RoundingListener, AdditionalChargesFragment.AdditionalChargesListener,
        TaxSelectionFragment.TaxSelectionListener, DiscountFragment.OnDiscountChangedListener, ItemStore.FrameMetadata, ItemSelector.ItemListener {

    /**
     * Raw list of category labels, rebuilt by loadCategories: stored categories come first, then
     * the built-in resource array, and selectCategory picks from this combined list by a saved
     * index.
     */
    private ArrayList categories = new ArrayList();
    /**
     * Set up in onCreate to always show exactly two decimals with HALF_UP and US grouping, so
     * 1234.5 formats as "1,234.50"; the same instance also parses tax values and rounds totals by
     * formatting and parsing again, so changing its settings changes both display and arithmetic.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Sum of the rounded line totals before the invoice-level discount, charges, extra taxes and
     * round-off; the discount dialog result uses it to turn a rate into an amount and back.
     */
    private double subtotal = 0.0;
    /**
     * Read once in onCreate from the print preference and handed to the ItemSelector and to every
     * built bill as its print flag.
     */
    private boolean printOnSave = false;
    /**
     * Set from isPaidPlan in onCreate; it gates viewing and printing a saved bill and lets
     * saveInvoice skip the free-credit check.
     */
    private boolean isPrinterAvailable = false;
    /**
     * Set from AppUtils.isDeviceModel; when false, every calculator display call below does
     * nothing.
     */
    private boolean barcodeOnly = false;
    /**
     * The cart: the adapter, the ItemSelector and updateTotals all work on this list, and
     * buildInvoice turns it into the bill's item array.
     */
    private ArrayList<LineItem> cartItems = new ArrayList<LineItem>();
    private ArrayList<LineItem2> products = new ArrayList<LineItem2>();
    private ArrayList<LineItem2> recentProducts = new ArrayList<LineItem2>();

    private String category;
    private Customer customer;
    private String referenceText;
    private String invoiceDate;
    private String currencySymbol;
    /**
     * Passed as the position argument whenever a grid item or a text search adds to the cart;
     * nothing in this class assigns it after its initializer.
     */
    private int cartPosition = 0;
    /**
     * Chooses which stored number preference and which title array are used when saving; nothing
     * in this class assigns it after its initializer, so the invoice branches are the ones taken.
     */
    private int invoiceType = 1;
    private JSONObject additionalFields = null;
    private JSONObject additionalCharges = null;
    private String narration;
    private JSONArray taxes = null;
    /**
     * Invoice-level money state: totalAmount is rebuilt by updateTotals, the other four are set by
     * the charges, round-off and discount callbacks and read back by updateTotals and
     * buildInvoice.
     */
    private double totalAmount = 0.0, roundUpAmount = 0.0, additionalChargesAmount = 0.0, discountAmount = 0.0, discountRate = 0.0;
    /**
     * Discount mode: 1 means discountRate is a percentage of subtotal, 2 means discountAmount is a
     * fixed value; onDiscountChanged keeps both fields filled for either mode.
     */
    private int discountType = 1;
    /**
     * Payments received so far; null means none, which the save buttons treat as unpaid and
     * updatePaymentView shows as a zero paid amount.
     */
    private PaymentLedger payment = null;
    /**
     * The last bill that saveInvoice stored; openViewBill and printBill act on it and show a toast
     * when it is null.
     */
    private Bill currentInvoice = null;
    private AdsManager draftManager;
    private PrinterHelper printerHelper;
    private SubscriptionManager activationHelper;
    private ProductAdapter searchItemAdapter;
    private ItemListAdapter cartAdapter;

    private ItemSelector cartManager;
    private ItemStore productRepository;
    private CustomerStore customerRepository;
    private PreferenceStore preferences;
    private PaymentDialogFragment paymentDialog;
    private CalculatorController calculator;
    /**
     * Replaced on every keystroke in the barcode field, so only the last text typed within half a
     * second reaches a SearchTask.
     */
    private Timer searchTimer;

    // Layout Fields
    private String placeholderText;
    private EditText referenceField, dateField, categoryField, additionalFieldsField, barcodeInput;
    private AutoCompleteTextView customerSearch;
    private GridView itemsGrid, recentItemsGrid;
    private LinearLayout customerLayout, paymentItemsLayout, paymentLayout;
    private TabHost tabHost;
    private TextView customerNameView, customerPhoneView, customerAddressView, customerAddress2View, customerCityView;
    private TextView customerEmailView, customerTinView;
    private TextView itemCountView, quantityView, amountView, taxView, chargesView, grandTotalView, paidView, balanceView;
    private TextView additionalChargesView, taxSummaryView, discountView;
    private TextView narrationView, roundUpView;
    private ListView cartList;
    private Switch discountSwitch, taxSwitch, chargesSwitch, roundUpSwitch, narrationSwitch;
    private Button paymentButton, saveButton, saveAndPrintButton;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    private boolean scanning = false;
    private BarcodeCameraSource barcodeScanner = null;
    private ToneGenerator toneGenerator;
    private ImageButton barcodeToggleButton;

    // To restrict a specific char from Input Field.
    private InputFilter placeholderFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && placeholderText.contains("" + source)) {
                return "";
            }
            return null;
        }
    };

    /**
     * Opens a date dialog preset to today; the chosen day is stored through setInvoiceDate, which
     * both keeps the full timestamp and shows the short form in the date field.
     */
    private void showDatePicker() {
        Calendar mcurrentDate = Calendar.getInstance();
        int mYear = mcurrentDate.get(Calendar.YEAR);
        int mMonth = mcurrentDate.get(Calendar.MONTH);
        int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        Context localContext = this;
        // On devices where AppUtils.isSamsungLollipop() is true, the picker is built with a Holo
        // light dialog theme instead of the activity theme.
        if (AppUtils.isSamsungLollipop()) {
            localContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        }

        // Creating the DatePicker dialog
        final DatePickerDialog datePicker = new DatePickerDialog(localContext, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                try {
                    // Starts from the current time, and only year, month and day are replaced, so
                    // the stored invoice date keeps the current hour, minute and second of the
                    // moment the day was picked.
                    Calendar mCal = Calendar.getInstance();
                    mCal.set(Calendar.YEAR, selectedYear);
                    mCal.set(Calendar.MONTH, selectedMonth);
                    mCal.set(Calendar.DAY_OF_MONTH, selectedDay);
                    Date selectedDate = mCal.getTime();
                    // Set the date
                    setInvoiceDate(AppUtils.formatDate(selectedDate, "yyyy-MM-dd HH:mm:ss"));
                } catch (Exception e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
            // set date picker for current date
        }, mYear, mMonth, mDay);
        datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        datePicker.setTitle(getString(R.string.text_invoice_date_label));
        // Show the dialog to select the date
        datePicker.show();
    }

    /**
     * The category dialog edits categories elsewhere; on any change the whole list is reloaded and
     * the saved selection reapplied through selectCategory.
     */
    private void showCategoryPicker() {
        CategoryFragment.newInstance(new CategoryFragment.CategoryChangeListener() {
            @Override
            public void onChanged() {
                selectCategory();
            }
        }).show(getSupportFragmentManager(), "category");
    }

    /**
     * The dialog receives the current additional fields, and a status other than 1 clears them;
     * either way the field label is redrawn with the new count.
     */
    private void showAdditionalFieldsDialog() {
        AdditionalFieldsDialog.newInstance(additionalFields, new AdditionalFieldsDialog.ResultListener() {
            @Override
            public void onResult(int status, JSONObject data) {
                additionalFields = (status == 1) ? data : null;
                updateAdditionalFieldsLabel();
            }
        }).show(getSupportFragmentManager(), "additional_fields");
    }

    /**
     * Hands the current charges JSON (possibly null) to the dialog, whose result comes back
     * through onResult further down.
     */
    private void showAdditionalChargesDialog() {
        AdditionalChargesFragment additionalCharges = AdditionalChargesFragment.newInstance(this.additionalCharges, this);
        additionalCharges.show(getSupportFragmentManager(), "additional_charges");
    }

    private void showDiscountDialog() {
        // The dialog is seeded with the value matching the current mode: the percentage when
        // discountType is 1, the fixed amount otherwise.
        DiscountFragment discount = DiscountFragment.newInstance(discountType, (discountType == 1) ? discountRate : discountAmount, this);
        discount.show(getSupportFragmentManager(), "discount");
    }

    /**
     * Collects only the taxes currently marked selected in TaxInfoManager, as detailed JSON, so
     * the dialog opens with the previous choice; its answer arrives in onTaxesSelected.
     */
    private void showTaxDialog() {
        TaxInfoManager taxData = TaxInfoManager.getInstance(this);
        ArrayList<TaxEntry> list = taxData.getTaxes();
        JSONArray jsonArr = new JSONArray();
        for (TaxEntry entry : list) {
            if (entry.isSelected()) {
                jsonArr.put(entry.toJsonDetailed());
            }
        }
        TaxSelectionFragment.newInstance(jsonArr, true, this).show(getSupportFragmentManager(), "tax_pager");
    }

    private void showRoundUpDialog() {
        // Passes the current total, which already includes any previous round-off, together with
        // that round-off so the dialog can show both.
        RoundOffFragment round = RoundOffFragment.newInstance(totalAmount, roundUpAmount, this);
        round.show(getSupportFragmentManager(), "roundup");
    }

    /**
     * Index -1 comes from the pay buttons and asks for a new payment; a row's own index comes from
     * addPaymentItemViews to edit that entry. With a zero or negative total no dialog opens and a
     * toast explains why.
     */
    private void showPaymentDialog(int index) {
        if (totalAmount > 0) {
            String payJson = (payment != null) ? payment.toJson() : null;
            paymentDialog = new PaymentDialogFragment();
            paymentDialog.setPaymentData(index, totalAmount, payJson, this, true, customer.getTelephone(), customer.getEmail(), referenceText, category);
            paymentDialog.show(getSupportFragmentManager(), "payments");
            // Shows the total on the calculator display in state 2 while the payment dialog is
            // open; this only has an effect when barcodeOnly is true.
            updateDisplayAmount(2, totalAmount);
        } else {
            updateDisplayAmount(2, 0.0);
            Toast.makeText(this, getString(R.string.error_invalid_total_amount), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers view or print for the saved bill; when the checkbox is ticked the choice is written
     * to the post-save preference, so handlePostSaveAction skips this dialog next time and runs
     * that choice directly.
     */
    private void showPrintOptionsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.item_print_options, null);
        dialog.setView(view);
        TextView viewBill = (TextView) view.findViewById(R.id.select_view_bill);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbarPrintOption);
        toolbar.setTitle(getString(R.string.title_print_option));
        TextView print = (TextView) view.findViewById(R.id.select_print);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_print_option);
        final AlertDialog alertDialog = dialog.show();
        viewBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkStatus = checkBox.isChecked();
                HashMap<String, String> params = new HashMap<>();
                params.put("activity_name", this.getClass().getSimpleName());
                Analytics.getInstance(PosInvoicingActivity.this).logEvent("print", params);
                openViewBill();
                // Stores "1" for viewing; handlePostSaveAction maps "1" to openViewBill and "2" to
                // printInvoice.
                if (checkStatus) {
                    preferences.putString(getString(R.string.pref_post_save_action), "1");
                }
                alertDialog.dismiss();
            }
        });
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkStatus = checkBox.isChecked();
                printInvoice();
                if (checkStatus) {
                    preferences.putString(getString(R.string.pref_post_save_action), "2");
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Shown whenever a paid-plan feature is used without one; the positive button opens the
     * subscription screen, and the second button's label and action depend on
     * AppUtils.isFeatureEnabled.
     */
    private void showCompleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getString(R.string.text_itms_confirm_msg);
        String title = getString(R.string.header_premium_required);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(getString(R.string.text_action_upgrade_plan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activationHelper.openCurrentSubscription();
                dialog.dismiss();
            }
        });
        String neutralLabel;
        DialogInterface.OnClickListener neutralListener;
        if (AppUtils.isFeatureEnabled(this)) {
            neutralLabel = getString(R.string.text_premium_trial_btn);
            neutralListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    draftManager.onPause();
                }
            };
        } else {
            neutralLabel = getString(R.string.yes);
            neutralListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
        }
        builder.setNegativeButton(neutralLabel, neutralListener);
        builder.show();
    }

    /**
     * Asks before saving an unpaid or partly paid bill; on Yes the bill is saved and, only when
     * openBill is true, the post-save action runs, which then sees the bill saveInvoice left in
     * currentInvoice.
     */
    private void showConfirmDialog(String message, final boolean openBill) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.title_save_invoice);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveInvoice();
                if (openBill) {
                    handlePostSaveAction();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Reads the stored choice with "0" as default: "0" asks via the options dialog, "1" opens the
     * bill, "2" prints it; any other stored value does nothing.
     */
    private void handlePostSaveAction() {
        String actionText = preferences.getString(getString(R.string.pref_post_save_action), "0");
        switch (actionText) {
            case "0":
                showPrintOptionsDialog();
                break;
            case "1":
                openViewBill();
                break;
            case "2":
                printInvoice();
                break;
        }
    }

    /**
     * Needs both a paid plan and a saved bill; without a plan the upgrade dialog appears, without
     * a bill a toast. The bill's record id is passed with print set to true.
     */
    private void openViewBill() {
        if (isPrinterAvailable) {
            if (currentInvoice != null) {
                Intent viewBillIntent = new Intent(PosInvoicingActivity.this, ViewBillActivity.class);
                viewBillIntent.putExtra("_id", currentInvoice.getRecordId());
                viewBillIntent.putExtra("print", true);
                startActivity(viewBillIntent);
            } else {
                Toast.makeText(PosInvoicingActivity.this, "Unable to open invoice", Toast.LENGTH_SHORT).show();
            }
        } else {
            showCompleteDialog();
        }
    }

    /**
     * Prints only on a paid plan; otherwise shows the upgrade dialog instead.
     */
    private void printInvoice() {
        if (isPrinterAvailable) {
            printBill();
        } else {
            showCompleteDialog();
        }
    }

    // UI Handlers
    private double calculateAdditionalTaxes(boolean spTax) {
        // Sums the "value" fields of the selected taxes: entries with type 0 always count, other
        // types only when spTax is true. Values are parsed with numberFormat, so "1,250.00" reads
        // as 1250.0; with no taxes the sum is 0.
        double taxSum = 0.0d;
        if (!(this.taxes == null || this.taxes.length() <= 0)) {
            try {
                for (int i = 0; i < this.taxes.length(); i++) {
                    JSONObject taxObj = this.taxes.getJSONObject(i);
                    if (taxObj.getInt("type") == 0) {
                        taxSum += this.numberFormat.parse(taxObj.getString("value")).doubleValue();
                    } else if (spTax) {
                        taxSum += this.numberFormat.parse(taxObj.getString("value")).doubleValue();
                    }
                }
            } catch (JSONException | ParseException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return taxSum;
    }

    /**
     * When taxes are enabled in the preferences, the tax values are computed on the discounted
     * subtotal and the label shows the sum of all entries; otherwise the label returns to its
     * prompt text. Totals are always refreshed afterwards.
     */
    private void updateTaxLabel() {
        if (preferences.getBoolean(getString(R.string.pref_invoice_tax_enable), false)) {
            GstCalculator gstHelper = new GstCalculator();
            gstHelper.computeTaxValues(subtotal - discountAmount, taxes);
            double taxAmount = calculateAdditionalTaxes(true);
            // If the switch was off, turning it on here runs its change listener, which saves the
            // preference and opens the tax dialog.
            taxSwitch.setChecked(true);
            taxSummaryView.setText(getString(R.string.label_additional_taxes_amount, numberFormat.format(taxAmount)));
        } else {
            taxSummaryView.setText(getString(R.string.text_tax_option));
        }
        updateTotals();
    }

    /**
     * Shows the discount as "10.00%" in rate mode or as symbol plus amount in fixed mode, then
     * goes through updateTaxLabel because taxes are computed on the subtotal minus the discount.
     */
    private void updateDiscountLabel() {
        String discountText;
        if (discountType == 1) {
            discountText = numberFormat.format(discountRate).concat("%");
        } else {
            discountText = currencySymbol.concat(numberFormat.format(discountAmount));
        }
        discountView.setText(discountText);
        updateTaxLabel();
    }

    /**
     * Takes the charges amount from the "total" key of the charges JSON; if that key is missing
     * the previous amount stays. With no charges the amount is reset to zero before totals are
     * rebuilt.
     */
    private void updateAdditionalChargesTotal() {
        String strLabel = "";
        if (additionalCharges != null) {
            try {
                additionalChargesAmount = additionalCharges.getDouble("total");
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
            strLabel = getString(R.string.label_additional_charges_amount, numberFormat.format(additionalChargesAmount));
        } else {
            additionalChargesAmount = 0.0;
            strLabel = getString(R.string.text_additional_charges_option);
        }
        additionalChargesView.setText(strLabel);
        updateTotals();
    }

    // UI Update Methods
    private void updateCustomerDetails() {
        // Each customer line is shown only when its value is non-null and hidden otherwise; with
        // no customer every line is hidden.
        if (customer != null) {
            String custName = customer.getName();
            String custMobile = customer.getTelephone();
            String custAddr1 = customer.getAddress1();
            String custAddr2 = customer.getAddress2();
            // The city line is filled from getFullAddress, not from getCity.
            String custCity = customer.getFullAddress();
            String custEmail = customer.getEmail();
            String custTinNo = customer.getTin();
            if (custName != null) {
                customerNameView.setText(getString(R.string.text_invoice_to, customer.getName()));
                customerNameView.setVisibility(View.VISIBLE);
            } else {
                customerNameView.setVisibility(View.GONE);
            }
            if (custMobile != null) {
                customerPhoneView.setText(getString(R.string.text_telephone, customer.getTelephone()));
                customerPhoneView.setVisibility(View.VISIBLE);
            } else {
                customerPhoneView.setVisibility(View.GONE);
            }
            if (custAddr1 != null) {
                customerAddressView.setText(custAddr1);
                customerAddressView.setVisibility(View.VISIBLE);
            } else {
                customerAddressView.setVisibility(View.GONE);
            }
            if (custAddr2 != null) {
                customerAddress2View.setText(custAddr2);
                customerAddress2View.setVisibility(View.VISIBLE);
            } else {
                customerAddress2View.setVisibility(View.GONE);
            }
            if (custCity != null) {
                customerCityView.setText(custCity);
                customerCityView.setVisibility(View.VISIBLE);
            } else {
                customerCityView.setVisibility(View.GONE);
            }
            if (custEmail != null) {
                customerEmailView.setText(custEmail);
                customerEmailView.setVisibility(View.VISIBLE);
            } else {
                customerEmailView.setVisibility(View.GONE);
            }
            if (custTinNo != null) {
                customerTinView.setText(custTinNo);
                customerTinView.setVisibility(View.VISIBLE);
            } else {
                customerTinView.setVisibility(View.GONE);
            }
        } else {
            customerNameView.setVisibility(View.GONE);
            customerPhoneView.setVisibility(View.GONE);
            customerAddressView.setVisibility(View.GONE);
            customerAddress2View.setVisibility(View.GONE);
            customerCityView.setVisibility(View.GONE);
            customerEmailView.setVisibility(View.GONE);
            customerTinView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the paid and balance lines and one row per payment entry from the ledger's JSON; a
     * payment whose JSON has no "paymentitems" array shows a toast instead of rows.
     */
    private void updatePaymentView() {
        // Rows are cleared first because this runs after every total change and every payment
        // edit; without it rows would pile up.
        paymentItemsLayout.removeAllViews();
        if (payment != null) {
            try {
                String payJson = payment.toJson();
                double paidAmount = payment.getTotal();
                paidView.setText(getString(R.string.label_paid_amount, currencySymbol, numberFormat.format(paidAmount)));
                // Balance is the current total minus the paid sum, e.g. a total of 500 with 300
                // paid shows 200.00; it may go negative when more than the total was paid.
                balanceView.setText(getString(R.string.label_balance_amount, currencySymbol, numberFormat.format(totalAmount - paidAmount)));
                JSONObject paymentObj = new JSONObject(payJson);
                JSONArray paymentItems = paymentObj.getJSONArray("paymentitems");
                addPaymentItemViews(paymentItems);

            } catch (JSONException e) {
                Toast.makeText(PosInvoicingActivity.this, getString(R.string.error_payment_data_invalid), Toast.LENGTH_LONG).show();
            }
        } else {
            paidView.setText(getString(R.string.label_paid_amount, currencySymbol, numberFormat.format(0)));
            balanceView.setText(getString(R.string.label_balance_amount, currencySymbol, numberFormat.format(totalAmount)));
        }
    }

    /**
     * Shows the stored narration text, or the prompt text when narration is off or empty.
     */
    private void updateNarrationView() {
        if (narration != null) {
            narrationView.setText(narration);
        } else {
            narrationView.setText(getString(R.string.text_narration));
        }
    }

    /**
     * Round-off is part of the grand total, so the totals are rebuilt each time its label changes.
     */
    private void updateRoundUpView() {
        roundUpView.setText(numberFormat.format(roundUpAmount));
        updateTotals();
    }

    /**
     * Shows a count label from the "items" array, using the single form for a count of 0 or 1 and
     * the plural form above 1, and adds a clear icon that the touch handler in onCreate watches
     * for.
     */
    private void updateAdditionalFieldsLabel() {
        if (additionalFields != null && !additionalFields.isNull("items")) {
            try {
                int fieldCount = additionalFields.getJSONArray("items").length();
                if (fieldCount > 1) {
                    additionalFieldsField.setText(getString(R.string.additional_info_format, String.valueOf(fieldCount)));
                } else {
                    additionalFieldsField.setText(getString(R.string.additional_info_format_single, String.valueOf(fieldCount)));
                }
                Drawable rightIcon = ContextCompat.getDrawable(PosInvoicingActivity.this, R.drawable.ic_clear);
                additionalFieldsField.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIcon, null);
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        } else {
            // Only the text is cleared here; the clear icon is removed by the touch handler that
            // also nulls the fields.
            additionalFieldsField.setText("");
        }
    }

    /*
        Calculates totals of LineItems and update the values at required places.
     */
    private void updateTotals() {
        // Rebuilds every total from the cart and the invoice-level fields, so any change only
        // needs to set its field and call this. Item count, quantity, discount, tax and charges
        // lines and the grand total are redrawn, then the payment lines.
        double nItems = cartItems.size();
        double quantity = 0.0;
        double discountValue = 0.0;
        double taxValue = 0.0;
        subtotal = totalAmount = 0.0;
        for (LineItem item : cartItems) {
            double qty = item.getQty();
            quantity += qty;
            discountValue += item.getDiscountAmount() * qty;
            taxValue += item.getTotalTaxValue(true) * qty;
            // Each line total is rounded to two decimals before summing, so subtotal is the sum of
            // rounded lines, e.g. 12.50 × 2 adds 25.00.
            totalAmount += AppUtils.roundTo(item.getDiscountedRateWithTax() * qty, 2);
        }
        subtotal = totalAmount;
        // Example: subtotal 100, discount 10, charges 5 give 95; with 2 of type-0 extra tax and a
        // round-off of -0.50 the grand total becomes 96.50.
        totalAmount = (totalAmount - discountAmount) + additionalChargesAmount;
        // Only type-0 taxes are added to the total here, while the tax line below shows line taxes
        // plus that same type-0 sum.
        double extraTax = calculateAdditionalTaxes(false);
        totalAmount = totalAmount + extraTax + roundUpAmount;
        discountValue += discountAmount;
        itemCountView.setText(getString(R.string.quantity_format, numberFormat.format(nItems)));
        quantityView.setText(getString(R.string.items_format, numberFormat.format(quantity)));
        amountView.setText(getString(R.string.amount_with_currency, currencySymbol, numberFormat.format(discountValue)));
        taxView.setText(getString(R.string.tax_amount_label, currencySymbol, numberFormat.format(taxValue + extraTax)));
        chargesView.setText(getString(R.string.additional_charges_amount_label, currencySymbol, numberFormat.format(additionalChargesAmount)));
        grandTotalView.setText(currencySymbol.concat(numberFormat.format(totalAmount)));
        updatePaymentView();
    }

    /**
     * Shows the newest cart line's rounded total on the calculator display; an empty cart leaves
     * the display unchanged.
     */
    private void showLastItemAmount() {
        int index = cartItems.size() - 1;
        if (index >= 0) {
            LineItem item = cartItems.get(index);
            if (item != null) {
                double amnt = item.getDiscountedRateWithTax() * item.getQty();
                amnt = AppUtils.roundTo(amnt, 2);
                updateDisplayAmount(1, amnt);
            }
        }
    }

    /**
     * State and amount go to the calculator only on barcodeOnly devices; elsewhere this call has
     * no effect.
     */
    private void updateDisplayAmount(int state, double amount) {
        if (barcodeOnly) {
            calculator.setState(state);
            calculator.setDisplay(numberFormat.format(amount));
        }
    }

    /**
     * Inflates one row per payment entry: tapping the row reopens the payment dialog at that
     * index, the action button deletes the entry. A malformed entry is skipped without a row.
     */
    private void addPaymentItemViews(JSONArray paymentItems) {
        for (int i = 0; i < paymentItems.length(); i++) {
            try {
                JSONObject item = paymentItems.getJSONObject(i);
                // The loop index is captured per row; because updatePaymentView redraws all rows
                // after a delete, the remaining rows get fresh indices that match the ledger
                // again.
                final int index = i;
                LayoutInflater inflater = getLayoutInflater();
                View convertView = inflater.inflate(R.layout.item_payment_row, null);
                TextView paymentLabel = (TextView) convertView.findViewById(R.id.paynow_btn);
                ImageButton paymentAction = (ImageButton) convertView.findViewById(R.id.payment_action);
                String paymentType = null;
                if (!item.isNull("type")) {
                    paymentType = item.getString("type");
                }
                String symbol = (currencySymbol != null) ? currencySymbol : "";
                String amount = numberFormat.format(item.getDouble("amount"));
                if (paymentType == null) {
                    paymentType = "";
                }
                paymentLabel.setText(getString(R.string.payment_item_format, symbol, amount, paymentType));
                convertView.setOnClickListener(v -> showPaymentDialog(index));
                // After removing the entry the ledger is dropped when it has no items left, so the
                // save buttons treat the bill as unpaid again.
                paymentAction.setOnClickListener(v -> {
                    // Delete payment item
                    payment.removeItem(index);
                    JSONArray paymentItemsArray = payment.getPaymentItems();
                    if ((paymentItemsArray != null && paymentItemsArray.length() == 0) || paymentItemsArray == null) {
                        // Delete global payment
                        payment = null;
                    }
                    updatePaymentView();
                });
                paymentItemsLayout.addView(convertView);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Passes the item tokens of every cart line to the product grid adapter so it can mark those
     * products; nothing happens before the adapter is created in onResume.
     */
    private void refreshItemNames() {
        ArrayList<String> selectedNames = new ArrayList<String>();
        for (LineItem item : cartItems) {
            selectedNames.add(item.getItemToken());
        }
        if (searchItemAdapter != null) {
            searchItemAdapter.setSelected(selectedNames);
            searchItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a customer in every case: it searches by phone converted to E.164 when that
     * conversion succeeds, otherwise by name, and when nothing is found builds an unsaved customer
     * holding just the phone and name. With neither value the default walk-in customer is
     * returned.
     */
    private Customer findCustomer(String customerNumber, String customerName) {
        Customer customer;
        if (customerNumber != null || customerName != null) {
            String phoneNumber = PhoneUtils.toE164(customerNumber, this);
            // Find by phone number
            CustomerStore customerStore = customerRepository;
            if (phoneNumber != null) {
                customer = customerStore.findByTelephone(phoneNumber);
            } else {
                customer = customerStore.findByName(customerName);
            }
            if (customer == null) {
                String customerToken;
                // The condition reduces to "no phone or phone differs from
                // AppUtils.getPhoneNumber", so the auto-generate token is used only when the phone
                // matches that value and the default token otherwise.
                if ((phoneNumber == null && customerName == null) || phoneNumber == null || !phoneNumber.equals(AppUtils.getPhoneNumber(this))) {
                    customerToken = getString(R.string.default_customer_token); // Default Token.
                } else {
                    customerToken = getString(R.string.auto_generate_token);
                }
                customer = new Customer(customerToken,
                        phoneNumber,
                        customerName,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        0);
            }

        } else {
            // This default-token customer is what the form starts with and returns to after each
            // save; the customer panel click checks for this token.
            customer = new Customer(getString(R.string.default_customer_token),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0);
        }
        return customer;
    }

    // Layout Initializers
    private void loadCategories() {
        // Clears and refills the category list: stored categories first, then the built-in labels.
        // With 2 stored and 3 built-in, index 3 refers to the second built-in label.
        categories.clear();
        ArrayList<BillCategory> list = BillCategoryStore.getInstance(this).getAllCategories();
        for (BillCategory category : list) {
            String label = category.getCategoryName();
            categories.add(label);
        }
        String[] billCategories = getResources().getStringArray(R.array.bill_categories);
        categories.addAll(Arrays.asList(billCategories));
    }

    /**
     * Prepares the header fields for a new bill: next number, current timestamp as date, and the
     * saved category.
     */
    private void resetFormFields() {
        setReferenceText();
        setInvoiceDate(AppUtils.getLocalTimestamp());
        selectCategory();
    }

    /**
     * Takes the last saved number from preferences, or AppUtils.getDefaultCode() when none is
     * stored, and shows its increment; saveInvoice writes back the number just used, so the next
     * form shows the one after it.
     */
    private void setReferenceText() {
        String nextNumber = AppUtils.incrementInvoiceNumber(preferences.getString(getString(R.string.pref_invoice_number), AppUtils.getDefaultCode()));
        referenceText = nextNumber;
        referenceField.setText(referenceText);
    }

    /**
     * Keeps the full "yyyy-MM-dd HH:mm:ss" value for the bill and shows only "dd MMM yyyy" in the
     * field.
     */
    private void setInvoiceDate(String dateValue) {
        invoiceDate = dateValue;
        String strDate = AppUtils.formatDateWithPattern(invoiceDate, "dd MMM yyyy");
        dateField.setText(strDate);
    }

    /**
     * Reloads the list before indexing because categories may have changed; a saved index outside
     * the list leaves category null, and buildInvoice then refuses to save.
     */
    private void selectCategory() {
        loadCategories();
        ArrayList<String> categories = this.categories;
        int catIndex = preferences.getInt(getString(R.string.pref_invoice_category), -1);
        if (catIndex < 0 || catIndex >= categories.size()) {
            category = null;
            categoryField.setText(getString(R.string.category_label));
        } else {
            category = categories.get(catIndex);
            categoryField.setText(category);
        }
    }

    /**
     * Setting the switch runs its listener when the state changes, which loads the narration text
     * from preferences and redraws its label.
     */
    private void restoreRoundUpState() {
        boolean narrationChecked = preferences.getBoolean(getString(R.string.pref_invoice_narration_enable), false);
        narrationSwitch.setChecked(narrationChecked);
    }

    /**
     * Builds three tabs (all items, recent items, calculator) and then sizes each tab header to
     * the tab height dimension with centered text.
     */
    private void setupTabs() {
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("items");
        spec1.setIndicator(getString(R.string.tab_item_all));
        spec1.setContent(R.id.items_tab_layout);
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("recent");
        spec2.setIndicator(getString(R.string.tab_item_recent));
        spec2.setContent(R.id.recent_items_grid_layout);
        tabHost.addTab(spec2);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("extra");
        spec3.setIndicator(getString(R.string.tab_item_extra));
        spec3.setContent(R.id.calculator_grid_layout);
        tabHost.addTab(spec3);

        TabWidget tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View v = tabWidget.getChildTabViewAt(i);
            v.setPadding(0, 0, 0, 0);
            v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.tab_height);
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            tv.setGravity(Gravity.CENTER);
            Log.d("PosInvoicingActivity", "Font Size: " + getResources().getDimension(R.dimen.text_body_small));
            // getDimension already returns pixels, so the size is applied in pixel units to avoid
            // scaling it a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body_small));
        }

    }

    /**
     * Runs from onResume, so products added in another screen appear on return; a fresh adapter
     * replaces the previous one each time.
     */
    private void loadProducts() {
        products = productRepository.getActiveItems();
        // A placeholder product with code "000" is appended last; the grid click handlers treat
        // that code as a request to open the add-product screen instead of adding to the cart.
        products.add(new LineItem2("000", getString(R.string.item_type_service), 0.0, null, null, null, null, null, null, false, 0.0, null, null, false, null, 1, 0, 0L));
        searchItemAdapter = new ProductAdapter(this, products, 0);
        itemsGrid.setAdapter(searchItemAdapter);
    }

    /**
     * Shows up to 10 recent items in their own grid; reloaded when the item store reports event 6.
     */
    private void loadRecentItems() {
        recentProducts = productRepository.getRecentItems(10);
        // Create the adapter to convert the array to views
        ProductAdapter itemsAdapter = new ProductAdapter(this, recentProducts, 0);
        recentItemsGrid.setAdapter(itemsAdapter);
    }

    // Listeners
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any result reruns the check: with camera access the scanner is prepared, without it the
        // whole activity finishes.
        Log.i("PosInvoicingActivity", "Permission granted!");
        if (hasCameraPermission()) {
            setupBarcodeDetection("Barcode Detection");
        } else {
            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Cart adapter callback: redraws the list, then totals, the last line's amount and the product
     * marks, in that order because the display reads the totals just computed.
     */
    @Override
    public void onItemsChanged(ArrayList list) {
        cartAdapter.notifyDataSetChanged();
        updateTotals();
        showLastItemAmount();
        refreshItemNames();
    }

    /**
     * A tapped cart line is opened for editing by the ItemSelector, which later reports back
     * through onListChanged.
     */
    @Override
    public void onItemSelected(int position) {
        cartManager.editItemAt(position, getSupportFragmentManager());
    }

    /**
     * Item store callback; only event type 6 triggers a reload of the recent items grid.
     */
    @Override
    public void onItemsChanged(int eventType, HashMap data) {
        if (6 == eventType) {
            loadRecentItems();
        }
    }

    /**
     * Action 0 resets the discount and turns the switch off; action 1 applies the new value in the
     * given mode and computes the other field, then redraws the label and, through it, taxes and
     * totals.
     */
    @Override
    public void onDiscountChanged(int action, int type, double amount, int applyTax) {
        switch (action) {
            case 0:
                discountType = type;
                discountAmount = amount;
                discountRate = discountAmount;
                // If the switch was on, unchecking it runs its listener, which zeroes both values,
                // sets rate mode and redraws the label.
                discountSwitch.setChecked(false);
                break;
            case 1:
                discountType = type;
                if (type == 1) {
                    discountRate = amount;
                    // Rate mode: 10 percent of a 250 subtotal gives a discount amount of 25.
                    discountAmount = subtotal * discountRate / 100;
                } else if (type == 2) {
                    discountAmount = amount;
                    if (subtotal > 0.0) {
                        // Fixed mode: 30 off a 200 subtotal gives a rate of 15; with an empty
                        // subtotal the rate is set to 0 to avoid dividing by zero.
                        discountRate = discountAmount * 100 / subtotal;
                    } else {
                        discountRate = 0.0;
                    }
                }
                updateDiscountLabel();
                break;
        }
    }

    /**
     * Stores the chosen round-off; option 0 also turns the switch off, whose listener, when the
     * switch was on, sets the amount to zero again before the label and totals redraw.
     */
    @Override
    public void onRounding(int option, double amoount) {
        roundUpAmount = amoount;
        if (option == 0) {
            roundUpSwitch.setChecked(false);
        }
        updateRoundUpView();
    }

    /**
     * Charges dialog result: status 1 keeps the returned JSON, anything else drops the charges and
     * turns the switch off before totals are rebuilt.
     */
    @Override
    public void onResult(int status, JSONObject data) {
        if (status == 1) {
            additionalCharges = data;
        } else {
            additionalCharges = null;
            chargesSwitch.setChecked(false);
        }
        updateAdditionalChargesTotal();
    }

    /**
     * Status 1 stores the chosen taxes and recomputes them, then marks each stored tax as selected
     * or not so the next dialog opens with the same choice; any other status turns the switch off,
     * whose listener clears the taxes.
     */
    @Override
    public void onTaxesSelected(int status, JSONArray data, int applyTax) {
        if (status == 1) {
            this.taxes = data;
            updateTaxLabel();
            TaxInfoManager t = TaxInfoManager.getInstance(this);
            ArrayList<TaxEntry> list = t.getTaxes();
            for (TaxEntry tax : list) {
                String taxName = tax.getName();
                String taxPercent = tax.getPercentText();
                boolean isAdded = false;
                // A stored tax counts as chosen only when some returned entry has a matching
                // "real_name" and its "percent", formatted with two decimals, equals the stored
                // getPercentText() string exactly.
                if (this.taxes != null && this.taxes.length() > 0) {
                    for (int i = 0; i < this.taxes.length(); i++) {
                        try {
                            JSONObject taxObj = this.taxes.getJSONObject(i);
                            String val = (taxObj.isNull("real_name")) ? null : taxObj.getString("real_name");
                            String percent = numberFormat.format(taxObj.getDouble("percent"));
                            if (val != null && val.equals(taxName)) {
                                if (taxPercent.equals(percent)) {
                                    isAdded = true;
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            if (AppUtils.debugMode) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                t.setSelected(tax.getKey(), isAdded);
            }

        } else {
            taxSwitch.setChecked(false);
        }
    }

    /**
     * Keeps the new ledger, saves its JSON to preferences and redraws the payment rows with a
     * confirmation toast.
     */
    @Override
    public void onPaymentSaved(PaymentLedger payment, String jsonString) {
        this.payment = payment;
        // The ledger JSON is saved under the payment items preference each time it changes.
        preferences.putString(getString(R.string.pref_payment_items), jsonString);
        updatePaymentView();
        Toast.makeText(PosInvoicingActivity.this, getString(R.string.msg_payment_added), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPaymentUpdated(PaymentLedger payment, String jsonString) {
        this.payment = payment;
        preferences.putString(getString(R.string.pref_payment_items), jsonString);
        updatePaymentView();
    }

    @Override
    public void onPaymentError(String errorMessage) {
        Toast.makeText(PosInvoicingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Item selector callback after an add or edit: recompute totals, show the latest line's amount
     * and refresh the product marks.
     */
    @Override
    public void onListChanged() {
        updateTotals();
        showLastItemAmount();
        refreshItemNames();
    }

    // Activity Common Methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request codes 123 and 2002 belong to the payment dialog; if its field was
        // lost, for example after recreation, the fragment is found again by its "payments" tag
        // before forwarding.
        if (requestCode == 123 || requestCode == 2002) {
            if (paymentDialog == null) {
                paymentDialog = (PaymentDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("payments");
            }
            if (paymentDialog != null) {
                paymentDialog.onPaymentResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 1001) {
            // Result of the contact screen started with code 1001: 1 looks the customer up by
            // returned token, 2 falls back to the default customer, 3 takes the customer object
            // passed back. The panel is redrawn and focus returns to the barcode field.
            if (data != null) {
                Bundle extras = data.getExtras();
                if ((extras != null) && (extras.getInt("result") == 1)) {
                    String customerToken = extras.getString("customertoken");
                    customer = customerRepository.findByToken(customerToken);
                } else if ((extras != null) && (extras.getInt("result") == 2)) {
                    customer = findCustomer(null, null);
                } else if ((extras != null) && (extras.getInt("result") == 3)) {
                    customer = (Customer) extras.getParcelable("recipient");
                }
                updateCustomerDetails();
                customerSearch.setText("");
                barcodeInput.requestFocus();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog buttons are swapped against their usual roles: the positive button says "No" and
     * only closes, the negative button says "Yes" and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_exit_confirm);
        builder.setMessage(R.string.msg_exit_confirm);
        builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Fixes landscape layout, prepares helpers and stores, binds every view, wires all listeners
     * and then fills the first form. The product grid gets its adapter later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.invoicing_landscape_layout);
        // Exactly two decimals with HALF_UP, used for display and for the format-then-parse
        // rounding in the save paths.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        calculator = CalculatorController.getInstance();
        printerHelper = new PrinterHelper(this, this);
        activationHelper = new SubscriptionManager(this);
        draftManager = new AdsManager(this);
        currencySymbol = AppUtils.getCurrencySymbol(this);
        // A default customer is set before any view exists so later code reading customer always
        // finds one.
        customer = findCustomer(null, null);
        productRepository = ItemStore.getInstance(this);
        // The store reports changes through onItemsChanged(int, HashMap), posted on a Handler
        // created here on the UI thread.
        productRepository.addListener(this, new Handler());
        customerRepository = CustomerStore.getInstance(this);
        preferences = PreferenceStore.getInstance(this);
        searchTimer = new Timer();

        tabHost = (TabHost) findViewById(R.id.tab_host);
        itemsGrid = (GridView) findViewById(R.id.items_grid_layout);
        recentItemsGrid = (GridView) findViewById(R.id.recent_items_grid_layout);

        // Customer Layout
        customerLayout = (LinearLayout) findViewById(R.id.customerLayoutInvPage);
        customerNameView = (TextView) findViewById(R.id.customerNameInvPage);
        customerPhoneView = (TextView) findViewById(R.id.customerMobileInvPage);
        customerAddressView = (TextView) findViewById(R.id.customerAddressInvPage);
        customerAddress2View = (TextView) findViewById(R.id.customerAddress2InvPage);
        customerCityView = (TextView) findViewById(R.id.customerCityInvPage);
        customerEmailView = (TextView) findViewById(R.id.customerEmailInvPage);
        customerTinView = (TextView) findViewById(R.id.customerTinInvPage);
        customerSearch = (AutoCompleteTextView) findViewById(R.id.import_search_bar);

        barcodeInput = (EditText) findViewById(R.id.barcodeInputBox);
        referenceField = (EditText) findViewById(R.id.order_reference_input);
        dateField = (EditText) findViewById(R.id.order_date_input);
        categoryField = (EditText) findViewById(R.id.order_category_input);
        additionalFieldsField = (EditText) findViewById(R.id.additional_info_input);
        itemCountView = (TextView) findViewById(R.id.number_ofitems);
        quantityView = (TextView) findViewById(R.id.unit_quantity);
        amountView = (TextView) findViewById(R.id.amount_without_tax);
        taxView = (TextView) findViewById(R.id.amount_taxtotal);
        chargesView = (TextView) findViewById(R.id.charges_label);
        grandTotalView = (TextView) findViewById(R.id.grand_total);
        cartList = (ListView) findViewById(R.id.shopping_cart_list);
        paymentButton = (Button) findViewById(R.id.paynow_btn);
        saveButton = (Button) findViewById(R.id.save_invoice);
        saveAndPrintButton = (Button) findViewById(R.id.save_and_print_button);
        paymentItemsLayout = (LinearLayout) findViewById(R.id.paymentItemsLayout);
        paymentLayout = (LinearLayout) findViewById(R.id.payment_btn_layout);
        paidView = (TextView) findViewById(R.id.hint_received_amount);
        balanceView = (TextView) findViewById(R.id.hint_balance_amount);

        discountSwitch = (Switch) findViewById(R.id.applyDiscountSwitchInv);
        taxSwitch = (Switch) findViewById(R.id.applyTaxSwitchInv);
        chargesSwitch = (Switch) findViewById(R.id.add_charges);
        roundUpSwitch = (Switch) findViewById(R.id.switchRoundDown);
        narrationSwitch = (Switch) findViewById(R.id.display_narration_check_box);
        narrationView = (TextView) findViewById(R.id.tv_narration);
        roundUpView = (TextView) findViewById(R.id.tv_round_down_price);

        additionalChargesView = (TextView) findViewById(R.id.tv_additional_charges_price);
        taxSummaryView = (TextView) findViewById(R.id.tv_additional_asd_amount);
        discountView = (TextView) findViewById(R.id.tv_additional_discount_price);
        barcodeToggleButton = (ImageButton) findViewById(R.id.barcodeToggleBtn);
        cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        cartAdapter = new ItemListAdapter(PosInvoicingActivity.this, cartItems, this);
        placeholderText = getString(R.string.search_by_barcode_or_find_item);
        isPrinterAvailable = isPaidPlan();
        printOnSave = preferences.getBoolean(getString(R.string.pref_print_option), false);
        barcodeOnly = AppUtils.isDeviceModel(this);

        // Threshold 0 lets the contact suggestions appear without a minimum number of typed
        // characters; the filter drops input found in the placeholder text.
        customerSearch.setFilters(new InputFilter[]{placeholderFilter});
        customerSearch.setThreshold(0);
        Lorverex app = (Lorverex) getApplication();
        PartySuggestionAdapter suggestionsAdapter = new PartySuggestionAdapter(this, R.layout.party_suggestion_row, app.getContacts());
        customerSearch.setAdapter(suggestionsAdapter);

        // Picking a suggestion resolves it to a stored or new customer by phone or name, clears
        // the search box and moves focus to the barcode field.
        customerSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactKey info = (ContactKey) parent.getItemAtPosition(position);
                // Get the customer using mobile number or name.
                customer = findCustomer(info.getTelephone(), info.getName());
                updateCustomerDetails();
                customerSearch.setText("");
                barcodeInput.requestFocus();
                hideKeyboard();
            }
        });
        customerSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Next, text that converts to an E.164 phone number is searched as a phone, any
                // other text as a name.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String searchString = customerSearch.getText().toString();
                    String phoneNumber = PhoneUtils.toE164(searchString, PosInvoicingActivity.this);
                    String customerName = (phoneNumber != null) ? null : searchString;
                    customer = findCustomer(phoneNumber, customerName);
                    updateCustomerDetails();
                    customerSearch.setText("");
                    barcodeInput.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // For the default customer with no phone and no name, nothing opens; a name only or a
        // phone only is passed on to prefill a new contact; any other customer is passed whole for
        // editing. The result returns with request code 1001.
        customerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                String customerToken = customer.getToken();
                if (getString(R.string.default_customer_token).equals(customerToken)) {
                    String customerName = customer.getName();
                    String customerMobile = customer.getTelephone();
                    if (customerMobile == null) {
                        if (customerName != null) {
                            intent = new Intent(PosInvoicingActivity.this, CreateContactActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("name", customerName);
                        } else {
                            return;
                        }
                    } else {
                        intent = new Intent(PosInvoicingActivity.this, CreateContactActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("telephone", customerMobile);
                    }
                } else {
                    intent = new Intent(PosInvoicingActivity.this, CreateContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("recipient", (Serializable) customer);
                }
                startActivityForResult(intent, 1001);
            }
        });

        // The selector receives the print flag, the cart list and the invoice type, and reports
        // changes back through onListChanged.
        cartManager = new ItemSelector(this, printOnSave, cartItems, invoiceType);
        cartManager.setListener(this);

        barcodeInput.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each edit cancels the pending search and schedules a new one 500 ms later, so a
            // scanner typing a whole code triggers one search for the full text.
            public void afterTextChanged(Editable s) {
                searchTimer.cancel();
                searchTimer = new Timer();
                searchTimer.schedule(new SearchTask(s.toString()), 500);
            }
        });
        // A tap released within the right icon's width from the field's right edge clears the
        // text, which also schedules an empty search that swaps the icon back to search.
        barcodeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Check if the touch was released over the right drawable
                if (event.getAction() == MotionEvent.ACTION_UP
                        && barcodeInput.getCompoundDrawables()[2] != null
                        && event.getX() >= (barcodeInput.getRight() - barcodeInput.getCompoundDrawables()[2].getBounds().width())) {

                    // Clear the text in the EditText
                    barcodeInput.setText("");
                    return true;
                }
                return false;
            }
        });
        barcodeInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The Enter key is consumed, both press and release, so a scanner ending its code
                // with Enter does not move focus or submit the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        cartList.setAdapter(cartAdapter);

        // set listener for the input field
        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        categoryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryPicker();
            }
        });
        additionalFieldsField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdditionalFieldsDialog();
            }
        });
        // A tap released on the clear icon removes the additional fields and the icon, and the
        // touch is consumed so the click listener does not open the dialog.
        additionalFieldsField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Check if the touch was released over the right drawable
                if (event.getAction() == MotionEvent.ACTION_UP
                        && additionalFieldsField.getCompoundDrawables()[2] != null
                        && event.getRawX() >= (additionalFieldsField.getRight() - additionalFieldsField.getCompoundDrawables()[2].getBounds().width())) {
                    // Clear the additional fields
                    additionalFields = null;
                    updateAdditionalFieldsLabel();
                    // Clear the right icon
                    additionalFieldsField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    return true;
                }
                return false;
            }
        });
        paymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentDialog(-1);
            }
        });
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentDialog(-1);
            }
        });

        // Totals are compared after rounding both to two decimals; an empty cart is refused, an
        // unpaid or partly paid bill asks first, and a fully paid one saves directly.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double paidAmount = (payment != null) ? payment.getTotal() : 0.0;
                double amnt = 0.0, paidAmnt = paidAmount;
                try {
                    // Format then parse rounds to two decimals, e.g. 10.004 becomes "10.00" and
                    // then 10.0, so tiny floating remainders do not make a fully paid bill look
                    // partly paid.
                    String amntStr = numberFormat.format(totalAmount);
                    amnt = numberFormat.parse(amntStr).doubleValue();
                    String paidAmntStr = numberFormat.format(paidAmount);
                    paidAmnt = numberFormat.parse(paidAmntStr).doubleValue();
                } catch (ParseException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
                if (cartItems.isEmpty()) {
                    Toast.makeText(PosInvoicingActivity.this, getString(R.string.error_invoice_empty), Toast.LENGTH_LONG).show();
                } else if (payment == null || paidAmnt <= 0.0) {
                    String message = getString(R.string.text_payment_not_done_msg);
                    showConfirmDialog(message, false);
                } else {
                    if (paidAmnt < amnt) {
                        String message = getString(R.string.text_bal_balance_confirm_msg);
                        showConfirmDialog(message, false);
                    } else {
                        saveInvoice();
                    }
                }
            }
        });
        // Same checks as the save button, but each successful save is followed by the post-save
        // view or print action.
        saveAndPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double paidAmount = (payment != null) ? payment.getTotal() : 0.0;
                double amnt = 0.0, paidAmnt = paidAmount;
                try {
                    String amntStr = numberFormat.format(totalAmount);
                    amnt = numberFormat.parse(amntStr).doubleValue();
                    String paidAmntStr = numberFormat.format(paidAmount);
                    paidAmnt = numberFormat.parse(paidAmntStr).doubleValue();
                } catch (ParseException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
                if (cartItems.isEmpty()) {
                    Toast.makeText(PosInvoicingActivity.this, getString(R.string.error_invoice_empty), Toast.LENGTH_LONG).show();
                } else if (payment == null || payment.getTotal() <= 0.0) {
                    String message = getString(R.string.text_payment_not_done_msg);
                    showConfirmDialog(message, true);
                } else {
                    if (paidAmnt < amnt) {
                        String message = getString(R.string.text_bal_balance_confirm_msg);
                        showConfirmDialog(message, true);
                    } else {
                        saveInvoice();
                        handlePostSaveAction();
                    }
                }
            }
        });
        // The switch state is saved as a preference; when on, the saved narration text is shown
        // and later written to the bill.
        narrationSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.putBoolean(getString(R.string.pref_invoice_narration_enable), isChecked);
                narration = (isChecked) ? preferences.getString(getString(R.string.pref_invoice_narration), null) : null;
                updateNarrationView();
            }
        });
        // Turning round-off on opens its dialog; turning it off zeroes the amount and rebuilds the
        // totals.
        roundUpSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showRoundUpDialog();
                } else {
                    roundUpAmount = 0.0;
                    updateRoundUpView();
                }
            }
        });
        chargesSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showAdditionalChargesDialog();
                } else {
                    additionalCharges = null;
                    updateAdditionalChargesTotal();
                }
            }
        });
        // The tax enable preference follows the switch, so updateTaxLabel knows whether to compute
        // taxes; turning it off drops the selected taxes.
        taxSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.putBoolean(getString(R.string.pref_invoice_tax_enable), isChecked);
                if (isChecked) {
                    showTaxDialog();
                } else {
                    taxes = null;
                    updateTaxLabel();
                }
            }
        });
        // Turning it off resets the discount to zero in rate mode.
        discountSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showDiscountDialog();
                } else {
                    discountAmount = 0.0;
                    discountRate = 0.0;
                    discountType = 1;
                    updateDiscountLabel();
                }
            }
        });

        // Bounds are checked against products because the grid position may not match the list
        // after filtering; the "000" placeholder opens the add-product screen, any other product
        // goes to the item selector.
        itemsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < products.size()) {
                    LineItem2 item = products.get(position);
                    if (item != null) {
                        if ("000".equals(item.getItemCode())) {
                            final Intent intent = new Intent(PosInvoicingActivity.this, AddProductActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivityForResult(intent, 1002);
                        } else {
                            cartManager.selectItem(item, cartPosition, getSupportFragmentManager());
                        }
                    }
                }
            }
        });
        // Same handling for the recent items grid, indexed into recentProducts.
        recentItemsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < recentProducts.size()) {
                    LineItem2 item = recentProducts.get(position);
                    if (item != null) {
                        if ("000".equals(item.getItemCode())) {
                            final Intent intent = new Intent(PosInvoicingActivity.this, AddProductActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivityForResult(intent, 1002);
                        } else {
                            cartManager.selectItem(item, cartPosition, getSupportFragmentManager());
                        }

                    }
                }
            }
        });

        barcodeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning scanning off stops the preview and releases the scanner. The field is
                // cleared, so setupBarcodeDetection creates a new one when scanning is turned on.
                if (scanning) {
                    scanning = false;
                    cameraPreview.setVisibility(View.GONE);
                    itemsGrid.setVisibility(View.VISIBLE);
                    cameraPreview.stop();
                    if (barcodeScanner != null) {
                        barcodeScanner.release();
                        barcodeScanner = null;
                    }
                } else {
                    scanning = true;
                    cameraPreview.setVisibility(View.VISIBLE);
                    itemsGrid.setVisibility(View.GONE);
                    if (hasCameraPermission()) {
                        setupBarcodeDetection("Barcode Detection");
                        startCameraPreview();
                    } else {
                        requestCameraPermission();
                    }
                }
            }
        });

        // Initialize Layout
        setupTabs();
        // Runs after the tabs exist; the form is filled before the first totals pass, and
        // pauseScanner resets the calculator display on barcodeOnly devices.
        loadRecentItems();
        resetFormFields();
        updateTotals();
        restoreRoundUpState();
        pauseScanner();
        customerSearch.requestFocus();
    }

    /**
     * Creates the camera source on first use and attaches a barcode processor; only the model name
     * "Barcode Detection" is handled, any other name is only logged.
     */
    private void setupBarcodeDetection(String model) {

        if (barcodeScanner == null) {
            barcodeScanner = new BarcodeCameraSource(this, graphicOverlay);
        }
        if ("Barcode Detection".equals(model)) {
            barcodeScanner.setProcessor(new BarcodeScanProcessor(new BarcodeScanProcessor.BarcodeResultListener() {
                // Per-processor flag: after a code with a value is seen, detections are ignored
                // for 1500 ms so one barcode held in view is not added repeatedly.
                boolean shouldCallListener = true;

                @Override
                public void onBarcodeDetected(Barcode2 barcode) {
                    if (!shouldCallListener) return;
                    String barcodeValue = barcode.getValue();
                    if (barcodeValue != null) {
                        shouldCallListener = false;
                        LineItem2 item = productRepository.getItemByBarcode(barcodeValue);
                        if (item != null) {
                            // A found product is added at position 0 and a short tone plays; an
                            // unknown barcode only starts the pause, with no tone and no cart
                            // change.
                            cartManager.selectItem(item, 0, getSupportFragmentManager());
                            try {
                                if (toneGenerator == null) {
                                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                                }
                                toneGenerator.startTone(27, 150);
                            } catch (Exception e) {
                                if (AppUtils.debugMode) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Reset the listener after a small delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                shouldCallListener = true;
                            }
                        }, 1500);
                    }
                }
            }));
        } else {
            Log.e("PosInvoicingActivity", "Unknown model: " + model);
        }
    }

    /**
     * Returns a complete Bill or null; it refuses without a category, an item, a stored profile or
     * a stored template, showing a toast for each. A bill whose profile or format JSON is null is
     * also returned as null, with no toast.
     */
    private Bill buildInvoice() {
        ProfileStore profileStore = ProfileStore.getInstance(this);
        FormatInfo formatStore = FormatInfo.getInstance(this);
        if (category == null || category.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_invoice_category), Toast.LENGTH_LONG).show();
            return null;
        } else {
            String amountText, invoiceDateValue, templateCode, profileCode, paymentItems = null, dueDate = null, paidDate = null;
            String billType = "0";
            double invoiceTotalValue = totalAmount, paidAmounValue = 0.0;
            ProfileDetails profile;
            InvoiceTemplate2 template;
            JSONArray billItems = null, narrationItems = null, billPartyName = null, currencySymbols = null, discountInfo;
            JSONArray roundUpInfo = null;
            JSONArray billTitleArray = null;
            // Grouping is turned off only for this format so the stored amount reads "1234.50"
            // rather than "1,234.50", then turned back on for display.
            numberFormat.setGroupingUsed(false);
            amountText = numberFormat.format(invoiceTotalValue);
            numberFormat.setGroupingUsed(true);
            invoiceDateValue = invoiceDate;
            profileCode = preferences.getString(getString(R.string.pref_quick_profile_key), "");
            templateCode = preferences.getString(getString(R.string.pref_invoice_template_key), "");
            profile = profileStore.getProfile(profileCode);
            template = formatStore.getFormatByToken(templateCode);
            int errResourceId;
            if (cartItems.size() == 0) {
                errResourceId = R.string.error_invoice_empty;
            } else if (profile == null) {
                errResourceId = R.string.error_invoice_profile;
            } else if (template == null) {
                errResourceId = R.string.error_invoice_template;
            } else {
                paidAmounValue = (payment != null) ? payment.getTotal() : 0.0;
                double amnt = invoiceTotalValue, paidAmnt = paidAmounValue;
                try {
                    String amntStr = numberFormat.format(invoiceTotalValue);
                    amnt = numberFormat.parse(amntStr).doubleValue();
                    String paidAmntStr = numberFormat.format(paidAmounValue);
                    paidAmnt = numberFormat.parse(paidAmntStr).doubleValue();
                } catch (ParseException ignored) {
                }
                // Partly paid bills get type "1" with a due date at midnight of the invoice day
                // and keep payment entries only if something was paid; otherwise type "3" with a
                // paid date from the last payment, or the invoice day when no ledger exists.
                if (Double.compare(paidAmnt, amnt) < 0) {
                    // Partially Paid.
                    dueDate = AppUtils.formatDate(truncateToDay(AppUtils.parseDate(invoiceDate)), "yyyy-MM-dd HH:mm:ss");
                    if (paidAmnt > 0 && payment != null) {
                        paymentItems = payment.toJson();
                    }
                    billType = "1";
                } else {
                    // Paid amount is greater than or equal to total amount
                    if (payment != null) {
                        paidDate = payment.getFormattedLastDate();
                        paymentItems = payment.toJson();
                    } else {
                        // Invoice is fully paid, set paid date same as invoice date
                        paidDate = AppUtils.formatDate(truncateToDay(AppUtils.parseDate(invoiceDate)), "yyyy-MM-dd HH:mm:ss");
                    }
                    billType = "3";
                }

                boolean printMe = printOnSave;
                String remarks = referenceField.getText().toString();
                billItems = AppUtils.toJsonArray(cartItems);
                String custToken = customer.getToken();
                String custName = customer.getName();
                String custAddr1 = customer.getAddress1();
                String custAddr2 = customer.getAddress2();
                String custCity = customer.getCity();
                String custState = customer.getState();
                String custPincode = customer.getPin();
                String custEmail = customer.getEmail();
                String custTel = customer.getTelephone();
                String custTinNo = customer.getTin();
                String custStateCode = customer.getStateCode();
                try {
                    billPartyName = new JSONArray();
                    JSONObject billPartyObj = new JSONObject();
                    billPartyObj.put("name", custName);
                    billPartyObj.put("addr1", custAddr1);
                    billPartyObj.put("addr2", custAddr2);
                    billPartyObj.put("city", custCity);
                    billPartyObj.put("state", custState);
                    billPartyObj.put("pin", custPincode);
                    billPartyObj.put("email", custEmail);
                    billPartyObj.put("tin", custTinNo);
                    billPartyObj.put("state_code", custStateCode);
                    billPartyObj.put("phone", custTel);
                    billPartyName.put(billPartyObj);
                } catch (JSONException e1) {
                    if (AppUtils.debugMode) {
                        e1.printStackTrace();
                    }
                    billPartyName = null;
                }
                if (narration != null) {
                    try {
                        narrationItems = new JSONArray();
                        JSONObject narrationObj = new JSONObject();
                        narrationObj.put("narration_text", narration);
                        narrationItems.put(narrationObj);
                    } catch (JSONException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                        narrationItems = null;
                    }
                }
                try {
                    currencySymbols = new JSONArray();
                    JSONObject currencySymbolsObj = new JSONObject();
                    currencySymbolsObj.put("symbol", AppUtils.getCurrencySymbol(this));
                    currencySymbols.put(currencySymbolsObj);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                    currencySymbols = null;
                }
                // Discount details are written only for a positive discount amount, with type,
                // rate and a "pre" position.
                if (discountAmount > 0.0) {
                    try {
                        discountInfo = new JSONArray();
                        JSONObject discountObj = new JSONObject();
                        numberFormat.setGroupingUsed(false);
                        discountObj.put("value", discountAmount);
                        discountObj.put("rate", discountRate);
                        discountObj.put("type", discountType);
                        discountObj.put("position", "pre");
                        numberFormat.setGroupingUsed(true);
                        discountInfo.put(discountObj);
                    } catch (JSONException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                        discountInfo = null;
                    }
                } else {
                    discountInfo = null;
                }
                // Any nonzero round-off is stored as a two-decimal string without grouping.
                if (roundUpAmount != 0.0) {
                    try {
                        roundUpInfo = new JSONArray();
                        JSONObject roundUpObj = new JSONObject();
                        numberFormat.setGroupingUsed(false);
                        roundUpObj.put("rounded_value", numberFormat.format(roundUpAmount));
                        numberFormat.setGroupingUsed(true);
                        roundUpInfo.put(roundUpObj);
                    } catch (JSONException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                        roundUpInfo = null;
                    }
                } else {
                    roundUpInfo = null;
                }

                boolean loadTaxIds = AppUtils.isIndiaRegion(this);

                if (invoiceType == 2) {
                    String[] estimateTitlesArray = getResources().getStringArray(R.array.estimate_titles);
                    int billIndex = preferences.getInt(getString(R.string.pref_estimate_titles), 0);
                    String customBillTitle = preferences.getString(getString(R.string.pref_custom_estimate_title), null);
                    // A non-negative saved index picks a title from the resource array; a negative
                    // one uses the custom title from preferences.
                    String billTitle = (billIndex >= 0) ? estimateTitlesArray[billIndex] : customBillTitle;
                    try {
                        billTitleArray = new JSONArray();
                        JSONObject billObj = new JSONObject();
                        billObj.put("bill_title", billTitle);
                        billObj.put("due_date_text", "Valid till: ");
                        billObj.put("tin_prefix", AppUtils.getTaxIdLabel(this) + ":");
                        billTitleArray.put(billObj);
                    } catch (JSONException e1) {
                        if (AppUtils.debugMode) {
                            e1.printStackTrace();
                        }
                        billTitleArray = null;
                    }
                } else {
                    String[] billTitlesArray = getResources().getStringArray(R.array.invoice_titles);
                    int billIndex = preferences.getInt(getString(R.string.pref_bill_titles), 0);
                    String customBillTitle = preferences.getString(getString(R.string.pref_custom_bill_title), null);
                    String billTitle = (billIndex >= 0) ? billTitlesArray[billIndex] : customBillTitle;
                    try {
                        billTitleArray = new JSONArray();
                        JSONObject billObj = new JSONObject();
                        billObj.put("bill_title", billTitle);
                        billObj.put("tin_prefix", AppUtils.getTaxIdLabel(this) + ":");
                        billTitleArray.put(billObj);
                    } catch (JSONException e1) {
                        if (AppUtils.debugMode) {
                            e1.printStackTrace();
                        }
                        billTitleArray = null;
                    }
                }
                JSONObject chargesObj = additionalCharges;
                JSONObject fieldsInfo = additionalFields;
                int appVersionCode = AppUtils.getVersionCode(this);
                boolean calculateTaxes = preferences.getBoolean(getString(R.string.pref_gst_automatic_enable), true);
                // GST splitting runs only in the India region with automatic GST on and both state
                // codes known; differing codes mark the supply as inter-state.
                if (loadTaxIds && calculateTaxes) {
                    int profileStateCode = profile.getStateCodeNumber();
                    int customerStateCode = customer.getStateCodeNumber();
                    if ((profileStateCode >= 0) && (customerStateCode >= 0)) {
                        boolean isInterStateSupply = (profileStateCode != customerStateCode);
                        // Populate List with items tax - JSONArray
                        ArrayList<JSONArray> taxDetails = new ArrayList<>();
                        for (int i = 0; i < billItems.length(); i++) {
                            try {
                                JSONObject itemDetails = billItems.getJSONObject(i);
                                JSONArray taxInfo = (itemDetails.isNull("tax")) ? null : itemDetails.getJSONArray("tax");
                                if (taxInfo != null) {
                                    taxDetails.add(taxInfo);
                                }
                            } catch (JSONException e) {
                                if (AppUtils.debugMode) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        for (JSONArray itemTaxes : taxDetails) {
                            GstCalculator.splitGst(itemTaxes, isInterStateSupply);
                        }
                        // The item tax arrays, the invoice taxes and the charge tax arrays are the
                        // arrays held inside billItems, taxes and chargesObj, so whatever splitGst
                        // changes in them is what the document below receives.
                        GstCalculator.splitGst(taxes, isInterStateSupply);
                        // If additional charges exist split tax values
                        ArrayList<JSONArray> chargesDetails = new ArrayList<>();
                        if (chargesObj != null) {
                            try {
                                JSONArray chargesItems = chargesObj.getJSONArray("items");
                                for (int j = 0; j < chargesItems.length(); j++) {
                                    JSONObject itemDetails = chargesItems.getJSONObject(j);
                                    JSONArray taxInfo = (itemDetails.isNull("tax")) ? null : itemDetails.getJSONArray("tax");
                                    if (taxInfo != null) {
                                        chargesDetails.add(taxInfo);
                                    }
                                }
                            } catch (JSONException e) {
                                if (AppUtils.debugMode) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        for (JSONArray itemTaxes : chargesDetails) {
                            GstCalculator.splitGst(itemTaxes, isInterStateSupply);
                        }
                    }
                }
                InvoiceDocument invoiceData = new InvoiceDocument(billItems, taxes, narrationItems, billPartyName, currencySymbols,
                        discountInfo, roundUpInfo, billTitleArray,
                        chargesObj, fieldsInfo, null, printMe, appVersionCode, 1, invoiceDateValue);
                ProfileRecord profileDatails = new ProfileRecord(profile.getProfileType(),
                        profile.getProfileName(),
                        profile.getFirmName(),
                        profile.getAddress1(),
                        profile.getAddress2(),
                        profile.getCity(),
                        profile.getState(),
                        profile.getPincode(),
                        profile.getTin(),
                        profile.getStateCode(),
                        profile.getEmail(),
                        profile.getPhone2(),
                        profile.getCustomItems(),
                        profile.getFooter(),
                        profile.getHeader());
                InvoiceFormat formatInfo = new InvoiceFormat(template.getFormatType(), template.getLogoUri(), template.getBgImage(), template.getCustomItems());
                JSONObject profileJson = profileDatails.toJson();
                JSONObject formatJson = formatInfo.toJson();
                String documentType;
                String isBill;
                // Type 3 marks the record with document type "3" and bill flag "1"; every other
                // type uses "0" for both.
                if (invoiceType == 3) {
                    documentType = "3";
                    isBill = "1";
                } else {
                    isBill = "0";
                    documentType = "0";
                }
                // Missing dates are stored as the year-zero string resource; a paid date is
                // converted to GMT like the invoice date.
                String dueDateValue = (dueDate == null) ? getString(R.string.year_zero_string) : dueDate;
                String paidDateValue = (paidDate != null) ? AppUtils.toGmtTimestamp(paidDate) : getString(R.string.year_zero_string);
                return (profileJson != null && formatJson != null) ? new Bill(null, category,
                        AppUtils.toGmtTimestamp(invoiceDateValue), amountText, dueDateValue, billType, invoiceData.toJsonString(), paidDateValue, remarks, "", isBill, "0", "", null,
                        documentType,
                        AppUtils.generateRandomBase32(), AppUtils.getUtcTimestamp(), paymentItems, true, profileJson.toString(), formatJson.toString(), custToken) : null;
            }
            Toast.makeText(this, getString(errResourceId), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Keeps the day and clears the hour, minute and second, e.g. 14:35:20 becomes 00:00:00 on the
     * same day; milliseconds stay, but the date patterns used here do not show them.
     */
    private Date truncateToDay(Date source) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(source);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /**
     * Unchecking each switch runs its listener, which clears discount, taxes, charges and
     * round-off before the new number, date, category, customer panel and totals are drawn.
     */
    private void resetInvoice() {
        cartItems.clear();
        cartAdapter.notifyDataSetChanged();
        customer = findCustomer(null, null);
        payment = null;
        discountSwitch.setChecked(false);
        taxSwitch.setChecked(false);
        chargesSwitch.setChecked(false);
        roundUpSwitch.setChecked(false);
        setReferenceText();
        resetFormFields();
        updateCustomerDetails();
        updateTotals();
        refreshItemNames();
        barcodeInput.setText("");
        customerSearch.requestFocus();
        // initialize the calculator state.
        updateDisplayAmount(1, 0.0);
    }

    /**
     * Maps the stored value from AppUtils.getStoredIntValue: the six listed codes return false,
     * every other value, including unknown ones, returns true.
     */
    private boolean isPaidPlan() {
        int billsAllowed = AppUtils.getStoredIntValue(this);
        switch (billsAllowed) {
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
     * Uses the active network info; no active network counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Stores the built bill after the quota and size checks, then updates sync, numbering and
     * counters and clears the form; any failed check returns early with a toast and leaves the
     * form as it was.
     */
    private void saveInvoice() {
        Bill invoice = buildInvoice();
        // Cleared before any check, so after a failed save a following view or print finds no bill
        // and shows its toast instead of reusing an older one.
        this.currentInvoice = null;
        if (invoice != null) {
            // Check Free Quota.
            if (isPrinterAvailable || draftManager.getRemainingCredits() > 0) {
                if (AppUtils.debugMode) {
                    Log.d("PosInvoicingActivity", invoice.toString());
                }
            } else {
                showCompleteDialog();
                return;
            }
            // Each oversized part of the bill stops the save with its own message.
            BillRepository billStore = BillRepository.getInstance(this);
            // Invalid bill
            if (invoice.isDetailsOversized()) {
                Toast.makeText(this, getString(R.string.error_invalid_bill_to_print), Toast.LENGTH_LONG).show();
                return;
            }
            if (invoice.isProfileDetailOversized()) {
                Toast.makeText(this, getString(R.string.error_invalid_bill_to_print_param), Toast.LENGTH_LONG).show();
                return;
            }
            if (invoice.isFormatDetailOversized()) {
                Toast.makeText(this, getString(R.string.error_invalid_bill_data), Toast.LENGTH_LONG).show();
                return;
            }
            // Payments too large to store
            if (invoice.isPaymentsOversized()) {
                Toast.makeText(this, getString(R.string.error_invalid_bill_date), Toast.LENGTH_LONG).show();
                return;
            }
            // An empty token means the insert failed and nothing else is updated.
            String token = billStore.insertBill(invoice);
            String billNumber;
            if (!token.isEmpty()) {
                this.currentInvoice = invoice;
                // A free credit is used only off the paid plan, matching the credit check above.
                if (!isPaidPlan()) {
                    draftManager.useCredit();
                }
                // A sync task is always queued; the upload service is started only while online,
                // so offline bills stay queued.
                billStore.addSyncTask(token, getString(R.string.sync_task_insert));
                if (isNetworkConnected()) {
                    // Start Data Upload Service
                    Intent uploadIntent = new Intent(this, SyncDataService.class);
                    uploadIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.enqueue(this, uploadIntent);
                }
                // When the summary counts exactly one bill, the first-bill message is shown.
                if (billStore.getAmountSummary(null, 1, 3, null, null, 0).getCount() == 1) {
                    Toast.makeText(this, getString(R.string.msg_first_bill_made), Toast.LENGTH_LONG).show();
                    Toast.makeText(this, getString(R.string.msg_first_bill_made), Toast.LENGTH_LONG).show();
                }
                // The number just used is saved in the preference for its document type;
                // setReferenceText increments it for the next form.
                if (invoiceType == 1) {
                    billNumber = invoice.getBillNumber();
                    String nextInvoice = AppUtils.incrementInvoiceNumber(billNumber);
                    if (!nextInvoice.isEmpty()) {
                        preferences.putString(getString(R.string.pref_invoice_number), billNumber);
                    }
                } else if (invoiceType == 2) {
                    billNumber = invoice.getBillNumber();
                    String nextInvoice = AppUtils.incrementInvoiceNumber(billNumber);
                    if (!nextInvoice.isEmpty()) {
                        preferences.putString(getString(R.string.pref_estimate_number), billNumber);
                    }
                } else if (invoiceType == 3) {
                    billNumber = invoice.getBillNumber();
                    String nextInvoice = AppUtils.incrementInvoiceNumber(billNumber);
                    if (!nextInvoice.isEmpty()) {
                        preferences.putString(getString(R.string.pref_challan_number), billNumber);
                    }
                }
                // Raises the stored item count by one and marks it as not yet updated.
                int itemCount = preferences.getInt(getString(R.string.default_item_count_key), 0);
                preferences.putInt(getString(R.string.default_item_count_key), itemCount + 1);
                preferences.putBoolean(getString(R.string.default_item_count_updated), false);
            } else {
                Toast.makeText(this, getString(R.string.error_invalid_invoice), Toast.LENGTH_LONG).show();
                return;
            }

            String message = getString(R.string.msg_new_bill_created, invoice.getBillNumber());
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            hideKeyboard();
            // The form is reset only after a successful insert.
            resetInvoice();
        } else if (AppUtils.debugMode) {
            Log.d("PosInvoicingActivity", "Error in generating invoice");
        }
    }

    /**
     * Camera is the only permission the scanner needs; both checks and requests below loop over
     * this list.
     */
    private String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    /**
     * Requests only what is missing, with request code 1; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        List<String> permissionsNotGranted = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                permissionsNotGranted.add(permission);
            }
        }
        if (!permissionsNotGranted.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNotGranted.toArray(new String[0]), 1);
        }
    }

    /**
     * True only when every required permission is granted.
     */
    private boolean hasCameraPermission() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks and logs one permission for the given context.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i("PosInvoicingActivity", "Permission granted: " + permission);
            return true;
        }
        Log.i("PosInvoicingActivity", "Permission NOT granted: " + permission);
        return false;
    }

    /**
     * Starts the preview with the current scanner; if the camera fails to open, the scanner is
     * released and cleared so the next toggle creates a new one.
     */
    private void startCameraPreview() {
        if (barcodeScanner != null) {
            try {
                if (cameraPreview == null) {
                    Log.d("PosInvoicingActivity", "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d("PosInvoicingActivity", "resume: graphOverlay is null");
                }
                cameraPreview.start(barcodeScanner, graphicOverlay);
            } catch (IOException e) {
                Log.e("PosInvoicingActivity", "Unable to start camera source.", e);
                barcodeScanner.release();
                barcodeScanner = null;
            }
        }
    }

    /**
     * Hides the soft keyboard for the focused view; with nothing focused it does nothing.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Detaches from the item store, releases the printer, the pending search timer, the tone
     * generator, the calculator and the camera scanner.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        productRepository.removeListener(this);
        draftManager.onResume();
        printerHelper.release();
        searchTimer.cancel();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        releaseScanner();
        if (barcodeScanner != null) {
            barcodeScanner.release();
        }
    }

    /**
     * Stops the camera preview while scanning so the camera is not held in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        draftManager.onDestroy();
        if (scanning) {
            cameraPreview.stop();
        }
    }

    /**
     * Reloads products each time the screen returns, and restarts the preview if scanning was on
     * before pausing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadProducts();
        draftManager.onStop();
        if (scanning) {
            startCameraPreview();
        }
    }

    /**
     * On barcodeOnly devices resets the calculator and shows 0 in state 1.
     */
    private void pauseScanner() {
        if (barcodeOnly) {
            calculator.reset();
            updateDisplayAmount(1, 0.0);
        }
    }

    /**
     * On barcodeOnly devices opens and then closes the calculator.
     */
    private void releaseScanner() {
        if (barcodeOnly) {
            calculator.open();
            calculator.close();
        }
    }

    /**
     * The template value comes from a resource int array indexed by the saved template choice
     * (default 0); the copy count defaults to 1.
     */
    private void printBill() {
        if (currentInvoice != null) {
            int templateValue = getResources().getIntArray(R.array.template_values)[preferences.getInt(getString(R.string.pref_invoice_template), 0)];
            int copyCount = preferences.getInt(getString(R.string.pref_print_copies_key), 1);
            printerHelper.print(currentInvoice, templateValue, copyCount);
        } else {
            Toast.makeText(PosInvoicingActivity.this, "Invalid invoice data to be printed", Toast.LENGTH_SHORT).show();
        }
    }

    /*
        This task performs a search operation for the provided barcode.
        When a match is found, the item is added into the bill cart list and the values are updated.
        Finally the EditText field is cleared and ready for another barcode.
     */
    private class SearchTask extends TimerTask {
        /**
         * The barcode text captured when this task was scheduled.
         */
        String search;

        SearchTask(String search) {
            this.search = search;
        }

        /**
         * The timer thread cannot touch views, so the whole search runs on the UI thread.
         */
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the filter reports a match, the first entry of products is added to the
                    // cart, the field is cleared and focus stays on it for the next scan.
                    if (searchItemAdapter != null && searchItemAdapter.applyFilter(search)) {
                        if (!products.isEmpty()) {
                            LineItem2 item = products.get(0);
                            cartManager.selectItem(item, cartPosition, getSupportFragmentManager());
                            barcodeInput.setText("");
                            barcodeInput.requestFocus();
                            hideKeyboard();
                        }
                    }
                    // Non-empty text shows the clear icon that the touch handler in onCreate
                    // watches; empty text shows the search icon.
                    if (search.length() > 0) {
                        barcodeInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
                    } else {
                        barcodeInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search, 0);
                    }
                }
            });
        }
    }
}
