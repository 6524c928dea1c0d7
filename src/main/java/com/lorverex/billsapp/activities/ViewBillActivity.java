/*
 * Shows one stored bill in a WebView and drives the actions on it: payments, status changes,
 * deletion, printing and sharing. onCreate reads the row id from the launching intent, loads the
 * bill with its profile and format JSON, and finishes at once if any of them is missing. It then
 * wires the buttons and registers with the bill and logo stores for change callbacks. Each page
 * load builds seller, party, layout, meta and payment JSON, quotes each as a JavaScript string
 * literal and pushes it into the page through javascript: URLs once the page finishes. Payment
 * saves, status changes and deletes write to the repository, queue a sync task and start the
 * upload service when a network is up.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;
import app.util.PhoneUtils;
import app.util.PaymentUrlTask;

import pdf.PdfDocument;
import pdf.PdfImage;
import pdfwriter.PdfWriter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.PasswordCheckFragment;
import com.lorverex.billsapp.fragments.PaymentDialogFragment;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import analytics.Analytics;
import app.autosave.SubscriptionManager;
import base.BaseActivity;
import app.dialogs.QrCodeDialog;
import app.model.Bill;
import app.model.LineItem;
import app.model.InvoiceDocument;
import app.model.InvoiceFormat;
import app.model.Message2;
import app.model.PaymentLedger;
import app.model.ProfileRecord;
import printer.PrinterHelper;
import app.storage.BillLogoStore;
import app.storage.BillRepository;
import app.storage.MessageStore;
import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for four kinds of callback: bill row changes from the repository, payment results from
 * the payment dialog, logo readiness from the logo store, and the payment-URL task's result. Most
 * of them end by recomputing the button groups or reloading the page from the bill field, so that
 * field is the shared state they all read.
 */
