package app.metrics;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP transport for the Google API clients. When the system property billsapp.drive.url names a
 * base URL (a Drive replacement server), requests for https://www.googleapis.com/ go there instead.
 */
public final class MetricsFactory {
    public static final String DRIVE_URL_SETTING = "billsapp.drive.url";
    private static final String GOOGLE_APIS = "https://www.googleapis.com/";

    private MetricsFactory() {
    }

    public static HttpTransport create() {
        final String base = System.getProperty(DRIVE_URL_SETTING, "");
        if (base.isEmpty()) {
            return new NetHttpTransport();
        }
        return new NetHttpTransport.Builder().setConnectionFactory(url -> {
            String target = url.toString();
            if (target.startsWith(GOOGLE_APIS)) {
                target = (base.endsWith("/") ? base : base + "/") + target.substring(GOOGLE_APIS.length());
            }
            return (HttpURLConnection) new URL(target).openConnection();
        }).build();
    }
}
