/*
 * Modal PIN prompt that checks typed input against one of two stored PIN hashes and reports the
 * outcome through ResultListener. The action argument picks the title and the preference key: 1
 * for the invoice PIN, 2 for the app PIN. Each check hashes the input with AppUtils.sha1Hex and
 * compares the result with the stored string. Results are 1 for a match, 2 for empty input, a
 * missing PIN or a mismatch, and 3 for Cancel, each sent with the caller's action and requestCode
 * so one listener can serve several prompts. A match, a missing PIN or Cancel closes the dialog;
 * empty or wrong input keeps it open.
 */
package com.lorverex.billsapp.fragments;

import app.util.AppUtils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.lorverex.billsapp.R;

import app.storage.PreferenceStore;

public class PasswordCheckFragment extends DialogFragment {
    /**
     * Set through setResultListener and not through the arguments, so it is absent after the
     * framework recreates the fragment; every call is null-checked.
     */
    private ResultListener resultListener;
    private int action;
    /**
     * Stays -1 until onCreate reads the argument; it is only echoed back to the listener.
     */
    private int requestCode = -1;

    public interface ResultListener {
        void onResult(int result, int actionId, int requestCode);
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public static PasswordCheckFragment newInstance(int action, int requestCode) {
        Bundle args = new Bundle();
        args.putInt("action", action);
        args.putInt("request_code", requestCode);
        PasswordCheckFragment fragment = new PasswordCheckFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Falls back to action 1 (invoice PIN) and requestCode -1 when a key is missing;
        // getArguments() is assumed non-null, which holds for instances made by newInstance.
        action = arguments.getInt("action", 1);
        requestCode = arguments.getInt("request_code", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_password_check, container, false);
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getActivity().getApplicationContext());
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        if (action == 1) {
            toolbar.setTitle(getString(R.string.title_enter_invoice_pin));
        } else if (action == 2) {
            toolbar.setTitle(getString(R.string.title_enter_app_pin));
        }
        // Not cancelable, so back presses and outside taps are ignored and only the two buttons
        // close the dialog, each reporting a result first.
        setCancelable(false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        EditText passwordInput = v.findViewById(R.id.edittext_password);
        Button btnOK = v.findViewById(R.id.button_done);
        Button btnCancel = v.findViewById(R.id.button_cancel);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();
                String hashed = "";
                // Empty input reports 2 without hashing or dismissing, so the user can keep
                // typing.
                if (password.isEmpty()) {
                    Snackbar msg = Snackbar.make(v,
                            getString(R.string.msg_enter_pin), Snackbar.LENGTH_SHORT);
                    msg.show();
                    if (resultListener != null) {
                        resultListener.onResult(2, action, requestCode);
                    }
                    return;
                }
                if (action == 1) {
                    String savedPassword = preferenceStore.getString(getString(R.string.pref_invoice_pin_key), null);
                    // No PIN is stored under this key, so there is nothing to compare against; the
                    // prompt reports failure and closes instead of waiting for more input.
                    if (savedPassword == null) {
                        if (resultListener != null) {
                            resultListener.onResult(2, action, requestCode);
                        }
                        dismiss();
                        return;
                    }
                    // The stored value must be in the sha1Hex form of the PIN, because the
                    // comparison below is a plain string equality.
                    hashed = AppUtils.sha1Hex(password);
                    if (!savedPassword.equals(hashed)) {
                        Snackbar msg = Snackbar.make(v,
                                getString(R.string.msg_wrong_pin), Snackbar.LENGTH_SHORT);
                        msg.show();
                        if (resultListener != null) {
                            resultListener.onResult(2, action, requestCode);
                        }
                        // The field is cleared so the user retypes from scratch; the dialog stays
                        // up and each wrong try sends another 2.
                        passwordInput.setText("");
                        return;
                    }
                    if (resultListener != null) {
                        resultListener.onResult(1, action, requestCode);
                    }
                } else if (action == 2) {
                    // Same flow as action 1, reading the app PIN key instead.
                    String savedPassword = preferenceStore.getString(getString(R.string.pref_app_pin_key), null);
                    if (savedPassword == null) {
                        if (resultListener != null) {
                            resultListener.onResult(2, action, requestCode);
                        }
                        dismiss();
                        return;
                    }
                    hashed = AppUtils.sha1Hex(password);
                    if (!savedPassword.equals(hashed)) {
                        Snackbar msg = Snackbar.make(v,
                                getString(R.string.msg_wrong_pin), Snackbar.LENGTH_SHORT);
                        msg.show();
                        if (resultListener != null) {
                            resultListener.onResult(2, action, requestCode);
                        }
                        passwordInput.setText("");
                        return;
                    }
                    if (resultListener != null) {
                        resultListener.onResult(1, action, requestCode);
                    }
                } else {
                    // Any other action returns with no result and no dismissal; since the dialog
                    // is not cancelable, Cancel is then the only way out.
                    return;
                }
                // Reached only after a successful match for action 1 or 2.
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultListener != null) {
                    // 3 tells the listener the user backed out, which is distinct from the 2 sent
                    // for a failed check.
                    resultListener.onResult(3, action, requestCode);
                }
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // Full width, with height fitted to the content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
