package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.PasswordCheckFragment;

import app.dialogs.HomeFragment;
import app.dialogs.ReportFilterDialog;
import app.dialogs.SummaryFragment;
import app.storage.PreferenceStore;
import base.BaseActivity;

/**
 * The launcher: a pager with the home grids (HomeFragment) and the summary (SummaryFragment).
 * HomeFragment hands the grid entries that need this screen to the on*MenuAction methods.
 */
public class HomeActivity extends BaseActivity {

    private ViewPager pager;

    private static class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fm) {
            // SummaryFragment learns through setUserVisibleHint that its page is shown.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return position == 0 ? HomeFragment.newInstance() : SummaryFragment.newInstance(null);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Home" : "Summary";
        }
    }

    /**
     * page_request 2 (the day's and overdue summary) shows the summary page. There is no orders
     * page, so 3 (an order received) and no request show the home page.
     */
    private void showRequestedPage(Intent intent) {
        pager.setCurrentItem(intent.getIntExtra("page_request", 0) == 2 ? 1 : 0);
    }

    /** The register of all bills, for the dates and customer picked in the filter. */
    public void onBillMenuAction() {
        ReportFilterDialog.newInstance(2, null).show(getSupportFragmentManager(), "report");
    }

    public void onPrinterMenuAction() {
        Intent intent = new Intent(this, PrintPreferences.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /** The summary page, whose reports button lists every report. */
    public void onReportMenuAction() {
        pager.setCurrentItem(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        pager = findViewById(R.id.home_pager);
        pager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.home_tabs);
        tabs.setupWithViewPager(pager);
        showRequestedPage(getIntent());
        // An app PIN set in Privacy settings is asked for at the start; a recreated screen asks on
        // while the restored PIN dialog is still open.
        boolean locked = savedInstanceState == null
                ? PreferenceStore.getInstance(this).getBoolean(getString(R.string.pref_app_pin_enabled_key), false)
                : getSupportFragmentManager().findFragmentByTag("app_pin") != null;
        if (locked) {
            askAppPin();
        }
    }

    /** The home grids stay hidden until PasswordCheckFragment (app PIN, action 2) accepts the PIN; cancel closes the app. */
    private void askAppPin() {
        pager.setVisibility(View.INVISIBLE);
        PasswordCheckFragment pin = (PasswordCheckFragment) getSupportFragmentManager().findFragmentByTag("app_pin");
        if (pin == null) {
            pin = PasswordCheckFragment.newInstance(2, 0);
            pin.show(getSupportFragmentManager(), "app_pin");
        }
        pin.setResultListener(new PasswordCheckFragment.ResultListener() {
            @Override
            public void onResult(int result, int actionId, int requestCode) {
                if (result == 1) {
                    pager.setVisibility(View.VISIBLE);
                } else if (result == 3) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showRequestedPage(intent);
    }
}
