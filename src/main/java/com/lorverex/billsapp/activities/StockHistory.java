/*
 * Lists the inventory entries of one item, keyed by the "item_token" extra, and shows totals for
 * them. onCreate registers with InventoryManager, binds a StockHistoryAdapter to the entries list,
 * then fills the totals and the list; each inventory change repeats updateSummary and
 * reloadEntries. Taps on entries come back through onEntryAction. When a stored preference asks
 * for it, a PasswordCheckFragment must pass first. The entry then either offers to open its bill
 * or to delete it, and deleting writes a sync status and enqueues SyncDataService with a delete
 * action.
 */
package com.lorverex.billsapp.activities;

import app.util.SyncTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.fragments.PasswordCheckFragment;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import base.BaseActivity;

import app.adapters.StockHistoryAdapter;

import app.model.StockBalance;

import app.storage.BillRepository;
import app.storage.InventoryManager;
import app.storage.PreferenceStore;

public class StockHistory
        extends BaseActivity
        implements InventoryManager.InventoryListener, StockHistoryAdapter.EntryActionListener {

    private TextView totalPurchaseView;

    private TextView totalSalesView;

    private TextView totalTaxView;

    private TextView totalDiscountView;

    private TextView profitView;

    private TextView emptyView;

    private String itemToken;

    /**
     * Single list instance handed to the adapter in onCreate; reloadEntries refills it in place,
     * so the adapter keeps seeing the same object.
     */
    private ArrayList entries = new ArrayList<>();

    private RecyclerView recyclerView;

    private InventoryManager inventory;

    private StockHistoryAdapter adapter;

    /**
     * Only an entry with no generatorId and a non-null billToken reaches the invoice dialog. Every
     * other entry gets the delete dialog.
     */
    private void handleEntryAction(final String inventoryToken, final String generatorId, final String billToken) {

        // Entries that come from a bill only offer to open that bill
        if (generatorId != null || billToken == null) {

            // The delete marks the entry by its generator id, the key updateSyncStatus matches.
            showDeleteDialog(generatorId);

        } else {

            // Here generatorId is null and billToken is set: null with "b1" arrives here, while
            // "g1" with "b1" went to the delete dialog. The token is turned into a bill id before
            // the dialog opens.
            String billId = BillRepository.getInstance(this).getBillIdByToken(billToken);

            showInvoiceDialog(billId);

        }

    }

    private void openBill(String billId) {

        // Rejects both null and empty ids, so a token with no matching bill opens nothing. The
        // dialog still closes, because AlertDialog buttons dismiss it after the click.
        if (billId != null && !billId.isEmpty()) {

            Intent intent = new Intent(this, ViewBillActivity.class);

            intent.putExtra("_id", billId);

            startActivity(intent);

        }

    }

    private void reloadEntries() {

        entries.clear();

        entries.addAll(inventory.getItemsByProductAndDate(itemToken, null, null));

        // A single full refresh, since the refilled list may differ in length and order.
        adapter.notifyDataSetChanged();

        // Afterwards exactly one of the list and the empty view is visible.
        if (entries.size() > 0) {

            recyclerView.setVisibility(View.VISIBLE);

            emptyView.setVisibility(View.GONE);

        } else {

            recyclerView.setVisibility(View.GONE);

            emptyView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Each tap starts a fresh SyncTask with no arguments, and the activity stays open.
     */
    private void deleteItemAsync() {

        new SyncTask(this).execute();

    }

    private void updateSummary() {

        StockBalance stock = inventory.computeStockSummary(itemToken, null, null);

        // A null balance leaves every total showing its previous text.
        if (stock != null) {

            // Locale.US keeps a dot as the decimal separator whatever the device locale, and with
            // grouping off 1234.5 prints as "1234.50". None of these totals carry a currency
            // symbol.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

            numberFormat.setMinimumFractionDigits(2);

            numberFormat.setMaximumFractionDigits(2);

            numberFormat.setGroupingUsed(false);

            numberFormat.setRoundingMode(RoundingMode.HALF_UP);

            totalPurchaseView.setText(numberFormat.format(stock.getPurchaseValue()));

            totalSalesView.setText(numberFormat.format(stock.getSaleValue()));

            totalTaxView.setText(numberFormat.format(stock.getPurchaseQty()));

            totalDiscountView.setText(numberFormat.format(stock.getSaleQty()));

            // The amount view shows purchase quantity minus sale quantity; for example, 10 and 4
            // give "6.00".
            profitView.setText(numberFormat.format(stock.getPurchaseQty() - stock.getSaleQty()));

        }

    }

    private void showDeleteDialog(final String generatorId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Delete Inventory");

        builder.setMessage(getString(R.string.delete_inventory_alert));

        builder.setCancelable(true);

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The local status is written before the service job is enqueued. The intent
                // carries only the action, with no extras, and generatorId is passed through as
                // received.
                InventoryManager.getInstance(StockHistory.this).updateSyncStatus(generatorId, 2);

                Intent intent = new Intent(StockHistory.this, SyncDataService.class);

                intent.setAction("com.lorverex.billsapp.services.action.DELETE_INVENTORY");

                SyncDataService.enqueue(StockHistory.this, intent);

                dialog.dismiss();

            }

        });

        // The builder chain ends here, and create() and show() run only after both buttons are
        // set.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        }).create().show();

    }

    private void showInvoiceDialog(final String billId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Invoice Inventory");

        builder.setMessage(getString(R.string.bill_inventory_alert));

        builder.setCancelable(true);

        builder.setPositiveButton("Open Invoice", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                openBill(billId);

            }

        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        }).create().show();

    }

    private void confirmThenHandle(final String inventoryToken, final String generatorId, final String billToken) {

        // Shown with arguments 1 and 1. The result is acted on only when code and status are both
        // 1; any other result drops the tap silently.
        PasswordCheckFragment fragment = PasswordCheckFragment.newInstance(1, 1);

        fragment.setResultListener(new PasswordCheckFragment.ResultListener() {

            @Override
            public void onResult(int code, int mode, int status) {

                if (code == 1 && status == 1) {

                    handleEntryAction(inventoryToken, generatorId, billToken);

                }

            }

        });

        fragment.show(getSupportFragmentManager(), "invoice");

    }

    @Override
    public void onEntryAction(final String inventoryToken, final String generatorId, final String billToken) {

        PreferenceStore sharedPreferences = PreferenceStore.getInstance(this);

        // The requirement is a stored boolean that defaults to false, so while the key is unset,
        // taps act at once without the check.
        if (sharedPreferences.getBoolean(getString(R.string.internal_preferences_require_biometric_auth_13), false)) {

            confirmThenHandle(inventoryToken, generatorId, billToken);

        } else {

            handleEntryAction(inventoryToken, generatorId, billToken);

        }

    }

    @Override
    public void onInventoryChanged(int type, HashMap data) {

        // Totals are recomputed before the list is refilled, and type and data are ignored.
        updateSummary();

        reloadEntries();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_history);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        inventory = InventoryManager.getInstance(this);

        // Registered before the token check, so inventory is always set when onDestroy runs and is
        // used there without a null test. A missing token still finishes with the listener
        // attached until then.
        inventory.addListener(this, new Handler());

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            itemToken = bundle.getString("item_token", null);
        }

        if (itemToken == null) {
            finish();
            return;
        }

        emptyView = (TextView) findViewById(R.id.inventory_empty_view);

        totalPurchaseView = (TextView) findViewById(R.id.total_purchase);

        totalSalesView = (TextView) findViewById(R.id.total_sale);

        // Field names differ from the ids: the avg_cost and avg_sale views hold quantities, and
        // the amount view holds their difference, as updateSummary writes.
        totalTaxView = (TextView) findViewById(R.id.avg_cost);

        totalDiscountView = (TextView) findViewById(R.id.avg_sale);

        profitView = (TextView) findViewById(R.id.amount);

        recyclerView = (RecyclerView) findViewById(R.id.inventory_list_view);

        NPALinearLayoutManager layoutManager = new NPALinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the same entries list and this activity as its EntryActionListener, so
        // taps return through onEntryAction.
        adapter = new StockHistoryAdapter(entries, this);

        recyclerView.setAdapter(adapter);

        // The views and the adapter must exist before this first fill, because both methods write
        // to them.
        updateSummary();

        reloadEntries();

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

        inventory.removeListener(this);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            finish();

        } else if (id == R.id.delete_item) {

            deleteItemAsync();

        }

        return super.onOptionsItemSelected(item);

    }

}
