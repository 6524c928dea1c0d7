/*
 * Deletes one bill on the server and then from the local database, and reports success only when
 * both steps work. deleteBill posts the auth token and the bill token to the delete action and
 * reads the status code in the first element of the JSON reply. On code 0 it removes the local
 * record by bill number. Any other outcome returns false without touching local data: a set
 * upgrade flag, a missing token, a non-zero code or a thrown exception.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.R;
import app.storage.BillRepository;
import app.storage.PreferenceStore;
import app.util.AppUtils;

public class BillDeleter {

    /**
     * Built once when the class loads, from ServerConfig's base URL plus the action path, so a
     * later change to the billsapp.server.url system property does not reach it.
     */
    private static final String deleteBillUrl = ServerConfig.getInstance().getBaseUrl() + "/deletebill3";
    private Context context;
    private PreferenceStore preferences;

    public BillDeleter(Context context) {
        this.context = context;
        preferences = PreferenceStore.getInstance(this.context);
    }

    /**
     * billToken is the value the server receives, while billNumber is the key the local repository
     * deletes by.
     */
    public boolean deleteBill(String billToken, String billNumber) {
        if (preferences.getBoolean(context.getString(R.string.preference_upgrade_app), false)) {
            Log.e("DeleteBill", "App needs to be upgraded");
            return false;
        }
        String token = AppUtils.getAuthToken(context);
        if (token!=null) {
            ApiClient client = ApiClient.getInstance(context);
            try {
                Map params = new HashMap();
                params.put("token", token);
                params.put("billtoken", billToken);
                JSONArray result = client.post(deleteBillUrl, params);
                if (result!=null) {
                    int lastError = result.getJSONObject(0).getInt("last_error");
                    if (lastError==0) {
                        // Bill has been marked as deleted on server
                        boolean deletionResult = BillRepository.getInstance(context)
                                .deleteBill(billNumber);
                        // If the server accepted the delete but the local delete reports false,
                        // the method still returns false and the local bill stays in place.
                        if (deletionResult) {
                            if (AppUtils.debugMode) Log.i("DeleteBill", "Deleted bill # "+billToken+" successfully from local database");
                            return true;
                        }
                    } else if (lastError == 1001) {
                        // This token is obsolete
                        Log.e("DeleteBill", "Authentication failure");
                        AppUtils.refreshSelectedCompany(context);
                    } else Log.e("DeleteBill", "Failed to mark as delete on server");
                } else Log.e("DeleteBill", "Null response from server");
            } catch (Exception e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
        return false;
    }
}
