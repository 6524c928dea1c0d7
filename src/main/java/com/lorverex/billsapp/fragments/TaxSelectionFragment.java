/*
 * Shows a dialog for choosing the taxes to apply, as one or two pages in a ViewPager with tabs.
 * newInstance stores the taxes as a JSON string plus a flag in the arguments, and onCreate parses
 * them back, picks the listener and decides from the region whether a tax-entry page comes before
 * the selection page. The pager adapter records each page it creates or restores in a map keyed by
 * position. Save walks that map in order and merges each page's taxes into one array for the
 * listener, while Cancel reports result 0 with no taxes.
 */
package com.lorverex.billsapp.fragments;

import app.util.AppUtils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.dialogs.TaxSelectFragment;
import app.dialogs.TaxEntryFragment;

public class TaxSelectionFragment extends DialogFragment {

    /**
     * result is 1 from Save and 0 from Cancel; taxes is null on Cancel or when no page returned
     * any; id repeats selectedId unchanged.
     */
    public interface TaxSelectionListener {
        void onTaxesSelected(int result, JSONArray taxes, int id);
    }

    /**
     * Reads showTabs, taxesArray and showHsn from the enclosing fragment, so it must be built
     * after onCreate has set them, as onCreateView does.
     */
    private class TaxPagerAdapter extends FragmentPagerAdapter {

        @Override
        public int getCount() {
            // Two pages when showTabs is set, with entry at 0 and selection at 1; otherwise only
            // the selection page, at 0.
            return showTabs ? 2 : 1;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if (showTabs) {
                if (position == 0) {
                    return getString(R.string.tax_title_entry);
                }
                if (position == 1)
                    return getString(R.string.tax_title_selection);
            } else {
                if (position == 0)
                    return getString(R.string.tax_title);
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            if (showTabs) {
                if (position == 0)
                    f = TaxEntryFragment.newInstance(taxesArray, showHsn);
                else if (position == 1) {
                    f = TaxSelectFragment.newInstance(taxesArray);
                } else
                    return null;
            } else {
                if (position == 0)
                    f = TaxSelectFragment.newInstance(taxesArray);
                else
                    return null;
            }
            // Records each page under its position so Save can read its taxes. Pages restored
            // after recreation are recorded in instantiateItem.
            fragments.put(position, f);
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns a child fragment the child manager already holds
            // without calling getItem, so the map is refreshed here as well.
            Object f = super.instantiateItem(container, position);
            fragments.put(position, f);
            return f;
        }

        TaxPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
    }

    /**
     * Held per instance, so each dialog reports only to the listener it was created with. A
     * restored dialog falls back to its activity.
     */
    private TaxSelectionListener callback;
    /**
     * Holds the parsed input until Save replaces it with the merged result; null when no taxes
     * were given or the JSON failed to parse.
     */
    private JSONArray taxesArray;
    /**
     * A tag passed back unchanged in both callbacks; -1 unless setSelectedId was called.
     */
    private int selectedId = -1;
    /**
     * The keys are boxed Integer positions, so Save's get(i) with an int index finds them.
     */
    private HashMap fragments = new HashMap();
    private boolean showTabs = false, showHsn = false;

    /**
     * JSONArray cannot go into a bundle, so the taxes travel in their toString form and are parsed
     * again in onCreate.
     */
    public static TaxSelectionFragment newInstance(JSONArray taxes, boolean showhsn, TaxSelectionListener l) {
        Bundle args = new Bundle();
        args.putString("taxes", taxes != null ? taxes.toString() : null);
        args.putBoolean("showhsn", showhsn);
        TaxSelectionFragment f = new TaxSelectionFragment();
        f.setArguments(args);
        f.callback = l;
        return f;
    }

    /**
     * Also writes the id into the arguments so that a recreated dialog reads it back in onCreate;
     * while the arguments are null, only the field changes.
     */
    public void setSelectedId(int id) {
        selectedId = id;
        Bundle args = getArguments();
        if (args != null)
            args.putInt("selectedId", id);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String jsonArray = args.getString("taxes", null);
            if (jsonArray != null) {
                try {
                    taxesArray = new JSONArray(jsonArray);
                } catch (JSONException e) {
                    taxesArray = null;
                }
            }
            showHsn = args.getBoolean("showhsn", false);
            // Falls back to the current field when the key is absent, keeping -1 or a value set
            // before onCreate.
            selectedId = args.getInt("selectedId", selectedId);
        }
        if (callback == null && getActivity() instanceof TaxSelectionListener) {
            callback = (TaxSelectionListener) getActivity();
        }
        // Set here, before onCreateView builds the adapter, because getCount and getItem read it.
        showTabs = AppUtils.isIndiaRegion(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_tax_dialog, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the keyboard closed when the dialog opens and resizes the window once the keyboard
        // appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ViewPager viewPager = rootView.findViewById(R.id.vpPager);
        Button btnSave = rootView.findViewById(R.id.btn_save);
        Button btnCancel = rootView.findViewById(R.id.btn_cancel);
        TaxPagerAdapter pagerAdapter = new TaxPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TabLayout tabLayout = rootView.findViewById(R.id.tab_container);
        // Tabs take their labels from the adapter's page titles; with one page there is a single
        // tab with the plain tax title.
        tabLayout.setupWithViewPager(viewPager);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh array, so the taxes passed in come back only if a page reports
                // them again.
                taxesArray = new JSONArray();
                // Visits positions 0 to size-1, so page order sets the merge order, and entered
                // taxes come before selected ones when both pages exist. A page the pager has not
                // instantiated is not in the map and adds nothing.
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment f = (Fragment) fragments.get(i);
                    if (f instanceof TaxEntryFragment) {
                        TaxEntryFragment entryFragment = (TaxEntryFragment) f;
                        JSONArray ftValues = entryFragment.collectTaxes();
                        if (ftValues != null) {
                            for (int k = 0; k < ftValues.length(); k++) {
                                try {
                                    taxesArray.put(ftValues.getJSONObject(k));
                                } catch (JSONException e) {
                                    if (AppUtils.debugMode) e.printStackTrace();
                                }
                            }
                        }
                    } else if (f instanceof TaxSelectFragment) {
                        TaxSelectFragment selectFragment = (TaxSelectFragment) f;
                        JSONArray ftValues = selectFragment.getSelectedTaxes();
                        if (ftValues != null) {
                            for (int k = 0; k < ftValues.length(); k++) {
                                try {
                                    taxesArray.put(ftValues.getJSONObject(k));
                                } catch (JSONException e) {
                                    if (AppUtils.debugMode) e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // An empty result is reported as null, the same value Cancel passes.
                if (taxesArray.length() == 0)
                    taxesArray = null;

                if (callback != null)
                    callback.onTaxesSelected(1, taxesArray, selectedId);
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onTaxesSelected(0, null, selectedId);
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Applied after super.onStart shows the dialog; both dimensions follow the
                // content.
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
