/*
 * Reacts to connectivity broadcasts by queuing sync jobs. When a usable network is present, it
 * runs a full sync at most once per 24 hours, gated by a last-sync timestamp kept in preferences,
 * and it queues an upload sync on every connected broadcast. The timestamp is written before the
 * full sync is queued, so broadcasts that follow shortly after fall into the skip branch. Without
 * a connection it only logs.
 */
package com.lorverex.billsapp.receivers;

import app.util.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.util.Date;

import app.storage.PreferenceStore;


public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * On API 23 and up a network counts only when the active network reports a Wi-Fi, cellular,
     * Ethernet or Bluetooth transport; older releases fall back to the legacy NetworkInfo
     * connected flag. A missing active network gives false on both paths.
     */
    private Boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = cm.getActiveNetwork();
            if (nw == null) { return false; }
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(nw);
            return capabilities != null &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        }
        else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.isConnected();
        }
    }

    private void triggerFullSync(Context context) {
        Intent sctIntent = new Intent(context, SyncDataService.class);
        sctIntent.setAction("com.lorverex.billsapp.services.action.ALL");
        SyncDataService.enqueue(context, sctIntent);
        // The second job is skipped when the configured printer type is "btprinter"; the
        // same check applies to upload syncs.
        if (! context.getString(R.string.str_printer_type).equals("btprinter")) {
            // This second job carries no action, unlike the first.
            Intent sIntent = new Intent(context, SyncDataService.class);
            SyncDataService.enqueue(context, sIntent);
        }
    }

    private void triggerUploadSync(Context context) {
        Intent usctIntent = new Intent(context, SyncDataService.class);
        usctIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
        SyncDataService.enqueue(context, usctIntent);
        if (! context.getString(R.string.str_printer_type).equals("btprinter")) {
            Intent sIntent = new Intent(context, SyncDataService.class);
            SyncDataService.enqueue(context, sIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final PreferenceStore preference = PreferenceStore.getInstance(context);
        if (AppUtils.debugMode) { Log.d("NetworkStateReceiver", "Network connectivity change"); }
        // Broadcasts without extras are ignored entirely, including any sync.
        if(intent.getExtras() != null) {

            /// check if network connection is available
            if (isNetworkConnected(context)) {
                Log.i("NetworkStateReceiver", "Network is connected");
                // When no sync has been recorded, the preference returns the nosynchtime resource
                // text, which the condition below also matches directly.
                String lastSyncTimeStamp = preference.getString(context.getString(R.string.str_last_sync), context.getString(R.string.nosynchtime));
                Date lastSyncAt = AppUtils.parseDate(lastSyncTimeStamp);
                Date dateNow = AppUtils.parseDate(AppUtils.getUtcTimestamp());
                // If either timestamp fails to parse, neither condition is tested and no full sync
                // runs, though the upload sync below still does.
                if (lastSyncAt != null && dateNow != null) {
                    // 86400000 ms is 24 hours. For example, a last sync at 10:00 yesterday with
                    // now at 11:00 today gives 90000000 ms, so the full sync runs; with now at
                    // 09:00 today it gives 82800000 ms and the sync is skipped.
                    if ((dateNow.after(lastSyncAt) && (dateNow.getTime() - lastSyncAt.getTime() > 86400000l))
                            || lastSyncTimeStamp.equals(context.getString(R.string.nosynchtime)))
                    {
                        if (AppUtils.debugMode) { Log.d("NetworkStateReceiver", "syncing...: last sync at: " + lastSyncTimeStamp + " current time: " + AppUtils.getUtcTimestamp()); }
                        preference.putString(context.getString(R.string.str_last_sync), AppUtils.getUtcTimestamp());
                        triggerFullSync(context);
                    } else {if (AppUtils.debugMode) { Log.d("NetworkStateReceiver", "Ignore sync: last sync at: " + lastSyncTimeStamp + " current time: " + AppUtils.getUtcTimestamp());} }
                }

                // Runs on every connected broadcast, independent of the 24-hour gate.
                triggerUploadSync(context);
            }
            /// else check if network connection is not available
            else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                if (AppUtils.debugMode) { Log.d("NetworkStateReceiver", "There's no network connectivity"); }
            } else {
                if (AppUtils.debugMode) { Log.d("NetworkStateReceiver", "No network connectivity available"); }
            }
        }
    }

}
