/*
 * Builds a GSTR-3B summary and shows it in a WebView page. onCreate reads a date range from the
 * intent extras, sets up a two-decimal number format and the WebView, then calls loadReport.
 * loadReport starts a worker thread running buildReportJson and loads the report page.
 * buildReportJson reads the business GSTIN and name, turns the dates into a year and month, sums
 * two sets of bills into the double fields, and packs the totals as rupee strings in a JSONObject.
 * Once the page has loaded, the UI thread waits on the activity's monitor for the worker, then
 * hands the escaped JSON to the page's loadGSTData function, or closes the activity if there is no
 * data.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;

import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.InvoiceSummary;
import app.model.ProfileDetails;

import app.storage.BillRepository;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;

public class Gstr3bReportActivity extends BaseActivity {

    /**
     * Source of the bills for both passes; the query with arguments 1, 2 feeds the outward totals
     * and the one with 1, 1 feeds the ITC totals.
     */
    private BillRepository billsDatabase;
    private String fromDate = null;
    private String toDate = null;
    private String gstin = null;
    private String year = null;
    private String month = null;
    private String legalName = null;

    private ProgressDialog progressDialog;
    private WebView reportWebView;
    /**
     * Shared between the worker thread and the UI thread, and only read or cleared inside the
     * activity's monitor.
     */
    private boolean regenerateJson = false;
    /**
     * Single-quoted JavaScript string literal holding the report JSON; it stays null when
     * buildReportJson returns null, and that makes the page callback finish the activity.
     */
    private String jsonScript = null;
    private NumberFormat decimalFormat = NumberFormat.getInstance(Locale.US);

    private ArrayList invalidOutwardInvoices = new ArrayList<Bill>();
    private ArrayList invalidItcInvoices = new ArrayList<Bill>();
    /**
     * Maps a state label to an object with formatted total_taxable and total_igst strings and type
     * 1; entries for the same label are merged.
     */
    private JSONObject interStateOutwards = new JSONObject();

    /**
     * Running sums added with += and never reset; loadReport runs only from onCreate, so each sum
     * covers a single pass over the bills.
     */
    private double totalOutwardTaxable;
    private double totalOutwardCgst;
    private double totalOutwardSgst;
    private double totalOutwardIgst;
    private double totalOutwardCess;
    private double totalOutwardNilTaxable;

    private double totalItcCgst;
    private double totalItcSgst;
    private double totalItcIgst;
    private double totalItcCess;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gst_report);
        setupActionBar();

        if (getIntent().getExtras() != null) {
            fromDate = getIntent().getExtras().getString("from_date", null);
            toDate = getIntent().getExtras().getString("from_to", null);
        }

        // Locale.US keeps '.' as the decimal separator; with exactly two digits, no grouping and
        // HALF_UP, 1234.5 formats as "1234.50" and 1234.567 as "1234.57".
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the dialog stays up until dismissProgress runs in the page callback.
        progressDialog.setCancelable(false);

        billsDatabase = BillRepository.getInstance(this);
        reportWebView = (WebView) findViewById(R.id.report_view);
        reportWebView.getSettings().setLoadWithOverviewMode(true);
        reportWebView.getSettings().setUseWideViewPort(true);
        // JavaScript must be on for the javascript:loadGSTData(...) URL that loadReport sends to
        // the page.
        reportWebView.getSettings().setJavaScriptEnabled(true);
        reportWebView.getSettings().setDomStorageEnabled(true);
        reportWebView.getSettings().setBuiltInZoomControls(true);
        reportWebView.getSettings().setDisplayZoomControls(false);
        reportWebView.getSettings().setAllowFileAccess(true);

        if (AppUtils.debugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        FloatingActionButton fabWeb = (FloatingActionButton)findViewById(R.id.fab_web);
        FloatingActionButton fabPrint = (FloatingActionButton)findViewById(R.id.fab_print);

        // FAB for printing
        fabWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printReport();
            }
        });
        fabPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printReport();
            }
        });

        loadReport();
    }

    private void printReport() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // The adapter prints whatever the WebView has rendered, so printing before the data has
        // been injected gives the empty page.
        PrintDocumentAdapter printAdapter = reportWebView.createPrintDocumentAdapter();
        String reportTitle = getString(R.string.nav_gstr3b) + " Document";
        PrintAttributes.Builder printAttrs = new PrintAttributes.Builder();
        printAttrs.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        printManager.print(reportTitle, printAdapter, printAttrs.build());
    }

    private void showProgress() {
        // Checking isShowing lets these be called more than once without showing or dismissing the
        // dialog twice.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Doubles every backslash, so that once the JSON is wrapped in a JavaScript string literal it
     * reads back as the same text; for example, the JSON text x\"y becomes x\\"y inside the
     * literal, which evaluates to x\"y again.
     */
    private String escapeBackslashes(String json) {
        if (json != null) {
            return json.replaceAll("\\\\","\\\\\\\\"); // escape backslashes
        }
        return null;
    }

    private void loadReport() {
        showProgress();
        // Set before the worker starts so the page callback knows to wait. It is cleared only
        // after notify, inside the same monitor as the wait.
        regenerateJson = true;

        (new Thread() {
            @Override
            public void run() {
                super.run();

                JSONObject gstrObject = buildReportJson();
                if (gstrObject != null) {
                    String js = escapeBackslashes(gstrObject.toString());
                    // Each ' becomes \' and the whole text is wrapped in single quotes, giving one
                    // string argument for loadGSTData.
                    jsonScript = "'" + js.replaceAll("'", "\\\\'") + "'"; // escape quotes
                }

                synchronized (Gstr3bReportActivity.this) {
                    Gstr3bReportActivity.this.notify();
                    regenerateJson = false;
                }
            }
        }).start();

        // The client is set before loadUrl so that the onPageFinished callback for the report page
        // is not missed.
        reportWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Posted to the UI thread's queue; the runnable blocks that thread in wait until
                // the worker calls notify, then reads jsonScript. If the worker finished first,
                // the flag is already false and no wait happens.
                reportWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // wait for the background thread to finish building the report data
                        synchronized (Gstr3bReportActivity.this) {
                            if (regenerateJson) {
                                try {
                                    Gstr3bReportActivity.this.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (jsonScript != null) {
                            dismissProgress();
                            String loadJsCode = "javascript:loadGSTData(" + jsonScript + ")";
                            reportWebView.loadUrl(loadJsCode);
                        } else {
                            dismissProgress();
                            finish();
                        }
                    }
                });
            }
        });
        reportWebView.loadUrl(getString(R.string.gstr_assets_url));
    }
    /**
     * Runs on the worker thread, so the failure toasts go through runOnUiThread. Returns true only
     * when both dates are set and fall in the same calendar year; year and month both come from
     * fromDate. Calendar.MONTH is 0-based, so index 0 picks the first name of the default locale's
     * month names, and an index above 11 leaves month unset.
     */
    private boolean resolveReportPeriod() {
        if (toDate != null && fromDate != null) {
            Date fromDateObj = AppUtils.parseDate(fromDate);
            Date toDateObj = AppUtils.parseDate(toDate);

            Calendar fromCal = Calendar.getInstance();
            Calendar toCal = Calendar.getInstance();
            fromCal.setTime(fromDateObj);
            toCal.setTime(toDateObj);

            if (fromCal.get(Calendar.YEAR) == toCal.get(Calendar.YEAR)) {
                this.year = String.valueOf(fromCal.get(Calendar.YEAR));
                int monthIndex = fromCal.get(Calendar.MONTH);

                String[] months = new DateFormatSymbols().getMonths();
                if (monthIndex <= 11) this.month = months[monthIndex];
                return true;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Gstr3bReportActivity.this, getString(R.string.reports_unsupported_msg), Toast.LENGTH_LONG).show();
                }
            });

            return false;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Gstr3bReportActivity.this, getString(R.string.reports_unsupported_msg), Toast.LENGTH_LONG).show();
            }
        });
        return false;
    }

    /**
     * Returns null, with no totals computed, when there is no GSTIN or no usable period; otherwise
     * it always returns an object. The ttl_outwards_taxable value adds nil-taxable to taxable, so
     * 1000.00 and 250.00 give "₹ 1250.00".
     */
    private JSONObject buildReportJson() {
        if (!loadBusinessDetails()) {
            return null;
        }

        if (!resolveReportPeriod()) {
            return null;
        }

        computeOutwardTotals();
        computeItcTotals();

        JSONObject gstrObject = new JSONObject();
        try {
            gstrObject.put("gstin", gstin);
            gstrObject.put("year", year);
            gstrObject.put("month", month);
            gstrObject.put("legal_name", legalName);

            gstrObject.put("outwards_taxable", "₹ " + decimalFormat.format(totalOutwardTaxable));
            gstrObject.put("outwards_igst", "₹ " + decimalFormat.format(totalOutwardIgst));
            gstrObject.put("outwards_cgst", "₹ " + decimalFormat.format(totalOutwardCgst));
            gstrObject.put("outwards_sgst", "₹ " + decimalFormat.format(totalOutwardSgst));
            gstrObject.put("outwards_cess", "₹ " + decimalFormat.format(totalOutwardCess));
            gstrObject.put("outwards_nil_taxable", "₹ " + decimalFormat.format(totalOutwardNilTaxable));
            gstrObject.put("ttl_outwards_taxable", "₹ " + decimalFormat.format(totalOutwardTaxable + totalOutwardNilTaxable));
            gstrObject.put("ttl_outwards_igst", "₹ " + decimalFormat.format(totalOutwardIgst));
            gstrObject.put("ttl_outwards_cgst", "₹ " + decimalFormat.format(totalOutwardCgst));
            gstrObject.put("ttl_outwards_sgst", "₹ " + decimalFormat.format(totalOutwardSgst));
            gstrObject.put("ttl_outwards_cess", "₹ " + decimalFormat.format(totalOutwardCess));

            gstrObject.put("itc_igst", "₹ " + decimalFormat.format(totalItcIgst));
            gstrObject.put("itc_cgst", "₹ " + decimalFormat.format(totalItcCgst));
            gstrObject.put("itc_sgst", "₹ " + decimalFormat.format(totalItcSgst));
            gstrObject.put("itc_cess", "₹ " + decimalFormat.format(totalItcCess));

            gstrObject.put("ttl_itc_igst", "₹ " + decimalFormat.format(totalItcIgst));
            gstrObject.put("ttl_itc_cgst", "₹ " + decimalFormat.format(totalItcCgst));
            gstrObject.put("ttl_itc_sgst", "₹ " + decimalFormat.format(totalItcSgst));
            gstrObject.put("ttl_itc_cess", "₹ " + decimalFormat.format(totalItcCess));

            gstrObject.put("inter_state_outwards", interStateOutwards);
        } catch (JSONException e) {
        }

        return gstrObject;
    }

    private void computeOutwardTotals() {
        // A bill whose tax summary comes back null is not summed; it is only kept in
        // invalidOutwardInvoices, whose size is logged in debug mode.
        ArrayList<Bill> bills = billsDatabase.queryBillsFiltered(null, 1, 2, fromDate, toDate);
        for (Bill bill : bills) {
            InvoiceSummary summary = AppUtils.computeTaxSummary(bill, null);
            if (summary != null) {
                HashMap stateWiseTax = summary.getExtras();

                totalOutwardTaxable += summary.getTaxableTotal();
                totalOutwardCgst += summary.getSgstTotal();
                totalOutwardSgst += summary.getSgstTotal();
                totalOutwardIgst += summary.getIgstTotal();
                totalOutwardCess += summary.getCessTotal();
                totalOutwardNilTaxable += summary.getUntaxedTotal();

                // Summaries with isTinValid() true are left out of the state-wise breakdown, and so
                // are those with no extras and a cess total of zero or less.
                if (!summary.isTinValid() && (!stateWiseTax.isEmpty() || !(summary.getCessTotal() <= 0.0))) {
                    // The two-digit state prefix of the business GSTIN is compared with the bill's
                    // state code. Integer.parseInt throws NumberFormatException if the first two
                    // characters are not digits.
                    String[] states = getResources().getStringArray(R.array.state_name);
                    StringBuilder stateNameBuilder = new StringBuilder();

                    int stateCode = summary.getStateCode();
                    int gstCode = Integer.parseInt(gstin.substring(0, 2));

                    // only supplies to another state count as inter-state outwards
                    if (stateCode != gstCode) {
                        double taxable = summary.getTaxableTotal();
                        double igst = summary.getIgstTotal();

                        // The default label keeps bills with an unmatched state code apart by
                        // invoice number; the loop below swaps it for the first state entry that
                        // contains the zero-padded code, for example "07" for code 7.
                        stateNameBuilder.append("Unknown")
                                .append(" (Invoice:")
                                .append(bill.getBillNumber())
                                .append(")");

                        for (String state : states) {
                            if (state.contains(String.format(Locale.US, "%02d", stateCode))) {
                                stateNameBuilder.setLength(0);
                                stateNameBuilder.append(state);
                                break;
                            }
                        }

                        try {
                            String stateName = stateNameBuilder.toString();
                            // When a label already exists, its formatted strings are read back
                            // with getDouble and added to this bill's amounts; for example, a
                            // stored "100.00" plus 50.5 is written back as "150.50".
                            JSONObject jsonObject = interStateOutwards.isNull(stateName) ? null : interStateOutwards.getJSONObject(stateName);
                            if (jsonObject != null) {
                                taxable += jsonObject.getDouble("total_taxable");
                                igst += jsonObject.getDouble("total_igst");
                                jsonObject.put("total_taxable", decimalFormat.format(taxable));
                                jsonObject.put("total_igst", decimalFormat.format(igst));
                            } else {
                                jsonObject = new JSONObject();
                                jsonObject.put("total_taxable", decimalFormat.format(taxable));
                                jsonObject.put("total_igst", decimalFormat.format(igst));
                                jsonObject.put("type", 1);

                                interStateOutwards.put(stateName, jsonObject);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            } else {
                invalidOutwardInvoices.add(bill);
            }
        }

        if (AppUtils.debugMode) {
            Log.d("GSTR3B", "Total Outward Taxable: " + totalOutwardTaxable);
            Log.d("GSTR3B", "Total Outward CGST: " + totalOutwardCgst);
            Log.d("GSTR3B", "Total Outward SGST: " + totalOutwardSgst);
            Log.d("GSTR3B", "Total Outward IGST: " + totalOutwardIgst);
            Log.d("GSTR3B", "Total Outward CESS: " + totalOutwardCess);
            Log.d("GSTR3B", "Total Outward NIL: " + totalOutwardNilTaxable);
            Log.d("GSTR3B", "Invalid Invoices: " + invalidOutwardInvoices.size());
        }
    }

    private void computeItcTotals() {
        // Bills whose summary is null are skipped from the ITC sums and only collected in
        // invalidItcInvoices for the debug log.
        ArrayList<Bill> bills = billsDatabase.queryBillsFiltered(null, 1, 1, fromDate, toDate);
        for (Bill bill : bills) {
            InvoiceSummary summary = AppUtils.computeTaxSummary(bill, null);
            if (summary != null) {
                // Only summaries with isTinValid() true add to the ITC totals.
                if (summary.isTinValid()) {
                    totalItcCgst += summary.getSgstTotal();
                    totalItcSgst += summary.getSgstTotal();
                    totalItcIgst += summary.getIgstTotal();
                    totalItcCess += summary.getCessTotal();
                }
            } else {
                invalidItcInvoices.add(bill);
            }
        }

        if (AppUtils.debugMode) {
            Log.d("GSTR3B", "Total ITC CGST: " + totalItcCgst);
            Log.d("GSTR3B", "Total ITC SGST: " + totalItcSgst);
            Log.d("GSTR3B", "Total ITC IGST: " + totalItcIgst);
            Log.d("GSTR3B", "Total ITC CESS: " + totalItcCess);
            Log.d("GSTR3B", "Invalid Invoices: " + invalidItcInvoices.size());
        }
    }

    /**
     * Loads the GSTIN and legal name of the selected business
     *
     * @return false, after showing a message, when no GSTIN is set
     */
    private boolean loadBusinessDetails() {
        ProfileDetails businessObj = null;
        String cidKey = getString(R.string.cid_key);
        // The selected business id is read from preferences under the cid_key string; with no id
        // or no stored profile, gstin keeps its earlier value and the empty check below fails.
        String firmId = PreferenceStore.getInstance(this).getString(cidKey, null);
        if (firmId != null) {
            businessObj = ProfileStore.getInstance(this).getProfile(firmId);
        }

        if (businessObj != null) {
            gstin = businessObj.getTin();
            legalName = businessObj.getFirmName();
        }

        if (gstin == null || gstin.isEmpty()) {
            // This runs on the worker thread, so the toast is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Gstr3bReportActivity.this, getString(R.string.edit_business_reqd), Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }

        return true;
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
