/*
 * Downloads the user's profiles changed since the last stored update date and saves them through
 * ProfileStore. The first profile in the response becomes the preferred one if none is chosen yet.
 * It records the time of the request as the next update date. Work happens under a lock on the
 * class object, so concurrent calls run one after another. If nothing comes back and profiles were
 * never fetched, a local default profile is created.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import app.model.ProfileDetails;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfProfilesFetcher {

    private Context context;
    private PreferenceStore settings;

    /**
     * Resolved once at class initialisation from the ServerConfig base URL.
     */
    private static final String profilesUrl = ServerConfig.getInstance().getBaseUrl()+"/getselfprofiles3";

    public SelfProfilesFetcher(Context appContext){
        this.context = appContext;
        settings = PreferenceStore.getInstance(context);
    }

    /**
     * Returns true after a successful save, with or without records. It returns false on an
     * upgrade flag, a missing token, a null response, a server error or any exception.
     */
    public boolean syncSelfProfiles(){
        boolean forceUpdate = settings.getBoolean(context.getString(R.string.app_upgrade), false);
        if (forceUpdate){
            Log.e("GetSelfProfiles","App needs to be upgraded");
            return false;
        }
        // Shared by every instance, because the lock is the class object.
        synchronized (SelfProfilesFetcher.class) {
            String ac_id = AppUtils.getAuthToken(context);
            if (ac_id != null) {
                ArrayList<ProfileDetails> allProfiles = new ArrayList<>();
                ApiClient mClient = ApiClient.getInstance(context);
                int onRecord = 0;
                // An empty date is sent when no earlier sync has stored one.
                String lastUpdateDate = settings.getString(context.getString(R.string.sp_profile_update_date), "");
                String currUpdateDate = AppUtils.getUtcTimestamp();
                try {
                    Map<String, String> dataSet = new HashMap<>();
                    dataSet.put("token", ac_id);
                    dataSet.put("updatedate", lastUpdateDate);
                    JSONArray allRecords = mClient.post(profilesUrl, dataSet);
                    if (allRecords != null){
                        // Element 0 holds last_error and element 1 holds the getselfprofiles3
                        // array; a missing one throws and ends in false.
                        int error = allRecords.getJSONObject(0).getInt("last_error");
                        if (error != 0){
                            //Error occurred in web server
                            switch (error) {
                                case 1001:
                                    //Authentication failure
                                    Log.e("GetSelfProfiles","Authentication failure");
                                    AppUtils.refreshSelectedCompany(context);
                                    return false;
                                default:
                                    Log.e("GetSelfProfiles","Server error: "+error);
                                    return false;
                            }
                        }else{
                            JSONArray objArray = allRecords.getJSONObject(1).getJSONArray("getselfprofiles3");
                            String defaultToken = null;
                            // All records are parsed before any is saved, so a malformed record
                            // aborts the batch with nothing stored.
                            while (onRecord < objArray.length()){
                                JSONObject profileNode = objArray.getJSONObject(onRecord);
                                String profileToken = profileNode.getString("profiletoken");
                                int type = profileNode.getInt("profiletype");
                                int version = profileNode.getInt("version");
                                String items = profileNode.getString("items");
                                // Kept as JSON text, or null when searchprofile is absent or JSON
                                // null.
                                String searchProfile = profileNode.isNull("searchprofile") ? null:profileNode.getJSONObject("searchprofile").toString();
                                ProfileDetails profile = new ProfileDetails(profileToken, type, version, items, searchProfile, 1);
                                allProfiles.add(profile);

                                // Unlike formats, no type is excluded: the first profile in server
                                // order becomes the default when none is selected.
                                if (settings.getString(context.getString(R.string.sp_pref_invoice_profile), null) == null && defaultToken == null){
                                    //No profile selected yet
                                    //set as default once the profiles are saved
                                    defaultToken = profileToken;
                                }
                                onRecord = onRecord + 1;
                            }

                            //Update to database
                            ProfileStore profileDao = ProfileStore.getInstance(context);
                            for (ProfileDetails format : allProfiles){
                                profileDao.saveProfile(format);
                            }
                            // Set only after every profile is saved, so the preferred token always
                            // exists in the store.
                            if (defaultToken != null){
                                settings.putString(context.getString(R.string.sp_pref_invoice_profile), defaultToken);
                            }

                            //Update last update date
                            settings.putString(context.getString(R.string.sp_profile_update_date),currUpdateDate);

                            // Marks profiles as fetched the first time any arrive, so later empty
                            // incremental responses are not mistaken for an account with no
                            // profiles.
                            boolean isProfileFetched = settings.getBoolean(context.getString(R.string.sp_fetched_profiles), false);
                            if (allProfiles.size() > 0){
                                if (!isProfileFetched){
                                    settings.putBoolean(context.getString(R.string.sp_fetched_profiles), true);
                                }
                                return true;
                            }

                            // Reached only with an empty list; the default profile is created only
                            // for a user who has never received profiles.
                            if (!isProfileFetched) {
                                //Server has no profiles created
                                //Create default one
                                profileDao.addDefaultProfile(context);
                            }
                            return true;
                        }

                    }else{
                        Log.e("GetSelfProfiles", "Null response from server");
                        return false;
                    }
                } catch (Exception je) {
                    if (AppUtils.debugMode){
                        je.printStackTrace();
                    }
                }
            }else{
                Log.e("GetSelfProfiles","Invalid token");
            }
            return false;
        }
    }

}
