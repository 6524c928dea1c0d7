/*
 * Sends form-encoded POST requests over HTTPS and returns the reply parsed as a JSON array. It
 * also offers a GET stream opener and a raw PUT uploader. The constructor loads the allowed host
 * names into a static list, and the nested hostname verifier reads that list on every HTTPS
 * handshake, so an instance must exist before any connection is verified. post either trusts only
 * a CA certificate bundled in assets, when the server config has one, or the platform trust store.
 * Both paths share buildQuery and the same gzip-aware reading. Failures are swallowed and returned
 * as null or false.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;

import app.model.Bill;
import app.model.EventEntry;
import app.model.InvoiceDocument;
import app.storage.ApiProfileStore;
import app.storage.BillRepository;
import app.util.AppUtils;

/**
 * Wrapper around the HttpURLConnection class. Adds support for adding custom CA certificate
 * to validate server certificate.
 * Also adds support for HTTP compression using gzip.
 */
public class ApiClient {

  private Context context;
  /**
   * Static so the static verifier can reach it. Each constructor call replaces it, so the hosts
   * from the most recently built instance apply to all connections.
   */
  private static List allowedHosts;
  private static ApiClient instance;
  private ServerConfig config = null;

  public ApiClient(Context context) {
    this.context = context;
    config = ServerConfig.getInstance();
    allowedHosts = Arrays.asList(context.getResources().getStringArray(R.array.allowed_hosts));
  }

