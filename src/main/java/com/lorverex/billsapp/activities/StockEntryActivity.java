/*
 * Shows stock figures for one item, picked by the "item_token" extra, and keeps them current.
 * onCreate resolves the item, registers with InventoryManager, computes a StockBalance and fills
 * the text views. Each later inventory change repeats loadSummary then refreshViews. refreshViews
 * reads the cached summary, so a load must come before every refresh. The buttons open
 * StockHistory or AddStock for the same token, the delete menu entry starts a SyncTask, and
 * onDestroy removes the listener.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;
import app.util.SyncTask;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import base.BaseActivity;

import app.model.LineItem2;
import app.model.StockBalance;

import app.storage.InventoryManager;
import app.storage.ItemStore;

public class StockEntryActivity
        extends BaseActivity
        implements InventoryManager.InventoryListener {

    /**
     * Read from the "item_token" extra and passed unchanged to both store lookups and to the
     * screens the buttons open.
     */
    private String itemToken;

    private LineItem2 item;

    /**
     * Latest balance from loadSummary; it stays null until the first load, and refreshViews reads
     * it.
     */
    private StockBalance summary;

    private InventoryManager inventory;

    private TextView quantityView;

    private TextView averageSaleView;

    private TextView averageCostView;

    private TextView purchaseValueView;

    private TextView saleValueView;

    private TextView taxView;

    private TextView profitView;

    /**
     * Shared formatter that onCreate sets to exactly two decimals with half-up rounding. With
     * grouping on and a US default locale, 1234.5 prints as "1,234.50" and 0.125 as "0.13".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

    private void loadSummary() {

        // Passes null for both trailing arguments, the same call StockHistory uses for its totals.
        summary = inventory.computeStockSummary(itemToken, null, null);

    }

    private void deleteItemAsync() {

        // Each menu tap starts a fresh SyncTask with no arguments, and the activity stays open.
        new SyncTask(this).execute();

    }

    private void refreshViews() {

        setTitle(item.getName());

        String currencySymbol = AppUtils.getCurrencySymbol(this);

        // Grouping is on for this pass only and is switched off at the end, which returns the
        // shared formatter to the ungrouped state onCreate set.
        numberFormat.setGroupingUsed(true);

        // The quantity comes from getTotalQuantity, not from the balance summary.
        quantityView.setText(numberFormat.format(inventory.getTotalQuantity(itemToken)));

        // Money values get the currency symbol prefixed with no space; under a US locale, "$" and
        // 1500 give "$1,500.00".
        purchaseValueView.setText(currencySymbol.concat(numberFormat.format(summary.getPurchaseValue())));
        saleValueView.setText(currencySymbol.concat(numberFormat.format(summary.getSaleValue())));
        // These two views show the purchase and sale quantities from the summary, without a
        // currency symbol.
        averageCostView.setText(numberFormat.format(summary.getPurchaseQty()));
        averageSaleView.setText(numberFormat.format(summary.getSaleQty()));
        // taxView is filled with the summary's available value, prefixed with the currency symbol.
        taxView.setText(currencySymbol.concat(numberFormat.format(summary.getAvailableValue())));

        profitView.setText(currencySymbol.concat(numberFormat.format(summary.getProfit())));

        numberFormat.setGroupingUsed(false);

    }

    @Override
    public void onInventoryChanged(int type, HashMap data) {

        // type and data are ignored; any change recomputes the whole balance and redraws every
        // view.
        loadSummary();

        refreshViews();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_entry);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        numberFormat.setMinimumFractionDigits(2);

        numberFormat.setMaximumFractionDigits(2);

        numberFormat.setGroupingUsed(false);

        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            itemToken = bundle.getString("item_token", null);
        }

        // A missing bundle or extra leaves itemToken null and closes the screen before inventory
        // is assigned, which is why onDestroy checks inventory for null.
        if (itemToken == null) {
            finish();
            return;
        }

        inventory = InventoryManager.getInstance(this);

        // Registered before the item lookup, so an unknown item finishes the screen with the
        // listener still attached until onDestroy removes it. The Handler is built on the thread
        // running onCreate and bound to its Looper.
        inventory.addListener(this, new Handler());

        item = ItemStore.getInstance(this).getItemByToken(itemToken);

        // An unknown token finishes before any view is looked up, so refreshViews never runs
        // without an item.
        if (item == null) {
            finish();
            return;
        }

        quantityView = (TextView) findViewById(R.id.quantity);

        taxView = (TextView) findViewById(R.id.total_tax);

        profitView = (TextView) findViewById(R.id.profit);

        purchaseValueView = (TextView) findViewById(R.id.total_purchase);

        saleValueView = (TextView) findViewById(R.id.total_sale);

        averageCostView = (TextView) findViewById(R.id.avg_cost);

        averageSaleView = (TextView) findViewById(R.id.avg_sale);

        Button historyButton = (Button) findViewById(R.id.view_history);

        Button addButton = (Button) findViewById(R.id.add);

        // Runs only after every view field is assigned, because refreshViews writes to all of
        // them.
        loadSummary();

        refreshViews();

        historyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(StockEntryActivity.this, StockHistory.class);

                // REORDER_TO_FRONT brings an existing StockHistory in this task forward instead of
                // stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                intent.putExtra("item_token", itemToken);

                startActivity(intent);

            }

        });

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(StockEntryActivity.this, AddStock.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                intent.putExtra("item_token", itemToken);

                startActivity(intent);

            }

        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.delete_only_menu, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (inventory != null) {
            inventory.removeListener(this);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            finish();

        } else if (id == R.id.delete_item) {

            deleteItemAsync();

        }

        // Both handled ids still fall through to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);

    }

}
