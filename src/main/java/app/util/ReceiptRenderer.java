/*
 * Turns a stored bill into two renderings: a fixed-width plain-text receipt, and an HTML invoice
 * page in an off-screen WebView that can be captured as a bitmap. The constructor merges the
 * receipt template's custom items into the bill's format JSON, parses seller and document data,
 * reads decimal preferences and starts the WebView, first waiting for a PaymentUrlTask result when
 * a QR code is wanted. When the page finishes loading, bill, party, item, payment and header JSON
 * are pushed into page JavaScript functions, and captureBitmap, which blocks on this object's
 * monitor until then, snapshots the page. buildReceiptText runs section builders in a fixed order
 * because they share lineWidth, one NumberFormat, display flags and a running discount total.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.model.AmountAccumulator;
import app.model.Bill;
import app.model.InvoiceDocument;
import app.model.InvoiceFormat;
import app.model.InvoiceTemplate;
import app.model.InvoiceTemplate2;
import app.model.LineItem;
import app.model.PaymentLedger;
import app.model.ProfileRecord;

import app.storage.FormatInfo;
import app.storage.PreferenceStore;

/**
 * Implements the payment URL callback so that, on the QR path, onPaymentUrlReady can store the QR
 * image and URL and then start the page load that initWebView put off.
 */
public class ReceiptRenderer implements PaymentUrlTask.PaymentUrlCallback {

    private Context context;
    /**
     * Parsed once from the bill details in parseBillInfo; the text builders read items, taxes,
     * discounts, charges and narration from it, and they skip their sections while it is null,
     * which happens when the bill is null.
     */
    private InvoiceDocument receiptData;
    private Bill bill;
    private PreferenceStore preferences;
    /**
     * Both precisions come from preferences stored as strings with a default of "2";
     * Integer.parseInt throws NumberFormatException on a non-numeric value, which aborts
     * construction.
     */
    private int amountDecimals;
    private int quantityDecimals;
    private String billTitle;
    /**
     * These flags keep the defaults shown here until buildBillHeader replaces them from the bill's
     * template, so the column layout of the item table is only right after buildBillHeader has
     * run.
     */
    private Boolean showQty=true;
    private Boolean showRate=true;
    private Boolean showItemTotals=false;
    private Boolean showAmountInWords=false;
    private Boolean showDiscountLine=false;
    private Boolean showPaymentHistory=false;
    private int pageSize=10;
    private WebView webView=null;
    /**
     * Both are parsed from the same profile JSON: sellerInfo in parseBillInfo for the text receipt
     * and sellerDetails in initWebView for the web page. Each stays null if its own parse fails.
     */
    private ProfileRecord sellerInfo,sellerDetails=null;
    /**
     * Holds the parsed format detail of the bill (logo file name, signature URI, custom template
     * items), not buyer data, despite its name.
     */
    private InvoiceFormat purchaserInfo=null;
    /**
     * Guarded by this object's monitor: onPageFinished sets it and calls notifyAll inside
     * synchronized(this), and captureBitmap reads it under the same lock before deciding to wait.
     */
    private boolean pageLoaded=false;
    /**
     * When set, this text is placed directly before a tax id, with no space added, in place of the
     * localized label; parseBillInfo sets it and buildHeaderJson sets it again from the same
     * layout data.
     */
    private String tinPrefix;
    /**
     * Incremented by buildItemsTable and buildDiscountSection, reset to zero at the start of
     * buildReceiptText, and read by buildDiscountLine, so buildDiscountLine must run after both
     * producers.
     */
    private double totalDiscount=0.0;
    /**
     * Replaced by buildTotalLine with the document's currency symbol, which may be null;
     * buildAmountInWordsLine and buildDiscountLine read it afterwards.
     */
    private String currencyLabel= "";
    /**
     * Both hold complete single-quoted JavaScript string literals, already escaped, ready to be
     * spliced into a javascript: URL; they are set only in onPaymentUrlReady and stay null
     * otherwise.
     */
    private String upiPaymentUrl=null;
    private String signatureDataUri =null;
    private ReadyListener readyListener=null;

    /**
     * Static, so each constructor call changes the width used by every instance; it is the
     * character count every formatter pads or truncates each line to, 32 until a constructor runs.
     */
    private static int lineWidth=32;
    /**
     * Locale.US fixes "." as the decimal mark and "," as grouping, so both formatted output and
     * numberFormat.parse of stored values follow that form. Its fraction digits are switched
     * between quantity and amount precision by several builders, which must restore amountDecimals
     * before returning.
     */
    private NumberFormat numberFormat=NumberFormat.getInstance(Locale.US);

    /**
     * Default date pattern; buildBillHeader replaces it with the format detail's pattern, and the
     * return rows and payment history use whatever value it holds when they run.
     */
    private String dateFormat="dd MMM yyyy";
    /**
     * When true, buildReceiptText leaves out the wrapped seller name; buildPreviewText sets it
     * only around its own call.
     */
    private boolean hideHeader;

    /**
     * Steps run in a fixed order: loadLayoutTemplate rewrites the bill's format detail before
     * anything parses it, parseBillInfo fills seller and document data, preferences and
     * numberFormat are set up, and initWebView comes last because loadTemplate may run straight
     * away and reads preferences.
     */
    public ReceiptRenderer(Bill bill,int receiptSize,Context context) {
        this.context = context;
        this.bill = bill;
        loadLayoutTemplate();
        parseBillInfo();
        lineWidth=receiptSize;
        preferences = PreferenceStore.getInstance(this.context);

        String quantityPref=preferences.getString(context.getString(R.string.pref_quantity_decimals),"2");
        quantityDecimals=Integer.parseInt(quantityPref);
        String amountPref=preferences.getString(context.getString(R.string.pref_amount_decimals),"2");
        amountDecimals=Integer.parseInt(amountPref);

        // Equal minimum and maximum fraction digits force every amount to exactly amountDecimals
        // places, rounding half up; with 2 decimals, 1234.5 formats as "1,234.50".
        numberFormat.setMaximumFractionDigits(amountDecimals);
        numberFormat.setMinimumFractionDigits(amountDecimals);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        initWebView();
    }

    /**
     * Builds the centred seller address lines from sellerInfo: two address lines, a joined
     * city/state/pincode line, then phone, email and tax id, each line passing through wrapText.
     * It returns null instead of an empty string so buildReceiptText can skip the block and its
     * trailing blank line.
     */
    private String buildAddressBlock() {
        if (sellerInfo == null) {
            return null;
        }

        String addr1 = sellerInfo.getAddress1();
        String addr2 = sellerInfo.getAddress2();
        String city = sellerInfo.getCity();
        String state = sellerInfo.getState();
        String pincode = sellerInfo.getPincode();
        String phone = sellerInfo.getPhone2();
        String email = sellerInfo.getEmail();
        String tin = sellerInfo.getTin();
        String block = "";

        if (addr1 != null && !addr1.isEmpty()) {
            block += wrapText(addr1);
        }
        if (addr2 != null && !addr2.isEmpty()) {
            block += wrapText(addr2);
        }

        // Only non-null parts are joined with ", "; for example city "Pune", state null and
        // pincode "411001" give the single line "Pune, 411001", and all three null add no line.
        if (city != null) {
            if (state != null) {
                if (pincode != null) {
                    block += wrapText(city + ", " + state + ", " + pincode);
                } else {
                    block += wrapText(city + ", " + state);
                }
            } else if (pincode != null) {
                block += wrapText(city + ", " + pincode);
            } else {
                block += wrapText(city);
            }
        } else if (state != null) {
            if (pincode != null) {
                block += wrapText(state + ", " + pincode);
            } else {
                block += wrapText(state);
            }
        } else if (pincode != null) {
            block += wrapText(pincode);
        }

        if (phone != null && !phone.isEmpty()) {
            block += wrapText(context.getString(R.string.phone_label) + " " + phone);
        }
        if (email != null && !email.isEmpty()) {
            block += wrapText(context.getString(R.string.email_label) + " " + email);
        }
        // With a prefix the id is printed as prefix + id; otherwise the localized tax label, a
        // space and the id are used.
        if (tin != null && !tin.isEmpty()) {
            if (tinPrefix != null) {
                block += wrapText(tinPrefix + tin);
            } else {
                block += wrapText(context.getString(R.string.tin_label) + " " + tin);
            }
        }

        return block.isEmpty() ? null : block;
    }

    /**
     * Builds the tax summary table from the document's tax map of tax name to rate to accumulated
     * amounts. It returns null when the document is missing, when the template's tax summary
     * switch (showItemTotals, set by buildBillHeader) is off, or when the map is empty.
     */
    private String buildTaxSummary() {
        String summary = "";
        boolean isIndia = AppUtils.isIndiaRegion(context);

        if (receiptData == null || !showItemTotals) {
            return null;
        }

        HashMap<String, HashMap<Double, AmountAccumulator>> taxMap = receiptData.getTaxSummaries();
        if (taxMap.size() > 0) {
            summary += wrapText(context.getString(R.string.pref_footer_tax_summary));
            summary += repeatChar('-', lineWidth);

            // The India region uses a five-column layout that includes the tax name; other regions
            // drop the name and use four columns starting at the rate.
            if (isIndia) {
                summary += formatFiveColumns(context.getString(R.string.pref_footer_tax_name),
                        context.getString(R.string.pref_footer_tax_rate),
                        context.getString(R.string.pref_footer_tax_amount),
                        context.getString(R.string.field_name_tax),
                        context.getString(R.string.tax_label_uppercase));
            } else {
                summary += formatFourColumns(context.getString(R.string.pref_footer_tax_rate),
                        context.getString(R.string.pref_footer_tax_amount),
                        context.getString(R.string.field_name_tax),
                        context.getString(R.string.tax_label_uppercase));
            }
            summary += repeatChar('-', lineWidth);

            // HashMap iteration order is unspecified, so the order of tax names, rates and amount
            // types in the printed table is not fixed between runs.
            for (String taxName : taxMap.keySet()) {
                HashMap<Double, AmountAccumulator> taxRates = taxMap.get(taxName);
                if (taxRates == null) {
                    continue;
                }

                for (Double taxRate : taxRates.keySet()) {
                    // Concatenating a Double uses its toString form, so a rate of 18.0 is labelled
                    // "18.0%" rather than "18%".
                    String taxRateLabel = taxRate + "%";
                    AmountAccumulator tax = taxRates.get(taxRate);
                    if (tax == null) {
                        continue;
                    }

                    String taxableAmount = numberFormat.format(tax.getTotal());
                    HashMap<String, Double> amountMap = tax.getAmountsByKey();
                    // Only the first amount type under a given rate repeats the name, rate and
                    // taxable amount; later types under that rate print blank cells in those
                    // columns, so the rows read as one group.
                    boolean firstRow = true;

                    for (String amountType : amountMap.keySet()) {
                        String taxAmount = numberFormat.format(amountMap.get(amountType));

                        if (firstRow) {
                            if (isIndia) {
                                summary += formatFiveColumns(taxName, taxRateLabel, taxableAmount, amountType, taxAmount);
                            } else {
                                summary += formatFourColumns(taxRateLabel, taxableAmount, amountType, taxAmount);
                            }
                            firstRow = false;
                        } else if (isIndia) {
                            summary += formatFiveColumns("", "", "", amountType, taxAmount);
                        } else {
                            summary += formatFourColumns("", "", amountType, taxAmount);
                        }
                    }
                }
            }
        }

        return summary.isEmpty() ? null : summary;
    }

