/*
 * Holds an address and contact details as nullable strings, built from JSON text, from separate
 * values or from a parcel, and turned back into JSON text. getFullAddress joins city, state and
 * pin into one line and leaves out whichever are null. The JSON constructor and toJson use the
 * same eight keys, so output from toJson can be parsed back by the constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class BillingAddress implements Parcelable {

    private String name;
    private String addr1;
    private String addr2;
    private String city;
    private String state;
    private String pin;
    private String phone;
    private String email;

    public String getAddr1() {
        return addr1;
    }

    public String getAddr2() {
        return addr2;
    }

    /**
     * With city C, state S and pin P: all three give "C, S-P", city and pin give "C-P", city and
     * state give "C, S", state and pin give "S-P", pin alone gives "P", and none gives null. Empty
     * strings are not treated as missing.
     */
    public String getFullAddress(){
        if(city != null){
            if(state == null)
                return city + ((pin != null) ? ("-") +  pin : "");
            else
                return city + ((pin != null) ? (", " + state +  "-" + pin) : (", " + state));
        }else if(state != null){
            if(pin == null)
                return state;
            else
                return state + "-" + pin;
        }else if(pin != null)
            return pin;
        else
            return null;
    }

    public String getCity() {
        return city;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Android's JSONObject.put removes a key when the value is null, so null fields are left out.
     * When all eight are null the object is empty and null is returned.
     */
    public String toJson(){
        JSONObject object = new JSONObject();
        try {
            object.put("name",name);
            object.put("addr1",addr1);
            object.put("addr2",addr2);
            object.put("city",city);
            object.put("state",state);
            object.put("pin",pin);
            object.put("phone",phone);
            object.put("email",email);
        }catch (JSONException exception){
            if(AppUtils.debugMode)
                exception.printStackTrace();
        }
        return (object.length() > 0) ? object.toString() : null;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPin() {
        return pin;
    }

    public String getState() {
        return state;
    }

    /**
     * Keys that are absent or JSON null become null, and getString turns other values, such as a
     * numeric pin, into text. On a JSONException, fields read before the failure keep their
     * values, the rest stay null, and no error is reported.
     */
    public BillingAddress(String details){
        try {
            JSONObject object = new JSONObject(details);
            name = object.isNull("name") ? null : object.getString("name");
            addr1 = object.isNull("addr1") ? null : object.getString("addr1");
            addr2 = object.isNull("addr2") ? null : object.getString("addr2");
            city = object.isNull("city") ? null : object.getString("city");
            state = object.isNull("state") ? null : object.getString("state");
            pin = object.isNull("pin") ? null : object.getString("pin");
            phone = object.isNull("phone") ? null : object.getString("phone");
            email = object.isNull("email") ? null : object.getString("email");
        }catch (JSONException ignored){

        }
    }

    public BillingAddress(String name, String addr1, String addr2, String city, String state,
                          String pin, String phone, String email) {
        this.name = name;
        this.addr1 = addr1;
        this.addr2 = addr2;
        this.city = city;
        this.state = state;
        this.pin = pin;
        this.phone = phone;
        this.email = email;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a change to one must be made in the
     * other.
     */
    protected BillingAddress(Parcel in) {
        name = in.readString();
        addr1 = in.readString();
        addr2 = in.readString();
        city = in.readString();
        state = in.readString();
        pin = in.readString();
        phone = in.readString();
        email = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(addr1);
        parcel.writeString(addr2);
        parcel.writeString(city);
        parcel.writeString(state);
        parcel.writeString(pin);
        parcel.writeString(phone);
        parcel.writeString(email);
    }

    /**
     * Rebuilds an address from a parcel through the protected constructor.
     */
    public static final Creator<BillingAddress> CREATOR = new Creator<BillingAddress>() {
        @Override
        public BillingAddress createFromParcel(Parcel in) {
            return new BillingAddress(in);
        }

        @Override
        public BillingAddress[] newArray(int size) {
            return new BillingAddress[size];
        }
    };

    public void setAddr1(String addr1) {
        this.addr1 = addr1;
    }

    public void setAddr2(String addr2) {
        this.addr2 = addr2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setState(String state) {
        this.state = state;
    }
}
