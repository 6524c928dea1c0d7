/*
 * Keeps the optional parts of a bill being generated and a running grand total: taxes, discount,
 * additional charges, round-off, remarks, payments, the due or bill date, and the SMS and share
 * toggles. The state lives in fields. Most switch listeners and dialog callbacks change one field
 * and then call recalculate, which re-derives the discount text, the charges total, the tax
 * amounts, the grand total, the payment rows, the paid or unpaid status and the shown date, in
 * that order. onCreateView calls loadFromArguments, which either restores a saved InvoiceExtras or
 * starts from preferences; collectExtras writes the fields back for the host. The host drives the
 * fragment through setSubtotal, setParty, updateShareOptions and onPaymentResult. One shared
 * US-locale NumberFormat formats and parses every amount at two decimals; the tax code widens it
 * to three for a while.
 */
package com.lorverex.billsapp.fragments;

import app.util.GstCalculator;
import app.util.AppUtils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.GenerateBillActivity;
import com.lorverex.billsapp.activities.SmsSubscriptionActivity;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Customer;
import app.model.InvoiceExtras;
import app.model.Offer;
import app.model.PaymentLedger;
import app.model.BillSummary;
import app.model.TaxEntry;


import app.storage.PreferenceStore;
import app.storage.SmsPurchaseDao;
import app.storage.TaxInfoManager;

/**
 * Implements the listener interfaces of every dialog it opens, so each dialog reports its result
 * straight back to this fragment. Most of those callbacks end in recalculate.
 */
