/*
 * Shows one stored expense or payment record as an HTML page in a WebView, and lets the user edit,
 * delete, print or share it. onCreate reads the record id from the launching intent and wires the
 * buttons. onResume then reloads the record and calls loadData, which builds a fixed template and
 * reads the seller profile. loadBillInWebView turns these into JavaScript calls that run once the
 * page has loaded. Sharing draws the rendered page into a PNG, or slices it into a paged PDF, in
 * the cache directory and passes it on through a FileProvider URI. Deleting queues a sync task and
 * starts the upload service when the device is online.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import pdf.PdfDocument;
import pdf.PdfImage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import pdfwriter.PdfWriter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import app.autosave.SubscriptionManager;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.InvoiceDocument;
import app.model.InvoiceFormat;
import app.model.LineItem;
import app.model.Message2;
import app.model.PaymentLedger;
import app.model.ProfileDetails;

import app.storage.BillRepository;
import app.storage.MessageStore;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;

/**
 * Screen for a single expense record. Every screen action reads the `expense` field, which is
 * loaded in onResume, so it relies on onResume having run after onCreate.
 */
public class ViewExpenseActivity extends BaseActivity {

    /**
     * Spinner shown by loadData and dismissed only by the JavaScript runnable that fires after the
     * page finishes loading.
     */
    private ProgressDialog progressDialog;
    private WebView webView;
    private ProfileDetails sellerProfile;
    /**
     * Built fresh from a fixed JSON literal on each loadData call. If that literal fails to parse,
     * this stays null and loadData closes the screen.
     */
    private InvoiceFormat billTemplate;

    private BillRepository database;
    private PreferenceStore preferences;
    /**
     * Row id taken from the "_id" extra. onResume looks the record up by this id each time the
     * screen comes back.
     */
    private String expenseId = null;
    /**
     * Filled from the first layoutdata entry by buildLayoutJson. As a field, it keeps its last
     * value between calls.
     */
    private String tinPrefix = null;
    private Bill expense;

    /**
     * Worked out once in onCreate from the stored account state, and then read by printWebView
     * each time the user asks to print.
     */
    private boolean printSupported = false;
    /**
     * Set up in onCreate for exactly two decimals with HALF_UP rounding, and US grouping. For
     * example, 1234.5 formats as "1,234.50" and 2.005 as "2.01".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    /**
     * Makes the action bar Up arrow act as a back press, so the user returns to whatever screen
     * opened this one.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Asks the user to confirm marking bills paid for a customer. Type "0" leads to
     * MarkInvoicePaidActivity with type 1, and type "1" leads to it with type 2. Any other type
     * does nothing. In each case the dialog appears only if the amount-summary query returns at
     * least one row, so a customer with nothing matching sees no prompt at all.
     */
    public void confirmMarkPaid(String customerToken, String customerName, String type) {
        BillRepository repository = BillRepository.getInstance(this);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        if (type.equals("0")) {
            // An empty cursor means there is nothing to settle, so the method returns quietly
            // without showing a dialog.
            if (repository.getAmountSummary(customerToken, 16, 2, null, null, 0).getCount() <= 0)
                return;
            String msg = getString(R.string.msg_pay_bill_cust, customerName);
            String title = getString(R.string.title_action_confirm);

            dialogBuilder.setMessage(msg);
            dialogBuilder.setTitle(title);

            dialogBuilder.setPositiveButton("Yes", (dialog, which) -> openMarkPaidFull(customerToken, dialog, which));
            dialogBuilder.setNegativeButton("No", (ViewExpenseActivity::cancelDialog));
            dialogBuilder.show();
        } else if (type.equals("1")) {
            if (repository.getAmountSummary(customerToken, 16, 1, null, null, 0).getCount() <= 0)
                return;
            String msg = getString(R.string.msg_pay_bill, customerName);
            String title = getString(R.string.title_action_confirm);
            dialogBuilder.setMessage(msg);
            dialogBuilder.setTitle(title);

            dialogBuilder.setPositiveButton("Yes", (dialog, which) -> openMarkPaidPartial(customerToken, dialog, which));
            dialogBuilder.setNegativeButton("No", (ViewExpenseActivity::cancelPartialDialog));

            dialogBuilder.show();
        }
    }

