/*
 * Runs a form for creating, editing or picking a customer contact. onCreate reads the intent
 * extras (dont_save, customertoken, telephone, name, recipient), binds the views and obtains the
 * CustomerStore before loadCustomer prefills the form, so that order must hold. The name field
 * suggests entries from the application's contact list, and picking one clears the form and
 * reloads it. OK builds a Customer from the fields: when saving, it is stored, a customer sync is
 * queued if a network is up, and result 1 is returned with the token; otherwise result 3 returns
 * the Customer itself. The options menu opens bill screens for the same token or deletes the
 * customer, returning result 2.
 */
package com.lorverex.billsapp.activities;

import app.util.PhoneUtils;
import app.util.AppUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.application.Lorverex;
import com.lorverex.billsapp.services.SyncDataService;
import com.lorverex.billsapp.views.EditTextChips;

import app.adapters.PartySuggestionAdapter;
import app.model.ContactKey;
import app.model.Customer;
import app.storage.CustomerStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import base.BaseActivity;

public class CreateContactActivity extends BaseActivity {
    private TextView telephoneText, address1Text,address2Text,cityText,stateText,pinText,emailText,tinText;
    private EditTextChips labelsChips;
    private AutoCompleteTextView nameText;
    /**
     * These start from the intent extras and are replaced when a suggestion is picked;
     * customerToken is also what the menu actions and the delete step act on.
     */
    private String contactTelephone, contactName, customerToken;
    private CustomerStore customerStore;
    private Customer customer;
    /**
     * Loaded from a string resource in onCreate before nameFilter is installed; the filter reads
     * it each time input arrives.
     */
    private String nonReadableChars;
    /**
     * When true, OK hands the Customer back to the caller instead of storing it, a name is not
     * required, the button reads "OK" and no options menu is shown.
     */
    private boolean dontSave;
    private Button okButton;
    private Spinner stateCodeSpinner;
    private LinearLayout gstLayout;
    /**
     * Position 0 of this array counts as no state selected: saving stores a null code for it, and
     * loading never selects it.
     */
    private String [] stateArray;
    Lorverex app;

