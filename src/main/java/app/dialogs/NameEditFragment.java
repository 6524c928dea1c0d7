package app.dialogs;

import app.R;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

public class NameEditFragment extends DialogFragment {
    /**
     * Set through setListener rather than through the arguments; when it is null, OK just closes
     * the dialog without reporting.
     */
    private NameListener listener;
    /**
     * Initial text, read from the name argument in onCreate; null leaves the field empty.
     */
    private String name;

    public static NameEditFragment newInstance(String name) {
        Bundle args = new Bundle();
        args.putString("name", name);
        NameEditFragment fragment = new NameEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(NameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.name = args.getString("name", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View dialogView = inflater.inflate(R.layout.fragment_input, container, false);
        getDialog().getWindow().setSoftInputMode(16);
        getDialog().requestWindowFeature(1);

        Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.participant));

        final EditText nameInput = (EditText) dialogView.findViewById(R.id.name_input);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.cancel_button);
        Button okBtn = (Button) dialogView.findViewById(R.id.ok_button);

        String currentName = this.name;
        if (currentName != null) {
            nameInput.setText(currentName);
        }

        // Cancel closes the dialog without calling the listener.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NameEditFragment.this.dismiss();
            }
        });

        // The entered text is passed on untrimmed. An empty field is reported as null instead of
        // an empty string, so a cleared field reads as no name at all.
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String enteredName = nameInput.getText().toString();
                if (enteredName.isEmpty()) {
                    enteredName = null;
                }

                if (NameEditFragment.this.listener != null) {
                    NameEditFragment.this.listener.onNameSaved(enteredName);
                }

                NameEditFragment.this.dismiss();
            }
        });

        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(-1, -2);
            }
        }
    }

    /**
     * Receives the saved name, or null when the field was left empty.
     */
    public interface NameListener {
        void onNameSaved(String str);
    }
}
