/*
 * Shows a dialog where the user builds a list of named charges, each with a value and an optional
 * tax array, and ticks which ones apply to the current bill. loadItems reads the stored list from
 * preferences and merges in the charges passed through newInstance, so passed charges appear
 * ticked with their passed value and tax. Each add, edit or delete rewrites the whole list, ticked
 * or not, through saveToSettings, and saveItem rolls the in-memory list back when that write is
 * refused. Save sends only the ticked charges, as an object with "items" and "total", to the
 * listener, while Cancel sends result 0 with null.
 */
package com.lorverex.billsapp.fragments;

import app.util.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.BillLine;
import app.storage.PreferenceStore;

public class AdditionalChargesFragment extends DialogFragment implements TaxSelectionFragment.TaxSelectionListener {

    /**
     * Tax array attached to the next charge that saveItem creates. It is set by the tax picker or
     * by tapping a row's value, and it is not cleared after a charge is added, so it carries over
     * to later charges until replaced.
     */
    private JSONArray taxes;
    private PreferenceStore settings;
    private EditText nameEditText, valueEditText;
    private ChargesAdapter adapter;
    /**
     * Configured in onCreate to show exactly two decimals with no grouping and half-up rounding,
     * so 12.5 shows as "12.50". The same instance parses what the user types in saveItem.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Serialized charges from newInstance, or null when newInstance was given null values.
     */
    private String additionalChargesJson = null;

    /**
     * Backs the adapter and is the source for both JSON builders; each item's included flag
     * decides whether it goes out on Save.
     */
    private ArrayList<BillLine> items = new ArrayList<>();

    /**
     * Held per instance, so each dialog notifies only the listener it was created with. A restored
     * dialog falls back to its activity.
     */
    private AdditionalChargesListener listener = null;

    public interface AdditionalChargesListener {
        void onResult(int result, JSONObject values);
    }

