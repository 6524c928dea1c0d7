/*
 * Click listener that passes each tap on to the given ViewSubscriptionsActivity's
 * openSubscriptionManagement, which opens the store's subscription management page.
 */
package com.lorverex.billsapp.activities;

import android.view.View;

class OpenSubscriptionsClickListener implements View.OnClickListener {
    final ViewSubscriptionsActivity activity;

    OpenSubscriptionsClickListener(ViewSubscriptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openSubscriptionManagement();
    }
}
