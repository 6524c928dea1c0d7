/*
 * Builds intents for system settings screens. getPrimaryIntent checks that the date settings
 * screen resolves and throws if it does not, so callers catch ActivityNotFoundException and use
 * getFallbackIntent instead.
 */
package app.autosave;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** Intents to the system's date and time settings, with the main settings as the fallback. */
public class SettingsIntentProvider {
    private final Context context;

    public SettingsIntentProvider(Context context) {
        this.context = context;
    }

    public Intent getPrimaryIntent() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new ActivityNotFoundException(Settings.ACTION_DATE_SETTINGS);
        }
        return intent;
    }

    public Intent getFallbackIntent() {
        // Returned without a resolve check, unlike the primary intent.
        return new Intent(Settings.ACTION_SETTINGS);
    }
}
