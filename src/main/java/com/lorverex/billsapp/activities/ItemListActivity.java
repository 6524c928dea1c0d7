package com.lorverex.billsapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.util.ArrayList;

import app.adapters.ProductAdapter;
import app.model.LineItem2;
import app.storage.ItemStore;
import base.BaseActivity;
import ui.ActionBarHelper;

/**
 * The product list, searchable by name, code or barcode. A product opens for editing in
 * AddProductActivity or for its stock in StockEntryActivity, or is deleted (marked for the sync to
 * delete); the add button creates a product.
 */
public class ItemListActivity extends BaseActivity {

    private final ArrayList products = new ArrayList();
    private ProductAdapter adapter;
    private EditText searchInput;

    private void loadProducts() {
        adapter.setItems(ItemStore.getInstance(this).getActiveItems());
        adapter.applyFilter(searchInput.getText().toString());
    }

    private void showItemActions(final LineItem2 item) {
        new AlertDialog.Builder(this)
                .setTitle(item.getName())
                .setItems(new String[]{"Edit product", "Stock", "Delete"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(ItemListActivity.this, AddProductActivity.class);
                            intent.putExtra("item", (Parcelable) item);
                            startActivityForResult(intent, 1001);
                        } else if (which == 1) {
                            Intent intent = new Intent(ItemListActivity.this, StockEntryActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("item_token", item.getToken());
                            startActivity(intent);
                        } else {
                            ItemStore.getInstance(ItemListActivity.this).markSynced(item.getToken(), 2);
                            Intent sync = new Intent(ItemListActivity.this, SyncDataService.class);
                            sync.setAction("com.lorverex.billsapp.services.action.SYNC_PRODUCTS");
                            SyncDataService.enqueue(ItemListActivity.this, sync);
                            loadProducts();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        searchInput = findViewById(R.id.item_search);
        ListView listView = findViewById(R.id.item_list);
        adapter = new ProductAdapter(this, products, 0);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.item_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LineItem2 item = adapter.getProduct(position);
                if (item != null) {
                    showItemActions(item);
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.applyFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.item_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ItemListActivity.this, AddProductActivity.class), 1001);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so added, edited and synced products show up.
        loadProducts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
