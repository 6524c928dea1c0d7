package app.autosave;

import android.content.Context;
import android.util.Log;

import app.storage.PreferenceStore;

/**
 * Free-plan save credits: the plan checks spend one per saved record. The count is kept in the
 * app's preference store; no ad service is reachable here, so watching an ad adds none.
 */
public class AdsManager {
    /** Credits a free plan starts with. */
    static final int FREE_CREDITS = 5;
    static final String KEY_CREDITS = "free_plan_credits";

    private final PreferenceStore preferences;

    public AdsManager(Context context) {
        preferences = PreferenceStore.getInstance(context);
    }

    public int getRemainingCredits() {
        return preferences.getInt(KEY_CREDITS, FREE_CREDITS);
    }

    public int getCredits() {
        return getRemainingCredits();
    }

    public void useCredit() {
        int credits = getRemainingCredits();
        if (credits > 0) {
            preferences.putInt(KEY_CREDITS, credits - 1);
        }
    }

    public void showAd() {
        Log.i("AdsManager", "No ad available; no credit granted");
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