    /**
     * Produces the "total" line from the bill amount, prefixed with the currency symbol and a
     * space when one exists, for example "$ 1,250.00". As a side effect it sets currencyLabel,
     * which the amount-in-words and savings lines read later.
     */
    private String buildTotalLine() {
        String totalBlock = "";

        if (bill != null) {
            if (this.receiptData != null) {
                currencyLabel = this.receiptData.getCurrencySymbol();
            }

            String total;
            if (currencyLabel != null) {
                total = currencyLabel + " " + numberFormat.format(bill.getAmountValue());
            } else {
                total = numberFormat.format(bill.getAmountValue());
            }

            // An even split: with lineWidth 32 the label gets a left-aligned 16-character column
            // and the amount a right-aligned 16-character column.
            totalBlock = formatTwoColumns(context.getString(R.string.total_label_report), total, 0.5, 0.5);
        }

        return totalBlock.isEmpty() ? null : totalBlock;
    }

    /**
     * Returns the bill amount spelled out in words, right-aligned, with the currency label in
     * front when set; it is null when there is no bill or the template does not ask for it.
     */
    private String buildAmountInWordsLine() {
        if (bill == null || !showAmountInWords) {
            return null;
        }

        // Grouping is turned off only for this one call so the converter receives "1250.00" rather
        // than "1,250.00", then turned back on so later amounts keep their separators.
        numberFormat.setGroupingUsed(false);
        String billAmountStr = numberFormat.format(bill.getAmountValue());
        numberFormat.setGroupingUsed(true);

        String amountInWords;
        if (currencyLabel != null) {
            amountInWords = currencyLabel + " " + FrameMetadata.amountToWords(billAmountStr);
        } else {
            amountInWords = FrameMetadata.amountToWords(billAmountStr);
        }

        return wrapRight(amountInWords);
    }

