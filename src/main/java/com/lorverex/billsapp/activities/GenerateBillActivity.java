/*
 * Runs a five-page bill wizard in a ViewPager: layout, header, items, extras and preview. When a
 * page is selected, the activity reads the data of the page before it from its fragment, validates
 * it and sends the user back if the check fails. The shared header, items and extras fields start
 * empty, or are filled from a stored bill (rowId) or an order's items, and the pager adapter hands
 * them to each fragment it creates. On the preview page buildBill merges the three into a Bill,
 * and the next button passes it to saveBill. saveBill inserts or updates the bill, queues a sync
 * task, stores the last used bill number and opens the view screen.
 */
package com.lorverex.billsapp.activities;

import base.BaseActivity;
import app.autosave.AdsManager;
import app.autosave.SubscriptionManager;
import app.model.Bill;
import app.model.Offer;
import app.model.Customer;
import app.model.InvoiceDocument;
import app.model.InvoiceExtras;
import app.model.InvoiceFormat;
import app.model.InvoiceTemplate2;
import app.model.ItemListContent;
import app.model.LineItem;
import app.model.LineItem2;
import app.model.Product;
import app.model.ProfileDetails;
import app.model.ProfileRecord;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.FormatInfo;
import app.storage.ItemStore;
import app.storage.OrderStore;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.dialogs.BillReviewFragment;
import app.dialogs.BillViewFragment;
import app.dialogs.TransactionFragment;
import app.util.AppUtils;
import app.util.GstCalculator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.BillExtrasFragment;
import com.lorverex.billsapp.fragments.BillItemsFragment;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the previous and next buttons. All wizard state lives in fields,
 * so the page listener, the adapter and saveBill all read the same header, items, extras and
 * fragment map.
 */
