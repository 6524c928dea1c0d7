/*
 * Dialog that rounds an invoice total to a whole number and lets the user adjust the result by
 * hand. It shows the unrounded amount and two linked fields, adjustment and final total, and each
 * field's TextWatcher recomputes the other from total + adjustment = final. Two static flags stop
 * the watchers from setting each other's text endlessly. OK sends action 1 with the current
 * adjustment to RoundingListener, and Cancel sends action 0 with 0.00.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class RoundOffFragment extends DialogFragment {
    private RoundingListener roundingListener;
    private double total, finalTotal, adjustment;
    /**
     * Static, so their state is shared by every instance. True lets a watcher push its result into
     * the other field. A watcher that finds its flag false knows the change came from the other
     * field, so it sets the flag back to true and stops, which ends the exchange after one hop.
     */
    private static boolean suppressAdjustmentWatch = true;
    private static boolean suppressFinalWatch = true;
    private EditText adjustmentField;
    private EditText finalField;
    /**
     * US locale, exactly two decimals, HALF_UP, with grouping: 1234.5 formats as "1,234.50", and
     * the same instance parses that text back.
     */
    private NumberFormat numberFormat;

    public RoundOffFragment() {
        total = 0.00;
        finalTotal = 0.00;
        adjustment = 0.00;
        numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    public static RoundOffFragment newInstance(double total, double roundOffDifference, RoundingListener callback) {
        Bundle args = new Bundle();
        RoundOffFragment fragment = new RoundOffFragment();
        fragment.roundingListener = callback;
        args.putDouble("total", total);
        // The caller's total may already include an earlier round-off; onCreateView subtracts it
        // to get back the unrounded amount.
        args.putDouble("rounded_value", roundOffDifference);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            total = arguments.getDouble("total", 0.00);
            adjustment = arguments.getDouble("rounded_value", 0.00);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_round_off, container, false);
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.round_off_title));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Button btnOK = v.findViewById(R.id.button_done);
        Button btnCancel = v.findViewById(R.id.button_cancel);
        TextView amount = v.findViewById(R.id.textview_amount_rounding);
        adjustmentField = v.findViewById(R.id.text_field_adjustment);
        finalField = v.findViewById(R.id.text_field_rounded);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roundingListener != null) {
                    // Sends the adjustment last computed by either watcher as a double, not the
                    // text shown in the field.
                    roundingListener.onRounding(1, adjustment);
                }
                hideKeyboard(v);
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                if (roundingListener != null) {
                    roundingListener.onRounding(0, 0.00);
                }
                dismiss();
            }
        });
        adjustmentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Unparseable text, such as an emptied field or a lone "-", counts as 0.00;
                    // NumberFormat.parse reads the longest valid leading number, so "1.5x" yields
                    // 1.5.
                    adjustment = numberFormat.parse(s.toString()).doubleValue();
                } catch (ParseException e) {
                    adjustment = 0.00;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trace: with total 100.30 the user types "-0.30", so final becomes 100.00. The
                // flag is true, so suppressFinalWatch is cleared and finalField shows "100.00".
                // The final watcher then sets adjustment to 100.00 - 100.30, finds its flag false,
                // resets it and stops.
                finalTotal = total + adjustment;
                if (suppressAdjustmentWatch) {
                    suppressFinalWatch = false;
                    finalField.setText(numberFormat.format(finalTotal));
                } else {
                    suppressAdjustmentWatch = true;
                }
            }
        });
        finalField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    finalTotal = numberFormat.parse(s.toString()).doubleValue();
                } catch (ParseException e) {
                    finalTotal = 0.00;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the adjustment watcher: typing 101.00 as the final value over total
                // 100.30 sets adjustment to 0.70. Unless the change came from the adjustment
                // field, it then writes "0.70" into that field.
                adjustment = finalTotal - total;
                if (suppressFinalWatch) {
                    suppressAdjustmentWatch = false;
                    adjustmentField.setText(numberFormat.format(adjustment));
                } else {
                    suppressFinalWatch = true;
                }
            }
        });
        // Takes out the passed round-off so that total is the unrounded amount: total 100.00 with
        // adjustment -0.30 gives 100.30.
        if (adjustment != 0) {
            total = total - adjustment;
        }
        // Replaces the passed adjustment by rounding to the nearest whole number:
        // Math.round(100.30) is 100, so adjustment becomes -0.30, and 100.50 rounds up to 101.
        recalculateRounding();
        amount.setText(numberFormat.format(total));
        // Setting this text runs the adjustment watcher, which fills finalField, so both fields
        // get their values from this one call; it has to come after both watchers are attached.
        adjustmentField.setText(numberFormat.format(adjustment));
        return v;
    }

    private void recalculateRounding() {
        finalTotal = Math.round(total);
        // A raw double difference: 100 - 100.30 is not exactly -0.30; only the two-decimal format
        // rounds it for display.
        adjustment = finalTotal - total;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // This dialog wraps both its width and its height to the content.
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public interface RoundingListener {
        /**
         * action is 1 for OK with the chosen adjustment and 0 for Cancel with 0.00.
         */
        void onRounding(int action, double adjustment);
    }

    private void hideKeyboard(View viewWithKeyboard) {
        if (viewWithKeyboard != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewWithKeyboard.getWindowToken(), 0);
        }
    }
}
