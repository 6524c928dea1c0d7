/*
 * Shows the customer list with each contact's balances and runs a one-line quick bill editor above
 * it. LoadContactsTask fills contactNames and contactsByName in place; ContactListAdapter reads
 * both, and the listener callbacks rerun the task. The quick bill box turns '@', '#' and '$' lines
 * into the shared ShoppingCart through processQuickInput. refreshQuickBillView redraws the cart,
 * and submitQuickBill hands it to BillGenerator. A card payment leaves its '$' line pending until
 * onPaymentResult records the receipt and presses send. onCreate must run before onCreateView,
 * because the views use the stores, handler and adapters that onCreate builds.
 */
package com.lorverex.billsapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.activities.AddProductActivity;
import com.lorverex.billsapp.activities.GenerateBillActivity;
import com.lorverex.billsapp.activities.ItemListActivity;
import com.lorverex.billsapp.activities.PosInvoicingActivity;
import com.lorverex.billsapp.activities.SettingsActivity;
import com.lorverex.billsapp.activities.ViewContactActivity;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.application.Lorverex;
import com.lorverex.billsapp.services.SyncDataService;
import com.lorverex.btprinter.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import listadapters.ContactListAdapter;
import app.adapters.PartySuggestionAdapter;
import app.adapters.AutoCompleteStringAdapter;
import app.adapters.AccountSuggestionAdapter;

import tasks.ErrorReportTask;

import app.model.LineItem;
import app.model.ContactEntry;
import app.model.ContactKey;
import app.model.Bill;
import app.model.LineItem2;
import app.model.ProductDetails;
import app.model.ShoppingCart;
import app.model.PaymentLedger;
import models.SyncEvent;
import app.model.TaxEntry;

import app.storage.BillRepository;
import app.storage.PreferenceStore;
import app.storage.SyncErrorDao;
import app.storage.CustomerStore;
import app.storage.ItemStore;
import data.SyncManager;
import app.storage.TaxInfoManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.PhoneUtils;
import app.util.BillGenerator;
import app.util.AppUtils;

import app.autosave.PaymentManager;
import billing.RewardedAdManager;
import app.autosave.SubscriptionManager;

/**
 * The bill, sync, customer, preference and ad callbacks are registered in onCreate with handlers
 * created there, and all but the ad listener are removed in onDestroy.
 */
