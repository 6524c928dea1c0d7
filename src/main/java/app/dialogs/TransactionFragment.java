/*
 * Builds the header form of a bill, estimate or purchase bill (date, bill number, category,
 * recipient, shipping address and additional fields) and assembles it into an Offer through
 * buildHeader. onCreate reads the arguments and gets the stores. onCreateView binds the views,
 * then populateForm fills them either from an existing Offer or from the token, defaults and a
 * newly generated bill number. Listeners are attached only after that. Dialogs and child
 * activities write their results back through onActivityResult, onChanged and onResult into the
 * shared fields recipient, shippingDetails, category and additionalFields, which buildHeader later
 * reads. The recipientEdited flag links showRecipient and the text watcher, so that editing the
 * input after a recipient is shown drops that recipient.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.CreateContactActivity;
import com.lorverex.billsapp.activities.ShippingDetailActivity;
import com.lorverex.billsapp.application.Lorverex;

import app.adapters.PartySuggestionAdapter;
import app.model.BillCategory;
import app.model.BillingAddress;
import app.model.ContactKey;
import app.model.Customer;
import app.model.Offer;
import app.model.ProfileDetails;
import app.storage.BillCategoryStore;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.util.AppUtils;
import app.util.PhoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that the category and additional-fields dialogs it opens
 * can call back into onChanged and onResult.
 */
public class TransactionFragment extends Fragment implements CategoryFragment.CategoryChangeListener, AdditionalFieldsDialog.ResultListener {

    //Argument keys
    private static final String ARG_TOKEN = "customertoken";
    /**
     * Read in onCreate with default 1, which equals TYPE_SELL_BILL, when the key is absent from
     * the arguments.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_ACTION = "action";
    private static final String ARG_RECIPIENT = "recipient";
    private static final String ARG_HEADER_DATA = "header_content";
    private static final String ARG_SHIPPING_DATA = "shipping";
    private static final String ARG_NAME_DATA = "name";
    private static final String ARG_TELEPHONE_DATA = "telephone";
    /**
     * Sent as true to the contact screen by every path of the contact row's click listener.
     */
    private static final String ARG_DISCARD_SAVE = "dont_save";

    //Result keys and codes
    private static final String RESULT_CODE = "result";
    /**
     * These three codes are read from the "result" extra of request code 1 replies only;
     * RESULT_SHIPPING_CREATED shares the value 1 but is read only for request code 2, so the two
     * sets never meet.
     */
    private static final int RESULT_RECIPIENT_CREATED = 1;
    private static final int RESULT_RECIPIENT_REMOVED = 2;
    private static final int RESULT_RECIPIENT_EDITED = 3;
    private static final int RESULT_SHIPPING_CREATED = 1;

    /**
     * The type selects the headings, the action button text and which preference key supplies the
     * last number when a new number is generated.
     */
    private static final int TYPE_SELL_BILL = 1;
    private static final int TYPE_ESTIMATE = 2;
    private static final int TYPE_PURCHASE_BILL = 3;
    /**
     * With this action the name input is hidden and the phone is shown as fixed text; populateForm
     * also tests actions 1 and 3 by their literal values.
     */
    private static final int ACTION_ADD_ITEMS = 2;

    /**
     * Both singletons are fetched in onCreate and must exist before onCreateView, populateForm and
     * resolveRecipient use them.
     */
    private CustomerStore customerRepo;
    private PreferenceStore settingsStore;

    private TextView dateView, billNumberView, headerNameView, categoryView, itemsCountView, secondaryNameView, emailView, gstView, panView, taxIdView, nameTagView, birthdayView, aliasView, shippingLine1View, shippingLine2View;
    private TextView shippingNameView, shippingCityView, shippingStateView, shippingPinView, billNumberWarningView;
    /**
     * Holds either a phone number or a free-text name; resolveRecipient and buildHeader decide
     * which by trying to convert it to E.164.
     */
    private AutoCompleteTextView nameInput;
    private LinearLayout contactRow, shippingRow;
    /**
     * shippingCheckBox mirrors whether a shipping address is set; recipientCheckBox's state is
     * passed to the Offer as the last constructor argument.
     */
    private CheckBox shippingCheckBox, recipientCheckBox;

    /**
     * Starts from the arguments and is replaced by the header recipient's token in populateForm or
     * by a newly created contact's token in onActivityResult.
     */
    private String customerToken;
    private int type, action;
    /**
     * Null means no party is chosen yet; buildHeader then resolves one from the input text or
     * falls back to an anonymous placeholder.
     */
    private Customer recipient;
    /**
     * Null for a new bill, in which case buildHeader creates an Offer; otherwise it is the Offer
     * being edited and is updated in place.
     */
    private Offer header = null;
    private BillingAddress shippingDetails;
    /**
     * JSON returned by the additional fields dialog; its "items" array drives the items count
     * text.
     */
    private JSONObject additionalFields = null;

