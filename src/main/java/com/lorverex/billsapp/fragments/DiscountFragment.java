/*
 * Shows a dialog for entering one discount, either a percentage (type 1) or a fixed amount (type
 * 2), prefilled from the type and value passed to newInstance. Save parses the field and reports
 * result 1 with the type, the value and the position given to setPosition; Cancel reports result 0
 * with type 1 and value 0. Arguments carry the type and value, while the listener is held only on
 * the instance.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.lorverex.billsapp.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class DiscountFragment extends DialogFragment {

    /**
     * Held per instance, so each dialog reports only to the listener it was created with.
     */
    private OnDiscountChangedListener listener = null;
    private EditText discountEditText;
    private RadioButton amountRadio, percentRadio;
    /**
     * Opaque to this dialog: returned unchanged in every callback, and -1 unless setPosition is
     * called before the dialog is shown.
     */
    private int position = -1;

    private double discountValue = 0.0;
    /**
     * 1 checks the percent option in populateFields; any other value checks the amount option.
     */
    private int discountType = 1;

    /**
     * Two decimals, half-up and no grouping, so a discount of 5 shows as "5.00".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    public interface OnDiscountChangedListener {
        void onDiscountChanged(int result, int discountType, double discountValue, int position);
    }

    /**
     * Needs the views found in onCreateView, so it runs only at the end of that method.
     */
    private void populateFields() {
        discountEditText.setText(numberFormat.format(discountValue));
        if(discountType == 1)
            percentRadio.setChecked(true);
        else
            amountRadio.setChecked(true);
    }

    public static DiscountFragment newInstance(int discountType, double discountValue, OnDiscountChangedListener el) {
        DiscountFragment discountFreg = new DiscountFragment();

        discountFreg.listener = el;
        Bundle args = new Bundle();
        args.putInt("discount_type", discountType);
        args.putDouble("discount_value", discountValue);
        discountFreg.setArguments(args);
        return discountFreg;
    }

    /**
     * Configures the format here because field initializers have already created it by the time
     * the constructor body runs.
     */
    public DiscountFragment() {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        numberFormat.setGroupingUsed(false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            // Missing keys fall back to a 0.0 percentage discount.
            discountType = args.getInt("discount_type", 1);
            discountValue = args.getDouble("discount_value", 0.0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discount_fragment_layout, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.main_toolbar);
        toolbar.setTitle(getString(R.string.dialog_sales_discount_title));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        discountEditText = (EditText) view.findViewById(R.id.txtDiscountValue);
        percentRadio = (RadioButton) view.findViewById(R.id.rbPercent);
        amountRadio = (RadioButton) view.findViewById(R.id.rbAmount);

        Button btnSave = (Button) view.findViewById(R.id.btnSave);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NumberFormat.parse reads the leading number and ignores trailing text, so
                // "12abc" gives 12.0; it throws only when the text does not start with a number.
                if(discountEditText.length() > 0) {
                    try {
                        discountValue = numberFormat.parse(discountEditText.getText().toString()).doubleValue();

                        // The type comes from the radio buttons, not from the passed type: percent
                        // gives 1, anything else gives 2.
                        if(percentRadio.isChecked())
                            discountType = 1;
                        else
                            discountType = 2;

                        if(listener != null)
                            listener.onDiscountChanged(1, discountType, discountValue, position);
                        hideKeyboard(v);
                        dismiss();
                    } catch (ParseException pe) {
                        // The dialog stays open so the user can correct the value.
                        Snackbar.make(v, "Please enter valid discount value", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    // An empty field clears the discount
                    if(listener != null)
                        listener.onDiscountChanged(1, 1, 0.0, position);
                    hideKeyboard(v);
                    dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 0 tells the listener the change was cancelled; the type and value sent
                // with it are fixed defaults.
                if(listener != null)
                    listener.onDiscountChanged(0, 1, 0.0, position);
                hideKeyboard(v);
                dismiss();
            }
        });

        populateFields();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            // Unlike the charges dialog, this one sizes to its content in both directions.
            if(window != null)
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Must be called before the user presses Save or Cancel for the callback to carry it.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    private void hideKeyboard(View v) {
        if(v != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