    /**
     * The values are stored as a string under "additional_charges"; loadItems expects an "items"
     * array whose entries hold "name", "value" and an optional "tax" array.
     */
    public static AdditionalChargesFragment newInstance(JSONObject values, AdditionalChargesListener el) {
        AdditionalChargesFragment aFrag = new AdditionalChargesFragment();
        aFrag.listener = el;
        Bundle args = new Bundle();
        if(values != null)
            args.putString("additional_charges", values.toString());
        aFrag.setArguments(args);
        return aFrag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            additionalChargesJson = args.getString("additional_charges", null);
        }
        // A listener passed to newInstance takes priority; the activity is used only when none was
        // set.
        if (listener == null && getActivity() instanceof AdditionalChargesListener) {
            listener = (AdditionalChargesListener) getActivity();
        }

        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        // Must be set here because onCreateView calls loadItems, which reads preferences through
        // it.
        settings = PreferenceStore.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.additional_charges_fragment_layout, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.main_toolbar);
        toolbar.setTitle(getString(R.string.dialog_additional_charges_title));
        // Removes the dialog's own title bar, since the layout's toolbar carries the title.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        nameEditText = (EditText) view.findViewById(R.id.txtName);
        valueEditText = (EditText) view.findViewById(R.id.txtValue);
        RecyclerView chargeList = (RecyclerView) view.findViewById(R.id.charge_list);

        // Created before loadItems runs, because loadItems ends by calling notifyDataSetChanged on
        // it.
        adapter = new ChargesAdapter();

        if(chargeList != null) {
            Context context = view.getContext();
            NPALinearLayoutManager layoutManager = new NPALinearLayoutManager(context);
            chargeList.setLayoutManager(layoutManager);
            chargeList.setAdapter(adapter);
        }

        Button btnSave = (Button) view.findViewById(R.id.btnSave);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        Button btnAddCharge = (Button) view.findViewById(R.id.btnAddCharge);
        Button btnSelectTax = (Button) view.findViewById(R.id.btnSelectTax);

        btnAddCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString();
                String value = valueEditText.getText().toString();
                if(!name.isEmpty() && !value.isEmpty()) {
                    saveItem();
                    nameEditText.setText("");
                    valueEditText.setText("");
                    nameEditText.requestFocus();
                }
                else {
                    Toast.makeText(getContext(), getString(R.string.missing_additional_charges_details), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnSelectTax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current taxes to the picker as the starting selection; the result
                // comes back through onTaxesSelected on this fragment.
                TaxSelectionFragment taxFragment = TaxSelectionFragment.newInstance(taxes, true, AdditionalChargesFragment.this);
                taxFragment.show(getFragmentManager(), "tax_pager");
             }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs saveItem first, so a charge still typed into the fields but not yet added
                // is stored and, being created ticked, included in the result. If its value fails
                // to parse or its write is refused, it is left out.
                saveItem();
                if(listener != null) {

                    // buildSelectedChargesJson returns null when no charge is ticked, so the
                    // listener can receive result 1 with null values.
                    listener.onResult(1, buildSelectedChargesJson());
                }
                hideKeyboard(v);
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // Only the result is discarded; charges added or deleted while the dialog was
                    // open stay in preferences, because each change was written at once.
                    listener.onResult(0, null);
                }
                hideKeyboard(v);
                dismiss();
            }
        });

        loadItems(additionalChargesJson);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog to the full screen width, with height following the content.
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null)
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onTaxesSelected(int requestCode, JSONArray taxList, int cgstCsgt) {
        // Keeps the list only for request code 1 and ignores the third argument; the new taxes
        // apply to the next charge saved.
        if(requestCode == 1) {
            taxes = taxList;
        }
    }

    /**
     * Binds each row of items by position: a check box for the included flag, the name, the
     * formatted value and a delete button.
     */
    private class ChargesAdapter extends RecyclerView.Adapter<ChargesAdapter.ChargeViewHolder> {

        public class ChargeViewHolder extends RecyclerView.ViewHolder{
            final CheckBox checkBox;
            final TextView nameText, valueText;
            final ImageButton deleteButton;

            public ChargeViewHolder(View view) {
                super(view);
                checkBox = (CheckBox) view.findViewById(R.id.check_time_stamp);
                nameText = (TextView) view.findViewById(R.id.time_stamp_title);
                valueText = (TextView) view.findViewById(R.id.time_stamp_value);
                deleteButton = (ImageButton) view.findViewById(R.id.btn_delete_charge);
            }
        }

        public ChargesAdapter() {

        }

        @Override
        public ChargeViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.time_stamp_layout, viewGroup, false);
            return new ChargeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ChargeViewHolder viewHolder, int position) {

            BillLine item = items.get(position);

            final String name = item.getName();
            final double value = item.getValue();
            final boolean selected = item.isIncluded();

            // Attached before setChecked below, so a recycled holder's old listener is replaced
            // first and cannot flip the previous item; binding then writes the item's own flag
            // back to it, leaving it unchanged.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setIncluded(isChecked);
                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by object, refreshes every row and persists. Deleting the last
                    // charge makes buildAllChargesJson return null, so the stored preference is
                    // cleared.
                    items.remove(item);
                    notifyDataSetChanged();
                    saveToSettings();
                }
            });

            viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.checkBox.toggle();
                }
            });

            // Copies the row into the input fields and adopts its tax, so pressing Add afterwards
            // replaces this charge, because saveItem matches on the name.
            viewHolder.valueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameEditText.setText(name);
                    valueEditText.setText(numberFormat.format(value));
                    taxes = item.getTax();
                }
            });

            viewHolder.nameText.setText(name);
            viewHolder.valueText.setText(numberFormat.format(value));
            viewHolder.checkBox.setChecked(selected);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Adds a charge, or replaces the first one with exactly the same name (case-sensitive), always
     * creating it ticked with the current taxes, then persists the whole list. Example: with
     * "Delivery" at 20.00 stored, typing "Delivery" and "25" puts a ticked 25.0 entry at the same
     * index; if the write is refused, the 20.00 entry is restored.
     */
    private void saveItem() {
        String name = nameEditText.getText().toString();
        String value = valueEditText.getText().toString();
        BillLine previousItem = null;
        double val = 0.0;

        // Empty fields do nothing and show no message, which lets Save call this unconditionally.
        if(!name.isEmpty()&& !value.isEmpty()) {
            try {
                // If the value does not parse, the user is told and the charge is not saved.
                val = numberFormat.parse(value).doubleValue();
            } catch (ParseException pe) {
                if(AppUtils.debugMode) pe.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.missing_additional_charges_details), Toast.LENGTH_SHORT).show();
                return;
            }

            BillLine newItem = new BillLine(name, val, taxes, true);
            int existingIndex = -1;
            for(int i = 0; i < items.size(); ++i) {
                BillLine item = items.get(i);
                if(item.getName().equals(name)) {
                    existingIndex = i;
                    break;
                }
            }

            if(existingIndex >= 0) {
                previousItem = items.get(existingIndex);
                items.set(existingIndex, newItem);
            }
            else
                items.add(newItem);

            if(saveToSettings()) {
                adapter.notifyDataSetChanged();
            } else {
                // Storing failed, so undo the change to the list
                Toast.makeText(getContext(), getString(R.string.additional_charges_failure), Toast.LENGTH_SHORT).show();
                if(existingIndex >= 0) {
                    if(previousItem != null)
                        items.set(existingIndex, previousItem);
                } else {
                    items.remove(newItem);
                }
            }
        }
    }

    /**
     * Writes every charge, ticked or not, as one JSON string. It returns false only when that
     * string is over the size limit, in which case nothing is written and the earlier stored value
     * stays; an empty list clears the preference and counts as saved.
     */
    private boolean saveToSettings() {
        boolean saved = true;
        JSONObject allItems = buildAllChargesJson();
        if(allItems != null) {
            String values = allItems.toString();
            // Values larger than 2048 bytes are not stored
            if(values.getBytes(StandardCharsets.UTF_8).length <= 2048) {
                settings.putString(getString(R.string.pref_additional_charges), values);
            } else {
                saved = false;
            }
        } else
            settings.putString(getString(R.string.pref_additional_charges), null);

        return saved;
    }

    /**
     * Fills items from two sources, the passed charges and the stored list. In each, a JSON error
     * stops reading at the bad entry; entries read before it are kept.
     */
    private void loadItems(String previousChargesJson) {
        ArrayList<BillLine> passedCharges = new ArrayList<>();
        if(previousChargesJson != null) {
            try {
                JSONObject passed = new JSONObject(previousChargesJson);
                JSONArray passedItems = passed.getJSONArray("items");

                for(int i = 0; i < passedItems.length(); ++i) {
                    JSONObject passedItem = passedItems.getJSONObject(i);
                    String passedName = passedItem.getString("name");
                    double passedValue = passedItem.getDouble("value");
                    JSONArray passedTax = passedItem.isNull("tax") ? null : passedItem.getJSONArray("tax");

                    BillLine passedItemBLine = new BillLine(passedName, passedValue, passedTax);
                    passedCharges.add(passedItemBLine);
                }
            } catch (JSONException je) {
                if(AppUtils.debugMode) je.printStackTrace();
            }
        }

        // The stored list alone decides which rows appear and in what order; a passed charge with
        // no matching stored entry is not shown.
        String allValues = settings.getString(getString(R.string.pref_additional_charges), null);
        if(allValues != null) {
            try {
                JSONObject allJson = new JSONObject(allValues);
                JSONArray allItems = allJson.getJSONArray("items");

                for(int i = 0; i < allItems.length(); ++i) {
                    JSONObject item = allItems.getJSONObject(i);
                    String name = item.getString("name");
                    double value = item.getDouble("value");
                    JSONArray tax = item.isNull("tax") ? null : item.getJSONArray("tax");

                    // Stored charges that were passed in are shown checked, with the passed value and tax
                    BillLine itemBLine = new BillLine(name, value, tax);
                    // Matching relies on BillLine's equals.
                    int passedChargeIndex = passedCharges.indexOf(itemBLine);
                    if(passedChargeIndex >= 0) {
                        BillLine passedValue = passedCharges.get(passedChargeIndex);
                        BillLine savedItemBLine = new BillLine(name, passedValue.getValue(), passedValue.getTax(), true);
                        items.add(savedItemBLine);
                    } else {
                        items.add(new BillLine(name, value, tax, false));
                    }
                }
            } catch (JSONException je) {
                if(AppUtils.debugMode) je.printStackTrace();
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Serializes every item and sums computeTotal over those that serialize; an item whose toJson
     * returns null is skipped and left out of the total. Returns null when nothing was added, for
     * example on an empty list.
     */
    private JSONObject buildAllChargesJson() {
        JSONArray allEntries = new JSONArray();
        JSONObject values = null;
        double total = 0.0;

        for (BillLine item : items) {
            JSONObject itemObject = item.toJson();
            if (itemObject != null) {
                allEntries.put(itemObject);
                total += item.computeTotal();
            }
        }

        if(allEntries.length() > 0) {
            values = new JSONObject();
            try {
                values.put("items", allEntries);
                values.put("total", total);
            } catch (JSONException je) {
                if(AppUtils.debugMode) je.printStackTrace();
            }
        }

        return values;
    }

    /**
     * Same shape as buildAllChargesJson but limited to ticked items; two ticked charges totalling
     * 10 and 5 give "total" 15.0.
     */
    private JSONObject buildSelectedChargesJson() {
        JSONArray selectedEntries = new JSONArray();
        JSONObject values = null;
        double total = 0.0;

        for (BillLine item : items) {
            if(item.isIncluded()) {
                JSONObject itemObject = item.toJson();
                if (itemObject != null) {
                    selectedEntries.put(itemObject);
                    total += item.computeTotal();
                }
            }
        }

        if(selectedEntries.length() > 0) {
            values = new JSONObject();
            try {
                values.put("items", selectedEntries);
                values.put("total", total);
            } catch (JSONException je) {
                if(AppUtils.debugMode) je.printStackTrace();
            }
        }

        return values;
    }

    /**
     * Closes the soft keyboard from the window holding the clicked view before the dialog is
     * dismissed.
     */
    private void hideKeyboard(View v) {
        if(v != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
