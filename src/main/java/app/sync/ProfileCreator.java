/*
 * Registers a business profile on the server and then stores it locally under the token the server
 * returns. createProfile sends the profile's current token and type, every text field that is not
 * null, its custom items as JSON text and a search copy built by toJsonString. On a reply with
 * status 0 and a non-empty profiletoken, it renames the stored profile and moves the
 * default-profile preference if that held the old token. It then updates the object and saves it,
 * and returns true only when the save reports 0 or 1.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.R;
import app.model.ProfileDetails;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.util.AppUtils;

public class ProfileCreator {

    private static final String createProfileUrl = ServerConfig.getInstance().getBaseUrl() + "/createprofile2";
    private Context context;
    private PreferenceStore preferences;

    public ProfileCreator(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(this.context);
    }

    /**
     * profileDetails is changed in place on success: its token becomes the server token and its
     * sync status becomes 1 before the save. A save code other than 0 or 1 still leaves these
     * changes on the object.
     */
    public boolean createProfile(ProfileDetails profileDetails) {
        // If app needs to be upgraded first, exit without creating the profile
        if (preferences.getBoolean(context.getString(R.string.preference_upgrade_app),
                false)) {
            Log.e("CreateProfile", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token!=null) {
            ApiClient client = ApiClient.getInstance(context);
            try {
                Map params = new HashMap();
                params.put("token", token);
                params.put("profiletoken", profileDetails.getToken());
                params.put("profiletype", String.valueOf(profileDetails.getProfileType()));
                String name = profileDetails.getProfileName();
                String firm = profileDetails.getFirmName();
                String address1 = profileDetails.getAddress1();
                String address2 = profileDetails.getAddress2();
                String city = profileDetails.getCity();
                String state = profileDetails.getState();
                String country = profileDetails.getCountry();
                String pincode = profileDetails.getPincode();
                String tin = profileDetails.getTin();
                String email = profileDetails.getEmail();
                String mobile2 = profileDetails.getPhone2();
                String header = profileDetails.getHeader();
                String footer = profileDetails.getFooter();
                String stateCode = profileDetails.getStateCode();
                String searchProfile = profileDetails.toJsonString();
                JSONArray customItems = profileDetails.getCustomItems();
                // Each field is added only when it is not null, so an absent value leaves its key
                // out of the request, while an empty string is still sent.
                if (name!=null) params.put("profilename", name);
                if (firm!=null) params.put("firmname", firm);
                if (address1!=null) params.put("address1", address1);
                if (address2!=null) params.put("address2", address2);
                if (city!=null) params.put("city", city);
                if (state!=null) params.put("state", state);
                if (country!=null) params.put("country", country);
                if (pincode!=null) params.put("pincode", pincode);
                if (tin!=null) params.put("tin", tin);
                if (email!=null) params.put("email", email);
                if (mobile2!=null) params.put("phone2", mobile2);
                if (header!=null) params.put("header", header);
                if (footer!=null) params.put("footer", footer);
                if (stateCode!=null) params.put("state_code", stateCode);
                if (customItems!=null) params.put("customitems", customItems.toString());
                if (searchProfile!=null) params.put("searchprofile", searchProfile);
                JSONArray result = client.post(createProfileUrl, params);
                if (result!=null) {
                    int lastError = result.getJSONObject(0).getInt("last_error");
                    if (lastError==0) {
                        if (result.length()>1) {
                            JSONArray creationNode = result.getJSONObject(1).getJSONArray("createprofile2");
                            if (creationNode.length()>0) {
                                String profileToken = creationNode.getJSONObject(0).getString("profiletoken");
                                // An empty token counts as failure, so the local profile is
                                // renamed only when the server supplied a non-empty value.
                                if (!profileToken.isEmpty()) {
                                    ProfileStore profileDao = ProfileStore.getInstance(context);
                                    // Erase older token and save this new one
                                    profileDao.updateProfileToken(profileDetails.getToken(),
                                            profileToken);
                                    // The default preference is read and compared before setToken
                                    // changes profileDetails, because after that the old token can
                                    // no longer be read from the object. For example, with a
                                    // stored default of "p-local" and a server token "p-77", the
                                    // default becomes "p-77".
                                    String defaultProfile = preferences.getString(context.getString(R.string.preference_default_profile), "");
                                    if (defaultProfile.equals(profileDetails.getToken())) {
                                        preferences.putString(context.getString(R.string.preference_default_profile), profileToken);
                                    }
                                    profileDetails.setToken(profileToken);
                                    // The saved profile is always marked as synced (1).
                                    profileDetails.setSyncStatus(1);
                                    int response = profileDao.saveProfile(profileDetails);
                                    // saveProfile's 0 and 1 both count as success; any other value
                                    // falls through to false, even though the server call and the
                                    // token rename have already happened.
                                    if (response==0 || response ==1) return true;
                                } else  Log.e("CreateProfile", "Profile token came empty from server");
                            } else Log.e("CreateProfile", "Incomplete data from server");
                        } else Log.e("CreateProfile", "Error from server: "+lastError);
                    } else if (lastError == 1001) {
                        // This token is obsolete
                        Log.e("CreateProfile", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                    } else Log.e("CreateProfile", "Error from server: "+lastError);
                } else Log.e("CreateProfile", "Null response from server");
            } catch (Exception e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
        return false;
    }
}