public class GenerateBillActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Header from page 1, built by TransactionFragment.buildHeader or by loadBillFromRecord. It is
     * null until one of them runs.
     */
    Offer billHeader = null;
    /**
     * Items from page 2, or items parsed from a stored bill or an order. The adapter passes this
     * to BillItemsFragment when that fragment is created.
     */
    ItemListContent billItems = null;
    /**
     * Extras from page 3, or extras rebuilt from a stored bill by buildBillExtras.
     */
    InvoiceExtras billExtras = null;
    /**
     * Built by buildBill when the preview page is selected. It stays null if any part is missing
     * or no profile or format is found, and then the next button saves nothing.
     */
    Bill currentBill;
    PreferenceStore preferences;
    private BillRepository billStore;
    private ViewPager viewPager;
    private AdsManager autoSaveController;
    // Bill Parameters
    private int billType;
    /**
     * Copied from the header's isRecipientIncluded in each buildBill. When true, buildBill gives
     * the payer a new random token and saveBill stores that payer as a customer.
     */
    private boolean saveCustomer = false;
    /**
     * Starts from the inventory preference in onCreate. When an existing bill is edited (action
     * 2), loadBillFromRecord replaces it with the record's own flag, because that call runs later
     * in onCreate.
     */
    private boolean inventoryMode = false;
    /**
     * shortUrl and returnInfo are read from a stored bill's document so that buildBill can copy
     * them into the rebuilt document.
     */
    private String shortUrl = null;
    private JSONArray returnInfo = null;
    /**
     * Used only by the exit dialog's positive button to open the subscription screen.
     */
    private SubscriptionManager discardHandler;
    // action 1 and 3 create a bill, 2 updates an existing one
    private int action;
    /**
     * When set, onCreate seeds the items from this order. After an invoice is inserted, the order
     * is linked to the new bill id.
     */
    private String orderToken = null;
    /**
     * The last page seen by the scroll listener. updateNavButtons uses it to pick button states
     * and labels.
     */
    private int currentPage = 0;
    /**
     * Maps a page position (boxed Integer) to its live fragment. Both getItem and instantiateItem
     * write to it, so the page listener can reach fragments by index.
     */
    private HashMap pages = new HashMap();
    private Button previousButton;
    private Button nextButton;
    /**
     * customerToken and recipient come from the launching intent and are passed unchanged to the
     * header fragment.
     */
    private String customerToken = null;
    private Customer recipient = null;
    /**
     * Id of a stored bill to edit (action 2) or copy (actions 1 and 3). It is also passed into the
     * Bill that buildBill creates.
     */
    private String rowId = null;
    /**
     * Set up in onCreate for US locale, exactly two decimals and HALF_UP rounding. Grouping is
     * switched off while formatting stored values, so 1234.5 becomes "1234.50" and not "1,234.50".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    /**
     * Fills the header, items and extras from the bill at rowId, then moves the pager to the
     * header page. Returns false only when the record is not found, in which case onCreate
     * finishes the activity.
     */
    private boolean loadBillFromRecord() {
        Bill record = billStore.getBillById(rowId, false);
        if (record != null) {
            // This default code is kept for a new bill whose type is not 1, 2 or 3.
            String code = AppUtils.getDefaultCode();
            InvoiceDocument content = new InvoiceDocument(record.getDetails());
            shortUrl = content.getShortUrl();
            returnInfo = content.getReturnInfo();
            // For a new bill or a copy, the number is the successor of the last number stored for
            // this bill type. saveBill writes the used number back after a successful insert.
            if (action == 1 || action == 3) {
                if (billType == 1) {
                    code = AppUtils.incrementInvoiceNumber(preferences.getString(getString(R.string.key_gst_invoice_no), AppUtils.getDefaultCode()));
                } else if (billType == 2) {
                    code = AppUtils.incrementInvoiceNumber(preferences.getString(getString(R.string.key_estimate_no), AppUtils.getDefaultCode()));
                } else if (billType == 3) {
                    code = AppUtils.incrementInvoiceNumber(preferences.getString(getString(R.string.key_expense_no), AppUtils.getDefaultCode()));
                }
            } else if (action == 2) {
                // An edit keeps the stored bill number and the inventory flag the bill was saved
                // with.
                code = record.getBillNumber();
                inventoryMode = record.isInventoryEnabled();
            }

            // A copy (action 3) gets the current time and no payer or shipping address, so the
            // user must pick a customer again on the header page.
            if (action == 3) {
                billHeader = new Offer(record.getDescription(), AppUtils.getLocalTimestamp(), code, null, getAdditionalFieldsJson(record), null, false);
            } else {
                String date;
                // A new bill gets the current time, an edited one keeps its stored date
                if (action == 1) {
                    date = AppUtils.getLocalTimestamp();
                } else {
                    date = AppUtils.toLocalTimestamp(record.getDate());
                }
                billHeader = new Offer(record.getDescription(), date, code, buildPayer(record), getAdditionalFieldsJson(record), getShippingAddressJson(record), false);
            }

            // The items and extras are parsed from the same details JSON. buildBillExtras also
            // resets status and payments for new bills.
            billItems = buildItemList(record);
            billExtras = buildBillExtras(record);
            if ((billHeader != null) || (billItems != null) || (billExtras != null)) {
                // Skips the layout page and opens on the header page, with its data already
                // filled.
                viewPager.setCurrentItem(1, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the extras in order and stops at the first failure, showing a toast and returning
     * false. An unpaid status ("1") needs a due date that is not before the bill date. A paid
     * status ("3") needs a paid date. Estimates (type 2) need a due date, which serves as the
     * validity date.
     */
    private boolean validateBillExtras(InvoiceExtras extras) {
        String status = extras.getStatus();
        if ("1".equals(status)) {
            //Bill is unpaid, check for due date
            if (extras.getDueText() == null) {
                Toast.makeText(this, "Due date is not set", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (billHeader != null) {
                //Check if Due date is before bill date, then warn
                Date dueDate = AppUtils.parseDate(extras.getDueText());
                Date billDate = AppUtils.parseDate(billHeader.getBillDate());
                // Dates could not be parsed
                if (dueDate == null || billDate == null) {
                    Toast.makeText(this, getString(R.string.format_issue), Toast.LENGTH_SHORT).show();

                    // Determine current version of the app
                    try {
                        PackageInfo pInfo = this.getPackageManager().getPackageInfo(
                                getPackageName(), 0);
                        int versionCode = pInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                    }

                    return false;
                }
                // before() is strict, so a due date equal to the bill date passes. A due date one
                // day earlier is rejected.
                if (dueDate.before(billDate)) {
                    Toast.makeText(this, "Due date can't be before bill date", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        if (status.equals("3")) {
            //Bill is paid, check for paid date
            if (extras.getPaidText() == null) {
                Toast.makeText(this, "Paid date is not set", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (billType == 2) {
            if (extras.getDueText() == null) {
                Toast.makeText(this, "Please select estimate validity date", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the header in this order: a recipient is chosen, the category is not empty, the bill
     * number is not empty. Only the first failing check's message is shown. The bill number must
     * be non-null, because isEmpty is called on it directly.
     */
    private boolean validateBillHeader(Offer header) {
        if (header.getRecipient() == null) {
            Toast.makeText(this, getString(R.string.choose_customer), Toast.LENGTH_SHORT).show();
            return false;
        }
        if ((header.getCategory() == null) || (header.getCategory().isEmpty())) {
            Toast.makeText(this, getString(R.string.invoice_title_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (header.getBillNumber().isEmpty()) {
            Toast.makeText(this, getString(R.string.invoice_enter_number), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * In inventory mode, compares every pair of items with LineItem.equals, so three items give
     * three comparisons, and rejects any duplicate. For invoices it also asks each item to confirm
     * stock. An item list that is null or empty falls through to the "enter item" toast.
     */
    private boolean validateBillItems(ItemListContent items) {
        ArrayList itemList = items.getItems();
        if (itemList != null) {
            if (inventoryMode) {
                // Check for duplicate items in inventory mode
                for (int i = 0; i < itemList.size(); i++) {
                    for (int j = i + 1; j < itemList.size(); j++) {
                        if (((LineItem) itemList.get(i)).equals((LineItem) itemList.get(j))) {
                            Toast.makeText(this, getString(R.string.remove_duplicate), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                    // Check stock availability for invoices
                    if (billType == 1) {
                        // When editing, the stored bill's token is passed to the stock check along
                        // with the item. It is looked up again for each item.
                        String existingBillToken = null;
                        if (rowId != null) {
                            existingBillToken = billStore.getBillToken(rowId);
                        }
                        // checkStockAvailable receives this activity and reports its own failure.
                        // This method just returns false.
                        if (!((LineItem) itemList.get(i)).checkStockAvailable(inventoryMode, existingBillToken, this)) {
                            return false;
                        }
                    }
                }
            }

            if (itemList.size() > 0) {
                return true;
            }
        }
        Toast.makeText(this, getString(R.string.invoice_enter_item), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Lets fragments advance the wizard as if the user tapped next, which goes through onClick and
     * its page-4 save logic.
     */
    public void clickNext() {
        nextButton.performClick();
    }

    /**
     * Results for request codes 123 and 2002 are forwarded to the extras fragment at page 3, if it
     * is live. Every result, including these, still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 123:
            case 2002:
                Fragment current = (Fragment) pages.get(3);
                if (current instanceof BillExtrasFragment) {
                    ((BillExtrasFragment) current).onPaymentResult(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirms leaving the wizard. The positive button, labelled "No", only closes the dialog. The
     * negative button, labelled "Yes", finishes without saving anything.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.exit);
        dialog.setMessage(R.string.exit_message);
        dialog.setPositiveButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();

            }
        });

        dialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();

            }
        });

        dialog.show();
    }

    /**
     * Reads the page from the pager itself, not from the field, so a tap right after a swipe uses
     * the page actually shown.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        int currentPage = viewPager.getCurrentItem();
        switch (id) {
            case R.id.nextButton:
                // On the preview page the bill is saved
                if (currentPage == 4) {
                    nextButton.setClickable(false);
                    if (currentBill != null) {
                        saveBill(currentBill);
                    }
                }

                // On pages 0 to 3, advancing fires onPageSelected, which validates the page being
                // left and may move the pager back.
                if (currentPage < 4) {
                    viewPager.setCurrentItem(currentPage + 1);
                }
                break;
            case R.id.previousButton:
                if (currentPage > 0) {
                    viewPager.setCurrentItem(currentPage - 1);
                    // Going back from the preview page makes next clickable again after a save
                    // attempt was blocked.
                    if (!nextButton.isClickable()) {
                        nextButton.setClickable(true);
                    }
                }
                break;
        }

    }

    /**
     * Reads the intent extras and seeds items from an order if one is given. It then sets up the
     * number format, stores, pager, tabs and buttons, and finally picks the starting page. The
     * field defaults apply when there are no extras: type 0, action 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_bill);

        ArrayList<LineItem> tempItems = new ArrayList<>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            customerToken = bundle.getString("customertoken", null);
            recipient = bundle.getParcelable("recipient");
            billType = bundle.getInt("type", 1);
            rowId = bundle.getString("row_id", null);
            action = bundle.getInt("action", 1);
            orderToken = bundle.getString("order_token", null);

            // Builds line items from the order's JSON items. When the order hides prices, each
            // item is replaced by the stored catalog item with the same token, keeping only the
            // order's quantity. Items not found in the store keep the order's data. A JSON error
            // stops the loop, and the items parsed so far are kept.
            if (orderToken != null) {
                OrderStore orderStore = OrderStore.getInstance(this);
                ItemStore itemStore = ItemStore.getInstance(this);
                Product order = orderStore.getOrderByToken(orderToken);
                // Expects the order to exist for the given token, since its methods are called
                // without a null check.
                boolean useStoredItems = order.isPriceHidden();
                try {
                    JSONArray items = order.getItems();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        LineItem current = new LineItem(item);
                        if (useStoredItems) {
                            LineItem2 dbItem = itemStore.getItemByToken(current.getItemToken());
                            if (dbItem != null) {
                                double qty = current.getQty();
                                current = dbItem.toRecord(0);
                                current.setQty(qty);
                            }
                        }
                        tempItems.add(current);
                    }
                } catch (JSONException e) {

                }
            }
        }

        // Every later parse and format call depends on this setup: "12.345" formats as "12.35"
        // under HALF_UP, and 7 formats as "7.00".
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Adapter returning a fragment for each page of the bill
        BillPagerAdapter adapter = new BillPagerAdapter(getSupportFragmentManager());

        preferences = PreferenceStore.getInstance(this);
        billStore = BillRepository.getInstance(this);
        // Read before loadBillFromRecord, which may overwrite it for an edited bill.
        inventoryMode = preferences.getBoolean(getString(R.string.key_inventory_mode), false);
        discardHandler = new SubscriptionManager(this);

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        // A limit of 4 with 5 pages keeps every page's fragment alive. The pages map then always
        // points to live fragments, and entered data survives jumps across several pages.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        // The tabs follow the pager. Their titles come from getPageTitle, which are all empty
        // strings.
        tabLayout.setupWithViewPager(viewPager, true);

        previousButton = findViewById(R.id.previousButton);
        previousButton.setOnClickListener(this);
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);


        // A page change is detected in onPageScrolled by comparing the first visible position with
        // the stored field. The keyboard is hidden, the buttons updated and the title changed as
        // soon as the position differs, which can happen partway through a swipe.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                if (i != currentPage) {
                    //Page has been changed hide keyboard
                    hideKeyboard();
                    currentPage = i;
                    updateNavButtons();
                    updateTitleForPage(i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            //Fetch the data of the previous page from its fragment
            @Override
            public void onPageSelected(int i) {
                Fragment current;
                double subtotal;


                boolean status;
                switch (i) {
                    case 2:
                        //Fetch bill header
                        current = (Fragment) pages.get(1);
                        if (current instanceof TransactionFragment) {
                            billHeader = ((TransactionFragment) current).buildHeader();

                            // A null header means the fragment could not build one. The user stays
                            // on the items page without validation.
                            if (billHeader == null) {
                                return;
                            }

                            if (AppUtils.debugMode) {
                                Log.d("GenerateBillActivity", billHeader.toString());
                            }
                            status = validateBillHeader(billHeader);
                            if (!status) {
                                viewPager.setCurrentItem(1);
                            }
                        }
                        break;
                    case 3:
                        // If the items fail validation, the pager goes back to page 2 and the
                        // break skips the subtotal update. If the fragment returns no items, the
                        // subtotal is still pushed to the extras page.
                        current = (Fragment) pages.get(2);
                        if (current instanceof BillItemsFragment) {
                            billItems = ((BillItemsFragment) current).buildBillContent();
                            if (billItems != null) {

                                if (AppUtils.debugMode) {
                                    Log.d("GenerateBillActivity", billItems.toString());
                                }
                                status = validateBillItems(billItems);
                                if (!status) {
                                    viewPager.setCurrentItem(2);
                                    break;
                                }
                            }
                        }
                        current = (Fragment) pages.get(2);
                        if (current instanceof BillItemsFragment) {
                            //Update the subtotal
                            subtotal = ((BillItemsFragment) current).getTotal();
                            if (AppUtils.debugMode) {
                                Log.d("GenerateBillActivity", String.valueOf(subtotal));
                            }
                            // Assumes page 3 is a BillExtrasFragment, because it is cast without
                            // an instanceof check. The header's recipient and party are passed
                            // only when a header exists.
                            current = (Fragment) pages.get(i);
                            if (current != null) {
                                if (billHeader != null) {
                                    ((BillExtrasFragment) current).updateShareOptions(billHeader.getRecipient());
                                    ((BillExtrasFragment) current).setParty(billHeader);
                                }
                                ((BillExtrasFragment) current).setSubtotal(subtotal);
                            }
                        }
                        break;

                    case 4:
                        // Extras that fail validation send the user back to page 3 and no bill is
                        // built. Otherwise the bill is rebuilt on every visit to the preview, so
                        // edits made on earlier pages show up there.
                        current = (Fragment) pages.get(3);
                        if (current instanceof BillExtrasFragment) {
                            billExtras = ((BillExtrasFragment) current).collectExtras();
                            if (billExtras != null) {
                                if (AppUtils.debugMode) {
                                    Log.d("GenerateBillActivity", billExtras.toString());
                                }
                                status = validateBillExtras(billExtras);
                                if (!status) {
                                    viewPager.setCurrentItem(3);
                                    break;
                                }
                            }
                        }

                        // buildBill also moves the pager to page 0 when any part is missing.
                        currentBill = buildBill();
                        //Set current bill if successfully built
                        if (currentBill != null) {
                            current = (Fragment) pages.get(4);
                            if (current instanceof BillReviewFragment) {
                                if (AppUtils.debugMode) {
                                    Log.d("GenerateBillActivity", currentBill.toString());
                                }
                                ((BillReviewFragment) current).setBill(currentBill);
                            }
                        }
                        break;
                }
            }
        });

        // Matches the title updateTitleForPage gives page 0, which the scroll listener does not
        // set at start.
        setTitle("Layout");

        // Starting page: an unknown rowId closes the activity. An order's items open on the header
        // page. Otherwise the header page is used when the bill summary query returns any rows.
        if (rowId != null) {
            if (!loadBillFromRecord()) {
                finish();
            }
        } else if (tempItems.size() > 0) {
            billItems = buildItemListFromList(tempItems);
            viewPager.setCurrentItem(1, true);
        } else {

            if (billStore.getAmountSummary(null, 1, 3, null, null, 0).getCount() != 0) {
                viewPager.setCurrentItem(1);
            }
        }
        // Created last. onPause, onResume and onDestroy forward to it, so it must exist before
        // those callbacks run.
        autoSaveController = new AdsManager(this);
    }

    /**
     * The suggestions toggle is shown checked or unchecked according to the stored preference,
     * which defaults to off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_generate_bill, menu);

        MenuItem showSuggestions = menu.findItem(R.id.action_item_suggestions);
        showSuggestions.setChecked(preferences.getBoolean(getString(R.string.item_suggestion), false));
        return true;
    }

    @Override
    public void onDestroy() {
        autoSaveController.onDestroy();
        super.onDestroy();

    }

    /**
     * Settings is consumed here. The calculator and suggestion toggle fall through to super.
     * Toggling writes the opposite of the current check state to the preference and asks the items
     * fragment, if live, to reload its suggestions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        } else if (id == R.id.action_calculator) {
            openCalculator();
        } else if (id == R.id.action_item_suggestions) {
            boolean status;

            if (item.isChecked()) {
                status = false;
                preferences.putBoolean(getString(R.string.item_suggestion), false);
            } else {
                status = true;
                preferences.putBoolean(getString(R.string.item_suggestion), true);
            }

            item.setChecked(status);
            Fragment current = (Fragment) pages.get(2);
            if (current instanceof BillItemsFragment) {
                ((BillItemsFragment) current).reloadSuggestions();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        autoSaveController.onPause();
        super.onPause();
    }

    /**
     * Refreshes the button state after returning from another screen, because currentPage may have
     * changed while paused.
     */
    @Override
    protected void onResume() {
        autoSaveController.onResume();
        super.onResume();
        updateNavButtons();
    }

    /**
     * Order of steps: credit gate, size limits, optional customer save, insert or update,
     * keyboard, finish. The gate and size checks return without finishing, so the user stays on
     * the preview. After an insert or update attempt the activity finishes whether or not it
     * succeeded.
     */
    private void saveBill(Bill bill) {
        // Not a supported device and no valid trial credits
        if (!isSupportedDevice() && autoSaveController.getRemainingCredits() <= 0) {
            showExitDialog();
            return;
        }

        if (AppUtils.debugMode) {
            Log.d("GenerateBillActivity", bill.toString());
        }
        String id;
        CustomerStore customerStore = CustomerStore.getInstance(this);

        //Validate bill contents
        if (bill.isDetailsOversized()) {
            id = getString(R.string.bill_more_than_2mb);
            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
            return;
        }

        if (bill.isProfileDetailOversized()) {
            id = getString(R.string.bill_format_more_than_8kb);
            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
            return;
        }

        if (bill.isFormatDetailOversized()) {
            id = getString(R.string.bill_details_more_than_8kb);
            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
            return;
        }

        if (bill.isPaymentsOversized()) {
            id = getString(R.string.payments_more_than_1MB);
            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
            return;
        }

        // currentPayer is set by buildBill, which also gave it a new token when saveCustomer is
        // true. The bill therefore refers to the customer under the token stored here.
        if (saveCustomer) {
            if (currentPayer != null) {
                customerStore.saveCustomer(currentPayer);
            }
        }

        // An empty id from insertBill means the insert failed. Credits, sync, numbering and the
        // review counter are only touched on success.
        if (action == 3 || action == 1) {
            id = billStore.insertBill(bill);
            if (id.isEmpty()) {
                Toast.makeText(this, getString(R.string.fails_insert_bill), Toast.LENGTH_LONG).show();
            } else {
                //Use a credit on unsupported devices
                if (!isSupportedDevice()) {
                    autoSaveController.useCredit();
                }

                //Add sync task
                billStore.addSyncTask(id, getString(R.string.bill));
                if (isNetworkConnected()) {
                    Intent syncDataService = new Intent(this, SyncDataService.class);
                    syncDataService.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.enqueue(this, syncDataService);
                }


                // If it's first record created show hint about dashboard
                if (billStore.getAmountSummary(null,
                        1, 3, null, null, 0).getCount() == 1) {
                    Toast.makeText(this, getString(R.string.dashboard_hint), Toast.LENGTH_LONG).show();
                    Toast.makeText(this, getString(R.string.dashboard_hint), Toast.LENGTH_LONG).show();
                }

                // The bill number just used is stored as the last number for its type, so the next
                // new bill starts from its successor. It is stored only when
                // incrementInvoiceNumber can produce a non-empty successor for it.
                if (billType == 1) {
                    if (orderToken != null) {
                        OrderStore orderStore = OrderStore.getInstance(this);
                        orderStore.setInvoiceToken(orderToken, id);
                    }
                    String code = billHeader.getBillNumber();
                    if (!AppUtils.incrementInvoiceNumber(code).isEmpty()) {
                        preferences.putString(getString(R.string.key_gst_invoice_no), code);
                    }
                } else if (billType == 2) {
                    String code = billHeader.getBillNumber();
                    if (!AppUtils.incrementInvoiceNumber(code).isEmpty()) {
                        preferences.putString(getString(R.string.key_estimate_no), code);
                    }
                } else if (billType == 3) {
                    String code = billHeader.getBillNumber();
                    if (!AppUtils.incrementInvoiceNumber(code).isEmpty()) {
                        preferences.putString(getString(R.string.key_expense_no), code);
                    }
                }
                // Counts created bills toward the review prompt and clears its shown flag. Updates
                // do not count.
                int reviewPopup = preferences.getInt(getString(R.string.key_review_popup), 0);
                preferences.putInt(getString(R.string.key_review_popup), reviewPopup + 1);
                preferences.putBoolean(getString(R.string.key_review_popup_shown), false);

                // Opens the saved bill with the print flag set.
                Intent viewIntent = new Intent(this, ViewBillActivity.class);
                viewIntent.putExtra("_id", id);
                viewIntent.putExtra("print", true);
                startActivity(viewIntent);
            }
        } else if (action == 2) {
            //Reuse the stored bill token for the updated bill
            bill.setBillToken(billStore.getBillToken(rowId));
            id = billStore.updateBill(bill);
            if (id.isEmpty()) {
                Toast.makeText(this, getString(R.string.fails_update_bill), Toast.LENGTH_LONG).show();
            } else {
                billStore.addSyncTask(id, getString(R.string.action_update));
                //Use a credit on unsupported devices
                if (!isSupportedDevice()) {
                    autoSaveController.useCredit();
                }

                if (isNetworkConnected()) {
                    Intent syncDataService = new Intent(this, SyncDataService.class);
                    syncDataService.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                    SyncDataService.enqueue(this, syncDataService);
                }
                Intent viewIntent = new Intent(this, ViewBillActivity.class);
                viewIntent.putExtra("_id", id);
                viewIntent.putExtra("print", true);
                startActivity(viewIntent);
            }
        }

        //Hide keyboard if it's still visible
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        finish();
    }


    /**
     * Returns the "additional_fields" object as a JSON string. Returns null when the key is
     * missing or null, or when the details are not valid JSON.
     */
    private String getAdditionalFieldsJson(Bill bill) {
        String details = bill.getDetails();
        String additionalFields = null;
        try {
            JSONObject billJson = new JSONObject(details);

            if (!billJson.isNull("additional_fields")) {
                JSONObject json = billJson.getJSONObject("additional_fields");
                additionalFields = json.toString();
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        return additionalFields;
    }

    /**
     * Parses the stored "items" array into LineItems. The total is the sum of each line rounded to
     * two decimals: two lines of 0.333 × 1 give 0.33 + 0.33 = 0.66, where rounding the unrounded
     * sum would give 0.67. A malformed item stops parsing, and earlier items are kept.
     */
    private ItemListContent buildItemList(Bill bill) {
        String details = bill.getDetails();

        ArrayList items = new ArrayList<>();
        double totalAmount = 0;
        try {
            JSONObject billJson = new JSONObject(details);
            JSONArray itemJsons = billJson.getJSONArray("items");
            for (int i = 0; i < itemJsons.length(); i++) {
                JSONObject itemJson = itemJsons.getJSONObject(i);
                LineItem current = new LineItem(itemJson);
                totalAmount += AppUtils.roundTo(current.getDiscountedRateWithTax() * current.getQty(), 2);
                items.add(current);
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        return new ItemListContent(items, totalAmount);
    }

    /**
     * Same per-line rounded total as buildItemList, for the items built from an order. The raw
     * list must hold only LineItems.
     */
    private ItemListContent buildItemListFromList(ArrayList items) {
        double totalAmount = 0;

        ArrayList<LineItem> tempItems = items;
        for (LineItem current : tempItems) {
            totalAmount += AppUtils.roundTo(current.getDiscountedRateWithTax() * current.getQty(), 2);
        }

        return new ItemListContent(items, totalAmount);
    }


    /**
     * Rebuilds the extras page state from a stored bill. Dates are converted to local time, and
     * the paid amount comes from the record. Discount, taxes, narration, charges and roundup are
     * read from the details JSON. Any JSON error leaves all fields after the failing one at their
     * defaults.
     */
    private InvoiceExtras buildBillExtras(Bill bill) {
        String status = bill.getStatus();
        // Stored as GMT; the extras page and buildBill work in local time, as the header's date.
        String dueDate = AppUtils.toLocalTimestamp(bill.getDueDate());
        String paidDate = AppUtils.toLocalTimestamp(bill.getPaidDate());
        String roundedAmount = "0.00";
        double paidAmount = bill.getAmountValue();
        String payments = bill.getPayments();
        // A new invoice or a copy starts unpaid. A copied invoice also drops the stored payments.
        // Expense copies (type 3, action 3) are handled the same way. Edits keep the stored status
        // and payments.
        if (billType == 1 && (action == 1 || action == 3)) {
            status = "1";
            if (action == 3) {
                payments = null;
            }
        } else if (billType == 3 && action == 3) {
            status = "1";
            payments = null;
        }
        double discountValue = 0;
        int discountType = 1;
        double discountRate = 0;
        String details = bill.getDetails();
        JSONArray taxes = null;
        String additionalCharges = null;
        String narration = null;
        try {
            JSONObject billJson = new JSONObject(details);
            taxes = !billJson.isNull("tax") ? billJson.getJSONArray("tax") : null;
            // Only the first narration entry's text is used.
            narration = !billJson.isNull("narration") ? billJson.getJSONArray("narration").getJSONObject(0).getString("narration_text") : null;
            additionalCharges = !billJson.isNull("additional_charges") ? billJson.getJSONObject("additional_charges").toString() : null;
            if (!billJson.isNull("discount")) {
                JSONObject discountJson = billJson.getJSONArray("discount").getJSONObject(0);

                // Version 4 details store the discount as plain numbers under value, rate and
                // type. Older details store "discount_value" as formatted text, parsed with the US
                // format, so "1,250.00" becomes 1250.0. A missing rate or type falls back to 0 or
                // 1.
                if (billJson.getInt("version") == 4) {
                    discountValue = discountJson.getDouble("value");
                    discountRate = discountJson.isNull("rate") ? 0 : discountJson.getDouble("rate");
                    discountType = discountJson.isNull("type") ? 1 : discountJson.getInt("type");
                } else {
                    try {
                        discountValue = numberFormat.parse(discountJson.getString("discount_value")).doubleValue();
                        discountRate = discountJson.isNull("discount") ? 0 : discountJson.getDouble("discount");
                        discountType = discountJson.isNull("discount_type") ? 1 : discountJson.getInt("discount_type");
                    } catch (ParseException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // A copy does not take the stored roundup and keeps "0.00". buildBill treats that as
            // no roundup.
            if (!billJson.isNull("roundup") && action != 3) {
                JSONObject roundup = billJson.getJSONArray("roundup").getJSONObject(0);
                roundedAmount = roundup.getString("rounded_value");
            }

        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        String currencySymbol = bill.getCurrencySymbol(null);
        return new InvoiceExtras(taxes, narration, null, status, paidDate, dueDate, discountValue, discountType, discountRate, roundedAmount,
                paidAmount, payments, additionalCharges, currencySymbol);
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network it returns false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Set from the header's recipient in buildBill and read by saveBill, which may store it as a
     * customer.
     */
    private Customer currentPayer;


    /**
     * Builds the payer from the first "payerdetails" entry. A missing key gives a null field, and
     * the token comes from the bill's customer token. When there are no payer details or the JSON
     * fails, it returns a customer that has only that token, so the result is never null.
     */
    private Customer buildPayer(Bill bill) {
        Customer payer = null;
        String billDetails = bill.getDetails();
        String customerToken = bill.getCustomerToken();
        try {
            JSONObject billJson = new JSONObject(billDetails);
            if (!billJson.isNull("payerdetails")) {
                JSONArray payerDetails = billJson.getJSONArray("payerdetails");

                if (payerDetails != null && payerDetails.length() > 0) {
                    JSONObject customerJson = payerDetails.getJSONObject(0);
                    String name = customerJson.isNull("name") ? null : customerJson.getString("name");
                    String addr1 = customerJson.isNull("addr1") ? null : customerJson.getString("addr1");
                    String addr2 = customerJson.isNull("addr2") ? null : customerJson.getString("addr2");
                    String city = customerJson.isNull("city") ? null : customerJson.getString("city");
                    String state = customerJson.isNull("state") ? null : customerJson.getString("state");
                    String pin = customerJson.isNull("pin") ? null : customerJson.getString("pin");
                    String email = customerJson.isNull("email") ? null : customerJson.getString("email");
                    String tin = customerJson.isNull("tin") ? null : customerJson.getString("tin");
                    String stateCode = customerJson.isNull("state_code") ? null : customerJson.getString("state_code");
                    String telephone = customerJson.isNull("phone") ? null : customerJson.getString("phone");

                    payer = new Customer(customerToken, telephone, name, addr1, addr2, city, state, pin, email, null, tin, stateCode, 1);
                }
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        if (payer == null) {
            payer = new Customer(customerToken, null, null, null, null, null, null, null, null, null, null, null, 1);
        }
        return payer;
    }

    /**
     * Returns the "shipping_address" object as a JSON string, or null when it is missing or the
     * details cannot be parsed.
     */
    private String getShippingAddressJson(Bill bill) {
        String billDetails = bill.getDetails();
        String shippingAddress = null;
        try {
            JSONObject billJson = new JSONObject(billDetails);

            if (!billJson.isNull("shipping_address")) {
                JSONObject json = billJson.getJSONObject("shipping_address");
                shippingAddress = json.toString();
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }

        return shippingAddress;
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Compares the stored int with a fixed set of values. Any listed value makes the device
     * unsupported, and every other value makes it supported.
     */
    private boolean isSupportedDevice() {
        boolean status;
        switch (AppUtils.getStoredIntValue(this)) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                status = false;
                break;

            default:
                status = true;
        }
        return status;
    }

    /**
     * Looks for installed packages whose name contains "calcul", ignoring case, and launches the
     * first match. A match without a launch intent does nothing. When no package matches, it tries
     * the platform calculator category and shows a toast if nothing handles it.
     */
    private void openCalculator() {
        final ArrayList<HashMap<String, Object>> apps = new ArrayList<>();

        // check to see if there is a calculator installed..
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> infos = packageManager.getInstalledPackages(0);
        for (int i = 0; i < infos.size(); i++) {
            PackageInfo packageInfo = infos.get(i);
            String packageName = packageInfo.packageName;
            if (packageName.toLowerCase().contains("calcul")) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("appName", packageInfo.applicationInfo.loadLabel(packageManager));
                map.put("packageName", packageName);
                apps.add(map);
            }
        }

        if (apps.size() >= 1) {
            String packageName = (String) apps.get(0).get("packageName");
            Intent calcIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (calcIntent != null) {
                try {
                    startActivity(calcIntent);
                } catch (ActivityNotFoundException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // No calculator package found, try the calculator category
            Intent calcIntent = new Intent();
            calcIntent.setAction(Intent.ACTION_MAIN);
            calcIntent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
            calcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(calcIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Unable to find calculator", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the Bill from the header, items and extras. Within it, the bill's profile and format
     * are taken from the default stored tokens. Dates are converted from local to GMT, and the
     * details JSON carries items, taxes, payer, currency, discount, roundup, display settings and
     * extra objects. It returns null when any part is missing (and goes back to page 0) or when
     * the profile or format is not found.
     */
    private Bill buildBill() {

        if (billHeader != null && billItems != null && billExtras != null) {
            ProfileStore pStore = ProfileStore.getInstance(this);
            FormatInfo cStore = FormatInfo.getInstance(this);
            //Get bill category
            String category = billHeader.getCategory();
            // Grouping is off only for this call, so the stored amount has no separators: 1234.5
            // becomes "1234.50".
            numberFormat.setGroupingUsed(false);
            String amount = numberFormat.format(billExtras.getTotalAmount());
            numberFormat.setGroupingUsed(true);
            String date = billHeader.getBillDate();
            String profileToken = preferences.getString(getString(R.string.key_profile_default), "");
            String formatToken = preferences.getString(getString(R.string.key_coupon_default), "");
            ProfileDetails pDetails = pStore.getProfile(profileToken);
            InvoiceTemplate2 cDetails = cStore.getFormatByToken(formatToken);

            String dueDate = billExtras.getDueText();
            String status = billExtras.getStatus();
            String paidDate = billExtras.getPaidText();
            String payments = billExtras.getPayments();
            String additionalCharges = billExtras.getAdditionalCharges();

            String additionalFields = billHeader.getAdditionalFieldsJson();
            String shippingAddress = billHeader.getShippingAddressJson();
            saveCustomer = billHeader.isRecipientIncluded();
            // Estimates created here never use inventory mode
            boolean supportedFeature = (action != 1 && action != 3) || billType != 2 ? inventoryMode : false;
            String billNumber = billHeader.getBillNumber();

            JSONArray billItemARR = AppUtils.toJsonArray(billItems.getItems());
            currentPayer = billHeader.getRecipient();
            String customerToken = currentPayer.getToken();
            JSONArray customerARR;
            String name = currentPayer.getName();
            String address1 = currentPayer.getAddress1();
            String address2 = currentPayer.getAddress2();
            String city = currentPayer.getCity();
            String state = currentPayer.getState();
            String pin = currentPayer.getPin();
            String email = currentPayer.getEmail();
            String telephone = currentPayer.getTelephone();
            String tin = currentPayer.getTin();
            String stateCode = currentPayer.getStateCode();

            // The payer is stored as a one-element array with the same keys buildPayer reads, so
            // an edited bill reloads the same payer fields.
            try {
                customerARR = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", name);
                jsonObject.put("addr1", address1);
                jsonObject.put("addr2", address2);
                jsonObject.put("city", city);
                jsonObject.put("state", state);
                jsonObject.put("pin", pin);
                jsonObject.put("email", email);
                jsonObject.put("tin", tin);
                jsonObject.put("state_code", stateCode);
                jsonObject.put("phone", telephone);
                customerARR.put(jsonObject);
            } catch (JSONException e) {
                customerARR = null;
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }

            String customerTransactionId;


            // When the customer is to be saved, the same new random token goes to both the bill
            // and currentPayer, so saveBill stores the customer under the token the bill refers
            // to.
            if (saveCustomer) {
                customerTransactionId = AppUtils.generateRandomBase32();
                currentPayer.setToken(customerTransactionId);
            } else {
                customerTransactionId = customerToken;
            }

            String narration = billExtras.getRemarks();

            JSONArray narrationARR = null;
            if (narration != null) {
                try {
                    narrationARR = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("narration_text", narration);
                    narrationARR.put(jsonObject);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                    narrationARR = null;
                }
            }

            JSONArray currencyARR = null;
            try {
                currencyARR = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("symbol", AppUtils.getCurrencySymbol(this));
                currencyARR.put(jsonObject);
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
                currencyARR = null;
            }

            JSONArray taxARR = billExtras.getTaxEntries();

            // A discount entry is written only for a positive value. It uses the value, rate and
            // type keys that buildBillExtras reads when the stored version is 4.
            JSONArray discountARR = null;
            if (billExtras.getDiscountValue() > 0) {
                try {
                    discountARR = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    numberFormat.setGroupingUsed(false);

                    jsonObject.put("value", billExtras.getDiscountValue());
                    jsonObject.put("rate", billExtras.getDiscountRate());
                    jsonObject.put("type", billExtras.getDiscountType());
                    jsonObject.put("position", "pre");

                    numberFormat.setGroupingUsed(true);
                    discountARR.put(jsonObject);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                    discountARR = null;
                }
            }

            JSONArray roundupARR = null;
            try {
                // The rounded text is parsed with the US format. Zero or unparsable text leaves
                // out the roundup entry. Other values are stored reformatted without grouping, so
                // "0.4" becomes "0.40".
                double roundValue = numberFormat.parse(billExtras.getRoundedValue()).doubleValue();
                if (roundValue != 0) {
                    try {
                        roundupARR = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        numberFormat.setGroupingUsed(false);
                        jsonObject.put("rounded_value", numberFormat.format(roundValue));
                        numberFormat.setGroupingUsed(true);
                        roundupARR.put(jsonObject);
                    } catch (JSONException e) {
                        if (AppUtils.debugMode) {
                            e.printStackTrace();
                        }
                        roundupARR = null;
                    }
                }
            } catch (ParseException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
                roundupARR = null;
            }

            boolean isIndia = AppUtils.isIndiaRegion(this);

            // The title is the array entry at the stored index. When the index is outside the
            // array, the stored title text is used, and failing that the first entry. Estimates
            // also set the due date label to "Valid till: ".
            JSONArray displaySettings = null;
            if (billType == 2) {
                String[] list = getResources().getStringArray(R.array.estimate_title_options);
                int defaultIndex = preferences.getInt(getString(R.string.key_estimate_title_selection), 0);
                String defaultTitle = preferences.getString(getString(R.string.key_estimate_title), list[0]);
                if (defaultIndex >= 0 && defaultIndex < list.length) {
                    defaultTitle = list[defaultIndex];
                }
                try {
                    displaySettings = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("bill_title", defaultTitle);
                    jsonObject.put("due_date_text", "Valid till: ");
                    jsonObject.put("tin_prefix", AppUtils.getTaxIdLabel(this) + ":");
                    displaySettings.put(jsonObject);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                    displaySettings = null;
                }

            } else {
                String[] list = getResources().getStringArray(R.array.invoice_title_options);
                int defaultIndex = preferences.getInt(getString(R.string.key_invoice_title_selection), 0);
                String defaultTitle = preferences.getString(getString(R.string.key_invoice_title), list[0]);
                if (defaultIndex >= 0 && defaultIndex < list.length) {
                    defaultTitle = list[defaultIndex];
                }
                try {
                    displaySettings = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("bill_title", defaultTitle);
                    jsonObject.put("tin_prefix", AppUtils.getTaxIdLabel(this) + ":");
                    displaySettings.put(jsonObject);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                    displaySettings = null;
                }
            }

            // The stored JSON strings are turned back into objects for the document. Invalid JSON
            // leaves the object null, and that part is left out.
            JSONObject extras = null;
            if (additionalCharges != null) {
                try {
                    extras = new JSONObject(additionalCharges);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }

            JSONObject additionalField = null;
            if (additionalFields != null) {
                try {
                    additionalField = new JSONObject(additionalFields);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }

            JSONObject shippingField = null;
            if (shippingAddress != null) {
                try {
                    shippingField = new JSONObject(shippingAddress);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
            int currentVersion = AppUtils.getVersionCode(this);
            // The tax split setting defaults to on when it has never been stored.
            boolean isSplitGst = preferences.getBoolean(getString(R.string.key_std_tax_split_setting), true);

            // If an invoice is created for India region and with GST split option
            if (isIndia && isSplitGst && pDetails != null) {
                // Check is valid state code is set for company profile and the current payer details
                int profileState = pDetails.getStateCodeNumber();
                int customerState = currentPayer.getStateCodeNumber();
                if (profileState >= 0 && customerState >= 0) {
                    int splitId = 0;
                    if (profileState != customerState) {
                        splitId = 1;
                    }

                    // Loop through all items and split the tax from all of them
                    ArrayList<JSONArray> taxList = new ArrayList<>();
                    // The tax arrays collected here are the same objects held inside billItemARR.
                    // splitGst's return value is not used, so any change it makes reaches the
                    // document through these shared references.
                    for (int i = 0; i < billItemARR.length(); i++) {
                        try {
                            JSONObject item = billItemARR.getJSONObject(i);
                            JSONArray taxes = item.isNull("tax") ? null : item.getJSONArray("tax");
                            if (taxes != null) {
                                taxList.add(taxes);
                            }
                        } catch (JSONException e) {
                            if (AppUtils.debugMode) {
                                e.printStackTrace();
                            }
                        }
                    }

                    //Split Items's taxes
                    for (JSONArray current : taxList) {
                        GstCalculator.splitGst(current, splitId != 0);
                    }

                    //Split bill level taxes
                    GstCalculator.splitGst(taxARR, splitId != 0);

                    ArrayList<JSONArray> estimateTaxes = new ArrayList<>();

                    // Add items additional charges taxes if available
                    if (extras != null) {
                        try {
                            JSONArray charges = extras.getJSONArray("items");
                            for (int i = 0; i < charges.length(); i++) {
                                JSONObject charge = charges.getJSONObject(i);
                                JSONArray current = charge.isNull("tax") ? null : charge.getJSONArray("tax");
                                if (current != null) {
                                    estimateTaxes.add(current);
                                }
                            }
                        } catch (JSONException e) {
                            if (AppUtils.debugMode) {
                                e.printStackTrace();
                            }
                        }
                    }

                    for (JSONArray current : estimateTaxes) {
                        GstCalculator.splitGst(current, splitId != 0);
                    }
                }
            }

            InvoiceDocument content = new InvoiceDocument(billItemARR, taxARR, narrationARR, customerARR, currencyARR, discountARR, roundupARR, displaySettings, extras, additionalField, shippingField, supportedFeature, currentVersion, 1, date);

            // A short link and return info read from an edited record are copied into the rebuilt
            // document.
            if (shortUrl != null) {
                content.setShortUrl(shortUrl);
            }

            if (returnInfo != null) {
                content.setReturnInfo(returnInfo);
            }
            ProfileRecord profile = null;
            // The profile's fields are copied into a ProfileRecord and stored as JSON with the
            // bill. Without a profile, no bill is returned.
            if (pDetails != null) {
                profile = new ProfileRecord(pDetails.getProfileType(), pDetails.getProfileName(),
                        pDetails.getFirmName(), pDetails.getAddress1(), pDetails.getAddress2(),
                        pDetails.getCity(), pDetails.getState(), pDetails.getPincode(), pDetails.getTin(),
                        pDetails.getStateCode(), pDetails.getEmail(), pDetails.getPhone2(),
                        pDetails.getCustomItems(), pDetails.getFooter(), pDetails.getHeader());
            }

            InvoiceFormat couponInfo = null;
            if (cDetails != null) {
                // Expense bills leave out the format's logo and background image.
                if (billType == 3) {
                    couponInfo = new InvoiceFormat(cDetails.getFormatType(), null, null, cDetails.getCustomItems());
                } else {
                    couponInfo = new InvoiceFormat(cDetails.getFormatType(), cDetails.getLogoUri(), cDetails.getBgImage(), cDetails.getCustomItems());
                }
            }

            JSONObject profileJson = null;
            if (profile != null) {
                profileJson = profile.toJson();
            }

            JSONObject formatJson = null;
            if (couponInfo != null) {
                formatJson = couponInfo.toJson();
            }

            String secretToken;
            String startToken;

            // These two values are passed by position to the Bill constructor: "3" and "1" for
            // expense bills, "0" and "0" for other types.
            if (billType == 3) {
                secretToken = "3";
                startToken = "1";
            } else {
                secretToken = "0";
                startToken = "0";
            }

            // Convert due and paid dates, or use the default timestamp
            if (dueDate != null) {
                dueDate = AppUtils.toGmtTimestamp(dueDate);
            } else {
                dueDate = getString(R.string.default_time_stamp);
            }

            if (paidDate != null) {
                paidDate = AppUtils.toGmtTimestamp(paidDate);
            } else {
                paidDate = getString(R.string.default_time_stamp);
            }

            if (profileJson != null && formatJson != null) {
                // Each build gets a new random bill token and the current UTC time. saveBill
                // replaces the token with the stored one when updating.
                return new Bill(null, category, AppUtils.toGmtTimestamp(date), amount, dueDate, status,
                        content.toJsonString(), paidDate, billNumber, "", startToken,
                        "0", "", rowId, secretToken, AppUtils.generateRandomBase32(),
                        AppUtils.getUtcTimestamp(), payments,
                        true, profileJson.toString(), formatJson.toString(),
                        customerTransactionId);
            }
        } else {
            String code = "0";
            if (billHeader == null) {
                code = code.concat("1");
            }
            if (billItems == null) {
                code = code.concat("2");
            }
            if (billExtras == null) {
                code.concat("3");
            }
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }

            // A missing header, items or extras sends the user back to the first page to go
            // through the wizard again.
            viewPager.setCurrentItem(0);
        }
        return null;
    }

    /**
     * Page 0 disables previous. Page 4 only relabels next as create (actions 1 and 3) or update
     * (action 2) and leaves the enabled states as they were. Pages 1 to 3 enable both buttons.
     */
    private void updateNavButtons() {
        if (currentPage == 0) {
            previousButton.setEnabled(false);
            nextButton.setEnabled(true);
            nextButton.setText(getString(R.string.next));
        } else {
            if (currentPage == 4) {
                if (action == 1 || action == 3) {
                    nextButton.setText(getString(R.string.create));
                } else if (action == 2) {
                    nextButton.setText(getString(R.string.update));
                }
            } else {
                previousButton.setEnabled(true);
                nextButton.setEnabled(true);
                nextButton.setText(getString(R.string.next));
            }
        }
    }

    /**
     * Shown when saving is blocked for lack of credits. Neither button saves the bill: one opens
     * the subscription, the other shows an ad when the feature is enabled or cancels otherwise.
     */
    private void showExitDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        String message = getString(R.string.discard_message);
        String title = getString(R.string.discard_bill);

        alertBuilder.setMessage(message);
        alertBuilder.setTitle(title);

        String buttonText = getString(R.string.unlock_pro);
        alertBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                discardHandler.openCurrentSubscription();
                arg0.dismiss();
            }
        });

        if (AppUtils.isFeatureEnabled(this)) {
            alertBuilder.setNegativeButton(getString(R.string.watch_ad), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    autoSaveController.showAd();
                }
            });
        } else {
            alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.cancel();
                }
            });
        }

        alertBuilder.show();
    }

    /**
     * Positions outside 0 to 4 leave the current title unchanged.
     */
    private void updateTitleForPage(int position) {
        String title;
        switch (position) {
            case 0:
                title = "Layout";
                break;
            case 1:
                title = "Header";
                break;
            case 4:
                title = "Preview";
                break;
            case 2:
                title = "Items";
                break;
            case 3:
                title = "Extras";
                break;
            default:
                return;
        }

        setTitle(title);
    }

    /**
     * Pager adapter that returns the fragment for each page of the bill.
     */
    private class BillPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        /**
         * Uses the fragment manager passed in from onCreate.
         */
        BillPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates each page's fragment from the current field values. The review fragment starts
         * without a bill and gets one through setBill when the preview page is selected.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment current;
            switch (position) {
                case 0:
                    current = BillViewFragment.newInstance(billType);
                    break;
                case 1:
                    current = TransactionFragment.newInstance(customerToken, billType, action, billHeader, recipient);
                    break;
                case 2:
                    current = BillItemsFragment.newInstance(billType, billItems, rowId, inventoryMode);
                    break;
                case 3:
                    current = BillExtrasFragment.newInstance(billType, action, billExtras);
                    break;
                case 4:
                    current = BillReviewFragment.newInstance(billType, null, null, false);
                    break;
                default:
                    return null;
            }

            // Records the new fragment so the page listener can reach it by index.
            pages.put(position, current);
            return current;
        }

        @Override
        public int getCount() {
            // The page count is fixed at five. onClick, updateNavButtons and the page listener all
            // treat index 4 as the preview.
            return 5;
        }

        /**
         * A FragmentStatePagerAdapter may restore a saved fragment here without calling getItem,
         * so the map is also updated here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object current = super.instantiateItem(container, position);
            pages.put(position, current);
            return current;
        }

        /**
         * Every position returns an empty title, so the tabs show no text. Other positions return
         * null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "";
                    break;
                case 1:
                    title = "";
                    break;
                case 2:
                    title = "";
                    break;
                case 3:
                    title = "";
                    break;
                case 4:
                    title = "";
                    break;
            }
            return title;
        }
    }
}
