package app.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the server index and maps it to a base URL and a certificate file. Both maps are keyed by
 * the same index. Index 4 has a URL but no certificate entry, so hasCertificate() is false for it.
 */
public class ServerConfig {
    private static final Map certificateFiles = new HashMap();
    private static final Map serverUrls;
    private static ServerConfig instance;
    /**
     * Selects the entry used by getBaseUrl(), getCertificateName() and hasCertificate(). No method
     * shown changes it after construction.
     */
    private int serverIndex = 2;

    static {
        // Certificate file and base URL for each server index
        certificateFiles.put(0, "dev_virtualbox_apache.crt");
        certificateFiles.put(1, "certificate_ssl.crt");
        certificateFiles.put(2, "apache_in.crt");
        certificateFiles.put(3, "apache_test.crt");
        serverUrls = new HashMap();
        serverUrls.put(0, "https://192.168.1.6/");
        serverUrls.put(1, "https://192.168.1.6/");
        serverUrls.put(2, "https://www.invoicing-regional.example/");
        serverUrls.put(3, "https://203.0.113.24/");
        serverUrls.put(4, "https://www.invoicing-global.example/");
    }

    private ServerConfig() {
        // This ensures that this class cannot be instantiated from outside
    }

    /**
     * Creates the single instance on the first call. Every later call returns that same object.
     */
    public static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    public String getBaseUrl() {
        // Callers append "/<action>". With index 2 this gives the index 2 base URL +
        // "v2/index.php/addproducts". An index with no URL entry yields a string that starts with
        // "null".
        // The system property billsapp.server.url (e.g. "https://127.0.0.1:8443/"), when set,
        // stands in for the map's URL.
        return System.getProperty("billsapp.server.url", (String) serverUrls.get(serverIndex))+"v2/index.php";
    }

    String getCertificateName() {
        return (String) certificateFiles.get(serverIndex);
    }

    boolean hasCertificate() {
        return certificateFiles.get(serverIndex)!=null;
    }
}
