/*
 * Shows a non-cancellable dialog where the user picks a country from the device's available
 * locales and a language from a resource array, then saves both to preferences. onCreateView
 * builds the country adapter, fills it, then preselects the stored or system country and the
 * stored or default language; each step reads what the previous one set up. Pressing OK maps the
 * chosen name back to an ISO code, stores the country only if it changed, always stores the
 * language with a pending-change flag, notifies the optional listener and dismisses.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.storage.PreferenceStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class CountryPickerDialog extends DialogFragment {
    /**
     * Maps each displayed country name to its ISO code; the OK handler uses it to turn the
     * spinner's selected name back into a code.
     */
    private HashMap countryCodes = new HashMap();
    private Context context;
    /**
     * Sorted, duplicate-free names whose positions match the spinner adapter's, which
     * selectCurrentCountry relies on when it selects by index.
     */
    private ArrayList countryNames = new ArrayList();
    private Spinner countrySpinner;
    private ArrayAdapter countryAdapter;
    private Spinner languageSpinner;
    private CountryPickerDismissListener dismissListener;
    /**
     * Country code stored before the dialog opened, or null if none; compared on OK so an
     * unchanged country is not written again.
     */
    private String selectedCountryCode;
    private PreferenceStore preferences;
    /**
     * Skips locales with a blank display country and keeps the first ISO code seen for each name,
     * so a name maps to one code even when several locales share it. Names come from
     * getDisplayCountry in the default locale, so an English device lists France for FR.
     */
    private void loadCountries() {
        Locale[] locals = Locale.getAvailableLocales();
        for (Locale locale: locals) {
            String country = locale.getDisplayCountry();
            String isoCode  = locale.getCountry();
            if (country.trim().length()>0 && !countryNames.contains(country)) {
                countryCodes.put(country, isoCode);
                countryNames.add(country);
            }
        }
        Collections.sort(countryNames);

        for (String country : (ArrayList<String>) countryNames) {
            countryAdapter.add(country);
        }
        countryAdapter.notifyDataSetChanged();
    }
    /**
     * Uses the stored country code when present, otherwise the first system locale; if that
     * locale's display name is not in countryNames, the spinner stays at position 0.
     */
    private void selectCurrentCountry() {
        String countryCode  = AppUtils.getCountryCode(this.context, null);
        Locale locale;
        if (countryCode!=null) {
            selectedCountryCode = countryCode;
            locale = new Locale("",countryCode);
        } else {
            locale =  androidx.core.os.ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        }
        String countryName = locale.getDisplayCountry();
        int index = countryNames.indexOf(countryName);
        if (index>=0) {
            countrySpinner.setSelection(index);
        }
    }
    /**
     * Finds the stored language, defaulting to the default locale's language, in
     * language_codes_array, falling back to position 1. The OK handler indexes the same array by
     * spinner position, so the spinner's entries must line up with it.
     */
    private void selectCurrentLanguage() {
        String currentLanguage =  preferences.getString(getString(R.string.pref_language), Locale.getDefault().getLanguage());
        String[] languageCodes =  getResources().getStringArray(R.array.language_codes_array);
        int selectPos = Arrays.asList(languageCodes).indexOf(currentLanguage);
        if (selectPos>=0)
            languageSpinner.setSelection(selectPos);
        else {
            languageSpinner.setSelection(1);
        }
    }
    public static CountryPickerDialog newInstance() {
        Bundle args = new Bundle();
        CountryPickerDialog fragment = new CountryPickerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(CountryPickerDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touches do not close the dialog, so OK is the only way out.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_country_picker, container,false);
        this.context = this.getContext();
        this.preferences = PreferenceStore.getInstance(this.context);

        Toolbar customToolbar = view.findViewById(R.id.vToolbar);
        customToolbar.setTitle(getString(R.string.country_and_language));

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // request a window without the title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.countrySpinner =  view.findViewById(R.id.sp_country);

        // Created empty; loadCountries fills it, so it must exist before that call.
        countryAdapter = new ArrayAdapter(this.context, android.R.layout.simple_spinner_item, android.R.id.text1);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        this.languageSpinner =  view.findViewById(R.id.sp_language);

        Button okBtn =  view.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                String selectedCountry = countrySpinner.getSelectedItem().toString();
                // This local shadows the field holding the previous code, hence the qualified
                // field access below.
                String selectedCountryCode= (String)countryCodes.get(selectedCountry);
                // A name missing from the map leaves the dialog open with a prompt and saves
                // nothing.
                if (selectedCountryCode==null) {
                    Toast.makeText(context,getString( R.string.select_country), Toast.LENGTH_LONG).show();
                    return;
                }
                // store the country only when it differs from the current one
                if (CountryPickerDialog.this.selectedCountryCode==null || !CountryPickerDialog.this.selectedCountryCode.equals(selectedCountryCode)) {
                    AppUtils.setCountryCode(context, selectedCountryCode, false);
                }
                int selectedPos = languageSpinner.getSelectedItemPosition();
                String[] languageCodes = getResources().getStringArray(R.array.language_codes_array);
                String languageCode = languageCodes[selectedPos];
                // The language is written on every OK, even if unchanged, together with the
                // pending-change flag.
                preferences.putString(getString(R.string.pref_language), languageCode);
                preferences.putBoolean(getString(R.string.pref_pending_language_change), true);
                // The listener runs after all preferences are written and before the dialog
                // closes.
                if (dismissListener!=null) {
                    dismissListener.onDismiss();
                }

                dismiss();
            }
        });

        // Countries must be loaded before one can be selected in the spinner.
        loadCountries();
        selectCurrentCountry();
        selectCurrentLanguage();
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog!=null) {
            Window window = dialog.getWindow();
            if (window!=null) {
                // Sizes the window to its content; done in onStart because the dialog window
                // exists by then.
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }
     public interface CountryPickerDismissListener  {
        public void onDismiss();
    }

}
