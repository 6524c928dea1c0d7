/*
 * Shows the stored taxes, minus CGST, SGST and IGST, as a checkable list and reports which were
 * ticked. Taxes passed to newInstance set the first ticks by matching their "real_name" to a row's
 * name, and the adapter's per-position map then records the user's changes. onResume reloads the
 * list and builds a new adapter, so edits made in the tax list screen appear on return, while
 * earlier ticks fall back to the argument match.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.TaxListActivity;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.TaxEntry;
import app.storage.TaxInfoManager;
import app.util.AppUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class TaxSelectFragment extends Fragment {

    /**
     * Null when no array was given or the string did not parse; read by getView for the first
     * ticks.
     */
    private JSONArray taxes;

    private ListView taxListView;

    /**
     * Replaced on each onResume by the store's list after exclusions, and indexed by position in
     * both getView and getSelectedTaxes.
     */
    private ArrayList items = new ArrayList();

    /**
     * Removes through the iterator, since removing from the list inside the loop would throw
     * ConcurrentModificationException; names match exactly, so "cgst" stays.
     */
    private void removeExcludedTaxes() {
        Iterator iterator = this.items.iterator();
        while (iterator.hasNext()) {
            TaxEntry item = (TaxEntry) iterator.next();
            String name = item.getName();
            if ((name != null) && this.isExcludedTax(name)) {
                iterator.remove();
            }
        }
    }

    private boolean isExcludedTax(String name) {
        return name != null && (name.equals("CGST") || name.equals("SGST") || name.equals("IGST"));
    }

    public TaxSelectFragment() {
        // Required empty public constructor
    }


    public static TaxSelectFragment newInstance(JSONArray taxes) {
        TaxSelectFragment instance = new TaxSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("taxes", taxes != null ? taxes.toString(): null);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            String taxes = bundle.getString("taxes", null);
            if (taxes != null) {
                try {
                    this.taxes = new JSONArray(taxes);
                } catch (JSONException e) {
                    this.taxes = null;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tax_select, container, false);

        this.taxListView = v.findViewById(R.id.tax_list);

        Button add_tax_list = v.findViewById(R.id.add_tax_list_button);
        add_tax_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TaxListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        TaxInfoManager taxInfo = TaxInfoManager.getInstance(getContext());
        // The new adapter starts with an empty checkedStates map.
        this.items = taxInfo.getTaxes();
        this.removeExcludedTaxes();

        ArrayAdapter adapter = new TaxItemAdapter(this.getContext(), R.layout.item_tax_choice);
        this.taxListView.setAdapter(adapter);
    }

    public JSONArray getSelectedTaxes() {
        JSONArray selectedTaxes = new JSONArray();
        // Each items entry is read through the adapter's row for its position, and only rows whose
        // checkbox is ticked are added, in list order. With no ticked rows the result is an empty
        // array, never null.
        for(int position = 0; position < this.items.size(); position++) {
            // A fresh row applies the argument match and then checkedStates, so a row not on
            // screen still reports its tick. getAdapter is null until onResume has run.
            View view = this.taxListView.getAdapter().getView(position, null, this.taxListView);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.tax_checkbox);

            if (checkBox.isChecked()) {
                selectedTaxes.put(((TaxEntry) this.items.get(position)).toJsonDetailed());
            }
        }

        return selectedTaxes;
    }

    private class TaxItemAdapter extends ArrayAdapter {
        private Context context;
        private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

        /**
         * An entry here, keyed by row position, overrides the argument match; positions without
         * one keep it.
         */
        private SparseBooleanArray checkedStates = new SparseBooleanArray();

        TaxItemAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
            this.numberFormat.setMaximumFractionDigits(2);
            this.numberFormat.setMinimumFractionDigits(2);
            this.numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Inflates a new row on every call and ignores convertView, so getSelectedTaxes gets an
         * independent row for any position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_tax_choice,
                    parent, false);
            TextView textView = (TextView) view.findViewById(R.id.tax_claim_name);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.tax_checkbox);
            String taxName = ((TaxEntry) items.get(position)).getName();
            String taxPercSymbol = ((TaxEntry) items.get(position)).getPercentText();
            int taxType = ((TaxEntry) items.get(position)).getType();

            if (null != taxName) {
                // Type 0 is labelled exclusive and any other type inclusive. A null percent text
                // prints as "null%".
                textView.setText(taxType == 0 ?
                        getString(R.string.tax_text_type, taxName, String.valueOf(taxPercSymbol).concat("%"), getString(R.string.tax_type_excl))
                        : getString(R.string.tax_text_type, taxName, String.valueOf(taxPercSymbol).concat("%"), getString(R.string.tax_type_incl)));

                // Each argument entry sets the box, and the loop stops at the first match, so it
                // ends ticked only if some real_name equals the row name. Example: with
                // [{"real_name":"VAT"},{"real_name":"TDS"}], the "TDS" row is unticked by the
                // first entry, then ticked by the second. A null real_name counts as no match; a
                // JSON error leaves the box as the previous entry set it.
                if ((taxes != null) && (taxes.length() > 0)) {
                    for (int cnt = 0; cnt < taxes.length(); cnt++) {
                        String taxItem = null;
                        try {
                            JSONObject taxObj = taxes.getJSONObject(cnt);
                            taxItem = taxObj.isNull("real_name") ? null : taxObj.getString("real_name");
                            if ((taxItem != null) && (taxItem.equals(taxName))) {
                                checkBox.setChecked(true);
                                break;
                            } else {
                                checkBox.setChecked(false);
                            }
                        } catch (JSONException jsonex) {
                            if (AppUtils.debugMode) jsonex.printStackTrace();
                        }
                    }
                }
            }
            if (checkedStates.indexOfKey(position) >= 0) {
                checkBox.setChecked(checkedStates.get(position));
            }
            final int rowPosition = position;
            // Attached after every programmatic setChecked, so only user taps reach checkedStates.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkedStates.put(rowPosition, isChecked);
                }
            });
            return view;
        }
    }
}
