package app.autosave;

import android.content.Context;
import android.content.Intent;

/** Restarts the app at its launcher screen with a fresh task. */
public final class AppRestarter {
    private AppRestarter() {
    }

    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
