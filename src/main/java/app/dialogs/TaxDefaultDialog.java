/*
 * Lets the user choose a default tax mode and, for the days mode, a number of days, storing both
 * as integers in PreferenceStore. onCreateView binds the views and wires the save, cancel and
 * radio-group listeners. It then calls restoreSelection to preload the stored choice. The radio
 * listener toggles the days field's hint, focus and text as the selection changes. Save maps the
 * checked radio to mode 1, 2 or 3 and closes the dialog unless the days entry fails validation.
 */
package app.dialogs;

import app.R;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import app.storage.PreferenceStore;
import app.util.AppUtils;

public class TaxDefaultDialog extends DialogFragment {
    private Button saveButton;
    private Button cancelButton;
    private RadioGroup typeGroup;
    private RadioButton daysRadio;
    private RadioButton exemptRadio;
    private RadioButton nilRadio;
    private EditText daysInput;
    private TextInputLayout daysLayout;
    /**
     * Bound in onCreateView and read by restoreSelection and the save handler, so neither can run
     * before the view is created.
     */
    private PreferenceStore prefs;

    public TaxDefaultDialog() { }

    /**
     * A stored mode of -1 means nothing was saved yet and falls back to the days option with no
     * value filled in. Days are only shown for mode 1 and only when zero or more. A mode outside 1
     * to 3 leaves every radio unchecked.
     */
    private void restoreSelection() {
        int mode = prefs.getInt(getString(R.string.pref_fields_taxmode), -1);
        int days = prefs.getInt(getString(R.string.pref_fields_taxdefaultdays), -1);
        if (mode < 0) {
            daysRadio.setChecked(true);
            daysLayout.setHintEnabled(true);
            daysInput.requestFocus();
        } else if (mode == 1) {
            daysRadio.setChecked(true);
            daysLayout.setHintEnabled(true);
            daysInput.requestFocus();
            if (days >= 0) daysInput.setText(String.valueOf(days));
        } else if (mode == 2) {
            exemptRadio.setChecked(true);
            daysLayout.setHintEnabled(false);
        } else if (mode == 3) {
            nilRadio.setChecked(true);
            daysLayout.setHintEnabled(false);
        }
    }

    public static TaxDefaultDialog newInstance() {
        Bundle args = new Bundle(); TaxDefaultDialog f = new TaxDefaultDialog(); f.setArguments(args); return f;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tax_default, container, false);
        Context ctx = getActivity().getApplicationContext();
        Toolbar tb = v.findViewById(R.id.toolbar);
        tb.setTitle(getString(R.string.tax_defaults_title));
        // Lets the window shrink when the soft keyboard opens, so the days field and buttons are
        // not covered.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        saveButton = v.findViewById(R.id.button_save);
        cancelButton = v.findViewById(R.id.button_cancel);
        typeGroup = v.findViewById(R.id.tax_type_group);
        daysRadio = v.findViewById(R.id.tax_type_days);
        exemptRadio = v.findViewById(R.id.tax_type_exempt);
        nilRadio = v.findViewById(R.id.tax_type_nil);
        daysInput = v.findViewById(R.id.default_days_input);
        daysLayout = v.findViewById(R.id.default_days_layout);

        prefs = PreferenceStore.getInstance(ctx);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // getCheckedRadioButtonId returns -1 when no option is selected; then nothing is
                // stored and the dialog simply closes.
                int checked = typeGroup.getCheckedRadioButtonId();
                if (checked >= 0) {
                    if (checked == daysRadio.getId()) {
                        // The mode is written before the days text is checked. An empty or
                        // unparsable entry therefore keeps the dialog open with mode 1 already
                        // saved and the earlier day count unchanged.
                        prefs.putInt(getString(R.string.pref_fields_taxmode), 1);
                        String txt = daysInput.getText().toString();
                        if (txt.isEmpty()) {
                            daysInput.setError("Please enter number of days");
                            daysInput.requestFocus();
                            return;
                        } else {
                            try {
                                int d = Integer.parseInt(txt);
                                // A negative count, such as -3, closes the dialog without storing
                                // days, so only mode 1 is saved and any earlier count stays.
                                if (d < 0) { dismiss(); return; }
                                prefs.putInt(getString(R.string.pref_fields_taxdefaultdays), d);
                            } catch (Exception e) {
                                daysInput.setError("Invalid number of days");
                                daysInput.requestFocus();
                                if (AppUtils.debugMode) e.printStackTrace();
                                return;
                            }
                        }
                    } else if (checked == exemptRadio.getId()) {
                        prefs.putInt(getString(R.string.pref_fields_taxmode), 2);
                    } else if (checked == nilRadio.getId()) {
                        prefs.putInt(getString(R.string.pref_fields_taxmode), 3);
                    }
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dismiss(); } });

        // Switching to exempt or nil empties the days field, so going back to days starts blank.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checked = group.getCheckedRadioButtonId();
                if (checked == daysRadio.getId()) {
                    daysLayout.setHintEnabled(true);
                    daysInput.requestFocus();
                } else if (checked == exemptRadio.getId()) {
                    daysInput.setText("");
                    daysInput.clearFocus();
                    daysLayout.clearFocus();
                    daysLayout.setHintEnabled(false);
                } else if (checked == nilRadio.getId()) {
                    daysInput.setText("");
                    daysLayout.clearFocus();
                    daysInput.clearFocus();
                    daysLayout.setHintEnabled(false);
                }
            }
        });

        // Called after the radio listener is registered, so checking a radio here can also run
        // that listener's hint and focus changes.
        restoreSelection();

        return v;
    }

    /**
     * Stretches the dialog window to full width and content height each time it starts; the null
     * checks skip this when no dialog or window is attached.
     */
    @Override public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            Window w = d.getWindow();
            if (w != null) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