  /**
   * Synchronized so that concurrent first callers share one instance. It keeps the application
   * context because the singleton lives as long as the process. Later calls ignore their argument.
   */
  public static synchronized ApiClient getInstance(Context context) {
    if (instance == null) {
      instance = new ApiClient(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Joins URL-encoded key=value pairs (UTF-8, where a space becomes "+") with "&". The separator
   * is added before the value is checked, so a null value leaves an empty slot: {a="1", b=null,
   * c="2"} in that iteration order gives "a=1&&c=2". Pair order follows the map's iteration order,
   * which for a HashMap is not insertion order.
   */
  private String buildQuery(Map params) {
    boolean first = true;
    StringBuilder sb = new StringBuilder();
    ArrayList<String> nullParams = new ArrayList<String>();
    for (Map.Entry<String, String> item : (Set<Map.Entry>) params.entrySet()) {
      if (first)
        first = false;
      else
        sb.append("&");

      try {
        String token = item.getValue();
        if (token != null) {
          sb.append(URLEncoder.encode(item.getKey(), "UTF-8"));
          sb.append("=");
          sb.append(URLEncoder.encode(token, "UTF-8"));
        } else {
          nullParams.add(item.getKey());
        }
      } catch (UnsupportedEncodingException err) {
        // ignore
      }
    }
    // When a value was null, the bills without a customer are read and formatted into description
    // strings; the returned query does not depend on them.
    if (nullParams.size() > 0) {
      BillRepository repo = BillRepository.getInstance(context);
      ArrayList<Bill> bills = repo.getBillsWithoutCustomer();
      ArrayList<String> problemEntries = new ArrayList<String>();
      for (Bill bill : bills) {
        InvoiceDocument doc = new InvoiceDocument(bill.getDetails());
        problemEntries.add("Date: " + bill.getDate() + ", Version: " + doc.getAppVersion() + ", " +
                "Due Date: " + bill.getDueDate() + ", Status: " + bill.getStatus() + ", Sync Task: " +
                bill.getSyncType());
      }
    }
    return sb.toString();
  }

  /**
   * Performs the same request as post, but TLS accepts only chains issued by the one certificate
   * read from the configured asset. Any other server fails the handshake and the method returns
   * null.
   */
  private JSONArray postWithCertificate(String url, Map<String, String> params) {

    if (AppUtils.debugMode) {
      int slashPos = url.lastIndexOf("/");
      String func = url.substring(slashPos);
      ApiProfileStore.getInstance(context)
        .recordApiCall(new EventEntry(func, 0));
    }

    JSONArray result = null;

    try {
      // Load CA certificate
      CertificateFactory cf = CertificateFactory.getInstance("X.509");

      InputStream caInput = context.getAssets().open(config.getCertificateName());
      Certificate ca;
      try {
        ca = cf.generateCertificate(caInput);
        if (AppUtils.debugMode) {
          System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        }
      } finally {
        caInput.close();
      }

      // Create a KeyStore containing our trusted CAs
      String keyStoreType = KeyStore.getDefaultType();
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      // Loading with nulls creates an empty in-memory store, so the bundled CA is its only entry
      // and the trust managers accept nothing else.
      keyStore.load(null, null);
      keyStore.setCertificateEntry("ca", ca);

      // Create a TrustManager that trusts the CAs in our KeyStore
      String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
      tmf.init(keyStore);

      // This local shadows the Android context field, so below here "context" means the SSL
      // context; the asset read above must stay before it.
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, tmf.getTrustManagers(), null);

      URL obj = new URL(url);

      HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
      con.setHostnameVerifier(new ApprovingHostnameVerifier());

      con.setSSLSocketFactory(context.getSocketFactory());

      // Both timeouts are 30 000 ms, i.e. 30 seconds for connecting and for each read.
      con.setReadTimeout(30000);
      con.setConnectTimeout(30000);
      con.setRequestMethod("POST");
      con.setRequestProperty("Accept-Encoding", "gzip");

      con.setDoInput(true);
      con.setDoOutput(true);
      con.connect();

      // With null params no body is sent. The writer must be flushed and closed before
      // getResponseCode, which completes the request.
      if (params != null) {
        OutputStream os = con.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        BufferedWriter bwriter = new BufferedWriter(writer);
        bwriter.write(buildQuery(params));
        bwriter.flush();
        bwriter.close();
        os.close();
      }

      if (AppUtils.debugMode) {
        Log.d("HttpsConnection", "response code from server: " + con.getResponseCode());
        Log.d("HttpsConnection", "response msg from server: " + con.getResponseMessage());
      }

      // Any status other than 200, other 2xx codes included, leaves the result null without
      // reading the body.
      if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        StringBuilder sb = new StringBuilder();

        InputStream in = con.getInputStream();

        // The match is a case-insensitive substring, so "GZIP" also triggers decompression. If the
        // gzip header is rejected, the raw stream is read instead.
        String contentEncoding = con.getHeaderField("Content-Encoding");
        if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
          try {
            in = new GZIPInputStream(in);
          } catch (ZipException e) {
            // The ZipException can be thrown by GZIPInputStream constructor. If it is
            // thrown, do not use GZIPInputStream.
          }
        }

        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);

        BufferedReader br = new BufferedReader(reader);
        String output;
        while ((output = br.readLine()) != null) {
          sb.append(output);
        }
        br.close();
        // A trimmed body of two characters or fewer, such as "[]", gives null rather than an empty
        // array; "[{}]" is parsed. A body that is not a JSON array throws, and the catch turns
        // that into null as well.
        if (sb.toString().trim().length() > 2)
          result = new JSONArray(sb.toString());
      }
      con.disconnect();
    } catch (Exception e) {
      if (AppUtils.debugMode)
        e.printStackTrace();
    }
    return result;
  }

  /**
   * Sends a GET with the default trust store and the allowed-host check, and returns the response
   * stream. It returns null on any exception, including the one getInputStream throws for a status
   * of 400 or above. The connection is left open, so the caller must close the stream.
   */
  InputStream openStream(String url) {
    InputStream result = null;
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, null, new SecureRandom());

      URL obj = new URL(url);

      HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
      con.setHostnameVerifier(new ApprovingHostnameVerifier());
      con.setSSLSocketFactory(context.getSocketFactory());
      con.setRequestMethod("GET");
      con.setDoInput(true);
      con.connect();

      result = con.getInputStream();

    } catch (Exception e) {
      if (AppUtils.debugMode)
        e.printStackTrace();
    }
    return result;
  }

  /**
   * Delegates to postWithCertificate when the config has a certificate; otherwise it runs the same
   * steps with the default trust store. It returns null for a non-200 status, a short body, a
   * parse failure or an exception.
   */
  public JSONArray post(String url, Map<String, String> params) {

    if (config.hasCertificate())
      return postWithCertificate(url, params);

    if (AppUtils.debugMode) {
      int slashPos = url.lastIndexOf("/");
      String func = url.substring(slashPos);
      ApiProfileStore.getInstance(context)
        .recordApiCall(new EventEntry(func, 0));
    }

    JSONArray result = null;

    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null key and trust managers select the platform defaults, so any publicly trusted
      // certificate passes, subject to the hostname verifier.
      context.init(null, null, new SecureRandom());

      URL obj = new URL(url);

      HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
      con.setHostnameVerifier(new ApprovingHostnameVerifier());

      con.setSSLSocketFactory(context.getSocketFactory());

      con.setReadTimeout(30000);
      con.setConnectTimeout(30000);
      con.setRequestMethod("POST");
      con.setRequestProperty("Accept-Encoding", "gzip");

      con.setDoInput(true);
      con.setDoOutput(true);
      con.connect();

      if (params != null) {
        OutputStream os = con.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        BufferedWriter bwriter = new BufferedWriter(writer);
        bwriter.write(buildQuery(params));
        bwriter.flush();
        bwriter.close();
        os.close();
      }

      if (AppUtils.debugMode) {
        Log.d("HttpsConnection", "response code from server: " + con.getResponseCode());
        Log.d("HttpsConnection", "response msg from server: " + con.getResponseMessage());
      }

      if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
        StringBuilder sb = new StringBuilder();

        InputStream in = con.getInputStream();

        String contentEncoding = con.getHeaderField("Content-Encoding");
        if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
          try {
            in = new GZIPInputStream(in);
          } catch (ZipException e) {
            // The ZipException can be thrown by GZIPInputStream constructor. If it is
            // thrown, do not use GZIPInputStream.
          }
        }

        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);

        BufferedReader br = new BufferedReader(reader);
        String output;
        while ((output = br.readLine()) != null) {
          sb.append(output);
        }
        br.close();
        if (sb.toString().trim().length() > 2)
          result = new JSONArray(sb.toString());
      }
      con.disconnect();
    } catch (Exception e) {
      if (AppUtils.debugMode)
        e.printStackTrace();
    }
    return result;
  }

  /**
   * Streams the file with PUT as raw bytes in 4096-byte chunks and returns true only for status
   * 200. It uses a plain HttpURLConnection, so neither the bundled CA nor the host list applies.
   * The stream is read to its end but not closed, so the caller still owns it.
   */
  boolean upload(String url, FileInputStream fs) {
    boolean result = false;
    try {
      URL obj = new URL(url);

      HttpURLConnection con = (HttpURLConnection) obj.openConnection();
      con.setDoOutput(true);
      con.setRequestMethod("PUT");
      con.setRequestProperty("Content-Type", "application/octet-stream");

      OutputStream out = con.getOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = fs.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
      out.flush();
      out.close();

      if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
        result = true;
      else if (AppUtils.debugMode)
        Log.e("HttpsConnection", "Upload Logo :" + con.getResponseCode());
      con.disconnect();
    } catch (Exception e) {
      if (AppUtils.debugMode)
        e.printStackTrace();
    }
    return result;
  }

  // Accepts only the configured allowed hosts
  private static class ApprovingHostnameVerifier implements HostnameVerifier {
    /**
     * Approves a host only if the name is non-null, is found by exact, case-sensitive lookup in
     * the allowed list, and passes the platform's default check against the session; if any check
     * fails, the handshake is refused.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
      boolean approved = hostname != null && ApiClient.allowedHosts.contains(hostname)
          && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
      if (AppUtils.debugMode && approved) {
        Log.i("RestUtilImpl", "Approving certificate for " + hostname);
      }
      return approved;
    }
  }
}