    /**
     * Positive action of the type "1" dialog. It opens the mark-paid screen with type 2. CLEAR_TOP
     * removes any activities above an existing instance of that screen in the task.
     */
    private void openMarkPaidPartial(String customerToken, DialogInterface dialog, int which) {
        Intent intent = new Intent(this, MarkInvoicePaidActivity.class);
        intent.putExtra("customer_token", customerToken);
        intent.putExtra("type", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Negative action of the type "1" dialog. Cancelling closes the prompt without starting any
     * activity.
     */
    private static void cancelPartialDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Positive action of the type "0" dialog. It opens the same mark-paid screen as the partial
     * path, but passes type 1.
     */
    private void openMarkPaidFull(String customerToken, DialogInterface dialog, int which) {
        Intent intent = new Intent(this, MarkInvoicePaidActivity.class);
        intent.putExtra("customer_token", customerToken);
        intent.putExtra("type", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        dialog.dismiss();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Reads the intent extras, sets up the number format and WebView, and binds every button. The
     * record itself is not loaded here; onResume does that, which runs right after this and again
     * on each return to the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_expense);
        setupActionBar();

        Bundle intentExtras = getIntent().getExtras();

        // When the intent carries both a customer token and a payment type, the mark-paid prompt
        // is shown straight away, on top of the record view.
        if (intentExtras != null) {
            expenseId = intentExtras.getString("_id", null);
            String customerToken = intentExtras.getString("customer_token", null);
            String paymentType = intentExtras.getString("payment_type", null);
            if (customerToken != null && paymentType != null) {
                String customerName = intentExtras.getString("customer_name", null);
                confirmMarkPaid(customerToken, customerName, paymentType);
            }
        } else
            finish();
        // finish() does not return from onCreate, so the setup below still runs before the
        // activity closes.
        if (expenseId == null)
            finish();

        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        // Read once here, so a change in account state only takes effect the next time the screen
        // is created.
        printSupported = isPrintSupported();
        database = BillRepository.getInstance(this);
        preferences = PreferenceStore.getInstance(this);

        FloatingActionButton fabShareAndPay = findViewById(R.id.fab_view_share_print);
        FloatingActionButton fabPrint = findViewById(R.id.fab_view_print);
        FloatingActionButton fabShareImage = findViewById(R.id.fab_view_share_image);
        FloatingActionButton fabShareLink = findViewById(R.id.fab_view_share_link);
        FloatingActionButton fabEdit = findViewById(R.id.fab_view_edit);
        Button buttonEdit = findViewById(R.id.button_edit_expense);
        Button buttonDelete = findViewById(R.id.button_print_expense);
        Button buttonPayments = findViewById(R.id.payments_expense);
        webView = findViewById(R.id.web_view_expense);
        // Remote WebView debugging is switched on only in debug builds.
        if (AppUtils.debugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Overview mode together with a wide viewport makes the page zoom out to fit the screen
        // width. Zoom stays possible by pinch, since the on-screen zoom buttons are hidden.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // JavaScript must be on, because the record is handed to the page only through javascript:
        // URLs in loadBillInWebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_template));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The status decides which editor opens: "201" goes to AddExpenseActivity and "301" goes
        // to AddPaymentActivity, both with action 2. Any other status ignores the tap.
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("201".equals(expense.getStatus()))
                    openEditExpenseForm();
                else if ("301".equals(expense.getStatus()))
                    openEditPaymentForm();
            }
        });
        // This button is bound to the button_print_expense view, but it opens the delete
        // confirmation.
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });
        buttonPayments.setOnClickListener((v) -> openPayments());
        // When the stored PDF preference is on, this button shares a PDF. Otherwise it falls back
        // to the system print flow.
        fabShareAndPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPrintEnabled = preferences.getBoolean(getString(R.string.sharepref_key_pdf_enabled),
                        false);

                if (isPrintEnabled) {
                    shareAsPdf();
                } else {
                    printWebView(webView);
                }
            }
        });
        fabPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printWebView(webView);
            }
        });
        fabShareLink.setOnClickListener((v) -> shareLink());
        fabShareImage.setOnClickListener((v) -> shareAsImage());
        // Works like the edit button, but passes action 3 to the chosen editor.
        fabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("201".equals(expense.getStatus()))
                    openEditExpense();
                else if ("301".equals(expense.getStatus()))
                    openEditPayment();
            }
        });
    }

    /**
     * Nothing is deleted until the user presses "Delete". Choosing "No" only cancels the dialog.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons

        String messageText = getString(R.string.alert_hint_delete_bill);
        String titleText = getString(R.string.alert_title_delete);

        builder.setMessage(messageText);
        builder.setTitle(titleText);

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                deleteExpense();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        // Create the AlertDialog
        builder.show();
    }

    /**
     * True only when there is an active network and it reports itself as connected. With no active
     * network, getActiveNetworkInfo returns null and this gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Deletion is recorded as a sync task keyed by the record id. The linked message is removed
     * only when adding that task succeeds and the record has a non-empty bill token. The screen
     * closes whatever the outcome.
     */
    private void deleteExpense() {
        String messageToken = expense.getBillToken();
        boolean taskAdded = BillRepository.getInstance(this).addSyncTask(expenseId,
                getString(R.string.sync_type_expense));
        if (taskAdded && messageToken != null && !messageToken.equals("")) {
            MessageStore msgStore = MessageStore.getInstance(this);
            // The message is looked up by the record's bill token, and it is deleted only when it
            // exists and has a non-empty token of its own.
            Message2 message = msgStore.getMessageByBillId(messageToken);
            if (message != null && !message.getToken().isEmpty())
                msgStore.deleteMessage(message.getToken());
        }
        // The upload service is started only when a connection is present, so no upload is started
        // from here while offline.
        if (isNetworkConnected()) {
            Intent intent = new Intent(this, SyncDataService.class);
            intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
            SyncDataService.enqueue(this, intent);
        }

        finish();
    }

    /**
     * Opens the expense editor for this id with action 2, the action used by the edit button.
     */
    private void openEditExpenseForm() {
        Intent intent = new Intent(this, AddExpenseActivity.class);
        intent.putExtra("id", expenseId);
        intent.putExtra("action", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the payment editor for this id with action 2.
     */
    private void openEditPaymentForm() {
        Intent intent = new Intent(this, AddPaymentActivity.class);
        intent.putExtra("id", expenseId);
        intent.putExtra("action", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the expense editor with action 3, the action used by the edit FAB.
     */
    private void openEditExpense() {
        Intent intent = new Intent(this, AddExpenseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id", expenseId);
        intent.putExtra("action", 3);
        startActivity(intent);
    }

    /**
     * Opens the payment editor with action 3.
     */
    private void openEditPayment() {
        Intent intent = new Intent(this, AddPaymentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id", expenseId);
        intent.putExtra("action", 3);
        startActivity(intent);
    }

    /**
     * The record is reloaded on every resume, so changes made in an editor show up on return. A
     * null result means the id no longer matches any record, for example after it was deleted, and
     * the screen then closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        expense = database.getBillById(expenseId, false);
        if (expense == null) {
            finish();
            return;
        }
        loadData();
    }

    /**
     * The payments list receives the record id as "row_id", along with action 1.
     */
    private void openPayments() {
        Intent actIntent = new Intent(this, ViewPaymentsActivity.class);
        Bundle data = new Bundle();
        data.putString("row_id", expenseId);
        data.putInt("action", 1);

        actIntent.putExtras(data);
        startActivity(actIntent);
    }

    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the spinner, then needs two things before it can render: a seller profile whose token
     * is stored in preferences, and the fixed template. If either one is missing, the screen
     * closes instead of loading the page.
     */
    private void loadData() {
        showProgress();
        String profileToken = preferences.getString(getString(R.string.sharepref_key_profile), null);
        if (profileToken != null) {
            sellerProfile = ProfileStore.getInstance(this).getProfile(profileToken);
        }

        try {
            // Fixed template options: amount, serial-number and item columns, dd-MM-yyyy dates, a
            // white background and two fraction digits. It is wrapped in an array because
            // InvoiceFormat receives a JSONArray here.
            JSONArray template = new JSONArray("[{\"column_names\":{\"Amount\":\"Amount\",\"Items\":\"Items\",\"Sr\":\"Sr\"},\"columns\":{\"amount\":true,\"serial_number\":true,\"items\":true},\"images\":{\"logo_watermark\":false,\"paid_icon\":false},\"dates\":{\"due_date\":false,\"paid_date\":true,\"valid_date\":true,\"date_format\":\"dd-MM-yyyy\"},\"language\":{\"code\":\"en\"},\"colors\":{\"background\":\"#FFFFFF\",\"title\":\"#000000\"},\"fonts\":{\"header_font\":\"Extra Small\",\"text_font\":\"Medium\"},\"signature\":{\"self_sign\":false,\"receiver_sign\":false},\"tax\":{\"tax_summary\":false},\"amount\":{\"aiw\":true,\"payment_summary\":true,\"show_total_save\":false,\"show_qr_code\":false},\"fraction\":{\"digits\":\"2\",\"decimals\":\"2\"}}]");
            billTemplate = new InvoiceFormat("expense_template", null, null, template);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        if (sellerProfile == null || billTemplate == null) {
            finish();
        } else {
            loadBillInWebView();
        }
    }

    /**
     * Each JSON payload is turned into a single-quoted JavaScript string literal. Backslashes are
     * doubled first, and then each ' becomes \'. The order matters: doing it the other way round
     * would double the backslash just added before a quote and end the literal early. For example,
     * a\b's becomes 'a\\b\'s'.
     */
    private void loadBillInWebView() {
        String billTemplateJsonStr = "'" + escapeBackslashes(buildTemplateJson().toString()).replaceAll("'",
                "\\\\'") + "'";
        String purchaserJsonStr = "'" + escapeBackslashes(buildPartyJson().toString()).replaceAll("'", "\\\\'") + "'";
        String billJsonStr = "'" + escapeBackslashes(getExpenseJson()).replaceAll("'", "\\\\'") + "'";
        String expenseJsonStr = "'" + escapeBackslashes(buildBillDetailJson().toString()).replaceAll("'", "\\\\'")
                + "'";
        String paymentsJson = expense.getPayments();
        // With no payments stored, this stays null. String concatenation then writes the literal
        // word null, so the page receives setPaymentDetail(null).
        String paymentJsonStr = paymentsJson != null
                ? "'" + escapeBackslashes(paymentsJson).replaceAll("'", "\\\\'") + "'"
                : null;

        String layoutData = "'" + escapeBackslashes(buildLayoutJson().toString()).replaceAll("'", "\\\\'") + "'";
        // The page functions exist only after the HTML has loaded, so all calls wait for
        // onPageFinished. They are posted to the WebView's thread and run in a fixed order:
        // layout, format, bill details, parties, metadata, payments and then language. The spinner
        // is dismissed after the last call.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String webUrl) {
                synchronized (ViewExpenseActivity.this) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            String jsCmd = "javascript:setBillLayout(" + layoutData + ")";
                            webView.loadUrl(jsCmd);

                            jsCmd = "javascript:setBillFormat2(" + billTemplateJsonStr + ")";
                            webView.loadUrl(jsCmd);

                            jsCmd = "javascript:setBillDetail(" + billJsonStr + ")";
                            webView.loadUrl(jsCmd);

                            jsCmd = "javascript:setSellerPurchaserDetail(" + purchaserJsonStr + ")";
                            webView.loadUrl(jsCmd);

                            jsCmd = "javascript:setBillMetaData(" + expenseJsonStr + ")";
                            webView.loadUrl(jsCmd);

                            jsCmd = "javascript:setPaymentDetail(" + paymentJsonStr + ")";
                            webView.loadUrl(jsCmd);
                            webView.loadUrl("javascript:setLanguage()");
                            dismissProgress();
                        }
                    });
                }
            }
        });
        // The status decides which HTML page is loaded. For any status other than "201" or "301",
        // no page loads and the callback above never fires.
        if ("201".equals(expense.getStatus())) {
            webView.loadUrl(getString(R.string.page_view_expense_item));
        } else if ("301".equals(expense.getStatus())) {
            webView.loadUrl(getString(R.string.page_view_payment_item));
        }
    }

    /**
     * Returns the stored details JSON text unchanged. It may be null, and escapeBackslashes passes
     * null through.
     */
    private String getExpenseJson() {
        String expenseJson = expense.getDetails();
        return expenseJson;
    }

    private JSONObject buildTemplateJson() {
        String logoPath = billTemplate.getLogoUri();
        try {
            if (logoPath != null && !logoPath.isEmpty()) {
                String logoUri = "file://" + getFilesDir().getAbsoluteFile()
                        + "/logoDir/" + logoPath;
                billTemplate.setLogoUri(logoUri);
            }

            // A signature is added only when the signature file exists and the preference says it
            // was acquired. If either is false, the template keeps whatever sign URI it already
            // had.
            File sfile = new File(getFilesDir(), "signature.png");
            boolean mySign = preferences.getBoolean(getString(R.string.sharepref_self_sign_acquired), false);
            if (sfile.exists() && mySign) {
                // Picks a random key from 1000000 to 7999999 and appends it as a query string. The
                // signature URL then differs on each load, so the WebView fetches the file again
                // rather than showing a cached earlier image.
                Random random = new Random();
                int cacheKeyVal = random.nextInt(7000000) + 1000000;
                String cacheKey = "?cachekey=" + Integer.toString(cacheKeyVal);

                String signPath = "file://" + getFilesDir().getAbsoluteFile() + "/signature.png"
                        + cacheKey;
                billTemplate.setSignUri(signPath);
            }
        } catch (Exception ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        JSONObject jsonVal = billTemplate.toJson();
        // Restore the stored logo name after building the JSON
        billTemplate.setLogoUri(logoPath);
        return jsonVal;
    }

    /**
     * Produces the layout payload: version 1, a title and an optional TIN prefix. The title
     * defaults to "Expense", but becomes whatever the first layoutdata entry holds, which may be
     * null. If the details do not parse, the exception is swallowed and the object returned may be
     * empty or only partly filled.
     */
    private JSONObject buildLayoutJson() {
        JSONObject layout = new JSONObject();
        try {
            String expenseTitle = "Expense";
            String sellerDetailStr = expense.getDetails();
            JSONObject sellerDetailJson = new JSONObject(sellerDetailStr);
            JSONArray layouts = sellerDetailJson.isNull("layoutdata") ? null
                    : sellerDetailJson.getJSONArray("layoutdata");
            if (layouts != null) {
                JSONObject billTitleObj = layouts.getJSONObject(0);
                expenseTitle = billTitleObj.isNull("bill_title") ? null
                        : billTitleObj.getString("bill_title");
                tinPrefix = billTitleObj.isNull("tin_prefix") ? null
                        : billTitleObj.getString("tin_prefix");
            }
            layout.put("version", 1);
            layout.put("title", expenseTitle);
            if (tinPrefix != null) {
                layout.put("tin_prefix", tinPrefix);
            }
        } catch (Exception ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return layout;
    }

    /**
     * Dates come from a single field, so bill_date and bill_time carry the same value. bill_type
     * and bill_paid are always sent as "1". Any exception leaves the object filled only up to the
     * key that failed.
     */
    private JSONObject buildBillDetailJson() {
        JSONObject billDetail = new JSONObject();
        try {
            billDetail.put("bill_no", expense.getBillNumber());
            billDetail.put("bill_date", expense.getDate());
            billDetail.put("bill_time", expense.getDate());
            billDetail.put("bill_total",
                    expense.getAmountValue().toString());
            billDetail.put("bill_description", expense.getDescription());
            billDetail.put("bill_status", expense.getStatusCode());
            billDetail.put("bill_type", "1");
            billDetail.put("is_owned", expense.isOwned());
            billDetail.put("bill_paiddate", expense.getPaidDate());
            billDetail.put("bill_paid", "1");

        } catch (Exception ex) {
            if (AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return billDetail;
    }

    /**
     * Builds two party arrays from different sources. The first payer in the record's payerdetails
     * fills seller_data, and the user's own profile fills purchaser_data. The two halves use
     * different key names, for example "firmname" and "pincode" against "name" and "pin". Each
     * half has its own try block, so a bad payer entry still leaves purchaser_data filled.
     */
    private JSONObject buildPartyJson() {
        JSONObject partyJson = new JSONObject();
        JSONArray sellerArray = new JSONArray();
        JSONArray purchaserArray = new JSONArray();
        JSONObject customerDetailJson = new JSONObject();
        JSONObject sellerDetailJson = new JSONObject();
        try {
            // Backslash-quote pairs are turned back into plain quotes only when the details do
            // not parse as they are, so {\"name\":\"A\"} parses as {"name":"A"}.
            JSONObject jsonObject = AppUtils.parseStoredDetails(expense.getDetails());
            JSONArray billHistoryJson = jsonObject.getJSONArray("payerdetails");
            // Only the first payer entry is used. An empty array throws JSONException, which skips
            // seller_data entirely.
            JSONObject payerJson = billHistoryJson.getJSONObject(0);

            // A JSON null, and equally a missing key, becomes a Java null. JSONObject.put with a
            // null value removes the key, so those fields are simply left out of the output.
            String custName = payerJson.isNull("name") ? null : payerJson.getString("name");
            String custAdd1 = payerJson.isNull("addr1") ? null : payerJson.getString("addr1");
            String custAdd2 = payerJson.isNull("addr2") ? null : payerJson.getString("addr2");
            String custCity = payerJson.isNull("city") ? null : payerJson.getString("city");
            String custState = payerJson.isNull("state") ? null : payerJson.getString("state");
            String custPIN = payerJson.isNull("pin") ? null : payerJson.getString("pin");
            String custTIN = payerJson.isNull("tin") ? null : payerJson.getString("tin");
            String custSC = payerJson.isNull("state_code") ? null : payerJson.getString("state_code");
            customerDetailJson.put("firmname", custName);
            customerDetailJson.put("address1", custAdd1);
            customerDetailJson.put("address2", custAdd2);
            customerDetailJson.put("city", custCity);
            customerDetailJson.put("state", custState);
            customerDetailJson.put("pincode", custPIN);
            customerDetailJson.put("tin", custTIN);
            customerDetailJson.put("state_code", custSC);

            sellerArray.put(customerDetailJson);
            partyJson.put("seller_data", sellerArray);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        try {
            String sAdd1 = null;
            String sAdd2 = null;
            String sCity = null;
            String sState = null;
            String sPIN = null;
            String sTIN = null;
            String sSC = null;
            String sName = null;
            String sEmail = null;

            // sellerProfile is non-null at this point, because loadData closes the screen before
            // rendering when no profile was found.
            sName = sellerProfile.getFirmName();
            sAdd1 = sellerProfile.getAddress1();
            sAdd2 = sellerProfile.getAddress2();
            sCity = sellerProfile.getCity();
            sState = sellerProfile.getState();
            sPIN = sellerProfile.getPincode();
            sTIN = sellerProfile.getTin();
            sSC = sellerProfile.getStateCode();
            sEmail = sellerProfile.getEmail();

            sellerDetailJson.put("name", sName);
            sellerDetailJson.put("address1", sAdd1);
            sellerDetailJson.put("address2", sAdd2);
            sellerDetailJson.put("city", sCity);
            sellerDetailJson.put("state", sState);
            sellerDetailJson.put("pin", sPIN);
            sellerDetailJson.put("tin", sTIN);
            sellerDetailJson.put("state_code", sSC);
            sellerDetailJson.put("email", sEmail);
            purchaserArray.put(sellerDetailJson);
            partyJson.put("purchaser_data", purchaserArray);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return partyJson;
    }

    /**
     * Doubles every backslash. In regex terms the pattern matches one backslash and the
     * replacement writes two, so C:\x becomes C:\\x. Null passes through unchanged.
     */
    private String escapeBackslashes(String str) {
        return str != null ? str.replaceAll("\\\\", "\\\\\\\\") : null;
    }

    /**
     * Renders the whole page into a bitmap, slices it into pages, writes each slice as a PNG and
     * adds it to a PDF in the cache directory, then offers the PDF to a share chooser. Any failure
     * along the way, including FileProvider rejecting the file, ends in the "Unable to share"
     * toast.
     */
    private void shareAsPdf() {
        Picture fullPageView = webView.capturePicture();
        Bitmap fullPageBitmap = AppUtils.createPageBitmap(fullPageView);
        if (fullPageBitmap != null) {
            Canvas c = new Canvas(fullPageBitmap);
            webView.draw(c);
            try {
                File extCacheDir = getCacheDir();
                PdfDocument doc1 = new PdfDocument();
                File pdfBill = File.createTempFile("expense", ".pdf", extCacheDir);
                FileOutputStream fos = new FileOutputStream(pdfBill);
                // The writer is attached to the output stream before open() and before any image
                // is added. Content added later goes into this file.
                PdfWriter.writeDocument(doc1, fos);
                doc1.open();
                try {
                    // Page height is the page width times 1.34. The slice count is (height - 1) /
                    // pageHeight + 1, so an exact fit does not create an empty extra page. For
                    // example, width 1000 and height 2500 give pageHeight 1340 and maxPages 1: the
                    // first slice is 1340 pixels and the second takes the remaining 1160.
                    int pageHeight = (int) (fullPageView.getWidth() * 1.34);
                    int srcHeight = fullPageView.getHeight();
                    int srcWidth = fullPageView.getWidth();
                    int offset = 0;
                    int actualPageHeight = 0;
                    int maxPages = (srcHeight - 1) / pageHeight;
                    for (int i = 0; i <= maxPages; i++) {
                        // The last slice takes whatever height is left, so the slices never read
                        // below the bottom of the bitmap.
                        if (srcHeight < pageHeight)
                            actualPageHeight = srcHeight;
                        else
                            actualPageHeight = pageHeight;
                        Bitmap pageBmp = Bitmap.createBitmap(fullPageBitmap, 0, offset, srcWidth,
                                actualPageHeight);
                        offset += actualPageHeight;
                        srcHeight -= actualPageHeight;

                        // Create a file to save the PNG
                        File imgFile = File.createTempFile("expense_", ".png", extCacheDir);
                        FileOutputStream foStream = new FileOutputStream(imgFile);
                        // Write the compressed bitmap at the destination specified by filename.
                        pageBmp.compress(Bitmap.CompressFormat.PNG, 100, foStream);
                        foStream.close();

                        PdfImage billImg = PdfImage.fromPath(imgFile.getAbsolutePath());
                        float pHt = doc1.getPageSize().getWidth();
                        float lmarginW = doc1.getMarginLeft();
                        float rmarginW = doc1.getMarginRight();
                        float tmarginH = 0f;
                        // Scales each slice so the full source width fits between the left and
                        // right margins. For example, a page 595 wide with margins of 36 gives 523
                        // / 1000 × 100, which is 52.3 percent for a 1000-pixel-wide capture.
                        float scalePercentW = (pHt - lmarginW - rmarginW - tmarginH)
                                / (float) fullPageView.getWidth();
                        scalePercentW *= 100f;
                        billImg.setScalePercent(scalePercentW);
                        billImg.setAlignment(5);
                        doc1.addImage(billImg);
                        // A new page is started only between slices, so the PDF ends without a
                        // blank trailing page.
                        if (i != maxPages) {
                            doc1.newPage();
                        }
                    }
                } finally {
                    // The nested finally still closes the file stream even when closing the
                    // document throws.
                    try {
                        doc1.close();
                    } finally {
                        fos.close();
                    }
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/pdf");
                String emailSubject = sellerProfile.getFirmName();
                emailSubject = emailSubject + " - Ledgerly Expense No: " + expense.getBillNumber();
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

                // The authority must match a FileProvider declared for the app. If it does not,
                // getUriForFile throws and the catch below shows the toast.
                Uri imageUri = FileProvider.getUriForFile(this,
                        "com.lorverex.btprinter.fileprovider", pdfBill);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                String sharedText = getString(R.string.share_copy_right);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(Intent.createChooser(intent, "Share Bill"));
            } catch (Exception ex) {
                Toast.makeText(this, "Unable to share this expense", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Unable to generate bitmap", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareAsImage() {
        Picture fullPageView = webView.capturePicture();
        Bitmap fullPageBitmap = AppUtils.createPageBitmap(fullPageView);
        if (fullPageBitmap != null) {
            Canvas c = new Canvas(fullPageBitmap);
            webView.draw(c);

            try {
                File extCacheDir = getCacheDir();
                // Create a file to save the PNG
                File imgFile = File.createTempFile("expense_", ".png", extCacheDir);
                FileOutputStream foStream = new FileOutputStream(imgFile);
                // Write the compressed bitmap at the destination specified by filename.
                fullPageBitmap.compress(Bitmap.CompressFormat.PNG, 100, foStream);
                foStream.close();

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                String emailSubject = sellerProfile.getFirmName();
                emailSubject = emailSubject + " - Ledgerly Expense No: " + expense.getBillNumber();
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

                Uri imageUri = FileProvider.getUriForFile(this, "com.lorverex.btprinter.fileprovider",
                        imgFile);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);

                if (expense.getBillToken() != null && expense.isOwned()) {
                    String billDetails = expense.getDetails();
                    InvoiceDocument infoObj = new InvoiceDocument(billDetails);
                    String shareText = buildShareText() + "\n\n\n" + getString(R.string.share_copy_right);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    intent.putExtra("sms_body", shareText);

                    String mEmail = null;
                    JSONArray purchaserArray = infoObj.getPayerDetails();
                    // The recipient comes from the first payer entry, and only when it has a
                    // non-null email. A parse error just leaves the recipient out.
                    if (purchaserArray != null && purchaserArray.length() > 0) {
                        try {
                            JSONObject purchaser = purchaserArray.getJSONObject(0);
                            mEmail = purchaser.isNull("email") ? null : purchaser.getString("email");
                            if (mEmail != null) {
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
                            }
                        } catch (JSONException e) {
                            // Do nothing on exception
                        }
                    }
                } else {
                    String sharedText = getString(R.string.share_copy_right);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                }
                startActivity(Intent.createChooser(intent, "Share Expense"));
            } catch (Exception ex) {
                Toast.makeText(this, "Unable to share this expense", Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(this, "Unable to generate bitmap", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the short URL stored in the record details. When one exists, it is copied to the
     * clipboard and also offered through a text share chooser. When it is absent, the connectivity
     * message is shown instead.
     */
    private void shareLink() {
        if (expense != null) {
            String billDetails = expense.getDetails();
            String shortUrl = null;
            InvoiceDocument info = new InvoiceDocument(billDetails);
            shortUrl = info.getShortUrl();
            if (shortUrl != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("shorturl", shortUrl);
                clipboard.setPrimaryClip(clip);
                String copyURL = getString(R.string.copy_short_url);
                Toast.makeText(this, copyURL, Toast.LENGTH_SHORT).show();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share link to any app");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shortUrl);
                startActivity(Intent.createChooser(sendIntent, "Share link to any app"));
            } else {
                String errMsg = getString(R.string.no_internet_connectivity);
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Prints the WebView content on A4 through the system print service. When the account state
     * saved in onCreate does not allow printing, the subscribe prompt appears instead.
     */
    private void printWebView(WebView webView) {
        if (printSupported) {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
            String jobName = getString(R.string.app_name) + " Document";
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            printManager.print(jobName, printAdapter, builder.build());
        } else
            showSubscribeDialog();
    }

    /**
     * Builds the share message from the bill number, an item summary, the formatted total, the
     * amount due, the business name and an optional link line.
     */
    private String buildShareText() {
        StringBuilder strBuilder = new StringBuilder();

        Double expenseTotal = expense.getAmountValue();

        String billNumber = expense.getBillNumber();

        InvoiceDocument info = new InvoiceDocument(expense.getDetails());
        JSONArray itemArray = info.getItems();
        // The first item's name stands for the whole list, followed by the count of the rest. For
        // example, three items give "Rice and 2 more", one item gives just its name, and no items
        // leaves "none".
        int remainingItems = itemArray.length();
        LineItem firstitem = null;
        String itemNames = "none";
        if (remainingItems > 0) {
            try {
                firstitem = new LineItem(itemArray.getJSONObject(0));
                remainingItems = remainingItems - 1;
                itemNames = firstitem.getName();
                if (remainingItems > 0)
                    itemNames = itemNames + " and " + remainingItems + " more";
            } catch (JSONException e) {
                // Do nothing
            }
        }
        // The amount due starts as the full total. It is reduced by the payment total only when
        // the stored payments text parses as a JSON object; for example, a total of 1200 with 500
        // paid gives "700.00".
        String amountDue = numberFormat.format(expenseTotal);

        JSONObject paymentJsonObj = null;
        if (expense.getPayments() != null) {
            try {
                paymentJsonObj = new JSONObject(expense.getPayments());
            } catch (JSONException je) {
                // Do Nothing
            }
        }
        if (paymentJsonObj != null) {
            PaymentLedger paymentObj = new PaymentLedger(paymentJsonObj);
            Double payTotal = paymentObj.getTotal();
            amountDue = numberFormat.format(expenseTotal - payTotal);
        }
        String businessName = sellerProfile.getFirmName();

        String linkText = "";
        String shortUrl = info.getShortUrl();
        // The link line is added only for a non-empty short URL. Otherwise an empty string fills
        // that slot in the message.
        if (shortUrl != null && !shortUrl.isEmpty()) {
            linkText = "To view the expense - click here: " + shortUrl;
        }

        String shareText = getString(R.string.msg_text_expense, billNumber, itemNames, numberFormat.format(expenseTotal),
                amountDue, businessName, linkText);

        strBuilder.append(shareText);

        return strBuilder.toString();
    }

    /**
     * Any stored account state outside the listed codes allows printing. The listed codes turn it
     * off, and that decides between the print flow and the subscribe prompt.
     */
    private boolean isPrintSupported() {
        boolean supported = true;
        int status = AppUtils.getStoredIntValue(this);
        // These account states do not allow printing
        switch (status) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                supported = false;
                break;
            default:
                supported = true;
                break;
        }
        return supported;
    }

    /**
     * Pressing "Subscribe" starts the subscription flow through SubscriptionManager. Pressing
     * "Cancel" just closes the dialog.
     */
    private void showSubscribeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons

        String messageText = getString(R.string.subscribe_support_desc);
        String titleText = getString(R.string.subscribe_title_info);

        builder.setMessage(messageText);
        builder.setTitle(titleText);

        builder.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SubscriptionManager subs = new SubscriptionManager(ViewExpenseActivity.this);
                subs.startSubscription();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        // Create the AlertDialog
        builder.show();
    }

    /**
     * The isShowing checks keep repeated calls, one per resume, from showing or dismissing the
     * same dialog twice.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
