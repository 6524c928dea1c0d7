/*
 * Lets the user create a product or edit an existing one. onCreate wires the fields and fills them
 * from the "item" extra when present, or proposes the next product code when not. It also hooks up
 * the tax picker, category picker, barcode scan and save button, whose results update taxes,
 * categoryId and the barcode field. saveProduct validates the form and builds a LineItem2 that
 * keeps the edited item's token and its other stored values. It writes the item through ItemStore,
 * queues SYNC_PRODUCTS on SyncDataService and closes with RESULT_OK.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.TaxSelectionFragment;
import com.lorverex.billsapp.services.SyncDataService;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;

import app.autosave.SubscriptionManager;
import app.dialogs.NodePickerFragment;
import app.model.ItemUnit;
import app.model.LineItem2;
import app.storage.CategoryStore;
import app.storage.ItemStore;
import app.storage.ItemUnitStore;
import app.util.AppUtils;
import base.BaseActivity;
import ui.ActionBarHelper;

/**
 * Adds a product, or edits the one passed as extra "item" (a LineItem2), stores it with ItemStore
 * as not yet synced, queues the product sync and returns RESULT_OK. A new product needs room in
 * the plan's product limit. The unit is offered from the known units, the category from the
 * category tree, and the barcode can be scanned.
 */
public class AddProductActivity extends BaseActivity implements TaxSelectionFragment.TaxSelectionListener {

    /**
     * Null when adding; whether it is set decides the title, the source of the token and which
     * checks saveProduct runs.
     */
    private LineItem2 editItem;
    /**
     * Null and an empty array both display as "No tax".
     */
    private JSONArray taxes;
    private ItemStore itemStore;
    private EditText nameInput, codeInput, rateInput, purchaseInput, barcodeInput, hsnInput, descriptionInput;
    private AutoCompleteTextView unitInput;
    private CheckBox serviceBox;
    private TextView taxesText;
    private Button categoryButton;
    /**
     * 0 means no category, and showCategory then shows the plain label.
     */
    private int categoryId;

