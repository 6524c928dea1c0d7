package app.autosave;

import android.content.Context;
import android.net.Uri;

/**
 * Gets the short link for a bill's view URL. No link-shortening service can be had here, so the
 * link handed back is the given URL itself. The callback runs on its own thread, as a service's would.
 */
public class MessageSender {
    public interface MessageCallback {
        void onSuccess(Uri link);

        void onFailure();
    }

    public MessageSender(Context context) {
    }

    public void showMessage(final String url, final MessageCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (url == null || url.isEmpty()) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(Uri.parse(url));
                }
            }
        }).start();
    }
}
