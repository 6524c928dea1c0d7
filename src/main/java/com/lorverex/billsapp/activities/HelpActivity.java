/*
 * Shows a help screen whose text is the help_text string resource rendered as HTML in the
 * info_message view. An analytics event carrying the activity's simple class name is logged on
 * create and again on each resume.
 */
package com.lorverex.billsapp.activities;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.lorverex.billsapp.R;

import java.util.HashMap;

import base.BaseActivity;

import analytics.Analytics;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        HashMap<String, String> params = new HashMap<>();
        params.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("create_activity", params);

        TextView helpView = (TextView) this.findViewById(R.id.info_message);
        // If the layout has no info_message view, the text is not set.
        if (helpView != null) {
            helpView.setText(Html.fromHtml(getString(R.string.help_text)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so resume_activity is logged once for each resume.
        HashMap<String, String> params = new HashMap<>();
        params.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", params);
    }
}
