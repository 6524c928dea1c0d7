/*
 * Edits a shipping address and returns it to the calling activity. Fields are prefilled from a
 * "shipping" BillingAddress in the intent extras or, when there is none, from a "recipient"
 * Customer. Save turns empty fields into null, then updates the existing BillingAddress or creates
 * a new one, and returns it under "shipping" with a "result" extra of 1. Cancel returns a "result"
 * of 2 and no address. Both buttons set RESULT_OK, so callers tell them apart by the "result"
 * extra.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorverex.billsapp.R;

import app.model.BillingAddress;
import app.model.Customer;

import base.BaseActivity;

public class ShippingDetailActivity extends BaseActivity {

    /**
     * Either the address passed in or the one built on save; it is what goes back under
     * "shipping".
     */
    private BillingAddress shipping;
    /**
     * Used only to prefill the fields when no shipping address was passed; it is never written
     * back.
     */
    private Customer recipient;

    Button saveButton, cancelButton;

    EditText nameField, addressField, address2Field, cityField, stateField,
            pinField, phoneField, emailField;

    /**
     * Shipping data wins over recipient data. A null value leaves its field untouched, so only the
     * parts that are present get shown.
     */
    private void populateFields() {

        String name, address, address2, city, state, pin, phone, email;

        if (shipping != null) {

            name = shipping.getName();
            address = shipping.getAddr1();
            address2 = shipping.getAddr2();
            city = shipping.getCity();
            state = shipping.getState();
            pin = shipping.getPin();
            phone = shipping.getPhone();
            email = shipping.getEmail();

            if (name != null) nameField.setText(name);
            if (address != null) addressField.setText(address);
            if (address2 != null) address2Field.setText(address2);
            if (city != null) cityField.setText(city);
            if (state != null) stateField.setText(state);
            if (pin != null) pinField.setText(pin);
            if (phone != null) phoneField.setText(phone);
            if (email != null) emailField.setText(email);

        } else {

            // With both extras absent, nothing is filled.
            if (recipient == null) return;

            name = recipient.getName();
            address = recipient.getAddress1();
            address2 = recipient.getAddress2();
            city = recipient.getCity();
            state = recipient.getState();
            pin = recipient.getPin();
            phone = recipient.getTelephone();
            email = recipient.getEmail();

            if (name != null) nameField.setText(name);
            if (address != null) addressField.setText(address);
            if (address2 != null) address2Field.setText(address2);
            if (city != null) cityField.setText(city);
            if (state != null) stateField.setText(state);
            if (pin != null) pinField.setText(pin);
            if (phone != null) phoneField.setText(phone);
            if (email != null) emailField.setText(email);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shipping_details);

        setTitle(R.string.title_shipping_details);

        // Views are bound by the ids shown: address2Field uses shipping_city, cityField
        // shipping_state, stateField shipping_postal_code, pinField shipping_country and
        // emailField shipping_notes. Any layout change must keep this pairing.
        nameField = (EditText) findViewById(R.id.shipping_name);
        addressField = (EditText) findViewById(R.id.shipping_address);
        address2Field = (EditText) findViewById(R.id.shipping_city);
        cityField = (EditText) findViewById(R.id.shipping_state);
        stateField = (EditText) findViewById(R.id.shipping_postal_code);
        pinField = (EditText) findViewById(R.id.shipping_country);
        phoneField = (EditText) findViewById(R.id.shipping_phone);
        emailField = (EditText) findViewById(R.id.shipping_notes);

        // Missing extras or keys leave shipping and recipient null, and populateFields and the
        // save handler both accept that.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.shipping = extras.getParcelable("shipping");
            this.recipient = extras.getParcelable("recipient");
        }

        cancelButton = (Button) findViewById(R.id.btn_shipping_cancel);
        saveButton = (Button) findViewById(R.id.btn_shipping_save);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent resultIntent = new Intent();

                // The result code stays RESULT_OK on cancel; this value of 2 is what tells the
                // caller the cancel button was used.
                resultIntent.putExtra("result", 2);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String name = nameField.getText().toString();
                String address = addressField.getText().toString();
                String address2 = address2Field.getText().toString();
                String city = cityField.getText().toString();
                String state = stateField.getText().toString();
                String pin = pinField.getText().toString();
                String phone = phoneField.getText().toString();
                String email = emailField.getText().toString();

                // Empty text becomes null, so a cleared field erases that part of the address
                // instead of storing "". Saving with every field empty still returns an address
                // whose parts are all null.
                if (name.isEmpty()) name = null;
                if (address.isEmpty()) address = null;
                if (address2.isEmpty()) address2 = null;
                if (city.isEmpty()) city = null;
                if (state.isEmpty()) state = null;
                if (pin.isEmpty()) pin = null;
                if (phone.isEmpty()) phone = null;
                if (email.isEmpty()) email = null;

                // An address that was passed in is updated in place; otherwise a new one is built
                // from the same eight values in constructor order.
                if (shipping == null) {

                    shipping = new BillingAddress(name, address, address2, city,
                            state, pin, phone, email);

                } else {
                    shipping.setName(name);
                    shipping.setAddr1(address);
                    shipping.setAddr2(address2);
                    shipping.setCity(city);
                    shipping.setState(state);
                    shipping.setPin(pin);
                    shipping.setPhone(phone);
                    shipping.setEmail(email);
                }

                Intent resultIntent = new Intent();

                resultIntent.putExtra("result", 1);
                resultIntent.putExtra("shipping", shipping);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // Runs last, after the views are bound and the extras are read, because it needs both.
        populateFields();
    }
}
