package app.dialogs;

import app.R;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.storage.PreferenceStore;
import app.util.AppUtils;

public class CurrencyFragment extends DialogFragment {
    private Button saveButton;
    private Button cancelButton;
    private Spinner currencySpinner;
    private EditText symbolField;
    private ArrayAdapter spinnerAdapter;
    private PreferenceStore settings;
    /**
     * Maps each spinner label, formatted as the display name plus the symbol in parentheses, to
     * its symbol. The extra Custom entry has no key here.
     */
    private HashMap symbolsByName;
    /**
     * Spinner labels backing spinnerAdapter, kept sorted; they are every key of symbolsByName plus
     * Custom.
     */
    private ArrayList names;
    /**
     * Starts false and flips on the first onItemSelected call, so only later selections overwrite
     * the symbol field.
     */
    private boolean userSelecting = false;

    /**
     * Example: a currency whose display name is Euro and whose symbol is € yields the label Euro
     * (€), mapped to €. Currencies with an empty display name are skipped. Sorting places Custom
     * among the labels by its text rather than at the end.
     */
    private void loadCurrencies() {
        Set<Currency> currencies = Currency.getAvailableCurrencies();
        this.names.clear();
        this.symbolsByName.clear();

        for (Currency currency : currencies) {
            String displayName = currency.getDisplayName();
            String symbol = currency.getSymbol();
            if (!displayName.isEmpty() && !this.symbolsByName.containsKey(displayName)) {
                this.symbolsByName.put(displayName + " (" + symbol + ")", symbol);
            }
        }

        this.names.addAll(this.symbolsByName.keySet());
        this.names.add("Custom");
        Collections.sort(this.names);
        this.spinnerAdapter.notifyDataSetChanged();
    }

    public static CurrencyFragment newInstance() {
        Bundle args = new Bundle();
        CurrencyFragment fragment = new CurrencyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finds the first label whose symbol equals the current one. Because HashMap order is
     * unspecified, that order decides which label wins when several labels share a symbol. With no
     * match, name stays empty, which is not in names, so Custom is selected. The text field gets
     * the symbol itself either way, with the cursor at its end.
     */
    private void selectCurrent() {
        String currentSymbol = this.settings.getString(getString(R.string.currency), "");
        if (currentSymbol.isEmpty()) {
            currentSymbol = AppUtils.getCurrencySymbol(getActivity().getApplicationContext());
        }

        String name = "";
        for (Map.Entry entry : (Set<Map.Entry>) this.symbolsByName.entrySet()) {
            if (((String) entry.getValue()).equals(currentSymbol)) {
                name = (String) entry.getKey();
                break;
            }
        }

        if (this.names.contains(name)) {
            this.currencySpinner.setSelection(this.names.indexOf(name), false);
        } else {
            this.currencySpinner.setSelection(this.names.indexOf("Custom"), false);
        }

        this.symbolField.setText(currentSymbol);
        this.symbolField.setSelection(this.symbolField.getText().length());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_currency, container, false);
        Context context = getActivity().getApplicationContext();

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.pref_currency));

        getDialog().getWindow().setSoftInputMode(16);
        getDialog().requestWindowFeature(1);

        this.saveButton = (Button) root.findViewById(R.id.btn_save);
        this.cancelButton = (Button) root.findViewById(R.id.btn_cancel);
        this.currencySpinner = (Spinner) root.findViewById(R.id.currency_spinner);
        this.symbolField = (EditText) root.findViewById(R.id.symbol);
        this.settings = PreferenceStore.getInstance(context);

        this.symbolsByName = new HashMap();
        this.names = new ArrayList();

        this.spinnerAdapter = new ArrayAdapter(getActivity(), 17367048, this.names);
        this.spinnerAdapter.setDropDownViewResource(17367049);
        this.currencySpinner.setAdapter(this.spinnerAdapter);

        this.currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView adapterView) {
            }

            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                // the first call comes from the initial selection, not from the user
                if (CurrencyFragment.this.userSelecting) {
                    // Reads the chosen label back from the spinner, looks up its symbol in
                    // symbolsByName and moves the cursor to the end of the new text.
                    Object selected = CurrencyFragment.this.currencySpinner.getSelectedItem();
                    if (selected != null) {
                        String name = selected.toString();
                        String symbol = (String) CurrencyFragment.this.symbolsByName.get(name);
                        CurrencyFragment.this.symbolField.setText(symbol);
                        CurrencyFragment.this.symbolField.setSelection(CurrencyFragment.this.symbolField.getText().length());
                    }
                } else {
                    CurrencyFragment.this.userSelecting = true;
                }
            }
        });

        // An empty field is not saved and a toast is shown instead. The dialog is dismissed in
        // both cases, so the earlier preference stays when nothing was entered.
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String symbol = CurrencyFragment.this.symbolField.getText().toString();
                if (!symbol.isEmpty()) {
                    CurrencyFragment.this.settings.putString(CurrencyFragment.this.getString(R.string.currency), symbol);
                } else {
                    Toast.makeText(CurrencyFragment.this.getActivity().getApplicationContext(), "Invalid currency symbol", Toast.LENGTH_LONG).show();
                }
                CurrencyFragment.this.dismiss();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CurrencyFragment.this.dismiss();
            }
        });

        // Order matters here: selectCurrent searches names and symbolsByName, which stay empty
        // until loadCurrencies fills them.
        loadCurrencies();
        selectCurrent();
        return root;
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
}