public class BillExtrasFragment extends Fragment implements
        TaxSelectionFragment.TaxSelectionListener,
        AdditionalChargesFragment.AdditionalChargesListener,
        NoteEditFragment.DoneListener,
        RoundOffFragment.RoundingListener,
        DiscountFragment.OnDiscountChangedListener,
        PaymentDialogFragment.PaymentListener,
        TaxEditFragment.TaxChangeListener
{

    /**
     * Tax entries as JSON objects. sumAmounts reads "type" and "value" from them, and
     * onTaxesSelected reads "real_name" and "percent". The field is null while tax is switched off
     * or was never loaded.
     */
    private JSONArray taxes;
    /**
     * recalculate sets grandTotal to subtotal - discountAmount + additionalChargesTotal + the
     * type-0 tax values + roundUpAmount. discountAmount and discountPercent are kept in step with
     * each other by onDiscountChanged.
     */
    private double grandTotal, subtotal, roundUpAmount, discountAmount, discountPercent = 0;
    /**
     * type 2 swaps the due-date row for a bill-date row, forces paymentType "101" and blocks past
     * dates in the picker. type 3 stops remarks being switched on by default. action 2 makes
     * recalculate date the bill from billDate instead of computeDueDate. discountType 1 means the
     * entry is a percent, and 2 means a flat amount.
     */
    private int type, action, discountType = 1;
    /**
     * paymentType holds the status codes "1", "3" or "101". dueDate and billDate are strings in
     * the AppUtils.formatDate form, and AppUtils.parseDate parses them back.
     */
    private String remarks, extraNote, paymentType, dueDate, billDate;

    private TextView totalText, dueDateText, balanceText, statusText, taxText, remarksText, smsCountText, paidText;
    private Switch taxSwitch, remarksSwitch, smsSwitch, roundUpSwitch, discountSwitch, additionalChargesSwitch, shareSwitch;
    private LinearLayout taxRow, remarksRow, smsRow, paymentRow, dueDateRow, itemsContainer, roundUpRow, discountRow,
            billDateRow, additionalChargesRow, shareRow;
    private TextView roundUpText, discountText, additionalChargesText, billDateText;
    private InvoiceExtras extraContent;
    /**
     * Null while no payment has been recorded. Its getTotal is compared against grandTotal to
     * choose paid or unpaid.
     */
    private PaymentLedger payment = null;
    /**
     * Remembered so that onPaymentResult can forward activity results to the dialog that is
     * showing.
     */
    private PaymentDialogFragment paymentDialog;
    /**
     * Base date for computeDueDate. setParty fills it from the party's bill date, and
     * updatePaymentStatus falls back to it as the paid date when there are no payments.
     */
    private String startDate = null;
    private Offer party;
    /**
     * JSON from AdditionalChargesFragment. Only its "total" key is read here. It is null when the
     * charges are off.
     */
    private JSONObject additionalCharges = null;
    /**
     * Cached copy of additionalCharges' "total", refreshed by updateAdditionalChargesText.
     * computeNetTotal reads it.
     */
    private double additionalChargesTotal = 0D;
    private String currency = null;
    /**
     * Shared by formatting, parsing and percent matching, so any change to its fraction digits
     * must be restored afterwards.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private PreferenceStore prefs;

    /**
     * Sets the shared format to exactly two decimals with HALF_UP. For example, 2.5 shows as
     * "2.50" and 1.236 as "1.24".
     */
    public BillExtrasFragment() {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * The values travel as fragment arguments so that onCreate can read them back when the system
     * recreates the fragment.
     */
    public static BillExtrasFragment newInstance(int type, int action, InvoiceExtras extras) {
        Bundle bundle = new Bundle();
        BillExtrasFragment edf = new BillExtrasFragment();
        bundle.putInt("action", action);
        bundle.putInt("type", type);
        bundle.putSerializable("extra_content", extras);
        edf.setArguments(bundle);
        return edf;
    }

    /**
     * Inflates one payment_item row for each payment entry that refreshPaymentRows passes in.
     * Tapping a row opens the payment dialog at that index, and its delete button removes that
     * index and recalculates. An entry that fails to parse is skipped without a message.
     */
    private void addTaxDetail(JSONArray taxArray) {

        for (int i = 0; i < taxArray.length(); i++) {

            try {
                JSONObject item = taxArray.getJSONObject(i);

                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.payment_item, null);

                TextView tvField = (TextView) view.findViewById(R.id.text);
                ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);

                // A JSON null "type" shows as an empty label instead of the text "null".
                String typeStr = item.isNull("type") ? null : item.getString("type");
                double amount = item.getDouble("amount");

                // INVISIBLE rather than GONE keeps the row width, so rows with and without the
                // button stay aligned.
                if (amount <= 0) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }

                String cur = currency == null ? "" : currency;
                tvField.setText(getString(R.string.payment_item_format, cur, numberFormat.format(amount), (typeStr == null ? "" : typeStr)));

                // The loop index is captured per row. It indexes the ledger, so it stays correct
                // only because the rows are rebuilt in ledger order after every change.
                final int ub = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPaymentDialog(ub);
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // recalculate clears and rebuilds all rows, so the remaining rows get
                        // fresh indices after a removal.
                        payment.removeItem(ub);
                        recalculate();
                    }
                });

                itemsContainer.addView(view);
            } catch (JSONException e) {}
        }
    }

    /**
     * Appends the "+" tile as the last child. Tapping it calls showPaymentDialog(-1), which the
     * payment dialog receives as the position for a new payment. The margins are raw pixels; only
     * the width comes from a dimension resource.
     */
    private void addAddButton() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = getResources().getDimensionPixelSize(R.dimen.payment_item_size);
        params.setMargins(10, 20, 10, 20);

        TextView textView = new TextView(getContext());
        textView.setLayoutParams(params);
        textView.setBackgroundResource(R.drawable.rounded_borders);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(26);
        textView.setText("+");

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentDialog(-1);
            }
        });

        itemsContainer.addView(textView);
    }

    /**
     * Rebuilds the payment strip from scratch: the existing rows, then the "+" tile. The ledger is
     * serialised and re-parsed to reach its "paymentitems" array. With no ledger, only the tile is
     * shown and the paid and balance texts keep their previous values.
     */
    private void refreshPaymentRows() {

        itemsContainer.removeAllViews();
        if (payment != null) {

            try {
                String json = payment.toJson();
                double paid = payment.getTotal();

                paidText.setText(getString(R.string.recd_fmt, (currency == null ? "" : currency), numberFormat.format(paid)));
                // Balance is the current grand total minus the paid total. For example, 100.00 -
                // 40.00 shows 60.00. This is why recalculate sets grandTotal before calling this
                // method.
                balanceText.setText(getString(R.string.balance_fmt, (currency == null ? "" : currency), numberFormat.format(grandTotal - paid)));

                JSONObject object = new JSONObject(json);
                JSONArray paymentitems = object.getJSONArray("paymentitems");

                addTaxDetail(paymentitems);
            } catch (JSONException e) {
                Toast.makeText(getContext(), getString(R.string.err_p_item), Toast.LENGTH_LONG).show();
            }
        }

        addAddButton();
    }

    /**
     * Collects the tax entries marked selected in TaxInfoManager and has GstCalculator fill their
     * values from the undiscounted subtotal. updateTaxSummary later recomputes them on the
     * discounted base.
     */
    private JSONArray buildTaxArray() {
        JSONArray array = new JSONArray();
        ArrayList<TaxEntry> tax_items = TaxInfoManager.getInstance(getContext()).getTaxes();
        for (TaxEntry ti : tax_items) {
            if (ti.isSelected()) {
                array.put(ti.toJsonSelection());
            }
        }
        //pre-process
        new GstCalculator().computeTaxValues(subtotal, array);
        return array;
    }

    /**
     * Pre-tax total. For example, a subtotal of 200 minus a discount of 20 plus charges of 15
     * gives 195.
     */
    private double computeNetTotal() {
        return subtotal - discountAmount + additionalChargesTotal;
    }

    /**
     * Adds up the parsed "value" of the tax entries. Type-0 entries always count, and entries of
     * other types count only when the flag is true. For example, a type-0 entry of "5.00" and a
     * type-1 entry of "2.50" give 5.0 with false and 7.5 with true. The first bad entry stops the
     * loop and the partial sum is returned.
     */
    private double sumAmounts(boolean nine_news) {

        // The shared format is widened to three decimals here and reset to two on every exit path,
        // so a caller's own width setting does not survive this call.
        numberFormat.setMaximumFractionDigits(3);
        double total = 0;
        if (taxes != null && taxes.length() > 0) {
            try {

                for (int i = 0; i < taxes.length(); i++) {

                    JSONObject jsonObject = taxes.getJSONObject(i);
                    Number amt;
                    if (jsonObject.getInt("type") == 0) {
                        amt = numberFormat.parse(jsonObject.getString("value"));
                    } else if (nine_news) {
                        amt = numberFormat.parse(jsonObject.getString("value"));
                    } else {
                        continue;
                    }

                    total = total + amt.doubleValue();
                }

            } catch (JSONException | ParseException e) {
                if(AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        numberFormat.setMaximumFractionDigits(2);
        return total;
    }

    /**
     * Returns null when the string is not valid JSON, and the rest of the fragment treats null as
     * "no payments".
     */
    private PaymentLedger parsePaymentInfo(String payments) {
        PaymentLedger paymentInfo = null;
        try {
            JSONObject object = new JSONObject(payments);
            paymentInfo = new PaymentLedger(object);
        } catch (JSONException e) {
            if(AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return paymentInfo;
    }

    /**
     * Keeps additionalChargesTotal in step with additionalCharges before computeNetTotal reads it.
     * A missing "total" key leaves the previous total in place. Null charges reset the total to 0.
     */
    private void updateAdditionalChargesText() {
        String amtStr;
        TextView textView = additionalChargesText;
        if (additionalCharges != null) {
            try {
                additionalChargesTotal = additionalCharges.getDouble("total");
            } catch (JSONException e) {
                if(AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
            amtStr = getString(R.string.selected_fmt, numberFormat.format(additionalChargesTotal));
        } else {
            additionalChargesTotal = 0;
            amtStr = getString(R.string.no_extra_charges);
        }
        textView.setText(amtStr);
    }

    private void setStartDate(String date) {
        startDate = date;
    }

    /**
     * Fills a default paymentType only when none is set: "101" for type 2 and "1" otherwise. It
     * also shows the date row that fits the type.
     */
    private void updateRoundUpRows() {

        roundUpText.setText(numberFormat.format(roundUpAmount));
        if (type == 2) {

            paymentType = paymentType == null ? "101" : paymentType;
            dueDateRow.setVisibility(View.GONE);
            billDateRow.setVisibility(View.VISIBLE);
        } else {
            paymentType = paymentType == null ? "1" : paymentType;
            dueDateRow.setVisibility(View.VISIBLE);
            billDateRow.setVisibility(View.GONE);
        }
    }

    /**
     * Percent discounts show with a suffix, for example 12.5 as "12.50%". Flat discounts show the
     * amount alone.
     */
    private void updateDiscountText() {
        TextView dtText = discountText;
        if (discountType == 1) {
            dtText.setText(numberFormat.format(discountPercent) + "%");
        } else {
            dtText.setText(numberFormat.format(discountAmount));
        }
    }

    /**
     * Used both by recalculate and by the date picker. The chosen day always becomes billDate.
     * Outside type 2, the status text compares the paid total with the grand total: unpaid shows
     * the chosen date, and paid shows dueDate, the last payment's date.
     */
    private void applyPickedDate(Calendar calendar) {

        Date date = calendar.getTime();
        String strDate = AppUtils.formatDate(date);
        billDate = strDate;

        if (type == 2) {
            billDateText.setText(getString(R.string.quote_date_fmt, AppUtils.formatDateWithPattern(strDate, "dd MMM yyyy")));
        } else {

            double paidAmount = payment != null ? payment.getTotal() : 0;
            if (paidAmount < grandTotal) {
                statusText.setText(getString(R.string.status_unpaid));
                dueDateText.setText(AppUtils.formatDateWithPattern(billDate, "dd MMM yyyy"));
            } else {
                statusText.setText(getString(R.string.status_paid));
                dueDateText.setText(AppUtils.formatDateWithPattern(dueDate, "dd MMM yyyy"));
            }
        }
    }

    /**
     * Restores a saved bill when extraContent exists, and otherwise sets up a new one from
     * preferences. onCreateView attaches the switch listeners only after this call, so the
     * setChecked calls here change the switches without running their listeners or recalculate.
     * grandTotal stays 0 until something calls recalculate, such as setSubtotal.
     */
    private void loadFromArguments() {

        if (extraContent != null) {

            currency = extraContent.getCurrencySymbol();
            subtotal = extraContent.getTotalAmount();

            String ac_string = extraContent.getAdditionalCharges();
            // Invalid charges JSON leaves additionalCharges null and its switch off.
            if (ac_string != null) {
                try {
                    additionalCharges = new JSONObject(ac_string);
                    additionalChargesSwitch.setChecked(true);
                } catch (JSONException e) {
                    if(AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }

            taxes = extraContent.getTaxEntries();
            if (taxes != null) {
                // Only type-0 entries are counted here. A saved list with no type-0 value above
                // zero therefore shows "no tax" and leaves the tax switch off.
                double taxTotal = sumAmounts(false);
                if (taxTotal > 0) {

                    if(!taxSwitch.isChecked()) {
                        taxSwitch.setChecked(true);
                    }

                    taxText.setText(getString(R.string.include_tax_fmt, numberFormat.format(taxTotal)));
                } else {
                    taxSwitch.setChecked(false);
                    taxText.setText(getString(R.string.no_tax_selected));
                }
            } else {
                taxSwitch.setChecked(false);
                taxText.setText(getString(R.string.no_tax_selected));
            }

            remarks = extraContent.getRemarks();
            if (remarks != null) {

                remarksText.setText(remarks);
                if(!remarksSwitch.isChecked()) {
                    remarksSwitch.setChecked(true);
                }

            } else {
                remarks = null;
                remarksText.setText(getString(R.string.click_to_enable_remarks));
            }

            paymentType = extraContent.getStatus();
            // collectExtras stores dueDate (the last payment's date) as the paid date and billDate
            // as the due date; they are read back from the same slots.
            dueDate = extraContent.getPaidText();
            billDate = extraContent.getDueText();

            discountAmount = extraContent.getDiscountValue();
            discountType = extraContent.getDiscountType();
            discountPercent = extraContent.getDiscountRate();

            // A discount is restored only when its amount is positive. Otherwise it is reset to a
            // zero percent discount, so a stale percent with no amount is not carried over.
            if (discountAmount > 0) {
                if(!discountSwitch.isChecked()) {
                    discountSwitch.setChecked(true);
                }
            } else {
                discountType = 1;
                discountAmount = discountPercent = 0;
            }

            try {
                // The rounded value was written by collectExtras with the same US format, so it
                // parses back without a locale mismatch. A parse failure leaves roundUpAmount
                // unchanged.
                roundUpAmount = numberFormat.parse(extraContent.getRoundedValue()).doubleValue();
                if (roundUpAmount != 0.0d) {
                    roundUpText.setText(numberFormat.format(roundUpAmount));
                    if(!roundUpSwitch.isChecked()) {
                        roundUpSwitch.setChecked(true);
                    }
                } else {
                    roundUpAmount = 0d;
                    roundUpText.setText(numberFormat.format(0d));
                }
            } catch (ParseException e) {
                if(AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }

            if (extraContent.getPayments() != null) {
                String str_pymnts = extraContent.getPayments();
                // An unparsable payments string gives a null ledger, the same as having no
                // payments.
                payment = parsePaymentInfo(str_pymnts);
            } else {
                payment = null;
            }

            if (type == 2) {
                dueDateRow.setVisibility(View.GONE);
                billDateRow.setVisibility(View.VISIBLE);
            } else {
                dueDateRow.setVisibility(View.VISIBLE);
                billDateRow.setVisibility(View.GONE);
            }

        } else {

            // New bill: the currency comes from app settings, and remarks start on when the stored
            // remarks preference is on, except for type 3.
            currency = AppUtils.getCurrencySymbol(getContext());
            if(prefs.getBoolean(getString(R.string.enable_rmrk_key), false) && type != 3) {
                remarksSwitch.setChecked(true);
            } else {
                remarksSwitch.setChecked(false);
            }

            if (paymentType != null) {
                if (paymentType.equals("3")) {
                    dueDateText.setText(AppUtils.formatDateWithPattern(dueDate, "dd MMM yyyy"));
                } else {
                    dueDateText.setText(AppUtils.formatDateWithPattern(billDate, "dd MMM yyyy"));
                }
            }

            // Tax entries are preloaded only when the tax preference is on. Otherwise taxes stays
            // null and no tax is added.
            if(prefs.getBoolean(getString(R.string.enable_tax_key), false)) {
                taxes = buildTaxArray();
            }

            //basic configuration
            updateDiscountText();
            updateAdditionalChargesText();
            updateTaxSummary();
            updateRemarksText();
            updateRoundUpRows();
        }
    }

    /**
     * Type 2 is always "101". Otherwise the status is "3" (paid) when the paid total reaches the
     * grand total, and "1" otherwise. When it turns paid, an unset dueDate or one equal to the
     * not_set text is filled from the last payment's date, or from startDate when there is no
     * ledger.
     */
    private void updatePaymentStatus() {

        if (type == 2) {
            paymentType = "101";
        } else {

            // paid ("3") when the payments cover the grand total, otherwise unpaid ("1")
            double due = grandTotal, paidAmount = 0;

            if (payment != null) {
                paidAmount = payment.getTotal();
                try {
                    // Both sides are rounded to two decimals through the shared format before
                    // comparing. A due of 100.004 and a payment of 100.00 both become 100.00, so
                    // the bill counts as paid instead of unpaid by a fraction.
                    due = numberFormat.parse(numberFormat.format(due)).doubleValue();
                    paidAmount = numberFormat.parse(numberFormat.format(paidAmount)).doubleValue();
                } catch (ParseException e) {}
            }
            // With no ledger, paidAmount stays 0, so a grand total of 0 or less also counts as
            // paid.
            if (Double.compare(paidAmount, due) >= 0) {
                paymentType = "3";
                if (dueDate == null || dueDate.equals(getString(R.string.not_set))) {
                    dueDate = payment != null ? payment.getFormattedLastDate() : startDate;
                }
            } else {
                paymentType = "1";
            }
        }
    }

    /**
     * The remarks text comes from the stored noted-remarks preference rather than from a field.
     * This is how text saved by NoteEditFragment reaches this fragment, and onDone reads the same
     * key.
     */
    private void updateRemarksText() {

        if(remarksSwitch.isChecked()) {
            remarks = prefs.getString(getString(R.string.noted_remarks_key), "");
            remarksText.setText(remarks);
        } else {
            remarks = null;
            remarksText.setText(getString(R.string.click_to_enable_remarks));
        }
    }

    /**
     * Missing arguments default type and action to 1. prefs is obtained here because onCreateView
     * and loadFromArguments use it straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type", 1);
            action = bundle.getInt("action", 1);
            extraContent = (InvoiceExtras) bundle.getSerializable("extra_content");
        }

        prefs = PreferenceStore.getInstance(getContext());
    }

    /**
     * Recomputes the tax values on the discounted subtotal; additional charges are not part of
     * that base. The shown tax sums entries of every type at three decimals, for example 7.125,
     * while recalculate adds only the type-0 entries to the grand total. When the preference is
     * on, this also forces the switch on.
     */
    private void updateTaxSummary() {

        double base_amount = subtotal - discountAmount, sumVat;
        if(prefs.getBoolean(getString(R.string.enable_tax_key), false) || taxSwitch.isChecked()) {
            new GstCalculator().computeTaxValues(base_amount, taxes);
            sumVat = sumAmounts(true);
            taxSwitch.setChecked(true);
            numberFormat.setMaximumFractionDigits(3);
            taxText.setText(getString(R.string.include_tax_fmt, numberFormat.format(sumVat)));
            numberFormat.setMaximumFractionDigits(2);
        } else {
            taxText.setText(getString(R.string.no_tax_selected));
        }
    }

    /**
     * Enables sharing only for a customer with a non-empty email, and then restores the share
     * preference, which defaults to true. SMS is enabled only for a non-empty phone number. A
     * disabled switch keeps its checked state.
     */
    public void updateShareOptions(Customer customer) {

        boolean has_em = false, has_phn = false;

        if (customer != null) {

            String email = customer.getEmail();
            String telep = customer.getTelephone();

            has_em = email != null && !email.isEmpty();
            has_phn = telep != null && !telep.isEmpty();
        }

        if (has_em) {
            boolean share = prefs.getBoolean(getString(R.string.enable_share_pdf_key), true);
            shareSwitch.setChecked(share);
            shareSwitch.setEnabled(true);
        } else {
            shareSwitch.setEnabled(false);
        }

        if (has_phn) {
            smsSwitch.setEnabled(true);
        } else {
            smsSwitch.setEnabled(false);
        }
    }

    /**
     * Writes every field into the existing InvoiceExtras, or into a new one. The round-off becomes
     * a two-decimal string, and the payments and charges become JSON strings. grandTotal is
     * whatever the last recalculate produced, so call this after the inputs have settled.
     */
    public InvoiceExtras collectExtras() {
        if (extraContent != null) {
            extraContent.update(taxes, remarks, extraNote, paymentType, dueDate, billDate, discountAmount, discountType, discountPercent, numberFormat.format(roundUpAmount), grandTotal, payment != null ? payment.toJson() : null, additionalCharges == null ? null : additionalCharges.toString(), currency);
        } else {
            extraContent = new InvoiceExtras(taxes, remarks, extraNote, paymentType, dueDate, billDate, discountAmount, discountType, discountPercent, numberFormat.format(roundUpAmount), grandTotal, payment != null ? payment.toJson() : null, additionalCharges == null ? null : additionalCharges.toString(), currency);
        }

        return extraContent;
    }

    /**
     * The order matters. updateAdditionalChargesText must refresh the charges total before
     * computeNetTotal, and updateTaxSummary must refresh the tax values before they are summed.
     * grandTotal must be set before refreshPaymentRows shows the balance and before
     * updatePaymentStatus compares against it. For example, a subtotal of 200, discount 20,
     * charges 15, type-0 tax 9 and round-off 0.5 give 204.50.
     */
    private void recalculate() {

        double finalAmount, taxAmount = 0;
        updateDiscountText();
        updateAdditionalChargesText();
        updateTaxSummary();
        taxAmount = sumAmounts(false);

        finalAmount = computeNetTotal() + taxAmount + roundUpAmount;
        grandTotal = finalAmount;

        totalText.setText(getString(R.string.total_fmt, (currency == null ? "" : currency), numberFormat.format(finalAmount)));

        refreshPaymentRows();
        updatePaymentStatus();

        Calendar cal;
        // With action 2 the existing billDate is kept, or today is used when it is null. Otherwise
        // the date is recomputed from the frequency setting. Either way, applyPickedDate then
        // stores it back into billDate.
        if (action == 2) {
            if (billDate == null) {
                cal = Calendar.getInstance();
            } else {
                cal = Calendar.getInstance();
                cal.setTime(AppUtils.parseDate(billDate));
            }
        } else {
            cal = computeDueDate();
        }
        applyPickedDate(cal);
    }

    /**
     * Starts from startDate, or from today. Frequency setting 1 adds the stored number of days
     * when it is positive; for example, a start on day 1 with 15 stored days gives day 16. Setting
     * 3 moves to the last day of that month, so day 10 of a 30-day month becomes day 30. An unset
     * setting falls through to billDate.
     */
    private Calendar computeDueDate() {
        Calendar cal;
        if (startDate != null) {
            Date dueDate = AppUtils.parseDate(startDate);
            cal = Calendar.getInstance();
            cal.setTime(dueDate);
        } else {
            cal = Calendar.getInstance();
        }
        int timeSpan = prefs.getInt(getString(R.string.frequency_key), -1);
        if (timeSpan == 1) {
            int dstDays = prefs.getInt(getString(R.string.freq_value_key), -1);
            if (dstDays > 0) {
                cal.add(Calendar.DATE, dstDays);
            }
        } else if (timeSpan == 2) {
            cal.add(Calendar.DATE, cal.getFirstDayOfWeek() + 7);
        } else if (timeSpan == 3) {
            int date = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, date);
        } else {
            // fall back to the stored bill date, if any
            if (billDate != null) {
                cal.setTime(AppUtils.parseDate(billDate));
            }
        }
        return cal;
    }

    /**
     * pos -1 asks the dialog for a new payment, and any other value edits that ledger index. The
     * dialog receives the current ledger JSON, the grand total and the party's contact details,
     * and replies through onPaymentSaved or onPaymentUpdated.
     */
    private void showPaymentDialog(int pos) {

        FragmentManager fm = getFragmentManager();
        String param = payment != null ? payment.toJson() : null;

        String phone = null, email = null, billNumber = null, category = null;
        if (party != null) {
            billNumber = party.getBillNumber();
            category = party.getCategory();
            Customer recipient = party.getRecipient();
            if (recipient != null) {
                phone = recipient.getTelephone();
                email = recipient.getEmail();
            }
        }

        paymentDialog = new PaymentDialogFragment();
        paymentDialog.setPaymentData(pos, grandTotal, param, this, true, phone, email, billNumber, category);
        paymentDialog.show(fm, "payments");
    }

    /**
     * Binds the views, restores the state, and only then attaches the listeners, so the restoring
     * setChecked calls do not trigger dialogs or recalculation. The listeners check isResumed
     * before opening a dialog, so a switch changed in code before the fragment is resumed
     * recalculates without popping a dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_bill_extras, container, false);

        taxText = (TextView) view.findViewById(R.id.tax_field);
        taxSwitch = (Switch) view.findViewById(R.id.enable_tax);
        remarksSwitch = (Switch) view.findViewById(R.id.enable_remarks);
        smsSwitch = (Switch) view.findViewById(R.id.enable_sms);
        shareSwitch = (Switch) view.findViewById(R.id.enable_share_pdf);
        roundUpSwitch = (Switch) view.findViewById(R.id.enable_roundup);
        discountSwitch = (Switch) view.findViewById(R.id.enable_discount);
        statusText = (TextView) view.findViewById(R.id.due_date_text);
        dueDateText = (TextView) view.findViewById(R.id.due_date_field);
        totalText = (TextView) view.findViewById(R.id.income_value);
        roundUpText = (TextView) view.findViewById(R.id.round_off_value);
        discountText = (TextView) view.findViewById(R.id.discount_value);
        smsCountText = (TextView) view.findViewById(R.id.sms_status_text);
        remarksText = (TextView) view.findViewById(R.id.remarks_field);
        balanceText = (TextView) view.findViewById(R.id.balance_field);
        paidText = (TextView) view.findViewById(R.id.paid_field);
        additionalChargesSwitch = (Switch) view.findViewById(R.id.enable_additional_charges);
        additionalChargesText = (TextView) view.findViewById(R.id.additional_charges_value);
        additionalChargesRow = (LinearLayout) view.findViewById(R.id.list_item_addl_charges);
        remarksRow = (LinearLayout) view.findViewById(R.id.list_item_remarks);
        taxRow = (LinearLayout) view.findViewById(R.id.list_item_tax);
        smsRow = (LinearLayout) view.findViewById(R.id.list_item_sms);
        shareRow = (LinearLayout) view.findViewById(R.id.list_item_share);
        roundUpRow = (LinearLayout) view.findViewById(R.id.list_item_round_off);
        discountRow = (LinearLayout) view.findViewById(R.id.list_item_discount);
        dueDateRow = (LinearLayout) view.findViewById(R.id.list_item_due_date);
        billDateRow = (LinearLayout) view.findViewById(R.id.list_item_bill_date);
        billDateText = (TextView) view.findViewById(R.id.bill_date_value);
        paymentRow = (LinearLayout) view.findViewById(R.id.list_item_payment);
        itemsContainer = (LinearLayout) view.findViewById(R.id.payment_items_layout);

        loadFromArguments();

        if (AppUtils.isPrinterSupportEnabled(getContext())) {
            smsRow.setVisibility(View.VISIBLE);
        } else {
            smsRow.setVisibility(View.GONE);
        }

        taxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tax choice is saved as a preference, so it carries over to the next bill.
                // Unchecking drops taxes, so sumAmounts then returns 0.
                prefs.putBoolean(getString(R.string.enable_tax_key), isChecked);
                if(isChecked) {
                    if(isResumed()) {
                        showTaxDialog();
                    }
                } else {
                    //reset
                    taxes = null;
                }
                // Recalculates at once with the current taxes. onTaxesSelected recalculates again
                // when the dialog returns.
                recalculate();
            }
        });
        taxRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(taxSwitch.isChecked()) {
                    showTaxDialog();
                }
            }
        });

        remarksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved so that onDone and the next new bill see the same remarks setting.
                prefs.putBoolean(getString(R.string.enable_rmrk_key), isChecked);
                if(isChecked) {
                    updateRemarksText();
                    if(isResumed()) {
                        showRemarksDialog();
                    }
                } else {
                    remarks = null;
                    remarksText.setText(getString(R.string.click_to_enable_remarks));
                }
            }
        });

        remarksRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(remarksSwitch.isChecked()) {
                    showRemarksDialog();
                }
            }
        });

        smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only status 9001 counts as having no plan. In that case the switch is turned
                // back off and the subscription screen opens. That setChecked(false) re-enters
                // this listener with false, which stores false and refreshes the count, so the
                // return here skips a duplicate refresh.
                int sub_type = AppUtils.getSmsSubscriptionStatus(getContext());
                boolean hasPlan = sub_type != 9001;
                app.db.PreferenceStore ss = app.db.PreferenceStore.getInstance(getContext());

                if(isChecked) {
                    if (hasPlan) {
                        ss.putBoolean(getString(R.string.enable_sms_key), true);
                    } else {
                        smsSwitch.setChecked(false);
                        Intent intent = new Intent(getContext(), SmsSubscriptionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        return;
                    }
                } else {
                    ss.putBoolean(getString(R.string.enable_sms_key), false);
                }

                updateSmsCount();
            }
        });

        roundUpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking waits for onRounding to supply an amount. Unchecking zeroes the
                // round-off before recalculating, so it drops out of the total.
                if (isChecked) {
                    if(isResumed()) {
                        showRoundUpDialog();
                    }
                } else {
                    //clear value of rounded
                    roundUpAmount = 0D;
                    roundUpText.setText(numberFormat.format(roundUpAmount));
                }
                recalculate();
            }
        });
        roundUpRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roundUpSwitch.isChecked()) {
                    showRoundUpDialog();
                }
            }
        });

        discountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking resets to a zero percent discount, the same neutral state
                // loadFromArguments uses.
                if (isChecked) {
                    if(isResumed()) {
                        showDiscountDialog();
                    }
                } else {
                    //clear
                    discountAmount = discountPercent = 0;
                    discountType = 1;
                }
                recalculate();
            }
        });
        discountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (discountSwitch.isChecked()) {
                    showDiscountDialog();
                }
            }
        });

        additionalChargesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking only nulls the JSON. updateAdditionalChargesText, inside recalculate,
                // then resets the cached total to 0.
                if (isChecked) {
                    if(isResumed()) {
                        showAdditionalChargesDialog();
                    }
                } else {
                    //clear
                    additionalCharges = null;
                }
                recalculate();
            }
        });
        additionalChargesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (additionalChargesSwitch.isChecked()) {
                    showAdditionalChargesDialog();
                }
            }
        });

        shareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean(getString(R.string.enable_share_pdf_key), isChecked);
            }
        });
        shareRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share switch is disabled when the customer has no email, so tapping the row
                // explains why instead of doing nothing.
                if(!shareSwitch.isEnabled()) {
                    Toast.makeText(getContext(), getString(R.string.enable_share_option), Toast.LENGTH_LONG).show();
                }
            }
        });

        smsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!smsSwitch.isEnabled()) {
                    Toast.makeText(getContext(), getString(R.string.enable_sms_option), Toast.LENGTH_LONG).show();
                }
            }
        });

        dueDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date computed from the frequency setting, not on the
                // date currently shown.
                showDatePicker(computeDueDate());
            }
        });

        billDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(Calendar.getInstance());
            }
        });

        return view;
    }

    /**
     * Passes the percent for percent discounts and the flat amount otherwise, matching how
     * onDiscountChanged reads the entry back.
     */
    private synchronized void showDiscountDialog() {
        FragmentManager fm = getFragmentManager();
        DiscountFragment.newInstance(discountType, (discountType == 1 ? discountPercent : discountAmount), this).show(fm, "discount");
    }

    private synchronized void showAdditionalChargesDialog() {
        FragmentManager fm = getFragmentManager();
        AdditionalChargesFragment.newInstance(additionalCharges, this).show(fm, "additional_charges");
    }

    /**
     * The grand total passed here already includes the current round-off amount.
     */
    private synchronized void showRoundUpDialog() {
        FragmentManager fm = getFragmentManager();
        RoundOffFragment roundOffFragment = RoundOffFragment.newInstance(grandTotal, roundUpAmount, this);
        roundOffFragment.show(fm, "roundup");
    }

    /**
     * Unlike the other dialogs, this one uses the child fragment manager. It reports back through
     * onDone.
     */
    private synchronized void showRemarksDialog() {
        FragmentManager fm = getChildFragmentManager();
        NoteEditFragment.newInstance(this).show(fm, "remarks");
    }

    /**
     * The dialog is seeded with a fresh JSON list of the entries TaxInfoManager has marked
     * selected, not with the taxes field. Its answer arrives in onTaxesSelected.
     */
    private synchronized void showTaxDialog() {
        ArrayList<TaxEntry> tax_items = TaxInfoManager.getInstance(getContext()).getTaxes();
        JSONArray copy_arr = new JSONArray();
        for (TaxEntry ti : tax_items) {
            if (ti.isSelected()) {
                copy_arr.put(ti.toJsonSelection());
            }
        }

        TaxSelectionFragment selectionFragment = TaxSelectionFragment.newInstance(copy_arr, true, this);
        selectionFragment.show(getFragmentManager(), "tax_pager");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the SMS state each time the fragment resumes, for example after coming back
        // from the subscription screen.
        updateSmsCount();
    }

    /**
     * Called after the remarks editor closes. A disabled preference or empty stored text turns the
     * switch off, and its listener clears the remarks. Otherwise the switch is turned on, or, when
     * it is already on, only the text is refreshed from the preference.
     */
    @Override
    public void onDone() {

        boolean enabled = prefs.getBoolean(getString(R.string.enable_rmrk_key), false);
        String remarksStr = prefs.getString(getString(R.string.noted_remarks_key), "");
        if (!enabled || remarksStr.isEmpty()) {

            remarksSwitch.setChecked(false);
        } else {
            if(!remarksSwitch.isChecked()) {
                remarksSwitch.setChecked(true);
            } else {
                updateRemarksText();
            }
        }
    }

    /**
     * Checks the switch only when the feature is enabled and the status is 9002. The credit text
     * is built from two counts summed over the active purchases. Calling setChecked here fires the
     * SMS switch listener.
     */
    private void updateSmsCount() {

        int planType = AppUtils.getSmsSubscriptionStatus(getContext());
        boolean enabled = AppUtils.isPrintEnabled(getContext());

        smsSwitch.setChecked(enabled && (planType == 9002));
        if(enabled) {
            if (planType == 9001) {
                smsCountText.setText(getString(R.string.no_sms_plan));
            } else {

                int sent = 0, paid = 0;
                ArrayList<BillSummary> purchases = SmsPurchaseDao.getInstance(getContext()).getActivePurchases();
                for (BillSummary b : purchases) {
                    sent = sent + b.getPaidCount();
                    paid = paid + b.getTotalCount();
                }

                int bal = (sent - paid);
                smsCountText.setText(getString(R.string.sms_credit_fmt, bal, sent));
            }
        } else {
            smsCountText.setText(getString(R.string.disabled));
        }
    }

    /**
     * Code 1 accepts the charges JSON. Any other code clears the charges and unchecks the switch,
     * whose listener also recalculates before this method recalculates again.
     */
    @Override
    public void onResult(int i, JSONObject jsonObject) {
        if (i == 1) {
            additionalCharges = jsonObject;
        } else {
            additionalCharges = null;
            additionalChargesSwitch.setChecked(false);
        }
        recalculate();
    }

    public void setParty(Offer party) {
        this.party = party;
        if (party != null) {
            // The start date comes from the party's bill date. A null party leaves the previous start
            // date.
            setStartDate(party.getBillDate());
        }
    }

    /**
     * Code 0 stores the amount and unchecks the switch. The uncheck listener zeroes the amount
     * only if the switch was on, because the listener fires only on a change. Code 1 applies the
     * amount. Any other code returns without recalculating.
     */
    @Override
    public void onRounding(int rsf, double round_off) {

        switch (rsf) {
            case 0 : {
                roundUpAmount = round_off;
                roundUpSwitch.setChecked(false);
                break;
            }
            case 1 : {
                roundUpAmount = round_off;
                roundUpText.setText(numberFormat.format(round_off));
                break;
            }
            default:
                return;
        }
        recalculate();
    }

    /**
     * Action 1 applies a discount and derives its counterpart. For example, with a subtotal of
     * 200, type 1 at 10 gives an amount of 20, and type 2 at 30 gives 15 percent. A zero subtotal
     * sets the percent to 0 to avoid dividing by zero. Action 0 stores the entry and unchecks the
     * switch, whose listener resets the discount when the switch was on.
     */
    @Override
    public void onDiscountChanged(int action, int type, double entry, int item_id) {
        switch (action) {
            case 1: {

                discountType = type;
                if (type == 1) {
                    discountPercent = entry;
                    discountAmount = (subtotal * discountPercent / 100);
                } else if (type == 2) {
                    discountAmount = entry; //flat value
                    if (subtotal > 0) {
                        discountPercent = (discountAmount * 100) / subtotal;
                    } else {
                        discountPercent = 0;
                    }
                }

                break;
            }
            case 0: {
                discountType = type;
                discountAmount = discountPercent = entry;
                discountSwitch.setChecked(false);
                break;
            }
        }
        recalculate();
    }

    /**
     * Any result other than 1 unchecks the switch, whose listener drops taxes. Otherwise the
     * chosen array replaces taxes and is recalculated. Then every stored TaxEntry is re-marked, so
     * the next showTaxDialog starts from this choice.
     */
    @Override
    public void onTaxesSelected(int result, JSONArray array, int def) {

        if (result != 1) {
            taxSwitch.setChecked(false);
        } else {
            taxes = array;
            recalculate();
            TaxInfoManager taxInfo = TaxInfoManager.getInstance(getContext());
            ArrayList<TaxEntry> tax_items = taxInfo.getTaxes();
            boolean match;
            // a stored tax stays selected only when the chosen list has it with the same name and percent
            for (TaxEntry ti : tax_items) {
                match = false;
                String tax_name = ti.getName();
                String tax_perc = ti.getPercentText();
                if(taxes != null && taxes.length() > 0) {
                    for (int i = 0; i < taxes.length(); i++) {
                        try {
                            JSONObject obj = taxes.getJSONObject(i);
                            String real_name = obj.isNull("real_name") ? null : obj.getString("real_name");
                            // The percent is formatted to two decimals, so 18 becomes "18.00", and
                            // it must equal getPercentText exactly as text for a match.
                            String percent = numberFormat.format(obj.getDouble("percent"));
                            if (real_name != null && real_name.equals(tax_name)) {
                                if (tax_perc.equals(percent)) {
                                    match = true;
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            if(AppUtils.debugMode) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                taxInfo.setSelected(ti.getKey(), match);
            }
        }
    }

    /**
     * Opens the platform date picker at the given day, with a Holo light theme when
     * AppUtils.isSamsungLollipop returns true. The picked day keeps the current time of day and
     * goes to applyPickedDate.
     */
    private void showDatePicker(Calendar cal) {

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Context context = getActivity();
        if (AppUtils.isSamsungLollipop()) {
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }
        DatePickerDialog datePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {

                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, selectedYear);
                    calendar.set(Calendar.MONTH, selectedMonth);
                    calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                    applyPickedDate(calendar);
                } catch (Exception e) {
                    if(AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        }, year, month, day);

        datePicker.setTitle(getString(R.string.pick_date));
        if (2 == type) {
            //no past dates
            datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        }
        datePicker.show();
    }

    public void onPaymentResult(int requestCode, int resultCode, Intent data) {
        // Only these request codes are passed on. When this instance did not show the dialog,
        // the shown one is looked up by its tag.
        if (requestCode == 123 || requestCode == 2002) {
            if (paymentDialog == null && getFragmentManager() != null) {
                paymentDialog = (PaymentDialogFragment) getFragmentManager().findFragmentByTag("payments");
            }
            if (paymentDialog != null) {
                paymentDialog.onPaymentResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The last payment's date becomes dueDate, which applyPickedDate shows once the bill is paid.
     * The source is saved as a preference. The cast assumes the host activity is
     * GenerateBillActivity, whose clickNext is then called.
     */
    @Override
    public void onPaymentSaved(PaymentLedger info, String from) {
        payment = info;
        if(payment != null) {
            dueDate = payment.getFormattedLastDate();
        }
        prefs.putString(getString(R.string.payment_from_key), from);

        recalculate();
        if(isAdded()) {
            GenerateBillActivity activity = (GenerateBillActivity)getActivity();
            if(activity != null) {
                activity.clickNext();
            }
        }

        Toast.makeText(getContext(), getString(R.string.payment_was_added), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same bookkeeping as onPaymentSaved, but the host is not advanced and no toast is shown.
     */
    @Override
    public void onPaymentUpdated(PaymentLedger info, String from) {
        payment = info;
        if(payment != null) {
            dueDate = payment.getFormattedLastDate();
        }
        prefs.putString(getString(R.string.payment_from_key), from);

        recalculate();
    }

    /**
     * The first recalculate still uses the old discount amount. Replaying the discount through
     * onDiscountChanged then rescales it to the new subtotal and recalculates again. For example,
     * 10 percent of the old 200 was 20 and becomes 30 on 300, while a flat discount keeps its
     * amount and gets a new percent.
     */
    public void setSubtotal(double subtotal) {
        this.subtotal = subtotal;
        recalculate();
        onDiscountChanged(1, discountType, discountType == 1 ? discountPercent : discountAmount, -1);
    }

    @Override
    public void onPaymentError(String error) {
        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTaxChanged(int i) {
        if(i == 1) {
            recalculate();
        }
    }
}
