/*
 * Fetches one advertisement message from the server for a given ad token and stores it locally as
 * a message. Nothing is fetched when the upgrade-required preference is set. The request runs
 * inside a lock on the class object, so fetches from any instance run one at a time. The response
 * is a JSON array: element 0 carries last_error and element 1 holds the getadmessage list, of
 * which only the first entry is saved.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import app.storage.MessageStore;
import app.storage.PreferenceStore;
import app.model.Message2;
import app.util.AppUtils;

import com.lorverex.billsapp.R;

import java.util.HashMap;

import org.json.JSONArray;

public class AdMessageFetcher {
    /**
     * Built once when the class loads, from the server configuration's base URL at that moment.
     */
    private static final String adMessageUrl = ServerConfig.getInstance().getBaseUrl() +
            "/getadmessage";
    private Context context;
    private PreferenceStore prefs;

    public AdMessageFetcher(Context context) {
        this.context = context;
        this.prefs = PreferenceStore.getInstance(context);
    }

    /**
     * Returns nothing; every outcome is either logged or stored. Any exception from the request or
     * the JSON parsing is swallowed, and its trace is printed only in debug mode.
     */
    public void fetchAdMessage(String adToken) {
        String errorMessage;

        // The upgrade flag returns before any lock or network work.
        if(prefs.getBoolean(context.getString(R.string.app_needs_upgrade), false)) {
            Log.e("GetAdMessage", "App needs to be upgraded");
            return;
        }
        // Locking the class rather than the instance keeps fetchers created from different
        // contexts from overlapping.
        synchronized (AdMessageFetcher.class) {
            String token = AppUtils.getAuthToken(context);
            // Without an auth token no request is sent and only an error is logged.
            if (token != null) {
                ApiClient httpClient = ApiClient.getInstance(context);
                JSONArray jsonResponse;
                try {
                    HashMap<String, String> requestParams = new HashMap<>();
                    requestParams.put("token", token);
                    requestParams.put("adtoken", adToken);
                    jsonResponse = httpClient.post(adMessageUrl, requestParams);
                    if(jsonResponse != null) {
                        // A missing status object or key throws and falls into the catch below.
                        int errStatus = jsonResponse.getJSONObject(0).getInt("last_error");
                        if (errStatus == 0) {
                            JSONArray messages = jsonResponse.getJSONObject(1).getJSONArray("getadmessage");
                            // An empty list is a normal outcome: nothing is stored and nothing is
                            // logged.
                            if (messages.length() > 0) {
                                String msgTitle = messages.getJSONObject(0).getString("title");
                                String msgText = messages.getJSONObject(0).getString("content");
                                String msgExpiry = messages.getJSONObject(0).getString("expiry");
                                // The date is the local fetch time in UTC, while expiry is taken
                                // from the server unchanged.
                                String msgDate = AppUtils.getUtcTimestamp();

                                String msgSubtype = String.valueOf(1);
                                String msgStatusStr = String.valueOf(2);
                                // The ad token becomes the message token, with subtype 1, status
                                // 2, empty action text and no linked bill or customer.
                                Message2 message = new Message2(adToken, msgTitle, msgText, msgDate,
                                        msgExpiry, "", msgSubtype, msgStatusStr, "", null);
                                MessageStore msgDb = MessageStore.getInstance(context);
                                msgDb.saveMessage(message);
                            }
                        } else if (errStatus == 1001) {
                            Log.e("GetAdMessage", "Authentication failure");
                            // After a refresh of the selected company nothing is retried here, so
                            // the ad is only fetched again on a later call.
                            AppUtils.refreshSelectedCompany(context);
                        } else {
                            errorMessage = "Server error: " + errStatus;
                            Log.e("GetAdMessage", errorMessage);
                        }
                    } else {
                            errorMessage = "Null response from server";
                            Log.e("GetAdMessage", errorMessage);
                    }
                } catch (Exception e) {
                    if(AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e("GetAdMessage", "Invalid token");
            }
        }
    }
}
