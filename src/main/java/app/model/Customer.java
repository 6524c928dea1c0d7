/*
 * Carries one customer between Android parcels, Java serialization and the upload JSON that
 * CustomerPayload wraps. The thirteen-argument constructor packs the address and tax arguments
 * into the detail string. The five-argument constructor and the Parcel constructor take detail
 * already built. toJson flattens the plain fields and every detail getter into one object. Derived
 * values such as getFullAddress and getStateCodeNumber call several getters in turn, so detail is
 * parsed more than once per call. Only name and token can change after construction.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Only token, telephone, name and syncStatus are real fields. All address and tax data lives in detail
 * as one JSON object string, and each of those getters parses detail again on every call.
 */
public class Customer implements Serializable, Parcelable {
    /**
     * The Android Parcel framework uses this to rebuild instances through the Parcel constructor;
     * newArray only allocates an empty typed array.
     */
    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel parcel) {
            return new Customer(parcel);
        }
        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };
    private String token;
    private String telephone;
    private String name;
    /**
     * The thirteen-argument constructor writes the keys address1, address2, city, state, pin,
     * email, labels, tin and state_code, and each getter below reads one of them.
     */
    private String detail;
    /**
     * Travels through the Parcel but is left out of toJson, so it never reaches the upload
     * payload.
     */
    private int syncStatus;

    /**
     * Reads in exactly the order writeToParcel writes: token, telephone, name, detail, syncStatus.
     * Changing one order without the other shifts every later value.
     */
    protected Customer(Parcel in) {
        token = in.readString();
        telephone = in.readString();
        name = in.readString();
        detail = in.readString();
        syncStatus = in.readInt();
    }

    /**
     * detail is stored as given, with no check that it is JSON; if it does not parse, every detail
     * getter returns null instead of throwing.
     */
    public Customer(String token, String telephone, String name, String detail, int syncStatus) {
        this.token = token;
        this.telephone = telephone;
        this.name = name;
        this.detail = detail;
        this.syncStatus = syncStatus;
    }

    /**
     * A null argument is not stored: JSONObject.put with a null value removes the key, and the
     * getters then report it as null through isNull.
     */
    public Customer(String token, String telephone, String name, String address1, String address2, String city,
                    String state, String pin, String email, String labels, String tin, String stateCode, int syncStatus) {
        this.token = token;
        this.telephone = telephone;
        this.name = name;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("address1", address1);
            jsonObject.put("address2", address2);
            jsonObject.put("city", city);
            jsonObject.put("state", state);
            jsonObject.put("pin", pin);
            jsonObject.put("email", email);
            jsonObject.put("labels", labels);
            jsonObject.put("tin", tin);
            jsonObject.put("state_code", stateCode);
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        // Sits after the catch so detail is always assigned, holding whatever keys were put before
        // any failure.
        this.detail = jsonObject.toString();
        this.syncStatus = syncStatus;
    }

    /**
     * Must write in the same order that the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(telephone);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeInt(syncStatus);
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Token and syncStatus are left out; CustomerPayload sends the token next to this object. A null
     * getter result leaves that key out.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("telephone", telephone);
            jsonObject.put("name", name);
            jsonObject.put("address1", getAddress1());
            jsonObject.put("address2", getAddress2());
            jsonObject.put("city", getCity());
            jsonObject.put("state", getState());
            jsonObject.put("pin", getPin());
            jsonObject.put("email", getEmail());
            jsonObject.put("labels", getLabels());
            jsonObject.put("tin", getTin());
            jsonObject.put("state_code", getStateCode());
        }
        catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public String getAddress1() {
        if (detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(detail);
                // isNull is true both for a missing key and for JSON null, so both come back as
                // Java null rather than the text "null"; a detail that fails to parse falls
                // through to the final return null.
                return jsonObject.isNull("address1") ? null : jsonObject.getString("address1");
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String getAddress2() {
        if (detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(detail);
                // Same pattern as getAddress1, keyed on address2, with a fresh parse on each call.
                return jsonObject.isNull("address2") ? null : jsonObject.getString("address2");
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Joins city, state and pin, leaving out address1 and address2; each part costs its own parse
     * of detail. Examples: city "Town", state "ST", pin "100001" gives "Town, ST-100001"; with no
     * state it gives "Town-100001"; with no city it gives "ST-100001"; a pin alone gives "100001";
     * all three null gives null.
     */
    public String getFullAddress() {
        String city = getCity();
        String state = getState();
        String pin = getPin();
        String result;
        // The result is null only when all three parts are missing; past this point at least one
        // part is present.
        if (city == null && state == null && pin == null) {
            result = null;
        }
        else {
            // Starts from city, which is null when city is missing; the branches below then
            // replace it with state or pin.
            result = city;
            if (city != null) {
                if (state != null) {
                    result = result.concat(", ").concat(state);
                }
                if (pin != null) {
                    result = result.concat("-").concat(pin);
                }
            }
            else if (state != null) {
                result = state;
                if (pin != null) {
                    result = result.concat("-").concat(pin);
                }
            }
            else if (pin != null) {
                result = pin;
            }
        }
        return result;
    }

    public String getCity() {
        if (detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(detail);
                // Parses detail again, keyed on city; getFullAddress relies on this returning
                // null, not "null", for a missing key.
                return jsonObject.isNull("city") ? null : jsonObject.getString("city");
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the raw JSON string, exactly as built or as supplied by the five-argument
     * constructor or the Parcel.
     */
    public String getDetail() {
        return detail;
    }

    public String getEmail() {
        if (detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(detail);
                // Same parse-per-call pattern as the other detail getters, keyed on email.
                return jsonObject.isNull("email") ? null : jsonObject.getString("email");
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public int getSyncStatus() {
        // Plain field, never changed after construction in this class.
        return syncStatus;
    }

    public String getLabels() {
        if (detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(detail);
                // Same parse-per-call pattern, keyed on labels; the value comes back as one string
                // and is not split.
                return jsonObject.isNull("labels") ? null : jsonObject.getString("labels");
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        if (detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(detail);
                // Same pattern for pin; the value stays a string, so leading zeros survive.
                return jsonObject.isNull("pin") ? null : jsonObject.getString("pin");
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String getState() {
        if (detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(detail);
                // Same pattern for state; getFullAddress places it between city and pin.
                return jsonObject.isNull("state") ? null : jsonObject.getString("state");
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String getStateCode() {
        if (detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(detail);
                // Reads the state_code key, not state; getStateCodeNumber prefers this value over
                // the TIN.
                return jsonObject.isNull("state_code") ? null : jsonObject.getString("state_code");
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String getTelephone() {
        // Plain field, stored and sent as given.
        return telephone;
    }

    public String getTin() {
        if (detail != null) {
            try {
                JSONObject jsonObject = new JSONObject(detail);
                // Same pattern for tin; getStateCodeNumber takes its first two characters when no
                // state code is set.
                return jsonObject.isNull("tin") ? null : jsonObject.getString("tin");
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * Returns the state code as an int, or -1 when none can be found. Examples: state_code "27"
     * gives 27. A missing state_code plus a tin that AppUtils.isValidGstin accepts and that trims
     * to start with "27" also gives 27. A state_code of "ab" or " 27" makes Integer.parseInt
     * throw, which leaves -1.
     */
    public int getStateCodeNumber() {
        String stateCode = getStateCode();
        String tin = getTin();
        int result = -1;
        try {
            if (stateCode == null || stateCode.isEmpty()) {
                // fall back to the first two digits of a valid TIN
                if (tin != null && !tin.isEmpty() && AppUtils.isValidGstin(tin)) {
                    // trim runs before substring, so leading spaces do not shift the two
                    // characters taken.
                    stateCode = tin.trim().substring(0, 2);
                }
                else {
                    // With no state code and no TIN that passes the check, the -1 default is
                    // returned without any parse.
                    return result;
                }
            }
            result = Integer.parseInt(stateCode);
        }
        catch (NumberFormatException e) {
            // not a number: keep -1
        }
        return result;
    }

    public String getToken() {
        // CustomerPayload sends this as customertoken, outside the detail object.
        return token;
    }

    public void setName(String name) {
        // Changes only this field; detail and its address values are untouched.
        this.name = name;
    }

    public void setToken(String token) {
        // Changes only this field; CustomerPayload output built afterwards uses the new value.
        this.token = token;
    }
}
