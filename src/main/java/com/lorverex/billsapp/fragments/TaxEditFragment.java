/*
 * Shows a dialog for adding or editing one tax: a name, a percentage and an inclusive or exclusive
 * type. newInstance packs the starting values into the arguments bundle, onCreate reads them back
 * into fields, and onCreateView binds the views, fills them through updateUi and wires the
 * buttons, radio group and toolbar. Save checks the input, normalizes the percentage to two
 * decimals, stores the entry through TaxInfoManager and tells the listener. The toolbar's delete
 * action removes the tax by its id. The listener is set only by newInstance, so it is not restored
 * along with the arguments.
 */
package com.lorverex.billsapp.fragments;

import app.util.AppUtils;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.lorverex.billsapp.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import app.model.TaxEntry;

import app.storage.TaxInfoManager;

public class TaxEditFragment extends DialogFragment {

    /**
     * Called with 1 after a save, or after a delete that removeTax reports as done; this class
     * passes no other value.
     */
    public interface TaxChangeListener {
        public void onTaxChanged(int result);
    }

    /**
     * Both start as null; a non-null name and percentage together mark an existing tax, which
     * updateUi uses to show the delete action. Save overwrites both with the field text.
     */
    private String taxName = null;
    private String taxPercentage = null;
    /**
     * Passed to addTax and used by delete; null for a new tax, in which case delete removes
     * nothing.
     */
    private String taxId = null;

    private TextView nameField;
    private TextView percentageField;
    private RadioGroup taxTypeGroup;
    private RadioButton inclusiveRadio;
    private RadioButton exclusiveRadio;
    private Button saveButton;
    private Button cancelButton;
    private MenuItem deleteMenuItem;