public class BillContactListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SyncManager.SyncListener, BillRepository.BillListener,
        CustomerStore.CustomerListener, PreferenceStore.PreferenceListener, RewardedAdManager.AdListener,
        PaymentManager.PaymentCallback {

    /**
     * Ordered customer tokens shown by the list, and also the lock LoadContactsTask holds while
     * replacing or walking them. The same instance is handed to ContactListAdapter in onCreate, so
     * it is cleared and refilled, never reassigned.
     */
    private final ArrayList<String> contactNames = new ArrayList<>();
    private ContactListAdapter contactListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout emptyContactView;
    private ProgressBar progressBar;
    private LinearLayout subscriptionBar;
    private LinearLayout syncStatusBar;
    private ListView itemsList;
    private TextView subscriptionText;
    private TextView syncStatsText;
    private TextView quickInvoiceButton;
    private AutoCompleteTextView quickBillBox;
    private TextView billToText;
    private LinearLayout billToFrame;
    private TextView balanceText;
    private TextView paidText;
    private LinearLayout balanceFrame;
    private LinearLayout animatedFrame;
    private LinearLayout secondPanel;
    private ImageButton extendOptionsButton;
    private FloatingActionButton sendButton;
    private Handler handler;
    private BillRepository database;
    private SyncManager syncManager;
    private CustomerStore serviceManager;
    private PreferenceStore preferences;
    /**
     * Copy of contactNames taken on each load; filterContacts filters from this snapshot rather
     * than the live list.
     */
    private ArrayList<String> filteredContactNames = new ArrayList<>();
    /**
     * Keyed by customer token; entries survive reloads and are filled in place by the later phases
     * of LoadContactsTask.
     */
    private HashMap<String, ContactEntry> contactsByName = new HashMap<>();
    /**
     * True from the first committed quick-bill action until 30 seconds pass or the bill is sent;
     * it decides whether the time-saved toast appears.
     */
    private boolean quickBillTimerActive = false;
    /**
     * Start of the current quick bill in epoch milliseconds; -1 means not started, and only
     * submitQuickBill resets it to -1.
     */
    private long quickBillStartTime = -1;
    /**
     * Mode, reference and amount of the last '$' line; processQuickInput sets them and
     * onPaymentResult reads them when a card payment returns.
     */
    private String paymentMode;
    private String paymentReference;
    /**
     * Contacts offered after '@', taken from the application object in onCreateView.
     */
    private ArrayList<ContactKey> clientSuggestions = new ArrayList<>();
    private ItemStore itemStore;
    /**
     * Products offered after '#'; loadQuickBillItems replaces the whole list on the main thread,
     * with the add-new entry first.
     */
    private ArrayList<ProductDetails> productSuggestions = new ArrayList<>();
    /**
     * The bill being built: sessionId holds the bill-to name, customerId the telephone, couponCode
     * the receipt JSON, and the items the lines.
     */
    private ShoppingCart quickBill = new ShoppingCart();
    private QuickBillItemAdapter quickBillAdapter;
    /**
     * Mirror of quickBill's items that backs quickBillAdapter; refreshQuickBillView rebuilds it
     * from the cart.
     */
    private ArrayList<LineItem> quickBillItems = new ArrayList<>();
    /**
     * Line picked from the suggestions or being typed; the next '#' commit fills it with the typed
     * name, rate and quantity and then clears it.
     */
    private LineItem pendingItem;
    /**
     * Shared parser and formatter for typed input, balance text and payment prefill, in US format
     * with two decimals; the payment prefill switches its grouping off and on.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    private SubscriptionManager subscriptionManager;
    private RewardedAdManager rewardedAdManager;
    private TextView watchAdText;
    private PaymentManager paymentHandler;
    /**
     * Whether the quick bill frame and the second options panel are open; their toggle buttons
     * flip these flags.
     */
    private boolean quickPanelVisible = false;
    private boolean secondPanelVisible = false;
    /**
     * Set while the items list is held at six rows high, so resizeItemsList changes the layout
     * only when the line count crosses that threshold.
     */
    private boolean itemsListEnlarged = false;
    private double billAmount = 0;
    /**
     * Set by openOptionsPanel so that opening the second panel also opens the quick bill frame.
     */
    private boolean pendingOptionsOpen = false;
    /**
     * One runnable is reused for every sync banner, so removeCallbacks can cancel a banner that is
     * still waiting.
     */
    private SyncStatsRunnable syncStatsAnimator = new SyncStatsRunnable();

    /**
     * Configures the shared numberFormat: 3 formats as "3.00" and 2.3456 as "2.35".
     */
    public BillContactListFragment() {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Caps the items list at six rows once the cart holds six or more lines, so it scrolls, and
     * restores wrap_content below six. The height is one measured row times six plus five
     * dividers: a 48 px row with 2 px dividers gives 288 + 10 = 298 px.
     */
    private void resizeItemsList() {
        int items = quickBill.getItems().size();
        if (items >= 6 && !itemsListEnlarged) {
            itemsListEnlarged = true;
            ListAdapter listAdapter = itemsList.getAdapter();

            // Measuring needs at least one row; the first row's height is used for all six.
            if (listAdapter.getCount() > 0) {
                View listItem = listAdapter.getView(0, null, itemsList);
                listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                int totalHeight = (listItem.getMeasuredHeight() * 6) + (itemsList.getDividerHeight() * 5);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        totalHeight
                );

                itemsList.setLayoutParams(params);
            }

        } else if (items < 6 && itemsListEnlarged) {
            itemsListEnlarged = false;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            itemsList.setLayoutParams(params);
        }
    }

    /**
     * Commits the text in quickBillBox to quickBill. A '#' line is name*rate[*quantity]:
     * "#Tea*12.5*2" splits into "#Tea", "12.5" and "2" and adds Tea at 12.50 times 2. A '$' line
     * is $mode amount [reference]: "$Cash 50 R1" records a payment of 50 in Cash with reference
     * R1. Other text does nothing, and a line that fails to parse stays in the box.
     */
    private void processQuickInput() {
        boolean addedQuickItem = false;
        String billNo = null;
        String textValue = quickBillBox.getText().toString();
        if (textValue.startsWith("#")) {
            String[] quickBillOptions = textValue.split("\\*");
            // Only two or three fields are accepted; "#Tea" alone, or a line with a fourth field,
            // is left untouched.
            if (quickBillOptions.length >= 2 && quickBillOptions.length <= 3) {
                // Every '#' is stripped from the name, not only the leading one, so "#Tea#2"
                // becomes "Tea2".
                String itemName = quickBillOptions[0].trim().replaceAll("#", "");
                String itemPrice = quickBillOptions[1].trim();
                String itemQuantity = "1";
                double itemRate = 0;
                double quantity = 1;

                if (quickBillOptions.length > 2) itemQuantity = quickBillOptions[2].trim();

                // NumberFormat.parse reads a leading number and ignores the rest, so "12.5x" gives
                // 12.5; only text without a leading number aborts the commit.
                try {
                    itemRate = numberFormat.parse(itemPrice).doubleValue();
                } catch (ParseException e) {
                    return;
                }

                // A bad quantity keeps the default of 1 instead of aborting.
                try {
                    quantity = numberFormat.parse(itemQuantity).doubleValue();
                } catch (ParseException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }

                // A picked suggestion keeps its code and other details and takes only the typed
                // name, rate and quantity; otherwise a new line gets the code after the store's
                // highest.
                if (pendingItem != null) {
                    pendingItem.setName(itemName);
                    pendingItem.setRate(itemRate);
                    pendingItem.setQty(quantity);
                } else {
                    String createdDate = AppUtils.generateRandomBase32();
                    String itemNumber = AppUtils.incrementCounter(itemStore.getMaxItemCode());
                    pendingItem = new LineItem(itemNumber, itemName, quantity, itemRate, null, null,
                            null, createdDate, null, null, false, false, null, 0, null, null);
                }

                // Without a token the line is not added, and pendingItem stays set for the next
                // attempt.
                if (pendingItem.getItemToken() == null) return;

                boolean enableInventory = preferences.getBoolean(getString(R.string.pref_enable_inventory), false);

                // Stock is checked against the inventory setting; a refused line stays in the box
                // with pendingItem kept.
                if (!pendingItem.checkStockAvailable(enableInventory, null, getContext())) return;

                boolean isAutoAddProductChecked = preferences.getBoolean(getString(R.string.pref_item_auto_add), false);

                // A name not yet in the item store is saved there only when auto-add is on and
                // premium use is allowed.
                if (!itemStore.hasItemName(itemName) && isAutoAddProductChecked && subscriptionManager.canUsePremium()) {
                    ArrayList<LineItem2> products = new ArrayList<>();
                    products.add(pendingItem.toSaleLine(0));
                    itemStore.saveItems(products);
                }

                if (enableInventory) {
                    quickBill.putItem(pendingItem);
                } else {
                    quickBill.addItem(pendingItem);
                }

                // The view is redrawn before pendingItem and the box are cleared; the list is then
                // resized for the new row count.
                refreshQuickBillView();

                pendingItem = null;
                quickBillBox.setText("");
                addedQuickItem = true;
                resizeItemsList();
            }
        } else if (textValue.startsWith("$")) {
            // Tokens are split on single spaces, so the mode and reference can't contain spaces.
            String[] quickInputTokens = textValue.split(" ");

            // The earlier payment values are cleared first, so a rejected line leaves no stale
            // mode or amount for onPaymentResult.
            paymentMode = null;
            paymentReference = null;
            billAmount = 0;

            // The payment time is now, formatted and then turned into a GMT timestamp for the
            // receipt.
            String paidAt = AppUtils.formatDate(Calendar.getInstance().getTime());

            if (quickInputTokens.length < 2 || quickInputTokens.length > 3) return;

            paymentMode = quickInputTokens[0].trim().replaceAll("\\$", "");

            // An unparsable amount leaves billAmount at 0, which the range check below rejects
            // with a toast.
            try {
                billAmount = numberFormat.parse(quickInputTokens[1].trim()).doubleValue();
            } catch (ParseException e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }

            // This total must match refreshQuickBillView: each line is rounded to 2 places with
            // AppUtils.roundTo before summing, then tax is added.
            double total = 0;
            for (LineItem item : quickBill.getItems()) {
                double f = item.getQty() * item.getDiscountedRateWithTax();
                total += AppUtils.roundTo(f, 2);
            }

            total += computeTaxTotal(total);

            if (quickInputTokens.length > 2) paymentReference = quickInputTokens[2].trim();

            // The amount must be positive and no more than the taxed total: with lines of 35.00
            // plus 1.75 tax, 36.75 passes and 36.76 is refused.
            if (billAmount <= 0 || billAmount > total) {
                String str = getString(R.string.txt_quickbill_error_1);
                Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
                return;
            }

            // Non-card modes are recorded at once as a one-entry PaymentLedger. Its JSON replaces
            // any earlier receipt in couponCode, and it is numbered after the stored receipt
            // number.
            if (!(paymentMode.equals("Credit-Card") || paymentMode.equals("Debit-Card"))) {
                billNo = AppUtils.incrementInvoiceNumber(preferences.getString(getString(R.string.pref_receipt_no), AppUtils.getDefaultCode()));

                PaymentLedger receipt = new PaymentLedger();
                receipt.addPayment(paymentMode, AppUtils.toGmtTimestamp(paidAt), billAmount, paymentReference, true, -1, billNo);
                String parentItemRef = receipt.toJson();

                if (parentItemRef != null) quickBill.setCouponCode(parentItemRef);

                refreshQuickBillView();

                quickBillBox.setText("");
                addedQuickItem = true;
            } else {
                openCardPayment();
                return;
            }
        }

        // Only a committed line starts the quick bill timer or checks its limit.
        if (addedQuickItem) startQuickBillTimer();
    }

    /**
     * Commits any line still typed, then sends the cart to BillGenerator. On success it clears the
     * box and the cart, uses up a reward when billing is restricted, shows the time saved and
     * resets the timer. On failure the cart is kept as it was.
     */
    private void submitQuickBill() {
        processQuickInput();
        // A card line is still in the box while its payment runs; onPaymentResult sends the bill
        // once the receipt is recorded.
        String pendingText = quickBillBox.getText().toString();
        if (pendingText.startsWith("$") && ("Credit-Card".equals(paymentMode) || "Debit-Card".equals(paymentMode))) return;
        BillGenerator saver = new BillGenerator(getContext(), quickBill);
        if (saver.generate()) {
            quickBillBox.setText("");
            if (!isBillingAllowed()) rewardedAdManager.consumeReward();
            clearQuickBill();

            if (quickBillTimerActive) showTimeSaved();
            quickBillStartTime = -1;
            quickBillTimerActive = false;
        }
    }

    /**
     * True only when an active network reports itself connected; requireNonNull throws if the
     * fragment is detached.
     */
    private boolean isNetworkConnected() {
        Context context = getContext();
        Objects.requireNonNull(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Counts whole seconds since quickBillStartTime, truncated: 30.9 s counts as 30 and is not
     * over the limit, while 31 s is.
     */
    private boolean isQuickBillTimeUp() {
        long elapsed = System.currentTimeMillis() - quickBillStartTime;
        int elapsedSeconds = (int) (elapsed / 1000);
        return elapsedSeconds > 30;
    }

    /**
     * Reads the same stored server code that updateSubscriptionBar shows; the send button,
     * submitQuickBill and the watch-ad setup all use the result to gate billing.
     */
    private boolean isBillingAllowed() {
        // server validation codes under which billing is restricted
        int serverValidation = AppUtils.getStoredIntValue(getContext());
        return serverValidation != 2003 &&
                serverValidation != 2005 &&
                serverValidation != 2007 &&
                serverValidation != 2008 &&
                serverValidation != 2009 &&
                serverValidation != 2010;
    }

    /**
     * Checks a '#' line the way processQuickInput parses it, without the token, stock or save
     * steps; afterTextChanged uses it to colour the box and show the plus icon.
     */
    private boolean isValidItemInput(String str) {
        if (str.startsWith("#")) {
            String[] quickBillOptions = str.split("\\*");

            if (quickBillOptions.length < 2 || quickBillOptions.length > 3) return false;

            String itemPrice = quickBillOptions[1].trim();
            String itemQuantity = "1";

            if (quickBillOptions.length > 2) itemQuantity = quickBillOptions[2].trim();

            try {
                numberFormat.parse(itemPrice).doubleValue();
                numberFormat.parse(itemQuantity).doubleValue();
            } catch (ParseException e) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Checks a '$' line like processQuickInput does, but also requires the mode to be one of
     * arr_payment_type, so "$Cash 50" is valid only if Cash is listed.
     */
    private boolean isValidPaymentInput(String str) {
        if (str.startsWith("$")) {
            String[] arr = str.split(" ");

            if (arr.length < 2 || arr.length > 3) return false;

            String type = arr[0].trim().replace("$", "");
            String amount = arr[1].trim();

            String[] types = getResources().getStringArray(R.array.arr_payment_type);
            ArrayList<String> paymentTypes = new ArrayList<>(Arrays.asList(types));

            if (!paymentTypes.contains(type)) return false;

            try {
                numberFormat.parse(amount).doubleValue();
            } catch (ParseException e) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Runs on a background executor and builds a new list that replaces productSuggestions on the
     * main thread; the '#' adapter is built on that field.
     */
    private void loadQuickBillItems() {
        // A fresh list is built so that readers never see a half-filled one; only the main thread
        // swaps it into productSuggestions.
        ArrayList<ProductDetails> items = new ArrayList<>();

        for (LineItem2 product : itemStore.getActiveItems()) {
            items.add(product.toView(getContext()));
        }

        // Item code "000" marks the add-new entry, which the suggestion listener turns into a
        // launch of AddProductActivity. The entry is skipped when the fragment is detached,
        // because getString needs a host.
        if (isAdded()) items.add(0, new LineItem2("000", getString(R.string.txt_quick_bill_new_item), 0.0,
                null, null, null, null, null, null, false, 0.0, null, null, false, null, 1, 0, 0L).toView(getContext()));

        handler.post(() -> {
            productSuggestions = items;
            // An open '#' line, such as the one opened after AddProductActivity returns, gets the new list.
            if (isAdded() && quickBillBox.getAdapter() instanceof AccountSuggestionAdapter)
                quickBillBox.setAdapter(new AccountSuggestionAdapter(getContext(), R.layout.two_line_item, productSuggestions));
        });
    }

    public static BillContactListFragment newInstance() {
        return new BillContactListFragment();
    }

    /**
     * Sums the tax on a pre-tax total from the selected rules. It returns 0 when the tax setting
     * is off or no rules exist. Each rule is also passed the JSON of the rules applied before it,
     * and only results of type 0 are added. A rule whose JSON or value fails to parse adds
     * nothing.
     */
    private double computeTaxTotal(double total) {
        double taxValue = 0;
        TaxInfoManager taxProvider = TaxInfoManager.getInstance(getContext());
        ArrayList<TaxEntry> taxRules = taxProvider.getTaxes();
        boolean no_tax = !preferences.getBoolean(getString(R.string.pref_tax), false);

        if (no_tax || taxRules.size() <= 0) return 0;

        JSONArray appliedRules = new JSONArray();

        for (TaxEntry rule : taxRules) {
            if (rule.isSelected()) {
                JSONObject jsonRule = rule.toJsonWithItems(total, appliedRules);
                appliedRules.put(jsonRule);

                try {
                    if (jsonRule.getInt("type") == 0)
                        taxValue += numberFormat.parse(jsonRule.getString("value")).doubleValue();
                } catch (JSONException | ParseException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            }
        }

        return taxValue;
    }

    /**
     * AsyncTask.execute runs tasks one after another on the serial executor, so repeated calls
     * queue complete reloads.
     */
    private void loadContacts() {
        new LoadContactsTask().execute();
    }

    /**
     * Reloads contacts in three phases and publishes 1, 2 and 3 after each one: first names and
     * basic fields, then email and phone, then bill numbers, balances and counts. The list is
     * redrawn after every phase, so names appear before the slower figures.
     */
    private class LoadContactsTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            //load contacts
            ArrayList<ContactEntry> contactList = database.getCustomers();
            ArrayList<String> contactNames = new ArrayList<>();

            for (ContactEntry contact : contactList) {
                String contactName = contact.getCustomerToken();
                contactNames.add(contactName);

                // Existing ContactEntry objects are updated in place, so references held by the
                // adapter stay valid across reloads. Entries are keyed by customer token.
                ContactEntry dcontact = contactsByName.get(contactName);

                if (dcontact != null) {
                    dcontact.setTelephone(contact.getTelephone());
                    dcontact.setName(contact.getName());
                    dcontact.setLastReceived(contact.getLastReceived());
                    dcontact.setLabels(contact.getLabels());
                } else {
                    contactsByName.put(contactName, contact);
                }
            }

            // The list is swapped under its lock, and filteredContactNames gets a fresh copy so
            // that later filters start from the new names.
            synchronized (BillContactListFragment.this.contactNames) {
                BillContactListFragment.this.contactNames.clear();
                BillContactListFragment.this.contactNames.addAll(contactNames);
                filteredContactNames = new ArrayList<>(BillContactListFragment.this.contactNames);
            }

            publishProgress(1);
            // Second phase: each contact gets its email from the customer store, and a phone
            // looked up by name only where none is stored.
            synchronized (BillContactListFragment.this.contactNames) {
                for (String contactName : BillContactListFragment.this.contactNames) {
                    ContactEntry contact = contactsByName.get(contactName);

                    if (contact != null) {
                        String emailId = serviceManager.getEmailByToken(contactName);

                        if (contact.getTelephone() == null) contact.setTelephone(AppUtils.lookupPhone(getContext(), contact.getName()));

                        contact.setEmail(emailId);
                    }
                }
            }

            publishProgress(2);

            // Sync statistics are shown only when the flavor string equals "btprinter".
            Context context = getContext();

            if (context != null && "btprinter".equals(context.getString(R.string.flavor_cloud))) {
                showSyncStats();
            }

            // Third phase: bill numbers come from the per-customer cursor, and each balance is a
            // summary total less the matching payment summary.
            synchronized (BillContactListFragment.this.contactNames) {
                for (String contactName : BillContactListFragment.this.contactNames) {
                    ContactEntry contact = contactsByName.get(contactName);

                    if (contact != null) {
                        Cursor cursor = database.getBillsByCustomer(contactName);
                        ArrayList<String> billNumbers = new ArrayList<>();

                        while (cursor.moveToNext()) {
                            billNumbers.add(cursor.getString(cursor.getColumnIndex("billnumber")));
                        }

                        cursor.close();
                        contact.setBillNumbers(billNumbers);

                        // Summaries with 2 as third argument give purchase and the payable count,
                        // and those with 1 give sales and the receivable count. For example, a
                        // total of 500 less 200 in payments sets a balance of 300.
                        double totalBillAmount = database.getAmountSummary(contactName, 1, 2, null, null, 0).getTotal();

                        int bills = database.getAmountSummary(contactName, 16, 2, null, null, 0).getCount();
                        double purchase = totalBillAmount - database.getPaymentSummary(contactName, 9, 2, null, null, 0).getTotal();

                        totalBillAmount = database.getAmountSummary(contactName, 1, 1, null, null, 0).getTotal();

                        int items = database.getAmountSummary(contactName, 16, 1, null, null, 0).getCount();
                        double sales = totalBillAmount - database.getPaymentSummary(contactName, 9, 1, null, null, 0).getTotal();

                        contact.setBalances(purchase, sales);
                        contact.setReceivableCount(items);
                        contact.setPayableCount(bills);
                    }
                }
            }

            publishProgress(3);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Phase 1 hides the spinner, shows either the empty view or the list, and ends any
            // pull-to-refresh; phases 2 and 3 only redraw the rows.
            switch (values[0]) {
                case 1:
                    progressBar.setVisibility(View.GONE);

                    if (contactNames.isEmpty()) {
                        emptyContactView.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setVisibility(View.GONE);
                    } else {
                        emptyContactView.setVisibility(View.GONE);
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                    }

                    contactListAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case 2:
                case 3:
                    contactListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Asks SyncDataService to fetch all invoices; a detached fragment makes no request. The
     * receiver runs through the handler and ends the pull-to-refresh whatever the result code.
     */
    private void requestSync() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            Intent intent = new Intent(activity, SyncDataService.class);
            intent.setAction("com.lorverex.billsapp.services.action.GETALLINVOICES");
            intent.putExtra("Receiver", new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle data) {
                    swipeRefreshLayout.setRefreshing(false);
                }

            });

            SyncDataService.enqueue(activity, intent);
        }
    }

    /**
     * Empties the cart and its mirror, hides the bill-to, items and balance frames, and resets the
     * hint to the first step.
     */
    private void clearQuickBill() {
        quickBill.clear();
        quickBillItems.clear();
        quickBillAdapter.notifyDataSetChanged();
        billToFrame.setVisibility(View.GONE);
        itemsList.setVisibility(View.GONE);
        balanceFrame.setVisibility(View.GONE);
        updateQuickBillHint();
    }

    /**
     * The hint follows the first step still missing: no bill-to gives hint 1, no items hint 2, no
     * receipt hint 3, and a complete bill hint 4.
     */
    private void updateQuickBillHint() {
        String billTo = quickBill.getSessionId();
        ArrayList<LineItem> items = quickBill.getItems();
        String receiptList = quickBill.getCouponCode();
        int resId;
        if (billTo == null) resId = R.string.txt_quick_bill_hint_1;
        else if (items.size() <= 0) resId = R.string.txt_quick_bill_hint_2;
        else if (receiptList == null) resId = R.string.txt_quick_bill_hint_3;
        else resId = R.string.txt_quick_bill_hint_4;
        quickBillBox.setHint(getString(resId));
    }

    /**
     * Redraws bill-to, items and balance from quickBill and sets its mode from the receipt. The
     * total is the same rounded line sum plus tax that processQuickInput checks payments against.
     */
    private void refreshQuickBillView() {
        String billTo = quickBill.getSessionId();

        if (billTo != null) {
            billToText.setText(getString(R.string.txt_bill_to, billTo));
            billToFrame.setVisibility(View.VISIBLE);
        } else {
            billToFrame.setVisibility(View.GONE);
        }

        quickBillItems.clear();
        quickBillItems.addAll(quickBill.getItems());
        quickBillAdapter.notifyDataSetChanged();

        if (quickBillItems.size() > 0) {
            itemsList.setVisibility(View.VISIBLE);
        } else {
            itemsList.setVisibility(View.GONE);
        }

        double total = 0;
        for (LineItem item : quickBill.getItems()) {
            double f = item.getQty() * item.getDiscountedRateWithTax();
            total += AppUtils.roundTo(f, 2);
        }

        // A zero or empty total drops any recorded receipt, so removing the last line also
        // discards its payment.
        if (total <= 0) {
            quickBill.setCouponCode(null);
            balanceFrame.setVisibility(View.GONE);
        } else {
            total += computeTaxTotal(total);

            JSONObject parsedReceiptJson = null;
            String receiptList = quickBill.getCouponCode();
            if (receiptList != null) {
                try {
                    parsedReceiptJson = new JSONObject(receiptList);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }

                // Unparsable receipt JSON still shows the balance, with an empty paid line.
                if (parsedReceiptJson != null) {
                    PaymentLedger receipt = new PaymentLedger(parsedReceiptJson);

                    double paid = receipt.getTotal();
                    String formattedTotal = numberFormat.format(total);
                    String formattedPaid = numberFormat.format(paid);

                    // Paid and total are compared as two-decimal strings, so 36.749 and 36.75 both
                    // read "36.75" and count as equal; equal sets mode "3", and any difference
                    // sets "1".
                    if (formattedTotal.equals(formattedPaid)) quickBill.setMode("3");
                    else quickBill.setMode("1");

                    balanceText.setText(getString(R.string.txt_quickbill_balance, numberFormat.format(total)));
                    paidText.setText(getString(R.string.txt_quickbill_paid, numberFormat.format(paid)));
                } else {
                    balanceText.setText(getString(R.string.txt_quickbill_balance, numberFormat.format(total)));
                    paidText.setText("");
                }
            } else {
                balanceText.setText(getString(R.string.txt_quickbill_balance, numberFormat.format(total)));
                paidText.setText("");
            }

            balanceFrame.setVisibility(View.VISIBLE);
        }

        updateQuickBillHint();
    }

    /**
     * Draws the quick bill rows. Its list is quickBillItems itself, so the remove button edits
     * both the displayed list and the cart.
     */
    private class QuickBillItemAdapter extends ArrayAdapter<LineItem> {
        private ArrayList<LineItem> items;
        private int layoutResId;
        private Context context;

        QuickBillItemAdapter(Context context, int resource, ArrayList<LineItem> items) {
            super(context, resource, items);
            this.items = items;
            this.context = context;
            this.layoutResId = resource;
        }

        public LineItem getItem(int i) {
            return items.get(i);
        }


        public int getCount() {
            return items.size();
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LineItem item = getItem(position);
            View view = convertView;

            if (view == null) {
                // Rows are inflated through the host Activity, so the context passed in must be
                // one.
                view = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
            }

            if (item != null) {
                TextView itemDetailText = (TextView) view.findViewById(R.id.item_detail);
                ImageButton removeButton = (ImageButton) view.findViewById(R.id.remove);

                String name = item.getName();
                double quantity = item.getQty();
                double rate = item.getRate();

                // Each row shows a 1-based number with name, quantity and rate: the row at
                // position 0 gets 1, Tea, "2.00" and "12.50" in the string's format.
                String quickItem = context.getString(R.string.txt_quickbill_item_detail, position + 1, name,
                        numberFormat.format(quantity), numberFormat.format(rate));

                itemDetailText.setText(quickItem);

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is removed from both lists; refreshQuickBillView then rebuilds
                        // the mirror from the cart, and resizeItemsList may shrink the list back.
                        items.remove(item);
                        quickBill.removeItem(item);
                        refreshQuickBillView();
                        resizeItemsList();
                    }
                });
            }

            return view;
        }
    }

    /**
     * Forces the soft keyboard open on quickBillBox; it is posted 300 ms after RATE has been
     * selected, so the user can type over it.
     */
    private class ShowKeyboardRunnable implements Runnable {

        @Override
        public void run() {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(quickBillBox, 0);
        }
    }

    /**
     * Counts bills on a worker thread and schedules a banner through syncStatsAnimator. For
     * example, 40 bills with 5 pending and 2 errors give "35 of 40", an error line and a 5000 ms
     * delay. The 5 - 2 = 3 remaining pending bills then add a third line and raise the delay to
     * 7000 ms. With no errors and nothing pending the colour is LightGreen and the delay 3000 ms;
     * with no bills at all, no banner is scheduled.
     */
    private void showSyncStats() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Context context = getContext();
                // Quits when the fragment is already detached.
                if (context == null) return;
                int billItems = database.countOwnedBills();
                int unSyncedItems = database.countPendingSyncBills();
                int crDb = SyncErrorDao.getInstance(context).countSyncErrors("generatebill6");
                int draw = 3000;

                StringBuilder content = new StringBuilder();
                content.append(context.getString(R.string.txt_sync_stats_1, String.valueOf(billItems - unSyncedItems),
                        String.valueOf(billItems)));
                int color = R.color.BurlyWood;

                if (crDb > 0) {
                    content.append('\n');
                    content.append(context.getString(R.string.txt_sync_stats_2, String.valueOf(crDb)));
                    color = R.color.BurlyWood;
                    draw = 5000;
                } else {
                    color = R.color.LightGreen;
                }

                unSyncedItems -= crDb;
                if (unSyncedItems > 0) {
                    content.append('\n');
                    content.append(context.getString(R.string.txt_sync_stats_3, String.valueOf(unSyncedItems)));
                    color = R.color.BurlyWood;
                    draw = draw + 2000;
                }

                if (billItems > 0) {
                    syncStatsAnimator.setContent(content.toString(), color);
                    // Any banner still waiting is cancelled, so only the newest one is shown.
                    handler.removeCallbacks(syncStatsAnimator);
                    handler.postDelayed(syncStatsAnimator,
                            draw);
                }

            }
        };

        thread.start();
    }

    /**
     * Slides the sync bar up by its own height over one second, accelerating. It shows the text
     * and colour set by setContent when the animation starts and hides the bar when it ends, so
     * setContent must be called before the runnable is posted.
     */
    private class SyncStatsRunnable implements Runnable {

        private String text;
        private int color;

        public void setContent(String text, int color) {
            this.text = text;
            this.color = color;
        }

        @Override
        public void run() {
            Animation anim = new TranslateAnimation(
                    0.0f, 0.0f,
                    0.0f, -syncStatusBar.getHeight());

            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(1000);

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    syncStatsText.setText(text);
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    syncStatusBar.setBackgroundColor(ContextCompat.getColor(context, color));
                    syncStatusBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    syncStatusBar.setVisibility(View.GONE);
                }
            });

            syncStatusBar.startAnimation(anim);
        }
    }

    /**
     * Lets the user pick a batch for pendingItem through TaxSelectFragment. The choice sets batch
     * and expiry, then selects RATE in the box as the non-inventory path does.
     */
    private void showBatchPicker() {
        TaxSelectFragment newFragment = TaxSelectFragment.newInstance(pendingItem.getItemToken());
        newFragment.setListener(new TaxSelectFragment.OnTaxSelectedListener() {
            @Override
            public void onTaxSelected(String batch, String expiryDate) {
                pendingItem.setBatchNumber(batch);
                pendingItem.setExpiry(expiryDate);

                String str = quickBillBox.getText().toString();
                int index = str.indexOf("RATE");

                // setSelection(index + 4, index) selects the four letters of RATE so that the next
                // keystrokes replace them; RATE at position 0 is not selected.
                if (index > 0) {
                    quickBillBox.setSelection(index + 4, index);
                    quickBillBox.postDelayed(new ShowKeyboardRunnable(), 300);
                }
            }
        });

        FragmentManager fm = getFragmentManager();
        if (fm != null) newFragment.show(fm, "batches");
    }

    /**
     * Shows the contact disclosure: a WebView of the policy link when a context exists, otherwise
     * a title and HTML text. The dialog can't be cancelled. Accept stores the preference so
     * onCreateView skips the dialog next time, and Cancel finishes the activity.
     */
    private void showPrivacyDisclosure() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final Context context = getContext();

        if (context != null) {
            WebView web = new WebView(context);
            String url = getString(R.string.privacy_policy_link);
            web.loadUrl(url);

            // Links open inside the same WebView.
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            builder.setView(web);
        } else {
            String title = getString(R.string.txt_title_contacts);
            builder.setMessage(Html.fromHtml(getString(R.string.txt_contact_disclosure)));
            builder.setTitle(title);
        }

        builder.setCancelable(false);

        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                preferences.putBoolean(getString(R.string.pref_contacts_disclosure), true);
            }
        });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        final Activity activity = getActivity();
                        if (activity != null) activity.finish();
                    }
                }
        );

        AlertDialog alert = builder.show();
        TextView messageTextView = alert.findViewById(android.R.id.message);
        messageTextView.setTextSize(11);
    }

    /**
     * Toasts the elapsed seconds only for a bill finished within 30 seconds. elapsedSeconds is 0
     * to 30 here, so a 12-second bill shows 12.
     */
    private void showTimeSaved() {
        if (isQuickBillTimeUp()) return;

        long elapsed = System.currentTimeMillis() - quickBillStartTime;
        int elapsedSeconds = (int) (elapsed / 1000);
        String timeSaved = String.valueOf(elapsedSeconds % 60);
        String str = getString(R.string.txt_quick_bill_time_save, timeSaved);
        Toast.makeText(getContext(), str, Toast.LENGTH_LONG).show();
    }

    /**
     * Offers a subscription, with a watch-ad button only when the feature is enabled and a plain
     * Cancel otherwise.
     */
    private void showSubscribeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String message = getString(R.string.txt_gb_not_allowed);
        String title = getString(R.string.txt_print_subscription);

        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                subscriptionManager.startSubscription();
                dialog.dismiss();
            }
        });

        if (AppUtils.isFeatureEnabled(getContext())) builder.setNegativeButton(getString(R.string.txt_watch_ad), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rewardedAdManager.showAd();
            }
        });
        else builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Request 1001 is the AddProductActivity launch from the add-new suggestion. On success the
     * products are reloaded and a '#' line is reopened so the new product can be picked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                loadQuickBillItemsAsync();
                quickBillBox.requestFocus();
                quickBillBox.setText("#");
                quickBillBox.setSelection(quickBillBox.length());
            }
        }
    }

    /**
     * Starts a card payment for billAmount with the last ten digits of the customer id and the
     * next bill number. When the handler isn't available it is attached to the fragment manager
     * instead, and in both cases the '$' line stays in the box.
     */
    private void openCardPayment() {
        if (paymentHandler.isAvailable()) {
            String billJson = PhoneUtils.toLastTenDigits(quickBill.getCustomerId());
            String billNumber = AppUtils.incrementInvoiceNumber(preferences.getString(getString(R.string.pref_bill_no), AppUtils.getDefaultCode()));

            paymentHandler.recordPayment(billAmount, billJson, billNumber);
        } else {
            paymentHandler.attachFragment(getFragmentManager());
        }
    }

    /**
     * Starts the timer once per bill. After that, each call only checks the 30-second limit and
     * turns the timer off when it has passed. Because the start time stays set, the timer can't
     * restart until submitQuickBill resets it to -1.
     */
    private void startQuickBillTimer() {
        if (!quickBillTimerActive && quickBillStartTime == -1) {
            quickBillTimerActive = true;
            quickBillStartTime = Calendar.getInstance().getTimeInMillis();
        } else if (isQuickBillTimeUp()) quickBillTimerActive = false;
    }

    /**
     * A one-shot executor: shutdown lets the queued load finish and then ends the thread.
     */
    private void loadQuickBillItemsAsync() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() ->
                loadQuickBillItems());
        executor.shutdown();
    }

    /**
     * Builds the stores, handler, listeners, managers and contact adapter before any view exists,
     * and onCreateView relies on all of them. Preference callbacks are limited to the subscription
     * and service-status keys. The product load starts only after the handler exists, because its
     * result is posted through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        database = BillRepository.getInstance(getContext());
        syncManager = SyncManager.getInstance(getContext());
        serviceManager = CustomerStore.getInstance(getContext());
        preferences = PreferenceStore.getInstance(getContext());
        itemStore = ItemStore.getInstance(getContext());

        database.addListener(this, handler);
        syncManager.addListener(this, handler);
        serviceManager.addListener(this, handler);
        preferences.addListener(this, getString(R.string.pref_need_subscription), handler);
        preferences.addListener(this, getString(R.string.pref_service_status), handler);

        subscriptionManager = new SubscriptionManager(getContext());

        rewardedAdManager = new RewardedAdManager(getContext());
        rewardedAdManager.setListener(this, new Handler());

        // The adapter shares contactNames and contactsByName, which LoadContactsTask fills in
        // place.
        contactListAdapter = new ContactListAdapter(contactNames, contactsByName);

        loadQuickBillItemsAsync();
    }

    /**
     * Binds the views and wires the quick bill box, the mark, panel and navigation buttons, then
     * starts the first contact load. The disclosure dialog is shown if it has not yet been
     * accepted.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_bill_contact_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyContactView = (LinearLayout) view.findViewById(R.id.empty_contact_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        if (recyclerView != null) {
            Context context = view.getContext();
            NPALinearLayoutManager v = new NPALinearLayoutManager(context);
            recyclerView.setLayoutManager(v);
            recyclerView.setAdapter(contactListAdapter);
        }

        paymentHandler = new PaymentManager(getContext(), getActivity(), this);
        sendButton = (FloatingActionButton) view.findViewById(R.id.send_action);
        subscriptionBar = (LinearLayout) view.findViewById(R.id.subscription_bar);
        subscriptionText = (TextView) view.findViewById(R.id.subscription_text);
        syncStatusBar = (LinearLayout) view.findViewById(R.id.sync_status_bar);
        syncStatsText = (TextView) view.findViewById(R.id.sync_stats);
        ImageView sharpMark = (ImageView) view.findViewById(R.id.at);
        ImageView poundMark = (ImageView) view.findViewById(R.id.pound);
        ImageView dollarMark = (ImageView) view.findViewById(R.id.usd);
        billToText = (TextView) view.findViewById(R.id.bill_to);
        billToFrame = (LinearLayout) view.findViewById(R.id.bill_to_frame);
        ImageButton removeBillToButton = (ImageButton) view.findViewById(R.id.remove_bill_to);
        balanceText = (TextView) view.findViewById(R.id.balance);
        itemsList = (ListView) view.findViewById(R.id.items);
        balanceFrame = (LinearLayout) view.findViewById(R.id.balance_frame);
        paidText = (TextView) view.findViewById(R.id.paid);
        animatedFrame = (LinearLayout) view.findViewById(R.id.animated_frame);

        Context adapterContext = getContext();
        Objects.requireNonNull(adapterContext);
        // The adapter wraps the quickBillItems list itself; the always-scroll transcript mode and
        // stack-from-bottom keep the newest line in view.
        quickBillAdapter = new QuickBillItemAdapter(adapterContext, R.layout.quickbill_item, quickBillItems);
        itemsList.setAdapter(quickBillAdapter);
        itemsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        itemsList.setStackFromBottom(true);

        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        clientSuggestions = ((Lorverex) activity.getApplication()).getContacts();

        TextView clients = (TextView) view.findViewById(R.id.clients);
        TextView products = (TextView) view.findViewById(R.id.products);
        TextView printSettings = (TextView) view.findViewById(R.id.sale_invoice);
        TextView devices = (TextView) view.findViewById(R.id.purchase_invoice);
        TextView tickets = (TextView) view.findViewById(R.id.sale_estimate);
        TextView settings = (TextView) view.findViewById(R.id.settings);
        quickInvoiceButton = (TextView) view.findViewById(R.id.quick_invoice);
        TextView posTerminal = (TextView) view.findViewById(R.id.pos_terminal);
        watchAdText = (TextView) view.findViewById(R.id.watch_ad);

        secondPanel = (LinearLayout) view.findViewById(R.id.second_panel);
        extendOptionsButton = (ImageButton) view.findViewById(R.id.extend_options);

        quickBillBox = (AutoCompleteTextView) view.findViewById(R.id.quick_bill_box);
        quickBillBox.setImeActionLabel("Next", KeyEvent.KEYCODE_ENTER);

        // A single trigger character is enough to open the dropdown for '@', '#' or '$'.
        quickBillBox.setThreshold(1);
        // Suggestions come in three kinds, told apart by type: ContactKey sets the bill-to
        // contact, LineItem2 starts an item, and String is a payment type that fills in the taxed
        // total.
        quickBillBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);

                if (item instanceof ContactKey) {
                    ContactKey c = (ContactKey) item;
                    String contactId = c.getTelephone();
                    String contactName = c.getName();

                    quickBill.setCustomerId(contactId);
                    quickBill.setSessionId(contactName);
                    quickBillBox.setText("");
                    refreshQuickBillView();
                    startQuickBillTimer();
                } else if (item instanceof LineItem2) {
                    LineItem2 product = (LineItem2) item;

                    // The "000" entry opens AddProductActivity, and onActivityResult handles its
                    // request code 1001.
                    if (product.getItemCode().equals("000")) {
                        Intent intent = new Intent(getContext(), AddProductActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(intent, 1001);
                        quickBillBox.setText("");
                    } else {
                        boolean enableInventory = preferences.getBoolean(getString(R.string.pref_enable_inventory), false);

                        // A picked product becomes pendingItem with quantity 1; the typed rate and
                        // quantity replace these when the line is committed.
                        pendingItem = product.toRecord(0);
                        pendingItem.setQty(1);

                        if (enableInventory) showBatchPicker();
                        else {
                            String str = quickBillBox.getText().toString();
                            int index = str.indexOf("RATE");

                            if (index > 0) {
                                quickBillBox.setSelection(index + 4, index);
                                quickBillBox.postDelayed(new ShowKeyboardRunnable(), 300);
                            }
                        }

                        itemStore.updateAccessTime(pendingItem.getItemToken());
                    }
                } else if (item instanceof String) {
                    // Prefills a payment line with the taxed total, kept in a local variable; the
                    // billAmount field is set only when the line is committed.
                    String paymentType = (String) item;
                    double billAmount = 0;

                    for (LineItem billItem : quickBill.getItems()) {
                        double f = billItem.getQty() * billItem.getDiscountedRateWithTax();
                        billAmount += AppUtils.roundTo(f, 2);
                    }

                    billAmount += computeTaxTotal(billAmount);

                    // Grouping is switched off while formatting, so 1234.5 reads "1234.50" rather
                    // than "1,234.50", and is then restored for the other uses of numberFormat.
                    numberFormat.setGroupingUsed(false);
                    String text = "$".concat(paymentType).concat(" ".concat(numberFormat.format(billAmount)));
                    quickBillBox.setText(text);
                    quickBillBox.setSelection(quickBillBox.length());
                    numberFormat.setGroupingUsed(true);
                }
            }
        });

        quickBillBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter changes only when the text ends with a trigger: '@' gives contacts,
                // '#' products and '$' payment types; any other text keeps the current adapter.
                ArrayAdapter adapter = null;
                if (s.toString().endsWith("@")) {
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    adapter = new PartySuggestionAdapter(context,
                            R.layout.contact_list_item, clientSuggestions);
                } else if (s.toString().endsWith("#")) {
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    adapter = new AccountSuggestionAdapter(context,
                            R.layout.two_line_item, productSuggestions);
                } else if (s.toString().endsWith("$")) {
                    String[] stringArray = getResources().getStringArray(R.array.arr_payment_type);
                    List<String> fixedSizeList = Arrays.asList(stringArray);
                    ArrayList<String> paymentTypes = new ArrayList<>(fixedSizeList);
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    adapter = new AutoCompleteStringAdapter(context, android.R.layout.simple_dropdown_item_1line, paymentTypes);
                } else return;

                quickBillBox.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Colours the box while typing: a valid '#' or '$' line gets the plus icon and a
                // clear background, an invalid one turns pink, and other text stays clear. An
                // empty box drops the adapter and the icon.
                if (s.length() > 0) {
                    String str = quickBillBox.getText().toString();

                    if (str.startsWith("#")) {
                        if (isValidItemInput(str)) {
                            Context context = getContext();
                            Objects.requireNonNull(context);
                            Drawable plusIcon = ContextCompat.getDrawable(context, R.drawable.plus_box_outline_gray_32dp);
                            quickBillBox.setCompoundDrawablesWithIntrinsicBounds(null, null, plusIcon, null);
                            Context context2 = getContext();
                            quickBillBox.setBackgroundColor(ContextCompat.getColor(context2, R.color.transparent_background));
                        } else {
                            Context context = getContext();
                            Objects.requireNonNull(context);
                            quickBillBox.setBackgroundColor(ContextCompat.getColor(context, R.color.Pink));
                        }
                    } else if (str.startsWith("$")) {
                        if (isValidPaymentInput(str)) {
                            Context context = getContext();
                            Objects.requireNonNull(context);
                            Drawable plusIcon = ContextCompat.getDrawable(context, R.drawable.plus_box_outline_gray_32dp);
                            quickBillBox.setCompoundDrawablesWithIntrinsicBounds(null, null, plusIcon, null);
                            Context context2 = getContext();
                            quickBillBox.setBackgroundColor(ContextCompat.getColor(context2, R.color.transparent_background));
                        } else {
                            Context context = getContext();
                            Objects.requireNonNull(context);
                            quickBillBox.setBackgroundColor(ContextCompat.getColor(context, R.color.Pink));
                        }
                    } else {
                        Context context = getContext();
                        Objects.requireNonNull(context);
                        quickBillBox.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent_background));
                    }

                } else {
                    quickBillBox.setAdapter(null);
                    quickBillBox.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    quickBillBox.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent_background));
                }
            }
        });

        // An up touch whose raw x falls within the plus icon's width from the box's right edge
        // commits the line.
        quickBillBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP &&
                        quickBillBox.getCompoundDrawables()[2] != null) {
                    if (event.getRawX() >= (quickBillBox.getRight() -
                            quickBillBox.getCompoundDrawables()[2].getBounds().width())) {
                        processQuickInput();
                        return true; // Indicate that we've consumed the touch event
                    }
                }
                return false; // Allow normal text editing behavior
            }
        });

        quickBillBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action commits the line, but every editor action is consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    processQuickInput();
                }

                return true;
            }
        });

        quickBillBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap with the selection at either end of the text does nothing; a tap inside
                // it, such as within "#Tea*RATE", triggers a long click.
                int startPosition = quickBillBox.getSelectionStart();
                int endPosition = quickBillBox.getSelectionEnd();

                if (startPosition == 0 || endPosition == quickBillBox.getText().length()) return;

                quickBillBox.performLongClick();
            }
        });

        removeBillToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the bill-to contact; the items and the receipt stay.
                quickBill.setCustomerId(null);
                quickBill.setSessionId(null);
                refreshQuickBillView();
            }
        });

        sharpMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickBillBox.requestFocus();
                quickBillBox.setText("@");
                quickBillBox.setSelection(quickBillBox.length());
            }
        });

        poundMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The '#' button commits any line already typed before starting a new one, whereas
                // '@' and '$' simply replace the text.
                processQuickInput();
                quickBillBox.requestFocus();
                quickBillBox.setText("#");
                quickBillBox.setSelection(quickBillBox.length());
            }
        });

        dollarMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickBillBox.requestFocus();
                quickBillBox.setText("$");
                quickBillBox.setSelection(quickBillBox.length());
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restricted billing with no rewards left opens the subscription offer; otherwise
                // the bill is sent, and submitQuickBill uses up a reward if billing is restricted.
                if (!isBillingAllowed() && rewardedAdManager.getRewardCount() <= 0) showSubscribeDialog();
                else submitQuickBill();
            }
        });

        subscriptionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscriptionManager.startSubscription();
            }
        });

        quickInvoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The moves are posted so they run after layout, when getHeight is known; closing
                // slides the frame down by its height and hides it, while opening slides it back
                // to 0.
                if (quickPanelVisible) {
                    quickPanelVisible = false;
                    animatedFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            animatedFrame.animate().translationY(animatedFrame.getHeight());
                            animatedFrame.setVisibility(View.GONE);
                        }
                    });
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    quickInvoiceButton.setTextColor(ContextCompat.getColor(context, R.color.White));
                } else {
                    quickPanelVisible = true;
                    animatedFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            animatedFrame.animate().translationY(0);
                            animatedFrame.setVisibility(View.VISIBLE);
                        }
                    });
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    quickInvoiceButton.setTextColor(ContextCompat.getColor(context, R.color.Coral));
                }
            }
        });

        extendOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing slides the second panel down and also closes the quick bill frame.
                // Opening slides it up by its height and, when openOptionsPanel asked for it, also
                // opens the quick bill frame.
                if (secondPanelVisible) {
                    secondPanelVisible = false;
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    extendOptionsButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.apps));
                    secondPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            secondPanel.animate().translationY(secondPanel.getHeight());
                        }
                    });

                    if (quickPanelVisible) {
                        quickPanelVisible = false;
                        animatedFrame.post(new Runnable() {
                            @Override
                            public void run() {
                                animatedFrame.animate().translationY(animatedFrame.getHeight());
                                animatedFrame.setVisibility(View.GONE);
                            }
                        });
                        quickInvoiceButton.setTextColor(ContextCompat.getColor(getContext(), R.color.White));
                    }
                } else {
                    secondPanelVisible = true;
                    Context context = getContext();
                    Objects.requireNonNull(context);
                    extendOptionsButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_close_white_24dp));
                    secondPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            secondPanel.animate().translationY(secondPanel.getHeight() * -1);
                        }
                    });

                    if (pendingOptionsOpen) {
                        quickInvoiceButton.performClick();
                        pendingOptionsOpen = false;
                    }
                }
            }
        });

        syncStatusBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the bar replays the last banner at once.
                handler.removeCallbacks(syncStatsAnimator);
                handler.postDelayed(syncStatsAnimator, 0);
            }
        });

        clients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ViewContactActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        products.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ItemListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // The sale, purchase and estimate buttons all open GenerateBillActivity with CLEAR_TOP,
        // differing only in the "type" extra of 1, 3 and 2.
        printSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), GenerateBillActivity.class);
                intent.putExtra("type", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        devices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), GenerateBillActivity.class);
                intent.putExtra("type", 3);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        tickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), GenerateBillActivity.class);
                intent.putExtra("type", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        posTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PosInvoicingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("generate_type", 1);
                startActivity(intent);
            }
        });

        // The watch-ad shortcut appears only when ads are enabled and billing is restricted. It
        // shows the reward count, and a tap plays an ad until the count reaches the maximum.
        boolean canWatchAd = AppUtils.isFeatureEnabled(getContext());

        if (canWatchAd && !isBillingAllowed()) {
            String str = getString(R.string.shortcut_watch_ad) + "(" + rewardedAdManager.getRewardCount() + ")";
            watchAdText.setText(str);
            watchAdText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rewardedAdManager.getRewardCount() < rewardedAdManager.getMaxRewards())
                        rewardedAdManager.showAd();
                    else {
                        String str = getString(R.string.txt_rewards_exceeded_max);
                        Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            watchAdText.setVisibility(View.GONE);
        }

        // The spinner stays visible until LoadContactsTask publishes phase 1.
        progressBar.setVisibility(View.VISIBLE);
        loadContacts();

        if (!preferences.getBoolean(getString(R.string.pref_contacts_disclosure), false))
            showPrivacyDisclosure();

        return view;
    }

    /**
     * Removes the store, preference and ad listeners added in onCreate.
     */
    @Override
    public void onDestroy() {
        database.removeListener(this);
        syncManager.removeListener(this);
        serviceManager.removeListener(this);
        preferences.removeListener(this);

        rewardedAdManager.removeListener(this);

        super.onDestroy();
    }

    /**
     * Only the two keys registered in onCreate arrive here; the service status returning to 0
     * triggers a full reload.
     */
    @Override
    public void onPreferenceChanged(String key) {
        if (key != null) {
            if (key.equals(getString(R.string.pref_need_subscription))) {
                updateSubscriptionBar();
            }

            if (key.equals(getString(R.string.pref_service_status))) {
                int serviceStatus = preferences.getInt(getString(R.string.pref_service_status), 0);

                if (serviceStatus == 0) {
                    loadContacts();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        recyclerView.removeAllViews();
        super.onDestroyView();
    }

    /**
     * Filters from the filteredContactNames snapshot, not the live list, and scrolls to the top
     * when the adapter returns true.
     */
    public void filterContacts(String text) {
        boolean fireScrollToTop = contactListAdapter.filter(filteredContactNames, text);

        if (fireScrollToTop) recyclerView.scrollToPosition(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSubscriptionBar();
    }

    /**
     * Shows a message for each code that has a case. Any other code leaves statusMessage null,
     * which hides the bar and sets its height to 0.
     */
    private void updateSubscriptionBar() {
        if (!isAdded()) return;

        String statusMessage = null;
        FragmentActivity activity = getActivity();
        int serverValidation = AppUtils.getStoredIntValue(activity);

        switch (serverValidation) {
            case 2003:
                statusMessage = getString(R.string.txt_subscription_msg_4);
                break;
            case 2005:
                statusMessage = getString(R.string.txt_subscription_msg_1);
                break;
            case 2007:
                statusMessage = getString(R.string.txt_subscription_msg_2);
                break;
            case 2010:
                statusMessage = getString(R.string.txt_subscription_msg_5);
                break;
            case 2009:
                statusMessage = getString(R.string.txt_subscription_msg_3);
                break;
        }

        if (statusMessage != null) {
            subscriptionText.setText(statusMessage);
            subscriptionBar.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = subscriptionBar.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            subscriptionBar.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = subscriptionBar.getLayoutParams();
            params.height = 0;
        }
    }

    /**
     * Offline, it reloads the local data and shows a network error; online, it asks for a sync
     * whose receiver ends the spinner.
     */
    @Override
    public void onRefresh() {
        if (!isNetworkConnected()) {
            loadContacts();
            if (isAdded()) {
                String str = getString(R.string.txt_network_error);
                Toast toast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
                toast.show();
            }

        } else {
            requestSync();
        }
    }

    /**
     * Keeps the watch-ad label's count current.
     */
    @Override
    public void onAdStateChanged() {
        String str = getString(R.string.shortcut_watch_ad) + "(" + rewardedAdManager.getRewardCount() + ")";
        watchAdText.setText(str);
    }

    /**
     * Opens the second panel and, through pendingOptionsOpen, the quick bill frame; it does
     * nothing when the panel is already open.
     */
    public void openOptionsPanel() {
        if (!secondPanelVisible) {
            pendingOptionsOpen = true;
            extendOptionsButton.performClick();
        }
    }

    public void onInvoicesChanged() {
        loadContacts();
    }

    /**
     * Completes a card payment started by openCardPayment, for request codes 2002 and 123. Result
     * 0 records a receipt from the saved mode, amount and reference, clears the box and presses
     * send. Because the box no longer holds the '$' line, submitQuickBill then sends the bill.
     * Result 3 resets the handler, and 1 or any other result reports a failure.
     */
    public void onPaymentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2002 || requestCode == 123) {
            paymentHandler.handleResult(requestCode, resultCode, data);

            if (paymentHandler.getResultCode() == 0) {
                String msg = paymentHandler.getSuccessMessage();
                if (msg != null && AppUtils.debugMode) Log.d("DEBUG", msg);

                String paidAt = AppUtils.formatDate(Calendar.getInstance().getTime());
                String billNo = AppUtils.incrementInvoiceNumber(preferences.getString(getString(R.string.pref_receipt_no), AppUtils.getDefaultCode()));

                PaymentLedger receipt = new PaymentLedger();
                receipt.addPayment(paymentMode, AppUtils.toGmtTimestamp(paidAt), billAmount, paymentReference, true, -1, billNo);
                String parentItemRef = receipt.toJson();

                if (parentItemRef != null) quickBill.setCouponCode(parentItemRef);

                refreshQuickBillView();
                quickBillBox.setText("");
                Toast.makeText(getContext(), getString(R.string.txt_payment_added), Toast.LENGTH_SHORT).show();
                sendButton.performClick();
            } else if (paymentHandler.getResultCode() == 3) {
                Toast.makeText(getContext(), "Card payment cancelled", Toast.LENGTH_LONG).show();
                paymentHandler.reset();
            } else if (paymentHandler.getResultCode() == 1) {
                Toast.makeText(getContext(), "Card Payment: Failed", Toast.LENGTH_LONG).show();
                String errorMsg = paymentHandler.getSuccessMessage();

                if (errorMsg != null && AppUtils.debugMode) Log.d("DEBUG", errorMsg);

                if (errorMsg != null && !errorMsg.isEmpty()) {
                    new ErrorReportTask(getContext()).execute("Card Payment: Failed", "v " + 194, errorMsg);
                } else {
                    new ErrorReportTask(getContext()).execute("Card Payment: Failed", "v " + 194, errorMsg);
                }
            } else {
                Toast.makeText(getContext(), "Card Payment: Failed", Toast.LENGTH_LONG).show();
                String errorMsg = paymentHandler.getSuccessMessage();
                if (errorMsg != null) new ErrorReportTask(getContext()).execute("Card Payment: Failed", "v " + 194, errorMsg);
            }
        }
    }

    /**
     * Ignored while the service status is 1; otherwise the contacts are reloaded in full.
     */
    @Override
    public void onSyncEvent(SyncEvent event) {
        int status = preferences.getInt(getString(R.string.pref_service_status), 0);
        if (status == 1) return;

        loadContacts();
    }

    /**
     * While the service status is 1, only refresh_view reloads. update_status and update_bill
     * recompute the changed bill's contact, falling back to a full reload when the list is empty.
     * refresh_view, new_bill, delete_bill and bill_token_updated reload; all other events are
     * ignored.
     */
    @Override
    public void onBillChanged(String eventName, HashMap dataMap) {
        int serviceStatus = preferences.getInt(getString(R.string.pref_service_status), 0);

        if (serviceStatus == 1) {
            if (eventName.equals("refresh_view")) {
                loadContacts();
            }

            return;
        }

        if (eventName.equals("update_status") || eventName.equals("update_bill")) {
            if (recyclerView == null) {
                Log.e("BillContactListFragment", "RecyclerView object is not yet created");
                return;
            }

            String update_row_id = (String) dataMap.get("row_id");
            Bill bill = database.getBillById(update_row_id, false);

            if (bill == null) return;

            String contactName = bill.getCustomerToken();

            if (contactName == null) return;

            // Uses the same summary calls and subtractions as the third phase of LoadContactsTask,
            // applied to one contact.
            if (contactListAdapter.getItemCount() > 0) {
                double debits = database.getAmountSummary(contactName, 1, 2, null, null, 0).getTotal();
                debits -= database.getPaymentSummary(contactName, 9, 2, null, null, 0).getTotal();

                double credits = database.getAmountSummary(contactName, 1, 1, null, null, 0).getTotal();
                credits -= database.getPaymentSummary(contactName, 9, 1, null, null, 0).getTotal();

                int prcount = database.getAmountSummary(contactName, 16, 1, null, null, 0).getCount();
                int psccount = database.getAmountSummary(contactName, 16, 2, null, null, 0).getCount();
                contactListAdapter.updateContact(prcount, psccount, debits, credits, contactName);
                return;
            }
        } else if (!eventName.equals("refresh_view")
                && !eventName.equals("new_bill")
                && !eventName.equals("delete_bill")
                && !eventName.equals("bill_token_updated")) {
            return;
        }

        loadContacts();
    }

    /**
     * Reloads the whole list whatever the event.
     */
    @Override
    public void onChanged(String event) {
        loadContacts();
    }
}
