package app.parcel;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/** Builds the notification channels the app registers on Android 8.0 and later. */
@RequiresApi(api = Build.VERSION_CODES.O)
public class ChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
