/*
 * Offers a choice among the entries that InventoryManager returns for the token passed to
 * newInstance, showing each one with a positive available quantity as a row with its name,
 * quantity and validity. In onCreate, a list of one or zero entries is reported straight to the
 * listener, and the dialog is dismissed unless there are several entries and at least one is
 * positive. Tapping a row reports its batch number and expiry and closes the dialog; Cancel closes
 * it without any report.
 */
package com.lorverex.billsapp.fragments;

import app.util.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.model.Payment;
import app.storage.InventoryManager;

public class TaxSelectFragment extends DialogFragment {


    public interface OnTaxSelectedListener {
        void onTaxSelected(String name, String validTill);
    }

    /**
     * Captured in onCreate, where it is used to reach InventoryManager.
     */
    private Context context;
    /**
     * Starts empty so onCreateView builds no rows when no token was given.
     */
    private ArrayList<Payment> taxes = new ArrayList<>();
    /**
     * Two decimals, half-up, with grouping left on, so 1234.5 shows as "1,234.50".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private OnTaxSelectedListener listener;

    /**
     * Only the token goes into the arguments; the listener must be supplied separately through
     * setListener.
     */
    public static TaxSelectFragment newInstance(String batch) {
        TaxSelectFragment taxSelect = new TaxSelectFragment();
        Bundle args = new Bundle();
        args.putString("token", batch);
        taxSelect.setArguments(args);
        return taxSelect;
    }

    public TaxSelectFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();

        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        String token = null;
        Bundle args = getArguments();
        if(args != null) {
            token = args.getString("token", null);
        }

        if(token != null) {
            taxes = InventoryManager.getInstance(context).getBatches(token);
            boolean noTax = true;
            // noTax stays true when every quantity is zero or below, for example entries at 0.0
            // and -1.0.
            for(Payment tax : taxes) {
                if(tax.getAvailableQty() > 0.0) {
                    noTax = false;
                    break;
                }
            }
            // A single or missing entry is reported at once; the list is only shown when some entry has a positive value
            if(taxes.size() == 1) {
                // A single entry is reported whatever its quantity, even zero.
                String t_name = ((Payment) taxes.get(0)).getBatchNumber();
                String t_till = ((Payment) taxes.get(0)).getExpiry();
                // listener is assigned only through setListener, so it is non-null here only if
                // that was called before onCreate ran.
                if(listener != null)
                    listener.onTaxSelected(t_name, t_till);
            } else if(taxes.isEmpty()) {
                if(listener != null)
                    listener.onTaxSelected(null, null);
            } else {
                // Returns before dismiss() only when there are several entries and at least one is
                // positive. Every other path, including a missing token, reaches dismiss().
                if(!noTax)
                    return;
            }
        }

        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tax_select_fragment_layout, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.main_toolbar);
        toolbar.setTitle(getString(R.string.sales_select_tax_title));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout container_layout = (LinearLayout) view.findViewById(R.id.container_layout);

        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        // Builds one clickable row per entry with a positive quantity, in list order.
        for(Payment tax : taxes) {
            double value = tax.getAvailableQty();
            // Entries at zero or below are never shown, which matches the noTax test in onCreate.
            if(value <= 0.0)
                continue;

            final String name = tax.getBatchNumber();
            final String validTill = tax.getExpiry();

            // Inflated without a parent and then added to the container below, so each row takes
            // default layout parameters from that container.
            View layout = inflater.inflate(R.layout.tax_select_fragment_layout_extra, null);

            TextView tvName = (TextView) layout.findViewById(R.id.cart_summary_value);
            TextView tvValue = (TextView) layout.findViewById(R.id.cart_summary_tax);
            TextView tvValidTill = (TextView) layout.findViewById(R.id.cart_total_payable);

            // A missing name is shown as the literal text "None", but the callback still receives
            // null for it.
            if(name != null)
                tvName.setText(name);
            else
                tvName.setText("None");

            tvValue.setText(getString(R.string.latout_tax_rate, numberFormat.format(value)));

            if(validTill != null)
                tvValidTill.setText(getString(R.string.layout_tax_valid_till, AppUtils.formatDateWithPattern(validTill, "dd MMM yyyy")));
            else
                tvValidTill.setText(getString(R.string.layout_valid_for_life));

            // Reports the captured name and expiry of this row, then closes the dialog.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null)
                        listener.onTaxSelected(name, validTill);
                    dismiss();
                }
            });

            container_layout.addView(layout);
        }

        // Closes without calling the listener, so the caller receives no result for a cancel.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null)
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The listener is not kept in the arguments, so a recreated dialog has none until this is
     * called again.
     */
    public void setListener(OnTaxSelectedListener listener) {
        this.listener = listener;
    }
}
