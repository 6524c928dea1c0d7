/*
 * Shows the privacy policy in a WebView, loading the address held in the privacy_policy string
 * resource, with the up arrow set to act as back.
 */
package com.lorverex.billsapp.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.lorverex.billsapp.R;

import ui.ActionBarHelper;

import base.BaseActivity;

public class PrivacyPolicyActivity extends BaseActivity {

    private void setupActionBar() {
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        setupActionBar();

        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(getString(R.string.privacy_policy));

    }
}
