/*
 * Shows a dialog listing bill category names; tapping a row stores that row's position in
 * preferences, notifies a change listener and closes the dialog. reloadCategories builds the list
 * from the user-added categories in BillCategoryStore, followed by the fixed names from the
 * categories_array resource. The toolbar's add action opens a second dialog that saves a new
 * category. Each user-added row carries a remove button. Both actions write to the store and then
 * rebuild the list. Building the list relies on onCreate having loaded the defaults, which the
 * fragment lifecycle does before onCreateView.
 */
package app.dialogs;

import app.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import app.model.BillCategory;
import app.storage.BillCategoryStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class CategoryFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Built-in names from the categories_array resource, loaded in onCreate; rows whose name is in
     * this array get no remove button.
     */
    private String[] defaults;
    /**
     * CategoryAdapter reads the categories field directly, so the adapter must be notified after
     * each change to that list.
     */
    private ArrayAdapter adapter;
    private PreferenceStore settings;

    /**
     * Names shown in the list, in display order: user-added names first, then defaults. Row
     * positions index into this list, and that index is what onItemClick stores.
     */
    private ArrayList categories = new ArrayList();
    /**
     * Held per instance, so each dialog notifies only the listener it was created with.
     */
    private CategoryChangeListener listener;

    /**
     * The listener is stored in a field, not in the empty arguments bundle. Passing null is
     * allowed; onItemClick then falls back to the parent fragment or the activity.
     */
    public static CategoryFragment newInstance(CategoryChangeListener categoryListener) {
        Bundle args = new Bundle();
        CategoryFragment fragment = new CategoryFragment();
        fragment.listener = categoryListener;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens an input dialog for a new category name. The text is trimmed before the check, so a
     * name of only spaces counts as empty and gets a toast instead of being stored.
     */
    private void showAddDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle("Add Category");
        final EditText input = new EditText(getContext());
        input.setInputType(1);

        final String blockedChars = getString(R.string.blocked_char);
        // Each inserted character found in blocked_char is dropped. Returning null keeps
        // the input as entered.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
                return AppUtils.dropBlockedChars(charSequence, i, i2, blockedChars);
            }
        };

        input.setFilters(new InputFilter[]{filter});
        builder.setView(input);

        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString().trim();
                if (!name.isEmpty()) {
                    // The name is written to the store first and reloadCategories then rereads the
                    // store, so the new name appears ahead of the defaults.
                    BillCategoryStore.getInstance(getContext()).addCategory(new BillCategory(name));
                    reloadCategories();
                } else {
                    Toast.makeText(getContext(), "Please enter category name", Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Clears and refills categories on each call, so it can run after any add or remove without
     * keeping rows from an earlier load. Example: with stored names Rent and Gym and defaults Food
     * and Travel, the list becomes Rent, Gym, Food, Travel, and position 2 means Food.
     */
    private void reloadCategories() {
        this.categories.clear();
        ArrayList billCategories = BillCategoryStore.getInstance(getContext()).getAllCategories();
        Iterator it = billCategories.iterator();
        while (it.hasNext()) {
            String name = ((BillCategory) it.next()).getCategoryName();
            this.categories.add(name);
        }

        Collections.addAll(this.categories, this.defaults);
        // The adapter holds no copy of the list, so without this call the ListView keeps showing
        // the old rows.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = PreferenceStore.getInstance(getContext());
        this.defaults = getResources().getStringArray(R.array.categories_array);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.fragment_categories, container, false);
        getDialog().requestWindowFeature(1);
        getDialog().getWindow().setSoftInputMode(16);

        Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.categories));

        ListView listView = (ListView) dialogView.findViewById(R.id.nodes);
        // The adapter has to exist before reloadCategories runs below, because that method
        // notifies it.
        this.adapter = new CategoryAdapter(getContext(), R.layout.item_categories);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);

        reloadCategories();

        toolbar.inflateMenu(R.menu.fragment_categories);
        // Every menu click is reported as handled, including ids other than action_add.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_add) {
                    showAddDialog();
                }
                return true;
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
                window.setLayout(-2, -2);
            }
        }
    }

    /**
     * Stores the tapped position, not the name, under the selected_category key. It then looks for
     * a listener in this order: the one given to newInstance, the parent fragment, then the host
     * activity. The first one found is notified once; if none is found, only the preference is
     * written. The dialog closes in every case.
     */
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        this.settings.putInt(getString(R.string.selected_category), position);

        CategoryChangeListener changeListener = listener;
        if (changeListener == null && getParentFragment() instanceof CategoryChangeListener) {
            changeListener = (CategoryChangeListener) getParentFragment();
        }
        if (changeListener == null && getActivity() instanceof CategoryChangeListener) {
            changeListener = (CategoryChangeListener) getActivity();
        }
        if (changeListener != null) {
            changeListener.onChanged();
        }

        dismiss();
    }

    public interface CategoryChangeListener {
        void onChanged();
    }

    /**
     * Overrides getItem and getCount so rows come from the fragment's categories list rather than
     * from ArrayAdapter's own storage.
     */
    private class CategoryAdapter extends ArrayAdapter {
        CategoryAdapter(Context context, int layoutResId) {
            super(context, layoutResId);
        }

        public String getItem(int i) {
            return (String) CategoryFragment.this.categories.get(i);
        }

        public int getCount() {
            return CategoryFragment.this.categories.size();
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * A recycled row is reused when one is passed in. For each named row, the remove button's
         * visibility and click handler are therefore set again, replacing whatever the previous
         * row left behind.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_categories, parent, false);
            }

            TextView nameText = (TextView) convertView.findViewById(android.R.id.text1);
            ImageView deleteBtn = (ImageView) convertView.findViewById(R.id.remove);
            String name = getItem(pos);

            if (name != null) {
                nameText.setText(name);
                // only user-added categories can be removed
                if (!Arrays.asList(CategoryFragment.this.defaults).contains(name)) {
                    // A user-added name that equals a default fails the check above and gets no
                    // remove button.
                    deleteBtn.setVisibility(View.VISIBLE);
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Deletes by name through the store, then rebuilds the list so the row
                            // disappears.
                            BillCategoryStore.getInstance(CategoryAdapter.this.getContext()).removeCategory(name);
                            CategoryFragment.this.reloadCategories();
                        }
                    });
                } else {
                    deleteBtn.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }
}
