/*
 * Dialog for editing one free-text remark stored in PreferenceStore under the noted_remarks_key
 * string. onCreate gets the application context, the store and the blocked-character set.
 * onCreateView installs an input filter built on that set and wires the save button, and onResume
 * loads the stored text into the field. Saving writes the text only when its UTF-8 form is under
 * 2048 bytes, then notifies DoneListener and dismisses; cancelling notifies the same listener, so
 * it hears about both outcomes.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.lorverex.billsapp.R;

import java.nio.charset.StandardCharsets;

import app.storage.PreferenceStore;
import app.util.AppUtils;

public class NoteEditFragment extends DialogFragment {
    /**
     * Held only in this field and not in the arguments Bundle, so an instance rebuilt by the
     * framework has no listener; every call site checks for null.
     */
    private DoneListener doneListener;
    private EditText textInput;
    private Context context;
    private PreferenceStore preferences;
    private String forbiddenChars;
    /**
     * Runs on each insertion into textInput, setText included, and passes the inserted range
     * src[start, end) to AppUtils.dropBlockedChars; under the InputFilter contract the returned
     * sequence takes the place of that range, and null keeps it unchanged. It reads forbiddenChars
     * at call time, and onCreate sets that field before any view exists.
     */
    private InputFilter charFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst,
                                   int dst_start, int dst_end) {
            return AppUtils.dropBlockedChars(src, start, end, forbiddenChars);
        }
    };

    public interface DoneListener {
        void onDone();
    }

    public static NoteEditFragment newInstance(DoneListener listener) {
        Bundle args = new Bundle();
        NoteEditFragment fragment = new NoteEditFragment();
        fragment.doneListener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the hosting activity; the Toast and InputMethodManager
        // calls below use it.
        context = getActivity().getApplicationContext();
        preferences = PreferenceStore.getInstance(context);
        forbiddenChars = getString(R.string.note_blocked_chars);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_note_edit, container, false);

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.remarks_title));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        textInput = v.findViewById(R.id.edittext_text);
        textInput.setFilters(new InputFilter[]{charFilter});
        Button doneButton = v.findViewById(R.id.button_save);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = textInput.getText().toString();
                // The limit counts encoded bytes, not characters: 2047 ASCII characters pass,
                // while 1024 two-byte characters such as 'é' make exactly 2048 bytes and are
                // rejected with a Snackbar, and the dialog stays open.
                if (text.getBytes(StandardCharsets.UTF_8).length < 2048) {
                    preferences.putString(getString(R.string.noted_remarks_key), text);
                    Toast.makeText(context, getString(R.string.msg_remarks_saved), Toast.LENGTH_SHORT).show();
                    hideKeyboard(view);
                    // dismiss() does not go through onCancel, so on the save path the listener
                    // fires once, here.
                    if (doneListener != null) {
                        doneListener.onDone();
                    }
                    dismiss();
                } else {
                    Snackbar.make(view, getString(R.string.msg_remarks_too_long), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a non-empty stored note replaces whatever the field holds at
        // that moment; an empty stored value leaves the field untouched.
        String notes = preferences.getString(getString(R.string.noted_remarks_key), "");
        if (!notes.isEmpty()) {
            textInput.setText(notes);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // Full screen width, with height fitted to the content, applied each time the
                // dialog starts.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Public so callers can close the soft keyboard for any view; a null view is ignored.
     */
    public void hideKeyboard(View viewWithKeyboard) {
        if (viewWithKeyboard != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewWithKeyboard.getWindowToken(), 0);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (doneListener != null) {
            doneListener.onDone();
        }
    }
}
