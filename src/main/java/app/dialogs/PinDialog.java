/*
 * Collects a PIN and stores it for one of two locks chosen by action: 1 is the app password
 * preference and 2 the bill-save lock. The stored form is AppUtils.sha1Hex of the PIN. In mode 2
 * the typed current PIN, converted the same way, must match the stored value before it is
 * replaced. Outcomes go to the PinResultListener as a status plus the action, and a rejected
 * attempt leaves the dialog open for another try.
 */
package app.dialogs;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.lorverex.billsapp.R;

import app.storage.PreferenceStore;
import app.util.AppUtils;

public class PinDialog extends androidx.fragment.app.DialogFragment {

    public interface PinResultListener {
        /**
         * requestStatus is 1 after a save, 2 after Cancel and 3 after each rejected save attempt;
         * action echoes the value given to newInstance.
         */
        void onResult(int requestStatus, int action);
    }

    /**
     * These defaults match the fallbacks in onCreate, and both are replaced from the arguments
     * there.
     */
    private int mode = 1, action = 1;
    private PreferenceStore prefs;

    private PinResultListener listener;

    /**
     * mode and action are kept in the arguments so that onCreate can restore them when the
     * fragment is recreated.
     */
    public static PinDialog newInstance(int mode, int action){

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("action", action);

        PinDialog dialog = new PinDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    @SuppressLint("UseRequireInsteadOfGet")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mode = bundle.getInt("mode", 1);
        action = bundle.getInt("action", 1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pin_card, container, false);
        // The Toast uses the application context because the dialog is dismissed right after the
        // Toast is shown.
        final Context appContext = getActivity().getApplicationContext();

        Toolbar toolbar = view.findViewById(R.id.appbar_toolbar);
        toolbar.setTitle(getString(R.string.pin_card_title));

        // Back presses and outside taps won't close it, so it ends through Save or Cancel.
        setCancelable(false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final EditText currentPinField = view.findViewById(R.id.editTextCurrentPin);
        final EditText pinField = view.findViewById(R.id.editTextNewPin);
        final EditText confirmPinField = view.findViewById(R.id.editTextConfirmPin);
        final Button saveButton = view.findViewById(R.id.buttonSave);
        final Button cancelButton = view.findViewById(R.id.buttonCancel);

        prefs = PreferenceStore.getInstance(appContext);

        // mode 1 sets a new PIN, mode 2 changes the stored one; errors keep the dialog open
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View savedView) {

                if(mode == 1) {
                    String pin = pinField.getText().toString();
                    String confirmPin = confirmPinField.getText().toString();
                    // Empty fields are rejected before the match check, so a blank pair shows the
                    // empty-field warning rather than the mismatch warning.
                    if (pin.isEmpty() || confirmPin.isEmpty()) {
                        Snackbar.make(savedView, getString(R.string.pin_warning), Snackbar.LENGTH_SHORT).show();
                        if(listener != null) listener.onResult(3, action);
                        return;
                    }
                    else if (!pin.equals(confirmPin)) {
                        Snackbar.make(savedView, getString(R.string.pin_mismatch_warning), Snackbar.LENGTH_SHORT).show();
                        if(listener != null) listener.onResult(3, action);
                        return;
                    }
                    else {
                        // Only actions 1 and 2 map to a preference key.
                        if (action == 1)
                            prefs.putString(getString(R.string.pref_app_password), AppUtils.sha1Hex(pin));
                        else if (action == 2)
                            prefs.putString(getString(R.string.pref_app_bill_save_lock), AppUtils.sha1Hex(pin));
                        Toast.makeText(appContext, getString(R.string.password_changed_success), Toast.LENGTH_SHORT).show();
                        if(listener != null) listener.onResult(1, action);
                    }
                }else {
                    // Any mode other than 1 or 2 leaves the click without effect and the dialog
                    // open.
                    if(mode != 2) return;
                    String currentPin = currentPinField.getText().toString();
                    String pin = pinField.getText().toString();
                    String confirmPin = confirmPinField.getText().toString();
                    // The stored value comes from the preference of the chosen action; it stays
                    // null when nothing was saved or when the action is neither 1 nor 2.
                    String pPin = null;
                    if(action == 1)
                        pPin = prefs.getString(getString(R.string.pref_app_password), null);
                    else if(action == 2)
                        pPin = prefs.getString(getString(R.string.pref_app_bill_save_lock), null);
                    // Checks run in this order: blank fields, no stored PIN, wrong current PIN,
                    // then new and confirm differing. The first failure stops the save with status
                    // 3.
                    if (currentPin.isEmpty() || pin.isEmpty() || confirmPin.isEmpty()) {
                        Snackbar.make(savedView, getString(R.string.pin_warning), Snackbar.LENGTH_SHORT).show();
                        if(listener != null) listener.onResult(3, action);
                        return;
                    }
                    else if (pPin == null) {
                        Snackbar.make(savedView, getString(R.string.pin_not_saved_warning), Snackbar.LENGTH_SHORT).show();
                        if(listener != null) listener.onResult(3, action);
                        return;
                    }
                    else if (!pPin.equals(AppUtils.sha1Hex(currentPin))) {
                        Snackbar.make(savedView, getString(R.string.pin_mismatch_warning), Snackbar.LENGTH_SHORT).show();
                        if(listener != null) listener.onResult(3, action);
                        return;
                    }
                    else if (!pin.equals(confirmPin)) {
                        Snackbar.make(savedView, getString(R.string.pin_mismatch_warning), Snackbar.LENGTH_SHORT).show();
                        if(listener != null) listener.onResult(3, action);
                        return;
                    }
                    else {
                        if (action == 1)
                            prefs.putString(getString(R.string.pref_app_password), AppUtils.sha1Hex(pin));
                        else if (action == 2)
                            prefs.putString(getString(R.string.pref_app_bill_save_lock), AppUtils.sha1Hex(pin));
                        Toast.makeText(appContext, getString(R.string.password_changed_success), Toast.LENGTH_SHORT).show();
                        if(listener != null) listener.onResult(1, action);
                    }
                }
                // Reached only after a successful save in either mode; every failure returned
                // above.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel stores nothing and reports status 2.
                if(listener != null) listener.onResult(2, action);
                dismiss();
            }
        });

        // A first PIN has nothing to check against, so the current-PIN field is hidden in mode 1.
        if(mode == 1)
            currentPinField.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if(dialog != null){

            // Stretches to the screen width and wraps its height; this is set in onStart, when the
            // dialog's window exists.
            final int width = ViewGroup.LayoutParams.MATCH_PARENT;
            final int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(width, height);
            }
        }
    }

    /**
     * The listener is a plain field, not part of the arguments, so a recreated dialog has none
     * until this is called again.
     */
    public void setResultListener(PinResultListener listener){
        this.listener = listener;
    }
}
