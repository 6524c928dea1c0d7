package com.lorverex.billsapp.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.InvoiceFormat;
import app.util.AppUtils;
import base.BaseActivity;
import ui.ActionBarHelper;

/**
 * Previews an invoice format (extra "format", e.g. Template_6) with the item settings being edited
 * (extra "data", the settings JSON array): the format's page is loaded and given those settings.
 */
public class BillFormatReviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_format_review);
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String format = getIntent().getStringExtra("format");
        if (format == null) {
            finish();
            return;
        }
        JSONArray customItems = null;
        String data = getIntent().getStringExtra("data");
        if (data != null) {
            try {
                customItems = new JSONArray(data);
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        JSONObject formatJson = new InvoiceFormat(format, null, null, customItems).toJson();
        // Passed to the page as a single-quoted JavaScript string, as the bill screens do.
        final String settings = "'" + String.valueOf(formatJson).replace("\\", "\\\\").replace("'", "\\'") + "'";
        WebView webView = findViewById(R.id.format_review_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:setBillFormat2(" + settings + ")");
                view.loadUrl("javascript:setLanguage()");
            }
        });
        webView.loadUrl(getString(R.string.billtemplate2, format.toLowerCase()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
