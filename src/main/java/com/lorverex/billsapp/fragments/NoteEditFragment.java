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

public class NoteEditFragment extends DialogFragment {
    private static DoneListener doneListener;
    private EditText textInput;
    private Context context;
    private PreferenceStore preferences;
    private String forbiddenChars;
    private InputFilter charFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst,
                                   int dst_start, int dst_end) {
            if (src == null) return null;
            if (forbiddenChars.contains(src + "")) {
                return "";
            } else {
                return null;
            }
        }
    };

    public interface DoneListener {
        void onDone();
    }

    public static NoteEditFragment newInstance(DoneListener listener) {
        NoteEditFragment.doneListener = listener;
        Bundle args = new Bundle();
        NoteEditFragment fragment = new NoteEditFragment();
        fragment.R1(args);
        return fragment;
    }

    @Override
    public void M0(Bundle savedInstanceState) {
        super.M0(savedInstanceState);
        context = G().getApplicationContext();
        preferences = PreferenceStore.getInstance(context);
        forbiddenChars = p0(2131821144);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(2131558461, container, false);

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(p0(2131821385));
        k2().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        k2().requestWindowFeature(Window.FEATURE_NO_TITLE);

        textInput = v.findViewById(R.id.edittext_text);
        textInput.setFilters(new InputFilter[]{charFilter});
        Button doneButton = v.findViewById(R.id.button_save);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = textInput.getText().toString();
                if (text.getBytes(StandardCharsets.UTF_8).length < 2048) {
                    preferences.putString(p0(2131820924), text);
                    Toast.makeText(context, p0(2131821993), Toast.LENGTH_SHORT).show();
                    hideKeyboard(view);
                    if (doneListener != null) {
                        doneListener.onDone();
                    }
                    i2();
                } else {
                    Snackbar.make(view, p0(2131822230), Snackbar.LENGTH_SHORT).P();
                }
            }
        });
        return v;
    }

    @Override
    public void g1() {
        super.g1();
        String notes = preferences.getString(p0(2131820924), "");
        if (!notes.isEmpty()) {
            textInput.setText(notes);
        }
    }

    @Override
    public void i1() {
        super.i1();
        final Dialog dialog = k2();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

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
