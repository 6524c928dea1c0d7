/*
 * Builds the screen that creates or edits a business profile, whose fields include invoice header
 * and footer text. onCreate binds the form and wires the save button. When an intent extra names a
 * profile token, onCreate fills the form from ProfileStore through loadProfile. On save, the form
 * text is validated and the two optional custom fields are packed into a JSON array of name/value
 * objects. The resulting ProfileDetails is stored under the token, made the current profile in
 * PreferenceStore and queued for sync through SyncDataService before the activity closes. The
 * profileToken field is shared by loading and saving, so a save after a load reuses the loaded
 * token.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.util.Arrays;
import java.util.HashMap;

import base.BaseActivity;
import ui.ActionBarHelper;
import analytics.Analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ProfileDetails;

import app.storage.PreferenceStore;
import app.storage.ProfileStore;

public class CreateProfileActivity extends BaseActivity {

    private EditText nameInput, address1Input, address2Input, cityInput, stateInput, countryInput, pincodeInput,
            taxIdInput, phoneInput, headerInput, footerInput, emailInput, custom1Input, custom2Input;
    private Spinner stateSpinner;
    /**
     * Loaded from the state_list_array resource. Spinner positions are used directly as indices
     * into it. Index 0 is never taken as a code, neither when loading (position > 0) nor when
     * saving (selectedIndex > 0).
     */
    private String[] stateCodes;
    private PreferenceStore preferences;
    private String authToken;
    /**
     * Null means a new profile. It is set from the profile_token extra in onCreate or generated on
     * the first save click, and kept after that.
     */
    private String profileToken = null;
    /**
     * Decides both whether the region layout is shown and whether a state code is saved. When
     * false, state_code is stored as null whatever the spinner shows.
     */
    private boolean regionEnabled = false;

    /**
     * Copies a stored profile into the form. It reads the view fields, stateCodes and preferences,
     * so it must run only after onCreate has assigned them. Nothing is filled when the
     * app_is_active flag is unset or the store returns null for the token.
     */
    private void loadProfile() {
        if (!preferences.getBoolean(getString(R.string.app_is_active),false)) {
            return;
        }
        ProfileStore store = ProfileStore.getInstance(this);
        ProfileDetails details = store.getProfile(profileToken);
        if (details != null) {
            final String firm_name = details.getFirmName();
            final String address1 = details.getAddress1();
            final String address2 = details.getAddress2();
            final String city = details.getCity();
            final String state = details.getState();
            final String country = details.getCountry();
            final String pincode = details.getPincode();
            final String tin = details.getTin();
            final String email = details.getEmail();
            final String phone = details.getPhone2();
            final String header = details.getHeader();
            final String footer = details.getFooter();
            final String state_code = details.getStateCode();
            final JSONArray customValues = details.getCustomItems();

            nameInput.setText(firm_name);
            address1Input.setText(address1);
            address2Input.setText(address2);
            cityInput.setText(city);
            stateInput.setText(state);
            // A null country leaves the field's current text instead of setting it, unlike the
            // other fields.
            if (country != null)
                countryInput.setText(country);
            pincodeInput.setText(pincode);
            taxIdInput.setText(tin);
            emailInput.setText(email);
            phoneInput.setText(phone);
            headerInput.setText(header);
            footerInput.setText(footer);

            if (state_code != null) {
                int position = Arrays.asList(stateCodes).indexOf(state_code);
                // indexOf returns -1 for an unknown code, and position 0 is the first array entry;
                // both leave the spinner at its default. For example, a code found at index 3
                // selects row 3.
                if (position > 0)
                    stateSpinner.setSelection(position);
            }
            if (customValues != null) {
                // The try wraps the whole loop, so one malformed entry (missing name or value)
                // stops the remaining entries from loading, while earlier ones stay filled.
                try {
                    for(int i=0; i < customValues.length(); i++) {
                        JSONObject object = customValues.getJSONObject(i);
                        String key = object.getString("name");
                        TextView view;
                        // Only the extra_1 and extra_2 names map to inputs, and any other name is
                        // skipped. A repeated name leaves the later value in the field.
                        switch (key) {
                            case "extra_1": view = custom1Input; break;
                            case "extra_2": view = custom2Input; break;
                            default: continue;
                        }
                        view.setText(object.getString("value"));
                    }
                } catch (JSONException ex) {
                }
            }
        }
    }

    private void setupToolbar() {
        ActionBarHelper helper = getActionBarHelper();
        if (helper != null) {
            helper.setHomeEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_profile);
        setupToolbar();
        HashMap<String, String> eventValues = new HashMap<>();
        eventValues.put("activity_name", getClass().getSimpleName());
        // Logs a create_activity event tagged with the class's simple name; onResume logs a
        // matching resume_activity event.
        Analytics.getInstance(this).logEvent("create_activity", eventValues);
        
        regionEnabled = AppUtils.isIndiaRegion(this);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            profileToken = extra.getString("profile_token", null);
        }

        stateCodes = getResources().getStringArray(R.array.state_list_array);

        preferences = PreferenceStore.getInstance(this);

        nameInput = (EditText)findViewById(R.id.input_name);
        address1Input = (EditText)findViewById(R.id.input_address_1);
        address2Input = (EditText)findViewById(R.id.input_address_2);
        cityInput = (EditText)findViewById(R.id.input_city);
        stateInput = (EditText)findViewById(R.id.input_state);
        countryInput = (EditText)findViewById(R.id.input_country);
        pincodeInput = (EditText)findViewById(R.id.input_pincode);
        taxIdInput = (EditText)findViewById(R.id.input_tin);
        emailInput = (EditText)findViewById(R.id.input_email);
        phoneInput = (EditText)findViewById(R.id.input_phone);
        headerInput = (EditText)findViewById(R.id.invoice_header);
        footerInput = (EditText)findViewById(R.id.invoice_footer);

        stateSpinner = (Spinner)findViewById(R.id.select_state_in);
        custom1Input = (EditText)findViewById(R.id.invoice_custom_1);
        custom2Input = (EditText)findViewById(R.id.invoice_custom_2);

        LinearLayout regionLayout = (LinearLayout)findViewById(R.id.region_layout);
        final Button saveButton = (Button)findViewById(R.id.btnInputDone);

        this.authToken = AppUtils.getAuthToken(this);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is generated before validation, so it stays fixed even when validation
                // or the size check fails, and the next click reuses it.
                if (profileToken == null) {
                    profileToken = AppUtils.generateRandomBase32();
                }
                String firm_name = nameInput.getText().toString();
                String address_1 = address1Input.getText().toString();
                String address_2 = address2Input.getText().toString();
                String city = cityInput.getText().toString();
                String state = stateInput.getText().toString();
                String country = countryInput.getText().toString();
                String pincode = pincodeInput.getText().toString();
                String tin = taxIdInput.getText().toString();
                String phone = phoneInput.getText().toString();
                String header = headerInput.getText().toString();
                String footer = footerInput.getText().toString();
                String email = emailInput.getText().toString();
                String extra_1 = custom1Input.getText().toString();
                String extra_2 = custom2Input.getText().toString();

                int selectedIndex = stateSpinner.getSelectedItemPosition();
                String state_code = null;
                // With region on and spinner row 2 selected, stateCodes[2] is saved. Row 0, or
                // region off, gives null.
                if (regionEnabled && selectedIndex > 0) {
                    state_code = stateCodes[selectedIndex];
                }

                // Only firm name and pincode are required, checked in that order. The first
                // failure shows an error, focuses the field and saves nothing.
                if (firm_name.isEmpty()) {
                    nameInput.setError(getString(R.string.error_field_required));
                    nameInput.requestFocus();
                } else if (pincode.isEmpty()) {
                    pincodeInput.setError(getString(R.string.error_pincode_required));
                    pincodeInput.requestFocus();
                } else {
                    JSONArray items = new JSONArray();
                    // Empty custom fields are left out, so loadProfile leaves those inputs blank
                    // when the profile is reloaded.
                    if (!extra_1.isEmpty()) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("name", "extra_1");
                            object.put("value", extra_1);
                            items.put(object);
                        } catch (JSONException ex) {
                        }
                    }
                    if (!extra_2.isEmpty()) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("name", "extra_2");
                            object.put("value", extra_2);
                            items.put(object);
                        } catch (JSONException ex) {
                        }
                    }
                    // With both custom fields empty, the profile stores null rather than an empty
                    // array, which loadProfile's null check handles.
                    if (items.length() == 0)
                        items = null;

                    int profileType = 1, version = 1, syncStatus = 0;
                    ProfileDetails details = new ProfileDetails(profileToken, firm_name, firm_name, address_1, address_2, city,
                            state, country, pincode, tin, phone, header, footer, email,
                            state_code, profileType, version, syncStatus, items);
                    // When the size check fails, only a toast is shown and the activity stays open
                    // with the input intact.
                    if (details.isWithinSizeLimit()) {
                        ProfileStore store = ProfileStore.getInstance(CreateProfileActivity.this);
                        store.saveProfile(details);
                        // Makes this profile the current one and marks the app active; the active
                        // flag is what lets loadProfile fill the form on later edits.
                        preferences.putString(getString(R.string.cur_profile_key), profileToken);
                        if (!preferences.getBoolean(getString(R.string.app_is_active), false)) {
                            preferences.putBoolean(getString(R.string.app_is_active), true);
                        }
                        Toast.makeText(CreateProfileActivity.this, getString(R.string.msg_profile_saved), Toast.LENGTH_LONG).show();
                        // The sync is queued with the SYNC_PROFILE action only after the local
                        // save succeeds, and finish then closes the form.
                        Intent intent = new Intent(CreateProfileActivity.this, SyncDataService.class);
                        intent.setAction("com.lorverex.billsapp.services.action.SYNC_PROFILE");
                        SyncDataService.enqueue(CreateProfileActivity.this, intent);
                        finish();
                    } else {
                        Toast.makeText(CreateProfileActivity.this, getString(R.string.msg_profile_size_exceeded), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Loading runs after every view lookup and after stateCodes and preferences are set, so
        // all fields exist when loadProfile fills them.
        if (profileToken != null) {
            loadProfile();
        }
        // Visibility follows regionEnabled, the same flag that decides whether a state code is
        // saved.
        regionLayout.setVisibility(regionEnabled ? View.VISIBLE : View.GONE);
        taxIdInput.setHint(AppUtils.getTaxIdLabel(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HashMap<String, String> eventValues = new HashMap<>();
        eventValues.put("activity_name", getClass().getSimpleName());
        Analytics.getInstance(this).logEvent("resume_activity", eventValues);
    }
}
