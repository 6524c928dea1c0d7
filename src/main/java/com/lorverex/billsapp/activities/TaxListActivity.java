/*
 * Lists the stored taxes and lets the user add, edit and select them. reloadTaxes pulls the list
 * from TaxInfoManager and installs a new TaxAdapter. Its rows open TaxEditFragment for editing and
 * write checkbox changes straight back through setSelected. The fragment reports back through
 * onTaxChanged, where action 1 triggers a reload. On first creation the add dialog opens by itself
 * when the "open" extra is set or no tax exists, and an optional menu toggles a stored auto-select
 * preference.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.fragments.TaxEditFragment;

import java.util.ArrayList;

import base.BaseActivity;

import app.model.TaxEntry;

import app.storage.PreferenceStore;
import app.storage.TaxInfoManager;

public class TaxListActivity
        extends BaseActivity
        implements TaxEditFragment.TaxChangeListener {

    private RecyclerView recyclerView;

    private PreferenceStore preferences;

    private TaxInfoManager taxRepository;

    /**
     * The adapter reads this outer field at bind time, so reloadTaxes can swap the reference as
     * long as it also installs a new adapter.
     */
    private ArrayList taxes = new ArrayList<>();

    /**
     * Set from the "open" extra and consulted only on first creation.
     */
    private boolean openAddOnStart = false;

    class TaxAdapter
            extends RecyclerView.Adapter {

        public void bindTax(TaxViewHolder holder, int position) {

            // A position past the list end binds nothing and leaves the recycled row's old
            // contents.
            if (position < taxes.size()) {

                // Row values are copied into finals so the click and check listeners below keep
                // acting on this row's tax, even after the field is replaced.
                final String key = ((TaxEntry) taxes.get(position)).getKey();

                final String name = ((TaxEntry) taxes.get(position)).getName();

                final String percentText = ((TaxEntry) taxes.get(position)).getPercentText();

                final boolean selected = ((TaxEntry) taxes.get(position)).isSelected();

                final int type = ((TaxEntry) taxes.get(position)).getType();

                holder.nameView.setText(name);

                holder.rateView.setText(percentText.concat("%"));

                // Type 0 shows the exclusive label and 1 the inclusive one; any other type leaves
                // the label text as it was.
                if (type == 0) {

                    holder.typeView.setText(TaxListActivity.this.getString(R.string.gst_alert_exclusive));

                } else if (type == 1) {

                    holder.typeView.setText(TaxListActivity.this.getString(R.string.gst_alert_inclusive));

                }

                // The old listener is removed first, because setChecked on a recycled holder would
                // otherwise fire the previous row's listener and write that row's key.
                holder.checkBox.setOnCheckedChangeListener(null);

                holder.checkBox.setChecked(selected);

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Editing passes the row's name, rate text, type and key, while the add
                        // paths pass nulls and type -1. Both use the tag "add_tax" and this
                        // activity as listener.
                        TaxEditFragment.newInstance(name, percentText, type, key, TaxListActivity.this).show(getSupportFragmentManager(), "add_tax");

                    }

                });

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The selection is saved on each toggle, without a list reload.
                        taxRepository.setSelected(key, isChecked);

                    }

                });

            }

        }

        @Override
        public TaxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_tax, parent, false);

            return new TaxViewHolder(view);

        }

        @Override
        public int getItemCount() {

            return taxes.size();

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindTax((TaxViewHolder) holder, position);

        }

        class TaxViewHolder
                extends RecyclerView.ViewHolder {

            final TextView nameView;

            final TextView rateView;

            final TextView typeView;

            final CheckBox checkBox;

            public TaxViewHolder(View itemView) {

                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.item_name);

                rateView = (TextView) itemView.findViewById(R.id.tax_rate);

                typeView = (TextView) itemView.findViewById(R.id.tax_type);

                checkBox = (CheckBox) itemView.findViewById(R.id.chk_use_gst);

            }

        }

    }

    /**
     * Synchronized on the activity. It clears the previous list, replaces the field with
     * getTaxes() and sets a fresh adapter instead of notifying the old one.
     */
    private synchronized void reloadTaxes() {

        taxes.clear();

        taxes = taxRepository.getTaxes();

        recyclerView.setAdapter(new TaxAdapter());

    }

    @Override
    public void onTaxChanged(int action) {

        // Other action codes are ignored, and the list stays as it is.
        if (action == 1) {

            reloadTaxes();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tax_list);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            openAddOnStart = bundle.getBoolean("open", false);

        }

        preferences = PreferenceStore.getInstance(this);

        taxRepository = TaxInfoManager.getInstance(this);

        recyclerView = (RecyclerView) findViewById(R.id.tax_list_recycler_view);

        recyclerView.setLayoutManager(new NPALinearLayoutManager(this));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.add_tax);

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TaxEditFragment.newInstance(null, null, -1, null, TaxListActivity.this).show(getSupportFragmentManager(), "add_tax");

            }

        });

        // Must follow the RecyclerView setup, which it uses, and come before the emptiness check
        // below, which reads the freshly loaded list.
        reloadTaxes();

        // savedInstanceState is non-null on recreation, when the fragment manager restores a
        // fragment already shown, so this auto-open runs once. For example, an empty list on first
        // launch opens the add dialog even without the extra.
        if (savedInstanceState == null && (openAddOnStart || taxes.size() == 0)) {

            TaxEditFragment.newInstance(null, null, -1, null, this).show(getSupportFragmentManager(), "add_tax");

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // When the tax menu is disabled, nothing is inflated here and the superclass decides.
        if (AppUtils.isTaxMenuEnabled(this)) {

            MenuInflater inflater = getMenuInflater();

            inflater.inflate(R.menu.tax_list, menu);

            MenuItem primaryItem = menu.findItem(R.id.chk_set_primary_tax);

            // An unset preference counts as true, so the item starts checked.
            primaryItem.setChecked(preferences.getBoolean(getString(R.string.internal_preferences_auto_select_primary_tax_2), true));

            return true;

        } else {

            return super.onCreateOptionsMenu(menu);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            finish();

        } else if (id == R.id.chk_set_primary_tax) {

            // Checkable menu items don't toggle themselves, so the state is flipped here and the
            // new value is stored; going from checked to unchecked stores false.
            item.setChecked(!item.isChecked());

            preferences.putBoolean(getString(R.string.internal_preferences_auto_select_primary_tax_2), item.isChecked());

        }

        return super.onOptionsItemSelected(item);

    }

}
