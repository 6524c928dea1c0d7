/*
 * Drives one customer's conversation screen: a reversed list of that customer's bills and
 * messages, a balance line, and a one-line input where text starting with @, # or $ picks a
 * person, adds an item line or records a payment in a ShoppingCart. Typed or picked input goes
 * through submitInput into the cart, refreshTotals redraws the cart summary from it, and saveBill
 * hands the cart to BillGenerator and then clears it. Bills and messages are read on background
 * threads, merged by date with a CursorJoiner into the shared messages list, and handed to the
 * adapter on the UI thread. Store listener callbacks then patch single rows or reload the whole
 * list; they are registered in onCreateView and removed in onDestroyView. One two-decimal US
 * NumberFormat both parses typed numbers and formats every amount shown.
 */
package com.lorverex.billsapp.fragments;

import app.util.AppUtils;
import app.util.BillGenerator;
import app.util.PhoneUtils;

import app.model.Bill;
import app.model.ContactKey;
import app.model.ContentRef;
import app.model.InvoiceTemplate2;
import app.model.LineItem;
import app.model.LineItem2;
import app.model.Message2;
import app.model.PaymentLedger;
import app.model.ProfileDetails;
import app.model.ShoppingCart;
import app.model.TaxEntry;

import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.FormatInfo;
import app.storage.ItemStore;
import app.storage.MessageStore;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.storage.SmsParserDao;
import app.storage.TaxInfoManager;

import app.autosave.AdsManager;
import app.autosave.PaymentManager;
import app.autosave.SubscriptionManager;

