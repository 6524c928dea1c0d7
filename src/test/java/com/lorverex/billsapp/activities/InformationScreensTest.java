/*
 * Builds the help, privacy, terms and sample-invoice screens with Robolectric and checks what each
 * shows. Help shows its text resource, the privacy screen loads its string resource as a URL, the
 * terms screen loads the "url" extra it is given, and the sample viewer pages through two samples.
 */
package com.lorverex.billsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorverex.billsapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTestBase;

/** Help, privacy policy, terms and the sample invoices, started as the system starts them. */
public class InformationScreensTest extends AppTestBase {

    @Test
    public void informationScreensShowTheirContent() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.help_text), ((TextView) help.findViewById(R.id.info_message)).getText().toString());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals(policy.getString(R.string.privacy_policy),
                shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl());

        // A made-up address that is passed in as the "url" extra and must come back as the page
        // loaded.
        String url = "https://www.billing-app.example/terms";
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class,
                new Intent(app, TermsAndConditionsActivity.class).putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        // Started without a "url" extra, the terms screen finishes at once.
        assertTrue(Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get().isFinishing());

        SampleInvoiceViewer samples = Robolectric.buildActivity(SampleInvoiceViewer.class).setup().get();
        // The sample viewer offers exactly two pages.
        assertEquals(2, ((ViewPager) samples.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
