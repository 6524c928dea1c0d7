// Stand-in for the analytics service: logs each event and its parameters, sends nothing.
package analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Analytics {
    private static Analytics instance;

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(String name, Map<String, ?> params) {
        Log.i("Analytics", name + (params == null ? "" : " " + params));
    }
}
