package com.lorverex.billsapp.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverex.billsapp.R;

import app.model.Bill;
import app.storage.BillRepository;
import app.storage.PreferenceStore;
import app.util.AppUtils;
import app.util.ReceiptRenderer;
import base.BaseActivity;
import printer.PrinterHelper;
import ui.ActionBarHelper;

/**
 * Shows the receipt of the bill whose id is the extra "bill_content", at the paper size chosen in
 * the print settings, and prints it on the receipt printer. Plans that may not print get a notice
 * instead.
 */
public class PrintPreview extends BaseActivity {

    private Bill bill;
    private PrinterHelper printerHelper;
    private int paperSize;
    private int textSize;

    private boolean isPrintingSupported() {
        switch (AppUtils.getStoredIntValue(this)) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                return false;
            default:
                return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_preview);
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String billId = getIntent().getStringExtra("bill_content");
        bill = billId != null ? BillRepository.getInstance(this).getBillById(billId, false) : null;
        if (bill == null) {
            finish();
            return;
        }
        // The same settings ViewBillActivity prints with.
        PreferenceStore preferences = PreferenceStore.getInstance(this);
        paperSize = getResources().getIntArray(R.array.papersize_values)[preferences.getInt(getString(R.string.preference_papersize), 0)];
        textSize = preferences.getInt(getString(R.string.preference_textsize), 1);
        TextView receiptView = findViewById(R.id.print_preview_text);
        receiptView.setText(new ReceiptRenderer(bill, paperSize, this).buildPreviewText());
        printerHelper = new PrinterHelper(this, this);
        findViewById(R.id.print_preview_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPrintingSupported()) {
                    printerHelper.printBill(bill, paperSize, textSize);
                } else {
                    Toast.makeText(PrintPreview.this, "Printing is not part of the current plan", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printerHelper != null) {
            printerHelper.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
