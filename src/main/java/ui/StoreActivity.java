package ui;

import com.lorverex.billsapp.activities.ViewSubscriptionsActivity;

/**
 * The store opened from the SMS packs screen's buy button: the app's purchasable plans, as
 * ViewSubscriptionsActivity lists and sells them.
 */
public class StoreActivity extends ViewSubscriptionsActivity {
}
