package ui;

import com.lorverex.billsapp.activities.ViewSubscriptionsRazorPayActivity;

/**
 * The store opened from the SMS packs screen's buy button: the app's plans, as
 * ViewSubscriptionsRazorPayActivity lists them and orders them through Razorpay.
 */
public class StoreActivity extends ViewSubscriptionsRazorPayActivity {
}
