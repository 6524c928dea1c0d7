/*
 * Downloads the user's invoice formats changed since the last stored update date and saves them
 * through FormatInfo. If no format was chosen yet, it picks a default and records the request time
 * as the next update date. It then queues a background job to handle pending logos. The whole
 * exchange runs under a lock on the class object, so concurrent calls in one process run one after
 * another. If the server sends no formats and formats were never fetched before, a local default
 * format is created instead.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.model.InvoiceTemplate2;
import app.storage.FormatInfo;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SelfFormatsFetcher {

    private Context context;
    private PreferenceStore settings;

    /**
     * Resolved once at class initialisation from the ServerConfig base URL.
     */
    private static final String formatsUrl = ServerConfig.getInstance().getBaseUrl()+"/getselfformats3";

    public SelfFormatsFetcher(Context appContext){
        this.context = appContext;
        settings = PreferenceStore.getInstance(context);
    }

    /**
     * Called only after every format is saved and stale logo flags are reset, so the queued
     * SyncDataService job sees the up-to-date download state.
     */
    private void startPendingLogoSync(){
        Intent intent = new Intent(context, SyncDataService.class);
        intent.setAction("com.lorverex.billsapp.services.action.PENDING_LOGOS");
        SyncDataService.enqueue(context, intent);
    }

    /**
     * Maps the four known format types to display names by position in the template_names array,
     * so that array needs at least four entries. For example, "Template_2" returns
     * templateNames[1]. Any other token comes back unchanged, and null stays null.
     */
    private String resolveTemplateName(String token) {
        if (token != null){
            String[] templateNames = context.getResources().getStringArray(R.array.template_names);
            switch(token) {
                case "Template_1":
                    return templateNames[0];
                case "Template_2":
                    return templateNames[1];
                case "Template_3":
                    return templateNames[2];
                case "Template_4":
                    return templateNames[3];
                default:
                    return token;
            }
        }
        return null;
    }

    /**
     * Returns true only after the formats are saved and the logo job is queued. It returns false
     * on an upgrade flag, a missing token, a server error or any exception.
     */
    public boolean syncSelfFormats(){
        // The upgrade check runs before taking the lock, so a blocked app never waits on another
        // sync.
        boolean forceUpdate = settings.getBoolean(context.getString(R.string.app_upgrade), false);
        if (forceUpdate){
            Log.e("GetSelfFormat","App needs to be upgraded");
            return false;
        }
        // The lock is on the class, so it serialises calls across all instances, not just this
        // one.
        synchronized (SelfFormatsFetcher.class) {
            String ac_id = AppUtils.getAuthToken(context);

            if (ac_id != null) {
                ArrayList<InvoiceTemplate2> allFormats = new ArrayList<>();
                ApiClient mClient = ApiClient.getInstance(context);
                int onRecord = 0;
                // An empty date is sent on the first sync, when nothing has been stored yet.
                String lastUpdateDate = settings.getString(context.getString(R.string.sp_formats_update_date), "");
                // Captured before the request, so formats changed while this call runs are still
                // newer than the saved date next time.
                String currUpdateDate = AppUtils.getUtcTimestamp();
                try {
                    Map<String, String> dataSet = new HashMap<>();
                    dataSet.put("token", ac_id);
                    dataSet.put("updatedate", lastUpdateDate);

                    JSONArray allRecords = mClient.post(formatsUrl, dataSet);

                    if (allRecords == null){
                        Log.e("GetSelfFormat", "Null response from server");
                        return false;
                    }
                    // A missing element 0 or last_error throws and is caught by the handler at the
                    // end, giving false.
                    int error = allRecords.getJSONObject(0).getInt("last_error");
                    if (error != 0) {
                        //Error occured in web server
                        int statusCode = error;
                        switch (statusCode) {
                            case 1001:
                                //Authentication failure
                                Log.e("GetSelfFormat","Authentication failure");
                                AppUtils.refreshSelectedCompany(context);
                                return false;
                            default:
                                Log.e("GetSelfFormat","Server error: "+statusCode);
                                return false;
                        }
                    } else {
                        JSONArray objArray = allRecords.getJSONObject(1).getJSONArray("getselfformats3");
                        String defaultToken = null;
                        // Every record is parsed before anything is saved, so one bad record
                        // aborts the whole batch with nothing written.
                        while (onRecord < objArray.length()) {
                            String formatToken = objArray.getJSONObject(onRecord).getString("formattoken");
                            String name = resolveTemplateName(objArray.getJSONObject(onRecord).getString("formattype"));
                            int version = objArray.getJSONObject(onRecord).getInt("version");
                            String items = objArray.getJSONObject(onRecord).getString("items");

                            InvoiceTemplate2 t = new InvoiceTemplate2(formatToken,name,version,items,1, 1);
                            allFormats.add(t);

                            // Only the first non-receipt format in server order becomes the
                            // default; after that defaultToken is no longer null. The comparison
                            // uses the resolved name, and Template_Receipt is not in the mapping,
                            // so it passes through as is.
                            if (settings.getString(context.getString(R.string.sp_pref_invoice_format), null) == null && defaultToken == null && name != null && !name.equals("Template_Receipt")) {
                                //No format selected yet
                                //set as default once the formats are saved
                                defaultToken = formatToken;
                            }
                            onRecord = onRecord + 1;
                        }

                        //Update to database
                        FormatInfo formatInfo = FormatInfo.getInstance(context);
                        // Each format is saved first, then its logo state is checked against the
                        // file on disk.
                        for (InvoiceTemplate2 format : allFormats){
                            formatInfo.saveFormat(format);

                            File logo = format.getLogoFile(context);
                            // A logo marked as downloaded whose file no longer exists is reset, so
                            // the pending-logo job fetches it again.
                            if (formatInfo.isLogoDownloaded(format.getFormatToken()) && logo != null && !logo.exists()){
                                //Downloaded logo deleted
                                formatInfo.resetLogoDownloaded(format.getFormatToken());
                            }
                        }
                        // Written only after all formats are saved, so the preferred token always
                        // refers to a stored format.
                        if (defaultToken != null){
                            settings.putString(context.getString(R.string.sp_pref_invoice_format), defaultToken);
                        }

                        //Update last update date
                        settings.putString(context.getString(R.string.sp_formats_update_date),currUpdateDate);

                        // Because the request is incremental, an empty list is normal once formats
                        // exist. This flag limits creating a default format to a user who has
                        // never received any.
                        boolean isFormatFetched = settings.getBoolean(context.getString(R.string.sp_fetched_formats), false);
                        if (allFormats.size() > 0){
                            if (!isFormatFetched){
                                settings.putBoolean(context.getString(R.string.sp_fetched_formats),true);
                            }
                        }else {
                            if (!isFormatFetched) {
                                //Server has no formats created
                                //Create default one
                                formatInfo.addDefaultFormat(context);
                            }
                        }

                        //Check for any logos
                        startPendingLogoSync();
                        return true;
                    }
                } catch (Exception je) {
                    if (AppUtils.debugMode){
                        je.printStackTrace();
                    }
                }
            }else{
                Log.e("GetSelfFormat","Invalid token");
            }
            return false;
        }
    }
}