    // Drops input made of characters that are not allowed in a contact name.
    private InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            // Each inserted character that occurs in nonReadableChars is dropped, whether typed or
            // pasted. Returning null keeps the input unchanged.
            return AppUtils.dropBlockedChars(source, start, end, nonReadableChars);
        }
    };
    /**
     * Asks for READ_CONTACTS only when it is not yet granted, first through a rationale dialog
     * when the system reports one should be shown. Declining the dialog only dismisses it. Request
     * code 1 is the code onRequestPermissionsResult handles.
     */
    private void requestContactsPermission() {
        String [] permissions = {Manifest.permission.READ_CONTACTS};
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.permission_contact_rationale_title))
                        .setMessage(getString(R.string.permission_contact_rationale))
                        .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                try {
                                    // An IllegalArgumentException from the request is swallowed
                                    // and printed only in debug mode.
                                    ActivityCompat.requestPermissions(CreateContactActivity.this, permissions,1);
                                } catch (IllegalArgumentException iae) {
                                    if(AppUtils.debugMode) iae.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
            } else {
                try {
                    ActivityCompat.requestPermissions(this, permissions,1);
                } catch (IllegalArgumentException iae) {
                    if(AppUtils.debugMode) iae.printStackTrace();
                }
            }
        }
    }
    /**
     * Looks the number up in the device contacts; for each matching contact that has phone
     * numbers, reads that contact's phone rows and returns the first number PhoneUtils.toE164
     * accepts, paired with the contact's display name. Returns null when there is no match, the
     * cursor is null, or any exception is thrown.
     */
    private ContactKey lookupContact(String destination) {

        ContentResolver contentResolver = getContentResolver();

        try {
            Cursor phones = contentResolver.query(
                    Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(destination)), null, null, null, null);

            if (phones != null) {
                while (phones.moveToNext()) {
                    String contact_id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = phones.getString(phones.getColumnIndex(
                            ContactsContract.PhoneLookup.DISPLAY_NAME));
                    String hasNumber = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // A null or non-numeric HAS_PHONE_NUMBER makes parseInt throw, which lands in
                    // the catch and makes the whole lookup return null.
                    if (Integer.parseInt(hasNumber) > 0) {
                        Cursor pCur = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contact_id},
                                null);
                        if(pCur != null) {
                            while (pCur.moveToNext()) {
                                String phoneNo = pCur.getString(pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // A number toE164 rejects becomes null and the next phone row is
                                // tried.
                                phoneNo = PhoneUtils.toE164(phoneNo, CreateContactActivity.this);
                                if (phoneNo != null) {
                                    // Both cursors are closed before the early return, since the
                                    // outer loop's close is skipped on this path.
                                    pCur.close();
                                    phones.close();
                                    return new ContactKey(null, name, phoneNo,1);
                                }
                                if (pCur.isLast())
                                    break;
                            }
                            pCur.close();
                        }
                    }
                    if (phones.isLast())
                        break;
                }

                phones.close();
            }
        } catch (Exception e) {
            if(AppUtils.debugMode) e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when an active network is reported and connected, whatever its type.
     */
    private boolean isNetworkConnected() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = connMgr.getActiveNetworkInfo();
        if (wifi != null && wifi.isConnected()) {
            return true;
        } else
            return false;
    }
    /**
     * Guarded against null; hides the soft keyboard using the view's window token.
     */
    private void hideKeyboard(View v) {
        if(v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    /**
     * Resolves the customer in this order: a store match by telephone, then by name, each only
     * while customer is still null. A token that is neither the unsaved nor the self placeholder
     * then overrides both, even replacing a passed-in customer. On a match its token is adopted
     * and each non-null field fills its view; with no match the form is prefilled from the extras.
     * The GST layout and tax-id hint are set in either case.
     */
    private void loadCustomer() {

        if(dontSave) {
            // The only place the button label is changed; in dontSave mode it reads "OK".
            okButton.setText("OK");
        }
        if( customer == null && contactTelephone!= null) {
            customer = customerStore.findByTelephone(contactTelephone);
        }
        if( customer == null && contactName != null) {
            customer = customerStore.findByName(contactName);
        }
        // findByToken may return null, which discards any customer found above. Example: a token
        // that is not in the store turns a telephone match back into null, so the else branch
        // runs.
        if( customerToken != null && !customerToken.equals(getString(R.string.unsaved_customer)) && !customerToken.equals(getString(R.string.self))) {
            customer = customerStore.findByToken(customerToken);
        }
        if (customer != null) {
            customerToken = customer.getToken();
            if (customer.getName() != null) {
                nameText.setText(customer.getName());
                nameText.dismissDropDown();
                nameText.setSelection(nameText.getText().length());
                setTitle(customer.getName());
            }
            if (customer.getTelephone() != null) {
                telephoneText.setText(customer.getTelephone());
            }
            if (customer.getAddress1() != null) {
                address1Text.setText(customer.getAddress1());
            }
            if (customer.getAddress2() != null) {
                address2Text.setText(customer.getAddress2());
            }
            if (customer.getCity() != null) {
                cityText.setText(customer.getCity());
            }
            if (customer.getState() != null) {
                stateText.setText(customer.getState());
            }
            if (customer.getPin() != null) {
                pinText.setText(customer.getPin());
            }
            if (customer.getEmail() != null) {
                emailText.setText(customer.getEmail());
            }
            if (customer.getLabels() != null) {
                labelsChips.setText(customer.getLabels());
            }
            if (customer.getTin() != null) {
                tinText.setText(customer.getTin());
            }
            if (customer.getStateCode() != null) {
                String pos = customer.getStateCode();
                String[] stateCodes = stateArray;
                int index = Arrays.asList(stateCodes).indexOf(pos);
                // indexOf gives -1 for an unknown code; with index > 0 neither that nor position 0
                // changes the spinner.
                if (index > 0) stateCodeSpinner.setSelection(index);
            }
        } else {

            if(contactTelephone!= null) {
                telephoneText.setText(contactTelephone);
                ContactKey tmp;
                // A null lookup leaves the name field empty; a match fills the name and the title.
                if ((tmp = lookupContact(contactTelephone)) != null) {
                    nameText.setText(tmp.getName());
                    nameText.dismissDropDown();
                    nameText.setSelection(nameText.getText().length());
                    setTitle(tmp.getName());
                }
            }
            // Applied after the device lookup, so a name extra overrides the device contact's
            // name.
            if(contactName != null) {
                nameText.setText(contactName);
                nameText.dismissDropDown();
                nameText.setSelection(nameText.getText().length());

                setTitle(contactName);
            }
        }
        gstLayout.setVisibility(AppUtils.isIndiaRegion(this) ? View.VISIBLE:View.GONE);
        tinText.setHint(AppUtils.getTaxIdLabel(this));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_contact);
        // The soft keyboard stays hidden when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            dontSave = extras.getBoolean("dont_save",false);
            customerToken = extras.getString("customertoken",null);
            contactTelephone = extras.getString("telephone",null);
            contactName = extras.getString("name",null);
            // A passed-in recipient stops the telephone and name searches in loadCustomer, but a
            // real token extra still replaces it.
            customer = (Customer) extras.getSerializable("recipient");
        }
        stateArray = getResources().getStringArray(R.array.states_array);
        app = (Lorverex) getApplication();
        // The application's contact list feeds the suggestion adapter; with threshold 1
        // suggestions appear after the first typed character.
        ArrayList<ContactKey> contacks = app.getContacts();
        nonReadableChars= getString(R.string.contact_non_readable_characters);
        nameText = (AutoCompleteTextView) findViewById(R.id.name);
        nameText.setFilters(new InputFilter[]{nameFilter});
        nameText.setThreshold(1);
        PartySuggestionAdapter adapter = new
                PartySuggestionAdapter(this,R.layout.list_item_dropdown_item_1line,contacks);
        nameText.setAdapter(adapter);
        nameText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View arg1, int pos, long id) {
                // Items come from the PartySuggestionAdapter built on the ContactKey list, so the
                // cast matches its contents.
                ContactKey contact = (ContactKey) parent.getItemAtPosition(pos);
                String name = contact.getName();
                // The picked suggestion's telephone is kept. Any previously loaded customer is
                // cleared so loadCustomer searches by the picked telephone and name.
                contactTelephone = contact.getTelephone();
                contactName = name;
                if (customer != null) {
                    // The previous customer's details are cleared, so none of them is saved on
                    // the picked one.
                    for (TextView field : new TextView[]{address1Text, address2Text, cityText, stateText, pinText, emailText, labelsChips, tinText}) {
                        field.setText("");
                    }
                    // Position 0 is the no-state entry, so the spinner goes back to an empty
                    // choice.
                    stateCodeSpinner.setSelection(0);
                }
                customer = null;
                // Clearing the token lets loadCustomer and OK pick a token for the new contact
                // instead of reusing the old one.
                customerToken = null;
                nameText.setText(name);
                telephoneText.setText(contactTelephone);
                loadCustomer();
                hideKeyboard(nameText);
            }
        });
        telephoneText = (TextView) findViewById(R.id.telephone);
        address1Text = (TextView) findViewById(R.id.address1);
        address2Text = (TextView) findViewById(R.id.address2);
        cityText = (TextView) findViewById(R.id.city);
        stateText = (TextView) findViewById(R.id.state);
        pinText = (TextView) findViewById(R.id.pin);
        emailText = (TextView) findViewById(R.id.email);
        labelsChips = (EditTextChips) findViewById(R.id.labels);
        tinText = (TextView) findViewById(R.id.ein);
        stateCodeSpinner =  (Spinner) findViewById(R.id.statecode);
        gstLayout = (LinearLayout) findViewById(R.id.gsts);
        Button btn_cancel = (Button) findViewById(R.id.button_cancel);
        okButton = (Button) findViewById(R.id.button_ok);
        // Must be set before loadCustomer runs at the end of onCreate, which calls into the store.
        customerStore = CustomerStore.getInstance(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = nameText.getText().toString();
                String telephone= telephoneText.getText().toString();
                String address1 = address1Text.getText().toString();
                String address2 = address2Text.getText().toString();
                String city = cityText.getText().toString();
                String state = stateText.getText().toString();
                String pin = pinText.getText().toString();
                String email = emailText.getText().toString();
                String labels = labelsChips.getText().toString();
                String tin = tinText.getText().toString();
                int pos = stateCodeSpinner.getSelectedItemPosition();
                String stateuid = null;
                // Position 0 leaves the state code null; any other position stores the array entry
                // at that index.
                if(pos>0) stateuid = stateArray[pos];

                // Blank fields become null so the checks below and the stored Customer treat them
                // as absent.
                name = name.isEmpty()? null:name;
                telephone = telephone.isEmpty()? null :telephone;
                address1 = address1.isEmpty()? null :address1;
                address2 = address2.isEmpty()? null :address2;
                city = city.isEmpty()? null :city;
                state = state.isEmpty()? null :state;
                pin = pin.isEmpty()? null :pin;
                email = email.isEmpty()? null :email;
                labels = labels.isEmpty()? null :labels;
                tin = tin.isEmpty()? null :tin;

                // A name is required only when the customer will be saved; the error keeps the
                // activity open.
                if(!dontSave && name == null) {
                    nameText.setError(getString(R.string.message_insufficient_input));
                    return;
                }

                if(telephone != null ) {
                    // A non-empty telephone is stored in E.164 form; a number toE164 rejects shows
                    // an error and stops the save.
                    telephone = PhoneUtils.toE164(telephone, CreateContactActivity.this);
                    if (telephone == null) {
                        telephoneText.setError(getString(R.string.contact_invalid_phone));
                        return;
                    }
                }
                // An existing token is kept. With no token but a name or telephone: a telephone
                // equal to the device's own number gets the self token, dontSave gets the unsaved
                // placeholder, and a save gets a new random Base32 token. With neither, the
                // unsaved placeholder is used. Example: saving a new name with no telephone yields
                // a random token.
                if(customerToken == null && (name != null || telephone != null)) {
                    customerToken = (telephone != null && telephone.equals(AppUtils.getPhoneNumber(CreateContactActivity.this)))? getString(R.string.self):
                            (dontSave ?  (customerToken == null?getString(R.string.unsaved_customer):customerToken) :
                                    (customerToken!= null?customerToken:AppUtils.generateRandomBase32()));
                }
                else if(customerToken == null)
                    customerToken = getString(R.string.unsaved_customer);
                customer = new Customer(customerToken, telephone, name, address1, address2, city, state, pin, email,
                        labels, tin, stateuid,0);
                // Data whose JSON passes 1024 characters only raises a warning toast; the save
                // below still goes ahead.
                if (customer.toJson().length() > 1024) {
                    Toast.makeText(CreateContactActivity.this, getString(R.string.customer_data_limit), Toast.LENGTH_LONG).show();
                }
                if(!dontSave) {
                    customerStore.saveCustomer(customer);

                    Toast.makeText(CreateContactActivity.this,getString(R.string.message_saved),
                            Toast.LENGTH_SHORT).show();
                    // Result 1 tells the caller the customer was stored and under which token.
                    Intent data = new Intent();
                    data.putExtra("result",1);
                    data.putExtra("customertoken",customerToken);
                    setResult(Activity.RESULT_OK, data);
                    // The sync is queued only while a network is connected.
                    if(isNetworkConnected()) {
                        Intent mIntent = new Intent(CreateContactActivity.this,
                                SyncDataService.class);
                        mIntent.setAction("com.lorverex.billsapp.services.action.SYNC_CUSTOMERS");
                        SyncDataService.enqueue(CreateContactActivity.this,
                                mIntent);
                    }
                    // Runs after saveCustomer, so the reload reads a store that includes this
                    // customer.
                    app.loadContacts();
                }
                else {

                    // Result 3 carries the Customer object itself and no token extra, since
                    // nothing was stored.
                    Intent data = new Intent();
                    data.putExtra("result",3);
                    data.putExtra("recipient", (Serializable) customer);
                    setResult(Activity.RESULT_OK, data);
                }
                finish();
            }
        });
        loadCustomer();
        requestContactsPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false in dontSave mode shows no menu. The call item is hidden when no
        // telephone extra came in, even if the stored customer has one.
        if(!dontSave) {
            getMenuInflater().inflate(R.menu.menu_contact, menu);
            if (contactTelephone == null) menu.findItem(R.id.menu_item_add_call).setVisible(false);
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three create items open GenerateBillActivity with types 1, 2 and 3 for the current
        // token; an unsaved form passes a null or placeholder token.
        int itemId = item.getItemId();
        Intent intent = null;

        if (itemId == R.id.menu_item_new_bill) {
            intent = new Intent(this, GenerateBillActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type",1);
            intent.putExtra("customertoken",customerToken);
            startActivity(intent);
        } else if (itemId == R.id.menu_item_new_tods) {
            intent = new Intent(this, GenerateBillActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type",2);
            intent.putExtra("customertoken",customerToken);
            startActivity(intent);
        } else if (itemId == R.id.menu_item_new_purchase_order) {
            intent = new Intent(this, GenerateBillActivity.class);
            intent.putExtra("type",3);
            intent.putExtra("customertoken",customerToken);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (itemId == R.id.menu_item_delete) {
            // Deletion needs confirmation; "no" only closes the dialog.
            new AlertDialog.Builder(this).setTitle(getString(R.string.delete_title)).setMessage(R.string.delete_contact_detail).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The token is marked with sync state 2, a customer sync is queued if online,
                    // contacts reload, and result 2 is returned before the activity closes.
                    customerStore.markSynced(customerToken,2);
                    if(isNetworkConnected()) {
                        Intent mIntent = new Intent(CreateContactActivity.this,
                                SyncDataService.class);
                        mIntent.setAction("com.lorverex.billsapp.services.action.SYNC_CUSTOMERS");
                        SyncDataService.enqueue(CreateContactActivity.this,
                                mIntent);
                    }
                    Intent data = new Intent();
                    data.putExtra("result",2);
                    setResult(Activity.RESULT_OK, data);
                    app.loadContacts();
                    finish();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
        else if (itemId == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
    /**
     * Handles request code 1 from requestContactsPermission: on a grant the contact list is
     * reloaded, while a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 1:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    app.loadContacts();
                }
                return;
            }
        }
    }
}
