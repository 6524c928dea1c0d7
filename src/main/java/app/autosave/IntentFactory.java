package app.autosave;

import android.content.Context;
import android.content.Intent;

import com.lorverex.billsapp.activities.PrintPreferences;

/** Intents for the printer settings screen and for opening the app to log in. */
public final class IntentFactory {
    private IntentFactory() {
    }

    public static Intent createSettingsIntent(Context context) {
        return new Intent(context, PrintPreferences.class);
    }

    /** The app's launcher screen, or null when the package has none. */
    public static Intent createLoginIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        return intent;
    }
}