    /**
     * Blank or whitespace-only fields become null, so saveProduct tests required text with one
     * null check, and empty optional fields are stored as null rather than "".
     */
    private static String textOf(EditText input) {
        String text = input.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    /** An empty field is 0; text that is no number gives NaN, which saveProduct refuses on the field. */
    private static double numberOf(EditText input) {
        String text = input.getText().toString().trim();
        try {
            return text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void showTaxes() {
        taxesText.setText(taxes != null && taxes.length() > 0 ? taxes.length() + " tax(es)" : "No tax");
    }

    private void showCategory() {
        categoryButton.setText(categoryId > 0 ? CategoryStore.getInstance(this).getPath(categoryId) : "Category");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1003 is the request code the scan button passes, so only a successful scan that returns
        // data fills the barcode; a cancelled scan leaves the field as it was.
        if (requestCode == 1003 && resultCode == RESULT_OK && data != null) {
            barcodeInput.setText(data.getStringExtra("barcode"));
        }
    }

    @Override
    public void onTaxesSelected(int result, JSONArray taxList, int id) {
        if (result == 1) {
            taxes = taxList;
            showTaxes();
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, setting the error on that field:
     * the name, then both prices, then for a new product the plan limit and a name clash, then the
     * barcode.
     */
    private void saveProduct() {
        String name = textOf(nameInput);
        if (name == null) {
            nameInput.setError("Enter the product name");
            return;
        }
        // A rate of "12.5" passes, "abc" parses to NaN and stops the save, and a blank rate counts
        // as 0.
        for (EditText price : new EditText[]{rateInput, purchaseInput}) {
            if (Double.isNaN(numberOf(price))) {
                price.setError("Enter a number");
                return;
            }
        }
        String barcode = textOf(barcodeInput);
        // When editing, the saved item carries the same token as the one being edited; a new
        // product gets a fresh random token.
        String token = editItem != null ? editItem.getToken() : AppUtils.generateRandomBase32();
        if (editItem == null) {
            SubscriptionManager subscriptionManager = new SubscriptionManager(this);
            // Only new products count against the plan, so editing still works when the limit is
            // reached; when it is reached, the subscription screen opens instead of saving.
            if (!subscriptionManager.isSupported(1)) {
                Toast.makeText(this, "The plan's product limit is reached", Toast.LENGTH_LONG).show();
                subscriptionManager.openViewSubscriptions();
                return;
            }
            // Runs only for new products.
            if (itemStore.hasItemName(name)) {
                nameInput.setError("A product with this name exists");
                return;
            }
        }
        // The token is passed so that the product's own barcode does not count as taken when an
        // edit keeps it.
        if (barcode != null && itemStore.isBarcodeTaken(barcode, token)) {
            barcodeInput.setError("Another product has this barcode");
            return;
        }
        // Values the form does not show are carried over from the edited item, or left null, false
        // or 0 for a new product. These are the discounts, purchase tax, published flag and access
        // time.
        LineItem2 product = new LineItem2(textOf(codeInput), name, numberOf(rateInput), textOf(unitInput),
                editItem != null ? editItem.getItemDiscountJson() : null, null, token, textOf(descriptionInput),
                textOf(hsnInput), serviceBox.isChecked(), numberOf(purchaseInput),
                editItem != null ? editItem.getPurchaseDiscountJson() : null,
                editItem != null ? editItem.getPurchaseTaxJson() : null,
                editItem != null && editItem.isPublished(), barcode, 0,
                categoryId, editItem != null ? editItem.getAccessTime() : 0L);
        // Sets the taxes through the item, which works out their values on the rate.
        product.setTax(taxes);
        // saveItems takes a list, so the single product goes in a one-element list.
        ArrayList<LineItem2> items = new ArrayList<>();
        items.add(product);
        itemStore.saveItems(items);
        // Queues the product sync action on SyncDataService; the activity does not wait for it
        // before closing.
        Intent syncIntent = new Intent(this, SyncDataService.class);
        syncIntent.setAction("com.lorverex.billsapp.services.action.SYNC_PRODUCTS");
        SyncDataService.enqueue(this, syncIntent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        itemStore = ItemStore.getInstance(this);
        nameInput = findViewById(R.id.product_name);
        codeInput = findViewById(R.id.product_code);
        rateInput = findViewById(R.id.product_rate);
        purchaseInput = findViewById(R.id.product_purchase_rate);
        unitInput = findViewById(R.id.product_unit);
        barcodeInput = findViewById(R.id.product_barcode);
        hsnInput = findViewById(R.id.product_hsn);
        descriptionInput = findViewById(R.id.product_description);
        serviceBox = findViewById(R.id.product_service);
        taxesText = findViewById(R.id.product_taxes_text);
        categoryButton = findViewById(R.id.product_category);
        // Units from the resource array come first and stored units follow, all offered as
        // suggestions; the field still accepts any typed text.
        ArrayList<String> units = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.item_units)));
        for (Object unit : ItemUnitStore.getInstance(this).getAllUnits()) {
            units.add(((ItemUnit) unit).getUnitName());
        }
        unitInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, units));
        Button taxesButton = findViewById(R.id.product_taxes);
        Button saveButton = findViewById(R.id.product_save);

        // getParcelableExtra returns null when there is no "item" extra, which puts the screen in
        // add mode.
        editItem = getIntent().getParcelableExtra("item");
        if (editItem != null) {
            setTitle("Edit product");
            nameInput.setText(editItem.getName());
            codeInput.setText(editItem.getItemCode());
            rateInput.setText(String.valueOf(editItem.getRate()));
            purchaseInput.setText(String.valueOf(editItem.getPurchasePrice()));
            unitInput.setText(editItem.getUnit());
            barcodeInput.setText(editItem.getBarcode());
            hsnInput.setText(editItem.getHsn());
            descriptionInput.setText(editItem.getDescription());
            serviceBox.setChecked(editItem.isService());
            taxes = editItem.getTax();
            categoryId = editItem.getCategoryId();
        } else {
            // The proposed code follows the highest stored code through AppUtils.incrementCounter,
            // and the user can change it before saving.
            codeInput.setText(AppUtils.incrementCounter(itemStore.getMaxItemCode()));
        }
        showTaxes();
        showCategory();

        taxesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current list is passed so the picker opens with these taxes; the choice
                // comes back through onTaxesSelected.
                TaxSelectionFragment.newInstance(taxes, false, AddProductActivity.this).show(getSupportFragmentManager(), "taxes");
            }
        });
        categoryButton.setOnClickListener(v -> {
            // Only result 1 from the picker changes categoryId.
            NodePickerFragment picker = NodePickerFragment.newInstance(0);
            picker.setListener((result, id) -> {
                if (result == 1) {
                    categoryId = id;
                    showCategory();
                }
            });
            picker.show(getSupportFragmentManager(), "category");
        });
        // The scan result comes back through onActivityResult with request code 1003.
        findViewById(R.id.product_barcode_scan).setOnClickListener(
                v -> startActivityForResult(new Intent(this, BarcodeScanActivity.class), 1003));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProduct();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen without saving and without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
