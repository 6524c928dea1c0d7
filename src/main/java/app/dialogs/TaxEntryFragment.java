/*
 * Edits a set of GST percentages (SGST, CGST, IGST), a local or interstate choice and an optional
 * HSN code, converting between the fields and a JSON array of tax objects. newInstance stores the
 * array as a string argument and onCreate parses it back. onCreateView binds views, configures the
 * shared number format and fills the fields from that array. Preset rate buttons go through
 * onClick, which either splits a rate across CGST and SGST or puts it into IGST, depending on
 * focus. collectTaxes reads the fields back into a new array, or null when every rate is zero.
 */
package app.dialogs;

import app.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.TaxEntry;
import app.util.AppUtils;

public class TaxEntryFragment extends Fragment implements View.OnClickListener {
    private EditText sgstInput;
    private EditText cgstInput;
    private EditText igstInput;
    private EditText hsnInput;
    private RadioButton localRadio;
    private RadioButton interstateRadio;
    /**
     * Locale.US fixes '.' as the decimal point and ',' for grouping on any device. The same
     * instance formats in fillFromTaxes and parses in collectTaxes, which toggles its grouping.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Holds the parsed argument until the view is filled, then is replaced on each collectTaxes
     * call.
     */
    private JSONArray taxesArray;
    private boolean showHsn = false;

    public static TaxEntryFragment newInstance(JSONArray taxes, boolean showHsn) {
        Bundle b = new Bundle();
        TaxEntryFragment tf = new TaxEntryFragment();
        // A Bundle has no JSONArray slot, so the array travels as its string form; a null array is
        // kept as a null string and means no taxes.
        b.putString("taxes", taxes == null ? null : taxes.toString());
        b.putBoolean("showhsn", showHsn);
        tf.setArguments(b);
        return tf;
    }

    /**
     * Each object needs a numeric percent and an integer type, or its JSONException skips it.
     * Objects with a null real_name are ignored. Names other than the three GST kinds only set the
     * radio and HSN. Every named entry sets the radio and HSN, so the last one wins.
     */
    private void fillFromTaxes() {
        if (taxesArray != null && taxesArray.length() > 0) {
            for (int i = 0; i < taxesArray.length(); i++) {
                try {
                    JSONObject taxInfo = taxesArray.getJSONObject(i);
                    String taxName = taxInfo.isNull("real_name") ? null : taxInfo.getString("real_name");
                    double taxPercent = taxInfo.getDouble("percent");
                    int taxType = taxInfo.getInt("type");
                    String hsn = taxInfo.isNull("hsncode") ? null : taxInfo.getString("hsncode");
                    if (taxName != null) {
                        switch (taxName) {
                            case "CGST":
                                // With the format set in onCreateView, 9 shows as 9.00 and 12.3456
                                // as 12.346.
                                cgstInput.setText(numberFormat.format(taxPercent));
                                break;
                            case "SGST":
                                sgstInput.setText(numberFormat.format(taxPercent));
                                break;
                            case "IGST":
                                igstInput.setText(numberFormat.format(taxPercent));
                                break;
                        }
                        (taxType == 0 ? interstateRadio : localRadio).setChecked(true);
                        hsnInput.setText(hsn);
                    }
                } catch (JSONException je) {
                    if (AppUtils.debugMode) je.printStackTrace();
                }
            }
        }
    }

    public TaxEntryFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            String t = b.getString("taxes", null);
            if (t != null) {
                // Unparsable argument text leaves no taxes, so the fields start empty instead of
                // failing.
                try { taxesArray = new JSONArray(t); } catch (JSONException je) { taxesArray = null; }
            }
            showHsn = b.getBoolean("showhsn", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxes_entry, container, false);
        sgstInput = view.findViewById(R.id.sgst_input);
        cgstInput = view.findViewById(R.id.cgst_input);
        igstInput = view.findViewById(R.id.igst_input);
        localRadio = view.findViewById(R.id.tax_local_radio);
        interstateRadio = view.findViewById(R.id.tax_interstate_radio);
        LinearLayout hsnLayout = view.findViewById(R.id.tax_hsn_layout);
        if (showHsn) {
            hsnLayout.setVisibility(View.VISIBLE);
        } else {
            hsnLayout.setVisibility(View.GONE);
        }
        hsnInput = view.findViewById(R.id.tax_hsn_input);
        Button tb05_l = view.findViewById(R.id.tax_button_05_l);
        Button tb05_r = view.findViewById(R.id.tax_button_05_r);
        Button tb10_l = view.findViewById(R.id.tax_button_1_l);
        Button tb10_r = view.findViewById(R.id.tax_button_1_r);
        Button tb15_l = view.findViewById(R.id.tax_button_15_l);
        Button tb15_r = view.findViewById(R.id.tax_button_15_r);
        Button tb30_l = view.findViewById(R.id.tax_button_3_l);
        Button tb30_r = view.findViewById(R.id.tax_button_3_r);
        Button tb31 = view.findViewById(R.id.tax_button_12);
        Button tb33 = view.findViewById(R.id.tax_button_18);
        tb05_l.setOnClickListener(this);
        tb05_r.setOnClickListener(this);
        tb10_l.setOnClickListener(this);
        tb10_r.setOnClickListener(this);
        tb15_l.setOnClickListener(this);
        tb15_r.setOnClickListener(this);
        tb30_l.setOnClickListener(this);
        tb30_r.setOnClickListener(this);
        tb31.setOnClickListener(this);
        tb33.setOnClickListener(this);

