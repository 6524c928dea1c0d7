/*
 * Lets the user enter one payment method through PaymentDetailsFragment, the only page of a tabbed
 * ViewPager, and stores it in PreferenceStore. When the fragment reports ready through onReady,
 * any previously saved JSON is parsed and its first "upi" method is pushed back into the fragment,
 * either as bank details or as a UPI address. On save, the fragment's details go into a fresh
 * PaymentMethods, which is serialized and written under pref_payment_methods. The UPI id is
 * written under key_upi_id, and then the activity finishes. Cancel and the Up button close the
 * screen without writing anything.
 */
package com.lorverex.billsapp.activities;

import com.lorverex.billsapp.R;
import app.util.AppUtils;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.PaymentDetailsFragment;
import app.model.PaymentMethods;
import app.storage.PreferenceStore;

import com.google.android.material.tabs.TabLayout;

import ui.ActionBarHelper;

import java.util.Scanner;
import java.util.regex.MatchResult;

import base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPaymentMethodsActivity extends BaseActivity implements PaymentDetailsFragment.ReadyListener {

    private PreferenceStore preferences;
    private PaymentDetailsFragment paymentFragment;
    /**
     * Set only by the save handler, just before saveAndClose writes it under key_upi_id, so it
     * stays null while the screen is being filled.
     */
    private String selectedVpa = null;

//    private class to view adapter selected payment methods
    private class PaymentPagerAdapter extends FragmentPagerAdapter {

        PaymentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Gives a title for positions 0 and 1, but getItem gives a fragment only for position 0.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_upi);
                case 1:
                    return getString(R.string.tab_bank);
            }

            return null;
        }

        /**
         * Position 0 returns the single fragment instance created in onCreate, so the pager always
         * shows that one object; any other position gets null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return paymentFragment;
            }

            return null;
        }

        @Override
        public int getCount() {
            // With one page, the TabLayout linked in onCreate shows a single tab.
            return 1;
        }
    }

    /**
     * Writes the serialized methods and the chosen UPI id, then finishes; callers must set
     * selectedVpa first, as the save handler does.
     */
    private void saveAndClose(String paymentDetails) {
        preferences.putString(this.getString(R.string.pref_payment_methods), paymentDetails);
        preferences.putString(this.getString(R.string.key_upi_id), selectedVpa);
        this.finish();
    }

    /**
     * Callback of PaymentDetailsFragment.ReadyListener; it reads preferences and writes into
     * paymentFragment, so it relies on both having been set in onCreate.
     */
    @Override
    public void onReady() {
        String paymentDetails = preferences.getString(this.getString(R.string.pref_payment_methods),
                null);

//        if previous payment methods exist,
//        fill details
        if (paymentDetails != null) {
            try {
                JSONObject obj = new JSONObject(paymentDetails);
                PaymentMethods paymentObj = new PaymentMethods(obj);

                String paymentType;
                // Only the first method whose type is "upi" is used; both its success path and its
                // missing-key error return at once, so later methods are never looked at.
                for (int i = 0; i < paymentObj.getMethodCount(); i++){
                    paymentType = paymentObj.getType(i);

                    if (paymentType.equals("upi")) {
                        JSONObject paymentParam;
                        paymentParam = paymentObj.getParameters(i);

                        try {

                            // getString throws JSONException when "vpa" or "Name" is absent, which
                            // ends the method without filling the fragment.
                            String vpa = paymentParam.getString("vpa");
                            String merchName = paymentParam.getString("Name");

                            Scanner scanner = new Scanner(vpa);

                            if (scanner.findInLine("([0-9]+)@([A-Za-z0-9]+).ifsc.npci") != null) {
                                MatchResult match = scanner.match();

                                String accountNum = null, ifsc = null;

                                if (match.groupCount() > 0) {
                                    accountNum = match.group(1);
                                    ifsc = match.group(2);
                                    paymentFragment.fillBankDetails(merchName, accountNum, ifsc);
                                }

                            } else {
                                paymentFragment.fillUpiDetails(vpa, merchName);
                            }

                            // The stored UPI id is rewritten with the address just read, whichever
                            // of the two forms was filled.
                            preferences.putString(this.getString(R.string.key_upi_id), vpa);
                            return;

                        } catch (JSONException exception) {
                            if (AppUtils.debugMode) {
                                exception.printStackTrace();
                            }
                            return;
                        }
                    }
                }

            } catch (JSONException exception) {
                // Malformed stored JSON leaves the fragment empty; the stack trace is printed only
                // in debug mode.
                if (AppUtils.debugMode) {
                    exception.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_set_payment_methods);

        // Created before the adapter, so getItem never hands out a null page for position 0.
        paymentFragment = PaymentDetailsFragment.newInstance(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        FragmentManager fm = getSupportFragmentManager();

        PaymentPagerAdapter pagerAdapter = new PaymentPagerAdapter(fm);


        ViewPager vp_payment = (ViewPager) findViewById(R.id.payment_methods_pager);
        TabLayout tabLayout_payment = findViewById(R.id.payment_methods_tabs);

        vp_payment.setAdapter(pagerAdapter);
        tabLayout_payment.setupWithViewPager(vp_payment);

        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setHomeAsUpEnabled(true);
        }

        // onReady and saveAndClose both read this field, so they depend on onCreate having reached
        // this line.
        preferences = PreferenceStore.getInstance(this);

        final Button saveButton = (Button) findViewById(R.id.btn_save_payment_methods);
        final Button cancelButton = (Button) findViewById(R.id.btn_cancel_payment_methods);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PaymentMethods payments = new PaymentMethods();
                // A null result here, or a null JSON string below, keeps the activity open with
                // nothing saved.
                String accountDetail = paymentFragment.buildPaymentDetails();

                if (accountDetail != null) {

                    payments.addMethod(accountDetail);
                    String paymentDetails = payments.toJson();

                    if (paymentDetails != null) {
                        // selectedVpa must be set before saveAndClose, which writes it under
                        // key_upi_id.
                        selectedVpa = payments.getUpiVpa();
                        saveAndClose(paymentDetails);
                    }

                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel closes the screen without touching the stored preferences.
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up button closes this screen, and the item is still passed on to super.
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
}