public class ViewBillActivity extends BaseActivity implements BillRepository.BillListener,
    PaymentDialogFragment.PaymentListener, BillLogoStore.LogoCallback, PaymentUrlTask.PaymentUrlCallback {
    private WebView webView;
    private Button addPaymentButton;
    private Button deleteButton;
    private Button moreButton;
    private Button viewPaymentsButton;
    private Button editButton;
    private Button deleteButtonSecondary;
    private Button cancelDeleteButton;
    private Button editButtonSecondary;
    private Button markDueButton;
    private Button markCancelledButton;
    private SeekBar zoomSeekBar;
    private LinearLayout deleteActionsLayout;
    private LinearLayout printActionsLayout;
    private LinearLayout editActionsLayout;
    private LinearLayout statusActionsLayout;
    private LinearLayout overdueActionsLayout;
    private LinearLayout dueActionsLayout;
    private LinearLayout unpaidActionsLayout;
    private LinearLayout paymentActionsLayout;
    private LinearLayout shareActionsLayout;
    private LinearLayout reminderActionsLayout;
    private LinearLayout paidActionsLayout;
    /**
     * The bill on screen, re-read from the repository by onBillChanged. Most methods dereference
     * it directly, so onCreate finishes the activity before wiring anything when it cannot be
     * loaded.
     */
    private Bill bill = null;
    private PreferenceStore preferences;
    private BillRepository billDatabase;
    /**
     * Parsed from the bill's profile detail in onCreate. It supplies seller fields for the page,
     * share subjects and reminder data, and it must be non-null for the activity to stay open.
     */
    private ProfileRecord sellerProfile = null;
    /**
     * Parsed from the bill's format detail in onCreate. buildSellerJson swaps its logo uri for a
     * file path while building JSON and then restores the bare name.
     */
    private InvoiceFormat billLogo = null;
    private ProgressDialog progressDialog;
    /**
     * The "_id" extra. An empty value makes onCreate finish at once, and every repository call,
     * sync task and outgoing intent uses it as the row id.
     */
    private String billId = "";
    /**
     * Copied once from bill.getType() in onCreate. In updateButtonVisibility, "0" and "1" select
     * the two layout branches, and any other value leaves the groups as the layout file defines
     * them.
     */
    private String billType = "";
    /**
     * US-locale format set in onCreate to exactly two decimals with HALF_UP and default grouping,
     * so 1234.5 shows as "1,234.50". saveBillPayment also uses it to round amounts before
     * comparing them.
     */
    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);
    private FloatingActionButton refreshButton;
    private FloatingActionButton printButton;
    private FloatingActionButton shareImageButton;
    private FloatingActionButton copyLinkButton;
    private FloatingActionButton printSettingsButton;
    private FloatingActionButton markUnpaidButton;
    private FloatingActionButton returnButton;
    private FloatingActionButton editDetailsButton;
    private FloatingActionButton moreOptionsButton;
    private FloatingActionButton paymentsListButton;
    private FloatingActionButton paymentCollectButton;
    /**
     * Computed once in onCreate by isPrintingSupported. printWebView, openPrintPreview and
     * autoPrintReceipt check it and show the subscribe dialog when it is false.
     */
    private boolean canPrint = true;
    private BillLogoStore reminderDatabase;
    /**
     * Unbound in onDestroy only when it is non-null.
     */
    private ServiceConnection serviceConnection = null;
    /**
     * The seller block last built by buildPartyJson. showPaymentsList sends it as the "profile"
     * extra of the receipt screen.
     */
    private JSONObject sellerJson;
    /**
     * The purchaser block last built by buildPartyJson. It stays null until a payer block is
     * built, and receipts read the party name from it.
     */
    private JSONObject purchaserJson = null;
    /**
     * Set by buildLayoutJson from the first layoutdata entry. showPaymentsList forwards it in the
     * receipt's invoice JSON.
     */
    private String tinPrefix = null;
    /**
     * Taken from the "print" extra. showPendingDialogs reads it after a page load and clears it,
     * so the print prompt appears at most once per activity instance.
     */
    private boolean printOnOpen = false;
    /**
     * Created before the early exits in onCreate, so onDestroy can release it on every path.
     * autoPrintReceipt uses it for the "2" action.
     */
    private PrinterHelper printerManager;
    private boolean rtlLayout = false;
    /**
     * Already wrapped in single quotes as a JS literal. It is set together with upiQrUrl in
     * onPaymentUrlReady, and updateUpiPaymentUrl sends the pair only when both are non-null.
     */
    private String upiUrl = null;
    private String upiQrUrl = null;
    /**
     * The most recently opened payment dialog. After the activity is recreated this is null again,
     * and onActivityResult looks the dialog up by its "payments" tag.
     */
    private PaymentDialogFragment paymentDialog;

    /** Called by {@link PaymentDialogFragment} once a payment has been saved. */
    @Override
    public void onPaymentSaved(PaymentLedger payment, String paymentLink) {
        // Runs the same steps as the Yes button in confirmPayment. It stores the link, persists
        // the ledger (which may mark the bill paid and queue a sync), recomputes the buttons, and
        // reloads the page so the new payment shows. The status written by saveBillPayment goes to
        // the repository; the bill field picks it up when onBillChanged receives the status event.
        preferences.putString(
            getString(R.string.preference_savedpaymentlink), paymentLink);
        saveBillPayment(payment);
        updateButtonVisibility();
        loadBillIntoWebView();
        Toast.makeText(this, getString(R.string.payment_done), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPaymentUrlReady(String paymentUrl, Bitmap qrCode, String upiId, String payeeName) {
        if (qrCode != null && paymentUrl != null) {
            String bill_status = bill.getStatus();
            // A new QR and URL are kept only for a bill whose status is not "3" and whose status
            // code is 1. Otherwise the earlier pair stays, yet updateUpiPaymentUrl still runs, so
            // the page gets the previous values, or empty strings if none were ever set.
            if (!"3".equals(bill_status) && bill.getStatusCode() == 1) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The QR bitmap is encoded as lossless PNG and put in a data URI. Backslashes are
                // doubled and single quotes become \' so the value can sit inside the surrounding
                // quotes as one JS string argument.
                qrCode.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                byte[] qrBytes = outputStream.toByteArray();
                String base64Encoded = "'data:image/png;base64,"
                        + escapeForJs(Base64.encodeToString(qrBytes, Base64.DEFAULT)).replaceAll("'", "\\\\'") + "'";
                upiQrUrl = base64Encoded;
                upiUrl = "'" + escapeForJs(paymentUrl).replaceAll("'", "\\\\'") + "'";
            }
        }
        updateUpiPaymentUrl();
    }

    @Override
    public void onPaymentError(String message) {
        // Payment-URL task failures only show a toast. The UPI fields and the page are left as
        // they were.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes go to the payment dialog. After the activity is recreated
        // the dialog is found again by its tag, and results with no dialog are not forwarded.
        if (requestCode == 123
                || requestCode == 2002) {
            if (paymentDialog == null) {
                paymentDialog = (PaymentDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("payments");
            }
            if (paymentDialog != null) {
                paymentDialog.onPaymentResult(requestCode, resultCode, data);
            }
        }
        // super still receives every result, including the two codes forwarded to the payment
        // dialog.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPaymentUpdated(PaymentLedger paymentLedger, String savedPaymentLink) {
        // Confirmation is asked only when the bill is owned or its generate type is "1". Otherwise
        // the updated ledger is dropped and nothing is saved or synced.
        boolean isOwned = bill.isOwned();
        String generateType = bill.getGenerateType();
        if (isOwned || "1".equals(generateType)) {
            confirmPayment(paymentLedger, savedPaymentLink);
        }
    }

    /**
     * Rows for the payment list dialog. It overrides getCount and getView and passes no items to
     * the superclass, so positions index straight into the JSON array given here.
     */
    private class PaymentListAdapter extends ArrayAdapter {
        private JSONArray payments;
        private Context context;

        PaymentListAdapter(Context context, JSONArray items)
        {
            super(context, R.layout.payment_list_row);
            this.context = context;
            this.payments = items;
        }

        @Override
        public int getCount() {
            return this.payments.length();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.payment_list_row, parent, false);
            }
            // A null currency symbol is printed as an empty prefix in all three texts below.
            String currencySymbol = bill.getCurrencySymbol(null);
            try {
                JSONObject payment = this.payments.getJSONObject(position);
                TextView textView = convertView.findViewById(R.id.payment_amount);
                Double paymentAmt = payment.getDouble("amount");
                String paidMessage;
                // Negative amounts are refunds. Type "1" bills use the paid-refund text and others
                // the received-refund text. The sign is kept in the formatted number, so -50 shows
                // as "-50.00".
                if (paymentAmt < 0.0) {
                    if ("1".equals(billType)) {
                        paidMessage = getString(R.string.text_paid_refund,
                                (currencySymbol == null ? "" : currencySymbol),
                                amountFormat.format(paymentAmt));
                    } else {
                        paidMessage = getString(R.string.text_received_refund,
                                (currencySymbol == null ? "" : currencySymbol),
                                amountFormat.format(paymentAmt));
                    }
                } else {
                    paidMessage = getString(R.string.text_payment_received,
                            (currencySymbol == null ? "" : currencySymbol),
                            amountFormat.format(paymentAmt));
                }
                textView.setText(paidMessage);
            } catch (JSONException e) {
                // Ignore
            }

            return convertView;
        }


    }

    /**
     * Exposed to the reminder page under the name JSInterface by loadReminderView.
     * JavaScript-interface methods run on a WebView background thread, so the share work is posted
     * back to the WebView's thread and starts 500 ms later.
     */
    public class ShareJsInterface {
        private WebView webView;

        ShareJsInterface(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void launchShareIntent() {
            webView.postDelayed(new Runnable() {
                public void run() {
                    // Captures and shares the reminder WebView held by this interface, not the
                    // bill WebView.
                    getOuterActivity().shareReceiptImage(webView);
                }
            }, 500);
        }

        final ViewBillActivity getOuterActivity() {
            return ViewBillActivity.this;
        }
    }

    /** DB callback for bill-row changes, executed on the handler registered in onCreate. */
    @Override
    public void onBillChanged(String ev, HashMap data) {
        String row_id;
        if (ev.equals("update_status")) {
            row_id = (String) data.get("row_id");
            // The bill is re-read for every status event, including events for other rows, before
            // the row check below.
            bill = billDatabase.getBillById(billId, false);

            if (row_id != null && row_id.equals(billId)) {
                // For either bill type, statuses "1" and "2" both become "1" on the in-memory
                // bill, and "3" is copied and triggers a reload. Other statuses, including the 101
                // to 103 group, leave the freshly read bill as it came from the repository.
                String bill_status = billDatabase.getBillStatus(row_id);
                if ("0".equals(billType)) {
                    if ("2".equals(bill_status)
                            || "1".equals(bill_status)) {
                        bill.setStatus("1");
                    } else if ("3".equals(bill_status)) {
                        bill.setStatus(bill_status);
                        reloadIfPaid();
                    }
                } else if ("1".equals(billType)) {
                    if ("2".equals(bill_status)
                            || "1".equals(bill_status)) {
                        bill.setStatus("1");
                    } else if ("3".equals(bill_status)) {
                        bill.setStatus(bill_status);
                        reloadIfPaid();
                    }
                }
            }
        } else if (ev.equals("update_bill")
                || ev.equals("update_payments")
                || ev.equals("bill_token_updated")) {
            // These three events reload the page only when they concern this bill's row. Each
            // reload shows the progress dialog again until the new page finishes.
            row_id = (String) data.get("row_id");
            if (row_id != null && row_id.equals(billId)) {
                bill = billDatabase.getBillById(billId, false);
                loadBillIntoWebView();
            }
        }
        // Buttons are recomputed for every event, whatever its type or row.
        updateButtonVisibility();
    }

    private void reloadIfPaid() {
        // Reloads only when the in-memory status is "3". Both callers set that status just before
        // calling it.
        if (bill != null && "3".equals(bill.getStatus())) {
            loadBillIntoWebView();
        }
    }

    @Override
    public void onLogosReady() {
        // Rebuilding the page recomputes the seller JSON, which points the logo at the stored file
        // name under logoDir.
        loadBillIntoWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any WebView in the process is created. It lets capturePicture and
        // draw in the share methods render the whole page rather than only the visible part.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.activity_view_bill2);

        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_dialog_loading_bill));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner stays up until the page's finish handler dismisses it, or until one of the
        // early finish paths below dismisses it.
        progressDialog.show();

        Bundle bundle = getIntent().getExtras();

        printerManager = new PrinterHelper(this, this);

        preferences = PreferenceStore.getInstance(this);
        billDatabase = BillRepository.getInstance(this);
        reminderDatabase = BillLogoStore.getInstance(this);

        // The activity finishes before any listener is registered in three cases: there are no
        // extras, "_id" is empty, or the bill, its profile or its format cannot be loaded or
        // parsed. A bad profile JSON also leaves billLogo null, because its parse is skipped.
        if (bundle != null) {
            billId = bundle.getString("_id", "");
            if (billId.isEmpty()) {
                progressDialog.dismiss();
                finish();
                return;
            }
            printOnOpen = bundle.getBoolean("print", false);
            bill = billDatabase.getBillById(billId, false);
            String profileStr = "";
            String logoStr = "";
            if (bill != null) {
                profileStr = bill.getProfileDetail();
                logoStr = bill.getFormatDetail();
                try {
                    sellerProfile = new ProfileRecord(new JSONObject(profileStr));
                    billLogo = new InvoiceFormat(new JSONObject(logoStr));
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
            if (bill == null || sellerProfile == null || billLogo == null) {
                progressDialog.dismiss();
                finish();
                return;
            }
        } else {
            progressDialog.dismiss();
            finish();
            return;
        }
        HashMap<String, String> audit = new HashMap<>();
        audit.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", audit);

        // Printing support and the device check are read once here. A plan change while the screen
        // is open is not seen until it is recreated.
        canPrint = isPrintingSupported();
        rtlLayout = AppUtils.isBluetoothPrinterDevice(this);
        webView = findViewById(R.id.view_bill_content);
        if (AppUtils.debugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);

        // The stored zoom percent seeds both the WebView scale and the seek bar, whose progress is
        // a third of it. For example, 100 gives progress 33, and saving back from the bar stores
        // 99.
        int zoomPercent = preferences.getInt(
                getString(R.string.preference_zoompercent), 100);
        webView.setInitialScale(zoomPercent);

        addPaymentButton = findViewById(R.id.button_add_payment);
        deleteButton = findViewById(R.id.button_delete);
        moreButton = findViewById(R.id.button_more);
        viewPaymentsButton = findViewById(R.id.button_payments_list);
        deleteButtonSecondary = findViewById(R.id.button_delete2);
        cancelDeleteButton = findViewById(R.id.button_cancel_delete);
        markDueButton = findViewById(R.id.button_mark_due);
        markCancelledButton = findViewById(R.id.button_mark_cancelled);
        editButton = findViewById(R.id.button_view_edit_bill);
        editButtonSecondary = findViewById(R.id.button_edit_invoice);
        refreshButton = findViewById(R.id.fab_refresh);
        printButton = findViewById(R.id.fab_printer);
        shareImageButton = findViewById(R.id.fab_share_image);
        copyLinkButton = findViewById(R.id.fab_share_link);
        printSettingsButton = findViewById(R.id.fab_print_options);
        paymentCollectButton = findViewById(R.id.fab_paymentcollect);
        returnButton = findViewById(R.id.fab_return);
        editDetailsButton = findViewById(R.id.fab_edit_invoice);
        moreOptionsButton = findViewById(R.id.fab_more_options);
        paymentsListButton = findViewById(R.id.fab_paymentlist);
        unpaidActionsLayout = findViewById(R.id.unpaid_layout);
        dueActionsLayout = findViewById(R.id.due_layout);
        overdueActionsLayout = findViewById(R.id.overdue_layout);
        deleteActionsLayout = findViewById(R.id.delete_layout);
        printActionsLayout = findViewById(R.id.print_layout);
        editActionsLayout = findViewById(R.id.edit_layout);
        statusActionsLayout = findViewById(R.id.status_actions_layout);
        reminderActionsLayout = findViewById(R.id.reminder_actions_layout);
        paymentActionsLayout = findViewById(R.id.payment_layout);
        shareActionsLayout = findViewById(R.id.share_layout);
        paidActionsLayout = findViewById(R.id.paid_layout);
        markUnpaidButton = findViewById(R.id.fab_unpaid);
        zoomSeekBar = findViewById(R.id.seekbar_zoom);
        zoomSeekBar.setProgress(zoomPercent / 3);

        // billType must be set before updateButtonVisibility, which branches on it. The bill page
        // itself is first loaded in onResume, not here.
        billType = bill.getType();
        updateTitle();
        updateButtonVisibility();
        updateLogoVisibility();
        // Both stores get a Handler on the main looper, so their callbacks run on the UI thread
        // and may touch views.
        billDatabase.addListener(this, new Handler());
        reminderDatabase.registerClient(this, new Handler());

        // With the PIN preference on, the password fragment runs first, and its result code 1
        // leads to confirmDeleteBill in showAuthDialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (preferences.getBoolean(getString(R.string.preference_showpinoptionsettings), false)) {
                    showAuthDialog(1);
                } else {
                    confirmDeleteBill();
                }
            }
        });

        // Each progress step rescales the page at once. Only the final value is saved, as progress
        // times three, when the touch ends.
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int scalePercent = progress * 3;
                webView.setInitialScale(scalePercent);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int seekBarValue = seekBar.getProgress();
                preferences.putInt(getString(R.string.preference_zoompercent), seekBarValue * 3);
            }
        });

        viewPaymentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentsList();
            }
        });

        addPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentDialog();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentOptions();
            }
        });

        // Opens the generator with type 1 for this row and finishes this screen. Unlike
        // openEditBill, it sends no action extra.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewBillActivity.this, GenerateBillActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", 1);
                intent.putExtra("row_id", billId);
                startActivity(intent);
                finish();
            }
        });

        // The PIN path uses code 3, which showAuthDialog maps to openEditInvoice.
        editButtonSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferences.getBoolean(getString(R.string.preference_showpinoptionsettings), false)) {
                    showAuthDialog(3);
                } else {
                    openEditInvoice();
                }
            }
        });

        // Both delete-style buttons in the due layout share code 5 and the alternate delete
        // dialog.
        cancelDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferences.getBoolean(getString(R.string.preference_showpinoptionsettings), false)) {
                    showAuthDialog(5);
                } else {
                    confirmDeleteBillAlt();
                }
            }
        });

        deleteButtonSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferences.getBoolean(getString(R.string.preference_showpinoptionsettings), false)) {
                    showAuthDialog(5);
                } else {
                    confirmDeleteBillAlt();
                }
            }
        });

        markDueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.show();
                    // A bill token is required. Without one, only the share prompt toast appears
                    // and the status is unchanged. With one, the repository status becomes "102",
                    // and updateButtonVisibility later disables this button.
                    if (!bill.getBillToken().isEmpty()) {
                        progressDialog.dismiss();
                        billDatabase.updateStatus(billId, "102");
                        Toast.makeText(ViewBillActivity.this,
                                getString(R.string.mark_due_success), Toast.LENGTH_LONG).show();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(ViewBillActivity.this,
                                getString(R.string.mark_due_share_text), Toast.LENGTH_SHORT).show();
                    }
                }
        });

        markCancelledButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressDialog.show();
                    // Same rule as the due button, but the stored status becomes "103".
                    if (!bill.getBillToken().isEmpty()) {
                        progressDialog.dismiss();
                        billDatabase.updateStatus(billId, "103");
                        Toast.makeText(ViewBillActivity.this,
                                getString(R.string.mark_cancelled_success), Toast.LENGTH_LONG).show();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(ViewBillActivity.this,
                                getString(R.string.mark_due_share_text), Toast.LENGTH_SHORT).show();
                    }
                }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto-print preference picks the action: "0" asks through showPrintOptions,
                // "1" prints the WebView at once, and "2" opens the preview screen. Any other
                // value does nothing.
                final String autoPrint = preferences.getString(getString(R.string.preference_autoprintaction), "0");
                switch (autoPrint) {
                    case "0":
                        showPrintOptions();
                        break;
                    case "1":
                        HashMap<String, String> audit = new HashMap<>();
                        audit.put("activity_name",
                                getClass().getSimpleName());
                        Analytics.getInstance(ViewBillActivity.this).logEvent("print", audit);
                        printWebView(webView);
                        break;
                    case "2":
                        openPrintPreview();
                }
            }
        });

        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBillAsImage();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // queueBillSync saves a payment-reminder message to the local message store. The
                // reminder page is then loaded, and that page can call back to share itself as an
                // image.
                queueBillSync();
                loadReminderView();
            }
        });

        copyLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bill != null) {
                    String detailStr = bill.getDetails();
                    InvoiceDocument invoice = new InvoiceDocument(detailStr);
                    // The short URL comes from the bill details. When it exists, it is copied to
                    // the clipboard and also offered through a share chooser; otherwise only a
                    // not-found toast appears.
                    String shareableLink = invoice.getShortUrl();
                    if (shareableLink != null) {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("shorturl", shareableLink);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(ViewBillActivity.this,
                                getString(R.string.share_link_copied), Toast.LENGTH_SHORT).show();

                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                "Share link to any app");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareableLink);
                        startActivity(android.content.Intent.createChooser(shareIntent, "Share link to any app"));

                        Analytics.getInstance(ViewBillActivity.this).logEvent("get_share_link", null);
                    } else {
                        Toast.makeText(ViewBillActivity.this,
                                getString(R.string.share_link_notfound), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        printSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the share-as-PDF preference on, the page is sliced into a PDF. Otherwise
                // the meta data is pushed again with forPrint true, which leaves out pagesize,
                // before the system print dialog opens.
                boolean sharePdf = preferences.getBoolean(getString(R.string.preference_share_as_pdf), false);
                if(sharePdf) {
                    shareBillAsPdf();
                } else {
                    JSONObject jsonBillMeta = buildBillMetaJson(true);
                    String billMetaStr = "'" + escapeForJs(jsonBillMeta.toString()).replaceAll("'", "\\\\'") + "'";
                    String execJSCommand = "javascript:setBillMetaData(" + billMetaStr + ")";
                    webView.loadUrl(execJSCommand);
                    execJSCommand = "javascript:setLanguage()";
                    webView.loadUrl(execJSCommand);

                    HashMap<String, String> audit = new HashMap<>();
                    audit.put("activity_name",
                            getClass().getSimpleName());
                    Analytics.getInstance(ViewBillActivity.this).logEvent("print", audit);

                    printWebView(webView);
                }
            }
        });

        paymentsListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentsDialog();
            }
        });

        paymentCollectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                openPaymentCollect();
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (preferences.getBoolean(getString(R.string.preference_showpinoptionsettings), false)) {
                    showAuthDialog(4);
                } else {
                    openGoodsReturn();
                }
            }
        });

        markUnpaidButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmMarkUnpaid();
            }
        });

        editDetailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openEditDetails();
            }
        });

        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMoreActionsDialog();
            }
        });
    }

    /** Captures the bill WebView as a PNG and shares it. */
    private void shareBillAsImage() {
        // AppUtils builds a bitmap from the captured picture, and draw then paints the WebView
        // into it. This relies on the whole-document drawing enabled in onCreate.
        Picture picture = webView.capturePicture();
        Bitmap bmp = AppUtils.createPageBitmap(picture);
        // error records how far the work got. A null bitmap reports the bitmap message, and any
        // exception after that reports the share message.
        String error = "Unable to generate bitmap";
        if (bmp != null) {
            Canvas canvas = new Canvas(bmp);
            webView.draw(canvas);
            error = "Unable to share this bill";
            try {
                File cacheDir = getCacheDir();
                File tmp = File.createTempFile("bill_", ".png", cacheDir);
                FileOutputStream fos = new FileOutputStream(tmp);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                // PhoneUtils reduces the first payer's phone to its last ten digits for the
                // address extra. A null result becomes an empty string.
                String payerPhone = PhoneUtils.toLastTenDigits(getPayerPhone());
                if (payerPhone == null) {
                    payerPhone = "";
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.putExtra("address", payerPhone);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        sellerProfile.getFirmName() +
                        " - Ledgerly Bill No: " + bill.getBillNumber());
                // The authority must match a FileProvider declared in the manifest. If it does
                // not, getUriForFile throws and the share toast is shown.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                        "com.lorverex.btprinter.fileprovider", tmp));
                // Owned bills with a token get the composed share message plus the disclaimer as
                // text and SMS body, and the first payer's email as recipient. Other bills get
                // only the disclaimer.
                if (bill.getBillToken() != null && bill.isOwned()) {
                    String billDetail = bill.getDetails();
                    InvoiceDocument invoice = new InvoiceDocument(billDetail);
                    String shareMsg = buildShareMessage() + "\n\n\n" + getString(R.string.share_bill_disclaimer);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
                    shareIntent.putExtra("sms_body", shareMsg);
                    
                    JSONArray payers = invoice.getPayerDetails();
                    if (payers != null && payers.length() > 0) {
                        try {
                            JSONObject payerDetails = payers.getJSONObject(0);
                            String email = payerDetails.isNull("email") ? null : payerDetails.getString("email");
                            if (email != null) {
                                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            }
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                } else {
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            getString(R.string.share_bill_disclaimer));
                }
                startActivity(Intent.createChooser(shareIntent, "Share Bill"));
                HashMap<String, String> audit = new HashMap<>();
                audit.put("activity_name",
                        getClass().getSimpleName());
                Analytics.getInstance(this).logEvent("share_png", audit);
                return;
            } catch (Exception e) {
                // fall through to toast
            }
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /** Slices the WebView capture into PDF pages and shares the PDF. */
    private void shareBillAsPdf() {
        Picture picture = webView.capturePicture();
        Bitmap bmp = AppUtils.createPageBitmap(picture);
        String error = "Unable to generate bitmap";
        if (bmp != null) {
            Canvas canvas = new Canvas(bmp);
            webView.draw(canvas);
            error = "Unable to share this bill";
            try {
                File cacheDir = getCacheDir();
                File tmp = File.createTempFile("bill_", ".png", cacheDir);
                FileOutputStream fos = new FileOutputStream(tmp);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();

                // The writer is attached to the PDF output stream first, and the document is then
                // opened to receive the page images.
                PdfDocument doc = new PdfDocument();
                // File path and output stream.
                File fileDoc = File.createTempFile("bill", ".pdf", cacheDir);
                FileOutputStream pdfStream = new FileOutputStream(fileDoc);
                PdfWriter.writeDocument(doc, pdfStream);
                doc.open();
                try {
                    // Slicing the screen bitmap into pages 1.34 times as high as they are wide.
                    int width = picture.getWidth();
                    int bheight = picture.getHeight();
                    int height = (int) (width * 1.34);
                    int pages = (bheight - 1) / height + 1;
                    int stop = 0;
                    for (int i = 0; i < pages; i++) {
                        if (bheight < height) {
                            height = bheight;
                        }
                        Bitmap bitmapx = Bitmap.createBitmap(bmp, 0, stop, width, height);
                        bheight = bheight - height;
                        File tmp2 = File.createTempFile("bill_", ".png", cacheDir);
                        stop = stop + height;
                        FileOutputStream fos2 = new FileOutputStream(tmp2);
                        bitmapx.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                        fos2.close();
                        PdfImage image = PdfImage.fromPath(tmp2.getAbsolutePath());
                        // Scaling PDF images to PDF page size.
                        float scaler = ((doc.getPageSize().getWidth() - doc.getMarginLeft()
                                - doc.getMarginRight() - 0) / picture.getWidth()) * 100;
                        image.setScalePercent(scaler);
                        image.setAlignment(5);
                        doc.addImage(image);
                        if (i != pages - 1) {
                            // Add a new page only before pages other than the last page.
                            doc.newPage();
                        }
                    }
                } finally {
                    // The document is closed before its stream. The nested finally closes the
                    // stream even if closing the document throws.
                    try {
                        doc.close();
                    } finally {
                        pdfStream.close();
                    }
                }
                String payerPhone = getPayerPhone();
                String phoneDigits = PhoneUtils.toLastTenDigits(payerPhone);
                if (phoneDigits == null) {
                    phoneDigits = "";
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("application/pdf");
                shareIntent.putExtra("address", phoneDigits);
                // For the jid extra, the first character is dropped, separators are stripped and a
                // messaging suffix is appended. For example, "+1 555-0100" becomes "15550100"
                // followed by the suffix.
                if (payerPhone != null && payerPhone.length() > 1) {
                    payerPhone = payerPhone.substring(1);
                    payerPhone = PhoneNumberUtils.stripSeparators(payerPhone);
                    payerPhone = payerPhone + "@s.whatsapp.net";
                    shareIntent.putExtra("jid", payerPhone);
                }
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        sellerProfile.getFirmName() +
                        " - Ledgerly Bill No: " + bill.getBillNumber());
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                        "com.lorverex.btprinter.fileprovider", fileDoc));
                if (bill.getBillToken() != null && bill.isOwned()) {
                    String billDetail = bill.getDetails();
                    InvoiceDocument invoice = new InvoiceDocument(billDetail);
                    String shareMsg = buildShareMessage() + "\n\n\n" + getString(R.string.share_bill_disclaimer);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
                    shareIntent.putExtra("sms_body", shareMsg);
                    
                    JSONArray payers = invoice.getPayerDetails();
                    if (payers != null && payers.length() > 0) {
                        try {
                            JSONObject payerDetails = payers.getJSONObject(0);
                            String email = payerDetails.isNull("email") ? null : payerDetails.getString("email");
                            if (email != null) {
                                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            }
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                } else {
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            getString(R.string.share_bill_disclaimer));
                }
                startActivity(Intent.createChooser(shareIntent, "Share Bill"));
                HashMap<String, String> audit = new HashMap<>();
                audit.put("activity_name",
                        getClass().getSimpleName());
                Analytics.getInstance(this).logEvent("share_png", audit);
                return;
            } catch (Exception e) {
                // fall through to toast
            }
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /** Recomputes which action groups should be visible based on bill type, status and ownership. */
    private void updateButtonVisibility() {
        // Reads the status and due date from the in-memory bill, so it reflects the repository
        // only after onCreate or onBillChanged has re-read the bill.
        final String billStatus = bill.getStatus();
        final String billDueDate = bill.getDueDate();

        // For owned bills, the paid group shows when isPartiallyPaid holds: status "3" with no
        // payments stored, or status "3" with a parseable ledger whose total is below the bill
        // amount.
        if (bill.isOwned()) {
            if (isPartiallyPaid()) {
                paidActionsLayout.setVisibility(View.VISIBLE);
            } else {
                paidActionsLayout.setVisibility(View.GONE);
            }
            statusActionsLayout.setVisibility(View.VISIBLE);
        } else {
            paidActionsLayout.setVisibility(View.GONE);
            statusActionsLayout.setVisibility(View.GONE);
        }

        // Type "1" bills hide the delete, print and reminder groups whatever their status.
        if ("1".equals(billType)) {
            deleteActionsLayout.setVisibility(View.GONE);
            printActionsLayout.setVisibility(View.GONE);
            reminderActionsLayout.setVisibility(View.GONE);

            // A status outside 101 to 103 shows the unpaid group. The payment button is enabled
            // unless the status is "3". Edit, more and payment actions appear only for owned
            // bills.
            if (!isDueStatus(billStatus)) { // Unpaid bill
                overdueActionsLayout.setVisibility(View.GONE);
                dueActionsLayout.setVisibility(View.GONE);
                unpaidActionsLayout.setVisibility(View.VISIBLE);
                addPaymentButton.setText(R.string.button_paiditem);
                if (bill.isOwned()) {
                    editActionsLayout.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                    paymentActionsLayout.setVisibility(View.VISIBLE);
                } else {
                    editActionsLayout.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                    paymentActionsLayout.setVisibility(View.GONE);
                }
                if (!"3".equals(billStatus)) {
                    addPaymentButton.setEnabled(true);
                    addPaymentButton.setTextColor(getResources().getColor(R.color.accentColor));
                } else {
                    addPaymentButton.setEnabled(false);
                    addPaymentButton.setTextColor(getResources().getColor(R.color.colorTextLight));
                }
            } else { // Due bill
                // For due statuses, both mark buttons are disabled when the due date has passed or
                // the status is already 102 or 103, so each bill can be marked only once.
                overdueActionsLayout.setVisibility(View.VISIBLE);
                dueActionsLayout.setVisibility(View.GONE);
                unpaidActionsLayout.setVisibility(View.GONE);
                editActionsLayout.setVisibility(View.GONE);
                paymentActionsLayout.setVisibility(View.GONE);
                if (isOverdue(billDueDate) || "102".equals(billStatus)
                        || "103".equals(billStatus)) {
                    markDueButton.setEnabled(false);
                    markCancelledButton.setEnabled(false);
                    markDueButton.setTextColor(getResources().getColor(R.color.colorTextLight));
                    markCancelledButton.setTextColor(getResources().getColor(R.color.colorTextLight));
                } else {
                    markDueButton.setEnabled(true);
                    markCancelledButton.setEnabled(true);
                }
            }
        } else if ("0".equals(billType)) {
            // Type "0", not due: statuses 1 and 2 show the delete group and let
            // updateRefreshVisibility show the print group by region. Status 3 hides delete and
            // print and disables payments. Other statuses change neither group.
            if (!isDueStatus(billStatus)) {
                editActionsLayout.setVisibility(View.VISIBLE);
                paymentActionsLayout.setVisibility(View.VISIBLE);
                overdueActionsLayout.setVisibility(View.GONE);
                dueActionsLayout.setVisibility(View.GONE);
                unpaidActionsLayout.setVisibility(View.VISIBLE);
                reminderActionsLayout.setVisibility(View.VISIBLE);

                if ("2".equals(billStatus) || "1".equals(billStatus)) {
                    deleteActionsLayout.setVisibility(View.VISIBLE);
                    updateRefreshVisibility();
                    addPaymentButton.setEnabled(true);
                    addPaymentButton.setTextColor(getResources().getColor(R.color.accentColor));
                } else  if ("3".equals(billStatus)) {
                    deleteActionsLayout.setVisibility(View.GONE);
                    printActionsLayout.setVisibility(View.GONE);
                    addPaymentButton.setEnabled(false);
                    addPaymentButton.setTextColor(getResources().getColor(R.color.colorTextLight));
                }

                addPaymentButton.setText(R.string.button_receivingpayment);
            } else {
                editActionsLayout.setVisibility(View.GONE);
                paymentActionsLayout.setVisibility(View.GONE);
                overdueActionsLayout.setVisibility(View.GONE);
                dueActionsLayout.setVisibility(View.VISIBLE);
                unpaidActionsLayout.setVisibility(View.GONE);
                printActionsLayout.setVisibility(View.GONE);
                reminderActionsLayout.setVisibility(View.GONE);

                // The checks run in order: overdue first, then 102, then 103. An overdue 102 bill
                // therefore takes the overdue case, with editButton disabled and
                // editButtonSecondary enabled.
                if (isOverdue(billDueDate)) {
                    editButton.setEnabled(false);
                    editButtonSecondary.setEnabled(true);
                    editButton.setTextColor(getResources().getColor(R.color.colorTextLight));
                    editButtonSecondary.setTextColor(getResources().getColor(R.color.colorTextLight));
                } else if ("102".equals(billStatus)) {
                    editButton.setEnabled(true);
                    editButtonSecondary.setEnabled(false);
                    editButtonSecondary.setTextColor(getResources().getColor(R.color.colorTextLight));
                } else if ("103".equals(billStatus)) {
                    editButton.setEnabled(false);
                    editButtonSecondary.setEnabled(true);
                    editButton.setTextColor(getResources().getColor(R.color.colorTextLight));
                } else {
                    editButton.setEnabled(true);
                    editButtonSecondary.setEnabled(true);
                }
            }
        }
    }

    private void openEditInvoice() {
        // Opens the generator with type 2 and action 2 for this row, then finishes this screen.
        Intent intent = new Intent(ViewBillActivity.this, GenerateBillActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", 2);
        intent.putExtra("row_id", billId);
        intent.putExtra("action", 2);
        startActivity(intent);
        finish();
    }

    private void openEditDetails() {
        Intent intent = new Intent(ViewBillActivity.this, GenerateBillActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The type follows the bill: 2 for due statuses, 3 for type "1" bills, and 1 otherwise,
        // with action 3. Unlike the other edit paths, this screen stays open.
        if (isDueStatus(bill.getStatus())) {
            intent.putExtra("type", 2);
        } else if ("1".equals(bill.getType())) {
            intent.putExtra("type", 3);
        } else {
            intent.putExtra("type", 1);
        }
        intent.putExtra("row_id", billId);
        intent.putExtra("action", 3);
        startActivity(intent);
    }

    private void openGoodsReturn() {
        Intent intent = new Intent(ViewBillActivity.this, GoodsReturnActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("row_id", billId);
        startActivity(intent);
    }

    private void openPaymentsList() {
        Intent intent = new Intent(ViewBillActivity.this, ViewPaymentsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("row_id", billId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openPaymentCollect() {
        // Opens the QR dialog for this row, tagged "payment_collect".
        QrCodeDialog.newInstanceForRow(billId)
                .show(getSupportFragmentManager(), "payment_collect");
    }

    private void openPaymentDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // A new fragment is created on every tap and tagged "payments", so onActivityResult can
        // find it after the activity is recreated. The bill amount, stored payments and payer
        // contact are passed in for the dialog to use.
        paymentDialog = new PaymentDialogFragment();
        paymentDialog.setPaymentData(-1, bill.getAmountValue(), bill.getPayments(),
                this, false, bill.getPayerPhone(), bill.getPayerEmail(), bill.getBillNumber(), bill.getDescription());
        paymentDialog.show(fm, "payments");
    }

    /** Passes the UPI payment URL and QR code to the bill page, or empty values if not available. */
    private void updateUpiPaymentUrl() {
        String execJSCommand;
        if (upiUrl == null || upiQrUrl == null) {
            execJSCommand = "javascript:setUPIPaymentURL('', '',true)";
        } else {
            execJSCommand = "javascript:setUPIPaymentURL(" + upiUrl + "," + upiQrUrl + "" + ",true)";
        }
        webView.loadUrl(execJSCommand);
    }

    private void loadReminderView() {
        WebView webView = findViewById(R.id.reminder_webview);
        if (AppUtils.debugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Settings and the JSInterface bridge are applied on every call. When the reminder page
        // finishes loading, its client pushes the reminder JSON, and the page can then call
        // launchShareIntent.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.addJavascriptInterface(new ShareJsInterface(webView), "JSInterface");
        final WebView reminderWebView = webView;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                synchronized (ViewBillActivity.this) {
                    // The data push is posted from onPageFinished, so it runs as a separate
                    // UI-thread task after the callback returns.
                    reminderWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonReminderData = buildReminderJson();
                            String reminderDataStr = "'" + escapeForJs(jsonReminderData.toString()).replaceAll("'", "\\\\'") + "'";
                            String execJSCommand = "javascript:setReminderData(" + reminderDataStr + ")";
                            reminderWebView.loadUrl(execJSCommand);
                        }
                    });
                }
            }
        });

        String reminderUri = getString(R.string.reminder_uri);
        webView.loadUrl(reminderUri);
    }

    private void showAuthDialog(int passwordCheckFor) {
        PasswordCheckFragment fragment = PasswordCheckFragment.newInstance(1, passwordCheckFor);
        fragment.setResultListener(new PasswordCheckFragment.ResultListener() {
            @Override
            public void onResult(int source, int status, int result) {
                // The code passed to showAuthDialog comes back as result. Codes 1 to 5 map to
                // delete, edit bill, edit invoice, goods return and alternate delete. Other
                // sources or codes do nothing.
                if (source == 1) {
                    switch (result) {
                        case 1:
                            confirmDeleteBill();
                            break;
                        case 2:
                            openEditBill();
                            break;
                        case 3:
                            openEditInvoice();
                            break;
                        case 4:
                            openGoodsReturn();
                            break;
                        case 5:
                            confirmDeleteBillAlt();
                            break;
                    }
                }
            }
        });
        fragment.show(getSupportFragmentManager(),"invoice");
    }

    private void updateTitle() {
        String billDesc = bill.getDescription();
        // Uses the capitalized description as the title, or the default title when the description
        // is empty.
        if (!billDesc.isEmpty()) {
            setTitle(AppUtils.capitalize(billDesc));
        } else {
            setTitle(R.string.title_activity_view_bill);
        }
    }

    private void openEditBill() {
        Intent intent = new Intent(ViewBillActivity.this, GenerateBillActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Type 3 for type "1" bills and 1 otherwise, with action 2. This screen finishes
        // afterwards.
        int mode = "1".equals(bill.getType()) ?
                3 : 1;
        intent.putExtra("type", mode);
        intent.putExtra("row_id", billId);
        intent.putExtra("action", 2);
        startActivity(intent);
        finish();
    }

    private void confirmDeleteBill() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_delete_type));
        builder.setMessage(getString(R.string.delete_bill_confirmation));
        // The negative button deletes and the positive one cancels, so the Delete label sits in
        // the negative slot.
        builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deleting queues a delete sync task. Only when that task is queued is the bill's
                // local message removed, looked up by bill token. The screen finishes whether or
                // not the task was queued.
                String billToken = bill.getBillToken();
                if (BillRepository.getInstance(ViewBillActivity.this).addSyncTask(billId,
                        getString(R.string.sync_action_delete))) {
                    if (billToken != null && !billToken.equals("")) {
                        MessageStore msgDb = MessageStore.getInstance(ViewBillActivity.this);
                        Message2 billMessage = msgDb.getMessageByBillId(billToken);
                        if (billMessage != null && !billMessage.getToken().isEmpty()) {
                            msgDb.deleteMessage(billMessage.getToken());
                        }
                    }
                }
                // start sync service
                if (isNetworkConnected()) {
                    Intent syncIntent = new Intent(ViewBillActivity.this,
                            SyncDataService.class);
                    syncIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.enqueue(ViewBillActivity.this, syncIntent);
                }
                ViewBillActivity.this.finish();
            }
        });
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void confirmPayment(PaymentLedger paymentLedger, String savedPaymentLink) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The last ledger amount is formatted with two decimals, so 1234.5 shows as "1,234.50".
        // Yes runs the same save path as onPaymentSaved, and No discards the ledger.
        String alertMessage = getString(R.string.payment_confirmation_alert,
                amountFormat.format(paymentLedger.getLastAmount()), bill.getDescription());
        String alertTitle = getString(R.string.payment_confirmation_title);
        builder.setMessage(alertMessage);
        builder.setTitle(alertTitle);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                preferences.putString(
                        getString(R.string.preference_savedpaymentlink), savedPaymentLink);
                saveBillPayment(paymentLedger);
                updateButtonVisibility();
                loadBillIntoWebView();
                Toast.makeText(ViewBillActivity.this,
                        getString(R.string.payment_done), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    // Loads the bill data into the bill webview.
    private void loadBillIntoWebView() {
        // Holds the activity lock while building strings and installing clients. The push itself
        // runs later on the UI thread, inside the same lock.
        synchronized (ViewBillActivity.this) {
            if (!isFinishing()) {
                // The dialog is shown on every load and dismissed after the pushes, unless the
                // activity is finishing.
                progressDialog.show();
            }

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    String logMessage = cm.message() + " From line " +
                            cm.lineNumber() + " of " + cm.sourceId();
                    if (AppUtils.debugMode) {
                        Log.d("ViewBillActivity", logMessage);
                    }
                    return super.onConsoleMessage(cm);
                }
            });

            // All payloads are built now, before the page loads. The push therefore uses a
            // snapshot of the bill at call time, and a later change needs another call.
            JSONObject tmp = buildSellerJson();
            // Each payload becomes one quoted JS argument. Backslashes are doubled first, then
            // quotes are escaped, so a firm name O'Neil travels as O\'Neil inside '...'.
            String sellerStr = "'" + escapeForJs(tmp.toString()).replaceAll("'", "\\\\'") + "'";
            tmp = buildPartyJson();
            String partyStr = "'" + escapeForJs(tmp.toString()).replaceAll("'", "\\\\'") + "'";
            String billDataStr = "'" + escapeForJs(getBillDataJson()).replaceAll("'", "\\\\'") + "'";
            JSONObject jsonBillMeta = buildBillMetaJson(false);
            String billMetaStr = "'" + escapeForJs(jsonBillMeta.toString()).replaceAll("'", "\\\\'") + "'";
            String billPaymentStr = bill.getPayments();
            // Without payments, the literal null is concatenated, so the page runs
            // setPaymentDetail(null).
            billPaymentStr = billPaymentStr != null ? "'" + escapeForJs(billPaymentStr).replaceAll("'", "\\\\'") + "'" : null;
            String layoutStr = "'" + escapeForJs(buildLayoutJson().toString()).replaceAll("'", "\\\\'") + "'";
            final String finalLayoutStr = layoutStr;
            final String finalSellerStr = sellerStr;
            final String finalBillDataStr = billDataStr;
            final String finalPartyStr = partyStr;
            final String finalBillMetaStr = billMetaStr;
            final String finalBillPaymentStr = billPaymentStr;

            // A new client replaces the previous one on every load, so only the latest payload set
            // is pushed when the page finishes.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    synchronized (ViewBillActivity.this) {
                        // The page functions are called in this fixed order: layout, format,
                        // detail, parties, meta, payments and language, then the UPI values.
                        webView.post(() -> {
                            String execJSCommand = "javascript:setBillLayout(" + finalLayoutStr + ")";
                            webView.loadUrl(execJSCommand);

                            execJSCommand = "javascript:setBillFormat2(" + finalSellerStr + ")";
                            webView.loadUrl(execJSCommand);

                            execJSCommand = "javascript:setBillDetail(" + finalBillDataStr + ")";
                            webView.loadUrl(execJSCommand);

                            execJSCommand = "javascript:setSellerPurchaserDetail(" + finalPartyStr + ")";
                            webView.loadUrl(execJSCommand);

                            execJSCommand = "javascript:setBillMetaData(" + finalBillMetaStr + ")";
                            webView.loadUrl(execJSCommand);

                            execJSCommand = "javascript:setPaymentDetail(" + finalBillPaymentStr + ")";
                            webView.loadUrl(execJSCommand);

                            execJSCommand = "javascript:setLanguage()";
                            webView.loadUrl(execJSCommand);

                            //Set UPI parameters
                            updateUpiPaymentUrl();

                            if (progressDialog.isShowing() && !isFinishing()) {
                                progressDialog.dismiss();
                            }

                            // Pending print prompts follow the first completed load only, because
                            // showPendingDialogs clears printOnOpen.
                            showPendingDialogs();
                        });
                    }
                }
            });
            // The page URI comes from a string resource filled with the lower-cased format type of
            // the bill's format.
            String billLayoutUri = getString(R.string.view_bill_uri,
                    billLogo.getFormatType().toLowerCase());
            webView.loadUrl(billLayoutUri);
        }
    }

    // Shows any pending print/auto-print dialogs at the end of bill viewing.
    private void showPendingDialogs() {
        if (printOnOpen) {
            printOnOpen = false;

            // Auto print runs when it is enabled. Otherwise the user is asked, unless the ask
            // preference (default true) was turned off by an earlier answer in askAutoPrint.
            if (preferences.getBoolean(getString(R.string.preference_enableautoprint), false)) {
                autoPrintReceipt();
            } else if (preferences.getBoolean(getString(R.string.preference_askautoprint), true)) {
                askAutoPrint();
            }
        }
    }

    private boolean isOverdue(String dueDate) {
        // Overdue means the due timestamp is strictly before today's midnight. A due time of
        // yesterday 23:59 is overdue, while today 00:00 or later is not.
        Date dueDatetime = AppUtils.parseDate(dueDate);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar dueDateCal = Calendar.getInstance();
        dueDateCal.setTime(dueDatetime);
        return today.getTimeInMillis() > dueDateCal.getTimeInMillis();
    }

    /**
     * Same delete flow as confirmDeleteBill, with the cancel-delete texts. It is reached from both
     * delete buttons of the due layout and from auth code 5.
     */
    private void confirmDeleteBillAlt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.cancel_delete_confirmation_title));
        builder.setMessage(getString(R.string.cancel_delete_confirmation_alt));
        builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String billToken = bill.getBillToken();
                if (BillRepository.getInstance(ViewBillActivity.this).addSyncTask(billId,
                        getString(R.string.sync_action_delete))) {
                    if (billToken != null && !billToken.equals("")) {
                        MessageStore msgDb = MessageStore.getInstance(ViewBillActivity.this);
                        Message2 billMessage = msgDb.getMessageByBillId(billToken);
                        if (billMessage != null && !billMessage.getToken().isEmpty()) {
                            msgDb.deleteMessage(billMessage.getToken());
                        }
                    }
                }
                // start sync service
                if (isNetworkConnected()) {
                    Intent syncIntent = new Intent(ViewBillActivity.this,
                            SyncDataService.class);
                    syncIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.enqueue(ViewBillActivity.this, syncIntent);
                }
                ViewBillActivity.this.finish();
            }
        });
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns the title of the first layoutdata entry. It returns null when the entry is missing
     * or null, when layoutdata is empty (getJSONObject(0) throws inside the try), or when the
     * details fail to parse.
     */
    private String getBillTitle() {
        String billJson = bill.getDetails();
        JSONObject billJsonObj;
        JSONArray layoutData;
        String billTitle = null;
        try {
            billJsonObj = new JSONObject(billJson);
            layoutData = billJsonObj.isNull("layoutdata") ? null :
                    billJsonObj.getJSONArray("layoutdata");
            if (layoutData != null)
                billTitle = layoutData.getJSONObject(0).isNull("bill_title") ? null :
                        layoutData.getJSONObject(0).getString("bill_title");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return billTitle;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        // Returns false when there is no active network, so every sync here depends on this check
        // passing at the moment of the action.
        return netInfo != null && netInfo.isConnected();
    }

    private boolean isDueStatus(String billStatus) {
        // Statuses 101, 102 and 103 form the due group. This group switches layouts, edit types,
        // titles and message templates throughout this class.
        return "101".equals(billStatus) ||
                "102".equals(billStatus) ||
                "103".equals(billStatus);
    }

    // Printing is unavailable for these subscription plan codes.
    private boolean isPrintingSupported() {
        // Any value not listed here allows printing.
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

    /**
     * Returns the phone of the first payerdetails entry. It returns null for missing details, an
     * empty array, a null phone or a parse error.
     */
    private String getPayerPhone() {
        String billJson = bill.getDetails();
        if (billJson == null) {
            return null;
        }
        JSONObject billJsonObj;
        JSONArray payerDetails;
        JSONObject payer;
        String payerPhone = null;
        try {
            billJsonObj = new JSONObject(billJson);
            payerDetails = billJsonObj.isNull("payerdetails") ? null :
                    billJsonObj.getJSONArray("payerdetails");
            if (payerDetails != null && payerDetails.length() > 0) {
                payer = payerDetails.getJSONObject(0);
                payerPhone = payer.isNull("phone") ? null :
                        payer.getString("phone");
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return payerPhone;
    }

    private String buildItemsTable(int returnId) {
        StringBuilder itemsBuilder = new StringBuilder();
        String billJson = bill.getDetails();
        InvoiceDocument billDocument = new InvoiceDocument(billJson);
        JSONArray itemDataArray = billDocument.getItems();
        int j = 1;
        // Only items with a positive return quantity for returnId get a row. For example, a return
        // of 2 at 10.125 shows rate "10.13" and total 20.25. j numbers the rows from 1, so j > 1
        // means at least one row, and only then are the header and table tags added.
        for (int i = 0; i < itemDataArray.length(); i++) {
            try {
                JSONObject itemJson = itemDataArray.getJSONObject(i);
                LineItem item = new LineItem(itemJson);
                double itemReturnQty = item.getReturnQty(returnId);
                if (itemReturnQty > 0) {
                    String itemDesc = item.getName();
                    double itemCost = item.getDiscountedRateWithTax();
                    double totalItemCost = itemReturnQty * itemCost;
                    totalItemCost = AppUtils.roundTo(totalItemCost, 2);
                    itemsBuilder.append(getString(R.string.table_row_item,
                            String.valueOf(j++) +".", itemDesc, amountFormat.format(itemCost),
                            amountFormat.format(itemReturnQty), amountFormat.format(totalItemCost)));
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode) { e.printStackTrace(); }
            }
        }
        if (j > 1) {
            itemsBuilder.insert(0, getString(R.string.table_row_item, "SR",
                    "Item", "Price", "Qty", "Amount"));
            itemsBuilder.insert(0, "<table>");
            itemsBuilder.append("</table>");
        }
        // Every space in the result becomes &nbsp;, including spaces inside the row template's
        // markup.
        return itemsBuilder.toString().replace(" ", "&nbsp;");
    }

    private String buildShareMessage() {
        String itemName = "none";
        Double billAmount = bill.getAmountValue();
        String payableAmount;
        String txtAmount, txtDueAmount;
        String billNumber = bill.getBillNumber();
        String billStatus = bill.getStatus();
        String firmName;
        String invoiceLink;
        InvoiceDocument document = new InvoiceDocument(bill.getDetails());
        JSONArray itemArray = document.getItems();
        int items = itemArray.length();
        // The item label is the first item's name, plus " and N more" when other items follow.
        // Three items starting with Tea give "Tea and 2 more", and no items leave "none".
        if (items > 0) {
            try {
                JSONObject itemObj = itemArray.getJSONObject(0);
                LineItem item = new LineItem(itemObj);
                items--;
                if (items > 0) {
                    itemName = item.getName() + " and " + String.valueOf(items) + " more";
                } else {
                    itemName = item.getName();
                }
            } catch (JSONException e) {
                // ignore
            }
        }
        txtAmount = amountFormat.format(billAmount);
        txtDueAmount = txtAmount;
        JSONObject billPayment = null;
        try {
            if (bill.getPayments() != null)
                billPayment = new JSONObject(bill.getPayments());
        } catch (JSONException e) {
            // Ignore.
        }
        // The due amount is the bill amount minus the ledger total, for example 1000 with 250 paid
        // gives "750.00". With no payments, or payments that fail to parse, it equals the full
        // amount.
        if (billPayment != null) {
            PaymentLedger ledger = new PaymentLedger(billPayment);
            txtDueAmount = amountFormat.format(billAmount - ledger.getTotal());
        }
        firmName = sellerProfile.getFirmName();
        invoiceLink = document.getShortUrl();
        if (invoiceLink != null && !invoiceLink.isEmpty())
            invoiceLink = "To view the invoice - click here: " + invoiceLink;
        else
            invoiceLink = "";
        payableAmount = getString(R.string.share_receipt_content, billNumber,
                itemName, amountFormat.format(billAmount),
                txtDueAmount, firmName, invoiceLink);
        // Due-status bills switch to the payment-due template with the same arguments.
        if (isDueStatus(billStatus)) {
            payableAmount = getString(R.string.share_receipt_payment_due_content, billNumber,
                    itemName, amountFormat.format(billAmount),
                    txtDueAmount, firmName, invoiceLink);
        }
        return payableAmount;
    }

    private String getBillDataJson() {
        return bill.getDetails();
    }

    /** Shows the system print dialog for the given WebView, or the subscribe dialog if printing is unavailable. */
    private void printWebView(WebView webView) {
        // A4 is requested as the default media size. The print framework still lets the user
        // change it.
        if (canPrint) {
            PrintManager printManager = (PrintManager) this
                    .getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
            String jobName = getString(R.string.app_name) + " Document";
            PrintAttributes.Builder pab = new PrintAttributes.Builder();
            pab.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            printManager.print(jobName, printAdapter, pab.build());
        } else {
            showSubscribeDialog();
        }
    }

    /** Show dialog asking if the user wants to auto print the receipt. */
    private void askAutoPrint() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Auto Print");
        builder.setMessage("Do you want to auto print receipt after invoice generation?");
        // The dialog cannot be cancelled, so one of the two answers is recorded. Both turn off
        // further asking, and Yes also enables auto print and prints immediately.
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoPrintReceipt();
                preferences.putBoolean(getString(R.string.preference_askautoprint), false);
                preferences.putBoolean(getString(R.string.preference_enableautoprint), true);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.putBoolean(getString(R.string.preference_askautoprint), false);
                preferences.putBoolean(getString(R.string.preference_enableautoprint), false);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /** Show print options dialog. */
    private void showPrintOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.print_preference_dialog, null);
        builder.setView(layout);
        TextView printNow = layout.findViewById(R.id.text_print_now);

        Toolbar toolbar = layout.findViewById(R.id.fragment_toolbar);
        toolbar.setTitle(getString(R.string.preference_autoprintaction_title));

        TextView printReview = layout.findViewById(R.id.text_print_preview);
        final CheckBox rememberCheckBox = layout.findViewById(R.id.checkbox_remember_print);
        // With Remember ticked, the chosen action is saved as the auto-print preference ("1"
        // print, "2" preview). The print button then acts directly without this dialog.
        final AlertDialog dialog = builder.show();
        printNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean rememberAction = rememberCheckBox.isChecked();
                HashMap<String, String> audit = new HashMap<>();
                audit.put("activity_name",
                        getClass().getSimpleName());
                Analytics.getInstance(ViewBillActivity.this).logEvent("print", audit);
                printWebView(webView);
                if (rememberAction) {
                    preferences.putString(getString(R.string.preference_autoprintaction),
                            "1");
                }
                dialog.dismiss();
            }
        });
        printReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean rememberAction = rememberCheckBox.isChecked();
                openPrintPreview();
                if (rememberAction) {
                    preferences.putString(getString(R.string.preference_autoprintaction),
                            "2");
                }
                dialog.dismiss();
            }
        });
    }

    // Open print preview activity for printing receipt.
    private void openPrintPreview() {
        if (canPrint) {
            // The preview screen gets the row id under the "bill_content" key, not the bill
            // content itself.
            Intent printRecepitIntent = new Intent(this, PrintPreview.class);
            printRecepitIntent.putExtra("bill_content", billId);
            startActivity(printRecepitIntent);
        } else {
            showSubscribeDialog();
        }
    }

    private JSONObject buildSellerJson() {
        // The logo name becomes an absolute file URI only for the JSON and is then restored.
        // Without the restore, the stored name would be replaced by the full path, and the next
        // load would add the directory again.
        String logoFile = billLogo.getLogoUri();
        try {
            if (logoFile != null && !logoFile.isEmpty()) {
                String logoPath = "file://" + getFilesDir().getAbsoluteFile() + "/logoDir/" + logoFile;
                billLogo.setLogoUri(logoPath);
            }
            File sellerSignatureFile = new File(getFilesDir(), "signature.png");
            boolean useSignature = preferences.getBoolean(getString(R.string.preference_usesignatureimage), false);
            if (sellerSignatureFile.exists() && useSignature) {
                // nextInt gives 0 to 6999999, so the key ranges from 1000000 to 7999999. The URI
                // therefore changes on each load, and the page fetches the current signature file
                // rather than a cached one. Without the file or the preference, the format's
                // existing sign uri stays.
                int randomNum = new Random().nextInt(7000000) + 1000000; //generate a 7 digit number
                String cacheKey = "?cachekey=" + randomNum;
                String signPath = "file://" + getFilesDir().getAbsoluteFile() + "/signature.png" + cacheKey;
                billLogo.setSignUri(signPath);
            }
        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        JSONObject jsonBillFormat = billLogo.toJson();
        // Restore the stored logo name after building the page data.
        billLogo.setLogoUri(logoFile);
        return jsonBillFormat;
    }

    /**
     * The title comes from the first layoutdata entry, or else from the first label of one of two
     * string arrays chosen by due status. The tinPrefix field is updated as a side effect, and it
     * keeps its previous value when layoutdata is absent.
     */
    private JSONObject buildLayoutJson() {
        JSONObject result = new JSONObject();
        try {
            String billJson = bill.getDetails();
            JSONObject billJsonObj = new JSONObject(billJson);
            JSONArray layoutData = billJsonObj.isNull("layoutdata") ? null :
                    billJsonObj.getJSONArray("layoutdata");
            String billTitle = null;
            if (layoutData != null) {
                JSONObject layoutObj = layoutData.getJSONObject(0);
                billTitle = layoutObj.isNull("bill_title") ? null :
                        layoutObj.getString("bill_title");
                tinPrefix = layoutObj.isNull("tin_prefix") ? null :
                            layoutObj.getString("tin_prefix");
            }
            result.put("version", 1);
            if (isDueStatus(bill.getStatus())) {
                if (billTitle == null) {
                    String[] titleArray = getResources().getStringArray(
                            R.array.select_generatebill_labels);
                    billTitle = titleArray[0];
                    result.put("title", billTitle);
                } else {
                    result.put("title", billTitle);
                }
            } else {
                if (billTitle == null) {
                    String[] titleArray2 = getResources().getStringArray(
                            R.array.select_templatebill_labels);
                    billTitle = titleArray2[0];
                    result.put("title", billTitle);
                } else {
                    result.put("title", billTitle);
                }
            }
            if (tinPrefix != null) {
                result.put("tin_prefix", tinPrefix);
            }
        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private JSONObject buildBillMetaJson(boolean forPrint) {
        JSONObject result = new JSONObject();
        try {
            result.put("bill_no", bill.getBillNumber());
            result.put("bill_date", bill.getDate());
            // bill_time repeats the bill date, so the page receives the same value under both
            // keys.
            result.put("bill_time", bill.getDate());
            result.put("bill_total", bill.getAmountValue().toString());
            result.put("bill_description", bill.getDescription());
            result.put("bill_status", bill.getStatus());
            result.put("bill_type", billType);
            result.put("is_owned", bill.isOwned());
            // The country code falls back to "IN" when AppUtils has none.
            result.put("country_code", AppUtils.getCountryCode(this, "IN"));
            if (!forPrint)
                result.put("pagesize", preferences.getString(
                        getString(R.string.preference_billpagesize), "A4"));
            
            String partyToken = bill.getCustomerToken();
            boolean isGstEnabled = AppUtils.isGstEnabledFor(this, partyToken);
            // current_balance is added only for status code 1 with GST enabled for the party. Type
            // "1" bills use the receivable balance and others the payable balance.
            if (bill.getStatusCode() == 1 && isGstEnabled) {
                double currentBalance = "1".equals(bill.getType()) ?
                        AppUtils.getReceivableBalance(this, partyToken) :
                        AppUtils.getPayableBalance(this, partyToken);
                result.put("current_balance", currentBalance);
            }
            // Statuses 1, 2, 101, 102 and 103 send the due date with bill_paid "0". Statuses 3,
            // 201 and 301 send the paid date with bill_paid "1". Any other status gets neither
            // key.
            if ("1".equals(bill.getStatus()) || "2".equals(bill.getStatus())) {
                result.put("bill_duedate", bill.getDueDate());
                result.put("bill_paid", "0");
            } else if ("3".equals(bill.getStatus())) {
                result.put("bill_paiddate", bill.getPaidDate());
                result.put("bill_paid", "1");
            } else if ("101".equals(bill.getStatus())) {
                result.put("bill_duedate", bill.getDueDate());
                result.put("bill_paid", "0");
            } else if ("102".equals(bill.getStatus())) {
                result.put("bill_duedate", bill.getDueDate());
                result.put("bill_paid", "0");
            } else if ("103".equals(bill.getStatus())) {
                result.put("bill_duedate", bill.getDueDate());
                result.put("bill_paid", "0");
            } else if ("201".equals(bill.getStatus())) {
                result.put("bill_paiddate", bill.getPaidDate());
                result.put("bill_paid", "1");
            } else if ("301".equals(bill.getStatus())) {
                result.put("bill_paiddate", bill.getPaidDate());
                result.put("bill_paid", "1");
            }
        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private JSONObject buildReminderJson() {
        JSONObject result = new JSONObject();
        String dateFormat = billLogo.getDateFormat();
        String billNumber = bill.getBillNumber();
        // Both dates are converted to local time and then formatted with the date pattern of the
        // bill's format.
        String billDate = AppUtils.formatDateWithPattern(AppUtils.toLocalTimestamp(bill.getDate()), dateFormat);
        String dueDate = AppUtils.formatDateWithPattern(AppUtils.toLocalTimestamp(bill.getDueDate()), dateFormat);
        String currencySymbol = bill.getCurrencySymbol("");
        String firmName = sellerProfile.getFirmName();
        String invoiceAmount = amountFormat.format(bill.getAmountValue());
        StringBuilder firmAddr = new StringBuilder();
        // Null parts are skipped, and the pincode uses " - " instead of a comma. For example, "12
        // Main St", "Springfield" and "400001" give "12 Main St, Springfield - 400001".
        if (sellerProfile.getAddress1() != null) {
            firmAddr.append(sellerProfile.getAddress1());
        }
        if (sellerProfile.getAddress2() != null) {
            if (firmAddr.length() > 0) {
                firmAddr.append(", ");
            }
            firmAddr.append(sellerProfile.getAddress2());
        }
        if (sellerProfile.getCity() != null) {
            if (firmAddr.length() > 0) {
                firmAddr.append(", ");
            }
            firmAddr.append(sellerProfile.getCity());
        }
        if (sellerProfile.getState() != null) {
            if (firmAddr.length() > 0) {
                firmAddr.append(", ");
            }
            firmAddr.append(sellerProfile.getState());
        }
        if (sellerProfile.getPincode() != null) {
            if (firmAddr.length() > 0) {
                firmAddr.append(" - ");
            }
            firmAddr.append(sellerProfile.getPincode());
        }
        // Without payments, paid stays "0.00" and due equals the invoice amount. A 1200 bill with
        // 450 paid gives paid "450.00" and due "750.00".
        String paidAmount = "0.00";
        String amountDue = invoiceAmount;
        String payments = bill.getPayments();
        if (payments != null) {
            try {
                JSONObject tmp = new JSONObject(payments);
                PaymentLedger ledger = new PaymentLedger(tmp);
                paidAmount = amountFormat.format(ledger.getTotal());
                amountDue = amountFormat.format(
                        (bill.getAmountValue() - ledger.getTotal()));
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        String payerName = null;
        InvoiceDocument document = new InvoiceDocument(bill.getDetails());
        JSONArray payerDetails = document.getPayerDetails();
        if (payerDetails != null && payerDetails.length() > 0) {
            try {
                JSONObject payerObj = payerDetails.getJSONObject(0);
                payerName = payerObj.isNull("name") ? null :
                            payerObj.getString("name");

            } catch (JSONException e) {
                // Ignore.
            }
        }
        try {
            result.put("invoiceno", billNumber);
            result.put("invoicedate", billDate);
            result.put("currency", currencySymbol);
            result.put("due_amount", amountDue);
            result.put("due_date", dueDate);
            result.put("invoice_amount", invoiceAmount);
            result.put("paid_amount", paidAmount);
            result.put("firmname", firmName);
            result.put("address", firmAddr.toString());
            // JSONObject.put with a null value removes the key, so a payer without a name sends no
            // partyname at all.
            result.put("partyname", payerName);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Generate type "3" swaps the roles: the first payer fills seller_data and the profile fills
     * purchaser_data. Otherwise the profile is the seller and the first payer, if any, is the
     * purchaser. Null fields are dropped by put, so the page sees missing keys rather than nulls.
     */
    private JSONObject buildPartyJson() {
        JSONObject result = new JSONObject();
        JSONArray sellerArray = new JSONArray();
        JSONArray purchaserArray = new JSONArray();
        JSONObject sellerJson = new JSONObject();
        JSONObject purchaserJson = new JSONObject();
        String generateType = bill.getGenerateType();
        try {
            // The two blocks sit in separate try blocks. A failure in the seller part, such as
            // type 3 without payerdetails, still lets purchaser_data be built.
            if(!"3".equals(generateType)) {
                sellerJson.put("firmname", sellerProfile.getFirmName());
                sellerJson.put("address1", sellerProfile.getAddress1());
                sellerJson.put("address2", sellerProfile.getAddress2());
                sellerJson.put("city", sellerProfile.getCity());
                sellerJson.put("state", sellerProfile.getState());
                sellerJson.put("pincode", sellerProfile.getPincode());
                sellerJson.put("tin", sellerProfile.getTin());
                sellerJson.put("state_code", sellerProfile.getStateCode());
                sellerJson.put("email", sellerProfile.getEmail());
                sellerJson.put("phone2", sellerProfile.getPhone2());
                if (sellerProfile.getCustomItems() != null) {
                    sellerJson.put("customitems", sellerProfile.getCustomItems());
                }
                sellerJson.put("header", sellerProfile.getHeader());
                sellerJson.put("footer", sellerProfile.getFooter());
            } else {
                String billJson = bill.getDetails();
                JSONObject billJsonObj = new JSONObject(billJson);
                JSONArray payerDetails = billJsonObj.getJSONArray("payerdetails");
                JSONObject payerObj = payerDetails.getJSONObject(0);
                String payerName = payerObj.isNull("name") ? null :
                        payerObj.getString("name");
                String payerAddr1 = payerObj.isNull("addr1") ? null :
                        payerObj.getString("addr1");
                String payerAddr2 = payerObj.isNull("addr2") ? null :
                        payerObj.getString("addr2");
                String payerCity = payerObj.isNull("city") ? null :
                        payerObj.getString("city");
                String payerState = payerObj.isNull("state") ? null :
                        payerObj.getString("state");
                String payerPin = payerObj.isNull("pin") ? null :
                        payerObj.getString("pin");
                String payerTin = payerObj.isNull("tin") ? null :
                        payerObj.getString("tin");
                String payerStateCode = payerObj.isNull("state_code") ? null :
                        payerObj.getString("state_code");
                sellerJson.put("firmname", payerName);
                sellerJson.put("address1", payerAddr1);
                sellerJson.put("address2", payerAddr2);
                sellerJson.put("city", payerCity);
                sellerJson.put("state", payerState);
                sellerJson.put("pincode", payerPin);
                sellerJson.put("tin", payerTin);
                sellerJson.put("state_code", payerStateCode);
            }
        sellerArray.put(sellerJson);
        // These fields keep the last built blocks for the payments dialog. A failure before these
        // assignments leaves the earlier values in place.
        this.sellerJson = sellerJson;
        result.put("seller_data", sellerArray);
        }catch(JSONException e){
            if(AppUtils.debugMode){
                e.printStackTrace();
            }
        }
        try {
            if(!"3".equals(generateType)) {
                String billJson = bill.getDetails();
                JSONObject billJsonObj = new JSONObject(billJson);
                JSONArray payerDetails = !billJsonObj.isNull("payerdetails") ?
                        billJsonObj.getJSONArray("payerdetails") : null;
                if (payerDetails != null && payerDetails.length() > 0) {
                    JSONObject payerObj = payerDetails.getJSONObject(0);
                    String payerName = payerObj.isNull("name") ? null :
                            payerObj.getString("name");
                    String payerAddr1 = payerObj.isNull("addr1") ? null :
                            payerObj.getString("addr1");
                    String payerAddr2 = payerObj.isNull("addr2") ? null :
                            payerObj.getString("addr2");
                    String payerCity = payerObj.isNull("city") ? null :
                            payerObj.getString("city");
                    String payerState = payerObj.isNull("state") ? null :
                            payerObj.getString("state");
                    String payerPin = payerObj.isNull("pin") ? null :
                            payerObj.getString("pin");
                    String payerEmail = payerObj.isNull("email") ? null :
                            payerObj.getString("email");
                    String payerTin = payerObj.isNull("tin") ? null :
                            payerObj.getString("tin");
                    String payerStateCode = payerObj.isNull("state_code") ? null :
                            payerObj.getString("state_code");
                    String payerPhone = payerObj.isNull("phone") ? null :
                            payerObj.getString("phone");
                    purchaserJson.put("name", payerName);
                    purchaserJson.put("address1", payerAddr1);
                    purchaserJson.put("address2", payerAddr2);
                    purchaserJson.put("city", payerCity);
                    purchaserJson.put("state", payerState);
                    purchaserJson.put("pin", payerPin);
                    purchaserJson.put("email", payerEmail);
                    purchaserJson.put("tin", payerTin);
                    purchaserJson.put("state_code", payerStateCode);
                    purchaserJson.put("phone", payerPhone);
                    purchaserArray.put(purchaserJson);
                    // When no payer exists, purchaser_data is left out and this.purchaserJson
                    // keeps its previous value.
                    this.purchaserJson = purchaserJson;
                    result.put("purchaser_data", purchaserArray);
                }
            }else{
                String sellerName = sellerProfile.getFirmName();
                String sellerAddr1 = sellerProfile.getAddress1();
                String sellerAddr2 = sellerProfile.getAddress2();
                String sellerCity = sellerProfile.getCity();
                String sellerState = sellerProfile.getState();
                String sellerPin = sellerProfile.getPincode();
                String sellerTin = sellerProfile.getTin();
                String sellerStateCode = sellerProfile.getStateCode();
                String sellerEmail = sellerProfile.getEmail();
                purchaserJson.put("name", sellerName);
                purchaserJson.put("address1", sellerAddr1);
                purchaserJson.put("address2", sellerAddr2);
                purchaserJson.put("city", sellerCity);
                purchaserJson.put("state", sellerState);
                purchaserJson.put("pin", sellerPin);
                purchaserJson.put("tin", sellerTin);
                purchaserJson.put("state_code", sellerStateCode);
                purchaserJson.put("email", sellerEmail);
                purchaserArray.put(purchaserJson);
                this.purchaserJson = purchaserJson;
                result.put("purchaser_data", purchaserArray);
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void autoPrintReceipt() {
        if (canPrint) {
            // Reads the same preference as the print button, but "2" sends the bill to the printer
            // helper. Paper size is looked up by index in papersize_values (index 0 by default),
            // and text size defaults to 1.
            final String autoPrint = preferences.getString(getString(R.string.preference_autoprintaction), "0");
            switch (autoPrint) {
                case "0":
                    showPrintOptions();
                break;
                case "1":
                    HashMap<String, String> audit = new HashMap<>();
                    audit.put("activity_name",
                            getClass().getSimpleName());
                    Analytics.getInstance(this).logEvent("print", audit);
                    printWebView(webView);
                break;
                case "2":
                    int papersize = getResources().getIntArray(R.array.papersize_values)
                            [preferences.getInt(getString(R.string.preference_papersize), 0)];
                    int printtype = preferences.getInt(getString(R.string.preference_textsize), 1);
                    printerManager.printBill(bill, papersize, printtype);
            }
        } else {
            showSubscribeDialog();
        }

    }

    private void showSubscribeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msgText = getString(R.string.subscribe_dialog_message);
        String titleText = getString(R.string.premium_feature);
        builder.setMessage(msgText);
        builder.setTitle(titleText);

        builder.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SubscriptionManager subscription =
                        new SubscriptionManager(ViewBillActivity.this);
                // Subscribe opens the current subscription through SubscriptionManager. Cancel
                // only closes the dialog.
                subscription.openCurrentSubscription();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void queueBillSync() {
        // Only delegates to sendPaymentReminder, which writes a local message.
        sendPaymentReminder();
    }

    private void setDocType(int docType) {
        // Sends {"doctype":N} to the page's updateLayoutForPrint. The more-actions dialog uses 1
        // to 7, and what each number does is decided by the page script.
        JSONObject jsonLayout = new JSONObject();
        try {
            jsonLayout.put("doctype", docType);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        String billLayoutStr = "'" + escapeForJs(jsonLayout.toString()).replaceAll("'", "\\\\'") + "'";
        String execJSCommand = "javascript:updateLayoutForPrint(" + billLayoutStr + ")";
        webView.loadUrl(execJSCommand);
    }

    private void sendPaymentReminder() {
        // A random base32 id names the new message.
        String tempMessageId = AppUtils.generateRandomBase32();
        String textData = null;
        String billAmount, billNumber, billStatus, party;
        billAmount = amountFormat.format(bill.getAmountValue());
        billNumber = bill.getBillNumber();
        billStatus = bill.getStatus();
        // The party name is looked up from the bill's customer token, and the message speaks of
        // the user as "You".
        party = AppUtils.getPartyName(this, bill.getCustomerToken());
        String aboutUser = "You";
        textData = getString(R.string.share_bill_update_message, aboutUser, billAmount, billNumber, party);
        // Due bills switch to the payment-due text using the bill title. The title falls back to
        // the first generate label, and it is lower-cased before it is capitalized.
        if (isDueStatus(billStatus)) {
            String billTitle = getBillTitle();
            if (billTitle == null) {
                billTitle = getResources().getStringArray(
                        R.array.select_generatebill_labels)[0];
            }
            textData = getString(R.string.share_payment_due_message, aboutUser,
                    AppUtils.capitalize(billTitle.toLowerCase()), billNumber,
                    billAmount, party);
        }
        JSONArray messagesArray = new JSONArray();
        JSONObject textObj;
        try {
            textObj = new JSONObject();
            textObj.put("text", textData);
            messagesArray.put(textObj);
            String messageTxt = messagesArray.toString();
            String messageCreatedAt = AppUtils.getUtcTimestamp();
            String messageNumber = String.valueOf(0);
            String messageStatus = String.valueOf(2);
            String sendername = getString(R.string.contact_sender_name);
            MessageStore store = MessageStore.getInstance(this);
            // Stored as a one-element JSON array with the same UTC time for both timestamps,
            // number 0 and status 2, linked to the bill and customer tokens. Any failure is
            // swallowed.
            Message2 message2 = new Message2(tempMessageId, sendername, messageTxt, messageCreatedAt,
                    messageCreatedAt, "", messageNumber, messageStatus, bill.getBillToken(), bill.getCustomerToken());
            store.saveMessage(message2);
        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
    }

    private void updateLogoVisibility() {
        String billToken = bill.getBillToken();
        // Toggles the share group, which shows only for owned bills that have a token.
        if (bill.isOwned() && billToken != null) {
            shareActionsLayout.setVisibility(View.VISIBLE);
        } else {
            shareActionsLayout.setVisibility(View.GONE);
        }
    }

    private void shareReceiptImage(WebView receipt) {
        // Follows the same capture-and-share path as shareBillAsImage, but for the reminder
        // WebView passed in. It uses a subject without the brand text, also sets the disclaimer as
        // SMS body for other bills, and titles the chooser "Payment Reminder".
        Picture picture = receipt.capturePicture();
        Bitmap bmp = AppUtils.createPageBitmap(picture);
        String error = "Unable to generate bitmap";
        if (bmp != null) {
            Canvas canvas = new Canvas(bmp);
            receipt.draw(canvas);
            error = "Unable to share this bill";
            try {
                File cacheDir = getCacheDir();
                File tmp = File.createTempFile("bill_", ".png", cacheDir);
                FileOutputStream fos = new FileOutputStream(tmp);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                String payerPhone = PhoneUtils.toLastTenDigits(getPayerPhone());
                if (payerPhone == null) {
                    payerPhone = "";
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.putExtra("address", payerPhone);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        sellerProfile.getFirmName() + " - Bill No: " + bill.getBillNumber());
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                        "com.lorverex.btprinter.fileprovider", tmp));
                if (bill.getBillToken() != null && bill.isOwned()) {
                    String billDetail = bill.getDetails();
                    InvoiceDocument invoice = new InvoiceDocument(billDetail);
                    String shareMsg = buildShareMessage() + "\n\n\n" + getString(R.string.share_bill_disclaimer);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
                    shareIntent.putExtra("sms_body", shareMsg);
                    
                    JSONArray payers = invoice.getPayerDetails();
                    if (payers != null && payers.length() > 0) {
                        try {
                            JSONObject payerDetails = payers.getJSONObject(0);
                            String email = payerDetails.isNull("email") ? null : payerDetails.getString("email");
                            if (email != null) {
                                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            }
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                } else {
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            getString(R.string.share_bill_disclaimer));
                    shareIntent.putExtra("sms_body",
                            getString(R.string.share_bill_disclaimer));
                }
                startActivity(Intent.createChooser(shareIntent, "Payment Reminder"));
                HashMap<String, String> audit = new HashMap<>();
                audit.put("activity_name",
                        getClass().getSimpleName());
                Analytics.getInstance(this).logEvent("share_png", audit);
                return;
            } catch (Exception e) {
                // fall through to toast
            }
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    private void showPaymentsDialog() {
        if (bill != null) {
            String billPayments = bill.getPayments();
            if (billPayments != null) {
                JSONObject tmpObj = null;
                JSONArray payments = null;
                try {
                    // Payments are normalized through PaymentLedger.toJson before paymentitems is
                    // read. Any JSON failure shows the error toast instead of the list.
                    tmpObj = new JSONObject(billPayments);
                    PaymentLedger ledger = new PaymentLedger(tmpObj);
                    billPayments = ledger.toJson();
                    tmpObj = new JSONObject(billPayments);
                    payments = tmpObj.getJSONArray("paymentitems");
                    for(int i=0; i < payments.length(); i++) {
                        JSONObject payObj = payments.getJSONObject(i);
                        Double paidAmount = payObj.getDouble("amount");
                        String payType = payObj.getString("type");
                        List arrayList = Arrays.asList(getResources().getStringArray(R.array.paymentlog_values));
                        // Negative entries whose type is not in paymentlog_values are removed, and
                        // i-- keeps the index on the element that moves into the freed slot. For
                        // example, [100, -20 unlisted, -30 listed] leaves [100, -30].
                        if (paidAmount < 0 && !arrayList.contains(payType)) {
                            payments.remove(i);
                            i--;
                        }
                    }
                    showPaymentsList(payments);
                } catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.view_or_add_payment_error_prompt), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.view_or_add_payment_error_prompt), Toast.LENGTH_LONG).show();
            }
        }

    }

    private void showPaymentsList(JSONArray payments) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Payments");

        PaymentListAdapter paymentListAdapter = new PaymentListAdapter(this,
                payments);
        builder.setAdapter(paymentListAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent receiptIntent = new Intent(ViewBillActivity.this, ViewPaymentReceiptActivity.class);
                try {
                    // Negative amounts give a return receipt: type 1 for bill type "1" and 2
                    // otherwise. It uses the item table for the entry's returnid (default 1) and
                    // the return date, or the bill date when there is none. Other amounts give a
                    // type 3 payment receipt.
                    JSONObject paymentObj = payments.getJSONObject(which);
                    Double paymentAmount = paymentObj.getDouble("amount");
                    String billDate = AppUtils.toLocalTimestamp(bill.getDate());
                    JSONObject invoiceJson = new JSONObject();
                    invoiceJson.put("tin_prefix", tinPrefix);
                    // The party name falls back from the purchaser's name to its phone. The
                    // underline placeholder stays only when no purchaser block was built, and a
                    // block with neither value gives null.
                    String partyName = "_____________";
                    if (purchaserJson != null) {
                        partyName = purchaserJson.isNull("name") ?
                                null : purchaserJson.getString("name");
                        if (partyName == null) {
                            partyName = purchaserJson.isNull("phone") ? null :
                                    purchaserJson.getString("phone");
                        }
                    }
                    String paymentMessage;
                    int receiptType;
                    if (paymentAmount < 0) {
                        int returnId = paymentObj.isNull("returnid") ? 1 : paymentObj.getInt("returnid");
                        String itemTable = buildItemsTable(returnId);
                        String billCreateDate = AppUtils.toLocalTimestamp(bill.getDate());
                        InvoiceDocument billDocument = new InvoiceDocument(bill.getDetails());
                        String returnDate = billDocument.getReturnDate(returnId);
                        if (returnDate != null) {
                            returnDate = AppUtils.toLocalTimestamp(returnDate);
                        } else {
                            returnDate = billCreateDate;
                        }
                        if ("1".equals(billType)) {
                            receiptType = 1;
                            paymentMessage = getString(R.string.share_return_receipt_msg_pur, AppUtils.formatDateWithPattern(returnDate, "dd-MMM-yyyy"),
                                    bill.getCurrencySymbol(""), amountFormat.format(Math.abs(paymentAmount)),
                                    bill.getBillNumber(), AppUtils.formatDateWithPattern(billCreateDate, "dd-MMM-yyyy"), partyName, itemTable);
                        } else {
                            receiptType = 2;
                            paymentMessage = getString(R.string.share_return_receipt_msg, AppUtils.formatDateWithPattern(returnDate, "dd-MMM-yyyy"),
                                    bill.getCurrencySymbol(""), amountFormat.format(Math.abs(paymentAmount)),
                                    bill.getBillNumber(), AppUtils.formatDateWithPattern(billCreateDate, "dd-MMM-yyyy"), partyName, itemTable);
                        }
                    } else {
                        receiptType = 3;
                        String paymentDate = paymentObj.getString("date");
                        paymentMessage = getString(R.string.share_receipt_msg, bill.getCurrencySymbol(""),
                                amountFormat.format(paymentAmount), AppUtils.formatLocalDateWithPattern(paymentDate, "dd-MMM-yyyy"),
                                partyName, bill.getDescription(), bill.getBillNumber(), (AppUtils.formatDateWithPattern(billDate, "dd-MMM-yyyy")));
                    }
                    receiptIntent.putExtra("payment", paymentObj.toString());
                    receiptIntent.putExtra("invoice", invoiceJson.toString());
                    // sellerJson is set by buildPartyJson, which every loadBillIntoWebView call
                    // runs before the page loads. The logo extra is the bare stored name, because
                    // buildSellerJson restores it.
                    receiptIntent.putExtra("profile", sellerJson.toString());
                    receiptIntent.putExtra("logo", billLogo.getLogoUri());
                    receiptIntent.putExtra("receipttype", receiptType);
                    receiptIntent.putExtra("message", paymentMessage);
                    startActivity(receiptIntent);
                } catch (JSONException e) {
                    //ignore
                }

            }
        });

        builder.show();
    }

    private void confirmMarkUnpaid() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Reached from the unpaid button in the paid group, which updateButtonVisibility shows
        // only for partially paid owned bills.
        String msgText = getString(R.string.mark_unpaid_confirmation);
        String titleText = getString(R.string.mark_unpaid_title);
        builder.setMessage(msgText);
        builder.setTitle(titleText);

        builder.setPositiveButton("Mark Unpaid", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Marking unpaid sets status "1" and queues an update sync. The
                // upload starts only when a network is up.
                billDatabase.updateStatus(billId, "1");
                billDatabase.addSyncTask(billId, getString(R.string.sync_action_update));
                // start sync service
                if (isNetworkConnected()) {
                    Intent syncIntent = new Intent(ViewBillActivity.this,
                            SyncDataService.class);
                    syncIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.enqueue(ViewBillActivity.this, syncIntent);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showPaymentOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.layout_paymentoptions, null);
        builder.setView(layout);
        TextView goodsReturn = layout.findViewById(R.id.text_goodsreturn);
        TextView editAction = layout.findViewById(R.id.text_edit);
        // The options dialog is dismissed right after either choice. A password fragment, when the
        // PIN preference is on, is shown on its own: code 4 for goods return and code 2 for edit.
        final AlertDialog dialog = builder.show();
        goodsReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (preferences.getBoolean(getString(R.string.preference_showpinoptionsettings),
                        false)) {
                    showAuthDialog(4);
                } else {
                    openGoodsReturn();
                }
                dialog.dismiss();
            }
        });
        editAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (preferences.getBoolean(getString(R.string.preference_showpinoptionsettings),
                        false)) {
                    showAuthDialog(2);
                } else {
                    openEditBill();
                }
                dialog.dismiss();
            }
        });
    }

    private void updateRefreshVisibility() {
        // Toggles the print group by region: it is visible only when AppUtils reports the India
        // region.
        if (AppUtils.isIndiaRegion(this)) {
            printActionsLayout.setVisibility(View.VISIBLE);
        } else {
            printActionsLayout.setVisibility(View.GONE);
        }
    }

    private void showMoreActionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.layout_moreactionsoptions, null);
        builder.setView(layout);
        // Preview reloads the page. The other seven entries send doctype 1 to 7 in listed order:
        // PDF, CSV, Excel, share as PDF, hide items, share items, and share items as image.
        TextView previewBill = layout.findViewById(R.id.text_preview_bill);
        TextView exportPdf = layout.findViewById(R.id.text_export_pdf);
        TextView exportCsv = layout.findViewById(R.id.text_export_csv);
        TextView exportExcel = layout.findViewById(R.id.text_export_excel);
        TextView shareAsPdf = layout.findViewById(R.id.text_share_as_pdf);
        TextView hideItems = layout.findViewById(R.id.text_hide_items);
        TextView shareItems = layout.findViewById(R.id.text_share_items);
        TextView shareItemsImage = layout.findViewById(R.id.text_share_items_as_image);
        final AlertDialog dialog = builder.create();
        previewBill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadBillIntoWebView();
                dialog.dismiss();
            }
        });
        exportPdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDocType(1);
                dialog.dismiss();
            }
        });
        exportCsv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDocType(2);
                dialog.dismiss();
            }
        });
        exportExcel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDocType(3);
                dialog.dismiss();
            }
        });
        shareAsPdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDocType(4);
                dialog.dismiss();
            }
        });
        hideItems.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDocType(5);
                dialog.dismiss();
            }
        });
        shareItems.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDocType(6);
                dialog.dismiss();
            }
        });
        shareItemsImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDocType(7);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate and releases the printer helper.
        super.onDestroy();
        billDatabase.removeListener(this);
        reminderDatabase.unregisterClient(this);
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        printerManager.release();
    }

    @Override
    protected void onResume() {
        // This also runs on first start, so the first page load happens here and not in onCreate.
        // Every return to this screen rebuilds the page and starts a new payment-URL task.
        super.onResume();
        // The payment link task calls onPaymentUrlReady when done, which reloads the page a second
        // time after the load started here.
        PaymentUrlTask logoLoader = new PaymentUrlTask(this, this);
        logoLoader.execute(billId);
        loadBillIntoWebView();

        HashMap<String, String> audit = new HashMap<>();
        audit.put("activity_name",
                getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", audit);
    }

    private String escapeForJs(String txt){
        // Doubles each backslash and passes null through, so C:\dir becomes C:\\dir. Each caller
        // escapes single quotes separately, after this step.
        return (txt != null) ? txt.replaceAll("\\\\","\\\\\\\\"):null;
    }

    private boolean isPartiallyPaid() {
        boolean result = false;
        // Only status "3" can count. No stored payments counts as partial, while an unparseable
        // ledger or a total at or above the bill amount does not.
        if ("3".equals(bill.getStatus())) {
            String billPayments = bill.getPayments();
            if (billPayments != null) {
                PaymentLedger paymentLedger = null;
                try {
                    JSONObject jsonPayments = new JSONObject(billPayments);
                    paymentLedger = new PaymentLedger(jsonPayments);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
                if (paymentLedger == null || !(paymentLedger.getTotal() < bill.getAmountValue())) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /** Stores the payment ledger on the bill, marks the bill paid once fully settled and queues a sync. */
    private void saveBillPayment(PaymentLedger ledger) {
        BillRepository repository = BillRepository.getInstance(this);
        String paymentDate = ledger.getFormattedLastDate();
        // The in-memory bill takes the ledger first so isPaymentsOversized can check it. An
        // oversized ledger is neither written to the repository nor synced, and the user sees the
        // locked message.
        bill.setPayments(ledger.toJson());
        if (!bill.isPaymentsOversized()) {
            repository.updatePayments(billId, ledger.toJson());
            double totalPaid = ledger.getTotal();
            double billAmount = bill.getAmountValue();
            try {
                // Compare the amounts rounded to the displayed precision.
                billAmount = amountFormat.parse(amountFormat.format(billAmount)).doubleValue();
                totalPaid = amountFormat.parse(amountFormat.format(totalPaid)).doubleValue();
            } catch (ParseException e) {
                // keep the unrounded amounts
            }
            if (Double.compare(totalPaid, billAmount) >= 0) {
                // A full payment sets status "3" and the paid date from the ledger's last payment
                // date converted to GMT. Partial payments only update the stored payments.
                repository.updateStatus(billId, "3");
                repository.setPaidDate(billId, AppUtils.toGmtTimestamp(paymentDate));
            }
            // An update sync task is queued even when the network is down. The upload service
            // starts here only when a network is connected.
            repository.addSyncTask(billId, getString(R.string.sync_action_update));
            // start sync service
            if (isNetworkConnected()) {
                Intent syncIntent = new Intent(this, SyncDataService.class);
                syncIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                SyncDataService.enqueue(this, syncIntent);
            }
        } else {
            Toast.makeText(this, getString(R.string.bill_locked_message), Toast.LENGTH_LONG).show();
        }
    }
}