    /**
     * Sums the recorded payments through PaymentLedger.getTotal; it returns 0 when there is no
     * bill, no payment JSON, or the JSON cannot be parsed.
     */
    private double getAdvanceAmount() {
        if (bill == null) {
            return 0;
        }

        String paymentData = bill.getPayments();
        if (paymentData == null) {
            return 0;
        }

        try {
            PaymentLedger payLedger = new PaymentLedger(new JSONObject(paymentData));
            return payLedger.getTotal();
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Builds the boxed "you saved" line from totalDiscount when the template enables it; it
     * returns null when the switch is off or nothing was discounted, so it relies on the discount
     * builders having run first.
     */
    private String buildDiscountLine() {
        if (!showDiscountLine || totalDiscount <= 0) {
            return null;
        }

        String line = repeatChar('-', lineWidth);
        // An empty string stands in for a null currency label so the localized format string never
        // receives null.
        line += wrapText(context.getString(R.string.save_label, currencyLabel == null ? "" : currencyLabel, numberFormat.format(totalDiscount)));
        line += repeatChar('-', lineWidth);

        return line;
    }

    /**
     * Creates the off-screen WebView and either loads the page right away or first fetches payment
     * QR data. Seller details and the format record are parsed here for the web JSON; if that JSON
     * fails to parse, the fields keep their previous values.
     */
    private void initWebView() {
        this.pageLoaded = false;
        // This static switch must be on before a WebView is created so the whole page, not only
        // the visible part, can later be drawn into the capture bitmap.
        WebView.enableSlowWholeDocumentDraw();
        String profileDetails = bill.getProfileDetail();
        String logoData = bill.getFormatDetail();
        try {
            sellerDetails = new ProfileRecord(new JSONObject(profileDetails));
            purchaserInfo = new InvoiceFormat(new JSONObject(logoData));

        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        webView = new WebView(context);
        WebView.enableSlowWholeDocumentDraw();
        if (AppUtils.debugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // A fixed 100% scale keeps page pixels at the widths chosen in loadTemplate, so the
        // captured bitmap matches the selected page width.
        webView.setInitialScale(100);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        webView.setLayoutParams(layoutParams);
        // Unpaid, non-returned bills get a payment QR code before the page is rendered
        if (new InvoiceTemplate(purchaserInfo.getCustomItems()).isShowQrCode() &&
                bill.getStatusCode() == 1 && !"3".equals(bill.getStatus())) {
            // The task runs asynchronously; its callback, onPaymentUrlReady, calls loadTemplate,
            // so on this path the page starts loading only after the QR data arrives.
            PaymentUrlTask loader = new PaymentUrlTask(this.context, this);
            loader.execute(bill.getRecordId());
        } else {
            loadTemplate();
        }
    }

    /**
     * Returns count - 1 copies of the character followed by "\n", so with lineWidth 32 a separator
     * is 31 dashes plus the newline; with count 1 or less it returns just the newline.
     */
    private String repeatChar(char ch, int count) {
        String line = "";

        for (int i = 0; i < count - 1; i++) {
            line += ch;
        }

        return line + "\n";
    }

    /**
     * Prepares every JSON payload as a quoted JavaScript string literal, installs a WebViewClient
     * that hands them to the page once it has loaded, then starts loading the invoice page URL. It
     * is called once per page load, either from initWebView or from onPaymentUrlReady.
     */
    private void loadTemplate() {
        // Each payload is wrapped in single quotes after backslashes are doubled and single quotes
        // escaped, so a value such as a'b\c becomes 'a\'b\\c' and survives as one JavaScript
        // string argument.
        String billData = "'" + escapeBackslashes(buildLogoJson().toString()).replaceAll("'", "\\\\'") + "'";
        String sellerPurchaserData = "'" + escapeBackslashes(buildPartiesJson().toString()).replaceAll("'", "\\\\'") + "'";
        String billItemsData = "'" + escapeBackslashes(getRawItemsData()).replaceAll("'", "\\\\'") + "'";
        String billMetadata = "'" + escapeBackslashes(buildBillJson().toString()).replaceAll("'", "\\\\'") + "'";
        // When the bill has no payments, paymentRecord stays null and string concatenation later
        // writes the bare word null, so the page function receives a JavaScript null rather than a
        // string.
        String paymentData = bill.getPayments();
        String paymentRecord = paymentData != null
                ? "'" + escapeBackslashes(paymentData).replaceAll("'", "\\\\'") + "'"
                : null;

        String headerData = "'" + escapeBackslashes(buildHeaderJson().toString()).replaceAll("'", "\\\\'") + "'";
        // The stored page-width choice maps 1 to 576px and 2 to 792px; any other value, including
        // the default 0, gives 384px.
        int pageWidth = preferences.getInt(context.getString(R.string.pref_invoice_page_width), 0);
        String webPageWidth;

        if (pageWidth == 1) {
            webPageWidth = "'" + escapeBackslashes("576px").replaceAll("'", "\\\\'") + "'";
        } else if (pageWidth == 2) {
            webPageWidth = "'" + escapeBackslashes("792px").replaceAll("'", "\\\\'") + "'";
        } else {
            webPageWidth = "'" + escapeBackslashes("384px").replaceAll("'", "\\\\'") + "'";
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The lock is held while the calls are queued so setting pageLoaded and calling
                // notifyAll happen under the same monitor captureBitmap waits on.
                synchronized (ReceiptRenderer.this) {
                    // The layout and format are sent first, then items, parties, metadata,
                    // payments, language and page width; the page functions receive them in this
                    // order on every load.
                    webView.loadUrl("javascript:setBillLayout(" + headerData + ")");
                    webView.loadUrl("javascript:setBillFormat2(" + billData + ")");
                    webView.loadUrl("javascript:setBillDetail(" + billItemsData + ")");
                    webView.loadUrl("javascript:setSellerPurchaserDetail(" + sellerPurchaserData + ")");
                    webView.loadUrl("javascript:setBillMetaData(" + billMetadata + ")");
                    webView.loadUrl("javascript:setPaymentDetail(" + paymentRecord + ")");
                    webView.loadUrl("javascript:setLanguage()");
                    webView.loadUrl("javascript:setReceiptPageWidth(" + webPageWidth + ")");

                    // The QR call needs both the URL literal and the image data literal; if either
                    // is missing, empty strings are passed so the page gets the same call either
                    // way.
                    if (upiPaymentUrl != null && signatureDataUri != null) {
                        webView.loadUrl("javascript:setUPIPaymentURL(" + upiPaymentUrl + "," + signatureDataUri + ",true)");
                    } else {
                        webView.loadUrl("javascript:setUPIPaymentURL('', '',true)");
                    }

                    // Marking the page loaded and notifying waiters releases a captureBitmap call
                    // blocked in wait; the optional listener is told after that, still on the
                    // thread running onPageFinished.
                    pageLoaded = true;
                    ReceiptRenderer.this.notifyAll();
                    if (readyListener != null) {
                        readyListener.onReady();
                    }

                }
            }
        });

        webView.loadUrl(context.getString(R.string.invoice_web_url));
    }

    /**
     * Parses seller info, the document model and the layout data's bill title and tax-id prefix
     * from the bill. Parse failures are printed and leave the affected fields unset, and a missing
     * layout array leaves billTitle null, which drops the title line from the receipt.
     */
    private void parseBillInfo() {
        if (bill == null) {
            return;
        }

        String profileJson = bill.getProfileDetail();
        try {
            sellerInfo = new ProfileRecord(new JSONObject(profileJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        receiptData = new InvoiceDocument(bill.getDetails());

        String detailData = bill.getDetails();
        try {
            JSONObject detailsObj = new JSONObject(detailData);
            JSONArray layoutData = (detailsObj.isNull("layoutdata")) ? null : detailsObj.getJSONArray("layoutdata");

            if (layoutData != null && layoutData.length() > 0) {
                JSONObject billObj = layoutData.getJSONObject(0);
                tinPrefix = billObj.isNull("tin_prefix") ? null : billObj.getString("tin_prefix");
                // A null bill_title falls back to the localized tax invoice title, so billTitle is
                // non-null whenever the layout array has a first entry.
                billTitle = billObj.isNull("bill_title") ? context.getString(R.string.tax_invoice_title) : billObj.getString("bill_title");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The raw details JSON string is sent to the page unchanged, unlike the other payloads, which
     * are rebuilt as JSONObjects first.
     */
    private String getRawItemsData() {
        return bill.getDetails();
    }

    private JSONObject buildLogoJson() {
        String logoFileUri = purchaserInfo.getLogoUri();
        try {
            if (logoFileUri != null && !logoFileUri.isEmpty()) {
                String logoPath = "file://" + context.getFilesDir().getAbsoluteFile() + "/logoDir/" + logoFileUri;
                purchaserInfo.setLogoUri(logoPath);
            }

            File appDir = context.getFilesDir();
            File signatureFile = new File(appDir, "signature.png");
            boolean isSignatureEnabled = preferences.getBoolean(context.getString(R.string.pref_show_signature), false);
            if (signatureFile.exists() && isSignatureEnabled == true) {
                // The random query value between 1,000,000 and 7,999,999 changes the URI on each
                // build so the WebView fetches the current signature image rather than a cached
                // one; unlike the logo path, this URI stays set on purchaserInfo after the method
                // returns.
                String signatureFileUri = "file://" + context.getFilesDir().getAbsoluteFile() + "/signature.png" + "?cachekey=" + (new Random().nextInt(7000000) + 1000000);
                purchaserInfo.setSignUri(signatureFileUri);
            }

        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        JSONObject logoJson = purchaserInfo.toJson();
        // Restore the stored logo name after exporting the absolute path
        purchaserInfo.setLogoUri(logoFileUri);
        return logoJson;
    }

    /**
     * Builds the layout header JSON: a fixed version of 1, the bill title from the first layout
     * entry or a default, and the tax-id prefix when present. Any exception is caught, so a partly
     * filled object can still be returned.
     */
    private JSONObject buildHeaderJson() {
        JSONObject headerJson = new JSONObject();

        try {
            String detailData = bill.getDetails();
            JSONObject detailsObj = new JSONObject(detailData);
            JSONArray layoutData = (detailsObj.isNull("layoutdata")) ? null : detailsObj.getJSONArray("layoutdata");
            String templateTitle = null;
            if (layoutData != null) {
                JSONObject billObj = layoutData.getJSONObject(0);
                templateTitle = billObj.isNull("bill_title") ? null : billObj.getString("bill_title");
                tinPrefix = billObj.isNull("tin_prefix") ? null : billObj.getString("tin_prefix");
            }

            headerJson.put("version", 1);
            if (templateTitle != null) {
                headerJson.put("title", templateTitle);
            } else {
                // With no title in the layout data, the first entry of the localized bill type
                // names array is used.
                String[] defaultTitles = context.getResources().getStringArray(R.array.bill_type_names);
                headerJson.put("title", defaultTitles[0]);
            }

            if (tinPrefix != null) {
                headerJson.put("tin_prefix", tinPrefix);
            }

        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        return headerJson;
    }

    /**
     * Collects bill number, dates, total, status, type and country for the page. Both bill_date
     * and bill_time are filled from getDate. Exceptions are caught and whatever was put so far is
     * returned.
     */
    private JSONObject buildBillJson() {
        JSONObject billJson = new JSONObject();
        try {
            billJson.put("bill_no", bill.getBillNumber());
            billJson.put("bill_date", bill.getDate());
            billJson.put("bill_time", bill.getDate());
            billJson.put("bill_total", bill.getAmountValue().toString());
            billJson.put("bill_description", bill.getDescription());
            billJson.put("bill_status", bill.getStatus());
            billJson.put("bill_type", bill.getType());
            billJson.put("is_owned", bill.isOwned());
            billJson.put("country_code", AppUtils.getCountryCode(context, null));

            String btoken = bill.getCustomerToken();
            // A current balance is included only for bills with status code 1 when the customer
            // option is on; bill type "1" reads the receivable balance, any other type the payable
            // balance.
            boolean isOption = AppUtils.isGstEnabledFor(context, btoken);
            if (bill.getStatusCode() == 1 && isOption) {
                double cbalance = "1".equals(bill.getType()) ? AppUtils.getReceivableBalance(context, btoken) : AppUtils.getPayableBalance(context, btoken);
                billJson.put("current_balance", cbalance);
            }

            // Status "1", "2", "101", "102" and "103" export a due date with bill_paid "0", status
            // "3" exports the paid date with bill_paid "1", and any other status exports neither
            // key.
            if ("1".equals(bill.getStatus()) || "2".equals(bill.getStatus())) {
                billJson.put("bill_duedate", bill.getDueDate());
                billJson.put("bill_paid", "0");

            } else if ("3".equals(bill.getStatus())) {
                billJson.put("bill_paiddate", bill.getPaidDate());
                billJson.put("bill_paid", "1");

            } else if ("101".equals(bill.getStatus())) {
                billJson.put("bill_duedate", bill.getDueDate());
                billJson.put("bill_paid", "0");

            } else if ("102".equals(bill.getStatus())) {
                billJson.put("bill_duedate", bill.getDueDate());
                billJson.put("bill_paid", "0");

            } else if ("103".equals(bill.getStatus())) {
                billJson.put("bill_duedate", bill.getDueDate());
                billJson.put("bill_paid", "0");
            }

        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        return billJson;
    }

    /**
     * Builds the seller_data and purchaser_data arrays for the page, each holding one object, from
     * the profile and the first payer entry; the two halves are in separate try blocks, so a
     * failure in one still lets the other be added.
     */
    private JSONObject buildPartiesJson() {
        JSONObject partyJson = new JSONObject();
        JSONArray sellerPartyArray = new JSONArray();
        JSONArray purchaserPartyArray = new JSONArray();
        JSONObject sellerData = new JSONObject();
        JSONObject purchaserData = new JSONObject();

        String siteVersion = bill.getGenerateType();
        try {
            // Generate type "3" swaps roles: the payer details become seller_data, and the profile
            // becomes purchaser_data further down. Escaped quotes (\") in the stored details are
            // unescaped only when the details do not parse as they are.
            if ("3".equals(siteVersion)) {
                JSONObject detailsObj = AppUtils.parseStoredDetails(bill.getDetails());
                JSONArray purchaserArray = detailsObj.getJSONArray("payerdetails");
                JSONObject purchaserDetails = purchaserArray.getJSONObject(0);

                String purchaserName = purchaserDetails.isNull("name") ? null : purchaserDetails.getString("name");
                String purchaserAddress1 = purchaserDetails.isNull("addr1") ? null : purchaserDetails.getString("addr1");
                String purchaserAddress2 = purchaserDetails.isNull("addr2") ? null : purchaserDetails.getString("addr2");
                String city = purchaserDetails.isNull("city") ? null : purchaserDetails.getString("city");
                String state = purchaserDetails.isNull("state") ? null : purchaserDetails.getString("state");
                String pincode = purchaserDetails.isNull("pin") ? null : purchaserDetails.getString("pin");
                String tin = purchaserDetails.isNull("tin") ? null : purchaserDetails.getString("tin");
                String state_code = purchaserDetails.isNull("state_code") ? null : purchaserDetails.getString("state_code");

                sellerData.put("firmname", purchaserName);
                sellerData.put("address1", purchaserAddress1);
                sellerData.put("address2", purchaserAddress2);
                sellerData.put("city", city);
                sellerData.put("state", state);
                sellerData.put("pincode", pincode);
                sellerData.put("tin", tin);
                sellerData.put("state_code", state_code);

            } else {
                String firmName = sellerDetails.getFirmName();
                String address1 = sellerDetails.getAddress1();
                String address2 = sellerDetails.getAddress2();
                String city = sellerDetails.getCity();
                String state = sellerDetails.getState();
                String pincode = sellerDetails.getPincode();
                String tin = sellerDetails.getTin();
                String state_code = sellerDetails.getStateCode();
                String seller_email = sellerDetails.getEmail();

                sellerData.put("firmname", firmName);
                sellerData.put("address1", address1);
                sellerData.put("address2", address2);
                sellerData.put("city", city);
                sellerData.put("state", state);
                sellerData.put("pincode", pincode);
                sellerData.put("tin", tin);
                sellerData.put("state_code", state_code);
                sellerData.put("email", seller_email);
                sellerData.put("phone2", sellerDetails.getPhone2());
                sellerData.put("header", sellerDetails.getHeader());
                sellerData.put("footer", sellerDetails.getFooter());
            }
            // If any lookup above throws, execution skips to the catch, so seller_data is left out
            // of the result entirely rather than added half filled.
            sellerPartyArray.put(sellerData);
            partyJson.put("seller_data", sellerPartyArray);
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        try {
            if (!"3".equals(siteVersion)) {
                String billDetails = bill.getDetails();
                JSONObject detailsObj = new JSONObject(billDetails);
                JSONArray purchaserArray = detailsObj.isNull("payerdetails") ? null : detailsObj.getJSONArray("payerdetails");
                // Without payer details no purchaser_data key is written, and the page receives
                // only seller data.
                if (purchaserArray != null && purchaserArray.length() > 0) {
                    JSONObject purchaserDetails = purchaserArray.getJSONObject(0);
                    String purchaserName = purchaserDetails.isNull("name") ? null : purchaserDetails.getString("name");
                    String purchaserAddress1 = purchaserDetails.isNull("addr1") ? null : purchaserDetails.getString("addr1");
                    String purchaserAddress2 = purchaserDetails.isNull("addr2") ? null : purchaserDetails.getString("addr2");
                    String city = purchaserDetails.isNull("city") ? null : purchaserDetails.getString("city");
                    String state = purchaserDetails.isNull("state") ? null : purchaserDetails.getString("state");
                    String pincode = purchaserDetails.isNull("pin") ? null : purchaserDetails.getString("pin");
                    String email = purchaserDetails.isNull("email") ? null : purchaserDetails.getString("email");
                    String tin = purchaserDetails.isNull("tin") ? null : purchaserDetails.getString("tin");
                    String state_code = purchaserDetails.isNull("state_code") ? null : purchaserDetails.getString("state_code");
                    String phone = purchaserDetails.isNull("phone") ? null : purchaserDetails.getString("phone");

                    purchaserData.put("name", purchaserName);
                    purchaserData.put("address1", purchaserAddress1);
                    purchaserData.put("address2", purchaserAddress2);
                    purchaserData.put("city", city);
                    purchaserData.put("state", state);
                    purchaserData.put("pin", pincode);
                    purchaserData.put("email", email);
                    purchaserData.put("tin", tin);
                    purchaserData.put("state_code", state_code);
                    purchaserData.put("phone", phone);
                    purchaserPartyArray.put(purchaserData);
                    partyJson.put("purchaser_data", purchaserPartyArray);
                }
            } else {
                String purchaserName = sellerDetails.getFirmName();
                String purchaserAddress1 = sellerDetails.getAddress1();
                String purchaserAddress2 = sellerDetails.getAddress2();
                String city = sellerDetails.getCity();
                String state = sellerDetails.getState();
                String pincode = sellerDetails.getPincode();
                String tin = sellerDetails.getTin();
                String state_code = sellerDetails.getStateCode();
                String email = sellerDetails.getEmail();
                purchaserData.put("name", purchaserName);
                purchaserData.put("address1", purchaserAddress1);
                purchaserData.put("address2", purchaserAddress2);
                purchaserData.put("city", city);
                purchaserData.put("state", state);
                purchaserData.put("pin", pincode);
                purchaserData.put("tin", tin);
                purchaserData.put("state_code", state_code);
                purchaserData.put("email", email);
                purchaserPartyArray.put(purchaserData);
                partyJson.put("purchaser_data", purchaserPartyArray);
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }

        }

        return partyJson;
    }

    // Splits text into lines of lineWidth characters, centring each line
    private String wrapText(String textSection) {
        String wrappedText = "";

        for (int charIndex = 0; charIndex <= textSection.length() / lineWidth; charIndex++) {
            String lineText = textSection.substring(charIndex * lineWidth, Math.min((charIndex + 1) * lineWidth, textSection.length()));
            int pad = lineWidth - lineText.length();
            if (pad >= 0) {
                // Centring is done in two steps: the text is right-aligned in a width of its
                // length plus half the padding, then left-aligned to the full width. For "ABC" at
                // width 32 the padding is 29, so it gets 14 spaces before and 15 after.
                lineText = String.format("%" + (lineText.length() + pad / 2) + "." + lineWidth + "s", lineText);
                lineText = String.format("%-" + lineWidth + "." + lineWidth + "s%n", lineText);
            } else {
                lineText = wrapLeft(lineText);
            }

            wrappedText += lineText;
        }

        return wrappedText;
    }

    /**
     * Cuts the text into lineWidth-character pieces and left-aligns each piece in a full-width
     * line; like wrapText, an empty or exact-multiple input yields one line of spaces at the end.
     */
    private String wrapLeft(String textSection) {
        String wrappedText = "";

        for (int charIndex = 0; charIndex <= textSection.length() / lineWidth; charIndex++) {
            String lineText = textSection.substring(charIndex * lineWidth,
                    Math.min((charIndex + 1) * lineWidth, textSection.length()));
            wrappedText += String.format("%-" + lineWidth + "." + lineWidth + "s%n", lineText);
        }

        return wrappedText;
    }

    /**
     * Same cutting as wrapLeft, but each piece is right-aligned, so a short amount-in-words string
     * ends flush with the right edge.
     */
    private String wrapRight(String textSection) {
        String wrappedText = "";

        for (int charIndex = 0; charIndex <= textSection.length() / lineWidth; charIndex++) {
            String lineText = textSection.substring(charIndex * lineWidth,
                    Math.min((charIndex + 1) * lineWidth, textSection.length()));
            wrappedText += String.format("%" + lineWidth + "." + lineWidth + "s%n", lineText);
        }

        return wrappedText;
    }

    /**
     * Lays out a name column and two right-aligned value columns. With lineWidth 32 and
     * includeLeft true the value columns are 11 and 11, leaving 10 for the name; with includeLeft
     * false they are 6 and 11, leaving 15. Value columns widen to fit their text, and the name
     * keeps at least one character, so wide values can push the line past lineWidth.
     */
    private String formatThreeColumns(String nameText, String normalAmountText, String rightAmountText, boolean includeLeft) {
        long amountColumns = Math.round(lineWidth * (includeLeft ? 0.33 : 0.2));
        long rateColumns = Math.round(lineWidth * 0.33);

        if (amountColumns < normalAmountText.length()) {
            amountColumns = normalAmountText.length();
        }
        if (rateColumns < rightAmountText.length()) {
            rateColumns = rightAmountText.length();
        }

        long nameColumns = lineWidth - (amountColumns + rateColumns);
        if (nameColumns <= 0) {
            nameColumns = 1;
        }

        // The precision equals each width, so the name is cut to its column while the value
        // columns, already widened to their text, are never cut.
        String line = String.format("%-" + nameColumns + "." + nameColumns + "s" + "%" + amountColumns + "." + amountColumns + "s" + "%" + rateColumns + "." + rateColumns + "s%n", nameText, normalAmountText, rightAmountText);
        return line;
    }

    /**
     * Splits the line by a fraction for the first column and gives the rest to the second, cutting
     * both to width: with lineWidth 32, 0.7 gives 22 and 10 and 0.4 gives 13 and 19, so an amount
     * longer than its column loses characters. A null argument prints as the text "null".
     */
    private String formatTwoColumns(String columnOne, String columnTwo, double columnOnePercent, double columnTwoPercent) {
        long columnOneWidth = Math.round(lineWidth * columnOnePercent);
        long columnTwoWidth = lineWidth - columnOneWidth;
        String line = String.format("%-" + columnOneWidth + "." + columnOneWidth + "s" + "%" + columnTwoWidth + "." + columnTwoWidth + "s%n", columnOne, columnTwo);
        return line;
    }

    /**
     * Takes the receipt format's custom items, or the bundled "Template_Receipt" items when no
     * receipt format is stored, and writes them into the bill's format detail. That way
     * initWebView, buildBillHeader and loadLogo, which all parse getFormatDetail later, see the
     * receipt template.
     */
    private void loadLayoutTemplate() {
        InvoiceTemplate2 receiptFormat=FormatInfo.getInstance(context).getReceiptFormat();
        JSONArray customItems=receiptFormat!=null ? receiptFormat.getCustomItems() : InvoiceTemplate.loadTemplate("Template_Receipt",context);
        if (bill != null) {
            String formatDetails = bill.getFormatDetail();
            try {
                InvoiceFormat invoiceFormat=new InvoiceFormat(new JSONObject(formatDetails));
                invoiceFormat.setCustomItems(customItems);
                bill.setFormatDetail(invoiceFormat.toJson().toString());
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Doubles every backslash: the regex matches one backslash and the replacement writes two. It
     * must run before quotes are escaped so the backslashes added in front of quotes are not
     * doubled again; null input returns null.
     */
    private String escapeBackslashes(String value) {
        if (value != null) {
            return value.replaceAll("\\\\", "\\\\\\\\");
        }
        return null;
    }

    /**
     * Five columns for the India tax summary: with lineWidth 32, rate, taxable amount, amount type
     * and tax amount get 6 characters each and the tax name gets the remaining 8. Each value
     * column widens to its text, taking room from the name, which keeps at least one character.
     */
    private String formatFiveColumns(String taxName, String taxRate, String taxableAmount, String amountType, String taxAmount) {
        long taxRateWidth = Math.round(lineWidth * 0.2);
        long taxableWidth = Math.round(lineWidth * 0.2);
        long amountTypeWidth = Math.round(lineWidth * 0.2);
        long taxAmountWidth = Math.round(lineWidth * 0.2);

        if (taxRateWidth < taxRate.length()) {
            taxRateWidth = taxRate.length();
        }
        if (taxableWidth < taxableAmount.length()) {
            taxableWidth = taxableAmount.length();
        }
        if (amountTypeWidth < amountType.length()) {
            amountTypeWidth = amountType.length();
        }
        if (taxAmountWidth < taxAmount.length()) {
            taxAmountWidth = taxAmount.length();
        }

        long taxNameWidth = lineWidth - (taxRateWidth + taxableWidth + amountTypeWidth + taxAmountWidth);
        if (taxNameWidth <= 0) {
            taxNameWidth = 1;
        }

        String line = String.format("%-" + taxNameWidth + "." + taxNameWidth + "s" + "%" + taxRateWidth + "." + taxRateWidth + "s" + "%" + taxableWidth + "." + taxableWidth + "s" + "%" + amountTypeWidth + "." + amountTypeWidth + "s" + "%" + taxAmountWidth + "." + taxAmountWidth + "s%n", taxName, taxRate, taxableAmount, amountType, taxAmount);
        return line;
    }

    /**
     * Generic four-column row used for tax summaries, item rows, return rows and payment history,
     * whatever the parameter names say. With lineWidth 32 the last three columns are 6, 8 and 8
     * and the first takes 10; an 8-character value such as "1,250.00" in the second column widens
     * it to 8 and shrinks the first to 8.
     */
    private String formatFourColumns(String taxRate, String taxableAmount, String amountType, String taxAmount) {
        long taxableWidth = Math.round(lineWidth * 0.2);
        long amountTypeWidth = Math.round(lineWidth * 0.25);
        long taxAmountWidth = Math.round(lineWidth * 0.25);

        if (taxableWidth < taxableAmount.length()) {
            taxableWidth = taxableAmount.length();
        }
        if (amountTypeWidth < amountType.length()) {
            amountTypeWidth = amountType.length();
        }
        if (taxAmountWidth < taxAmount.length()) {
            taxAmountWidth = taxAmount.length();
        }

        long taxRateWidth = lineWidth - (taxableWidth + amountTypeWidth + taxAmountWidth);
        if (taxRateWidth <= 0) {
            taxRateWidth = 1;
        }

        String line = String.format("%-" + taxRateWidth + "." + taxRateWidth + "s" + "%" + taxableWidth + "." + taxableWidth + "s" + "%" + amountTypeWidth + "." + amountTypeWidth + "s" + "%" + taxAmountWidth + "." + taxAmountWidth + "s%n", taxRate, taxableAmount, amountType, taxAmount);
        return line;
    }

    /**
     * Prints each additional charge with its own value plus all its tax values, followed by an
     * inclusive-of-tax note when it has taxes. For example a value of 50 with taxes "4.50" and
     * "4.50" prints 59.00.
     */
    private String buildItemsSection() {
        String itemsBlock = "";

        if (this.receiptData != null) {
            JSONObject additionalCharges = this.receiptData.getAdditionalCharges();

            if (additionalCharges != null) {
                try {
                    JSONArray items = additionalCharges.getJSONArray("items");
                    double itemAmountSum = 0;
                    boolean hasTax = false;
                    String name;
                    double value;
                    JSONArray taxItems;
                    JSONObject itemObj;
                    JSONObject taxObj;

                    for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                        itemObj = items.getJSONObject(itemIndex);
                        name = itemObj.getString("name");
                        value = itemObj.getDouble("value");
                        taxItems = itemObj.isNull("tax") ? null : itemObj.getJSONArray("tax");
                        hasTax = false;
                        itemAmountSum = value;

                        if (taxItems != null && taxItems.length() > 0) {
                            hasTax = true;
                            for (int taxIndex = 0; taxIndex < taxItems.length(); taxIndex++) {
                                taxObj = taxItems.getJSONObject(taxIndex);
                                // Tax values are stored as formatted strings, so they are parsed
                                // with the same US-format NumberFormat; one unparsable value ends
                                // the try block and drops that charge and every later one.
                                value = numberFormat.parse(taxObj.getString("value")).doubleValue();
                                itemAmountSum += value;
                            }
                        }
                        itemsBlock += formatTwoColumns(name, numberFormat.format(itemAmountSum), 0.7, 0.3);

                        if (hasTax) {
                            itemsBlock += wrapLeft(context.getString(R.string.receipt_inclusive_of_tax_label));
                        }
                    }

                } catch (JSONException | ParseException e) {

                }
            }

        }
        return itemsBlock.isEmpty() ? null : itemsBlock;
    }

    /**
     * Prints each additional field as an even two-column name and value row, with the value shown
     * as stored; a JSON error stops at the failing entry, keeping the rows already built.
     */
    private String buildSimpleItems() {
        String line = "";
        if (this.receiptData != null) {
            JSONObject informationDetails = this.receiptData.getAdditionalFields();

            if (informationDetails != null) {

                try {
                    JSONArray items = informationDetails.getJSONArray("items");

                    for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                        JSONObject itemObj = items.getJSONObject(itemIndex);
                        String name = itemObj.getString("name");
                        String value = itemObj.getString("value");
                        line += formatTwoColumns(name, value, 0.5, 0.5);
                    }

                } catch (JSONException e) {
                }
            }
        }

        return line.isEmpty() ? null : line;
    }

    /**
     * Builds the balance lines below the total. Recorded payments produce an advance row and a
     * pending row; for example a total of 1000 with 400 paid prints 400.00 and 600.00.
     */
    private String buildTaxAndTotals() {
        String taxBlock = "";
        double earlierPayment = getAdvanceAmount();
        double totalAmount = 0;
        boolean isSales = false;

        if (bill != null) {
            totalAmount = bill.getAmountValue();
            isSales = bill.getStatusCode() == 1;
            if (earlierPayment > 0) {
                taxBlock = formatTwoColumns(context.getString(R.string.advance_paid_label), numberFormat.format(earlierPayment), 0.5, 0.5);
                taxBlock += formatTwoColumns(context.getString(R.string.pending_label), numberFormat.format(totalAmount - earlierPayment), 0.5, 0.5);
            }

            String btoken = bill.getCustomerToken();
            boolean isCustomerBalance = AppUtils.isGstEnabledFor(context, btoken);
            if (isCustomerBalance) {
                // The receivable balance is chosen only for a bill with status code 1 and type
                // "1"; every other case reads the payable balance.
                double closingBalance = isSales && "1".equals(bill.getType()) ? AppUtils.getReceivableBalance(context, btoken) : AppUtils.getPayableBalance(context, btoken);
                taxBlock = formatTwoColumns(context.getString(R.string.closing_balance_label), numberFormat.format(closingBalance), 0.5, 0.5);
            }
        }

        return taxBlock.isEmpty() ? null : taxBlock;
    }

    /**
     * Wraps and centres the seller profile's footer text for the end of the receipt; null when
     * there is no profile or no footer.
     */
    private String buildTermsText() {
        String termsBlock = "";

        if (sellerInfo != null) {
            String footer = sellerInfo.getFooter();

            if (footer != null && !footer.isEmpty()) {
                termsBlock = wrapText(footer);
            }
        }

        return termsBlock.isEmpty() ? null : termsBlock;
    }

    /**
     * Wraps and centres the seller profile's header text; buildNoteText is its only caller.
     */
    private String buildFooterText() {
        String headerBlock = "";

        if (sellerInfo != null) {
            String header = sellerInfo.getHeader();

            if (header != null && !header.isEmpty()) {
                headerBlock = wrapText(header);
            }
        }

        return headerBlock.isEmpty() ? null : headerBlock;
    }

    /**
     * Lists the first payer entry left-aligned: name, then either the single address field or the
     * split address, city line, phone, email and tax id.
     */
    private String buildConsigneeBlock() {
        String consigneeBlock = "";

        if (this.receiptData != null) {
            JSONArray payerArray = this.receiptData.getPayerDetails();
            if (payerArray != null && payerArray.length() > 0) {

                try {
                    JSONObject consigneeObj = payerArray.getJSONObject(0);
                    String firmName = consigneeObj.isNull("name") ? null : consigneeObj.getString("name");
                    String address = consigneeObj.isNull("address") ? null : consigneeObj.getString("address");
                    String address1 = consigneeObj.isNull("addr1") ? null : consigneeObj.getString("addr1");
                    String address2 = consigneeObj.isNull("addr2") ? null : consigneeObj.getString("addr2");
                    String city = consigneeObj.isNull("city") ? null : consigneeObj.getString("city");
                    String state = consigneeObj.isNull("state") ? null : consigneeObj.getString("state");
                    String pincode = consigneeObj.isNull("pin") ? null : consigneeObj.getString("pin");
                    String phone = consigneeObj.isNull("phone") ? null : consigneeObj.getString("phone");
                    String email = consigneeObj.isNull("email") ? null : consigneeObj.getString("email");
                    String tin = consigneeObj.isNull("tin") ? null : consigneeObj.getString("tin");

                    if (firmName != null && !firmName.isEmpty()) {
                        consigneeBlock += wrapLeft(firmName);

                    }
                    // A non-null single address field takes precedence, and in that case phone,
                    // email and tax id are not printed either, since they belong to the else
                    // branch.
                    if (address != null) {
                        consigneeBlock += wrapLeft(address);

                    } else {
                        if (address1 != null && !address1.isEmpty()) {
                            consigneeBlock += wrapLeft(address1);
                        }
                        if (address2 != null && !address2.isEmpty()) {
                            consigneeBlock += wrapLeft(address2);
                        }

                        if (city != null) {
                            if (state != null) {
                                if (pincode != null) {
                                    consigneeBlock += wrapLeft(city + ", " + state + ", " + pincode);
                                } else {
                                    consigneeBlock += wrapLeft(city + ", " + state);
                                }
                            } else if (pincode != null) {
                                consigneeBlock += wrapLeft(city + ", " + pincode);
                            } else {
                                consigneeBlock += wrapLeft(city);
                            }
                        } else if (state != null) {
                            if (pincode != null) {
                                consigneeBlock += wrapLeft(state + ", " + pincode);
                            } else {
                                consigneeBlock += wrapLeft(state);
                            }

                        } else if (pincode != null) {
                            consigneeBlock += wrapLeft(pincode);
                        }

                        if (phone != null && !phone.isEmpty()) {
                            consigneeBlock += wrapLeft(context.getString(R.string.phone_label) + " " + phone);
                        }
                        if (email != null && !email.isEmpty()) {
                            consigneeBlock += wrapLeft(context.getString(R.string.email_label) + " " + email);
                        }
                        if (tin != null && !tin.isEmpty()) {

                            if (tinPrefix != null) {
                                consigneeBlock += wrapLeft(tinPrefix + tin);
                            } else {
                                consigneeBlock += wrapLeft(context.getString(R.string.tin_label) + " " + tin);
                            }
                        }
                    }
                } catch (JSONException e) {
                }

            }
        }

        return consigneeBlock.isEmpty() ? null : consigneeBlock;
    }

    /**
     * Lists returned quantities: for each item's return entries it prints item name, return date,
     * quantity and value under a header that is added once, before the first row. It re-parses the
     * bill details rather than using receiptData and returns null when nothing was returned.
     */
    private String buildPaymentRows() {
        String recordRows = null;
        boolean displayHeader = false;
        String details = bill.getDetails();
        InvoiceDocument billDetails = new InvoiceDocument(details);

        JSONArray items = billDetails.getItems();
        JSONArray returnInfo = billDetails.getReturnInfo();
        JSONObject itemObj;
        LineItem item;
        double itemQty, itemAmount;
        String itemName, returnDate;
        int returnId;
        for (int i = 0; i < items.length(); i++) {
            try {
                itemObj = items.getJSONObject(i);
                item = new LineItem(itemObj);
                JSONArray returnItems = item.getReturnItems();
                for (int retIndex = 0; retIndex < returnItems.length(); retIndex++) {
                    JSONObject retObj = returnItems.getJSONObject(retIndex);
                    returnId = retObj.getInt("id");
                    itemQty = retObj.getDouble("qty");
                    itemName = item.getName();
                    // The value of a return is the item's discounted rate including tax times the
                    // returned quantity; for example 50.00 times 2 gives 100.00.
                    itemAmount = item.getDiscountedRateWithTax() * itemQty;
                    returnDate = "-";

                    // The return date comes from the return-info entry with the same id, read as
                    // epoch milliseconds; without a match the date shows "-".
                    for (int paIndex = 0; paIndex < returnInfo.length(); paIndex++) {
                        JSONObject paObj = returnInfo.getJSONObject(paIndex);
                        if (paObj.getInt("id") == returnId) {
                            Date returnTime = new Date(paObj.getLong("date"));
                            returnDate = AppUtils.formatDate(returnTime, dateFormat);
                            break;
                        }
                    }

                    if (!displayHeader) {
                        recordRows = wrapText(this.context.getString(R.string.item_return_detail));
                        recordRows += repeatChar('-', lineWidth);
                        recordRows += formatFourColumns(context.getString(R.string.report_items_label),
                                context.getString(R.string.report_date_label),
                                context.getString(R.string.pref_quantity_decimals_label),
                                context.getString(R.string.amount_prefix));
                        recordRows += repeatChar('-', lineWidth);
                        displayHeader = true;
                    }

                    // The shared formatter is switched to quantity precision for the quantity and
                    // back to amount precision before formatting the amount, leaving it set for
                    // amounts as the other builders expect.
                    numberFormat.setMinimumFractionDigits(quantityDecimals);
                    numberFormat.setMaximumFractionDigits(quantityDecimals);
                    String qtyVal = numberFormat.format(itemQty);

                    numberFormat.setMinimumFractionDigits(amountDecimals);
                    numberFormat.setMaximumFractionDigits(amountDecimals);
                    String amountVal = numberFormat.format(itemAmount);
                    recordRows += formatFourColumns(itemName, returnDate, qtyVal, amountVal);
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return recordRows;
    }

    /**
     * Prints one row per item in the column layout chosen by showRate and showQty, followed by
     * description, HSN, discount and tax lines, then a dashed rule and a totals row. The running
     * total is quantity times rate, minus item discounts, plus taxes that are not marked as
     * included.
     */
    private String buildItemsTable() {
        String itemsBlock = "";
        String itemName;
        double itemQty, totalQty = 0, totalAmount = 0;
        double itemRate;
        double itemAmount;
        // When the preference is on, a blank line goes between items but not after the last one.
        boolean addSeparator = preferences.getBoolean(context.getString(R.string.pref_item_separator), false);

        if (this.receiptData != null) {
            JSONArray items = this.receiptData.getItems();

            if (items != null) {
                JSONObject itemObj;
                LineItem item;

                for (int i = 0; i < items.length(); i++) {
                    try {
                        itemObj = items.getJSONObject(i);
                        item = new LineItem(itemObj);
                        itemName = item.getName();
                        itemQty = item.getQty();
                        totalQty += itemQty;
                        itemRate = item.getRate();
                        // Example: quantity 2 at rate 100 gives 200; a per-unit discount of 5
                        // takes off 10, and an added tax value "9.00" per unit adds 18, so the
                        // total becomes 208.
                        itemAmount = itemQty * itemRate;
                        totalAmount += itemAmount;
                        String itemUnit = item.getUnit();

                        numberFormat.setMinimumFractionDigits(quantityDecimals);
                        numberFormat.setMaximumFractionDigits(quantityDecimals);
                        String qtyVal = numberFormat.format(itemQty);

                        numberFormat.setMinimumFractionDigits(amountDecimals);
                        numberFormat.setMaximumFractionDigits(amountDecimals);
                        if (showRate && showQty) {
                            if (itemUnit != null) {
                                // Dots are removed from the unit and it is joined to the quantity
                                // without a space, so quantity 2 with unit "pcs." shows as "
                                // 2.00pcs" at 2 quantity decimals.
                                itemUnit = itemUnit.replace(".", "");
                                itemsBlock += formatFourColumns(itemName, " " + qtyVal + itemUnit, " " + numberFormat.format(itemRate), " " + numberFormat.format(itemAmount));
                            } else {
                                itemsBlock += formatFourColumns(itemName, " " + qtyVal, " " + numberFormat.format(itemRate), " " + numberFormat.format(itemAmount));
                            }

                        } else if (showRate) {
                            itemsBlock += formatThreeColumns(itemName, numberFormat.format(itemRate),
                                    " " + numberFormat.format(itemAmount), true);

                        } else if (showQty) {

                            if (itemUnit != null) {
                                itemUnit = itemUnit.replace(".", "");
                                itemsBlock += formatThreeColumns(itemName, " " + qtyVal + itemUnit,
                                        " " + numberFormat.format(itemAmount), false);
                            } else {
                                itemsBlock += formatThreeColumns(itemName, " " + qtyVal,
                                        " " + numberFormat.format(itemAmount), false);
                            }

                        } else {
                            String outputVal = numberFormat.format(itemAmount);
                            itemsBlock = itemsBlock.concat(formatTwoColumns(itemName, outputVal, 0.5, 0.5));
                        }

                        String itemDescription = item.getItemDesc();
                        if (itemDescription != null && !itemDescription.isEmpty()) {
                            itemsBlock = itemsBlock.concat(wrapLeft(itemDescription));
                        }
                        String itemHsn = item.getItemHsn();
                        if (itemHsn != null && !itemHsn.isEmpty()) {
                            itemsBlock = itemsBlock.concat(wrapLeft(context.getString(R.string.item_hsn_label) + " " + itemHsn));
                        }

                        String discountText = context.getString(R.string.discount_label);
                        int discountType = item.getDiscountType();
                        double discountPercent = item.getDiscountRate();
                        double itemDiscount = item.getDiscountAmount();
                        // The stored discount is per unit, so it is multiplied by the quantity.
                        // The discount line is shown only when the percent is also positive, and
                        // type 1 adds the percent to the label.
                        double itemTotalDiscount = itemDiscount * item.getQty();
                        if (itemTotalDiscount > 0 && discountPercent > 0) {
                            if (discountType == 1) {

                                discountText += "(" + numberFormat.format(discountPercent) + "%)";
                            }
                            itemsBlock = itemsBlock.concat(formatTwoColumns(discountText, "-" + numberFormat.format(itemTotalDiscount), 0.7, 0.3));
                        }

                        // Any positive discount reduces the total and adds to totalDiscount even
                        // when no discount line was printed because the percent was zero.
                        if (itemTotalDiscount > 0) {
                            totalDiscount += itemTotalDiscount;
                            totalAmount -= itemTotalDiscount;
                        }

                        JSONArray tax = item.getTax();
                        if (tax != null) {
                            if (tax.length() > 0) {
                                JSONObject taxObj;
                                int taxType;
                                double taxAmount;
                                double taxPercent;
                                String taxValue;
                                String taxRealName;

                                for (int tIndex = 0; tIndex < tax.length(); tIndex++) {
                                    taxObj = tax.getJSONObject(tIndex);
                                    taxType = taxObj.isNull("type") ? 0 : taxObj.getInt("type");
                                    taxPercent = taxObj.isNull("percent") ? 0 : taxObj.getDouble("percent");
                                    taxValue = taxObj.isNull("value") ? "" : taxObj.getString("value");

                                    taxAmount = 0;
                                    try {
                                        // The stored tax value is per unit, so it is multiplied by
                                        // the quantity; an unparsable value leaves the tax amount
                                        // at 0.
                                        taxAmount = numberFormat.parse(taxValue).doubleValue() * item.getQty();
                                    } catch (ParseException e) {
                                    }
                                    // Without a name, real_name plus the Double percent is used,
                                    // for example "(18.0%)"; if real_name is also missing,
                                    // getString throws and the rest of this item's lines are
                                    // skipped by the outer catch.
                                    taxRealName = taxObj.isNull("name") ? taxObj.getString("real_name") : taxObj.getString("name");
                                    if (taxObj.isNull("name")) {
                                        taxRealName = taxRealName + "(" + taxPercent + "%)";
                                    }

                                    // Type 1 taxes are already inside the rate, so they are only
                                    // labelled; any other type is added to the running total.
                                    if (taxType == 1) {
                                        taxRealName = taxRealName + " " + context.getString(R.string.tax_included_label);
                                    } else {
                                        taxRealName = taxRealName + " " + context.getString(R.string.item_tax_add_suffix);
                                        totalAmount += taxAmount;
                                    }

                                    itemsBlock = itemsBlock.concat(formatTwoColumns(taxRealName, numberFormat.format(taxAmount), 0.7, 0.3));
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (addSeparator) {
                        if ((i + 1) != items.length()) {
                            itemsBlock = itemsBlock.concat(repeatChar(' ', lineWidth));
                        }
                    }
                }
            }
            // The totals row reuses the item layout, with the summed quantity under the quantity
            // column and the total under the amount column.
            itemsBlock += repeatChar('-', lineWidth);
            numberFormat.setMinimumFractionDigits(quantityDecimals);
            numberFormat.setMaximumFractionDigits(quantityDecimals);
            String qtyVal = numberFormat.format(totalQty);

            numberFormat.setMinimumFractionDigits(amountDecimals);
            numberFormat.setMaximumFractionDigits(amountDecimals);
            if (showQty && showRate) {
                itemsBlock = itemsBlock.concat(formatFourColumns("", qtyVal,
                        "", " " + numberFormat.format(totalAmount)));
            } else if (showQty) {
                itemsBlock = itemsBlock.concat(formatThreeColumns("", qtyVal,
                        " " + numberFormat.format(totalAmount), false));

            } else if (showRate) {
                itemsBlock = itemsBlock.concat(formatThreeColumns("", "",
                        " " + numberFormat.format(totalAmount), true));

            } else {
                itemsBlock = itemsBlock.concat(formatTwoColumns("", numberFormat.format(totalAmount), 0.5, 0.5));
            }
        }
        return itemsBlock.isEmpty() ? null : itemsBlock;
    }

    /**
     * Reads the template settings into the display flags and date pattern, then prints bill
     * number, bill date, the due or paid date line, and the description. It has to run before the
     * item, tax summary, amount-in-words, discount and payment builders, which read those fields.
     */
    private String buildBillHeader() {
        String billHeader = "";

        if (bill != null) {
            String billNumber = bill.getBillNumber();
            String billDate = bill.getDate();
            String billDetail = bill.getDescription();
            String billFormatDetail = bill.getFormatDetail();

            try {
                InvoiceFormat invoiceFormat = new InvoiceFormat(new JSONObject(billFormatDetail));
                this.dateFormat = invoiceFormat.getDateFormat();
                JSONArray customItemsArray = invoiceFormat.getCustomItems();
                InvoiceTemplate customTemplate = new InvoiceTemplate(customItemsArray);
                // A column missing from the template map comes back null, so rate and quantity
                // default to shown.
                this.showRate = (Boolean) customTemplate.getColumns().get("rate");
                if (this.showRate == null) {
                    this.showRate = true;
                }
                this.showQty = (Boolean) customTemplate.getColumns().get("qty");
                if (this.showQty == null) {
                    this.showQty = true;
                }
                this.showAmountInWords = customTemplate.isAmountInWords();
                this.showDiscountLine = customTemplate.isShowTotalSave();
                this.showItemTotals = customTemplate.isTaxSummary();
                this.showPaymentHistory = customTemplate.isPaymentSummary();

            } catch (JSONException e) {
            }

            billHeader = formatTwoColumns(context.getString(R.string.bill_label), billNumber, 0.5, 0.5);
            billDate = AppUtils.toLocalTimestamp(billDate);
            String dateInfo = buildDateLine(this.dateFormat);
            // The stored date is converted to local time, then formatted with the template's
            // pattern in a 40/60 split, 13 and 19 characters at lineWidth 32.
            billHeader += formatTwoColumns(context.getString(R.string.report_date_label), AppUtils.formatDateWithPattern(billDate, dateFormat), 0.4, 0.6);
            if (dateInfo != null) {
                billHeader += dateInfo;
            }
            billHeader += formatTwoColumns(context.getString(R.string.receipt_label), billDetail, 0.5, 0.5);
        }

        return billHeader.isEmpty() ? null : billHeader;
    }

    /**
     * Prints the first bill-level discount and adds it to totalDiscount. A stored discount_value
     * string is shown as it is; otherwise the numeric value is formatted.
     */
    private String buildDiscountSection() {
        String discountBlock = "";

        if (this.receiptData != null) {
            JSONArray discountArray = this.receiptData.getDiscount();

            if (discountArray != null && discountArray.length() > 0) {
                String discountText = context.getString(R.string.discount_label);
                String discountVal = null;

                try {
                    JSONObject discountObj = discountArray.getJSONObject(0);
                    discountVal = (!discountObj.isNull("discount_value")) ? discountObj.getString("discount_value") : (!discountObj.isNull("value")) ? numberFormat.format(discountObj.getDouble("value")) : null;
                } catch (JSONException e) {
                }

                if (discountVal != null) {
                    discountBlock += formatTwoColumns(discountText, "-" + discountVal, 0.7, 0.3);
                    try {
                        // The shown text is parsed back with the US-format formatter, so
                        // "1,000.00" adds 1000; text that does not parse is still shown but adds
                        // nothing.
                        totalDiscount += numberFormat.parse(discountVal).doubleValue();
                    } catch (ParseException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return discountBlock.isEmpty() ? null : discountBlock;
    }

    /**
     * Prints each bill-level tax with its stored value string as it is, labelled as included for
     * type 1 or added otherwise; these rows do not change any running total.
     */
    private String buildTaxRows() {
        String taxBlock = "";

        if (this.receiptData != null) {
            JSONArray taxArray = this.receiptData.getTax();

            if (taxArray != null) {
                if (taxArray.length() > 0) {
                    for (int i = 0; i < taxArray.length(); i++) {

                        try {
                            JSONObject taxObj = taxArray.getJSONObject(i);
                            int taxType = taxObj.isNull("type") ? 0 : taxObj.getInt("type");
                            double taxPercent = taxObj.isNull("percent") ? 0 : taxObj.getDouble("percent");
                            String taxVal = taxObj.isNull("value") ? "" : taxObj.getString("value");
                            String taxRealName = taxObj.isNull("name") ? taxObj.getString("real_name") : taxObj.getString("name");
                            if (taxObj.isNull("name")) {
                                taxRealName = taxRealName + "(" + taxPercent + "%)";
                            }

                            if (taxType == 1) {
                                taxRealName = taxRealName + " " + context.getString(R.string.tax_included_label);
                            } else {
                                taxRealName = taxRealName + " " + context.getString(R.string.item_tax_add_suffix);
                            }

                            taxBlock += formatTwoColumns(taxRealName, taxVal, 0.7, 0.3);

                        } catch (JSONException e) {
                        }

                    }
                }
            }
        }

        return taxBlock.isEmpty() ? null : taxBlock;
    }

    /**
     * Status "1" or "2" prints the due date; any other status prints the paid date, each converted
     * to local time and formatted with the pattern passed in.
     */
    private String buildDateLine(String dateFormat) {
        String dateSegment = "";

        if (bill != null) {
            String dueDate = bill.getDueDate();
            String paidDate = bill.getPaidDate();

            if ("1".equals(bill.getStatus()) || "2".equals(bill.getStatus())) {
                dueDate = AppUtils.toLocalTimestamp(dueDate);
                dateSegment += formatTwoColumns(context.getString(R.string.report_duedate_label), AppUtils.formatDateWithPattern(dueDate, dateFormat), 0.4, 0.6);
            } else {
                paidDate = AppUtils.toLocalTimestamp(paidDate);
                dateSegment += formatTwoColumns(context.getString(R.string.paid_date_label), AppUtils.formatDateWithPattern(paidDate, dateFormat), 0.4, 0.6);
            }
        }

        return dateSegment.isEmpty() ? null : dateSegment;
    }

    /**
     * Prints a payment history table under a boxed title when the template enables it and the
     * ledger has entries; a bad entry is skipped on its own, while an unparsable ledger drops the
     * whole table.
     */
    private String buildPaymentHistory() {
        String historyBlock = null;

        if (bill != null && showPaymentHistory) {
            String paymentData = bill.getPayments();
            if (paymentData != null) {
                try {
                    PaymentLedger payLedger = new PaymentLedger(new JSONObject(paymentData));
                    JSONArray paymentItems = payLedger.getPaymentItems();
                    if (paymentItems.length() > 0) {
                        StringBuilder paymentText = new StringBuilder();
                        paymentText.append(repeatChar('-', lineWidth));
                        paymentText.append(wrapText(context.getString(R.string.payment_hist_label_pdf)));
                        paymentText.append(repeatChar('-', lineWidth));
                        paymentText.append(formatFourColumns(context.getString(R.string.payment_date_label),
                                context.getString(R.string.payment_receipt_label),
                                context.getString(R.string.report_type_label),
                                context.getString(R.string.report_amount_label)));
                        paymentText.append(repeatChar('-', lineWidth));

                        for (int payIndex = 0; payIndex < paymentItems.length(); payIndex++) {
                            try {
                                JSONObject paymentItem = paymentItems.getJSONObject(payIndex);
                                String payDate = paymentItem.getString("date");
                                payDate = AppUtils.formatLocalDateWithPattern(payDate, dateFormat);
                                String payType = paymentItem.getString("type");
                                // A missing receipt number shows "-", and the payment type is cut
                                // to 10 characters so it fits its column.
                                String payNumber = paymentItem.isNull("receipt_no") ? "-" : paymentItem.getString("receipt_no");
                                double payAmount = paymentItem.getDouble("amount");
                                String payAmountText = numberFormat.format(payAmount);

                                payType = payType.substring(0, Math.min(payType.length(), 10));
                                paymentText.append(formatFourColumns(payDate, payNumber, payType, payAmountText));

                            } catch (JSONException je) {
                                if (AppUtils.debugMode) {
                                    je.printStackTrace();
                                }
                            }
                        }

                        historyBlock = paymentText.toString();
                    }

                } catch (JSONException e) {
                }
            }
        }

        return historyBlock;
    }

    /**
     * Prints the label and the first narration entry's text left-aligned; a missing narration_text
     * key keeps only the label line.
     */
    private String buildNarration() {
        String narrationBlock = "";

        if (this.receiptData != null) {
            JSONArray narrationArray = this.receiptData.getNarration();
            if (narrationArray != null && narrationArray.length() > 0) {
                try {
                    JSONObject narrationObj = narrationArray.getJSONObject(0);
                    narrationBlock += wrapLeft(context.getString(R.string.narration_label));
                    narrationBlock += wrapLeft(narrationObj.getString("narration_text"));
                } catch (JSONException je) {
                }
            }
        }

        return narrationBlock.isEmpty() ? null : narrationBlock;
    }

    /**
     * The stored rounded value is parsed and formatted again at amount precision, so "0.4" prints
     * as 0.40 with 2 decimals.
     */
    private String buildRoundOff() {
        String roundOffBlock = "";

        if (this.receiptData != null) {
            JSONArray roundUpArray = this.receiptData.getRoundUp();
            if (roundUpArray != null && roundUpArray.length() > 0) {
                try {
                    JSONObject roundUpObj = roundUpArray.getJSONObject(0);
                    String roundVal = roundUpObj.getString("rounded_value");
                    double croundVal = numberFormat.parse(roundVal).doubleValue();
                    roundOffBlock += formatTwoColumns(context.getString(R.string.round_up_label), numberFormat.format(croundVal), 0.7, 0.3);
                } catch (JSONException | ParseException je) {
                }
            }
        }

        return roundOffBlock.isEmpty() ? null : roundOffBlock;
    }

    /**
     * Returns the firm name from sellerInfo, or an empty string when the profile could not be
     * parsed.
     */
    public String getSellerName() {
        String name = "";
        if (sellerInfo != null) {
            name = sellerInfo.getFirmName();
        }
        return name;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Blocks until onPageFinished has run, then lays the WebView out at its natural size and
     * returns a bitmap of the whole page, or null on any exception. onPageFinished runs on the UI
     * thread, so calling this on the UI thread would wait forever; call it from a background
     * thread.
     */
    public Bitmap captureBitmap() {
        Bitmap bitmap = null;
        synchronized (this) {
            try {
                if (!pageLoaded) {
                    this.wait();
                }
                // The javascript: calls in onPageFinished only queue work on the page, so this
                // pause gives the page time to apply the data before it is drawn.
                Thread.sleep(1000);
                // UNSPECIFIED measure specs let the view take its full content size rather than a
                // parent's bounds, so the capture covers the whole document.
                int wwidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int wheight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                webView.setDrawingCacheEnabled(true);
                webView.measure(wwidth, wheight);
                webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
                webView.buildDrawingCache(true);
                bitmap = webView.getDrawingCache();
                if (bitmap != null) {
                    // A separate bitmap is made from the cache so the result stays usable after
                    // the drawing cache is turned off below.
                    bitmap = Bitmap.createBitmap(bitmap);
                } else {
                    // When no cache bitmap is available, the view is drawn directly into a new
                    // ARGB_8888 bitmap of its measured size.
                    bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
                    webView.draw(canvas);
                }
                webView.setDrawingCacheEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Called when the payment URL task finishes. For a bill that still qualifies for a QR code, it
     * stores the PNG image as a data URI literal and the URL as a string literal, both escaped
     * with the same backslash-then-quote scheme as loadTemplate, and then always starts the page
     * load.
     */
    @Override
    public void onPaymentUrlReady(String paymentURL, Bitmap qrBitmap, String upiId, String refNumber) {
        if (qrBitmap != null && paymentURL != null) {
            // The status check repeats the one made in initWebView, so a bill that no longer
            // qualifies gets the empty QR call in onPageFinished.
            if (!"3".equals(bill.getStatus()) && bill.getStatusCode() == 1) {
                ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
                qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayStream);
                byte[] byteArray = byteArrayStream.toByteArray();
                String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                encoded = encoded.replaceAll("\\\\", "\\\\\\\\");
                this.signatureDataUri = "'data:image/png;base64," + encoded.replaceAll("'", "\\\\'") + "'";
                paymentURL = paymentURL.replaceAll("\\\\", "\\\\\\\\");
                this.upiPaymentUrl = "'" + paymentURL.replaceAll("'", "\\\\'") + "'";
            }
        }

        // loadTemplate runs even when no QR data came back, so the page still loads on this path.
        loadTemplate();
    }

    /**
     * Loads the bill's logo as a Bitmap from the logoDir folder under the app's files directory;
     * it returns null when no logo is set or loading fails.
     */
    public Bitmap loadLogo() {
        Bitmap logoBitmap = null;
        try {
            JSONObject formatObj = new JSONObject(bill.getFormatDetail());
            InvoiceFormat invoiceFormat = new InvoiceFormat(formatObj);
            String logoFileUri = invoiceFormat.getLogoUri();
            if (logoFileUri != null && !logoFileUri.isEmpty()) {
                logoFileUri = "file://" + context.getFilesDir().getAbsoluteFile() + "/logoDir/" + logoFileUri;
                logoBitmap = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), Uri.parse(logoFileUri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return logoBitmap;
    }

    /**
     * The listener is called from onPageFinished after pageLoaded is set, so it lets callers know
     * when captureBitmap will no longer block.
     */
    public void setReadyListener(ReadyListener listener) {
        this.readyListener = listener;
    }

    /**
     * Assembles the full text receipt. Sections are built first, in an order the shared state
     * requires, then joined with blank or dashed separators that appear only around sections that
     * exist. Three trailing blank lines end the text.
     */
    public String buildReceiptText() {
        String receiptText = "";
        // The discount total is reset here because buildItemsTable and buildDiscountSection only
        // ever add to it.
        totalDiscount = 0.0;
        String sellerName = getSellerName();

        if (sellerName != null && !sellerName.isEmpty()) {
            sellerName = wrapText(sellerName);
        }
        String addressBlock = buildAddressBlock();
        String consigneeBlock = buildConsigneeBlock();

        // buildBillHeader must come before the item table and later sections because it sets the
        // display flags and date pattern, and buildTotalLine before the amount-in-words and
        // savings lines because it sets currencyLabel.
        String billHeader = buildBillHeader();
        String itemsTable = buildItemsTable();
        String discountSection = buildDiscountSection();
        String taxRows = buildTaxRows();
        String itemsSection = buildItemsSection();
        String roundOffBlock = buildRoundOff();
        String totalLine = buildTotalLine();
        String amountWordsLine = buildAmountInWordsLine();
        String narrationBlock = buildNarration();
        String simpleItemsBlock = buildSimpleItems();
        String taxTotalsBlock = buildTaxAndTotals();
        String taxSummaryBlock = buildTaxSummary();
        String paymentHistory = buildPaymentHistory();
        String paymentRows = buildPaymentRows();
        String discountLineBlock = buildDiscountLine();
        String footerBlock = buildTermsText();

        if (!hideHeader) {
            receiptText += sellerName;
        }

        if (addressBlock != null) {
            receiptText += addressBlock;
            receiptText += repeatChar(' ', lineWidth);
        }

        if (billTitle != null) {
            receiptText += wrapText(billTitle);
        }

        receiptText += repeatChar(' ', lineWidth);
        if (billHeader != null) {
            receiptText += billHeader;
            receiptText += repeatChar('-', lineWidth);
        }

        if (consigneeBlock != null) {
            receiptText += consigneeBlock;
            receiptText += repeatChar('-', lineWidth);
        }

        if (simpleItemsBlock != null) {
            receiptText += simpleItemsBlock;
            receiptText += repeatChar('-', lineWidth);
        }
        // The column heading row uses the same layout choice as buildItemsTable, so headings line
        // up with the item values below.
        String columnName = context.getString(R.string.receipt_item_label);
        String columnQty = context.getString(R.string.receipt_qty_label);
        String columnRate = context.getString(R.string.rate_prefix);
        String columnAmount = context.getString(R.string.receipt_amount_label);
        if (showRate && showQty) {
            receiptText += formatFourColumns(columnName, columnQty,
                    columnRate, columnAmount);

        } else if (showRate) {
            receiptText += formatThreeColumns(columnName, columnRate, columnAmount, true);

        } else if (showQty) {
            receiptText += formatThreeColumns(columnName, columnQty, columnAmount, false);

        } else {
            receiptText += formatTwoColumns(columnName, columnAmount, 0.5, 0.5);
        }
        receiptText += repeatChar('-', lineWidth);

        if (itemsTable != null) {
            receiptText += itemsTable;
        }
        receiptText += repeatChar('-', lineWidth);
        if (discountSection != null) {
            receiptText += discountSection;
        }

        if (taxRows != null) {
            receiptText += taxRows;
        }

        if (itemsSection != null) {
            receiptText += itemsSection;
        }

        if (roundOffBlock != null) {
            receiptText += roundOffBlock;
        }

        // One dashed rule closes the adjustments block only when at least one of discount, tax,
        // charges or round-off produced text.
        if (discountSection != null || taxRows != null || itemsSection != null || roundOffBlock != null) {
            receiptText += repeatChar('-', lineWidth);
        }

        if (totalLine != null) {
            receiptText += totalLine;
        }
        if (amountWordsLine != null) {
            receiptText += amountWordsLine;

        }
        if (taxTotalsBlock != null) {
            receiptText += taxTotalsBlock;
        }

        if (totalLine != null || amountWordsLine != null || taxTotalsBlock != null) {
            receiptText += repeatChar('-', lineWidth);
        }

        if (taxSummaryBlock != null) {
            receiptText += taxSummaryBlock;
        }

        if (paymentHistory != null) {
            receiptText += paymentHistory;
            receiptText += repeatChar('-', lineWidth);
            receiptText += repeatChar(' ', lineWidth);
        }

        if (paymentRows != null) {
            receiptText += paymentRows;
            receiptText += repeatChar('-', lineWidth);
        }
        if (discountLineBlock != null) {
            receiptText += discountLineBlock;
        }

        if (narrationBlock != null) {
            receiptText += narrationBlock;
            receiptText += repeatChar(' ', lineWidth);
        }

        if (footerBlock != null) {
            receiptText += footerBlock;
        }
        receiptText += repeatChar(' ', lineWidth);
        receiptText += repeatChar(' ', lineWidth);
        receiptText += repeatChar(' ', lineWidth);
        return receiptText;
    }

    /**
     * Builds the same receipt without the seller name at the top, by switching hideHeader on just
     * for this call; the address block is still included.
     */
    public String buildPreviewText() {
        hideHeader = true;
        String previewText = buildReceiptText();
        hideHeader = false;
        return previewText;
    }

    /**
     * Returns the profile's header text, centred and followed by a blank line, or null when there
     * is none.
     */
    public String buildNoteText() {
        String noteText = "";

        String footerText = buildFooterText();
        if (footerText != null) {
            noteText += footerText;
            noteText += repeatChar(' ', lineWidth);
        }

        return noteText.isEmpty() ? null : noteText;
    }

    /**
     * Notified once the invoice page has received its data, when a bitmap capture can proceed
     * without waiting.
     */
    public interface ReadyListener {
        void onReady();
    }
}
