package data;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import models.SyncEvent;

/**
 * Keeps the listeners for sync events, each with the handler its callback is meant to run on.
 * Registering a listener again keeps its first handler.
 */
public class SyncManager {

    public interface SyncListener {
        void onSyncEvent(SyncEvent event);
    }

    private static SyncManager instance;
    private final HashMap<SyncListener, Handler> listeners = new HashMap<>();

    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) instance = new SyncManager();
        return instance;
    }

    public synchronized void addListener(SyncListener listener, Handler handler) {
        if (!listeners.containsKey(listener)) listeners.put(listener, handler);
    }

    public synchronized void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }
}
