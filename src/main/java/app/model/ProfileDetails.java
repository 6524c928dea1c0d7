/*
 * Keeps a business profile in two JSON forms. One is a one-element array of contact fields, held
 * as text in detailsJson. The other is a compact object of area codes, categories, cities,
 * sub-areas and a location, which is parsed into fields. The first constructor takes both strings
 * but parses only the compact one. The second builds detailsJson from separate values and leaves
 * the compact fields unset. Every field getter reparses detailsJson and reads its element 0, so
 * each read costs a parse and changes no state.
 */
package app.model;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class ProfileDetails {

    private String token;
    private int profileType;
    private int version;
    /**
     * JSON array text with one profile object. The getters read it and isWithinSizeLimit measures
     * it, but nothing in this class updates it after construction.
     */
    private String detailsJson;
    private JSONArray areaCodes;
    private JSONArray categories;
    private JSONArray cities;
    private JSONArray subAreas;
    private int syncStatus;

    /**
     * -999 is the marker for "no location". toJsonString writes location1 only when neither
     * coordinate still holds it.
     */
    private double latitude = -999;
    private double longitude = -999;

    //    Constructor with parsed JSON details set as parameter
    public ProfileDetails(String token, int profileType, int version, String detailsJson, String detailsJsonCompact, int syncStatus) {
        // detailsJson is kept exactly as given; only the compact string goes through parseDetails.
        this.token = token;
        this.profileType = profileType;
        this.version = version;
        this.detailsJson = detailsJson;
        this.syncStatus = syncStatus;
        parseDetails(detailsJsonCompact);
    }

    private void parseDetails(String detailsJson) {
        if (detailsJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(detailsJson);
                // isNull is true for a missing key as well as an explicit JSON null, so an absent
                // list leaves its field null.
                areaCodes = jsonObject.isNull("areacodes") ? null : jsonObject.getJSONArray("areacodes");
                categories = jsonObject.isNull("categories") ? null : jsonObject.getJSONArray("categories");
                cities = jsonObject.isNull("cities") ? null : jsonObject.getJSONArray("cities");
                subAreas = jsonObject.isNull("subareas") ? null : jsonObject.getJSONArray("subareas");

                JSONObject location1 = jsonObject.isNull("location1") ? null : jsonObject.getJSONObject("location1");
                if (location1 != null) {
                    // Longitude is assigned before latitude. If location1 holds a longitude but no
                    // latitude, getDouble throws after longitude is set, latitude stays at -999,
                    // and toJsonString then leaves location1 out.
                    longitude = location1.getDouble("longitude");
                    latitude = location1.getDouble("latitude");
                }

            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getToken() {
        return this.token;
    }

    public int getProfileType() {
        return this.profileType;
    }

    public void setToken(String token) {
        this.token = token;
    }


    /**
     * Constructor with profile item and details set as parameter.
     */
    public ProfileDetails(String profileToken, String profileName, String firmName,
                          String address1, String address2, String city, String state,
                          String country, String pincode, String tin, String phone2, String header,
                          String footer, String email, String state_code, int profileType,
                          int version, int syncStatus, JSONArray customItems) {
        // This constructor leaves areaCodes, categories, cities, subAreas and the location unset,
        // so toJsonString on such an object returns null.
        this.token = profileToken;
        this.syncStatus = syncStatus;
        this.profileType = profileType;
        this.version = version;

        try {

            JSONArray jsonArray = new JSONArray();

            JSONObject json = new JSONObject();
            // Null, empty and the literal text "null" are all stored as JSON null, so the getters
            // return null for all three. For example, a profileName of "null" reads back as null.
            json.put("profilename", profileName == null ? JSONObject.NULL : profileName.isEmpty() ? JSONObject.NULL : profileName.equals("null") ? JSONObject.NULL : profileName);
            json.put("firmname", firmName == null ? JSONObject.NULL : firmName.isEmpty() ? JSONObject.NULL : firmName.equals("null") ? JSONObject.NULL : firmName);
            json.put("address1", address1 == null ? JSONObject.NULL : address1.isEmpty() ? JSONObject.NULL : address1.equals("null") ? JSONObject.NULL : address1);
            json.put("address2", address2 == null ? JSONObject.NULL : address2.isEmpty() ? JSONObject.NULL : address2.equals("null") ? JSONObject.NULL : address2);
            json.put("city", city == null ? JSONObject.NULL : city.isEmpty() ? JSONObject.NULL : city.equals("null") ? JSONObject.NULL : city);
            json.put("state", state == null ? JSONObject.NULL : state.isEmpty() ? JSONObject.NULL : state.equals("null") ? JSONObject.NULL : state);
            // Unlike the other values, country is left out entirely when it is null or empty. The
            // text "null" is stored as written, so getCountry returns "null" for it.
            if (country != null && !country.isEmpty()) {
                json.put("country", country);
            }
            json.put("pincode", pincode == null ? JSONObject.NULL : pincode.isEmpty() ? JSONObject.NULL : pincode.equals("null") ? JSONObject.NULL : pincode);

            json.put("tin", tin == null ? JSONObject.NULL : tin.isEmpty() ? JSONObject.NULL : tin.equals("null") ? JSONObject.NULL : tin);

            json.put("email", email == null ? JSONObject.NULL : email.isEmpty() ? JSONObject.NULL : email.equals("null") ? JSONObject.NULL : email);

            json.put("phone2", phone2 == null ? JSONObject.NULL : phone2.isEmpty() ? JSONObject.NULL : phone2.equals("null") ? JSONObject.NULL : phone2);

            json.put("header", header == null ? JSONObject.NULL : header.isEmpty() ? JSONObject.NULL : header.equals("null") ? JSONObject.NULL : header);

            json.put("footer", footer == null ? JSONObject.NULL : footer.isEmpty() ? JSONObject.NULL : footer.equals("null") ? JSONObject.NULL : footer);

            json.put("state_code", state_code == null ? JSONObject.NULL : state_code.isEmpty() ? JSONObject.NULL : state_code.equals("null") ? JSONObject.NULL : state_code);

            if (customItems != null) {
                json.put("customitems", customItems);
            }

            jsonArray.put(json);
            // Wrapped in a one-element array because every getter reads element 0. If a put
            // throws, detailsJson stays null and every getter returns null.
            this.detailsJson = jsonArray.toString();

        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
    }

    public String toJsonString() {
        String s = null;

        try {
            JSONObject jsonObject = new JSONObject();

            if (areaCodes != null) {
                jsonObject.put("areacodes", areaCodes);
            }
            if (categories != null) {
                jsonObject.put("categories", categories);
            }
            if (cities != null) {
                jsonObject.put("cities", cities);
            }
            if (subAreas != null) {
                jsonObject.put("subareas", subAreas);
            }
            if (!(latitude == -999) && !(longitude == -999)) {
                JSONObject location1 = new JSONObject();
                location1.put("longitude", longitude);
                location1.put("latitude", latitude);
                jsonObject.put("location1", location1);
            }

            // Returns null rather than "{}" when there is nothing to write, so an empty compact
            // form is stored as no value.
            if (jsonObject.length() > 0) {
                s = jsonObject.toString();
            }


        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getDetailsJson() {
        return detailsJson;
    }

    public String getProfileName() {
        String s = null;

        try {
            // Each call parses detailsJson afresh. A parse failure or an empty array
            // (getJSONObject(0) throws) gives null, and a missing key gives null through isNull.
            // The getters below follow the same pattern.
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("profilename") ? null : jsonObject.getString("profilename");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getFirmName() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("firmname") ? null : jsonObject.getString("firmname");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getAddress1() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("address1") ? null : jsonObject.getString("address1");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getAddress2() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("address2") ? null : jsonObject.getString("address2");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getCity() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("city") ? null : jsonObject.getString("city");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getState() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("state") ? null : jsonObject.getString("state");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getTin() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("tin") ? null : jsonObject.getString("tin");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getEmail() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("email") ? null : jsonObject.getString("email");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getPincode() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("pincode") ? null : jsonObject.getString("pincode");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getCountry() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("country") ? null : jsonObject.getString("country");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getPhone2() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("phone2") ? null : jsonObject.getString("phone2");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getStateCode() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("state_code") ? null : jsonObject.getString("state_code");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    // Falls back to the first two characters of a valid TIN when no state code is set
    public int getStateCodeNumber() {
        // -1 means no usable state code.
        int stateCode = -1;
        String stateCodeStr = getStateCode();
        String tin = getTin();
        try {
            // An explicit state code wins, and it is parsed without trimming. For example, "27"
            // gives 27, while " 27" or "MH" throws NumberFormatException and gives -1, with no
            // fallback to the TIN.
            if (stateCodeStr != null && !stateCodeStr.isEmpty()) {
                stateCode = Integer.parseInt(stateCodeStr);
            } else if (tin != null && !tin.isEmpty() && AppUtils.isValidGstin(tin)) {
                // Used only when no state code is set and AppUtils.isValidGstin accepts the TIN.
                // The trimmed TIN's first two characters are parsed, so a TIN starting "29" gives
                // 29.
                stateCode = Integer.parseInt(tin.trim().substring(0, 2));
            }
        } catch (NumberFormatException e) {
            stateCode = -1;
        }
        return stateCode;
    }

    public JSONArray getCustomItems() {
        JSONArray s = null;

        try {
            // The returned array is parsed fresh on each call, so changing it does not change
            // detailsJson.
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("customitems") ? null : jsonObject.getJSONArray("customitems");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getFooter() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("footer") ? null : jsonObject.getString("footer");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public String getHeader() {
        String s = null;

        try {
            JSONArray jsonArray = new JSONArray(this.detailsJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            s = jsonObject.isNull("header") ? null : jsonObject.getString("header");
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
            s = null;
        }

        return s;
    }

    public boolean isWithinSizeLimit() {
        boolean isWithinSizeLimit = false;

        if (detailsJson != null) {
            try {
                // The text is parsed and written out again, so the size is measured on the
                // normalized text rather than the stored string.
                JSONArray jsonArray = new JSONArray(detailsJson);
                // Counts UTF-8 bytes, not characters, and the limit is inclusive. For example, 700
                // three-byte characters are 2100 bytes and fail the check. A null or unparsable
                // detailsJson also gives false.
                isWithinSizeLimit = jsonArray.toString().getBytes(StandardCharsets.UTF_8).length <= 2048;
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }

        }

        return isWithinSizeLimit;
    }

    public int getVersion() {
        return version;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }
}