    /**
     * Held per instance, so each dialog notifies only the listener it was created with.
     */
    private TaxChangeListener listener;
    /**
     * The US locale makes the dot the decimal separator for both parsing and formatting on any
     * device; the constructor sets exactly two fraction digits.
     */
    private NumberFormat percentFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Loaded in onCreate, which runs before onCreateView installs nameFilter, so the filter never
     * runs with it unset.
     */
    private String invalidChars;
    // Drops each inserted character that occurs in invalidChars
    private InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source,
                                   int start,
                                   int end,
                                   Spanned dest,
                                   int dstart,
                                   int dend) {
            // Each inserted character is tested against invalidChars. One found there is dropped,
            // and returning null keeps the input unchanged.
            return AppUtils.dropBlockedChars(source, start, end, invalidChars);
        }
    };

    /**
     * 0 means exclusive and 1 inclusive, matching the radio buttons; any other value leaves both
     * unchecked in updateUi and is kept on save unless a radio is checked.
     */
    private int taxType = 0;

    /**
     * Callers pass null name and percentage for a new tax. Only the strings, type and id go into
     * the bundle, which the framework keeps across recreation; the listener is a plain field.
     */
    public static TaxEditFragment newInstance(String taxName, String taxPercent, int type, String id, TaxChangeListener l) {
        TaxEditFragment f = new TaxEditFragment();
        f.listener = l;

        Bundle args = new Bundle();
        args.putString("tax_name", taxName);
        args.putString("tax_percentage", taxPercent);
        args.putInt("tax_type", type);
        args.putString("tax_id", id);
        f.setArguments(args);

        return f;
    }

    /**
     * Must run after onCreateView has bound the views and found deleteMenuItem, or the field
     * references are null. With both name and percentage present it fills the fields and shows
     * save, cancel and delete; otherwise it only hides delete, and the buttons keep their layout
     * visibility.
     */
    public void updateUi() {
        if (taxName != null && taxPercentage != null) {
            nameField.setText(taxName);
            percentageField.setText(taxPercentage);
            saveButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            deleteMenuItem.setVisible(true);
        } else {
            deleteMenuItem.setVisible(false);
        }

        if (taxType == 1) {
            inclusiveRadio.setChecked(true);
        } else if (taxType == 0) {
            exclusiveRadio.setChecked(true);
        }
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so the formatter is
     * set up here rather than in newInstance. Two fixed fraction digits turn 7.5 into "7.50" and 7
     * into "7.00".
     */
    public TaxEditFragment() {
        percentFormat.setMaximumFractionDigits(2);
        percentFormat.setMinimumFractionDigits(2);
        percentFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            taxName = args.getString("tax_name", null);
            taxPercentage = args.getString("tax_percentage", null);
            taxType = args.getInt("tax_type", 0);
            taxId = args.getString("tax_id", null);
        }
        invalidChars = getString(R.string.alphanumeric);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_tax_edit, container, false);
        // The dialog already exists when onCreateView runs, so its window can be adjusted here;
        // ADJUST_RESIZE shrinks the dialog instead of letting the keyboard cover the fields.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        nameField = rootView.findViewById(R.id.tax_name);
        nameField.setFilters(new InputFilter[]{nameFilter});
        percentageField = rootView.findViewById(R.id.tax_percent_value);
        taxTypeGroup = rootView.findViewById(R.id.radio_group_tax_type);
        exclusiveRadio = rootView.findViewById(R.id.tax_type_exclusive);
        inclusiveRadio = rootView.findViewById(R.id.tax_type_inclusive);

        saveButton = rootView.findViewById(R.id.tax_btn_save);
        cancelButton = rootView.findViewById(R.id.tax_btn_cancel);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.tax_title));
        toolbar.inflateMenu(R.menu.tax_menu);
        deleteMenuItem = toolbar.getMenu().findItem(R.id.action_delete_tax);

        // Runs only after deleteMenuItem has been looked up, since updateUi changes its
        // visibility.
        updateUi();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taxName = nameField.getText().toString();
                taxPercentage = percentageField.getText().toString();

                if (taxName.isEmpty()) {
                    Snackbar.make(v, getString(R.string.invalid_tax_name), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (taxPercentage.isEmpty()) {
                    Snackbar.make(v, getString(R.string.invalid_tax_percentage), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // Starts at -1 so that a ParseException leaves a value the range check rejects:
                // "abc" fails to parse and ends in the invalid-percentage snackbar.
                double percent = -1;
                try {
                    percent = percentFormat.parse(taxPercentage).doubleValue();
                } catch (ParseException pe) {
                    if (AppUtils.debugMode) pe.printStackTrace();
                }
                // Accepts 0 to 200 inclusive: "200" passes and "250" is rejected.
                if (percent < 0 || percent > 200) {
                    Snackbar.make(v, getString(R.string.tax_percentage_invalid), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // Reads the radio state again even though the group listener also tracks it; if
                // neither button is checked, the earlier taxType stands.
                if (exclusiveRadio.isChecked()) {
                    taxType = 0;
                } else if (inclusiveRadio.isChecked()) {
                    taxType = 1;
                }

                // Stores the percentage in the normalized two-decimal US form, so "7.5" typed by
                // the user is saved as "7.50".
                taxPercentage = percentFormat.format(percent);
                TaxInfoManager mgr = TaxInfoManager.getInstance(getContext());
                mgr.addTax(new TaxEntry(taxId, taxName, taxPercentage, true, taxType, null));

                // Null in a recreated dialog, since the listener is not kept in the arguments.
                if (listener != null) {
                    listener.onTaxChanged(1);
                }

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        taxTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = checkedId;
                if (id == exclusiveRadio.getId()) {
                    taxType = 0;
                } else if (id == inclusiveRadio.getId()) {
                    taxType = 1;
                }
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Delete does nothing for a new tax with a null id, and the listener hears only
                // when removeTax returns true; any menu item click dismisses the dialog either
                // way.
                if (item.getItemId() == R.id.action_delete_tax) {
                    TaxInfoManager mgr = TaxInfoManager.getInstance(getContext());
                    if (taxId != null) {
                        if (mgr.removeTax(taxId)) {
                            if (listener != null)
                                listener.onTaxChanged(1);
                        }
                    }
                }
                dismiss();
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizing comes after super.onStart, which shows the dialog; the width fills the screen and
        // the height follows the content.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
