/*
 * Shows the active inventory items in a list with each item's total stock quantity, and narrows
 * that list by a search query and an optional low-stock threshold. Items are loaded from ItemStore
 * into allItems. StockAdapter.filterItems copies a filtered subset of allItems into visibleItems,
 * which is the list the adapter displays. Filtering runs on a new background thread behind a
 * progress dialog and publishes its result on the UI thread. InventoryManager change callbacks
 * reload both lists, and tapping a row or its button opens a stock screen for that item's token.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import base.BaseActivity;

import app.model.LineItem2;

import app.storage.InventoryManager;
import app.storage.ItemStore;

import ui.ActionBarHelper;

public class InventorySummary extends BaseActivity implements InventoryManager.InventoryListener {

    private TextView emptyView;
    private RecyclerView recyclerView;
    private StockAdapter adapter;
    /**
     * Rows the adapter actually shows. refreshList replaces the whole list, and so does the
     * UI-thread step of filterItems.
     */
    private ArrayList visibleItems = new ArrayList();
    /**
     * Full set of active items from the last refreshList. It is the only source that filterItems
     * reads, so a filter never widens beyond it.
     */
    private ArrayList allItems = new ArrayList();
    private InventoryManager stockManager;
    private ProgressDialog progressDialog;
    private ItemStore itemRepository;
    private CheckBox lowStockCheckBox;
    private TextInputLayout thresholdLayout;
    private EditText thresholdInput;
    /**
     * An item counts as low stock when its total quantity is at or below this value. Text in the
     * threshold field that fails to parse leaves the last parsed value in place.
     */
    private double lowStockThreshold = 5.0;
    /**
     * An empty query means no text filter. It is updated on every keystroke in the search view.
     */
    private String searchQuery = "";

    /**
     * Dismisses only when the dialog is showing, so each filter pass can call it without tracking
     * whether an earlier pass already closed the dialog.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reloads both lists from ItemStore, so visibleItems drops any search or low-stock narrowing
     * until the next filterItems call. The choice between the list and the empty view is made from
     * the full active list.
     */
    private void refreshList() {
        visibleItems.clear();
        allItems.clear();
        visibleItems.addAll(itemRepository.getActiveItems());
        // allItems gets the same items as visibleItems, so later filtering starts from the
        // complete set.
        allItems.addAll(visibleItems);
        adapter.notifyDataSetChanged();

        if (visibleItems.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Ignores the change code and payload and reloads everything. Calls arrive through the Handler
     * registered in onCreate.
     */
    @Override
    public void onInventoryChanged(int code, HashMap data) {
        refreshList();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_inventory_summary);

        ActionBarHelper supportActionBar = getActionBarHelper();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The Handler is created on the main thread during onCreate, so callbacks run where
        // refreshList may touch views. onDestroy removes this listener.
        stockManager = InventoryManager.getInstance(this);
        stockManager.addListener(this, new Handler());

        recyclerView = findViewById(R.id.item_list);
        emptyView = findViewById(R.id.empty_list);
        lowStockCheckBox = findViewById(R.id.low_stock_check);
        thresholdLayout = findViewById(R.id.threshold_layout);
        thresholdInput = findViewById(R.id.stockEditText);

        itemRepository = ItemStore.getInstance(this);
        // The adapter has to be attached before the refreshList call at the end of onCreate,
        // because refreshList calls notifyDataSetChanged on it.
        adapter = new StockAdapter();
        recyclerView.setAdapter(adapter);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new NPALinearLayoutManager(this));
        }

        // Checking the box shows the threshold field. Unchecking hides it with INVISIBLE, so it
        // keeps its layout space. Both cases refilter, because filterItems reads the box's checked
        // state.
        lowStockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton check, boolean checked) {
                if (checked) {
                    thresholdLayout.setVisibility(View.VISIBLE);
                    // Setting the text fires the TextWatcher below, which reparses the value and
                    // calls filterItems too, so checking the box filters twice. The full value
                    // is shown, so 7.9 shows as "7.9".
                    thresholdInput.setText(String.valueOf(lowStockThreshold));
                } else {
                    thresholdLayout.setVisibility(View.INVISIBLE);
                }
                adapter.filterItems();
            }
        });

        thresholdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable input) {
                // Text such as "" or "abc" throws NumberFormatException, which is caught, so
                // lowStockThreshold keeps its previous value (for example 5.0). The list is still
                // refiltered after a failed parse.
                String text = input.toString();
                try {
                    lowStockThreshold = Double.parseDouble(text);
                } catch (NumberFormatException ex) {
                    if (AppUtils.debugMode) {
                        ex.printStackTrace();
                    }
                }
                adapter.filterItems();
            }
        });

        refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Connects the search action view to this activity's searchable configuration and
        // refilters as the query text changes.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    searchQuery = query;
                    adapter.filterItems();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves the submit to the SearchView's default handling.
                    // Filtering has already happened on text change.
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stockManager.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the home button is handled here. The activity finishes, and the item is still
            // passed to super.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over visibleItems. It also owns the background filtering that rebuilds that list.
     */
    private class StockAdapter extends RecyclerView.Adapter {

        private NumberFormat numberFormat;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((StockViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        class StockViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameText;
            private final TextView codeText;
            private final TextView quantityText;
            private final ImageButton actionButton;

            public StockViewHolder(View viewItem) {
                super(viewItem);
                nameText = viewItem.findViewById(R.id.name);
                codeText = viewItem.findViewById(R.id.code);
                quantityText = viewItem.findViewById(R.id.quantity);
                actionButton = viewItem.findViewById(R.id.add_item_button);
            }
        }

        @Override
        public StockViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
            View itemView = LayoutInflater.from(parentView.getContext())
                    .inflate(R.layout.inventory_item_view, parentView, false);
            return new StockViewHolder(itemView);
        }

        /**
         * The position check skips binding when the position falls past the current list. Quantity
         * is read from stockManager by token at bind time, so a rebind shows the current total.
         */
        public void bindItem(StockViewHolder holder, final int position) {
            if (position < visibleItems.size()) {
                String name = ((LineItem2) visibleItems.get(position)).getName();
                String code = ((LineItem2) visibleItems.get(position)).getItemCode();
                String token = ((LineItem2) visibleItems.get(position)).getToken();
                double quantity = stockManager.getTotalQuantity(token);
                holder.nameText.setText(name);
                holder.codeText.setText(code);
                holder.quantityText.setText(String.valueOf(quantity));
                // The colour bands are fixed at 5.0 and do not follow lowStockThreshold. A
                // quantity of 7 gets the secondary colour, 5 or 0.5 gets the caution colour, and 0
                // or -1 gets the error colour.
                if (quantity > 5.0) {
                    holder.quantityText.setTextColor(ContextCompat.getColor(InventorySummary.this,
                            R.color.colorTextSecondary));
                } else if (quantity <= 5.0 && quantity > 0.0) {
                    holder.quantityText.setTextColor(ContextCompat.getColor(InventorySummary.this,
                            R.color.colorCautionMedium));
                } else {
                    holder.quantityText.setTextColor(ContextCompat.getColor(InventorySummary.this,
                            R.color.colorError));
                }

                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(InventorySummary.this, AddStock.class);
                        // REORDER_TO_FRONT brings an already running instance of the target
                        // activity forward instead of stacking a new one, and the token extra
                        // tells it which item to show.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("item_token", token);
                        InventorySummary.this.startActivity(intent);
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(InventorySummary.this, StockEntryActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("item_token", token);
                        InventorySummary.this.startActivity(intent);
                    }
                });
            }
        }

        {
            numberFormat = NumberFormat.getInstance(Locale.US);
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        // Rebuilds the visible list from the search query and the low-stock filter on a worker thread.
        private void filterItems() {
            showProgress();
            new Thread() {
                @Override
                public void run() {
                    // The checkbox state is read once per pass, so toggling it mid-pass only
                    // affects the next pass that the toggle starts.
                    boolean lowStockOnly = lowStockCheckBox.isChecked();
                    final ArrayList result = new ArrayList();

                    // Chooses one of three paths: a search query (optionally combined with low
                    // stock), low stock only, or no filter at all (a copy of allItems).
                    if (searchQuery != null && !searchQuery.isEmpty()) {
                        ArrayList matches = new ArrayList();
                        Iterator iterator = allItems.iterator();

                        while (iterator.hasNext()) {
                            LineItem2 product = (LineItem2) iterator.next();

                            // The low-stock check runs before the text match, so an item above the
                            // threshold is skipped even when its name matches.
                            if (lowStockOnly) {
                                String token = product.getToken();
                                double quantity = stockManager.getTotalQuantity(token);
                                if (quantity > lowStockThreshold) {
                                    continue;
                                }
                            }

                            String name = product.getName();
                            String code = product.getItemCode();
                            String barcode = product.getBarcode();

                            // The match is a case-insensitive substring test on name, then item
                            // code, then barcode. The else-if chain adds a product once even if
                            // several fields match. For example, the query "AB" matches the name
                            // "Cable" because "cable" contains "ab". Null fields are skipped.
                            if (name != null &&
                                    name.toLowerCase().contains(searchQuery.toLowerCase())) {
                                matches.add(product);
                            } else if (code != null &&
                                    code.toLowerCase().contains(searchQuery.toLowerCase())) {
                                matches.add(product);
                            } else if (barcode != null &&
                                    barcode.toLowerCase().contains(searchQuery.toLowerCase())) {
                                matches.add(product);
                            }
                        }

                        result.addAll(matches);
                    } else if (lowStockOnly) {
                        ArrayList lowStockItems = new ArrayList();
                        Iterator iterator = allItems.iterator();

                        while (iterator.hasNext()) {
                            LineItem2 product = (LineItem2) iterator.next();
                            String token = product.getToken();
                            double quantity = stockManager.getTotalQuantity(token);

                            // The threshold is inclusive. With 5.0, a quantity of exactly 5.0 is
                            // kept and 5.01 is dropped.
                            if (quantity <= lowStockThreshold) {
                                lowStockItems.add(product);
                            }
                        }

                        result.addAll(lowStockItems);
                    } else {
                        result.addAll(allItems);
                    }

                    // The list swap happens on the UI thread, where the adapter reads it. Each
                    // call starts its own thread, so when passes overlap, the one that posts last
                    // sets visibleItems.
                    InventorySummary.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            visibleItems.clear();
                            visibleItems.addAll(result);
                            dismissProgress();
                            StockAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            }.start();
        }


    }
}
