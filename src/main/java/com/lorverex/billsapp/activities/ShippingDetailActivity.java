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

/**
 * Both buttons return RESULT_OK. The caller tells them apart by the "result" extra: 1 with
 * "shipping" on save, 2 on cancel.
 */
public class ShippingDetailActivity extends BaseActivity {

    private BillingAddress shipping;
    private Customer recipient;

    Button saveButton, cancelButton;

    EditText nameField, addressField, cityField, stateField, postalCodeField,
            countryField, phoneField, notesField;

    /**
     * Existing shipping data wins. The recipient only pre-fills when there is none. Null fields
     * leave their box empty.
     */
    private void populateFields() {

        String name, address, city, state, postalCode, country, phone, notes;

        if (shipping != null) {

            name = shipping.getName();
            address = shipping.getAddr1();
            city = shipping.getAddr2();
            state = shipping.getCity();
            postalCode = shipping.getState();
            country = shipping.getPin();
            phone = shipping.getPhone();
            notes = shipping.getEmail();

            if (name != null) nameField.setText(name);
            if (address != null) addressField.setText(address);
            if (city != null) cityField.setText(city);
            if (state != null) stateField.setText(state);
            if (postalCode != null) postalCodeField.setText(postalCode);
            if (country != null) countryField.setText(country);
            if (phone != null) phoneField.setText(phone);
            if (notes != null) notesField.setText(notes);

        } else {

            // With neither extra present, every field stays blank.
            if (recipient == null) return;

            name = recipient.getName();
            address = recipient.getAddress1();
            city = recipient.getAddress2();
            state = recipient.getCity();
            postalCode = recipient.getState();
            country = recipient.getPin();
            phone = recipient.getTelephone();
            notes = recipient.getEmail();

            if (name != null) nameField.setText(name);
            if (address != null) addressField.setText(address);
            if (city != null) cityField.setText(city);
            if (state != null) stateField.setText(state);
            if (postalCode != null) postalCodeField.setText(postalCode);
            if (country != null) countryField.setText(country);
            if (phone != null) phoneField.setText(phone);
            if (notes != null) notesField.setText(notes);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shipping_details);

        setTitle(R.string.title_shipping_details);

        nameField = (EditText) findViewById(R.id.shipping_name);
        addressField = (EditText) findViewById(R.id.shipping_address);
        cityField = (EditText) findViewById(R.id.shipping_city);
        stateField = (EditText) findViewById(R.id.shipping_state);
        postalCodeField = (EditText) findViewById(R.id.shipping_postal_code);
        countryField = (EditText) findViewById(R.id.shipping_country);
        phoneField = (EditText) findViewById(R.id.shipping_phone);
        notesField = (EditText) findViewById(R.id.shipping_notes);

        // The extras may be missing entirely. Then both fields stay null and the form opens empty.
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
                String city = cityField.getText().toString();
                String state = stateField.getText().toString();
                String postalCode = postalCodeField.getText().toString();
                String country = countryField.getText().toString();
                String phone = phoneField.getText().toString();
                String notes = notesField.getText().toString();

                // A blank box is stored as null rather than "", so clearing a field removes that
                // value.
                if (name.isEmpty()) name = null;
                if (address.isEmpty()) address = null;
                if (city.isEmpty()) city = null;
                if (state.isEmpty()) state = null;
                if (postalCode.isEmpty()) postalCode = null;
                if (country.isEmpty()) country = null;
                if (phone.isEmpty()) phone = null;
                if (notes.isEmpty()) notes = null;

                // Without prior shipping data, a new address is built even when every field is
                // blank. The recipient is never changed.
                if (shipping == null) {

                    shipping = new BillingAddress(name, address, city, state,
                            postalCode, country, phone, notes);

                } else {
                    shipping.setName(name);
                    shipping.setAddr1(address);
                    shipping.setAddr2(city);
                    shipping.setCity(state);
                    shipping.setState(postalCode);
                    shipping.setPin(country);
                    shipping.setPhone(phone);
                    shipping.setEmail(notes);
                }

                Intent resultIntent = new Intent();

                resultIntent.putExtra("result", 1);
                resultIntent.putExtra("shipping", shipping);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // Runs after the fields and extras are set, because it reads all of them.
        populateFields();
    }
}