import app.adapters.AccountSuggestionAdapter;
import app.adapters.AutoCompleteStringAdapter;
import app.adapters.BillConversationAdapter;
import app.adapters.PartySuggestionAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AddExpenseActivity;
import com.lorverex.billsapp.activities.AddPaymentActivity;
import com.lorverex.billsapp.activities.AddProductActivity;
import com.lorverex.billsapp.activities.GenerateBillActivity;
import com.lorverex.billsapp.activities.ItemListActivity;
import com.lorverex.billsapp.activities.SettingsActivity;
import com.lorverex.billsapp.activities.ViewContactActivity;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.application.Lorverex;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the bills and messages exchanged with one customer and lets the user build a bill
 * from typed input (@ for a person, # for an item, $ for a payment).
 */
public class BillConversationFragment extends Fragment implements BillRepository.BillListener,
                                                                      MessageStore.MessageListener,
                                                                      ProfileStore.ProfileListener,
                                                                      FormatInfo.FormatListener,
                                                                      PaymentManager.PaymentCallback {

    /**
     * Shared by parsing and display. Locale.US makes '.' the decimal point and ',' the grouping
     * mark, so "1,234.5" parses to 1234.5 and 1234.5 formats as "1,234.50". The payment-mode pick
     * handler switches grouping off only while it writes the total into the field and then
     * switches it back on; any other code that changes these settings must restore them, because
     * every amount on screen is formatted through this instance.
     */
    private NumberFormat numberFormat;
    private RecyclerView recyclerView;
    /**
     * Holds the merged bill and message rows shown in recyclerView, and also the row selection
     * used for batch delete. finishIfEmpty reads its item count, and syncData asks it to delete
     * the selected bills.
     */
    private BillConversationAdapter billAdapter;
    private BillRepository billRepository;
    private ProgressDialog progressDialog;
    private BatchActionCallback actionModeCallback;
    /**
     * Non-null only while the contextual action bar is open. BatchActionCallback sets it back to
     * null when the bar closes, which lets the next onItemSelected open a new bar instead of
     * reusing a finished one.
     */
    private ActionMode actionMode;
    private FloatingActionButton addButton;
    private LinearLayout paymentPanel, keypadPanel;
    private CustomerStore customerRepository;
    private PreferenceStore settingsStore;
    private ItemStore productRepository;
    private MessageStore messageRepository;
    private ProfileStore paymentRepository;
    private FormatInfo deliveryRepository;
    private TextView totalView, differenceView, paidView, paymentToggle, customerNameView;
    private ListView itemListView;
    private AutoCompleteTextView inputField;
    private LinearLayout totalsLayout, summaryLayout, footerLayout;
    private ImageButton keypadToggle;
    private AdsManager paymentFlow;
    private PaymentManager cardGateway;
    /**
     * paymentMethod and paymentNote, together with pendingAmount, are filled in by the '$' branch
     * of submitInput. They are read again in onPaymentResult, because a card payment completes
     * later and its ledger entry is written only once the gateway reports success.
     */
    private String paymentMethod, paymentNote;

    private SubscriptionManager subscriptionManager;
    private double pendingAmount;
    /**
     * Item line being built. An item picked from the '#' list sets it with quantity 1; submitInput
     * then fills in name, rate and quantity, or creates a new line when it is null, and sets it
     * back to null once the line is in the cart. A non-null value therefore makes submitInput
     * update this line instead of creating a new one.
     */
    private LineItem pendingItem;
    /**
     * Suggestion sources: contactList is replaced from the application object in onCreateView and
     * feeds the '@' adapter, while itemList is replaced wholesale by loadProducts and feeds the
     * '#' adapter.
     */
    private ArrayList contactList = new ArrayList();
    private ArrayList itemList = new ArrayList();
    /**
     * Bill under construction. Its session id holds the name shown for the person, its customer id
     * the telephone, its coupon code the payment ledger JSON and its item list the lines. saveBill
     * passes it to BillGenerator and clearCart empties it.
     */
    private ShoppingCart cart = new ShoppingCart();
    /**
     * The same list object that ItemAdapter keeps as its items. refreshTotals clears and refills
     * it from the cart every time, so the cart stays the source of the rows and this list only
     * mirrors it for the ListView.
     */
    private ArrayList displayItems = new ArrayList();
    private ItemAdapter itemAdapter;
    private boolean isPaymentVisible = false;
    private boolean isKeypadVisible = false;
    /**
     * True while itemListView has the fixed six-row height; it keeps resizeItemList from measuring
     * a row again on every added line and tells it when to restore wrap_content.
     */
    private boolean resizeList = false;
    /**
     * totalOwn and totalOther are written by the loadBalances thread and read in its UI runnable;
     * the balance shown is the absolute value of their difference.
     */
    private double totalOwn;
    private double totalOther;
    /**
     * Merged bills and messages for this customer. The loader thread clears and rebuilds it while
     * holding its monitor, and the UI runnable holds the same monitor while passing it to the
     * adapter, so the adapter never receives a half-built list.
     */
    private final ArrayList<ContentRef> messages = new ArrayList();
    /**
     * customerToken comes from the fragment arguments; customerTelephoneToken is looked up from it
     * in onCreateView. When customerToken is null, applyCustomer does nothing and the balance
     * thread skips the balance lookup.
     */
    private String customerTelephoneToken = null;
    private String customerToken = null;
    /**
     * Bill timer. A timerStartMillis of -1 means not started. updateTimer starts it on the first
     * person pick or committed line and marks it stopped once more than 30 seconds have passed;
     * saveBill shows the elapsed toast only while it is still running and then resets both fields.
     */
    private boolean isTimerRunning = false;
    private long timerStartMillis = -1;
    /**
     * These three flags are set in onCreateView by comparing customerToken with string resources.
     * isLocked hides the payment and sale buttons and makes the sale, challan, proforma and
     * payment-panel actions show a toast instead; isGuest and isCashCustomer only hide the payment
     * button.
     */
    private boolean isCashCustomer = false;
    private boolean isLocked = false;
    private boolean isGuest = false;

    /**
     * Fixes two fraction digits for both parsing and formatting with HALF_UP rounding, so 2.5
     * shows as "2.50" and 2.125 as "2.13".
     */
    public BillConversationFragment() {
        numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * A null token adds no argument, so onCreate leaves customerToken null. The "customertoken"
     * key must match the key onCreate reads.
     */
    public static BillConversationFragment newInstance(String telephoneToken) {
        Bundle args = new Bundle();
        if (telephoneToken != null) {
            args.putString("customertoken", telephoneToken);
        }

        BillConversationFragment fragment = new BillConversationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the customer token before loadBalances starts, because the balance thread uses that
     * token for the payable and receivable lookups and for the party name it shows.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            customerToken = getArguments().getString("customertoken", null);
        }
        paymentFlow = new AdsManager(getContext());
        actionModeCallback = new BatchActionCallback();
        loadBalances();
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_account_details_conversation, container, false);
        Context context = rootView.getContext();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        recyclerView = rootView.findViewById(R.id.chat_message_list);
        billAdapter = new BillConversationAdapter(this);
        // The reversed layout places adapter position 0 at the bottom of the list, which is where
        // scrollToPosition(0) in applyFilter lands.
        if (recyclerView != null) {
            final LinearLayoutManager llm = new NPALinearLayoutManager(context);
            llm.setReverseLayout(true);
            recyclerView.setLayoutManager(llm);
            recyclerView.setAdapter(billAdapter);
        }
        subscriptionManager = new SubscriptionManager(getContext());
        cardGateway = new PaymentManager(getContext(), getActivity(), this);
        customerRepository = CustomerStore.getInstance(getContext());
        billRepository = BillRepository.getInstance(getContext());
        // Each store listener is given a Handler created here on the main thread. All four are
        // removed again in onDestroyView, so adding another store listener needs the matching
        // removal there.
        billRepository.addListener(this, new Handler());
        messageRepository = MessageStore.getInstance(getContext());
        messageRepository.addListener(this, new Handler());
        paymentRepository = ProfileStore.getInstance(getContext());
        paymentRepository.addListener(this, new Handler());
        deliveryRepository = FormatInfo.getInstance(getContext());
        deliveryRepository.addListener(this, new Handler());
        productRepository = ItemStore.getInstance(getContext());
        settingsStore = PreferenceStore.getInstance(getContext());
        addButton = rootView.findViewById(R.id.send_message_fab);
        ImageView atBtn = rootView.findViewById(R.id.show_hide_person_list);
        ImageView hashBtn = rootView.findViewById(R.id.show_hide_order_list);
        ImageView dollarBtn = rootView.findViewById(R.id.show_hide_payment_amount_list);
        customerNameView = rootView.findViewById(R.id.person_name_txt);
        summaryLayout = rootView.findViewById(R.id.autocomplete_data_layout);
        ImageButton clearBtn = rootView.findViewById(R.id.remove_autocomplete_person_list);
        totalView = rootView.findViewById(R.id.totalValueTxt);
        itemListView = rootView.findViewById(R.id.lstView);
        // Always-scroll transcript mode with stack-from-bottom keeps the most recently added cart
        // line in view as lines are added.
        itemListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        itemListView.setStackFromBottom(true);
        totalsLayout = rootView.findViewById(R.id.payment_layout);
        differenceView = rootView.findViewById(R.id.owning_money_view);
        paidView = rootView.findViewById(R.id.payment_txt);
        paymentPanel = rootView.findViewById(R.id.payment_mode_panel);
        keypadPanel = rootView.findViewById(R.id.edittext_keyboard_view);
        keypadToggle = rootView.findViewById(R.id.show_hide_keypad_panel);
        footerLayout = rootView.findViewById(R.id.input_layout);
        itemAdapter = new ItemAdapter(getContext(), R.layout.invoice_item, displayItems);
        itemListView.setAdapter(itemAdapter);
        contactList = ((Lorverex) getActivity().getApplication()).getContacts();
        TextView contactsButton = rootView.findViewById(R.id.show_contact_activity_btn);
        TextView itemsButton = rootView.findViewById(R.id.show_item_activity_btn);
        TextView saleButton = rootView.findViewById(R.id.show_sale_activity_btn);
        TextView saleChallanButton = rootView.findViewById(R.id.show_sale_challan_activity_btn);
        TextView proformaButton = rootView.findViewById(R.id.show_proforma_activity_btn);
        TextView settingsButton = rootView.findViewById(R.id.show_settings_activity_btn);
        TextView expenseButton = rootView.findViewById(R.id.show_expense_activity_btn);
        TextView paymentButton = rootView.findViewById(R.id.show_payment_btn);
        paymentToggle = rootView.findViewById(R.id.payment_mode_btn);
        inputField = rootView.findViewById(R.id.customer_search_txt);
        inputField.setImeActionLabel("Next", KeyEvent.KEYCODE_ENTER);
        // A threshold of 1 lets suggestions appear as soon as a single character, the prefix sign,
        // has been typed.
        inputField.setThreshold(1);
        // The telephone is looked up once from the token; the three role flags come from comparing
        // the token itself with the cash-sale, expense and guest customer strings.
        if (customerToken != null) {
            customerTelephoneToken = customerRepository.getTelephoneByToken(customerToken);
            isCashCustomer = getString(R.string.cash_sale_person).equals(customerToken);
            isLocked = getString(R.string.expense_customer).equals(customerToken);
            isGuest = getString(R.string.guest_customer).equals(customerToken);
        }
        // Button set per role: the expense customer sees only the expense action, while ordinary
        // customers see sale and payment, and guest or cash customers see sale without payment.
        if (isLocked) {
            paymentButton.setVisibility(View.GONE);
            expenseButton.setVisibility(View.VISIBLE);
            saleButton.setVisibility(View.GONE);
        } else {
            if (!isGuest && !isCashCustomer) {
                paymentButton.setVisibility(View.VISIBLE);
            } else {
                paymentButton.setVisibility(View.GONE);
            }
            expenseButton.setVisibility(View.GONE);
            saleButton.setVisibility(View.VISIBLE);
        }
        // Both loaders run off the main thread; their results arrive later through runOnUiThread,
        // so the list and the '#' suggestions are empty until then.
        loadMessages();
        loadProductsAsync();
        // Handles click event from person and item list
        inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // A picked contact is shown as the bill's person: the name becomes the
                // displayed name and the telephone the customer id. This is also the first input that
                // can start the bill timer.
                if (item instanceof ContactKey) {
                    ContactKey contact = (ContactKey) item;
                    String name = contact.getName();
                    String id1 = contact.getTelephone();
                    cart.setSessionId(name);
                    cart.setCustomerId(id1);
                    inputField.setText("");
                    refreshTotals();
                    updateTimer();
                } else if (item instanceof LineItem2) {
                    LineItem2 invoiceItem = (LineItem2) item;
                    String uuid = invoiceItem.getItemCode();
                    if (uuid.equals("000")) {//Add product
                        Intent intent = new Intent(getContext(), AddProductActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(intent, 1001);
                        inputField.setText("");
                    } else {
                        boolean checkStock = settingsStore.getBoolean(
                            getString(R.string.add_stock_to_item_key), false);
                        pendingItem = invoiceItem.toRecord(0);
                        pendingItem.setQty(1.0);
                        if (checkStock) {
                            openBatchPicker();
                        } else {
                            // If the field text holds "RATE" after its first character, those four
                            // letters are selected so that the user's typing replaces them, and
                            // the soft keyboard is shown 300 ms later through KeyboardShowTask.
                            String val = inputField.getText().toString();
                            int startIndex = val.indexOf("RATE");
                            if (startIndex > 0) {
                                inputField.setSelection(startIndex + 4, startIndex);
                                inputField.postDelayed(new KeyboardShowTask(), 300);
                            }
                        }
                        // Records the pick against the item token in the product store.
                        productRepository.updateAccessTime(pendingItem.getItemToken());
                    }
                } else if (item instanceof String) {
                    String val = (String) item;
                    double total = 0;
                    for (LineItem o : cart.getItems()) {
                        total += AppUtils.roundTo(o.getDiscountedRateWithTax() * o.getQty(), 2);
                    }
                    total += computeTax(total);
                    numberFormat.setGroupingUsed(false);
                    val = "$".concat(val).concat(" " + numberFormat.format(total));
                    inputField.setText(val);
                    inputField.setSelection(inputField.length());
                    numberFormat.setGroupingUsed(true);
                }
            }
        });
        // Handles UI related stuff
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // The suggestion adapter follows the last character typed: '@' gives contacts, '#'
                // products and '$' the payment modes from resources. Any other last character
                // returns early and keeps the current adapter, so the list keeps filtering while
                // the user types after the sign.
                ArrayAdapter adapter = null;
                if (s.toString().endsWith("@")) {
                    adapter = new PartySuggestionAdapter(getContext(),
                        R.layout.account_list_item, contactList);
                } else if (s.toString().endsWith("#")) {
                    adapter = new AccountSuggestionAdapter(getContext(),
                        R.layout.item_activity_item, itemList);
                } else if (s.toString().endsWith("$")) {
                    String[] options = getResources().getStringArray(R.array.payment_modes);
                    final ArrayList<String> paymentList = new ArrayList(Arrays.asList(options));
                    adapter = new AutoCompleteStringAdapter(getContext(),
                        android.R.layout.simple_dropdown_item_1line, paymentList);
                } else {
                    return;
                }
                inputField.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The background starts white on every change. Text starting with '#' or '$' that
                // fails its validator is tinted with the invalid colour; text that passes gets the
                // green check drawable, which the touch listener also treats as the submit button.
                // Only empty text removes the drawable and the suggestion adapter.
                int color = ContextCompat.getColor(getContext(), R.color.white);
                if (s.length() > 0) {
                    String val = inputField.getText().toString();
                    if (val.startsWith("#")) {
                        if (!isValidItemInput(val)) {
                            color = ContextCompat.getColor(getContext(), R.color.invalid_colour);
                        } else {
                            Drawable img = ContextCompat.getDrawable(getContext(),
                                R.drawable.ic_done_green);
                            inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                        }
                    } else if (val.startsWith("$")) {
                        if (!isValidPaymentInput(val)) {
                            color = ContextCompat.getColor(getContext(), R.color.invalid_colour);
                        } else {
                            Drawable img = ContextCompat.getDrawable(getContext(),
                                R.drawable.ic_done_green);
                            inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                        }
                    }
                } else {
                    inputField.setAdapter(null);
                    inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                inputField.setBackgroundColor(color);
            }
        });
        // Handling done event when editText keyboard done button is pressed
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Returning true consumes every editor action, but only the Done action submits
                // the line.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitInput();
                }
                return true;
            }
        });

        //Handles done button click event within editText layout
        inputField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // On touch release, if a right-hand drawable is present and the raw x of the touch
                // lies within that drawable's width from the field's right edge, the line is
                // submitted and the event consumed; all other touches fall through to normal
                // handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (inputField.getCompoundDrawables()[2] != null) {
                        if (event.getRawX() >= (inputField.getRight() -
                                                    (inputField.getCompoundDrawables()[2].getBounds().width())
                        )) {
                            submitInput();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        //Handles click event within editText edit layout
        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // When the selection neither starts at the beginning nor reaches the end of the
                // text, a click on the field is turned into a long click.
                int start = inputField.getSelectionStart();
                int end = inputField.getSelectionEnd();
                if (start != 0 && end != inputField.getText().length()) {
                    inputField.performLongClick();
                }
            }
        });
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clears only the person: items and payment stay in the cart. refreshTotals hides
                // the summary because both ids are now null, and the hint goes back to asking for
                // a person.
                cart.setSessionId(null);
                cart.setCustomerId(null);
                refreshTotals();
            }
        });
        atBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                inputField.requestFocus();
                // Setting the text to '@' fires onTextChanged, which installs the contact adapter;
                // the caret is moved to the end so typing filters the contacts.
                inputField.setText("@");
                inputField.setSelection(inputField.length());
            }
        });
        hashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The current line is submitted first, so a typed item or payment is committed
                // before the field is replaced by '#'.
                submitInput();
                inputField.requestFocus();
                inputField.setText("#");
                inputField.setSelection(inputField.length());
            }
        });
        dollarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                inputField.requestFocus();
                inputField.setText("$");
                inputField.setSelection(inputField.length());
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Saves when isLicenseExpired returns true, that is when the stored value is none
                // of its listed codes, or when credits remain; otherwise the subscription dialog
                // opens. saveBill spends a credit only when isLicenseExpired returns false.
                if (isLicenseExpired() || paymentFlow.getRemainingCredits() > 0) {
                    saveBill();
                } else {
                    showSubscriptionDialog();
                }
            }
        });
        paymentToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Moving the panel and changing its visibility happen in a posted runnable so that
                // getHeight is read after layout; the button's text colour marks whether the panel
                // is open.
                if (isLocked) {
                    showToast(getString(R.string.expense_customer_alert));
                    return;
                }
                final TextView paymentBtn = paymentToggle;
                int colour;
                if (isPaymentVisible) {
                    isPaymentVisible = false;
                    paymentPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            paymentPanel.animate().translationY(paymentPanel.getHeight());
                            paymentPanel.setVisibility(View.GONE);
                        }
                    });
                    colour = ContextCompat.getColor(getContext(), R.color.black_divider_color);
                } else {
                    isPaymentVisible = true;
                    paymentPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            paymentPanel.animate().translationY(0);
                            paymentPanel.setVisibility(View.VISIBLE);
                        }
                    });
                    colour = ContextCompat.getColor(getContext(), R.color.secondary_text_dark);
                }
                paymentBtn.setTextColor(colour);
            }
        });
        keypadToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The keypad slides by its own height, upward when shown and back down when
                // hidden. Hiding the keypad also closes an open payment panel and resets the
                // payment button colour.
                if (isKeypadVisible) {
                    isKeypadVisible = false;
                    keypadToggle.setImageDrawable(ContextCompat.getDrawable(
                        getContext(), R.drawable.ic_keyboard_up));
                    keypadPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            keypadPanel.animate().translationY(keypadPanel.getHeight());
                        }
                    });
                    if (isPaymentVisible) {
                        isPaymentVisible = false;
                        paymentPanel.post(new Runnable() {
                            @Override
                            public void run() {
                                paymentPanel.animate().translationY(paymentPanel.getHeight());
                                paymentPanel.setVisibility(View.GONE);
                            }
                        });
                        final TextView paymentBtn = paymentToggle;
                        int colour = ContextCompat.getColor(getContext(), R.color.black_divider_color);
                        paymentBtn.setTextColor(colour);
                    }
                } else {
                    isKeypadVisible = true;
                    keypadToggle.setImageDrawable(ContextCompat.getDrawable(
                        getContext(), R.drawable.ic_keyboard_down));
                    keypadPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            keypadPanel.animate().translationY(keypadPanel.getHeight() * (-1));
                        }
                    });
                }
            }
        });
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getContext(), ViewContactActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        itemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getContext(), ItemListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        // Sale, challan and proforma all open GenerateBillActivity for this customer and differ
        // only in the "type" extra: 1, 3 and 2.
        saleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (isLocked) {
                    showToast(getString(R.string.expense_customer_alert));
                    return;
                }
                Intent intent = new Intent(getContext(), GenerateBillActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("customertoken", customerToken);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        expenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The expense button is visible only for the locked customer, and the click is
                // ignored for every other customer.
                if (isLocked) {
                    Intent intent = new Intent(getContext(), AddExpenseActivity.class);
                    intent.putExtra("action", 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        saleChallanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (isLocked) {
                    showToast(getString(R.string.expense_customer_alert));
                    return;
                }
                Intent intent = new Intent(getContext(), GenerateBillActivity.class);
                intent.putExtra("type", 3);
                intent.putExtra("customertoken", customerToken);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        proformaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (isLocked) {
                    showToast(getString(R.string.expense_customer_alert));
                    return;
                }
                Intent intent = new Intent(getContext(), GenerateBillActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("customertoken", customerToken);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // Uses the extra key "customer_token", unlike the "customertoken" key passed to
        // GenerateBillActivity.
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent;
                intent = new Intent(getContext(), AddPaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("customer_token", customerToken);
                startActivity(intent);
            }
        });
        // When this customer's telephone is among the telephones returned by SmsParserDao, the
        // list loses its padding and clips to the now-empty padding.
        boolean hasTelephones = SmsParserDao.getInstance(getContext()).getTelephones().contains(customerTelephoneToken);
        if (hasTelephones) {
            recyclerView.setPadding(0, 0, 0, 0);
            recyclerView.setClipToPadding(true);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes the four listeners added in onCreateView before the view goes away, so store
     * callbacks stop reaching views of this destroyed layout.
     */
    @Override
    public void onDestroyView() {
        billRepository.removeListener(this);
        messageRepository.removeListener(this);
        paymentRepository.removeListener(this);
        deliveryRepository.removeListener(this);
        recyclerView.removeAllViews();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Messages are reloaded only when the list is still empty; otherwise listener callbacks keep
     * it current. applyCustomer puts this customer's name and telephone back into the cart and
     * redraws it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (messages.isEmpty()) {
            loadMessages();
        }
        applyCustomer();
    }

    /**
     * Called for a row chosen for batch actions. The first call opens the contextual bar; every
     * call toggles that row's selection and updates the bar's count.
     */
    public void onItemSelected(final int position) {
        Activity activity = getActivity();
        if (activity != null) {
            if (actionMode == null) {
                actionMode = activity.startActionMode(actionModeCallback);
            }
            updateSelection(position);
        }
    }

    /**
     * Filters the adapter against the full messages list, so each keyword is applied to all rows
     * rather than to the previous result, then scrolls to position 0.
     */
    public void applyFilter(final String keyword) {
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof BillConversationAdapter) {
                final BillConversationAdapter billAdapter = (BillConversationAdapter) adapter;
                billAdapter.filterItems(messages, keyword);
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * A new message is looked up by its token and added only when it belongs to this customer; a
     * delete removes the row by token. In both cases only a non-negative position returned by the
     * adapter is scrolled to.
     */
    @Override
    public void onEvent(final String type, final HashMap data) {
        if ("new_message".equals(type)) {
            if (data == null) {
                Log.e("BillConversationFrag", "No data was sent on message data change event");
                return;
            }
            final String token = (String) data.get("token");
            if ((token == null) || token.isEmpty()) {
                Log.e("BillConversationFrag", "Token is either null or empty");
                return;
            }
            //Retrieve message object from the token
            final Message2 message = messageRepository.getMessageByToken(token);
            //Show only if it is related to same customer
            final String customerToken = message.getCustomerToken();
            if (customerToken == null || !customerToken.equals(this.customerToken)) {
                return;
            }
            if (recyclerView == null) {
                return;
            }
            final BillConversationAdapter conversationAdapter = (BillConversationAdapter) recyclerView.getAdapter();
            if (conversationAdapter == null) {
                return;
            }
            int position = conversationAdapter.addNote(message);
            if (position >= 0) {
                recyclerView.scrollToPosition(position);
            }
        } else if ("delete_message".equals(type)) {
            if (data == null) {
                Log.e("BillConversationFrag", "No data was sent on message data change event");
                return;
            }
            final String messageToken = (String) data.get("token");
            if ((messageToken == null) || messageToken.isEmpty()) {
                Log.e("BillConversationFrag", "Token is either null or empty");
                return;
            }
            if (recyclerView == null) {
                return;
            }
            final BillConversationAdapter conversationAdapter = (BillConversationAdapter) recyclerView.getAdapter();
            if (conversationAdapter == null) {
                return;
            }
            int position = conversationAdapter.removeNoteById(messageToken);
            if (position >= 0) {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    /**
     * Profile, format and token changes all reload the whole list, since each bill row is built
     * with profile and format details.
     */
    @Override
    public void onProfileChanged(final ProfileDetails profileDetails) {
        loadMessages();
    }

    @Override
    public void onNewFormat(final InvoiceTemplate2 deliveryDetails) {
        loadMessages();
    }

    @Override
    public void onTokenUpdate() {
        loadMessages();
    }

    /**
     * Null data reloads everything. Otherwise the bill is fetched by row_id, and a bill of another
     * customer returns before finishIfEmpty. Each known type patches one row in place: delivery
     * status, the payment fields, the whole bill, or an insert followed by a scroll. delete_bill
     * is handled in the branch where the lookup found no bill.
     */
    @Override
    public void onBillChanged(final String type, final HashMap data) {
        if (data == null) {
            loadMessages();
        } else {
            String rowId = (String) data.get("row_id");
            if (AppUtils.debugMode) {
                Log.i("BillConversationFrag", "Type: " + type + " and row_id: " + rowId);
            }
            final Bill bill = billRepository.getBillById(rowId, false);
            if (bill != null) {
                final String billPersonToken = bill.getCustomerToken();
                if (billPersonToken == null || !billPersonToken.equals(this.customerToken)) {
                    return;
                }
                switch (type) {
                    case "delivery_status": {
                        if (recyclerView == null) {
                            Log.e("BillConversationFrag", "RecyclerView object is not yet created");
                            break;
                        }
                        final BillConversationAdapter adapter = (BillConversationAdapter)
                                                                    recyclerView.getAdapter();
                        if (adapter == null) {
                            break;
                        }
                        final String status = bill.getDeliveryFlag();
                        adapter.updateBillNote(rowId, status);
                        break;
                    }
                    case "update_status":
                    case "update_payments": {
                        final String payStatus = bill.getStatus();
                        final String paidDate = bill.getPaidDate();
                        final String dueDate = bill.getDueDate();
                        final String paymentJson = bill.getPayments();
                        if (recyclerView == null) {
                            Log.e("BillConversationFrag", "RecyclerView object is not yet created");
                            break;
                        }
                        final BillConversationAdapter adapter = (BillConversationAdapter)
                                                                    recyclerView.getAdapter();
                        if (adapter == null) {
                            break;
                        }
                        adapter.updateBillDetails(rowId, payStatus, paidDate, paymentJson, dueDate);
                        break;
                    }
                    case "update_bill": {
                        if (recyclerView == null) {
                            Log.e("BillConversationFrag", "RecyclerView object is not yet created");
                            break;
                        }
                        final BillConversationAdapter adapter = (BillConversationAdapter)
                                                                    recyclerView.getAdapter();
                        if (adapter == null) {
                            break;
                        }
                        adapter.updateBill(bill);
                        break;
                    }
                    case "new_bill": {
                        if (recyclerView == null) {
                            Log.e("BillConversationFrag", "RecyclerView object is not yet created");
                            break;
                        }
                        final BillConversationAdapter adapter = (BillConversationAdapter)
                                                                    recyclerView.getAdapter();
                        if (adapter == null) {
                            break;
                        }
                        int position = adapter.addBill(bill);
                        recyclerView.scrollToPosition(position);
                        break;
                    }
                }
            } else if (type.equals("delete_bill")) {
                if (recyclerView != null) {
                    final BillConversationAdapter adapter = (BillConversationAdapter)
                                                                recyclerView.getAdapter();
                    if (adapter == null) {
                        Log.e("BillConversationFrag", "Adapter is null");
                    } else {
                        adapter.removeBillById(rowId);
                    }
                } else {
                    Log.e("BillConversationFrag", "RecyclerView object is not yet created");
                }
            }
        }
        // After a handled change, an empty list finishes the host activity; for example, deleting
        // this customer's only bill closes the screen.
        finishIfEmpty();
    }

    /**
     * Request 1001 is the add-product screen opened from the "000" row. On success the product
     * list is reloaded and '#' is typed again, so loadProducts refreshes the open suggestion list
     * with the new product.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            loadProductsAsync();
            inputField.requestFocus();
            inputField.setText("#");
            inputField.setSelection(inputField.length());
        }
    }

    /**
     * Opens the batch sheet for the picked item. A chosen batch and expiry are stored on
     * pendingItem, then the RATE text is selected and the keyboard shown, exactly as for an item
     * picked with stock tracking off.
     */
    private void openBatchPicker() {
        TaxSelectFragment sheet = TaxSelectFragment
                                      .newInstance(pendingItem.getItemToken());
        sheet.setListener(new TaxSelectFragment.OnTaxSelectedListener() {
            @Override
            public void onTaxSelected(String batch, String expiry) {
                pendingItem.setBatchNumber(batch);
                pendingItem.setExpiry(expiry);
                String val = inputField.getText().toString();
                int startIndex = val.indexOf("RATE");
                if (startIndex > 0) {
                    inputField.setSelection(startIndex + 4, startIndex);
                    inputField.postDelayed(new KeyboardShowTask(), 300);
                }
            }
        });
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            sheet.show(fm, "batches");
        }
    }

    /**
     * Public rather than an onActivityResult override, so it runs only when called with request
     * code 2002 or 123. Result code 0 writes a one-entry ledger dated now, as the non-card path of
     * submitInput does, then clicks the save button, so a successful card payment saves the bill
     * through the same credit check. Codes 3 and 1 show cancel and failure toasts, and 3 also
     * resets the gateway.
     */
    public void onPaymentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2002 || requestCode == 123) {
            cardGateway.handleResult(requestCode, resultCode, data);
            if (cardGateway.getResultCode() == 0) {
                String result = cardGateway.getSuccessMessage();
                if (result != null) {
                    if (AppUtils.debugMode) {
                        Log.d("DEBUG", result);
                    }
                }
                String paidDate = AppUtils.formatDate(Calendar.getInstance().getTime());
                String paymentCode = AppUtils.incrementInvoiceNumber(
                    settingsStore.getString(this.getString(R.string.payment_number_counter_key),
                        AppUtils.getDefaultCode()
                    ));
                PaymentLedger pd = new PaymentLedger();
                pd.addPayment(paymentMethod, AppUtils.toGmtTimestamp(paidDate), pendingAmount,
                    paymentNote, true, -1, paymentCode);
                String paymentJson = pd.toJson();
                if (paymentJson != null) {
                    cart.setCouponCode(paymentJson);
                }
                refreshTotals();
                inputField.setText("");
                Toast.makeText(getContext(), getString(R.string.payment_success_msg),
                    Toast.LENGTH_SHORT
                ).show();
                addButton.performClick();
            } else if (cardGateway.getResultCode() == 3) {
                Toast.makeText(getContext(), "Card payment cancelled", Toast.LENGTH_LONG).show();
                cardGateway.reset();
            } else if (cardGateway.getResultCode() == 1) {
                Toast.makeText(getContext(), "Card Payment: Failed", Toast.LENGTH_LONG).show();
                String result = cardGateway.getSuccessMessage();
                if (result != null) {
                    if (AppUtils.debugMode) {
                        Log.d("DEBUG", result);
                    }
                }
            } else {
                Toast.makeText(getContext(), "Card Payment: Failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * showProgress and hideProgress check isShowing first, so repeated calls neither stack dialogs
     * nor dismiss one that is not showing.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Shows the seconds since the timer started, modulo 60, and returns early once more than 30
     * seconds have passed; a start 25 seconds ago gives "25".
     */
    private void showElapsedToast() {
        if (isTimeUp()) {
            return;
        }
        long timeNow = System.currentTimeMillis(); // Get Time in milliseconds;
        // The int cast applies to the millisecond difference before the division, so 25,400 ms
        // becomes 25.
        int timeDiff = (int) (timeNow - timerStartMillis) / 1000;
        timeDiff = timeDiff % 60;
        String timeText = getString(R.string.bill_creation_time_msg, String.valueOf(timeDiff));
        Toast.makeText(getContext(), timeText, Toast.LENGTH_LONG).show();
    }

    /**
     * Subscribe opens the current subscription. When AppUtils.isFeatureEnabled is true, the second
     * button is labelled upgrade-premium and calls paymentFlow.onPause(); otherwise it is a plain
     * Cancel.
     */
    private void showSubscriptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String message = getString(R.string.no_subscription_msg);
        String title = getString(R.string.subscribe_title);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscriptionManager.openCurrentSubscription();
                dialog.dismiss();
            }
        });
        if (AppUtils.isFeatureEnabled(getContext())) {
            builder.setNegativeButton(getString(R.string.upgrade_premium),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        paymentFlow.onPause();
                    }
                }
            );
        } else {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        builder.show();
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirms the batch delete. When the login preference is set, the delete waits for
     * PasswordCheckFragment to report type 1 and result 1; otherwise syncData runs at once.
     */
    private void confirmDelete() {
        AlertDialog confirmDialog = new AlertDialog.Builder(getContext()).create();
        confirmDialog.setTitle(getString(R.string.sync_confirm_title));
        confirmDialog.setMessage(getString(R.string.sync_confirm_msg));
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                boolean login = settingsStore.getBoolean(getString(R.string.login_package_key), false);
                if (login) {
                    openLoginDialog(1);
                } else {
                    syncData();
                }
                dialog.dismiss();
            }
        });
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    private void openLoginDialog(int action) {
        PasswordCheckFragment authDialog = PasswordCheckFragment
                                               .newInstance(1, action);
        authDialog.setResultListener(new PasswordCheckFragment.ResultListener() {
            @Override
            public void onResult(int type, int taskCode, int result) {
                if (type == 1 && result == 1) {
                    syncData();
                }
            }
        });
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            authDialog.show(fm, "login");
        }
    }

    /**
     * The first call, while the timer is stopped and unstarted, records the start time. A later
     * call after more than 30 seconds marks it stopped, but the start stays set, so the timer
     * cannot restart until saveBill resets it to -1.
     */
    private void updateTimer() {
        if (!isTimerRunning && timerStartMillis == -1) {
            isTimerRunning = true;
            Calendar calendar = Calendar.getInstance();
            timerStartMillis = calendar.getTimeInMillis();
        } else if (isTimeUp()) {
            isTimerRunning = false;
        }
    }

    /**
     * A count of zero finishes the action mode, which clears the selection and nulls actionMode
     * through BatchActionCallback; otherwise the bar shows the count, such as "3".
     */
    private void updateSelection(final int position) {
        billAdapter.toggleSelection(position);
        int selectCount = billAdapter.getSelectedCount();
        if (selectCount == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(selectCount));
            actionMode.invalidate();
        }
    }

    /**
     * A fresh single-thread executor per call; shutdown lets the queued load finish and then ends
     * the thread.
     */
    private void loadProductsAsync() {
        java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::loadProducts);
        executor.shutdown();
    }

    /**
     * From six cart lines on, the list is pinned to six rows plus five dividers, measured from the
     * first row: rows of 100 px with 2 px dividers give 610 px. Falling below six lines restores
     * wrap_content. The resizeList flag limits each switch to once.
     */
    private void resizeItemList() {
        int currentContentSize = cart.getItems().size();
        if (currentContentSize >= 6 && !resizeList) {
            resizeList = true;
            Adapter listAdapter = itemListView.getAdapter();
            if (listAdapter.getCount() > 0) {
                final View listViewItem = listAdapter.getView(0, null, itemListView);
                listViewItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                // Height of six rows plus the dividers between them
                int totalHeight = (listViewItem.getMeasuredHeight() * 6) + (itemListView.getDividerHeight() * 5);
                // Set the height on ListView
                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
                itemListView.setLayoutParams(params);
            }
        } else if (currentContentSize < 6 && resizeList) {
            resizeList = false;
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemListView.setLayoutParams(params);
        }
    }

    /**
     * Commits the typed line. '#' input adds or updates an item in the cart, and '$' input writes
     * a payment ledger, or starts a card payment, for the current total. Any other text, or input
     * that fails parsing or checks, returns with the cart unchanged. Only committed lines restart
     * the timer check.
     */
    private void submitInput() {
        String value = inputField.getText().toString();
        if (value.startsWith("#")) {//Product
            // Item input is "#name*rate*qty", with the quantity optional: "#Soap*25*3" gives name
            // "Soap", rate 25 and quantity 3, while "#Soap*25" gives quantity 1. Fewer than two or
            // more than three parts is ignored.
            String[] list = value.split("\\*");
            if (list.length < 2 || list.length > 3) {
                return;
            }
            String itemName = list[0].trim();
            itemName = itemName.replaceAll("#", "");
            String rate = list[1].trim();
            String qty = list.length > 2 ? list[2].trim() : "1";
            double invoiceRate, quantity;
            // A rate that fails to parse drops the input and leaves the text for correction; a
            // quantity that fails to parse falls back to 1.
            try {
                invoiceRate = numberFormat.parse(rate).doubleValue();
            } catch (ParseException e) {
                return;
            }
            try {
                quantity = numberFormat.parse(qty).doubleValue();
            } catch (ParseException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
                quantity = 1;
            }
            // With no picked item, a new line gets the next item code after the store's highest
            // code and a random base32 token; a picked item keeps its own code and token and only
            // takes the typed name, rate and quantity.
            if (pendingItem == null) {
                String token = AppUtils.generateRandomBase32();
                String counterText = AppUtils.incrementCounter(productRepository.getMaxItemCode());
                pendingItem = new LineItem(counterText, itemName, quantity, invoiceRate,
                    null, null, null, token, null, null,
                    false, false, null, 0, null, null
                );
                pendingItem.setQty(quantity);
            } else {
                pendingItem.setName(itemName);
                pendingItem.setRate(invoiceRate);
                pendingItem.setQty(quantity);
            }
            if (pendingItem.getItemToken() == null) {
                return;
            }
            boolean checkStock = settingsStore.getBoolean(
                getString(R.string.add_stock_to_item_key), false);
            // With stock tracking on, a line whose stock check fails is not added and the text
            // stays in the field.
            if (!pendingItem.checkStockAvailable(checkStock, null, getContext())) {
                return;
            }
            boolean autoAdd = settingsStore.getBoolean(
                getString(R.string.add_items_automatically_key), false);
            // A name not yet in the store is saved as a new product only when the auto-add setting
            // is on and premium use is allowed.
            if (!productRepository.hasItemName(itemName) && autoAdd
                && subscriptionManager.canUsePremium()) {
                ArrayList tempList = new ArrayList();
                tempList.add(pendingItem.toSaleLine(0));
                productRepository.saveItems(tempList);
            }
            // With stock tracking, putItem is used instead of addItem, so the two modes may place
            // the same item differently in the cart.
            if (checkStock) {
                cart.putItem(pendingItem);
            } else {
                cart.addItem(pendingItem);
            }
            refreshTotals();
            pendingItem = null;
            inputField.setText("");
            resizeItemList();
        } else if (value.startsWith("$")) { //Payment
            // Payment input is "$mode amount note", with the note optional: "$Cash 50 advance"
            // gives mode "Cash", amount 50 and note "advance". The fields are reset first so
            // values from an earlier payment never carry over.
            String[] list = value.split(" ");
            String code;
            paymentMethod = paymentNote = null;
            pendingAmount = 0;
            Calendar calendar = Calendar.getInstance();
            String time = AppUtils.formatDate(calendar.getTime());
            if (list.length < 2 || list.length > 3) {
                return;
            }
            paymentMethod = list[0].trim();
            paymentMethod = paymentMethod.replaceAll("\\$", "");
            // An amount that fails to parse stays 0, which the range check below rejects.
            try {
                pendingAmount = numberFormat.parse(list[1].trim()).doubleValue();
            } catch (ParseException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
            double total = 0;
            for (LineItem line : cart.getItems()) {
                total += AppUtils.roundTo(line.getDiscountedRateWithTax() * line.getQty(), 2);
            }
            total += computeTax(total);
            if (list.length > 2) {
                paymentNote = list[2].trim();
            }
            // The amount must be above zero and at most the grand total: with a total of 118, 150
            // is rejected with a toast. Card modes hand off to startCardPayment and return before
            // the timer update; their ledger is written in onPaymentResult.
            if (pendingAmount <= 0 || pendingAmount > total) {
                Toast.makeText(getContext(), getString(R.string.invalid_payment_msg), Toast.LENGTH_SHORT).show();
                return;
            } else if (paymentMethod.equals("Credit-Card") || paymentMethod.equals("Debit-Card")) {
                startCardPayment();
                return;
            } else {
                code = AppUtils.incrementInvoiceNumber(settingsStore
                                                           .getString(getString(R.string.payment_number_counter_key),
                                                               AppUtils.getDefaultCode()
                                                           ));
            }
            // The ledger holds just this one payment and replaces the cart's coupon code, so a
            // second '$' line replaces the first payment rather than adding to it.
            PaymentLedger pd = new PaymentLedger();
            pd.addPayment(paymentMethod, AppUtils.toGmtTimestamp(time), pendingAmount,
                paymentNote, true, -1, code);
            String paymentJson = pd.toJson();
            if (paymentJson != null) {
                cart.setCouponCode(paymentJson);
            }
            refreshTotals();
            inputField.setText("");
        } else {
            return;
        }
        updateTimer();
    }

    /**
     * With the gateway available, the payment is recorded against the last ten digits of the
     * cart's telephone and the next code after the card-payment counter; otherwise the gateway is
     * attached to the fragment manager. Either way the result comes back through onPaymentResult.
     */
    private void startCardPayment() {
        if (cardGateway.isAvailable()) {
            final String phone = PhoneUtils.toLastTenDigits(cart.getCustomerId());
            String paymentCode = AppUtils
                                     .incrementInvoiceNumber(settingsStore
                                                                .getString(this.getString(R.string.card_payment_counter_key),
                                                                    AppUtils.getDefaultCode()
                                                                ));
            cardGateway.recordPayment(pendingAmount, phone, paymentCode);
        } else {
            cardGateway.attachFragment(getFragmentManager());
        }
    }

    /**
     * Deletes the selected bills on a worker thread behind the blocking progress dialog, then on
     * the UI thread closes the action bar, queues the upload task on SyncDataService, hides the
     * dialog and finishes the screen if no rows remain. requireNonNull throws when the fragment
     * has been detached by then.
     */
    private void syncData() {
        showProgress();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                billAdapter.deleteSelectedBills();
                Activity activity = getActivity();
                Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        Intent intent = new Intent(getContext(), SyncDataService.class);
                        intent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
                        SyncDataService.enqueue(getContext(), intent);
                        hideProgress();
                        finishIfEmpty();
                    }
                });
            }
        };
        thread.start();
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Finishes the host activity when the list has no rows; a null activity means the fragment is
     * already detached and nothing is done.
     */
    private void finishIfEmpty() {
        if (billAdapter.getItemCount() == 0 && getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Submits any pending typed line first so it is part of the bill. Only a successful generate
     * clears the input and cart, spends a credit, shows the elapsed toast and resets the timer; on
     * failure the cart is kept for another try.
     */
    private void saveBill() {
        submitInput();
        BillGenerator generator = new BillGenerator(getContext(), cart);
        boolean result = generator.generate();
        if (result) {
            inputField.setText("");
            // check whether license is expired
            if (!isLicenseExpired()) {
                paymentFlow.useCredit();
            }
            clearCart();
            if (isTimerRunning) {
                showElapsedToast();
            }
            timerStartMillis = -1;
            isTimerRunning = false;
        }
    }

    /**
     * True once more than 30 whole seconds have passed since timerStartMillis; with the start
     * still at -1 the difference is the whole epoch time, so it is true then as well.
     */
    private boolean isTimeUp() {
        long timeNow = System.currentTimeMillis(); // Get Time in milliseconds;
        int timeDiff = (int) ((timeNow - timerStartMillis) / 1000);
        return timeDiff > 30 && timeDiff > 0;
    }

    /**
     * Returns false only for the six listed stored values and true for every other value.
     */
    private boolean isLicenseExpired() {
        switch (AppUtils.getStoredIntValue(getContext())) {
            case 2003:
            case 2005:
            case 2007:
            case 2008:
            case 2009:
            case 2010:
                return false;
            default:
                return true;

        }
    }

    /**
     * Drives the field tint only and does not touch the cart. A two-part entry has an empty
     * quantity text, which fails to parse, so "#Soap*25" returns false while "#Soap*25*1" returns
     * true.
     */
    private boolean isValidItemInput(String value) {
        if (value.startsWith("#")) {
            String[] list = value.split("\\*");
            if (list.length < 2 || list.length > 3) {
                return false;
            }
            String rate = list[1].trim();
            String qty = list.length > 2 ? list[2].trim() : "";
            double invoiceRate, quantity;
            try {
                invoiceRate = numberFormat.parse(rate).doubleValue();
                quantity = numberFormat.parse(qty).doubleValue();
            } catch (ParseException e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The mode must match an entry of payment_modes exactly and the amount must parse; whether the
     * amount fits the total is checked only in submitInput.
     */
    private boolean isValidPaymentInput(String value) {
        if (value.startsWith("$")) {
            String[] list = value.split(" ");
            if (list.length < 2 || list.length > 3) {
                return false;
            }
            String paymentMode = list[0].trim();
            paymentMode = paymentMode.replace("$", "");
            String paidAmount = list[1].trim();
            String[] options = getResources().getStringArray(R.array.payment_modes);
            final List<String> paymentList = new ArrayList(Arrays.asList(options));
            if (!paymentList.contains(paymentMode)) {
                return false;
            }
            double totalPaid = 0;
            try {
                totalPaid = numberFormat.parse(paidAmount).doubleValue();
            } catch (ParseException ignorable) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on a background executor. The "000" add-product row is put first, but only while the
     * fragment is attached, since its label is read from resources. The finished list replaces
     * itemList on the UI thread.
     */
    private void loadProducts() {
        final ArrayList loaded = new ArrayList();
        ArrayList<LineItem2> allItems = productRepository.getActiveItems();
        for (LineItem2 item : allItems) {
            loaded.add(item.toView(getContext()));
        }
        if (isAdded()) {
            LineItem2 headerItem = new LineItem2(
                "000",
                getString(R.string.add_product_msg),
                0.0, null, null, null, null,
                null, null, false, 0.0, null,
                null, false, null, 1, 0, 0
            );
            loaded.add(0, headerItem.toView(getContext()));
        }
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    itemList = loaded;
                    // An open '#' line, such as the one opened after an added product, gets the new list.
                    if (isAdded() && inputField.getAdapter() instanceof AccountSuggestionAdapter)
                        inputField.setAdapter(new AccountSuggestionAdapter(getContext(), R.layout.item_activity_item, itemList));
                }
            });
        }
    }

    /**
     * Empties the cart and its mirror list, hides the summary, item list and totals, then
     * recomputes the hint from the emptied cart.
     */
    private void clearCart() {
        cart.clear();
        displayItems.clear();
        itemAdapter.notifyDataSetChanged();
        summaryLayout.setVisibility(View.GONE);
        itemListView.setVisibility(View.GONE);
        totalsLayout.setVisibility(View.GONE);
        updateHint();
    }

    /**
     * The hint follows the next missing step: a person, then a product, then a payment, and once a
     * payment ledger exists, the save hint.
     */
    private void updateHint() {
        String person = cart.getSessionId();
        List<LineItem> items = cart.getItems();
        String totalText = cart.getCouponCode();
        TextView input = inputField;
        int hintResId;
        if (person == null) {
            hintResId = R.string.pick_person_hint;
        } else if (items.size() <= 0) {
            hintResId = R.string.pick_product_hint;
        } else {
            hintResId = (totalText == null) ? R.string.payment_keypad_hint
                            : R.string.save_transaction_hint;
        }
        input.setHint(getString(hintResId));
    }

    /**
     * Redraws the cart summary: the person line shows the name, or the telephone when no name is
     * set, and the rows are rebuilt from the cart.
     */
    private void refreshTotals() {
        final String customerName = cart.getSessionId();
        final String customerTelephone = cart.getCustomerId();
        if (customerName != null) {
            customerNameView.setText(getString(R.string.transaction_person_name, customerName));
            summaryLayout.setVisibility(View.VISIBLE);
        } else if (customerTelephone == null) {
            summaryLayout.setVisibility(View.GONE);
        } else {
            customerNameView.setText(getString(R.string.transaction_person_name, customerTelephone));
            summaryLayout.setVisibility(View.VISIBLE);
        }
        displayItems.clear();
        displayItems.addAll(cart.getItems());
        itemAdapter.notifyDataSetChanged();
        if (displayItems.size() > 0) {
            itemListView.setVisibility(View.VISIBLE);
        } else {
            itemListView.setVisibility(View.GONE);
        }
        double total = 0;
        // Each line is rounded to two places before summing, so two lines of 3.333 add up to 6.66
        // rather than 6.666 rounded.
        for (LineItem o : cart.getItems()) {
            total += AppUtils.roundTo(o.getDiscountedRateWithTax() * o.getQty(), 2);
        }
        if (total > 0) {
            // Tax is added on top of the rounded sum, and the paid amount is read from the ledger
            // JSON kept in the cart's coupon code.
            double grandTotal = total + computeTax(total);
            String json = cart.getCouponCode();
            JSONObject obj = null;
            if (json != null) {
                try {
                    obj = new JSONObject(json);
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
                if (obj != null) {
                    PaymentLedger pd = new PaymentLedger(obj);
                    double paidAmount = pd.getTotal();
                    // The totals are compared as formatted two-decimal strings: a grand total of
                    // 118.004 and a payment of 118.00 both show "118.00" and set mode "3"; a
                    // payment of 50 sets mode "1".
                    if (numberFormat.format(grandTotal).equals(numberFormat.format(paidAmount))) {
                        cart.setMode("3");
                    } else {
                        cart.setMode("1");
                    }
                    totalView.setText(getString(R.string.total_payment, numberFormat.format(grandTotal)));
                    paidView.setText(getString(R.string.paid_payment, numberFormat.format(paidAmount)));
                } else {
                    totalView.setText(getString(R.string.total_payment, numberFormat.format(grandTotal)));
                    paidView.setText("");
                }
            } else {
                totalView.setText(getString(R.string.total_payment, numberFormat.format(grandTotal)));
                paidView.setText("");
            }
            totalsLayout.setVisibility(View.VISIBLE);
        } else {
            // With no positive total, any recorded payment is dropped, so a payment cannot remain
            // once every line has been removed.
            cart.setCouponCode(null);
            totalsLayout.setVisibility(View.GONE);
        }
        updateHint();
    }

    /**
     * Copies this customer's name and telephone into the cart, keeping whichever of the two is
     * known; with neither known it returns without redrawing.
     */
    private void applyCustomer() {
        if (customerToken != null) {
            String name = customerRepository.getNameByToken(customerToken);
            if (name != null && customerTelephoneToken != null) {
                cart.setSessionId(name);
                cart.setCustomerId(customerTelephoneToken);
            } else if (name != null) {
                cart.setSessionId(name);
            } else if (customerTelephoneToken != null) {
                cart.setCustomerId(customerTelephoneToken);
            } else {
                return;
            }
            refreshTotals();
        }
    }

    /**
     * Rebuilds the messages list on a new thread from this customer's bills and messages, then
     * replaces the adapter's rows on the UI thread. The lock on messages is held through the whole
     * rebuild, so a second call waits until the first has finished.
     */
    private void loadMessages() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (messages) {
                    messages.clear();
                    Cursor billCursor = billRepository.getBillsByCustomer(customerToken);
                    Cursor messageCursor = messageRepository.getCustomerMessages(customerToken);
                    ContentRef obj;
                    Message2 message;
                    Bill bill;
                    // CursorJoiner expects both cursors sorted ascending on the joined columns,
                    // the bill's local_date and the message's date. LEFT is a bill with no message
                    // of the same date, RIGHT a message alone, and BOTH a bill and a message with
                    // equal dates. Both cursors are closed only when both were returned.
                    if ((billCursor != null) && (messageCursor != null)) {
                        String[] proj1 = {"local_date"};
                        String[] proj2 = {"date"};
                        CursorJoiner joiner = new CursorJoiner(
                            billCursor, proj1, messageCursor, proj2);
                        for (CursorJoiner.Result joinerResult : joiner) {
                            switch (joinerResult) {
                                case LEFT:
                                    String id1 = billCursor.getString(billCursor.getColumnIndex(
                                        "billtoken"));
                                    String desc1 = billCursor.getString(billCursor.getColumnIndex(
                                        "description"));
                                    String date1 = billCursor.getString(billCursor.getColumnIndex(
                                        "date"));
                                    Double amount1 = billCursor.getDouble(billCursor.getColumnIndex(
                                        "amount"));
                                    String dueDate1 = billCursor.getString(billCursor.getColumnIndex(
                                        "duedate"));
                                    String pay1 = billCursor.getString(billCursor.getColumnIndex(
                                        "status"));
                                    String profileDetails1 = billCursor.getString(billCursor.getColumnIndex(
                                        "profile_detail"));
                                    String detail1 = billCursor.getString(billCursor.getColumnIndex(
                                        "detail"));
                                    String paidDate1 = billCursor.getString(billCursor.getColumnIndex(
                                        "paiddate"));
                                    String billNo1 = billCursor.getString(billCursor.getColumnIndex(
                                        "billnumber"));
                                    String tags1 = billCursor.getString(billCursor.getColumnIndex(
                                        "tags"));
                                    String type1 = billCursor.getString(billCursor.getColumnIndex(
                                        "type"));
                                    String flag1 = billCursor.getString(billCursor.getColumnIndex(
                                        "delivery_flag"));
                                    String syncType1 = billCursor.getString(billCursor.getColumnIndex(
                                        "sync_type"));
                                    String rowId1 = billCursor.getString(
                                        billCursor.getColumnIndex("_id"));
                                    String generateType1 = billCursor.getString(billCursor.getColumnIndex(
                                        "generate_type"));
                                    String downloadId1 = billCursor.getString(
                                        billCursor.getColumnIndex("generatorid"));
                                    String localDate1 = billCursor.getString(
                                        billCursor.getColumnIndex("local_date"));
                                    String shippingDetails1 = billCursor.getString(billCursor.getColumnIndex(
                                        "format_detail"));
                                    String payments1 = billCursor.getString(
                                        billCursor.getColumnIndex("payments"));
                                    boolean isOwned1 = billCursor.getInt(billCursor.getColumnIndex(
                                        "isowned")) == 1;
                                    String personToken1 = billCursor.getString(billCursor.getColumnIndex(
                                        "customer_token"));
                                    bill = new Bill(id1,
                                        desc1,
                                        date1,
                                        String.valueOf(amount1),
                                        dueDate1,
                                        pay1,
                                        detail1,
                                        paidDate1,
                                        billNo1,
                                        tags1,
                                        type1,
                                        flag1,
                                        syncType1,
                                        rowId1,
                                        generateType1,
                                        downloadId1,
                                        localDate1,
                                        payments1,
                                        isOwned1,
                                        profileDetails1,
                                        shippingDetails1,
                                        personToken1
                                    );
                                    obj = new ContentRef(bill);
                                    messages.add(obj);
                                    break;
                                case RIGHT:
                                    String noteToken = messageCursor.getString(messageCursor.getColumnIndex(
                                        "message_token"));
                                    String title = messageCursor.getString(messageCursor.getColumnIndex(
                                        "title"));
                                    String description = messageCursor.getString(messageCursor.getColumnIndex(
                                        "content"));
                                    String date = messageCursor.getString(messageCursor.getColumnIndex(
                                        "date"));
                                    String validity = messageCursor.getString(messageCursor.getColumnIndex(
                                        "expiry"));
                                    String details = messageCursor.getString(messageCursor.getColumnIndex(
                                        "click_detail"));
                                    String msgType = messageCursor.getString(messageCursor.getColumnIndex(
                                        "type"));
                                    String msgStatus = messageCursor.getString(messageCursor.getColumnIndex(
                                        "status"));
                                    String billId = messageCursor.getString(messageCursor.getColumnIndex(
                                        "bill_id"));
                                    String customerToken2 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "customertoken"));
                                    message = new Message2(
                                        noteToken,
                                        title,
                                        description,
                                        date,
                                        validity,
                                        details,
                                        msgType,
                                        msgStatus,
                                        billId,
                                        customerToken2
                                    );
                                    obj = new ContentRef(message);
                                    messages.add(obj);
                                    break;
                                // Equal dates add the bill and then the message, and the message
                                // is given the bill's token as its bill id in place of its own
                                // bill_id column.
                                case BOTH:
                                    String id2 = billCursor.getString(billCursor.getColumnIndex(
                                        "billtoken"));
                                    String desc2 = billCursor.getString(billCursor.getColumnIndex(
                                        "description"));
                                    String date2 = billCursor.getString(billCursor.getColumnIndex(
                                        "date"));
                                    Double amount2 = billCursor.getDouble(billCursor.getColumnIndex(
                                        "amount"));
                                    String dueDate2 = billCursor.getString(billCursor.getColumnIndex(
                                        "duedate"));
                                    String pay2 = billCursor.getString(billCursor.getColumnIndex(
                                        "status"));
                                    String profileDetails2 = billCursor.getString(billCursor.getColumnIndex(
                                        "profile_detail"));
                                    String detail2 = billCursor.getString(billCursor.getColumnIndex(
                                        "detail"));
                                    String paidDate2 = billCursor.getString(billCursor.getColumnIndex(
                                        "paiddate"));
                                    String billNo2 = billCursor.getString(billCursor.getColumnIndex(
                                        "billnumber"));
                                    String tags2 = billCursor.getString(billCursor.getColumnIndex(
                                        "tags"));
                                    String type2 = billCursor.getString(billCursor.getColumnIndex(
                                        "type"));
                                    String flag2 = billCursor.getString(billCursor.getColumnIndex(
                                        "delivery_flag"));
                                    String syncType2 = billCursor.getString(billCursor.getColumnIndex(
                                        "sync_type"));
                                    String rowId2 = billCursor.getString(
                                        billCursor.getColumnIndex("_id"));
                                    String generateType2 = billCursor.getString(billCursor.getColumnIndex(
                                        "generate_type"));
                                    String downloadId2 = billCursor.getString(
                                        billCursor.getColumnIndex("generatorid"));
                                    String localDate2 = billCursor.getString(
                                        billCursor.getColumnIndex("local_date"));
                                    String shippingDetails2 = billCursor.getString(billCursor.getColumnIndex(
                                        "format_detail"));
                                    String payments2 = billCursor.getString(
                                        billCursor.getColumnIndex("payments"));
                                    boolean isOwned2 = billCursor.getInt(billCursor.getColumnIndex(
                                        "isowned")) == 1;
                                    String personToken2 = billCursor.getString(billCursor.getColumnIndex(
                                        "customer_token"));
                                    bill = new Bill(id2,
                                        desc2,
                                        date2,
                                        String.valueOf(amount2),
                                        dueDate2,
                                        pay2,
                                        detail2,
                                        paidDate2,
                                        billNo2,
                                        tags2,
                                        type2,
                                        flag2,
                                        syncType2,
                                        rowId2,
                                        generateType2,
                                        downloadId2,
                                        localDate2,
                                        payments2,
                                        isOwned2,
                                        profileDetails2,
                                        shippingDetails2,
                                        personToken2
                                    );
                                    obj = new ContentRef(bill);
                                    messages.add(obj);
                                    String noteToken1 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "message_token"));
                                    String title1 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "title"));
                                    String description1 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "content"));
                                    String noteDate1 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "date"));
                                    String validity1 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "expiry"));
                                    String details1 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "click_detail"));
                                    String msgType1 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "type"));
                                    String msgStatus1 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "status"));
                                    String customerToken3 = messageCursor.getString(messageCursor.getColumnIndex(
                                        "customertoken"));
                                    message = new Message2(
                                        noteToken1,
                                        title1,
                                        description1,
                                        noteDate1,
                                        validity1,
                                        details1,
                                        msgType1,
                                        msgStatus1,
                                        id2,
                                        customerToken3
                                    );
                                    obj = new ContentRef(message);
                                    messages.add(obj);
                                    break;
                            }
                        }
                        billCursor.close();
                        messageCursor.close();
                    }
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (actionMode != null) {
                                //Finish the contextual action bar;
                                actionMode.finish();
                            }
                            // The recycled view pool is cleared before the rows are replaced, so
                            // no old row view is reused for the new list.
                            recyclerView.getRecycledViewPool().clear();
                            synchronized (messages) {
                                billAdapter.replaceItems(messages);
                            }
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Sums the tax on an amount. It is zero unless taxes are enabled and at least one is
     * configured. Each selected tax builds its entry from the amount and the entries built so far,
     * and only entries of type 0 add their parsed "value": two type-0 taxes yielding "9.00" each
     * give 18.00.
     */
    private double computeTax(double amount) {
        double total = 0;
        TaxInfoManager taxManager = TaxInfoManager.getInstance(getContext());
        ArrayList taxOptions = taxManager.getTaxes();
        boolean taxEnabled = settingsStore.getBoolean(
            getString(R.string.enable_taxes_key), false);
        if (taxEnabled && taxOptions.size() > 0) {
            JSONArray taxArray = new JSONArray();
            Iterator iterator = taxOptions.iterator();
            while (iterator.hasNext()) {
                TaxEntry tax = (TaxEntry) iterator.next();
                if (!tax.isSelected()) {
                    continue;
                }
                JSONObject obj = tax.toJsonWithItems(amount, taxArray);
                taxArray.put(obj);
                try {
                    if (obj.getInt("type") == 0) {
                        try {
                            total += numberFormat.parse(obj.getString("value")).
                                         doubleValue();
                        } catch (ParseException e) {
                            if (AppUtils.debugMode) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return total;
    }

    /**
     * Balances are read on a new thread and shown on the UI thread, and only while the activity is
     * not finishing.
     */
    private void loadBalances() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                if (customerToken != null) {
                    totalOwn = AppUtils.getPayableBalance(getContext(), customerToken);
                    totalOther = AppUtils.getReceivableBalance(getContext(), customerToken);
                }
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                final String currency = AppUtils.getCurrencySymbol(getContext());
                final String name = AppUtils.getPartyName(getContext(), customerToken);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        double owning = Math.abs(totalOwn - totalOther);
                        // Differences under one cent are truncated to zero: 0.004 becomes 0.4
                        // cents, cast to 0, and shows the balance-equal message. Otherwise
                        // totalOwn above totalOther shows the receivable message, and below it the
                        // payable message.
                        if ((int) (owning * 100) == 0) {
                            owning = 0;
                        }
                        if (owning == 0) {
                            differenceView.setText(getString(R.string.balance_equal_msg, name));
                            differenceView.setTextColor(getResources().getColor(R.color.secondary_text_light));
                        } else if (totalOwn > totalOther) {
                            differenceView.setText(getString(R.string.receivable_msg, name, currency, numberFormat.format(owning)));
                            differenceView.setTextColor(getResources().getColor(R.color.accent_color));
                            differenceView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_received), null, null, null);
                        } else if (totalOwn < totalOther) {
                            differenceView.setText(getString(R.string.payable_msg, name, currency, numberFormat.format(owning)));
                            differenceView.setTextColor(getResources().getColor(R.color.payment_due_error_text_color));
                            differenceView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_call_made), null, null, null);
                        } else {
                            differenceView.setText(getString(R.string.balance_equal_msg, name));
                            differenceView.setTextColor(getResources().getColor(R.color.secondary_text_light));
                        }
                        differenceView.setVisibility(View.VISIBLE);
                        differenceView.setFocusable(true);
                        differenceView.setFocusableInTouchMode(true);
                        differenceView.requestFocus();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Rows of the cart lines, each with a delete button. Its items list is the fragment's
     * displayItems, so removals here act on the same list that refreshTotals rebuilds.
     */
    private class ItemAdapter extends ArrayAdapter {

        private ArrayList<LineItem> items;
        private int layoutResourceId;
        private Context context;

        @Override
        public LineItem getItem(int position) {
            return items.get(position);
        }

        ItemAdapter(Context context, int layoutResourceId, ArrayList data) {
            super(context, layoutResourceId, data);
            items = data;
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LineItem item = getItem(position);
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
            }
            if (item != null) {
                TextView quantity = convertView.findViewById(R.id.itemNameTV);
                ImageButton removeButton = convertView.findViewById(R.id.deleteBtn);
                String itemName = item.getName();
                double amount = item.getRate();
                double qty = (double) item.getQty();
                // Each row shows a 1-based number, the name, and the rate and quantity in
                // two-decimal form, such as 1, Soap, 25.00 and 3.00.
                String itemText = context.getString(R.string.cart_line_item, (position + 1), itemName,
                                      numberFormat.format(amount), numberFormat.format(qty)
                );
                quantity.setText(itemText);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The line is removed both here and from the cart; refreshTotals then
                        // rebuilds the rows and totals from the cart, and resizeItemList drops the
                        // fixed height when fewer than six lines remain.
                        items.remove(item);
                        cart.removeItem(item);
                        refreshTotals();
                        resizeItemList();
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Posted with a delay after an item is picked; it sets the window's soft input to always
     * visible and asks the input method manager to show the keyboard for the input field.
     */
    private class KeyboardShowTask implements Runnable {
        @Override
        public void run() {
            getActivity().getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputField, 0);
        }
    }

    /**
     * Contextual bar for batch actions on selected rows. Delete goes through the confirmation
     * dialog; select all marks every row and shows the new count.
     */
    private class BatchActionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.batch_delete_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needs no changes when the bar is
            // invalidated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.batch_delete:
                    confirmDelete();
                    return true;
                case R.id.batch_selectAll:
                    billAdapter.selectAll();
                    int count = billAdapter.getSelectedCount();
                    actionMode.setTitle(String.valueOf(count));
                    actionMode.invalidate();
                    break;
            }
            // Select all falls through to false after updating the title; delete returns true.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the bar by any route clears the selection and nulls actionMode, so the next
            // selected row opens a new bar.
            billAdapter.clearSelection();
            actionMode = null;
        }
    }

}