        // Configured before fillFromTaxes runs, so loaded percents use at least two and at most
        // three fraction digits.
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        fillFromTaxes();

        return view;
    }

    public JSONArray collectTaxes() {
        double sgstPercent = 0.0, cgstPercent = 0.0, igstPercent = 0.0;
        try {
            // Empty or non-numeric text throws ParseException and leaves the rate at 0.0, which
            // later drops that tax. parse reads only a leading number, so 9% gives 9.
            Number sgstNumber = numberFormat.parse(sgstInput.getText().toString());
            sgstPercent = sgstNumber.doubleValue();
        } catch (ParseException pe) {
            // Ignore.
        }
        try {
            Number cgstNumber = numberFormat.parse(cgstInput.getText().toString());
            cgstPercent = cgstNumber.doubleValue();
        } catch (ParseException pe) {
            // Ignore.
        }
        try {
            Number igstNumber = numberFormat.parse(igstInput.getText().toString());
            igstPercent = igstNumber.doubleValue();
        } catch (ParseException pe) {
            // Ignore.
        }

        // Grouping is switched off so a rate like 1234.5 is written as 1234.50, not 1,234.50. It
        // is switched back on below for display.
        numberFormat.setGroupingUsed(false);

        taxesArray = new JSONArray();
        // Local gives 1; interstate and neither checked both give 0.
        int taxType = localRadio.isChecked() ? 1 : (interstateRadio.isChecked() ? 0 : 0);
        String hsn = hsnInput.getText().toString();
        // Only positive rates become entries. For example, SGST 9 and CGST 9 with local checked
        // add two objects with percent text 9.00 and type 1, each carrying the same HSN text.
        if (sgstPercent > 0.0) {
            TaxEntry taxEntry_1 = new TaxEntry(null, "SGST", numberFormat.format(sgstPercent), true, taxType, hsn);
            JSONObject taxEntry_2 = taxEntry_1.toJsonDetailed();
            // toJsonDetailed may return null, and then that tax is left out of the array.
            if (taxEntry_2 != null) taxesArray.put(taxEntry_2);
        }
        if (cgstPercent > 0.0) {
            TaxEntry taxEntry_1 = new TaxEntry(null, "CGST", numberFormat.format(cgstPercent), true, taxType, hsn);
            JSONObject taxEntry_2 = taxEntry_1.toJsonDetailed();
            if (taxEntry_2 != null) taxesArray.put(taxEntry_2);
        }
        if (igstPercent > 0.0) {
            TaxEntry taxEntry_1 = new TaxEntry(null, "IGST", numberFormat.format(igstPercent), true, taxType, hsn);
            JSONObject taxEntry_2 = taxEntry_1.toJsonDetailed();
            if (taxEntry_2 != null) taxesArray.put(taxEntry_2);
        }
        // An empty result is returned as null, and the field becomes null too.
        if (taxesArray.length() == 0) taxesArray = null;

        numberFormat.setGroupingUsed(true);

        return taxesArray;
    }

    @Override
    public void onClick(View view) {
        Button b = (Button) view;
        int id = b.getId();
        // Each button's label is the rate parsed here, so it must be numeric text; a non-numeric
        // label throws NumberFormatException.
        double value = Double.parseDouble(b.getText().toString());
        switch (id) {
            // Full-rate buttons: split between CGST and SGST when one of them has focus.
            case R.id.tax_button_15_r:
            case R.id.tax_button_3_l:
            case R.id.tax_button_3_r:
            case R.id.tax_button_12:
            case R.id.tax_button_18:
                // Without CGST or SGST focused, the full rate goes to IGST: a label of 18 writes
                // 18.0. Otherwise it is halved, so 18 puts 9.0 in both CGST and SGST.
                if (!cgstInput.hasFocus() && !sgstInput.hasFocus()) {
                    cgstInput.setText("");
                    sgstInput.setText("");
                    igstInput.setText(String.valueOf(value));
                    return;
                }
                value /= 2.0;
                break;
            // Half-rate buttons: doubled for IGST when neither CGST nor SGST has focus.
            case R.id.tax_button_05_l:
            case R.id.tax_button_05_r:
            case R.id.tax_button_1_l:
            case R.id.tax_button_1_r:
            case R.id.tax_button_15_l:
                // These labels are already half rates, so with no CGST or SGST focus the value is
                // doubled: a label of 2.5 writes 5.0 to IGST.
                if (!cgstInput.hasFocus() && !sgstInput.hasFocus()) {
                    cgstInput.setText("");
                    sgstInput.setText("");
                    igstInput.setText(String.valueOf(value * 2.0));
                    return;
                }
                break;
            default:
                return;
        }

        // Reached only with CGST or SGST focused. Both fields get the same value and IGST is
        // cleared, so a button press never leaves IGST beside CGST and SGST.
        cgstInput.setText(String.valueOf(value));
        sgstInput.setText(String.valueOf(value));
        igstInput.setText("");
    }
}
