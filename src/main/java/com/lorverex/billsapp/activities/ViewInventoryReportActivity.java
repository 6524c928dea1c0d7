/*
 * Shows an inventory report in a WebView and lets the user print or share it. The report is JSON
 * built from stored items, stock movements, bills and the current profile. onCreate reads the date
 * range and report type from the intent extras, configures the WebView and buttons, and starts
 * loading only for type 2. Loading builds the JSON on a background thread while the report page
 * loads; when the page finishes, a posted task waits on the activity monitor until the data is
 * ready, then hands it to the page's setReportData function. Sharing captures the rendered page
 * into a bitmap and sends it as a PNG or, with the PDF preference on, as a multi-page PDF through
 * a FileProvider URI.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import pdf.PdfDocument;
import pdf.PdfImage;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import pdfwriter.PdfWriter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import base.BaseActivity;

import analytics.Analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.Invoice;
import app.model.LineItem2;
import app.model.ProfileDetails;
import app.model.StockBalance;

import app.storage.BillRepository;
import app.storage.InventoryManager;
import app.storage.ItemStore;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;

public class ViewInventoryReportActivity extends BaseActivity {

    /**
     * Callers must put the extras under these exact key strings, since onCreate reads them back
     * through the same constants.
     */
    public static String TYPE_KEY = "type";
    public static String FROM_DATE_KEY = "from_date";
    public static String TO_DATE_KEY = "from_to";

    private ProgressDialog progressDialog;
    private WebView webView;
    private PreferenceStore prefs;
    private String fromDate = null;
    private String toDate = null;
    /**
     * Set true before the worker starts and cleared by the worker under the activity monitor, so
     * the page-finished task can tell whether it still has to wait.
     */
    private boolean dataLoading = false;
    /**
     * Holds the report JSON already escaped and wrapped in single quotes, ready to drop into a
     * javascript: URL; written by the worker thread and read on the UI thread only after the wait.
     */
    private String reportJson = null;
    /**
     * Stays 0 when the intent has no extras and becomes -1 when the extras lack the key; only the
     * value 2 triggers loading.
     */
    private int reportType;

    /**
     * Renders the whole captured page into a bitmap, writes it as a PNG in the cache directory and
     * offers it through a chooser. The URI comes from the FileProvider authority so receiving apps
     * can read a file in private cache. Any I/O failure is rethrown as a RuntimeException, while a
     * null bitmap only shows a toast.
     */
    private void shareReportAsImage() {
        final Picture reportPicture = webView.capturePicture();
        Bitmap reportBmp = AppUtils.createPageBitmap(reportPicture);
        if (reportBmp != null) {
            Canvas canvas = new Canvas(reportBmp);
            // Drawing the WebView onto this canvas fills the page-sized bitmap with the current
            // rendering.
            webView.draw(canvas);
            try {
                File cacheDir = getCacheDir();
                File file = File.createTempFile("bill_", ".png", cacheDir);
                FileOutputStream out = new FileOutputStream(file);
                reportBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_SUBJECT, "Ledgerly: Inventory Report");
                Uri uri = FileProvider.getUriForFile(
                        this, "com.lorverex.btprinter.fileprovider", file);

                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_download_msg));
                startActivity(Intent.createChooser(share, "Share Inventory Report"));
                HashMap<String, Object> attribs = new HashMap<String, Object>();
                attribs.put("activity_name", this.getClass().getSimpleName());
                Analytics.getInstance(this).logEvent("share_png", attribs);
            } catch (Exception ex) {
                throw new RuntimeException("Error generating file", ex);
            }
        } else {
            Toast.makeText(this, "Unable to generate bitmap", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cuts the page bitmap into page-shaped strips, saves each as a temporary PNG and adds it as
     * one scaled image per PDF page, then shares the PDF. A successful share returns early so no
     * toast appears. On any exception both streams are closed and the toast shows errMsg.
     */
    private void shareReportAsPdf() {
        final Picture reportPicture = webView.capturePicture();
        Bitmap reportBmp = AppUtils.createPageBitmap(reportPicture);
        String errMsg;
        if (reportBmp != null) {
            Canvas canvas = new Canvas(reportBmp);
            webView.draw(canvas);
            errMsg = "Unable to share this expense";
            FileOutputStream fos = null;
            FileOutputStream fout = null;
            try {
                File cacheDir = getCacheDir();
                PdfDocument document = new PdfDocument();
                File file = File.createTempFile("report", ".pdf", cacheDir);
                fos = new FileOutputStream(file);
                // The writer is bound to the output stream before open, so everything added
                // afterwards is written to the file.
                PdfWriter.writeDocument(document, fos);

                document.open();

                // Setting initial values
                int width = reportPicture.getWidth();
                int height = reportPicture.getHeight();
                // Each strip is 1.34 times the page width tall; a 1000-pixel-wide page gives
                // 1340-pixel strips.
                int chunkHeight = (int) (width * 1.34);
                // Ceiling division in integers: height 3000 with strips of 1340 gives (2999 /
                // 1340) + 1 = 3 strips, and height 1340 gives exactly 1.
                int chunks = ((height - 1) / chunkHeight) + 1;
                int offset = 0;
                for (int i = 0; i < chunks; i++) {
                    // Height of current chunk
                    int realheight = (height < chunkHeight) ? height : chunkHeight;
                    // Creating bitmap for the current chunk
                    Bitmap bmp = Bitmap.createBitmap(reportBmp, 0, offset, width, realheight);
                    // Offset moves down one strip and height keeps only what remains, so the last
                    // strip is just the leftover: 3000 pixels split as 1340, 1340, then 320.
                    offset += chunkHeight;
                    height -= chunkHeight;
                    // Saving the PNG of the current chunk to a temporary file
                    File imgfile = File.createTempFile("report_", ".png", cacheDir);
                    fout = new FileOutputStream(imgfile);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.close();

                    // Adding PNG image to the current PDF document page
                    PdfImage image = PdfImage.fromPath(imgfile.getAbsolutePath());
                    // Scales the picture width to the printable width between the margins so every
                    // strip fills the page width; for example, 523 points printable over a
                    // 1000-pixel picture gives 52.3 percent.
                    float percent = (document.getPageSize().getWidth() - document.getMarginLeft() -
                            document.getMarginRight() - 0) / reportPicture.getWidth();
                    image.setScalePercent(percent * 100);
                    image.setAlignment(5);
                    document.addImage(image);

                    // Finishing current page
                    if(i != chunks - 1)document.newPage();
                }
                // Closing finishes the PDF so the shared file is complete before the intent is
                // sent.
                document.close();

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/pdf");
                share.putExtra(Intent.EXTRA_SUBJECT, "Ledgerly Inventory Report");
                Uri uri = FileProvider.getUriForFile(
                        this, "com.lorverex.btprinter.fileprovider", file
                );
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_download_msg));
                startActivity(Intent.createChooser(share, "Share Bill"));
                return;
            } catch (Exception ex) {
                closeQuietly(fout);
                closeQuietly(fos);
            }
        } else {
            errMsg = "Unable to generate bitmap";
        }
        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes a possibly null stream and swallows close errors, so cleanup inside a catch block
     * cannot throw again.
     */
    private void closeQuietly(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Hands the WebView's own print adapter to the system print service with A4 preselected; the
     * service handles layout and output, so no bitmap is captured here.
     */
    private void printWebView(WebView webView) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " Document";
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        printManager.print(jobName, printAdapter, builder.build());
    }

    /**
     * Doubles every backslash so the JSON text survives inside a quoted JavaScript string literal.
     * Because of regex and Java escaping, the pattern matches one backslash and the replacement
     * emits two. Null passes through unchanged.
     */
    private String escapeBackslashes(String data) {
        if (data != null) {
            return data.replaceAll("\\\\", "\\\\\\\\");
        }
        return null;
    }

    /**
     * Builds the data and loads the page in parallel. The worker stores reportJson, then notifies
     * and clears dataLoading under the activity monitor. The page-finished task waits on the same
     * monitor only while dataLoading is true, so it never reads reportJson before it is set. The
     * check and the wait run under one lock, so a notify cannot slip in between them. The wait
     * blocks the UI thread until the build finishes.
     */
    private void loadReportData() {
        progressDialog.show();
        dataLoading = true;
        new Thread() {
            @Override
            public void run() {
                // Backslashes are doubled before single quotes are escaped; the other order would
                // double the backslashes added for the quotes. A name It's ends up as It\'s inside
                // the surrounding quotes.
                reportJson = "'" + escapeBackslashes(buildReportJson().toString()).replaceAll("'", "\\\\'") + "'";
                synchronized (ViewInventoryReportActivity.this) {
                    ViewInventoryReportActivity.this.notify();
                    dataLoading = false;
                }
            }
        }.start();
        // The client is set before the report URL is loaded, so onPageFinished for that load
        // reaches this callback.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ViewInventoryReportActivity.this) {
                            if (dataLoading) {
                                try {
                                    ViewInventoryReportActivity.this.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Passes the quoted JSON literal as the argument of the page's
                        // setReportData function.
                        final String js = "javascript:setReportData(" + reportJson + ")";
                        webView.loadUrl(js);
                        // Dismisses only while the dialog shows and the activity is not finishing,
                        // so the dialog's window is not touched after it goes away.
                        if (!ViewInventoryReportActivity.this.isFinishing() && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
        webView.loadUrl(getString(R.string.url_inventory_report));
    }

    /**
     * Assembles an object with products, profile and optional from and to. Each active non-service
     * item contributes its history in the date range plus its stock summary. JSON put failures are
     * swallowed, so a field can be missing without the whole report failing.
     */
    private JSONObject buildReportJson() {
        JSONObject reportJson = new JSONObject();
        JSONArray products = new JSONArray();
        JSONObject profile = new JSONObject();
        Date from = null, to = null;
        // Parsed dates feed only the stock summary and the header range; the history lookup below
        // receives the raw strings.
        if (fromDate != null) {
            from = AppUtils.parseDate(fromDate);
        }
        if (toDate != null) {
            to = AppUtils.parseDate(toDate);
        }
        InventoryManager inventoryManager = InventoryManager.getInstance(this);
        ItemStore itemStore = ItemStore.getInstance(this);
        BillRepository billRepository = BillRepository.getInstance(this);
        // The profile is found by the name stored in preferences; if no profile comes back, the
        // profile object stays empty.
        String currentProfileName = prefs.getString(getString(R.string.current_profile), null);
        ProfileDetails details = ProfileStore.getInstance(this).getProfile(currentProfileName);

        ArrayList<LineItem2> productList = itemStore.getActiveItems();
        for (LineItem2 prd : productList) {
            // Service items are skipped, so they never appear in products.
            if (prd.isService()) {
                continue;
            }
            JSONArray history = new JSONArray();
            String productId = prd.getToken();
            String code = prd.getItemCode();
            String description = prd.getName();
            String hsn = prd.getHsn();
            String details1 = prd.getDescription();
            ArrayList<Invoice> list = inventoryManager.getItemsByProductAndDate(productId, fromDate, toDate);
            for (Invoice u : list) {
                JSONObject json = new JSONObject();
                String billToken = u.getBillToken();
                String txnDetails = u.getDescription();
                String date = u.getInventoryDate();
                String batchNumber = u.getBatchNumber();
                String expDate = u.getExpiry();
                // Entries without an inventory date are left out of the history.
                if (date == null)
                    continue;
                // The sign of the quantity gives the direction: positive is Purchase, negative is
                // Sell, and zero leaves type empty. Quantity and value use the absolute quantity.
                // Example: quantity -4 and computeTotal 2.5 give Sell, qty 4 and value 10.
                double quantity = u.getQuantity();
                double value = u.computeTotal() * Math.abs(quantity);
                String type = "";
                if (quantity > 0) {
                    type = "Purchase";
                } else if (quantity < 0) {
                    type = "Sell";
                }
                String invoiceNo = "";
                // The invoice number stays empty when the entry has no bill token or no bill is
                // found for it.
                if (billToken != null) {
                    Bill invoice = billRepository.getBill(u.getBillToken(), false);
                    if (invoice != null) {
                        invoiceNo = invoice.getBillNumber();
                    }
                }
                try {
                    json.put("date", AppUtils.formatDateWithPattern(date, "dd-MMM-yyyy"));
                    json.put("type", type);
                    json.put("desc", txnDetails);
                    // A missing batch or expiry is shown as a dash.
                    json.put("batch", (batchNumber != null) ? batchNumber : "-");
                    json.put("expiry", (expDate != null) ? AppUtils.formatRelativeDate(expDate) : "-");
                    json.put("invoice", invoiceNo);
                    json.put("qty", Math.abs(quantity));
                    json.put("value", value);
                } catch (JSONException e1) {
                }
                history.put(json);
            }

            // The summary uses the parsed dates, and a missing bound is passed as null. Each total
            // below starts at zero and gets a single summary value, so it equals that field of
            // this item's summary.
            StockBalance summary = inventoryManager.computeStockSummary(productId, from, to);
            double totObqty = 0;
            double totObvalue = 0;
            double totSaleqty = 0;
            double totSalevalue = 0;
            double totPurchaseqty = 0;
            double totPurchasevalue = 0;
            double totAvailableqty = 0;
            double totAvailablevalue = 0;
            double totProfit = 0;
            totObqty = totObqty + summary.getOpeningQty();
            totObvalue = totObvalue + summary.getOpeningValue();
            totSaleqty = totSaleqty + summary.getSaleQty();
            totSalevalue = totSalevalue + summary.getSaleValue();
            totPurchaseqty = totPurchaseqty + summary.getPurchaseQty();
            totPurchasevalue = totPurchasevalue + summary.getPurchaseValue();
            totAvailableqty = totAvailableqty + summary.getAvailableQty();
            totAvailablevalue = totAvailablevalue + summary.getAvailableValue();
            totProfit = totProfit + summary.getProfit();
            JSONObject object = new JSONObject();
            try {
                object.put("code", code);

                object.put("name", description);
                object.put("desc", details1);
                object.put("hsn", hsn);
                object.put("history", history);
                object.put("obqty", totObqty);
                object.put("obvalue", totObvalue);
                object.put("purchaseqty", totPurchaseqty);
                object.put("purchasevalue", totPurchasevalue);
                object.put("saleqty", totSaleqty);
                object.put("salevalue", totSalevalue);
                object.put("availableqty", totAvailableqty);
                object.put("availablevalue", totAvailablevalue);
                object.put("profit", totProfit);
            } catch (JSONException e) {
            }
            products.put(object);
        }
        // Profile fields are filled only when a profile was found.
        if (details != null) {
            try {
                profile.put("firmname", details.getFirmName());
                profile.put("address1", details.getAddress1());
                profile.put("address2", details.getAddress2());
                profile.put("city", details.getCity());
                profile.put("state", details.getState());
                profile.put("pincode", details.getPincode());
                profile.put("tin", details.getTin());
                profile.put("state_code", details.getStateCode());
                profile.put("email", details.getEmail());
                profile.put("phone2", details.getPhone2());
                profile.put("header", details.getHeader());
                profile.put("footer", details.getFooter());
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
        try {
            reportJson.put("products", products);
            reportJson.put("profile", profile);
            // The range keys are added only for dates that were supplied.
            if (from != null) reportJson.put("from", AppUtils.formatDate(from, "dd-MMM-yyyy"));
            if (to != null) reportJson.put("to", AppUtils.formatDate(to, "dd-MMM-yyyy"));
        } catch (JSONException e) {
        }
        return reportJson;
    }

    /**
     * Reads the date range and report type and prepares a spinner the user cannot cancel. It turns
     * on JavaScript, DOM storage, zoom and file access in the WebView, which the report page
     * relies on, and wires the print and share buttons.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_view);

        // Without extras both dates stay null and reportType stays 0.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            this.fromDate = bundle.getString(FROM_DATE_KEY, null);
            this.toDate = bundle.getString(TO_DATE_KEY, null);
            this.reportType = bundle.getInt(TYPE_KEY, -1);
        }

        prefs = PreferenceStore.getInstance(this);
        FloatingActionButton btnReportPrint = (FloatingActionButton) findViewById(R.id.report_print);
        FloatingActionButton btnReportShare = (FloatingActionButton) findViewById(R.id.report_share);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.retriving_bill));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        webView = findViewById(R.id.bill_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);

        if (AppUtils.debugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        btnReportPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, Object> attribs = new HashMap<String, Object>();
                attribs.put("activity_name", ViewInventoryReportActivity.this.getClass().getSimpleName());
                Analytics.getInstance(ViewInventoryReportActivity.this).logEvent("print", attribs);
                // With the pdf_enable preference on, the print button shares a PDF instead of
                // opening the system print dialog.
                if (prefs.getBoolean(getString(R.string.pdf_enable), false)) {
                    shareReportAsPdf();
                } else {
                    printWebView(webView);
                }
            }
        });
        btnReportShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReportAsImage();
            }
        });
        // Only report type 2 loads data; for any other type the WebView stays empty and the
        // spinner is never shown.
        if (this.reportType == 2) {
            loadReportData();
        }

    }
}
