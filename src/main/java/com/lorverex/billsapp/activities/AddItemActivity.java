/*
 * Edits one bill line item at a time and hands the whole list of line items back to the screen
 * that started it. onCreate reads the item type, generate type, inventory flag, current list and
 * an edit index from the intent extras. When the index is set it clones that entry; otherwise it
 * builds a fresh item with a new token and the next item code. Text watchers, the unit spinner,
 * and the tax and discount fragment callbacks all write into that one item and then recompute the
 * totals. saveItem copies the form into the item, validates it, puts it in orderItems, and may
 * also store it as a product and queue a product sync. Product suggestions load on a background
 * executor and are posted back to the main thread.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import app.autosave.SubscriptionManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.DiscountFragment;
import com.lorverex.billsapp.fragments.TaxSelectFragment;
import com.lorverex.billsapp.fragments.TaxSelectionFragment;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapters.AccountSuggestionAdapter;

import app.model.ItemUnit;
import app.model.LineItem;
import app.model.LineItem2;
import app.model.ProductDetails;

import app.storage.InventoryManager;
import app.storage.ItemStore;
import app.storage.ItemUnitStore;
import app.storage.PreferenceStore;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

import analytics.Analytics;

import org.json.JSONArray;

public class AddItemActivity extends BaseActivity implements TaxSelectionFragment.TaxSelectionListener,
        DiscountFragment.OnDiscountChangedListener, InventoryManager.InventoryListener {
    /**
     * Only consulted in saveItem, where isSupported(1) decides whether an item whose token is not
     * yet stored may be auto-added to the product store.
     */
    private SubscriptionManager subscriptionManager = new SubscriptionManager(this);
    /**
     * The line item every listener writes into. ensureCurrentItem, loadProductIntoForm and
     * resetItemForm replace it. Code after onCreate assumes it is non-null.
     */
    private LineItem currentItem;
    private PreferenceStore settingsStore;
    private InventoryManager syncManager;
    private MenuItem profitMenuItem;
    private ArrayAdapter unitAdapter;
    private Button saveButton;
    private AutoCompleteTextView productNameInput;
    private AccountSuggestionAdapter suggestionAdapter;
    /**
     * Backing list of suggestionAdapter. It is only cleared and refilled inside the main-thread
     * post in loadProductSuggestions, so the adapter never sees it change from the worker thread.
     */
    private ArrayList productSuggestions = new ArrayList();
    private ItemStore productRepository;
    private TextView barcodeInput;
    private Button taxButton, altTaxButton, discountButton, altDiscountButton;
    private TextView taxLabel, altTaxLabel, taxAmountLabel, altAmountLabel, discountAmountLabel, altDiscountLabel, priceLabel, altPriceLabel, marginLabel, altMarginLabel, valueLabel, altValueLabel, primaryTotalLabel, altTotalLabel;
    /**
     * billToken comes from the extras and is passed to the stock check in saveItem. blockedText
     * holds the characters the shared input filter drops.
     */
    private String billToken = null, blockedText;
    private LinearLayout fixedPriceLayout, fixedLayout;
    private CheckBox serviceCheckBox;
    /**
     * The list returned to the caller. onCreate replaces it with the "orderItems" extra, and
     * saveItem and the delete action modify it in place.
     */
    private ArrayList orderItems = new ArrayList();
    /**
     * Read from the extras only when generateType is not 2, so generate type 2 always leaves
     * inventory handling off.
     */
    private boolean inventoryEnabled = false;
    /**
     * Set once a scan result carrying a barcode arrives and not cleared by resetItemForm. It only
     * decides whether saveItem logs the barcode analytics event.
     */
    private boolean barcodeScanned = false;
    /**
     * itemType 0 uses the purchase price field and primary views; other values use the secondary
     * price field and the alternate views. generateType 1 enables the stock check. editIndex -1
     * means the item is appended rather than replaced.
     */
    private int itemType = -1, generateType = -1, editIndex = -1;
    private TextView categoryText;
    private Spinner unitSpinner;
    private EditText quantityInput, purchasePriceInput,secondaryPriceInput;
    private TextView batchInput;
    private TextView expiryDateText;
    /**
     * Spinner data. It holds the first predefined unit, then every stored custom unit, then the
     * remaining predefined units. The listener treats position 0 as "no unit" and the last
     * position as "add custom unit".
     */
    private final ArrayList units = new ArrayList();
    private TextView descriptionInput,batchNoInput;

    /**
     * Parses and formats every amount in US style, so "1,234.5" parses to 1234.5. parse reads only
     * a leading number, so "12abc" yields 12. onCreate fixes output to two fraction digits.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * One filter instance shared by the product name and the batch-number inputs.
     */
    private InputFilter blockedCharsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Each inserted character listed in blockedText is dropped, whether typed or pasted.
            // blockedText must be assigned before any text reaches a filtered field; onCreate sets
            // it before populateForm runs.
            return AppUtils.dropBlockedChars(source, start, end, blockedText);
        }
    };

    /**
     * Returns false when the connectivity service is missing or no network is active. saveItem
     * uses it only to decide whether to queue a product sync.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Does nothing for a null view or a missing input service. It uses the view's window token, so
     * the view must still be attached.
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Parses the secondary price field with numberFormat; for example, "12.50" gives 12.5. An
     * empty or unparsable field gives 0.0, so saveItem stores a zero rate rather than failing.
     */
    public double getAltPrice() {
        String priceText = secondaryPriceInput.getText().toString();
        if (!priceText.isEmpty()) {
            try {
                return numberFormat.parse(priceText).doubleValue();
            } catch (ParseException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return 0.0;
    }

    /**
     * Defaults to 1.0 for an empty or unparsable field. A typed "0" still parses to 0, which
     * saveItem rejects as an invalid quantity.
     */
    public double getQuantity() {
        String qtyText = quantityInput.getText().toString();
        if (!qtyText.isEmpty()) {
            try {
                return numberFormat.parse(qtyText).doubleValue();
            } catch (ParseException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return 1.0;
    }

    /**
     * Same parsing as getAltPrice, but reads the purchase price field. saveItem uses it when
     * itemType is 0.
     */
    public double getPrice() {
        String purchasePriceText = purchasePriceInput.getText().toString();
        if (!purchasePriceText.isEmpty()) {
            try {
                return numberFormat.parse(purchasePriceText).doubleValue();
            } catch (ParseException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return 0.0;
    }

    private void refreshSuggestions() {
        this.suggestionAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the background executor; the list update and adapter notification are posted back
     * to the main thread.
     */
    private void loadProductSuggestions(Handler handler) {
        // Filled entirely on the worker thread, so the shared list is swapped in one step on the
        // main thread.
        ArrayList loaded = new ArrayList();
        for (LineItem2 product : (ArrayList<LineItem2>) productRepository.getActiveItems()) {
            loaded.add(product.toView(this));
        }
        // The post is needed because adapter data and notifyDataSetChanged must be touched on the
        // main looper, which is the handler's looper.
        handler.post(() -> {
            productSuggestions.clear();
            productSuggestions.addAll(loaded);
            AddItemActivity.this.refreshSuggestions();
        });
    }

    /**
     * Delete is shown only when an item exists, and the profit entry only when inventory is on.
     * updateMenuProfit runs here because it cannot set a title before profitMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_item, menu);

        MenuItem deleteMenuItem = menu.findItem(R.id.delete_item);
        // Kept in a field so inventory callbacks and populateForm can retitle it later. Until the
        // menu is inflated it is null and updateMenuProfit skips the title.
        profitMenuItem = menu.findItem(R.id.item_profit);

        if (currentItem != null) {
            deleteMenuItem.setVisible(true);
        } else {
            deleteMenuItem.setVisible(false);
        }

        profitMenuItem.setVisible(inventoryEnabled);
        updateMenuProfit();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);

        // Both limits are two, so display output always has two decimals; for example, 12.5 shows
        // as "12.50".
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle options = getIntent().getExtras();
        if (options != null) {
            itemType = options.getInt("type", -1);
            generateType = options.getInt("generatetype", -1);
            // Generate type 2 keeps inventoryEnabled false whatever the extra says.
            if (generateType != 2) {
                inventoryEnabled = options.getBoolean("inventory_enabled", false);
            }

            orderItems = options.getParcelableArrayList("orderItems");
            editIndex = options.getInt("index", -1);

            billToken = options.getString("bill_token", null);
            // Editing works on a clone, so the list entry is untouched until saveItem writes it
            // back. If cloning throws, currentItem stays null and ensureCurrentItem creates a new
            // item.
            if (editIndex >= 0 && orderItems != null) {
                try {
                    currentItem = (LineItem) ((LineItem) orderItems.get(editIndex)).clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Must run before any listener or populateForm can run, since all of them dereference
        // currentItem.
        ensureCurrentItem();

        saveButton = findViewById(R.id.saveBtn);
        Button doneBtn = findViewById(R.id.doneBtn);

        productNameInput = findViewById(R.id.prdNameInput);
        productNameInput.setFilters(new InputFilter[]{blockedCharsFilter});

        quantityInput = findViewById(R.id.qtyInput);
        purchasePriceInput = findViewById(R.id.pPriceInput);
        secondaryPriceInput = findViewById(R.id.priceInput);
        categoryText = findViewById(R.id.categoryInput);

        barcodeInput = findViewById(R.id.barcodeInput);
        primaryTotalLabel = findViewById(R.id.totalOutput);
        altTotalLabel = findViewById(R.id.totalO);
        taxAmountLabel = findViewById(R.id.taxOutput);
        altAmountLabel = findViewById(R.id.taxO);
        priceLabel = findViewById(R.id.priceOutput);
        altPriceLabel = findViewById(R.id.priceO);
        marginLabel = findViewById(R.id.marginOutput);
        altMarginLabel = findViewById(R.id.marginO);
        valueLabel = findViewById(R.id.valueOutput);
        altValueLabel = findViewById(R.id.valueO);

        unitSpinner = findViewById(R.id.unitSpinner);
        discountAmountLabel = findViewById(R.id.discountOutput);
        altDiscountLabel = findViewById(R.id.discountO);

        // Backed directly by units, so loadUnits refills that list in place and only has to notify
        // the adapter.
        unitAdapter = new ArrayAdapter(this, R.layout.spinner_item, units);
        unitSpinner.setAdapter(unitAdapter);

        batchNoInput = findViewById(R.id.batchNoInput);

        descriptionInput = findViewById(R.id.desInput);
        serviceCheckBox = findViewById(R.id.serviceCheckBox);

        batchNoInput.setFilters(new InputFilter[]{blockedCharsFilter});
        suggestionAdapter = new AccountSuggestionAdapter(this, R.layout.acc_suggestion_row, productSuggestions);
        productNameInput.setAdapter(suggestionAdapter);

        // Suggestions drop down after a single typed character.
        productNameInput.setThreshold(1);
        taxButton = findViewById(R.id.taxBtn);
        altTaxButton = findViewById(R.id.taxB);
        discountButton = findViewById(R.id.discountBtn);
        altDiscountButton = findViewById(R.id.discountB);
        fixedPriceLayout = findViewById(R.id.fixedPriceLayout);
        fixedLayout = findViewById(R.id.fixedLayout);
        taxLabel = findViewById(R.id.taxLabel);
        altTaxLabel = findViewById(R.id.taxL);

        batchInput = findViewById(R.id.batchInput);
        expiryDateText = findViewById(R.id.expiryDate);
        LinearLayout expiryFrame = findViewById(R.id.expiryFrame);

        blockedText = getString(R.string.name_block_chars);
        syncManager = InventoryManager.getInstance(AddItemActivity.this);
        // Inventory callbacks arrive through a Handler on the thread running onCreate, so
        // onInventoryChanged can touch the menu. onDestroy removes this registration.
        syncManager.addListener(AddItemActivity.this, new Handler());
        productRepository = ItemStore.getInstance(AddItemActivity.this);
        // Each call creates a new single-thread executor. Suggestions are loaded off the main
        // thread, and productSuggestions is updated through the main-looper handler.
        loadProductsInBackground();
        // saveItem reads the auto-add flag and the product limit from this store.
        settingsStore = PreferenceStore.getInstance(AddItemActivity.this);

        // The field whose text saveItem stores as the item HSN is shown only for the India region.
        if (AppUtils.isIndiaRegion(AddItemActivity.this)) {
            findViewById(R.id.hsnInputLayout).setVisibility(View.VISIBLE);
        }

        // After a successful save, the form is refilled with a fresh item, the button label shows
        // the new count, and focus returns to the name for the next entry.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveItem()) {
                    resetItemForm();
                    updateOrderCount();
                    AddItemActivity.this.productNameInput.requestFocus();
                }
            }
        });

        // The result of saveItem is ignored. A failed validation shows its toast, but the list is
        // still returned and the screen finishes.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveItem();
                returnOrderItems();
                hideKeyboard(view);
            }
        });

        // The typed text is cleared first. loadProductIntoForm then refills the name from the
        // chosen product, unless the batch picker is shown instead.
        productNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                productNameInput.setText("");

                ProductDetails prd = suggestionAdapter.getItem(i);
                if (prd != null) {
                    LineItem2 item = prd.copyAsBase();
                    loadProductIntoForm(item);
                }
            }
        });

        // Position 0 clears the unit, and the last position opens the custom-unit dialog instead
        // of storing its label. Any other position stores that entry's text as the unit.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (pos > 0) {
                    if (pos == adapterView.getCount() - 1) {
                        showCustomUnitDialog();
                    } else {
                        Object item = adapterView.getItemAtPosition(pos);
                        if (item != null) {
                            currentItem.setUnit(item.toString());
                        }
                    }
                } else {
                    currentItem.setUnit(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Keeps the rate in step with the purchase price field; an empty field stores 0. A
        // ParseException, for example on "abc", leaves the previous rate and totals unchanged.
        purchasePriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (editable.length() > 0) {
                        currentItem.setRate(numberFormat.parse(editable.toString()).doubleValue());
                    } else {
                        currentItem.setRate(0);
                    }
                    updateTotals();
                } catch (ParseException e) {

                }
            }
        });

        // Writes the same rate as the purchase watcher. beforeTextChanged parses the text as it
        // stood before the edit, then afterTextChanged overwrites the rate from the new text, so
        // the stored rate follows what is shown.
        secondaryPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    if (charSequence.length() > 0) {
                        currentItem.setRate(numberFormat.parse(charSequence.toString()).doubleValue());
                    } else {
                        currentItem.setRate(0);
                    }
                    updateTotals();
                } catch (ParseException e) {

                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (editable.length() > 0) {
                        currentItem.setRate(numberFormat.parse(editable.toString()).doubleValue());
                    } else {
                        currentItem.setRate(0);
                    }
                    updateTotals();
                } catch (ParseException e) {

                }
            }
        });

        // An empty field stores quantity 1, matching the default in getQuantity.
        quantityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    if (editable.length() > 0) {
                        currentItem.setQty(numberFormat.parse(editable.toString()).doubleValue());
                    } else {
                        currentItem.setQty(1);
                    }
                    updateTotals();
                } catch (ParseException e) {

                }
            }
        });

        // Selected id 0 marks the primary section and 1 the alternate one. The chosen taxes come
        // back through onTaxesSelected.
        taxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxSelectionFragment bottomSheetDialogFragment = TaxSelectionFragment.newInstance(currentItem.getTax(), false, AddItemActivity.this);
                bottomSheetDialogFragment.setSelectedId(0);
                bottomSheetDialogFragment.show(AddItemActivity.this.getSupportFragmentManager(), "tax_pager");
            }
        });

        altTaxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaxSelectionFragment bottomSheetDialogFragment = TaxSelectionFragment.newInstance(currentItem.getTax(), false, AddItemActivity.this);
                bottomSheetDialogFragment.setSelectedId(1);
                bottomSheetDialogFragment.show(AddItemActivity.this.getSupportFragmentManager(), "tax_pager");
            }
        });

        serviceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                currentItem.setService(b);
            }
        });

        // Discount type 2 passes the stored amount to the fragment; any other type passes the
        // rate. The result returns through onDiscountChanged.
        discountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int discountType = currentItem.getDiscountType();
                double discountValue = currentItem.getDiscountRate();
                if (discountType == 2) {
                    discountValue = currentItem.getDiscountAmount();
                }
                DiscountFragment discountFragment = DiscountFragment.newInstance(discountType, discountValue, AddItemActivity.this);
                discountFragment.setPosition(0);
                discountFragment.show(AddItemActivity.this.getSupportFragmentManager(), "discount");
            }
        });

        altDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int discountType = currentItem.getDiscountType();
                double discountValue = currentItem.getDiscountRate();
                if (discountType == 2) {
                    discountValue = currentItem.getDiscountAmount();
                }

                DiscountFragment discountFragment = DiscountFragment.newInstance(discountType, discountValue, AddItemActivity.this);
                discountFragment.setPosition(1);
                discountFragment.show(AddItemActivity.this.getSupportFragmentManager(), "discount");
            }
        });

        // Action 1 is ACTION_UP, and compound drawable index 2 is the right-hand icon. A release
        // whose raw X lies within the icon's width of the view's right edge opens the scanner and
        // consumes the touch. Any other touch is passed on.
        barcodeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == 1 && barcodeInput.getCompoundDrawables()[2] != null && motionEvent.getRawX() >= barcodeInput.getRight() - AddItemActivity.this.barcodeInput.getCompoundDrawables()[2].getBounds().width()) {
                    openBarcodeScanner();
                    return true;
                }
                return false;
            }
        });

        expiryFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpiryPicker();
            }
        });

        // Also fires when populateForm sets the text, so the batch number always mirrors the
        // field, including the empty string that saveItem later turns into null.
        batchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                currentItem.setBatchNumber(s.toString());
            }
        });

        // Units must be loaded before populateForm, otherwise a stored custom unit would not be
        // found when selecting the spinner position.
        showTypeSections(itemType);

        loadUnits();

        populateForm();
        updateOrderCount();

        productNameInput.requestFocus();
    }

    /**
     * Back always returns the list with RESULT_OK, while the home button cancels instead.
     */
    @Override
    public void onBackPressed() {
        returnOrderItems();
    }

    /**
     * Returns the list the activity was editing, including saves and deletions made on this
     * screen.
     */
    private void returnOrderItems() {
        Intent result = new Intent();
        result.putParcelableArrayListExtra("orderItems", orderItems);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Asks for a name of up to 16 characters. It rejects an exact, case-sensitive match against
     * any stored custom unit or predefined unit. On success it stores the unit, reloads the
     * spinner and selects the new entry.
     */
    private void showCustomUnitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Custom unit name");

        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] filterArray = new InputFilter[]{new InputFilter.LengthFilter(16)};
        input.setFilters(filterArray);
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userInput = input.getText().toString();
                Context context;
                int stringRes;

                if (!userInput.isEmpty()) {
                    ItemUnitStore unitRepository = ItemUnitStore.getInstance(AddItemActivity.this);
                    ArrayList<ItemUnit> itemUnits = unitRepository.getAllUnits();
                    boolean isDuplicate = false;

                    for (ItemUnit unit : itemUnits) {
                        if (userInput.equals(unit.getUnitName())) {
                            isDuplicate = true;
                            break;
                        }
                    }

                    if (!isDuplicate) {
                        ArrayList predefinedUnits = new ArrayList();
                        predefinedUnits.addAll(Arrays.asList(getResources().getStringArray(R.array.measuring_units)));
                        isDuplicate = predefinedUnits.contains(userInput);
                    }

                    if (!isDuplicate) {
                        // The unit list was read before adding. With two stored units, loadUnits
                        // produces first predefined, two old units, then the new one at index 3,
                        // which is size plus 1 as long as the store lists the new unit last.
                        unitRepository.addUnit(new ItemUnit(input.getText().toString()));
                        loadUnits();
                        // Custom units are inserted after the first predefined entry
                        unitSpinner.setSelection(itemUnits.size() + 1);
                        return;
                    }

                    // Resetting to position 0 also clears the item's unit through the spinner
                    // listener, so the custom-unit entry is not left selected.
                    unitSpinner.setSelection(0);
                    context = AddItemActivity.this;
                    stringRes = R.string.unit_already_exists;
                } else {
                    unitSpinner.setSelection(0);
                    context = AddItemActivity.this;
                    stringRes = R.string.invalid_unit;
                }

                // Shared by both failure branches: the duplicate branch shows the "already exists"
                // text and the empty-input branch shows the "invalid unit" text.
                Toast.makeText(context, context.getString(stringRes), Toast.LENGTH_SHORT).show();
            }
        });

        // Cancelling also falls back to position 0 so the item is left with no unit.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unitSpinner.setSelection(0);
            }
        });

        builder.show();
    }

    /**
     * Refills units under a lock and keeps predefined order around the custom units. For example,
     * predefined [A, B, C] with custom [X, Y] becomes [A, X, Y, B, C], so the last predefined
     * entry stays last as the custom-unit trigger.
     */
    private void loadUnits() {
        ItemUnitStore unitRepository = ItemUnitStore.getInstance(AddItemActivity.this);
        String[] predefinedUnits = getResources().getStringArray(R.array.measuring_units);
        synchronized (units) {
            units.clear();
            units.addAll(Arrays.asList(predefinedUnits));
            int index = 1;
            for (ItemUnit customUnit : (ArrayList<ItemUnit>) unitRepository.getAllUnits()) {
                units.add(index, customUnit.getUnitName());
                index++;
            }
        }
        unitAdapter.notifyDataSetChanged();
    }

    /**
     * Type 0 shows the fixed-price section and hides the other; type 1 does the reverse. Any other
     * type leaves both sections as the layout defines them.
     */
    private void showTypeSections(int type) {
        LinearLayout visibleLayout;
        if (type != 0) {
            if (type != 1) {
                return;
            }
            fixedPriceLayout.setVisibility(View.GONE);
            visibleLayout = fixedLayout;
        } else {
            fixedLayout.setVisibility(View.GONE);
            visibleLayout = fixedPriceLayout;
        }
        visibleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens on today's date.
     */
    private void showExpiryPicker() {
        Calendar calendar = Calendar.getInstance();
        // MONTH is zero-based, as DatePickerDialog expects.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, selectedYear);
                    calendar.set(Calendar.MONTH, selectedMonth);
                    calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                    setExpiryDate(calendar);
                } catch (Exception e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        }, year, month, day);

        // Cancelling the picker clears any stored expiry rather than keeping the old one.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                currentItem.setExpiry(null);
                expiryDateText.setText("None");
            }
        });

        datePickerDialog.setTitle(getString(R.string.pick_exp_date));
        datePickerDialog.show();
    }

    /**
     * Stores the picked day as the expiry and labels it. Both dates are built from one
     * midnight-zeroed calendar, so the comparison works by day: picking today shows "Today", and
     * any earlier or later day shows the long formatted date.
     */
    private void setExpiryDate(Calendar calendar) {
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentCalendar.set(Calendar.MINUTE, 0);
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.MILLISECOND, 0);
        Date todayDate = currentCalendar.getTime();
        currentCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        currentCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        currentCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));

        String expiry = AppUtils.formatDate(currentCalendar.getTime());
        currentItem.setExpiry(expiry);
        Date expiryDate = currentCalendar.getTime();

        if (expiryDate.before(todayDate) || expiryDate.after(todayDate)) {
            expiryDateText.setText(AppUtils.formatDateLong(expiry));
        } else {
            expiryDateText.setText("Today");
        }
    }

    /**
     * Lists batches for the current item token. On selection it stores the batch and expiry,
     * refills the form, and moves focus to quantity.
     */
    private void showBatchPicker() {
        TaxSelectFragment batchSelectFragment = TaxSelectFragment.newInstance(currentItem.getItemToken());
        batchSelectFragment.setListener(new TaxSelectFragment.OnTaxSelectedListener() {
            @Override
            public void onTaxSelected(String batchNo, String expiryDate) {
                currentItem.setBatchNumber(batchNo);
                currentItem.setExpiry(expiryDate);
                populateForm();
                quantityInput.requestFocus();
            }
        });

        batchSelectFragment.show(getSupportFragmentManager(), "batches");
    }

    /**
     * Each call starts its own single-thread executor. shutdown lets the queued load finish and
     * the thread end without accepting more work.
     */
    private void loadProductsInBackground() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> loadProductSuggestions(handler));
        executor.shutdown();
    }

    /**
     * Converts the product into a line item for the current type. With inventory on, type 0 waits
     * for the batch picker to populate the form. Any type other than 0 or 1 returns after
     * replacing the item without refreshing the form.
     */
    private void loadProductIntoForm(LineItem2 item) {
        if (item != null) {
            currentItem = item.toRecord(itemType);
            if (inventoryEnabled) {
                if (itemType == 0) {
                    showBatchPicker();
                    return;
                } else if (itemType != 1) {
                    return;
                }
            }
            populateForm();

            quantityInput.requestFocus();
        }
    }

    /**
     * Builds a new item only when none was cloned. Its code is the store's highest code passed
     * through AppUtils.incrementCounter, and its token is freshly generated.
     */
    private void ensureCurrentItem() {
        if (currentItem == null) {
            String itemToken = AppUtils.generateRandomBase32();
            String maxCode = ItemStore.getInstance(this).getMaxItemCode();
            String newItemCode = AppUtils.incrementCounter(maxCode);
            currentItem = new LineItem(newItemCode, null, 1, 0, null, null, null, itemToken, null, null, false, false, null, 0, null, null);
        }
    }

    /**
     * Copies every field from the form into currentItem, validates it, and places it in
     * orderItems. It returns true on success and false when a check fails or the stock check
     * refuses. The rate comes from the price field that matches itemType.
     */
    private boolean saveItem() {
        currentItem.setName(productNameInput.getText().toString());
        currentItem.setRate(itemType == 0 ? getPrice() : getAltPrice());
        currentItem.setQty(getQuantity());
        // batchNoInput text is stored as the item description, and descriptionInput text as the
        // item HSN.
        currentItem.setItemDesc(batchNoInput.getText().toString());
        currentItem.setItemCode(categoryText.getText().toString());
        currentItem.setBarcode(barcodeInput.getText().toString());
        currentItem.setItemHsn(descriptionInput.getText().toString());

        // An empty batch number is stored as null.
        String batchNumber = currentItem.getBatchNumber();
        if (batchNumber != null) {
            if (batchNumber.isEmpty()) {
                currentItem.setBatchNumber(null);
            }
        }

        String errorMessage = null;
        // The name is never null here, because it was just set from the field's text.
        if (currentItem.getName().isEmpty()) {
            errorMessage = "Please provide product name";
        } else if (currentItem.getQty() <= 0) {
            errorMessage = "Please provide valid quantity";
        } else {
            if (currentItem.getItemToken() == null) {
                currentItem.setItemToken(AppUtils.generateRandomBase32());
            }
            // A failed stock check returns false without the toast at the end of this method.
            if (generateType == 1 && !currentItem.checkStockAvailable(inventoryEnabled, billToken, this)) {
                return false;
            }
            // With inventory on and itemType 3, a non-service item must already exist in the
            // product store.
            if (!currentItem.isService() && inventoryEnabled && itemType == 3 && ItemStore.getInstance(this).getItemByToken(currentItem.getItemToken()) == null) {
                errorMessage = "Item doesn't exist in product list. First ddd it from Settings->Product List";
            } else {
                // An in-range edit index replaces that slot and is reset, so the next save
                // appends. Otherwise, with inventory on, an equal item already in the list is
                // replaced. Anything else is appended and its product access time is updated.
                int existingIndex = orderItems.indexOf(currentItem);
                if (editIndex >= 0 && editIndex < orderItems.size()) {
                    orderItems.set(editIndex, currentItem);
                    editIndex = -1;
                } else if (existingIndex >= 0 && inventoryEnabled) {
                    orderItems.set(existingIndex, currentItem);
                } else {
                    orderItems.add(currentItem);
                    productRepository.updateAccessTime(currentItem.getItemToken());
                }

                // Auto-add runs only when the setting is on. The product limit toast uses the
                // stored count, defaulting to 50, and the item stays in the list either way.
                boolean isAutoAdd = settingsStore.getBoolean(getString(R.string.autoadd_items), false);
                boolean isProUser = subscriptionManager.isSupported(1);
                if (isAutoAdd) {
                    if (!isProUser && !productRepository.hasItemToken(currentItem.getItemToken())) {
                        Toast.makeText(this, getString(R.string.max_new_product_limit, settingsStore.getInt(getString(R.string.max_new_product_count), 50)), Toast.LENGTH_LONG).show();
                    } else {
                        // Stores the item as a product only when no product has the same name. A
                        // non-empty barcode already used by another token aborts the save.
                        if (!productRepository.hasItemName(currentItem.getName())) {
                            LineItem2 product = currentItem.toSaleLine(itemType);
                            String barcode = product.getBarcode();
                            String token = product.getToken();
                            if (!barcode.isEmpty() && productRepository.isBarcodeTaken(barcode, token)) {
                                Toast.makeText(this, "Failed to auto add new product. Duplicate barcode is not allowed", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            ArrayList products = new ArrayList<>();
                            products.add(product);
                            productRepository.saveItems(products);
                        }
                        if (barcodeScanned) {
                            Analytics.getInstance(this).logEvent("new_product_barcode", null);
                        }
                        // A product sync is queued only while a network is connected.
                        if (isNetworkAvailable()) {
                            Intent serviceIntent = new Intent(this, SyncDataService.class);
                            serviceIntent.setAction("com.lorverex.billsapp.services.action.SYNC_PRODUCTS");
                            SyncDataService.enqueue(this, serviceIntent);
                        }
                    }
                }
                return true;
            }
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Request code 1 is what onActivityResult checks for the scanned barcode.
     */
    private void openBarcodeScanner() {
        Intent intent = new Intent(this, BarcodeScanActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * With inventory on and type 0, the quantity comes from the batch-level line key; a null token
     * or key counts as 0. Otherwise the total quantity for the token is used. The title uses two
     * half-up decimals without grouping, so 1500.5 shows as "1500.50".
     */
    private void updateMenuProfit() {
        double quantity;
        if (currentItem != null) {
            String itemToken = currentItem.getItemToken();
            if (inventoryEnabled && itemType == 0) {
                String hashBatch = currentItem.getLineKey();
                if (itemToken == null || hashBatch == null) {
                    quantity = 0;
                } else {
                    quantity = syncManager.getQuantityByHash(itemToken, hashBatch);
                }
            } else {
                quantity = syncManager.getTotalQuantity(itemToken);
            }

            if (profitMenuItem != null) {
                NumberFormat formatter = NumberFormat.getInstance(Locale.US);
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
                formatter.setGroupingUsed(false);
                formatter.setRoundingMode(RoundingMode.HALF_UP);
                String formattedQty = formatter.format(quantity);
                profitMenuItem.setTitle(getString(R.string.profit_menu_item, formattedQty));
            }
        }
    }

    /**
     * Home returns RESULT_CANCELED without the list, so changes made on this screen are discarded
     * by that path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        } else if (id == R.id.delete_item) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.removed_item_title));
            alertDialog.setMessage(getString(R.string.remove_item_prompt));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (editIndex < 0 || editIndex >= orderItems.size()) {
                        orderItems.remove(currentItem);
                    } else {
                        orderItems.remove(editIndex);
                    }
                    returnOrderItems();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialog.show();
        } else if (id == R.id.item_profit) {
            Toast toast;
            if (currentItem != null) {
                String itemToken = currentItem.getItemToken();
                if (currentItem.isService()) {
                    toast = Toast.makeText(this, "This product is marked as service", Toast.LENGTH_SHORT);
                    toast.show();
                } else if (itemToken != null) {
                    Intent intent = new Intent(this, StockEntryActivity.class);
                    // An existing StockEntryActivity is brought forward instead of stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("item_token", itemToken);
                    startActivity(intent);
                } else {
                    toast = Toast.makeText(this, "Invalid Item", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                toast = Toast.makeText(this, "Invalid Item", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Undoes the listener registration made in onCreate so the inventory manager stops calling
     * this activity.
     */
    @Override // base.BaseActivity, android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        syncManager.removeListener(this);
    }

    /**
     * Reloads suggestions so a product auto-added by the last save can be suggested. Unlike
     * ensureCurrentItem, it always replaces the item.
     */
    private void resetItemForm() {
        loadProductsInBackground();
        String itemToken = AppUtils.generateRandomBase32();
        String maxCode = ItemStore.getInstance(this).getMaxItemCode();
        String newItemCode = AppUtils.incrementCounter(maxCode);
        currentItem = new LineItem(newItemCode, null, 1, 0, null, null, null, itemToken, null, null, false, false, null, 0, null, null);
        populateForm();
    }

    /**
     * An empty list shows the plain save label; otherwise the label includes the item count.
     */
    private void updateOrderCount() {
        String saveLabel = orderItems.size() > 0 ? getString(R.string.save_add_more, Integer.valueOf(orderItems.size())) : getString(R.string.save_action);
        saveButton.setText(saveLabel);
    }

    /**
     * Reads every derived figure from currentItem and writes them into either the primary views
     * (itemType 0) or the alternate views. The total multiplies the discounted rate with tax by
     * getQuantity(); for example, 100.00 with quantity 3 shows 300.00.
     */
    private void updateTotals() {
        double totalTax = currentItem.getRateWithTax();
        double basePrice = currentItem.getRate();
        double discountAmount = currentItem.getDiscountAmount();
        double discountRate = currentItem.getDiscountRate();
        double taxAmount = currentItem.getTaxAdjustedAmount();
        double taxRate = currentItem.getTotalOfTaxValues();
        double taxValue = currentItem.getTotalTaxValue(true);
        double finalPrice = currentItem.getDiscountedRateWithTax();
        double total = finalPrice * getQuantity();

        if (itemType == 0) {
            discountButton.setText(getString(R.string.discount_pct, numberFormat.format(discountRate), "%"));
            taxButton.setText(getString(R.string.tax_pct, numberFormat.format(taxRate), "%"));
            discountAmountLabel.setText(getString(R.string.price_rs, numberFormat.format(totalTax)));
            priceLabel.setText(numberFormat.format(basePrice));
            taxAmountLabel.setText(numberFormat.format(discountAmount));
            marginLabel.setText(numberFormat.format(taxAmount));
            taxLabel.setText(getString(R.string.tax_price, numberFormat.format(taxValue)));
            valueLabel.setText(numberFormat.format(finalPrice));
            primaryTotalLabel.setText(getString(R.string.price_rs, numberFormat.format(total)));
        } else {
            altDiscountButton.setText(getString(R.string.discount_pct, numberFormat.format(discountRate), "%"));
            altTaxButton.setText(getString(R.string.tax_pct, numberFormat.format(taxRate), "%"));
            altDiscountLabel.setText(getString(R.string.price_rs, numberFormat.format(totalTax)));
            altPriceLabel.setText(numberFormat.format(basePrice));
            altAmountLabel.setText(numberFormat.format(discountAmount));
            altMarginLabel.setText(numberFormat.format(taxAmount));
            altTaxLabel.setText(getString(R.string.tax_price, numberFormat.format(taxValue)));
            altValueLabel.setText(numberFormat.format(finalPrice));
            altTotalLabel.setText(getString(R.string.price_rs, numberFormat.format(total)));
        }
    }


    /**
     * Setting each field's text fires its watcher, which writes the parsed value back into
     * currentItem. For example, quantity 2.0 is written as "2.0" and read back as 2.0.
     */
    private void populateForm() {
        String itemName = currentItem.getName();
        productNameInput.setText(itemName != null ? itemName : "");

        quantityInput.setText(String.valueOf(currentItem.getQty()));
        if (itemName != null && !itemName.isEmpty()) {
            productNameInput.dismissDropDown();
        }

        if (currentItem.getUnit() != null && unitAdapter != null) {
            int unitPosition = unitAdapter.getPosition(currentItem.getUnit());
            unitSpinner.setSelection(unitPosition);
        } else {
            unitSpinner.setSelection(0);
        }

        batchNoInput.setText(currentItem.getItemDesc() != null ? currentItem.getItemDesc() : "");
        descriptionInput.setText(currentItem.getItemHsn() != null ? currentItem.getItemHsn() : "");

        // A null item code leaves whatever code the field already shows.
        if (currentItem.getItemCode() != null) {
            categoryText.setText(currentItem.getItemCode());
        }
        barcodeInput.setText(currentItem.getBarcode() != null ? currentItem.getBarcode() : "");

        serviceCheckBox.setChecked(currentItem.isService());

        // Refreshes the stock quantity in the menu title for the item now shown.
        updateMenuProfit();

        String batchNo = currentItem.getBatchNumber();
        String expiry = currentItem.getExpiry();
        if (batchNo != null) {
            batchInput.setText(currentItem.getBatchNumber());
        } else {
            batchInput.setText("");
        }

        // A stored expiry is parsed and passed through setExpiryDate, which stores it again and
        // sets the label.
        if (expiry != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(AppUtils.parseDate(currentItem.getExpiry()));
            setExpiryDate(calendar);
        } else {
            expiryDateText.setText("None");
        }

        // A zero rate leaves the price field empty, and the watcher then keeps the rate at 0. Only
        // the field for the current type is filled.
        if (itemType == 0) {
            purchasePriceInput.setText(currentItem.getRate() <= 0 ? "" : String.valueOf(currentItem.getRate()));
        } else {
            secondaryPriceInput.setText(currentItem.getRate() == 0.0 ? "" : String.valueOf(currentItem.getRate()));
        }

        // Runs last so the totals reflect every value set above.
        updateTotals();
    }


    /**
     * Only action 1 applies the taxes. position is ignored because both sections edit the same
     * item.
     */
    @Override
    public void onTaxesSelected(int action, JSONArray tax, int position) {
        if (action == 1) {
            currentItem.setTax(tax);
            updateTotals();
        }
    }

    /**
     * Only action 1 applies the discount, using the type and amount chosen in the fragment.
     */
    @Override
    public void onDiscountChanged(int action, int discountType, double amount, int position) {
        if (action == 1) {
            currentItem.applyDiscount(discountType, amount);
            updateTotals();
        }
    }

    /**
     * Any inventory change refreshes the stock quantity shown in the menu.
     */
    @Override
    public void onInventoryChanged(int action, HashMap data) {
        updateMenuProfit();
    }

    /**
     * Only request code 1 is handled, and the result code is not checked. barcodeScanned is set
     * even when no product matches. A match is loaded into the form; otherwise a toast reports
     * that the barcode does not exist.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1 && intent != null) {
            String barcode = intent.getStringExtra("barcode");
            if (barcode != null) {
                barcodeScanned = true;
                LineItem2 item = productRepository.getItemByBarcode(barcode);
                if (item != null) {
                    loadProductIntoForm(item);
                } else {
                    Toast.makeText(this, getString(R.string.barcode_no_exist), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
