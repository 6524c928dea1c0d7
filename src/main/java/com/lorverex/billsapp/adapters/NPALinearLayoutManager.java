package com.lorverex.billsapp.adapters;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A LinearLayoutManager with predictive item animations turned off, so that lists whose data is
 * refilled in place followed by notifyDataSetChanged do not trip the animator.
 */
public class NPALinearLayoutManager extends LinearLayoutManager {

    public NPALinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
