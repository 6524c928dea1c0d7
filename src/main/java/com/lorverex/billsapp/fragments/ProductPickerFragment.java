/*
 * Dialog that shows a searchable grid of active products and builds the list of selected items for
 * an invoice. Products are reloaded from ItemStore on every resume, with a placeholder entry of
 * item code "000" appended that opens AddProductActivity; returning from that screen reloads the
 * grid. Taps and long presses pass the product to ItemSelector, whose change callback rebuilds the
 * adapter's highlighted tokens from selectedItems. Typing in the search field is debounced through
 * a Timer, and when the filter reports true its first product is selected automatically. Both the
 * Done button and onDismiss send selectedItems to SelectionListener.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AddProductActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.adapters.ProductAdapter;

import app.model.LineItem;
import app.model.LineItem2;

import app.storage.ItemStore;

import app.util.ItemSelector;

public class ProductPickerFragment extends DialogFragment {
    private boolean isInventory;
    private int invoiceType;
    /**
     * Replaced wholesale by reloadProducts; onCreate builds the adapter over this initial empty
     * list, and later lists reach it through setItems.
     */
    private ArrayList products = new ArrayList();
    private ProductAdapter productAdapter;
    /**
     * Starts empty, but onCreate swaps in the "selected" list from the arguments; ItemSelector is
     * built with it, and refreshAdapter and the listener read it.
     */
    private ArrayList selectedItems = new ArrayList();
    private ItemSelector cartManager;
    private EditText searchField;
    /**
     * A cancelled Timer cannot schedule again, so each edit replaces this with a fresh Timer;
     * onDestroy cancels the last one.
     */
    private Timer searchTimer;
    /**
     * 0 for invoice types 1 and 2 and 1 for every other type; it is passed to the adapter and to
     * ItemSelector.selectItem.
     */
    private int priceMode;
    private ItemStore productStore;
    private SelectionListener selectionListener;

    public interface SelectionListener {
        void onSelectionChanged(ArrayList items);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }



    public ProductPickerFragment() {
        searchTimer = new Timer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code used when the placeholder entry opens AddProductActivity;
        // resultCode is not checked, so the grid reloads even when the user backs out of that
        // screen.
        if (1001 == requestCode) {
            reloadProducts();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            isInventory = arguments.getBoolean("inventory", false);
            // Takes the caller's list from the bundle; if the key is absent this yields null in
            // place of the empty default.
            selectedItems = arguments.getParcelableArrayList("selected");
            // Defaults to 1, which the switch below maps to priceMode 0.
            invoiceType = arguments.getInt("invoice_type", 1);
        }
        // The switch runs even without arguments, and then invoiceType is still 0, which gives
        // priceMode 1.
        switch (invoiceType) {
            case 1:
            case 2:
                priceMode = 0;
                break;
            default:
                priceMode = 1;
                break;
        }

        productStore = ItemStore.getInstance(getContext());

        productAdapter = new ProductAdapter(getContext(), products, priceMode);

        cartManager = new ItemSelector(getContext(), isInventory, selectedItems, invoiceType);
    }

    private void reloadProducts() {
        // Fetches a fresh list from the store each time, so products added in AddProductActivity
        // appear; the placeholder is appended after all real products.
        products = productStore.getActiveItems();
        // Placeholder entry that opens the "add product" screen
        products.add(new LineItem2("000", getString(R.string.txt_quick_bill_new_item), Double.valueOf(0.0), null, null, null, null, null, null,
                false, 0.0, null, null, false, null, 1, 0, 0L));
        productAdapter.setItems(products);
    }

    private void addItem(LineItem2 product) {
        if (product != null) {
            // The listener is set again before each selection so that the grid highlight refreshes
            // when ItemSelector reports a change.
            cartManager.setListener(new ItemSelector.ItemListener() {
                @Override
                public void onItemsChanged(ArrayList updatedList) {
                    refreshAdapter();
                }
            });
            cartManager.selectItem(product, priceMode, getFragmentManager());
        }
    }

    private void removeItem(LineItem2 product) {
        if (product != null) {
            String productToken = product.getToken();
            int count = 0;
            LineItem selectedItem = null;
            // Counts the selected lines that carry this product's token and stops once it reaches
            // two. Zero or one match opens ItemSelector.editItem on that line, and selectedItem
            // stays null when nothing matched. Two or more matches, for example the same product
            // added three times, only show a Toast naming the product.
            for (LineItem item : (ArrayList<LineItem>) selectedItems) {
                if (productToken.equals(item.getItemToken())) {
                    if (selectedItem == null) {
                        selectedItem = item;
                    }
                    count++;
                }
                if (count > 1) {
                    break;
                }
            }
            if (count <= 1) {
                cartManager.setListener(new ItemSelector.ItemListener() {
                    @Override
                    public void onItemsChanged(ArrayList updatedList) {
                        refreshAdapter();
                    }
                });
                cartManager.editItem(selectedItem, getFragmentManager());
            } else {
                Toast.makeText(getContext(), getString(R.string.msg_item_added, product.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void refreshAdapter() {
        // Update the selected ids list
        ArrayList selectedIds = new ArrayList<>();
        for (LineItem item : (ArrayList<LineItem>) selectedItems) {
            selectedIds.add(item.getItemToken());
        }
        productAdapter.setSelected(selectedIds);
        productAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_picker, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        searchField = v.findViewById(R.id.text_field_search);
        GridView productsGrid = v.findViewById(R.id.itemsGrid);
        productsGrid.setAdapter(productAdapter);
        productsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                LineItem2 product = productAdapter.getProduct(pos);
                if (product != null) {
                    // "000" marks the placeholder appended by reloadProducts; tapping it opens the
                    // add-product screen with request code 1001 instead of selecting it.
                    if ("000".equals(product.getItemCode())) {
                        Intent i = new Intent(getContext(), AddProductActivity.class);
                        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an AddProductActivity already in
                        // the task to the front instead of starting another one.
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(i, 1001);
                    } else {
                        addItem(product);
                    }
                }
            }
        });
        productsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                LineItem2 product = productAdapter.getProduct(pos);
                // A long press on the placeholder returns false, leaving the event unconsumed.
                if (product != null && !"000".equals(product.getItemCode())) {
                    removeItem(product);
                    return true;
                }
                return false;
            }
        });

        Button doneButton = v.findViewById(R.id.button_done);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce: each edit cancels any pending search and schedules a new one 500 ms
                // later, so typing "milk" quickly runs a single search for "milk".
                searchTimer.cancel();
                searchTimer = new Timer();
                searchTimer.schedule(new SearchTask(editable.toString()), 500);
            }
        });
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift, a touch whose raw X is within the end drawable's width of the
                // field's right edge counts as a tap on the clear icon. It empties the field,
                // which in turn schedules a search for the empty query.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (searchField.getCompoundDrawables()[2] != null
                            && event.getRawX() >= (searchField.getRight()
                            - searchField.getCompoundDrawables()[2].getBounds().width())) {
                        searchField.setText("");
                        return true;
                    }
                }
                return false;
            }
        });
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Consumes Enter so the field does not act on it; every other key passes through.
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send back a notification
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(selectedItems);
                }
                // dismiss() reaches onDismiss, which reports again, so a Done tap sends the same
                // list to the listener twice, and listeners must tolerate repeated calls.
                dismiss();
            }
        });
        // Marks products that are already selected as soon as the view is built, before any
        // ItemSelector callback has fired.
        refreshAdapter();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also covers the first display, because onCreate only builds the adapter over an empty
        // list.
        reloadProducts();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // The height is 80 percent of the screen height in pixels, for example 1600 px on
                // a 2000 px screen, so the grid scrolls inside a fixed-size dialog.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (displayMetrics.heightPixels * 0.8));
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Send back a notification
        if (selectionListener != null) {
            // Reached after Done, a back press or an outside tap, so every way out reports
            // selectedItems.
            selectionListener.onSelectionChanged(selectedItems);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so that a pending SearchTask does not run after the fragment is
        // destroyed.
        searchTimer.cancel();
    }

    /**
     * Returns an instance of this fragment.
     *
     * @return A new instance of fragment ProductPickerFragment.
     */
    public static ProductPickerFragment newInstance(boolean isInventory, ArrayList selectedItems, int invoiceType) {
        ProductPickerFragment fragment = new ProductPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("inventory", isInventory);
        // The list travels as a parcelable ArrayList, so its elements must be Parcelable.
        args.putParcelableArrayList("selected", selectedItems);
        args.putInt("invoice_type", invoiceType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on the Timer's background thread and moves all view and adapter work onto the UI thread
     * through the activity.
     */
    private class SearchTask extends TimerTask {
        String query;

        SearchTask(String str) {
            query = str;
        }

        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int resId = R.drawable.ic_search;
                    // Shows the clear icon whenever the query is non-empty, which matches the
                    // touch handler that clears the field on that icon.
                    if (query.length() > 0) {
                        resId = R.drawable.ic_clear;
                    }
                    searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);

                    // When applyFilter reports true, the adapter's first product is selected and
                    // the field is cleared. Clearing fires afterTextChanged again, so a search for
                    // "" runs 500 ms later and resets the icon to search.
                    if (productAdapter.applyFilter(query)) {
                        LineItem2 product = productAdapter.getProduct(0);
                        addItem(product);
                        searchField.setText("");
                        hideKeyboard(searchField);
                    }
                }
            });
        }
    }

    private void hideKeyboard(View viewWithKeyboard) {
        if (viewWithKeyboard != null) {
            // Uses getContext(), so the fragment must still be attached when this runs.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewWithKeyboard.getWindowToken(), 0);
        }
    }
}
