/*
 * Lets the user export a blank product CSV template and import products from a CSV file chosen
 * with the system file picker. Export checks that the number of space-separated tax headers
 * matches the tax-type spinner, asks for a save location, then passes the spinner choices and
 * headers to ReportExporter; onExportDone posts a share notification. Import reads every line on a
 * background ImportProductsTask, parses the header into tax columns, builds a LineItem2 per row
 * and saves them all at the end. When a row's name matches a stored product, the worker thread
 * blocks on the activity's monitor while the main thread shows a conflict dialog whose buttons
 * call notify to resume it.
 */
package com.lorverex.billsapp.activities;

import app.autosave.SubscriptionManager;
import app.model.ItemUnit;
import app.model.LineItem2;
import app.model.TaxEntry;
import app.storage.ItemStore;
import app.storage.ItemUnitStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.ReportExporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;
import com.lorverex.billsapp.views.EditTextChips;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

import analytics.Analytics;

import org.json.JSONArray;

/**
 * Acts as the ReportExporter callback so the template export can report back through onExportDone.
 */
public class ImportProductsActivity extends BaseActivity implements ReportExporter.ExportCallback {
    private Spinner taxTypeSpinner;
    private Spinner primarySpinner;
    private Spinner secondarySpinner;
    private EditTextChips taxHeadersInput;
    /**
     * Amount formatter with US grouping, set in onCreate to exactly two decimals with HALF_UP
     * rounding, so 1234.5 becomes "1,234.50"; used both for the conflict summaries and for the tax
     * values stored in TaxEntry.
     */
    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);

    /**
     * Written by the import task when the plan limit is hit and read on the main thread when the
     * limit dialog is built; the task sets it before calling publishProgress.
     */
    private int limitCount;

    /**
     * Validates the tax header chips against the tax-type spinner before asking for a save
     * location; the actual export starts in onActivityResult with request code 1001.
     */
    private void exportTemplate() {
        String inputstring = taxHeadersInput.getText().toString().trim();
        int taxTypeCount = Integer.parseInt(taxTypeSpinner.getSelectedItem().toString());
        ArrayList<String> taxHeaders = new ArrayList<>();
        // Empty input keeps an empty list, so it can only pass the check below if the spinner
        // count is 0.
        if(inputstring.isEmpty() == false) {
            taxHeaders = new ArrayList<>(Arrays.asList(inputstring.split(" ")));
        }
        // Tokens are split on single spaces after trimming, so the default "SGST CGST " gives 2
        // headers and matches only when the spinner shows 2; doubled spaces would add empty tokens
        // and fail the match.
        if(taxHeaders.size() == taxTypeCount) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.products_template_bums));
            startActivityForResult(intent, 1001);
         } else {
            taxHeadersInput.setError(getString(R.string.tax_headers_requirement, taxTypeCount));
            taxHeadersInput.requestFocus();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; used after an
     * import to decide whether to queue a product sync.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Builds the multi-line text shown for one product in the conflict dialog; the name, item code
     * and HSN lines are added only when those values are non-null and non-empty.
     */
    private String describeProduct(final LineItem2 product) {
        final StringBuilder sb = new StringBuilder();
        String currencySymbol = AppUtils.getCurrencySymbol(this);
        String itemCode = product.getItemCode();
        String itemName = product.getName();
        String itemHSN = product.getHsn();
        // Each amount is prefixed with the currency symbol and formatted to two decimals, for
        // example 12.5 with symbol "$" gives "$12.50"; tax and discount amounts are followed by
        // their percentage in brackets, such as "(5.00%)".
        String saleRate = currencySymbol.concat(amountFormat.format(product.getRate()));
        String saleTaxAmount = currencySymbol.concat(amountFormat.format(product.sumTaxAmounts(true)));
        String saleTaxDiff = "(".concat(amountFormat.format(product.sumTaxDiscount()).concat("%)"));
        String saleDiscount = currencySymbol.concat(amountFormat.format(product.getItemDiscountValue()));
        String saleDiscountPercent = "(".concat(amountFormat.format(product.getItemDiscountPercent()).concat("%)"));
        String purAmount = currencySymbol.concat(amountFormat.format(product.getPurchasePrice()));
        String purTaxAmount = currencySymbol.concat(amountFormat.format(product.sumPurchaseTaxAmounts(true)));
        String purTaxDiff = "(".concat(amountFormat.format(product.sumPurchaseTaxDiscount()).concat("%)"));
        String purAmountDiscount = currencySymbol.concat(amountFormat.format(product.getPurchaseDiscountValue()));
        String purAmountDiscountPercent = "(".concat(amountFormat.format(product.getPurchaseDiscountPercent()).concat("%)"));
        if (itemName != null && !itemName.isEmpty()) {
            sb.append(itemName);
        }
        if (itemCode != null && !itemCode.isEmpty()) {
            sb.append("\n").append("Item Code: ").append(itemCode);
        }
        if (itemHSN != null && !itemHSN.isEmpty()) {
            sb.append("\n").append("HSN: ").append(itemHSN);
        }
        if (!saleRate.isEmpty()) {
            sb.append("\n").append("Sale Rate: ").append(saleRate);
        }
        if (!saleTaxAmount.isEmpty()) {
            sb.append("\n").append("Sale Tax: ").append(saleTaxAmount).append(saleTaxDiff);
        }
        if (!saleDiscount.isEmpty()) {
            sb.append("\n").append("Sale Discount: ").append(saleDiscount).append(saleDiscountPercent);
        }
        if (!purAmount.isEmpty()) {
            sb.append("\n").append("Purchase Rate: ").append(purAmount);
        }
        if (!purTaxAmount.isEmpty()) {
            sb.append("\n").append("Purchase Tax: ").append(purTaxAmount).append(purTaxDiff);
        }
        if (!purAmountDiscount.isEmpty()) {
            sb.append("\n").append("Purchase Discount: ").append(purAmountDiscount).append(purAmountDiscountPercent);
        }
        return sb.toString();
    }

    /**
     * Reads the stored plan code and returns false for the listed codes, true for any other value.
     */
    private boolean isPlanAllowed() {
        boolean isAllowed;
        int plan = AppUtils.getStoredIntValue(this);
        // plan codes that may not import products
        switch (plan) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                isAllowed = false;
                break;
            default:
                isAllowed = true;
        }

        return isAllowed;
    }

    /**
     * Opens the system picker restricted to text MIME types; the chosen file arrives in
     * onActivityResult with request code 1002.
     */
    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        String[] mimeTypes = { "text/*" };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, 1002);
    }

    /**
     * Runs at the end of onCreate; on a blocked plan it shows a dialog that cannot be dismissed by
     * tapping outside, so the user must either open the subscription page or close this screen.
     */
    private void checkSubscription() {
        if(!isPlanAllowed()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            String message = getString(R.string.trial_restriction);
            String title = getString(R.string.subscribe_now);
            alert.setMessage(message);
            alert.setCancelable(false);
            alert.setTitle(title);
            alert.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    new SubscriptionManager(ImportProductsActivity.this).openCurrentSubscription();
                    dialog.dismiss();
                }
            });
            // Cancel closes the activity, so a blocked plan cannot reach the import and export
            // buttons through this dialog.
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ImportProductsActivity.this.finish();
                }
            });
            alert.show();
        }
    }

    /**
     * Called when the template export finishes. A share notification is posted only when the
     * export succeeded and the file's display name can be read from the content resolver.
     */
    @Override
    public void onExportDone(boolean isSuccess, Uri fileUri) {
        if(fileUri != null && isSuccess) {
            Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
            String name = null;
            int nameIndex = -1;
            // Only the first row of the query is read; if the cursor is null or empty the name
            // stays null and no notification is posted.
            if(cursor != null && cursor.moveToNext()) {
                nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = cursor.getString(nameIndex);
            }
            if(cursor != null) cursor.close();
                String fileName = name;
            if(fileName != null) {
                NotificationHelper notificationHelper = new NotificationHelper(this);
                notificationHelper.setAction(getString(R.string.share));
                notificationHelper.setCsvUri(fileUri);
                notificationHelper.setTitle(getString(R.string.export_complete));
                notificationHelper.setMessage(getString(R.string.export_complete_details, fileName));
                notificationHelper.dispatchNotifications();
            }
        }
    }

    /**
     * Dispatches the two file-picker results: 1001 is the save location for the template export,
     * 1002 is the file to import; cancelled or empty results do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                Uri uri = data.getData();
                if(uri != null) {
                    if(AppUtils.debugMode) {
                        Log.i("ImportContactsActivity", "file uri: " + uri.toString());
                    }

                    String orderedColumn = primarySpinner.getSelectedItem().toString();
                    String subOrderedColumn = secondarySpinner.getSelectedItem().toString();
                    // The header text is upper-cased but not trimmed here, unlike the count check
                    // in exportTemplate.
                    String taxHeaders = taxHeadersInput.getText().toString().toUpperCase();
                    ReportExporter task = new ReportExporter(this, this, 12, uri, null);
                    // Slots 0 to 2 are left null and slots 3 to 5 carry the primary order column,
                    // the secondary order column and the tax header text, in the order
                    // ReportExporter reads them.
                    String[] headers = new String[6];
                    headers[0] = null;
                    headers[1] = null;
                    headers[2] = null;
                    headers[3] = orderedColumn;
                    headers[4] = subOrderedColumn;
                    headers[5] = taxHeaders;
                    task.execute(headers);
                }
            }
        } else if(requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                Uri uri = data.getData();
                if(uri != null) {
                    if(AppUtils.debugMode) {
                        Log.i("ImportContactsActivity", "file uri: " + uri.toString());
                    }
                    // A new task is created per pick because an AsyncTask instance can execute
                    // only once.
                    ImportProductsTask task = new ImportProductsTask(uri);
                    task.execute(new Void[0]);
                }
            }
        }
    }

    /**
     * Wires up the screen, configures the shared amount formatter and picks region defaults before
     * the subscription check runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_products);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The formatter must be configured here, before any import task or conflict dialog formats
        // amounts.
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);

        Button exportBtn = findViewById(R.id.export_btn);
        Button importTxn = findViewById(R.id.import_btn);

        primarySpinner = findViewById(R.id.ordered_column_spinner);
        primarySpinner.setSelection(0);
        secondarySpinner = findViewById(R.id.secondary_order);
        secondarySpinner.setSelection(0);
        taxTypeSpinner = findViewById(R.id.tax_type_spinner);
        taxHeadersInput = findViewById(R.id.tax_headers_input);
        // In the India region the tax-type spinner is set to position 2 with two default headers;
        // elsewhere position 0 with one header; the trailing space in each default is removed by
        // trim in exportTemplate.
        if(AppUtils.isIndiaRegion(this)){
            taxTypeSpinner.setSelection(2);
            taxHeadersInput.setText("SGST CGST ");
        } else {
            taxTypeSpinner.setSelection(0);
            taxHeadersInput.setText("TAX ");
        }

        exportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportTemplate();
            }
        });
        importTxn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile();
            }
        });

        checkSubscription();
    }

    /**
     * The Up button closes the screen; every item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Background import of one CSV file. Control passes doInBackground → importFile on the worker
     * thread, with publishProgress codes routed to updateProgress on the main thread: 1 updates
     * the progress bar, 2 shows the conflict dialog, 3 shows the plan-limit dialog. Finishing
     * normally leads to finishImport, cancelling leads to onCancelled; both show the added,
     * updated and error counts.
     */
    private class ImportProductsTask extends AsyncTask {

        private Uri fileUri;
        private ProgressDialog progressDialog;
        /**
         * The parsed row and its stored namesake are kept in fields so updateProgress can hand
         * them to the conflict dialog while the worker thread waits.
         */
        private LineItem2 currentProduct;
        private LineItem2 existingProduct;
        /**
         * Counters are changed by the worker thread and by the conflict dialog buttons on the main
         * thread; the worker is blocked in wait while a dialog is open.
         */
        private int addedCount = 0;
        private int updatedCount = 0;
        private int errorCount = 0;
        private SubscriptionManager subscriptionCheck;
        private ItemStore productStore;
        private PreferenceStore planStore;

        /**
         * Products collected for a single saveItems call after the loop; the conflict dialog also
         * appends to this list from the main thread.
         */
        private ArrayList importedProducts = new ArrayList<>();

        /**
         * Column layout read from the CSV header: the tax mode and the ordered sale and purchase
         * tax columns, whose positions match the data rows.
         */
        private class ColumnSpec {
            /**
             * One tax column: its display name and its kind, 0 or 1 depending on which tax-type
             * label the header contained.
             */
            class TaxColumn {
                private String name;
                private int kind;

                public TaxColumn(String name, int kind) {
                    this.name = name;
                    this.kind = kind;
                }

                public int getKind() {
                    return kind;
                }

                public String getName() {
                    return name;
                }

            }

            private ArrayList saleTaxes;
            private ArrayList purchaseTaxes;
            /**
             * Tax mode defaults to 1; parseHeader sets 1 or 2 from the mode label, and each row's
             * discounts are applied with this mode.
             */
            private int taxMode;
            private int fieldCount;

            ColumnSpec() {
                saleTaxes = new ArrayList();
                purchaseTaxes = new ArrayList();
                taxMode = 1;
                fieldCount = 0;
            }

            void addPurchaseTax(String name, int kind) {
                purchaseTaxes.add(new TaxColumn(name, kind));
            }

            void addSaleTax(String name, int kind) {
                saleTaxes.add(new TaxColumn(name, kind));
            }

            ArrayList getPurchaseTaxes() {
                return purchaseTaxes;
            }

            ArrayList getSaleTaxes() {
            return saleTaxes;
            }

            public int getTaxMode() {
                return taxMode;
            }

            void setTaxMode(int mode) {
                taxMode = mode;
            }

            public void setFieldCount(int fieldCount) {
                this.fieldCount = fieldCount;
            }
        }

        /**
         * Everything that touches the activity or builds the dialog is created here, on the thread
         * that constructs the task, before the background work starts.
         */
        ImportProductsTask(Uri file) {
            fileUri = file;
            subscriptionCheck = new SubscriptionManager(ImportProductsActivity.this);
            productStore = ItemStore.getInstance(ImportProductsActivity.this);
            planStore = PreferenceStore.getInstance(ImportProductsActivity.this);
            progressDialog = new ProgressDialog(ImportProductsActivity.this);
            progressDialog.setMessage(getString(R.string.products_importing));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        /**
         * If the subscription does not support the given item count, stores the allowed count,
         * which defaults to 50 when no preference is stored, asks the main thread to show the
         * limit dialog and cancels the task.
         */
        private void enforceLimit(int itemsPerOperation) {
            if (!subscriptionCheck.isSupported(itemsPerOperation)) {
                ImportProductsActivity.this.limitCount = planStore.getInt(getString(R.string.app_restriction_allowed_count), 50);

                publishProgress(new Integer[]{0, 3});
                // Cancellation only sets a flag; the row loop in importFile checks isCancelled at
                // the top of each pass and stops before the first row.
                cancel(false);
            }
        }

        /**
         * Brings an existing subscriptions screen to the front rather than stacking a new one.
         */
        private void openSubscriptions() {
            Intent intent = new Intent(ImportProductsActivity.this, ViewSubscriptionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

        /**
         * Returns null unless the header line has commas, at least 11 fields and a recognisable
         * tax mode in field 6. Sale tax columns start at field 7 and run while each field contains
         * "(%)"; the column that stops that run is counted as the first of two skipped columns,
         * then purchase tax columns are read the same way. Any tax column that matches neither
         * tax-type label rejects the whole header.
         */
        private ColumnSpec parseHeader(String headerLine) {
            ColumnSpec header = new ColumnSpec();
            String[] taxModeLabels = getResources().getStringArray(R.array.tax_modes);
            String[] taxTypeLabels = getResources().getStringArray(R.array.tax_types);

            if(headerLine.contains(",")) {
                String[] fields = headerLine.split(",");
                if(fields.length >= 11) {
                    header.setFieldCount(fields.length);
                    // The header's field 6 holds the tax mode label; a blank field 6 skips the
                    // inner block and ends in null.
                    String taxMode =  fields[6].trim().isEmpty() ? null : fields[6].trim();
                    if(taxMode != null) {
                        if(taxMode.contains(taxModeLabels[0])) {
                            header.setTaxMode(1);
                        } else if(taxMode.contains(taxModeLabels[1])) {
                            header.setTaxMode(2);
                        } else {
                            return null;
                        }

                        int index = 7;
                        for(; index < fields.length; index++) {
                            String taxEntry = fields[index].trim().isEmpty() ? null : fields[index].trim();
                            if(taxEntry == null || !taxEntry.contains("(%)")) {
                                break;
                            } else {
                                int kind;
                                if(taxEntry.contains(taxTypeLabels[0])) {
                                    kind = 0;
                                } else if(taxEntry.contains(taxTypeLabels[1])) {
                                    kind = 1;
                                } else {
                                    return null;
                                }
                                // The tax name is the text before the last space, so an entry "A B
                                // (%)" yields "A B"; an entry with no space would make lastIndexOf
                                // return -1 and substring throw.
                                String taxName = taxEntry.substring(0, taxEntry.lastIndexOf(" "));
                                header.addSaleTax(taxName, kind);
                            }
                        }

                        // skip the purchase rate and purchase discount columns
                        index += 2;
                        for(; index < fields.length; index++) {
                            String taxEntry = fields[index].trim().isEmpty() ? null : fields[index].trim();
                            if(taxEntry == null || !taxEntry.contains("(%)")) {
                                break;
                            } else {
                                int kind;
                                if(taxEntry.contains(taxTypeLabels[0])) {
                                    kind = 0;
                                } else if(taxEntry.contains(taxTypeLabels[1])) {
                                    kind = 1;
                                } else {
                                    return null;
                                }
                                String taxName = taxEntry.substring(0, taxEntry.lastIndexOf(" "));
                                header.addPurchaseTax(taxName, kind);
                            }
                        }
                        // A valid header may have no tax columns at all, in which case both lists
                        // stay empty.
                        return header;
                    }
                }
            }
            return null;
        }

        /**
         * Shows both products side by side and resolves the conflict through four buttons: no
         * skips the row, yes replaces the stored product, update adds the row as a copy, cancel
         * stops the import. Every button dismisses the dialog and calls notify on the activity so
         * the waiting worker thread continues.
         */
        private void showConflictDialog(final LineItem2 currentProduct, final LineItem2 newProduct, final ArrayList importedItems) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ImportProductsActivity.this);
            LayoutInflater inflater = ImportProductsActivity.this.getLayoutInflater();
            final View confirmView = inflater.inflate(R.layout.import_conflict_dialog, null);

            builder.setView(confirmView);
            builder.setCancelable(false);

            TextView currentText = confirmView.findViewById(R.id.currentContactTxt);
            TextView importText = confirmView.findViewById(R.id.importContactTxt);
            TextView currentHeader = confirmView.findViewById(R.id.currentContactHeader);
            TextView importHeader = confirmView.findViewById(R.id.importContactHeader);

            Button noBtn = confirmView.findViewById(R.id.no_btn);
            Button yesBtn = confirmView.findViewById(R.id.yes_btn);
            Button updateBtn = confirmView.findViewById(R.id.update_btn);
            Button cancelBtn = confirmView.findViewById(R.id.cancel_btn);

            String currentDetails = describeProduct(currentProduct);
            String importDetails = describeProduct(newProduct);

            currentText.setText(currentDetails);
            importText.setText(importDetails);

            currentHeader.setText(R.string.current_product);
            importHeader.setText(R.string.imported_product);

            // show is called before the listeners are attached; the buttons are only clickable
            // after this method returns to the main loop, so the listeners are in place by then.
            final AlertDialog dialog = builder.show();

            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    synchronized (ImportProductsActivity.this) {
                        ImportProductsActivity.this.notify();
                    }
                }
            });
            // Here currentProduct is the stored product; the imported item takes its token and is
            // counted as updated.
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    newProduct.setToken(currentProduct.getToken());
                    importedItems.add(newProduct);
                    updatedCount++;
                    synchronized (ImportProductsActivity.this) {
                        ImportProductsActivity.this.notify();
                    }
                }
            });
            // Keeps both products: the imported one gets "(Copy)" appended to its name and is
            // counted as added.
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    newProduct.setName(newProduct.getName().concat("(Copy)"));
                    importedItems.add(newProduct);
                    addedCount++;
                    synchronized (ImportProductsActivity.this) {
                        ImportProductsActivity.this.notify();
                    }
                }
            });
            // Cancels the task and still wakes the worker; the loop then stops at its next
            // isCancelled check, while products accepted so far remain in the list and are still
            // saved.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    ImportProductsTask.this.cancel(false);
                    synchronized (ImportProductsActivity.this) {
                        ImportProductsActivity.this.notify();
                    }
                }
            });
        }

        /**
         * Final summary dialog; closing it leaves the activity open.
         */
        private void showResultDialog(String message) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ImportProductsActivity.this);
            alert.setTitle(ImportProductsActivity.this.getString(R.string.result));
            alert.setMessage(message);
            alert.setCancelable(false);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }

        /**
         * The count comes from limitCount, which enforceLimit set before publishing progress code
         * 3.
         */
        private void showLimitDialog(int count) {
            new AlertDialog.Builder(ImportProductsActivity.this)
                    .setTitle(ImportProductsActivity.this.getString(R.string.generic_plan_restricted))
                    .setMessage(ImportProductsActivity.this.getString(R.string.app_restriction_allowed, count))
                    .setCancelable(false)
                    .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openSubscriptions();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ImportProductsActivity.this.finish();
                        }
                    }).show();
        }

        protected String importFile(Void... voids) {
            String result;
            int totalCount;
            float percent;
            final ArrayList<String> csvLines = new ArrayList<>();

            try {
                // On an IOException the lines read so far are kept; a file that could not be
                // opened at all leaves the list empty and gives the invalid-file result.
                InputStream is = ImportProductsActivity.this.getContentResolver().openInputStream(fileUri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The line break is added back, so the last field of each row ends with "\n"
                    // until it is trimmed.
                    csvLines.add(line + "\n");
                }
                reader.close();
            } catch (IOException e) {
                if(AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }

            if(csvLines.isEmpty() == false) {
                // Data rows exclude the header, so a file of 4 lines has 3 products.
                totalCount = (csvLines.size() - 1);
                if(AppUtils.debugMode) {
                    Log.d("ImportContactsActivity", "Total Products: ".concat(String.valueOf(totalCount)));
                }
                // The limit is checked before the header is parsed; a cancelled task still runs
                // the code below, skips the loop and saves an empty list.
                enforceLimit(totalCount);

                ColumnSpec header = parseHeader(csvLines.get(0));
                if(header != null) {

                    boolean isIndia = AppUtils.isIndiaRegion(ImportProductsActivity.this);
                    // Known units are the built-in unit names plus those already stored, so each
                    // new unit in the file is added to the store once.
                    ArrayList existingUnits = new ArrayList<String>(Arrays.asList(ImportProductsActivity.this.getResources().getStringArray(R.array.item_units)));
                    ItemUnitStore itemUnitStore = ItemUnitStore.getInstance(ImportProductsActivity.this);
                    final ArrayList<ItemUnit> units = itemUnitStore.getAllUnits();
                    for (ItemUnit unit : units) {
                        existingUnits.add(unit.getUnitName());
                    }

                    for (int count = 1; count < csvLines.size(); count++) {
                        if(isCancelled()) {
                            break;
                        }
                        // Progress is the row number over the data-row count; with 3 rows it goes
                        // 33, 66, 100.
                        percent = (float) count / (float) totalCount;
                        publishProgress(new Integer[]{(int)(percent * 100), 1});
                        String line = csvLines.get(count);
                        if(line.contains(",")) {
                            String[] fields = line.split(",");
                            ArrayList<ColumnSpec.TaxColumn> saleTaxes = header.getSaleTaxes();
                            ArrayList<ColumnSpec.TaxColumn> purchaseTaxes = header.getPurchaseTaxes();
                            int saleTaxCount = saleTaxes.size();
                            int purchaseTaxCount = purchaseTaxes.size();
                            // Seven leading fields plus the purchase rate and discount make 9;
                            // India adds HSN, output and service flags, for example 2 sale and 2
                            // purchase taxes give 9 + 4 + 3 = 16 fields.
                            int expectedFieldCount = 9 + saleTaxCount + purchaseTaxCount;
                            if(isIndia) {
                                expectedFieldCount += 3; // HSN block absent outside of India
                            } else {
                                expectedFieldCount += 2;
                            }

                            // A row with any other field count, including trailing empty fields
                            // removed by split, is counted as an error and skipped.
                            if (fields.length == expectedFieldCount) {
                                String code = fields[0].trim().isEmpty() ? null : fields[0].trim();
                                try {
                                    // A blank code, or one that is not a valid int (including
                                    // numbers beyond int range), is replaced by the value after
                                    // the store's largest item code.
                                    if(code == null) {
                                        throw new NumberFormatException();
                                    }
                                    Integer.parseInt(code);
                                } catch (NumberFormatException e) {
                                    String maxItemCode = productStore.getMaxItemCode();
                                    code = AppUtils.incrementCounter(maxItemCode);
                                }
                                String name = fields[1].trim().isEmpty() ? null : fields[1].trim();
                                String barcode = fields[2].trim().isEmpty() ? null : fields[2].trim();
                                String itemCode = fields[3].trim().isEmpty() ? null : fields[3].trim();
                                String unit = fields[4].trim().isEmpty() ? null : fields[4].trim();
                                // Blank numeric fields become 0, but non-numeric text throws
                                // NumberFormatException, which is not caught here.
                                double rate = fields[5].trim().isEmpty() ? 0 : Double.parseDouble(fields[5].trim());
                                double itemDiscount = fields[6].trim().isEmpty() ? 0 : Double.parseDouble(fields[6].trim());
                                int index = 7;
                                ArrayList<Double> saleTaxAmounts = new ArrayList<>();
                                for (int idx = 0; idx < saleTaxCount; idx++) {
                                    double taxValue = fields[index].trim().isEmpty() ? 0 : Double.parseDouble(fields[index].trim());
                                    saleTaxAmounts.add(taxValue);
                                    index++;
                                }
                                // After the sale taxes come the purchase rate and the purchase
                                // discount, then the purchase tax columns.
                                double amount = fields[index].trim().isEmpty() ? 0 : Double.parseDouble(fields[index].trim());
                                index++;
                                double amountDiscount = fields[index].trim().isEmpty() ? 0 : Double.parseDouble(fields[index].trim());
                                index++;
                                ArrayList<Double> purchaseTaxAmounts = new ArrayList<>();
                                for (int idx = 0; idx < purchaseTaxCount; idx++) {
                                    double taxValue = fields[index].trim().isEmpty() ? 0 : Double.parseDouble(fields[index].trim());
                                    purchaseTaxAmounts.add(taxValue);
                                    index++;
                                }
                                String hsn = null;
                                if(isIndia) {
                                    hsn = fields[index].trim().isEmpty() ? null : fields[index].trim(); // optional fields - HSN
                                    index++;
                                }
                                // Flags count as true only when the trimmed field is exactly "Y".
                                boolean output = !fields[index].trim().isEmpty() && fields[index].trim().equals("Y");
                                index++;
                                boolean isService = !fields[index].trim().isEmpty() && fields[index].trim().equals("Y");
                                // A nameless row is counted as an error after all its fields have
                                // been read, so no product is created for it.
                                if (name == null) {
                                    errorCount++;
                                    continue;
                                }

                                // Conflicts are found by exact name lookup; a fresh random token
                                // is created for each row and is replaced only if the user chooses
                                // yes.
                                existingProduct = productStore.getItemByName(name);
                                String token = AppUtils.generateRandomBase32();
                                currentProduct = new LineItem2(code, name, rate, unit, null, null, token, barcode, hsn, output, amount, null, null, isService, itemCode, 0, 0, 0L);
                                // Discounts are applied only when positive, using the header's tax
                                // mode.
                                if (itemDiscount > 0) {
                                    currentProduct.applyRateDiscount(header.getTaxMode(), itemDiscount);
                                }
                                if (amountDiscount > 0) {
                                    currentProduct.applyPurchaseDiscount(header.getTaxMode(), amountDiscount);
                                }
                                // Only positive tax values are stored, each paired with the name
                                // and kind of its header column at the same index; the formatted
                                // string, for example "2.50", is what TaxEntry receives.
                                org.json.JSONArray data = new org.json.JSONArray();
                                for (int idx = 0; idx < saleTaxAmounts.size(); idx++) {
                                    double taxValue = saleTaxAmounts.get(idx);
                                    if(taxValue > 0) {
                                        String name1 = saleTaxes.get(idx).getName();
                                        int kind = saleTaxes.get(idx).getKind();
                                        TaxEntry saleTax = new TaxEntry(null, name1, amountFormat.format(taxValue), true, kind, null);
                                        data.put(saleTax.toJsonDetailed());
                                    }
                                }
                                // Products without any positive sale tax keep whatever tax value
                                // the constructor set.
                                if(data.length() > 0) {
                                    currentProduct.setTax(data);
                                }

                                data = new org.json.JSONArray();
                                for (int idx = 0; idx < purchaseTaxAmounts.size(); idx++) {
                                    double taxValue = purchaseTaxAmounts.get(idx);
                                    if(taxValue > 0) {
                                        String name2 = purchaseTaxes.get(idx).getName();
                                        int kind = purchaseTaxes.get(idx).getKind();
                                        TaxEntry purchaseTax = new TaxEntry(null, name2, amountFormat.format(taxValue), true, kind, null);
                                        data.put(purchaseTax.toJsonDetailed());
                                    }
                                }
                                if(data.length() > 0) {
                                    currentProduct.setPurchaseTax(data);
                                }

                                // Units are stored as soon as the row is read, even if the row is
                                // later skipped in the conflict dialog or the import is cancelled.
                                if(unit != null && !existingUnits.contains(unit)) {
                                    itemUnitStore.addUnit(new ItemUnit(unit));
                                    existingUnits.add(unit);
                                }

                                if (existingProduct != null) { // product already exists
                                    if(AppUtils.debugMode) {
                                        Log.d("ImportContactsActivity", "Conflict");
                                    }
                                    publishProgress(new Integer[]{0, 2}); // show conflict dialog in main thread.
                                    // The worker blocks on the activity's monitor until a conflict
                                    // button calls notify; the dialog's buttons decide whether
                                    // this row is added to importedProducts.
                                    synchronized (ImportProductsActivity.this) {
                                        try {
                                            ImportProductsActivity.this.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else { // new item
                                    if (AppUtils.debugMode) {
                                        Log.d("ImportContactsActivity", "Adding new product");
                                    }
                                    // Rows without a name conflict are added directly and logged
                                    // as an analytics event.
                                    addedCount++;
                                    importedProducts.add(currentProduct);
                                    Analytics.getInstance(ImportProductsActivity.this).logEvent("add_product", null);
                                    if(AppUtils.debugMode) {
                                        Log.d("ImportContactsActivity", "New Entry:".concat(currentProduct.toString()));
                                    }
                                }

                            } else {
                                errorCount++;
                                Log.e("ImportContactsActivity", "Invalid data");
                            }
                        } else {
                            errorCount++;
                            Log.e("ImportContactsActivity", "Invalid data (no comma)");
                        }
                    }

                    // Every product kept is saved in one call after the loop, including after a
                    // cancel from the dialog.
                    productStore.saveItems(importedProducts);
                    if(AppUtils.debugMode) {
                        Log.d("ImportContactsActivity", "Added: " + addedCount);
                    }
                    if(AppUtils.debugMode) {
                        Log.d("ImportContactsActivity", "Updated: " + updatedCount);
                    }
                    if(AppUtils.debugMode) {
                        Log.d("ImportContactsActivity", "Error: " + errorCount);
                    }
                    result = ImportProductsActivity.this.getString(R.string.import_result, addedCount, updatedCount, errorCount);
                    // The sync is queued only if a connection exists at this point; offline
                    // imports are only stored locally.
                    if(isOnline()) {
                        Intent syncIntent = new Intent(ImportProductsActivity.this, SyncDataService.class);
                        syncIntent.setAction("com.lorverex.billsapp.services.action.SYNC_PRODUCTS");
                        SyncDataService.enqueue(ImportProductsActivity.this, syncIntent);
                    }
                } else {
                    result = ImportProductsActivity.this.getString(R.string.invalid_import_file);
                    Log.e("ImportContactsActivity", "Header of the file is not matching");
                }
            } else {
                result = ImportProductsActivity.this.getString(R.string.invalid_import_file);
                Log.e("ImportContactsActivity", "Empty file");
            }
            return result;
        }

        /**
         * Runs on the main thread after a normal finish: closes the progress bar and shows the
         * result text.
         */
        protected void finishImport(String output) {
            super.onPostExecute(output);
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showResultDialog(output);
        }

        /**
         * values[0] is a percentage and values[1] is the code saying which main-thread action to
         * run; the conflict and limit codes ignore the percentage.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            int callType = values[1];
            switch (callType) {
                case 1:
                    progressDialog.setProgress(progress);
                    break;
                case 2:
                    showConflictDialog(existingProduct, currentProduct, importedProducts);
                    break;
                case 3:
                    showLimitDialog(ImportProductsActivity.this.limitCount);
                    break;
                default:
                    break;
            }
        }

        /**
         * Bridges the raw AsyncTask signature to importFile on the worker thread.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return importFile((Void[])params);
        }

        /**
         * Runs instead of onPostExecute once the task was cancelled by the limit check or the
         * conflict dialog, and reports the counts reached so far.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showResultDialog(ImportProductsActivity.this.getString(R.string.import_result, addedCount, updatedCount, errorCount));
        }

        @Override
        protected void onPostExecute(Object result) {
            finishImport((String)result);
        }

        /**
         * Shows the progress bar at 0 on the main thread before the worker starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setProgress(0);
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        /**
         * Routes raw progress values to updateProgress; every publishProgress call in this task
         * passes an Integer array, so the cast holds.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }
}