    /**
     * billNumber starting empty is what makes populateForm generate a number; forbiddenText is set
     * in onCreate and read by nameFilter at each keystroke.
     */
    private String dateText = "", billNumber = "", forbiddenText, category = "";
    /**
     * Rebuilt by loadCategories with user categories first and system categories after, so the
     * stored category index maps to a position in this combined list.
     */
    private ArrayList categories = new ArrayList();
    /**
     * Replaced in onCreateView by the application's contact list, which feeds the suggestion
     * adapter.
     */
    private ArrayList customerNames = new ArrayList();
    /**
     * True after showRecipient finishes; the next text change in the input then clears the
     * recipient. showRecipient resets it to false first so its own setText calls do not trigger
     * that clearing.
     */
    private boolean recipientEdited = false;

    /**
     * Builds an address from the profile whose id is stored under the default-name setting and
     * returns null when no id is stored. Purchase bills use it to prefill the shipping screen
     * instead of the current shippingDetails.
     */
    private BillingAddress loadShippingDetails() {
        BillingAddress shippingDetails = null;
        String profileId = settingsStore.getString(getString(R.string.settings_default_name), null);
        if (profileId != null) {
            ProfileStore profileDao = ProfileStore.getInstance(getContext());
            ProfileDetails profile = profileDao.getProfile(profileId);
            shippingDetails = new BillingAddress(profile.getFirmName(), profile.getAddress1(), profile.getAddress2(), profile.getCity(), profile.getState(), profile.getPincode(), profile.getPhone2(), profile.getEmail());
        }
        return shippingDetails;
    }

