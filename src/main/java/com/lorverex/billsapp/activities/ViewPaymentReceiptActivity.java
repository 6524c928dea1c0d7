/*
 * Shows a payment receipt in a WebView from payment, invoice and profile JSON passed as intent
 * extras, and lets the user print it or share it as a PNG. onCreate parses the extras, builds the
 * image paths, configures the WebView and buttons, then calls loadReceipt. loadReceipt builds the
 * receipt JSON on the UI thread before it sets the client. Once the receipt page finishes loading,
 * the callback passes that finished string to the page's setReceiptData function, so no background
 * thread or wait is involved.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Random;

import base.BaseActivity;

import analytics.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.PreferenceStore;

public class ViewPaymentReceiptActivity extends BaseActivity {

	private JSONObject paymentJson;
	private JSONObject invoiceJson;
	private JSONObject profileJson;
	private JSONObject imagesJson;
	/**
	 * Stays null when not supplied; JSONObject.put with null drops the key.
	 */
	private String message = null;
	/**
	 * Starts at 0, but onCreate replaces it with 3 whenever extras exist and lack the key.
	 */
	private int receiptType = Integer.parseInt("0");
	private WebView webView;
	private ProgressDialog progressDialog;

	/**
	 * Renders the captured page into a bitmap, saves it as a PNG in the cache directory and shares
	 * it through the FileProvider authority. A null bitmap shows a toast, and failures while
	 * writing are rethrown as a RuntimeException.
	 */
	private void shareReceiptAsImage() {
		final Picture reportPicture = webView.capturePicture();
		Bitmap reportBmp = AppUtils.createPageBitmap(reportPicture);
		if (reportBmp != null) {
			Canvas canvas = new Canvas(reportBmp);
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
				Uri uri = FileProvider.getUriForFile(this, "com.lorverex.btprinter.fileprovider", file);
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

	private void printWebView(WebView webView) {
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
		String jobName = getString(R.string.app_name) + " Document";
		PrintAttributes.Builder builder = new PrintAttributes.Builder();
		builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
		printManager.print(jobName, printAdapter, builder.build());
	}

	/**
	 * Doubles each backslash so the JSON can sit inside a quoted JavaScript string; null passes
	 * through unchanged.
	 */
	private String escapeBackslashes(String data) {
		if (data != null) {
			return data.replaceAll("\\\\", "\\\\\\\\");
		}
		return null;
	}

	private void loadReceipt() {
		progressDialog.show();
		webView.loadUrl(getString(R.string.url_receipt));
		// Backslashes are doubled before single quotes are escaped and the text wrapped, which
		// yields a valid single-quoted JavaScript literal.
		final String billJson = "'" + escapeBackslashes(buildReceiptJson().toString()).replaceAll("'", "\\\\'") + "'";
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						final String js = "javascript:setReceiptData(" + billJson + ")";
						webView.loadUrl(js);
						if (!isFinishing() && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
			}
		});
	}

	private JSONObject buildImagesJson(String logo) {
		JSONObject imagesJson = new JSONObject();
		try {
			if (logo != null && !logo.isEmpty()) {
				imagesJson.put("logo", "file://" + getFilesDir().getAbsoluteFile() + "/logoDir/" + logo);
			}
			File dir = getFilesDir();
			File file = new File(dir, "signature.png");
			boolean showSign = PreferenceStore.getInstance(this).getBoolean(getString(R.string.bill_show_sign), false);
			if (file.exists() && showSign) {
				// A random query value from 1000000 to 7999999 changes the signature URL on each
				// build so the WebView does not reuse an older cached image.
				String cacheKey = "?cachekey=" + (new Random().nextInt(7000000) + 1000000);
				imagesJson.put("sign", "file://" + getFilesDir().getAbsoluteFile() + "/signature.png" + cacheKey);
			}
		} catch (Exception e) {
			if (AppUtils.debugMode) {
				e.printStackTrace();
			}
		}
		return imagesJson;
	}

	private JSONObject buildReceiptJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("profile", profileJson);
			json.put("payment", paymentJson);
			json.put("invoice", invoiceJson);
			json.put("imgs", imagesJson);
			// Type 2 and type 1 pick their own titles; any other value, including the default 3,
			// uses original_bill.
			json.put("receipt_title", (receiptType == 2) ? getString(R.string.print_copy_bill)
					: (receiptType == 1) ? getString(R.string.copy_bill) : getString(R.string.original_bill));
			json.put("message", message);
			// The receipt date is the current local time, not a date taken from the payment.
			json.put("date", AppUtils.formatDateWithPattern(
					AppUtils.getLocalTimestamp(),
					"dd-MMM-yyyy"));
		} catch (JSONException e) {
		}
		return json;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_receipt_view);

		if (getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			String payment = bundle.getString("payment", null);
			String invoice = bundle.getString("invoice", null);
			String profile = bundle.getString("profile", null);
			String logo = bundle.getString("logo", null);
			this.message = bundle.getString("message", null);
			this.receiptType = bundle.getInt("receipttype", 3);
			// A parse failure is swallowed and leaves that object and the ones after it null, so
			// their keys are then dropped from the receipt JSON.
			try {
				this.paymentJson = new JSONObject(payment);
				this.invoiceJson = new JSONObject(invoice);
				this.profileJson = new JSONObject(profile);
			} catch (JSONException e) {
			}
			// Images are built only when extras exist; otherwise imagesJson stays null and imgs is
			// omitted.
			this.imagesJson = buildImagesJson(logo);
		}

		FloatingActionButton btnReportPrint = findViewById(R.id.report_print);
		FloatingActionButton btnReportShare = findViewById(R.id.report_share);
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
				attribs.put("activity_name", ViewPaymentReceiptActivity.this.getClass().getSimpleName());
				Analytics.getInstance(ViewPaymentReceiptActivity.this).logEvent("print", attribs);
				// The print button always opens the system print dialog; this screen has no PDF
				// path.
				printWebView(webView);
			}
		});
		btnReportShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareReceiptAsImage();
			}
		});
		// Loading starts on every creation regardless of the receipt type.
		loadReceipt();
	}
}
