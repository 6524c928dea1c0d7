/*
 * Shows a web page in a WebView, taking its address from the "url" extra. Without that extra, the
 * activity finishes right after setting its layout.
 */
package com.lorverex.billsapp.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.lorverex.billsapp.R;

import base.BaseActivity;

public class TermsAndConditionsActivity
        extends BaseActivity {

    private String url = null;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_and_conditions);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            url = bundle.getString("url", null);

        }

        webView = (WebView) findViewById(R.id.webView);

        // Only the given address is loaded, and no WebView settings are changed here.
        if (url != null) {

            webView.loadUrl(url);

        } else {

            finish();

        }

    }

}