    /**
     * Drops each inserted character that occurs in the forbidden string, whether typed or pasted.
     * Returning null keeps the input.
     */
    private InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Reads forbiddenText at each call, so the filter only works once onCreate has set it,
            // which happens before the view and its filter exist.
            return AppUtils.dropBlockedChars(source, start, end, forbiddenText);
        }
    };

    /**
     * A null view is ignored; the keyboard is hidden for the window that the given view belongs
     * to.
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * All five values go into the arguments Bundle so they are available again in onCreate if the
     * fragment is recreated; header and recipient are stored as Serializable.
     */
    public static TransactionFragment newInstance(String customerToken, int type, int action, Offer header, Customer recipient) {
        TransactionFragment fragment = new TransactionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, customerToken);
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_ACTION, action);
        args.putSerializable(ARG_RECIPIENT, recipient);
        args.putSerializable(ARG_HEADER_DATA, header);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without an arguments Bundle, type and action stay 0, which matches none of the TYPE_ or
        // ACTION_ constants.
        if (bundle != null) {
            customerToken = bundle.getString(ARG_TOKEN, null);
            type = bundle.getInt(ARG_TYPE, 1);
            action = bundle.getInt(ARG_ACTION, 1);
            header = (Offer) bundle.getSerializable(ARG_HEADER_DATA);
            recipient = (Customer) bundle.getSerializable(ARG_RECIPIENT);
        }
        settingsStore = PreferenceStore.getInstance(getContext());
        customerRepo = CustomerStore.getInstance(getContext());
        // Must be set before any text reaches nameInput, since nameFilter reads it.
        forbiddenText = getString(R.string.forbidden_char);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment machinery attaches the returned view to
        // the container.
        View view = inflater.inflate(R.layout.active_panel_transaction, container, false);

        dateView = (TextView) view.findViewById(R.id.date_view);
        billNumberView = (TextView) view.findViewById(R.id.phone_view);
        nameInput = (AutoCompleteTextView) view.findViewById(R.id.name_input);
        nameInput.setFilters(new InputFilter[]{nameFilter});
        headerNameView = (TextView) view.findViewById(R.id.header_name_view);
        categoryView = (TextView) view.findViewById(R.id.category_view);
        TextView headerView = (TextView) view.findViewById(R.id.header_view);

        LinearLayout categoryRow = (LinearLayout) view.findViewById(R.id.category_row);
        contactRow = (LinearLayout) view.findViewById(R.id.contact_row);
        shippingRow = (LinearLayout) view.findViewById(R.id.shipping_row);
        LinearLayout dateRow = (LinearLayout) view.findViewById(R.id.date_row);
        LinearLayout billNumberRow = (LinearLayout) view.findViewById(R.id.phone_row);
        LinearLayout additionalFieldsRow = (LinearLayout) view.findViewById(R.id.additional_fields_row);
        itemsCountView = (TextView) view.findViewById(R.id.items_count_view);

        //Customer details
        secondaryNameView = (TextView) view.findViewById(R.id.secondary_name_view);
        emailView = (TextView) view.findViewById(R.id.email_view);
        gstView = (TextView) view.findViewById(R.id.gst_view);
        panView = (TextView) view.findViewById(R.id.pan_view);
        taxIdView = (TextView) view.findViewById(R.id.tax_id_view);
        nameTagView = (TextView) view.findViewById(R.id.name_tag_view);
        birthdayView = (TextView) view.findViewById(R.id.birthday_view);
        aliasView = (TextView) view.findViewById(R.id.alias_view);

        //Shipping details
        shippingNameView = (TextView) view.findViewById(R.id.shipping_name_view);
        shippingLine1View = (TextView) view.findViewById(R.id.shipping_line1_view);
        shippingLine2View = (TextView) view.findViewById(R.id.shipping_line2_view);
        shippingCityView = (TextView) view.findViewById(R.id.shipping_city_view);
        shippingStateView = (TextView) view.findViewById(R.id.shipping_state_view);
        shippingPinView = (TextView) view.findViewById(R.id.shipping_pin_view);

        shippingCheckBox = (CheckBox) view.findViewById(R.id.shipping_included);
        recipientCheckBox = (CheckBox) view.findViewById(R.id.recipient_included);
        TextView customersHeader = (TextView) view.findViewById(R.id.customer_details);

        TextView actionButton = (TextView) view.findViewById(R.id.action_button);
        billNumberWarningView = (TextView) view.findViewById(R.id.phone_warning_view);

        int headerResId;

        // Only purchase bills get the vendor heading and purchase title; sell bills and estimates
        // both use the customer heading and the sell bill title.
        if (type == TYPE_PURCHASE_BILL) {
            customersHeader.setText(getString(R.string.vendor_details));
            headerResId = R.string.purchase_bill;
        } else {
            customersHeader.setText(getString(R.string.customer_details));
            headerResId = R.string.sell_bill;
        }

        headerView.setText(getString(headerResId));

        // Runs before the checkbox listener is attached further down, so checking it here does not
        // resolve a recipient or open the contact screen.
        if (recipient != null) recipientCheckBox.setChecked(true);

        // Called before any listener is attached, so its setText and setChecked calls neither
        // clear the recipient nor launch the shipping screen.
        populateForm();

        customerNames = ((Lorverex) getActivity().getApplication()).getContacts();
        // Suggestions appear after the first typed character.
        nameInput.setThreshold(1);
        PartySuggestionAdapter sAdapter = new PartySuggestionAdapter(getContext(), R.layout.phone_suggestion_layout, customerNames);
        nameInput.setAdapter(sAdapter);
        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The chosen suggestion's phone is put in the input, then the recipient is looked
                // up by token, falling back to phone or name inside resolveRecipient.
                ContactKey contact = (ContactKey) parent.getItemAtPosition(position);
                // setText fires the text watcher, which clears any recipient shown before, so the
                // previous party is reset before the new one is displayed.
                nameInput.setText(contact.getTelephone());
                recipient = resolveRecipient(contact.getCustomerToken(), contact.getTelephone(), contact.getName());
                showRecipient(recipient);
                recipientEdited = true;
                hideKeyboard(nameInput);
            }
        });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit after a recipient has been shown drops it and unchecks the box, so
                // details of the previous party are not kept with new text.
                if (recipientEdited) {
                    recipientCheckBox.setEnabled(true);
                    clearRecipient();
                    recipientEdited = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event is checked; returning true consumes it so the tap on
                // the icon does not also act as a tap in the text.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int location[] = new int[2];
                    nameInput.getLocationOnScreen(location);
                    // Touch on the trailing drawable opens the contact screen
                    if (event.getRawX() >= (location[0] + nameInput.getWidth() - nameInput.getTotalPaddingRight())) {
                        Intent intent = new Intent(getContext(), CreateContactActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Request code 1 replies are handled in onActivityResult as created,
                        // removed or edited contacts.
                        startActivityForResult(intent, 1);
                        return true;
                    }
                }
                return false;
            }
        });

        recipientCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String currentText = nameInput.getText().toString();
                // Unchecking does nothing here; the recipient is cleared only by editing the text
                // or by a removed-contact result.
                if (isChecked) {
                    // With no recipient yet, the input text is resolved: text that converts to
                    // E.164 is looked up as a phone, anything else as a name.
                    if (recipient == null) {
                        if (currentText.isEmpty()) {
                            Toast.makeText(getContext(), "Please enter client's name, number (optional)", Toast.LENGTH_SHORT).show();
                            // Unchecking re-enters this listener with isChecked false, which
                            // returns without effect, and the early return stops the resolution
                            // below.
                            recipientCheckBox.setChecked(false);
                            return;
                        }
                        //Resolve recipient
                        String e164 = PhoneUtils.toE164(currentText, getContext());
                        if (e164 != null)
                            recipient = resolveRecipient(null, e164, null);
                        else
                            recipient = resolveRecipient(null, null, currentText);
                        showRecipient(recipient);
                        recipientEdited = true;
                        // isPressed tells a user tap from a setChecked call made in code; only a
                        // tap goes on to open the contact screen, a programmatic check just
                        // resolves and shows the recipient.
                        if (!buttonView.isPressed()) {
                            return;
                        }
                    } else if (!buttonView.isPressed()) {
                        return;
                    }
                    //Open contact
                    contactRow.performClick();
                }
            }
        });

        dateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        billNumberRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBillNumberEditDialog();
            }
        });

        categoryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getParentFragmentManager();
                // Passes this fragment as listener; the dialog reports a change through onChanged,
                // which re-reads the stored category index.
                CategoryFragment fragment = CategoryFragment.newInstance(TransactionFragment.this);
                fragment.show(manager, "category");
            }
        });


        shippingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Intent intent = new Intent(getContext(), ShippingDetailActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Purchase bills prefill with the firm's own profile address, other types with
                    // the current shippingDetails, which may be null.
                    intent.putExtra(ARG_SHIPPING_DATA, (type == TYPE_PURCHASE_BILL) ? loadShippingDetails() : shippingDetails);
                    intent.putExtra(ARG_RECIPIENT, (Serializable) recipient);
                    // Request code 2 replies carry the new address and are handled in
                    // onActivityResult.
                    startActivityForResult(intent, 2);
                } else {
                    // Unchecking drops the address and hides its views, so buildHeader then passes
                    // null for shipping.
                    shippingDetails = null;
                    showShipping();
                }
            }
        });

        contactRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact screen is opened in one of four ways: to edit the current recipient,
                // with the text as a name, with the text as an E.164 phone, or empty when the
                // input is blank.
                Intent intent = null;
                if (recipient != null) {
                    intent = new Intent(getContext(), CreateContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra(ARG_RECIPIENT, (Serializable) recipient);
                } else {
                    String currentText = nameInput.getText().toString();
                    if (!currentText.isEmpty()) {
                        String e164 = PhoneUtils.toE164(currentText, getContext());
                        // Text that does not convert to a phone is passed as a name; this path
                        // starts the activity itself and returns, so it is not started a second
                        // time below.
                        if (e164 == null) {
                            intent = new Intent(getContext(), CreateContactActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra(ARG_NAME_DATA, currentText);
                            intent.putExtra(ARG_DISCARD_SAVE, true);
                            startActivityForResult(intent, 1);
                            return;
                        } else {
                            intent = new Intent(getContext(), CreateContactActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra(ARG_TELEPHONE_DATA, e164);
                        }
                    } else {
                        intent = new Intent(getContext(), CreateContactActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                }
                // Reached by the three remaining paths, each of which is sent the discard flag as
                // true.
                intent.putExtra(ARG_DISCARD_SAVE, true);
                startActivityForResult(intent, 1);
            }
        });

        shippingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ShippingDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(ARG_SHIPPING_DATA, (type == TYPE_PURCHASE_BILL) ? loadShippingDetails() : shippingDetails);
                intent.putExtra(ARG_RECIPIENT, (Serializable) recipient);
                startActivityForResult(intent, 2);
            }
        });

        additionalFieldsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getParentFragmentManager();
                // The dialog starts from the current JSON, which may be null; onResult receives
                // what it returns.
                AdditionalFieldsDialog dialog = AdditionalFieldsDialog.newInstance(additionalFields, TransactionFragment.this);
                dialog.show(manager, "additional_fields");
            }
        });

        // Only estimates get the create-estimate label; sell and purchase bills share the
        // create-bill label.
        actionButton.setText((type == TYPE_ESTIMATE) ? R.string.create_estimate : R.string.action_create_bill);

        // When adding items for a known customer, the phone is shown read-only in place of the
        // input; this runs after populateForm, so it overrides the visibility that populateForm
        // chose.
        if (action == ACTION_ADD_ITEMS && customerToken != null) {
            String phone = customerRepo.getTelephoneByToken(customerToken);
            nameInput.setVisibility(View.GONE);
            if (phone != null) headerNameView.setText(phone);
            headerNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDark2));
            headerNameView.setVisibility(View.VISIBLE);
        }

        // Must follow populateForm, because additionalFields is parsed from the header there.
        updateItemsCount();

        return view;
    }

    /**
     * Asks the bill repository whether this number is already used for this type in the current
     * period; a null number counts as free.
     */
    private boolean isBillNumberTaken() {
        if (billNumber != null) {
            if (BillRepository.getInstance(getContext()).hasBillInPeriod(billNumber, type))
                return (true);
            return (false);
        }
        return false;
    }

    /**
     * Looks up by token first. If that fails and neither phone nor name is given, an anonymous
     * placeholder is returned. Otherwise the phone is normalised to E.164 and searched; when it
     * does not normalise, the name is searched instead. If still nothing is found, an unsaved
     * Customer is built from the normalised phone (possibly null now) and the name.
     */
    private Customer resolveRecipient(String token, String phone, String name) {
        Customer customer = null;
        if (token != null) {
            customer = customerRepo.findByToken(token);
        }
        if (customer == null) {
            if (phone == null && name == null) {
                // The customer is non-null after this, so the fallback block below is skipped for
                // this case.
                customer = new Customer(getString(R.string.anonymous), null, null, null, null, null, null, null, null, null, null, null, 0);
            } else {
                phone = PhoneUtils.toE164(phone, getContext());
                if (phone != null)
                    customer = customerRepo.findByTelephone(phone);
                else
                    customer = customerRepo.findByName(name);
            }

        }
        if (customer == null) {
            String recipientToken;
            if (phone == null && name == null)
                recipientToken = getString(R.string.anonymous);
            else if (phone != null && phone.equals(Long.valueOf(AppUtils.getPhoneNumber(getContext()))))
                recipientToken = getString(R.string.self);
            else
                recipientToken = getString(R.string.anonymous);
            // Built with the chosen token string, phone and name and every other detail null; it
            // is not saved here.
            customer = new Customer(recipientToken, phone, name, null, null, null, null, null, null, null, null, null, 0);
        }
        return customer;
    }

    /**
     * Empties and hides every recipient detail view, sets recipient to null, re-enables the
     * checkbox and unchecks it; the text in the input is left as typed.
     */
    private void clearRecipient() {
        recipientEdited = false;
        secondaryNameView.setText("");
        secondaryNameView.setVisibility(View.GONE);
        emailView.setText("");
        emailView.setVisibility(View.GONE);
        gstView.setText("");
        gstView.setVisibility(View.GONE);
        panView.setText("");
        panView.setVisibility(View.GONE);
        taxIdView.setText("");
        taxIdView.setVisibility(View.GONE);
        nameTagView.setText("");
        nameTagView.setVisibility(View.GONE);
        birthdayView.setText("");
        birthdayView.setVisibility(View.GONE);
        aliasView.setText("");
        aliasView.setVisibility(View.GONE);

        recipient = null;
        recipientCheckBox.setEnabled(true);
        // Unchecking fires the checkbox listener with isChecked false, which does nothing.
        recipientCheckBox.setChecked(false);
    }

    /**
     * Stores and displays the number, then shows the reuse warning only when it is already taken
     * and the action is not ACTION_ADD_ITEMS; in that action the check is skipped and the warning
     * is hidden.
     */
    private void setBillNumber(String str) {
        billNumber = str;
        billNumberView.setText(str);
        if (action != ACTION_ADD_ITEMS && isBillNumberTaken()) {
            billNumberWarningView.setText(getString(R.string.phone_used_warning));
            billNumberWarningView.setVisibility(View.VISIBLE);
        } else {
            billNumberWarningView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the category list and then reads the stored index; -1 or an out-of-range index gives
     * an empty category shown as uncategorized. Example: 3 user and 5 system categories with index
     * 4 selects the second system category.
     */
    private void refreshCategory() {
        loadCategories();
        int index = settingsStore.getInt(getString(R.string.settings_category), -1);
        if (index >= 0 && index < categories.size()) {
            category = (String) categories.get(index);
            categoryView.setText(category);
        } else {
            category = "";
            categoryView.setText(getString(R.string.uncategorized));
        }
    }

    /**
     * Stores the formatted date in dateText, then compares only year, month and day of the picked
     * date with today to choose between the word today and the long date format.
     */
    private void setDate(Calendar cal) {
        dateText = AppUtils.formatDate(cal.getTime());

        Calendar curDate = Calendar.getInstance();
        curDate.set(Calendar.HOUR_OF_DAY, 0);
        curDate.set(Calendar.MINUTE, 0);
        curDate.set(Calendar.SECOND, 0);
        curDate.set(Calendar.MILLISECOND, 0);

        Date depiCurDate = curDate.getTime();

        // Reusing the calendar after today's midnight has been captured keeps the time fields at
        // zero, so the time of day carried by cal cannot affect the comparison.
        curDate.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        curDate.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        curDate.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));

        Date depiDate = curDate.getTime();

        // Neither before nor after means the same day. Example: a pick of today at 15:30 shows
        // today; yesterday shows the long date.
        if (depiDate.before(depiCurDate) || depiDate.after(depiCurDate)) {
            dateView.setText(AppUtils.formatDateLong(dateText));
        } else {
            dateView.setText(getString(R.string.today));
        }
    }

    private void populateForm() {
        String phone = null;
        recipientEdited = false;
        // Editing an existing Offer: every field comes from the header, and a bill number is not
        // generated.
        if (header != null) {
            recipient = header.getRecipient();
            if (recipient != null) {
                phone = recipient.getTelephone();
                customerToken = recipient.getToken();
                showRecipient(recipient);
            }

            // Action 2 shows the phone read-only, action 1 fills the editable input with it, and
            // action 3 leaves the text as showRecipient set it.
            if (action == ACTION_ADD_ITEMS) {
                if (phone != null) headerNameView.setText(phone);
                nameInput.setVisibility(View.GONE);
                headerNameView.setVisibility(View.VISIBLE);
            } else if (action == 1) {
                if (phone != null) nameInput.setText(phone);
                nameInput.setVisibility(View.VISIBLE);
                headerNameView.setVisibility(View.GONE);
            } else if (action == 3) {
                nameInput.setVisibility(View.VISIBLE);
                headerNameView.setVisibility(View.GONE);
            }

            String additionalFieldsJson = header.getAdditionalFieldsJson();
            String shippingDetailsJson = header.getShippingAddressJson();
            // Malformed JSON leaves additionalFields null, so the items count later shows the
            // add-items prompt.
            if (additionalFieldsJson != null) {
                try {
                    additionalFields = new JSONObject(additionalFieldsJson);
                } catch (JSONException x) {
                    if (AppUtils.debugMode) x.printStackTrace();
                }
            }
            if (shippingDetailsJson != null) {
                shippingDetails = new BillingAddress(shippingDetailsJson);
                showShipping();
                // The shipping checkbox listener is not attached yet, so this does not open the
                // shipping screen.
                shippingCheckBox.setChecked(true);
            }
            // The category string is taken from the header as stored, not through the preference
            // index that refreshCategory uses.
            category = header.getCategory();
            categoryView.setText(category);
            dateText = header.getBillDate();
            Calendar calendar = Calendar.getInstance();
            // The stored date is parsed into a calendar and passed to setDate, which reformats
            // dateText from it.
            calendar.setTime(AppUtils.parseDate(dateText));
            setDate(calendar);

            // An empty bill number leaves the number empty. Unlike a new form, no number is generated
            // here.
            if (!header.getBillNumber().isEmpty())
                setBillNumber(header.getBillNumber());
        } else {
            // New form: a recipient passed in the arguments wins, then a stored customer found by
            // token, then the text already in the input.
            if (recipient != null) {
                showRecipient(recipient);
            } else if (customerToken != null) {
                recipient = customerRepo.findByToken(customerToken);
                if (recipient != null) {
                    showRecipient(recipient);
                    // Once a token's customer has filled the input, the input is disabled and
                    // given a lock icon, so the party cannot be retyped; the context check covers
                    // a detached fragment.
                    if (nameInput.getText().length() != 0) {
                        nameInput.setEnabled(false);
                        if (getContext() != null)
                            nameInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_lock_24dp), null);
                    }
                } else {
                    // No stored customer for the token: the phone and name registered for it are
                    // fetched and passed to resolveRecipient.
                    phone = customerRepo.getTelephoneByToken(customerToken);
                    String name = customerRepo.getNameByToken(customerToken);
                    recipient = resolveRecipient(customerToken, phone, name);
                    showRecipient(recipient);
                    if (nameInput.getText().length() != 0) {
                        nameInput.setEnabled(false);
                        if (getContext() != null)
                            nameInput.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_lock_24dp), null);
                    }
                }
            } else {
                // Acts only when the input already holds text, resolving it as a phone when it
                // converts to E.164 and as a name otherwise.
                String currentText = nameInput.getText().toString();
                if (!currentText.isEmpty()) {
                    String e164 = PhoneUtils.toE164(currentText, getContext());
                    recipient = resolveRecipient(null, e164, (e164 == null) ? currentText : null);
                    showRecipient(recipient);
                }
            }
            // A new number is made per type: start from the default code, replace it with the last
            // number saved for that type when the repository refuses a fresh invoice, then
            // increment. Any other type leaves the number empty. When billNumber is already set,
            // as on a rebuilt view, it is only redisplayed.
            if (billNumber.isEmpty()) {
                PreferenceStore preferences = PreferenceStore.getInstance(getContext());
                BillRepository repository = BillRepository.getInstance(getContext());
                if (type == TYPE_PURCHASE_BILL) {
                    String invoiceNumber = AppUtils.getDefaultCode();
                    if (!repository.canCreateInvoice(type)) {
                        invoiceNumber = preferences.getString(getString(R.string.settings_purchase_b2b), invoiceNumber);
                    }

                    invoiceNumber = AppUtils.incrementInvoiceNumber(invoiceNumber);

                    setBillNumber(invoiceNumber);
                } else if (type == TYPE_SELL_BILL) {
                    String invoiceNumber = AppUtils.getDefaultCode();
                    if (!repository.canCreateInvoice(type)) {
                        invoiceNumber = preferences.getString(getString(R.string.settings_sell_invoice), invoiceNumber);
                    }

                    invoiceNumber = AppUtils.incrementInvoiceNumber(invoiceNumber);

                    setBillNumber(invoiceNumber);
                } else if (type == TYPE_ESTIMATE) {
                    String invoiceNumber = AppUtils.getDefaultCode();
                    if (!repository.canCreateInvoice(type)) {
                        invoiceNumber = preferences.getString(getString(R.string.settings_estimate_invoice), invoiceNumber);
                    }

                    invoiceNumber = AppUtils.incrementInvoiceNumber(invoiceNumber);

                    setBillNumber(invoiceNumber);
                }
            } else billNumberView.setText(billNumber);
            // An empty date means today; a date already held is parsed and shown again.
            if (dateText.isEmpty()) {
                setDate(Calendar.getInstance());
            } else {
                Date date = AppUtils.parseDate(dateText);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                setDate(calendar);
            }
            // The category comes from the stored index for new forms.
            refreshCategory();
        }
    }

    /**
     * A missing or JSON-null "items" entry shows the add-items prompt. Counts above 1 use the
     * plural string and 0 or 1 the singular; 3 items gives the plural string with "3". If "items"
     * is not an array, the exception leaves the previous text.
     */
    private void updateItemsCount() {
        if (additionalFields == null || additionalFields.isNull("items")) {
            itemsCountView.setText(getString(R.string.add_items));
        } else {
            try {
                int size = additionalFields.getJSONArray("items").length();
                if (size > 1)
                    itemsCountView.setText(getString(R.string.total_items, String.valueOf(size)));
                else
                    itemsCountView.setText(getString(R.string.total_item, String.valueOf(size)));

            } catch (JSONException x) {
                if (AppUtils.debugMode) x.printStackTrace();
            }
        }
    }

    /**
     * Copies the customer's getters into the detail views, showing each non-null value and hiding
     * each null one. The input shows the phone when present and otherwise the name, and setText is
     * skipped when the text already matches.
     */
    private void showRecipient(Customer customer) {
        recipientEdited = false;
        String phone = customer.getTelephone();
        String name = customer.getName();
        String email = customer.getAddress2();
        String gst = customer.getAddress1();
        String pan = customer.getFullAddress();
        String taxId = customer.getTin();
        String birthday = customer.getEmail();
        String alias = customer.getStateCode();

        if (phone != null) {
            if (!phone.equals(nameInput.getText().toString()))
                nameInput.setText(phone);
            nameTagView.setText(phone);
            nameTagView.setVisibility(View.VISIBLE);
        } else {
            nameTagView.setVisibility(View.GONE);
            if (name != null && !name.equals(nameInput.getText().toString()))
                nameInput.setText(name);
        }
        if (name != null) {
            secondaryNameView.setText(name);
            secondaryNameView.setVisibility(View.VISIBLE);
        } else secondaryNameView.setVisibility(View.GONE);

        if (email != null) {
            emailView.setText(email);
            emailView.setVisibility(View.VISIBLE);
        } else emailView.setVisibility(View.GONE);

        if (gst != null) {
            gstView.setText(gst);
            gstView.setVisibility(View.VISIBLE);
        } else gstView.setVisibility(View.GONE);

        if (pan != null) {
            panView.setText(pan);
            panView.setVisibility(View.VISIBLE);
        } else panView.setVisibility(View.GONE);

        if (taxId != null) {
            taxIdView.setText(taxId);
            taxIdView.setVisibility(View.VISIBLE);
        } else taxIdView.setVisibility(View.GONE);

        if (birthday != null) {
            // The birthday line uses a different format string when AppUtils reports the India
            // region.
            if (AppUtils.isIndiaRegion(getContext()))
                birthdayView.setText(getString(R.string.birthday_gstin, birthday));
            else
                birthdayView.setText(getString(R.string.birthday_tax_id, birthday));
            birthdayView.setVisibility(View.VISIBLE);
        } else birthdayView.setVisibility(View.GONE);

        if (alias != null) {
            aliasView.setText(getString(R.string.state_code, alias));
            aliasView.setVisibility(View.VISIBLE);
        } else aliasView.setVisibility(View.GONE);

        // A recipient whose token is not the anonymous string disables the checkbox, so it cannot
        // be unchecked; clearRecipient enables it again.
        if (!getString(R.string.anonymous).equals(customer.getToken()))
            recipientCheckBox.setEnabled(false);

        // From here on, the next edit in the input clears this recipient through the text watcher.
        recipientEdited = true;
    }

    /**
     * Shows each non-null address field and hides each null one; with no address, all six views
     * are hidden.
     */
    private void showShipping() {
        if (shippingDetails != null) {
            String name = shippingDetails.getName();
            String line1 = shippingDetails.getAddr1();
            String line2 = shippingDetails.getAddr2();
            String city = shippingDetails.getFullAddress();
            String state = shippingDetails.getPhone();
            String pin = shippingDetails.getEmail();

            if (name != null) {
                shippingNameView.setText(name);
                shippingNameView.setVisibility(View.VISIBLE);
            } else shippingNameView.setVisibility(View.GONE);

            if (line1 != null) {
                shippingLine1View.setText(line1);
                shippingLine1View.setVisibility(View.VISIBLE);
            } else shippingLine1View.setVisibility(View.GONE);

            if (line2 != null) {
                shippingLine2View.setText(line2);
                shippingLine2View.setVisibility(View.VISIBLE);
            } else shippingLine2View.setVisibility(View.GONE);

            if (city != null) {
                shippingCityView.setText(city);
                shippingCityView.setVisibility(View.VISIBLE);
            } else shippingCityView.setVisibility(View.GONE);

            if (state != null) {
                shippingStateView.setText(state);
                shippingStateView.setVisibility(View.VISIBLE);
            } else shippingStateView.setVisibility(View.GONE);

            if (pin != null) {
                shippingPinView.setText(pin);
                shippingPinView.setVisibility(View.VISIBLE);
            } else shippingPinView.setVisibility(View.GONE);
        } else {
            shippingNameView.setVisibility(View.GONE);
            shippingLine1View.setVisibility(View.GONE);
            shippingLine2View.setVisibility(View.GONE);
            shippingCityView.setVisibility(View.GONE);
            shippingStateView.setVisibility(View.GONE);
            shippingPinView.setVisibility(View.GONE);
        }
    }

    private void showBillNumberEditDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Edit Number");
        final EditText input = new EditText(getContext());
        // Letters are typed in capitals, and the current number is the starting text.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setText(billNumber);
        // The number is capped at 16 characters. Confirming goes through setBillNumber, which
        // re-evaluates the reuse warning. An empty entry is accepted.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Any text, including an empty one, is stored through setBillNumber, so the reuse
                // warning is checked again.
                String str = input.getText().toString();
                setBillNumber(str);
                hideKeyboard(input);
                dialog.dismiss();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                hideKeyboard(input);
                dialog.cancel();
            }
        });

        alert.show();
    }


    /**
     * The picker opens on today's date, not on the date already chosen. When AppUtils' device
     * check returns true, the dialog is wrapped in the Holo light dialog theme.
     */
    private void showDatePicker() {
        Calendar calNow = Calendar.getInstance();
        int year = calNow.get(Calendar.YEAR);
        int month = calNow.get(Calendar.MONTH);
        int day = calNow.get(Calendar.DAY_OF_MONTH);

        Context themeWrapper = (AppUtils.isSamsungLollipop()) ? new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog) : getContext();
        DatePickerDialog defaultDatePicker = new DatePickerDialog(themeWrapper, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int i, int i1, int i2) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, i);
                    calendar.set(Calendar.MONTH, i1);
                    calendar.set(Calendar.DAY_OF_MONTH, i2);
                    setDate(calendar);
                } catch (Exception x) {
                    if (AppUtils.debugMode)
                        x.printStackTrace();
                }
            }
        }, year, month, day);
        // Cancelling leaves the current date unchanged.
        defaultDatePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        defaultDatePicker.setTitle(getString(R.string.select_date));
        defaultDatePicker.show();
    }

    /**
     * User categories come first and the resource array after; this order defines what the stored
     * index in refreshCategory points to.
     */
    private void loadCategories() {
        categories.clear();
        BillCategoryStore categoryStore = BillCategoryStore.getInstance(getContext());
        ArrayList categoryList = categoryStore.getAllCategories();
        for (Object entry : categoryList) {
            BillCategory category = (BillCategory) entry;
            String catName = category.getCategoryName();
            categories.add(catName);
        }
        String[] systemList = getResources().getStringArray(R.array.bill_categories);
        categories.addAll(Arrays.asList(systemList));
    }

    /**
     * Gathers the form into an Offer for the caller. With no recipient, the input text is
     * resolved, or an anonymous placeholder is used when it is empty. Additional fields and
     * shipping are serialised to JSON strings or null, and the recipient checkbox state is passed
     * last.
     */
    public Offer buildHeader() {
        if (recipient == null) {
            String currentText = nameInput.getText().toString();
            Customer customer;
            if (!currentText.isEmpty()) {
                String e164 = PhoneUtils.toE164(currentText, getContext());
                customer = resolveRecipient(null, e164, (e164 == null) ? currentText : null);
            } else
                customer = resolveRecipient(null, null, null);

            // Stored so that later calls reuse the same recipient instead of resolving the text
            // again.
            recipient = customer;
        }

        // An existing Offer is updated in place, so the caller's reference stays the same object.
        if (header != null) {
            header.update(category, dateText, billNumber, recipient, (additionalFields != null) ? additionalFields.toString() : null, (shippingDetails != null) ? shippingDetails.toJson() : null, recipientCheckBox.isChecked());
        } else {
            header = new Offer(category, dateText, billNumber, recipient, (additionalFields != null) ? additionalFields.toString() : null, (shippingDetails != null) ? shippingDetails.toJson() : null, recipientCheckBox.isChecked());
        }
        return header;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies without data are ignored, so a screen closed with no result changes nothing.
        if (requestCode == 1 && data != null) {
            Bundle bundle = data.getExtras();
            // A created contact is fetched from the store by its returned token; if it cannot be
            // found, the form is left unchanged.
            if (bundle.getInt(RESULT_CODE) == RESULT_RECIPIENT_CREATED) {
                String createdToken = bundle.getString(ARG_TOKEN);
                Customer created = customerRepo.findByToken(createdToken);
                if (created == null) return;
                customerToken = createdToken;
                recipient = created;
            } else if (bundle.getInt(RESULT_CODE) == RESULT_RECIPIENT_REMOVED) {
                // Returns at once so that showRecipient is not called with the null recipient.
                clearRecipient();
                return;
            } else if (bundle.getInt(RESULT_CODE) == RESULT_RECIPIENT_EDITED) {
                // The edited customer arrives as a parcel and is used directly, without a store
                // lookup.
                Customer edited = bundle.getParcelable(ARG_RECIPIENT);
                if (edited == null) return;
                recipient = edited;
            } else return;

            showRecipient(recipient);
        } else if (requestCode == 2 && data != null) {
            Bundle bundle = data.getExtras();
            // Only the shipping-created code replaces the address; other replies keep the current
            // one.
            if (bundle != null && bundle.getInt(RESULT_CODE) == RESULT_SHIPPING_CREATED) {
                shippingDetails = bundle.getParcelable(ARG_SHIPPING_DATA);
                showShipping();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the category dialog; re-reads the stored index into the category field and view.
     */
    @Override
    public void onChanged() {
        refreshCategory();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Request code 1 replaces the additional fields with the result; any other code clears them;
     * the items count is refreshed either way.
     */
    @Override
    public void onResult(int requestCode, JSONObject result) {
        if (requestCode == 1) {
            additionalFields = result;
        } else {
            additionalFields = null;
        }
        updateItemsCount();
    }
}
