/*
 * Keeps a list of named extra fields, each with a value and a tick, stored as one JSON string in
 * preferences, and returns the ticked ones to a caller. newInstance puts the caller's payload in
 * the arguments, onCreate reads it and the store, and onCreateView wires the buttons before
 * loadItems merges stored fields with that payload. Adds and deletes change items and then
 * persistItems rewrites the whole stored string. OK reports the ticked fields with status 1;
 * Cancel reports RESULT_CANCELED with null.
 */
package app.dialogs;

import android.app.Activity;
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.BillEntry;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class AdditionalFieldsDialog extends DialogFragment {
    private PreferenceStore settingsStore;

    /**
     * Holds BillEntry objects in display order; the adapter renders this list directly, so a
     * change shows only after notifyDataSetChanged.
     */
    private ArrayList items = new ArrayList();

    private ItemAdapter itemAdapter;

    private EditText nameInput;

    private EditText valueInput;

    /**
     * Set in onCreate from the "additional_fields" argument and read once by loadItems; stays null
     * when newInstance got a null payload.
     */
    private String savedFieldsJson = null;

    /**
     * Held per instance, so each dialog notifies only the listener it was created with.
     */
    private ResultListener resultListener;


    /**
     * Returns true only when the string was written. The check counts UTF-8 bytes of the whole
     * JSON text, keys and brackets included, so two-byte characters use up the 2048-byte limit
     * twice as fast as ASCII. Over the limit nothing is written and false is returned; with no
     * items the stored value is cleared to null and false is also returned.
     */
    private boolean persistItems() {
        boolean success = false;
        JSONObject entryObj = this.buildAllItemsJson();

        if (entryObj != null) {
            if (entryObj.toString().getBytes(StandardCharsets.UTF_8).length <= 2048) {
                settingsStore.putString(getString(R.string.pref_fields), entryObj.toString());
                success = true;
            }
        } else {
            settingsStore.putString(getString(R.string.pref_fields), null);
        }

        return success;
    }

    /**
     * Matches names exactly and case-sensitively, stopping at the first match: a new name appends,
     * an existing name is overwritten in place, and either way the saved entry is ticked. With an
     * empty name or value nothing happens, so the OK handler can call this when the inputs are
     * empty.
     */
    private void saveItem() {
        String name = nameInput.getText().toString();
        String val = valueInput.getText().toString();

        if (!name.isEmpty() && !val.isEmpty()) {
            BillEntry entry =  new BillEntry(name, val, true);
            int index = -1;
            BillEntry oldEntry = null;

            for (int i = 0; i < items.size(); i++) {
                if (((BillEntry)items.get(i)).getName().equals(name)) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                oldEntry = (BillEntry)items.get(index);
                items.set(index, entry);
            } else {
                items.add(entry);
            }

            // If the write is refused, the list is put back: with the stored text near 2048 bytes,
            // a new field that pushes it over shows the toast and is removed again, and a replaced
            // entry gets its old value back at the same index.
            boolean saved = this.persistItems();
            if (saved) {
                this.itemAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getContext(), getString(R.string.payment_info_exceeded), Toast.LENGTH_SHORT).show();
                if (index >= 0) {
                    if (oldEntry != null) {
                        items.set(index, oldEntry);
                    }
                } else {
                    items.remove(entry);
                }
            }
        }
    }

    /**
     * Entries whose toJson gives null are skipped; with nothing left it returns null rather than
     * an empty object, which persistItems treats as clearing the stored value.
     */
    private JSONObject buildAllItemsJson() {
        JSONObject payload = new JSONObject();
        JSONArray infoArray = new JSONArray();

        for (Object item : this.items) {
            JSONObject infoEntry = ((BillEntry)item).toJson();
            if (infoEntry != null) {
                infoArray.put(infoEntry);
            }
        }

        if (infoArray.length() > 0) {
            try {
                payload.put("items", infoArray);
            } catch (JSONException e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        } else {
            payload = null;
        }

        return payload;
    }

    /**
     * Same shape as buildAllItemsJson but only ticked items, giving {"items":[...]} or null when
     * nothing is ticked; this is what OK sends to the listener.
     */
    private JSONObject buildSelectedItemsJson() {
        JSONObject payload = new JSONObject();
        JSONArray infoArray = new JSONArray();

        for (Object item : this.items) {
            if (((BillEntry)item).isChecked()) {
                JSONObject infoEntry = ((BillEntry) item).toJson();
                if (infoEntry != null) {
                    infoArray.put(infoEntry);
                }
            }
        }

        if (infoArray.length() > 0) {
            try {
                payload.put("items", infoArray);
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        } else {
            payload = null;
        }

        return payload;
    }

    private void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public interface ResultListener {
        void onResult(int status, JSONObject payload);
    }

    /**
     * The payload travels as a string in the arguments, but the listener is set only on this
     * instance, so one rebuilt through the empty constructor has none; the button handlers check
     * for that.
     */
    public static AdditionalFieldsDialog newInstance(JSONObject payload, ResultListener result) {
        Bundle args = new Bundle();
        if (payload != null) {
            args.putString("additional_fields", payload.toString());
        }
        AdditionalFieldsDialog fragment = new AdditionalFieldsDialog();
        fragment.resultListener = result;
        fragment.setArguments(args);
        return fragment;
    }

    public AdditionalFieldsDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.savedFieldsJson = args.getString("additional_fields", null);
        }

        this.settingsStore = PreferenceStore.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_additional_field, container, false);

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.add_field_caption));

        // The title feature has to be requested before the dialog shows its content, and the
        // resize mode lets the inputs stay above the soft keyboard.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        this.nameInput = v.findViewById(R.id.name);
        this.valueInput = v.findViewById(R.id.value);

        RecyclerView itemListView = v.findViewById(R.id.item_list);
        this.itemAdapter = new ItemAdapter();

        if (itemListView != null) {
            Context context = v.getContext();
            itemListView.setLayoutManager(new NPALinearLayoutManager(context));
            itemListView.setAdapter(itemAdapter);
        }

        Button addButton = v.findViewById(R.id.add_button);
        Button okButton = v.findViewById(R.id.ok_button);
        Button cancelButton = v.findViewById(R.id.cancel_button);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString();
                String val = valueInput.getText().toString();

                // Repeats saveItem's check only to show the toast; the inputs are cleared even
                // when the save was refused for size.
                if (!name.isEmpty() && !val.isEmpty()) {
                    saveItem();
                    nameInput.setText("");
                    valueInput.setText("");
                    nameInput.requestFocus();
                } else {
                    Toast.makeText(getContext(), getString(R.string.fields_cant_be_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text still in the inputs is saved first, so a field typed but not added is
                // included if it fits; the payload may be null.
                saveItem();
                if (resultListener != null) {
                    resultListener.onResult(1, buildSelectedItemsJson());
                }
                hideKeyboard(v);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultListener != null) {
                    resultListener.onResult(Activity.RESULT_CANCELED, null);
                }
                hideKeyboard(v);
                dismiss();
            }
        });

        // Has to run after itemAdapter is created, because loadItems ends with
        // notifyDataSetChanged.
        loadItems(this.savedFieldsJson);

        return v;
    }

    /**
     * Stored fields decide which rows exist and their order; the payload only marks them. A stored
     * field equal, by BillEntry equality, to a payload entry comes in ticked with the payload's
     * value, any other unticked with its stored value, and payload fields absent from storage are
     * not shown. Example: stored A=1, B=2 with payload A=1 gives A ticked and B unticked. A JSON
     * error ends that source's loop but keeps entries read before it.
     */
    private void loadItems(String infoStr) {
        ArrayList refItems = new ArrayList();

        if (infoStr != null) {
            try {
                JSONObject payload = new JSONObject(infoStr);
                JSONArray fields = payload.getJSONArray("items");

                for (int cnt = 0; cnt < fields.length(); cnt++) {
                    JSONObject itemObj = fields.getJSONObject(cnt);
                    String name = itemObj.getString("name");
                    String val = itemObj.getString("value");

                    refItems.add(new BillEntry(name, val));
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }

        String payload = settingsStore.getString(getString(R.string.pref_fields), null);
        if (payload != null) {
            try {
                JSONObject infoObj = new JSONObject(payload);
                JSONArray fields = infoObj.getJSONArray("items");

                for (int cnt = 0; cnt < fields.length(); cnt++) {
                    JSONObject itemObj = fields.getJSONObject(cnt);
                    String name = itemObj.getString("name");
                    String val = itemObj.getString("value");

                    int index = refItems.indexOf(new BillEntry(name, val));
                    if (index >= 0) {
                        BillEntry refEntry = (BillEntry)refItems.get(index);
                        items.add(new BillEntry(name, refEntry.getValue(), true));
                    } else {
                        items.add(new BillEntry(name, val, false));
                    }
                }

            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }

        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog mDialog = getDialog();
        if (mDialog != null) {
            Window window = mDialog.getWindow();
            if (window != null) {
                // Done here because the window exists only once the dialog starts; width fills the
                // screen and height follows the content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_content_additional_field_compact, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder)holder, position);
        }

        /**
         * Listeners are attached before the row is filled, so setChecked at the end fires this
         * item's new listener rather than one left on a recycled holder by another item.
         */
        public void bindItem(final ItemViewHolder holder, int position) {
            final BillEntry item = (BillEntry) (items.get(position));
            final String name = item.getName();
            final String value = item.getValue();
            boolean checked = item.isChecked();

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.setChecked(isChecked);
                }
            });

            // Removal is by object and persisted at once without checking the result; removing the
            // last field clears the stored value.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.remove(item);
                    notifyDataSetChanged();
                    persistItems();
                }
            });

            holder.labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.checkBox.toggle();
                }
            });

            holder.valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // load item into input fields for editing
                    nameInput.setText(name);
                    // Pressing Add with the name unchanged then replaces this entry in place; a
                    // changed name adds a new one.
                    valueInput.setText(value);
                }
            });

            holder.labelView.setText(name);
            holder.valueView.setText(value);
            holder.checkBox.setChecked(checked);

        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            final CheckBox checkBox;
            final TextView labelView;
            final TextView valueView;
            final ImageButton deleteButton;
            public ItemViewHolder(View itemView) {
                super(itemView);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
                this.labelView = (TextView) itemView.findViewById(R.id.field_name);
                this.valueView = (TextView) itemView.findViewById(R.id.field_value);
                this.deleteButton = itemView.findViewById(R.id.field_clear_button);
            }
        }
    }
}
