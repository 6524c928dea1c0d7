/*
 * Holds one profile's contact fields and converts them to and from a JSON object with "version",
 * "profiletype" and an "items" array that has one object of those fields. toJson and the
 * JSONObject constructor use the same key names, so a record written by toJson can be read back
 * into an equal set of fields. Strings pass through as given: only null becomes JSON null, and
 * empty text or the text "null" stays as written.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class ProfileRecord {

	private int profileType;
	private String profileName;
	private String firmName;
	private String address1;
	private String address2;
	private String city;
	private String state;
	private String pincode;
	private String tin;
    private String stateCode;
    private String email;
    private String phone2;
    private JSONArray customItems;
	private String footer;
	private String header;

	private int version;
	
	public ProfileRecord (int profileType, String profileName, String firmName, String address1, String address2, String city, String state, String pincode, String tin, String stateCode, String email, String phone2, JSONArray customItems, String footer, String header) {
		// The field-by-field constructor always starts at version 1; only the JSON constructor
		// reads a different value.
		this.version = 1;
		this.profileType = profileType;
		this.profileName = profileName;
		this.firmName = firmName;
		this.address1 = address1;
		this.address2 = address2;
		this.city = city;
		this.state = state;
		this.pincode = pincode;
		this.tin = tin;
		this.stateCode = stateCode;
		this.email = email;
		this.phone2 = phone2;
        this.customItems = customItems;
		this.footer = footer;
		this.header = header;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getCity() {
        return this.city;
	}

	public JSONArray getCustomItems() {

        return this.customItems;
	}

	/**
	 * Writes version as the literal 1, not from the version field. Each null string is written as
	 * an explicit JSON null, so its key is still present. customitems is left out when it is null.
	 * Returns null if any put throws.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("version", 1);
			json.put("profiletype", profileType);
			JSONArray jsonArray = new JSONArray();

			JSONObject json2 = new JSONObject();
			json2.put("profilename", this.profileName == null ? JSONObject.NULL : this.profileName);
			json2.put("firmname", this.firmName == null ? JSONObject.NULL : this.firmName);
			json2.put("address1", this.address1 == null ? JSONObject.NULL : this.address1);
			json2.put("address2", this.address2 == null ? JSONObject.NULL : this.address2);
			json2.put("city", this.city == null ? JSONObject.NULL : this.city);
			json2.put("state", this.state == null ? JSONObject.NULL : this.state);
			json2.put("pincode", this.pincode == null ? JSONObject.NULL : this.pincode);
			json2.put("tin", this.tin == null ? JSONObject.NULL : this.tin);
			json2.put("state_code", this.stateCode == null ? JSONObject.NULL : this.stateCode);
			json2.put("email", this.email == null ? JSONObject.NULL : this.email);
			json2.put("phone2", this.phone2 == null ? JSONObject.NULL : this.phone2);
			if (this.customItems != null) {
				json2.put("customitems", this.customItems);
			}
			json2.put("header", this.header == null ? JSONObject.NULL : this.header);
			json2.put("footer", this.footer == null ? JSONObject.NULL : this.footer);
            jsonArray.put(json2);
            
			// Readers expect the fields inside a one-element "items" array, not at the top level.
			json.put("items", jsonArray);
		} catch (JSONException e) {
			if (AppUtils.debugMode) {
				e.printStackTrace();
			}
			json = null;
		}
		return json;
	}

	public String getFirmName() {
		return firmName;
	}

	public String getFooter() {
		return footer;
	}

	public String getHeader() {
		return header;
	}

	public String getPhone2() {
		return phone2;
	}

	public String getPincode() {
		return pincode;
	}

	public String getState() {
		return state;
	}

	public String getStateCode() {
		return stateCode;
	}

	public String getTin() {
		return tin;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Reads only element 0 of "items", and isNull makes a missing key as well as a JSON null
	 * become a null field. A missing version, profiletype or items array throws at that point; the
	 * exception is caught, so fields already read keep their values and the rest stay null, or 0
	 * for the ints.
	 */
	public ProfileRecord (JSONObject json) {
        try {
			this.version = json.getInt("version");
			this.profileType = json.getInt("profiletype");
			JSONArray jsonArray = json.getJSONArray("items");
			JSONObject json2 = jsonArray.getJSONObject(0);
			this.profileName = json2.isNull("profilename") ? null : json2.getString("profilename");
			this.firmName = json2.isNull("firmname") ? null : json2.getString("firmname");
			this.address1 = json2.isNull("address1") ? null : json2.getString("address1");
			this.address2 = json2.isNull("address2") ? null : json2.getString("address2");
			this.city = json2.isNull("city") ? null : json2.getString("city");
			this.state = json2.isNull("state") ? null : json2.getString("state");
			this.pincode = json2.isNull("pincode") ? null : json2.getString("pincode");
			this.tin = json2.isNull("tin") ? null : json2.getString("tin");
			this.stateCode = json2.isNull("state_code") ? null : json2.getString("state_code");
			this.email = json2.isNull("email") ? null : json2.getString("email");
			this.phone2 = json2.isNull("phone2") ? null : json2.getString("phone2");
            this.customItems = json2.isNull("customitems") ? null : json2.getJSONArray("customitems");
            this.footer = json2.isNull("footer") ? null : json2.getString("footer");
			this.header = json2.isNull("header") ? null : json2.getString("header");
		} catch (JSONException e) {
			if (AppUtils.debugMode) {
				e.printStackTrace();
			}
		}

	}
}
