/*
 * Shows a bill as an HTML template page in a WebView and fills it by calling the page's JavaScript
 * setter functions with JSON payloads once the page has loaded. setBill is the entry point: it
 * reads the seller profile from the bill, chooses the format settings, shows a progress dialog,
 * loads the template page and starts a PaymentUrlTask. onCreate must run before setBill, because
 * it reads the arguments and creates the preference store and dialog; onCreateView must also run
 * first, because it creates the WebView. Both onPageFinished and the payment task callback call
 * loadUpiPaymentUrl, so whichever finishes later pushes the final QR values.
 */
package app.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;

import app.model.Bill;
import app.model.InvoiceFormat;
import app.model.InvoiceTemplate2;
import app.model.PaymentLedger;
import app.model.ProfileRecord;

import app.storage.FormatInfo;
import app.storage.PreferenceStore;

import app.util.AppUtils;
import app.util.PaymentUrlTask;

/**
 * Fragment that renders one bill and receives the payment URL and QR bitmap from PaymentUrlTask
 * through the callback interface.
 */
public class BillReviewFragment extends Fragment implements PaymentUrlTask.PaymentUrlCallback {
  /**
   * Bill type from the arguments, 1 when absent; only the value 2 adds a due date to the layout
   * payload.
   */
  private int billType;
  private Bill bill;
  private PreferenceStore preferences;
  private ProgressDialog progressDialog;
  private WebView webView;
  private InvoiceFormat settings;
  private ProfileRecord seller;
  /**
   * Format type override from the arguments; when non-null it also makes onCreateView load the
   * built-in sample bill.
   */
  private String format;
  /**
   * Custom items parsed from the "data" argument; when set they replace the custom items in the
   * format settings.
   */
  private JSONArray itemData;
  /**
   * When true, setBill takes the format from the user's saved template instead of the format
   * stored with the bill.
   */
  private boolean preview = false;
  /**
   * Already quoted JavaScript literal of the payment URL, set only by onPaymentUrlReady and
   * cleared by setBill.
   */
  private String qrData = null;
  private String qrImageUrl = null;

  /**
   * Doubles each backslash so the text can sit inside a JavaScript string literal; the regex
   * "\\\\" matches one backslash and the replacement writes two, so a\b becomes a\\b. Null input
   * returns null.
   */
  private String escapeBackslashes(@Nullable final String value) {
    return (value != null) ? value.replaceAll("\\\\", "\\\\\\\\") : null;
  }

  /**
   * Reads layoutdata[0].due_date_text from the bill details JSON; any missing key or bad JSON
   * throws JSONException, which is caught, so the result is null. The sample bill has no
   * due_date_text and so yields null.
   */
  private String getDueDate() {
    String details = this.bill.getDetails();
    String duedate = null;
    try {
      JSONObject json = new JSONObject(details);
      JSONArray jsonarray = json.getJSONArray("layoutdata");
      JSONObject layoutdata = jsonarray.getJSONObject(0);
      duedate = layoutdata.getString("due_date_text");
    } catch (JSONException ex) {
      if (AppUtils.debugMode) {
        ex.printStackTrace();
      }
    }
    return duedate;
  }

  /**
   * True only when there is an active network that reports itself connected; no active network
   * gives false.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager manager = (ConnectivityManager) requireContext().
      getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
    return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
  }

  /**
   * Builds a fixed bill used to preview a format. The numbers are consistent: items total
   * 150+175+75+258+75 = 733, plus taxes 36.65+42.51 gives 812.16, minus the 57.00 discount gives
   * 755.16, and the -0.16 round-up gives the 755.0 amount. With 500 already paid, startQrCodeTask
   * asks for 255.00.
   */
  private Bill createSampleBill() {
    final String token = "130517/0001";
    String ownertoken = "ad30b59e03fa8bce201a7b886d33c2ff51d0b8562c5a44cc";
    String custname = "Sample";
    String amount = "755.0";
    String date = "2017-05-13 02:02:36";
    String lastupdate = "2017-05-13 02:07:03";
    String status = "1";
    String type = "2";
    String owner = "0";
    String desc = null;
    String email = null;
    String csttoken = null;
    String details = "{\"version\":3," +
      "\"items\":[{\"name\":\"Item 1\",\"qty\":1,\"rate\":150},{\"name\":\"Item 2\",\"qty\":1,\"rate\":175},{\"name\":\"Item 3\",\"qty\":5,\"rate\":15},{\"name\":\"Item 4\",\"qty\":1,\"rate\":258},{\"name\":\"Item 5\",\"qty\":1,\"rate\":75}]," +
      "\"tax\":[{\"name\":\"Service Tax(5.00%)\",\"type\":0,\"value\":\"36.65\",\"percent\":5},{\"name\":\"VAT(5.80%)\",\"type\":0,\"value\":\"42.51\",\"percent\":5.8}]," +
      "\"narration\":[{\"narration_text\":\"All items are tax inclusive\"}]," +
      "\"payerdetails\":[{\"name\":\"Client Name\",\"addr1\":\"Address line 1\",\"addr2\":\"Address line 2\",\"city\":\"City\",\"state\":\"State\",\"pin\":\"123456\",\"email\":\"sample@mail.com\",\"tin\":\"145636\"}]," +
      "\"currency\":[{\"symbol\":\"Rs.\"}]," +
      "\"shipping\":[{\"amount\":0,\"tracking\":\"\"}]," +
      "\"discount\":[{\"discount_value\":\"57.00\"}]," +
      "\"roundup\":[{\"rounded_value\":\"-0.16\"}]," +
      "\"layoutdata\":[{\"bill_title\":\"INVOICE\"}]}";
    String duedate = "1970-01-01 00:00:00";
    String pos = "0";
    String syncdate = "2017-05-14 06:35:08";
    String payments = "{\"version\":1," +
      "\"total\":500," +
      "\"paymentitems\":[{\"type\":\"Cash\",\"amount\":500,\"date\":\"2017-05-13 07:37:03\",\"reference\":\"\",\"isgenerate\":1}]}";
    Boolean isgeneratereceipt = true;
    String profile = "{\"version\":1," +
      "\"profiletype\":1," +
      "\"items\":[{\"profilename\":\"Profile Name\",\"firmname\":\"Firm Name\",\"address1\":\"Address line 1\",\"address2\":\"Address line 2\",\"city\":\"City\",\"state\":\"State\",\"pincode\":\"123456\",\"tin\":\"ABCDEF123456\",\"phone2\":\"0123-456789\",\"header\":\"www.headertext.com\",\"footer\":\"Thank You, Visit Again..!!\"}]}";
    // The Template_6 format type here is replaced in setBill, because this bill is only built when
    // the format argument is set.
    String settings = "{\"version\":1,\"formattype\":\"Template_6\",\"items\":[{\"logouri\":\"8ccda2d20fbece9c219c8e7f7c17ac1c\",\"bgimage\":\"\",\"customitems\":null}]}";
    String related = null;

    // Arguments are positional, so their order here decides which Bill field each string fills.
    return new Bill(ownertoken, custname, date, amount, lastupdate, status,
      details, duedate, token, related, owner, type, email, desc, pos,
      csttoken, syncdate, payments, isgeneratereceipt, profile,
      settings, null);
  }

  /**
   * Sets up the WebView clients, turns each payload into a quoted JavaScript literal and then
   * starts loading the template page; the payloads are pushed only when the page reports it has
   * finished.
   */
  private void loadBillPage() {
    if (AppUtils.debugMode) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    // Console messages from the page's scripts are logged only in debug mode; the handler then
    // returns the default result.
    this.webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cmsg) {
        String message = cmsg.message() + " From line " +
          cmsg.lineNumber() + " of " + cmsg.sourceId();
        if (AppUtils.debugMode) {
          Log.d("BillReviewFragment", message);
        }
        if (isNetworkAvailable()) {
          String printer = getString(R.string.btprinter);
          if ("btprinter".equals(printer)) {
            settings.getFormatType();
            try {
              PackageInfo pInfo = requireContext().getPackageManager()
                .getPackageInfo(requireContext().getPackageName(), 0);
              final int version = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
              if (AppUtils.debugMode) {
                ex.printStackTrace();
              }
            }
          }
        }
        return super.onConsoleMessage(cmsg);
      }
    });

    // Backslashes are doubled before single quotes get a backslash. Done the other way round, the
    // backslash added before each quote would itself be doubled and the literal would end early.
    String layoutData = "'" + escapeBackslashes(getBillLayoutJson().toString()).replaceAll("'", "\\\\'") + "'";
    String settings = "'" + escapeBackslashes(getSettingsJson().toString()).replaceAll("'", "\\\\'") + "'";
    String billdetail = "'" + escapeBackslashes(getBillData()).replaceAll("'", "\\\\'") + "'";
    String sellerpurchaser = "'" + escapeBackslashes(getSellerPurchaserJson().toString()).replaceAll("'", "\\\\'") + "'";
    String metadata = "'" + escapeBackslashes(getBillDetailJson().toString()).replaceAll("'", "\\\\'") + "'";
    // Without payments the captured value stays null, and string concatenation later writes
    // setPaymentDetail(null) rather than a quoted string.
    String payments = this.bill.getPayments();
    if (payments == null) {
      payments = null;
    } else {
      payments = "'" + escapeBackslashes(payments).replaceAll("'", "\\\\'") + "'";
    }
    // The anonymous client class can capture only effectively final locals, and payments is
    // reassigned above, so final copies are taken. Their distinct names also avoid clashing with
    // the locals declared inside onPageFinished.
    final String layoutJson = layoutData;
    final String settingsJson = settings;
    final String billDataJson = billdetail;
    final String sellerJson = sellerpurchaser;
    final String detailJson = metadata;
    final String paymentJson = payments;

    // Posting to the WebView queue runs the setter calls on the UI thread after the page load. The
    // calls are issued in this order, the UPI values follow, and the progress dialog is dismissed
    // last.
    this.webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        webView.post(() -> {
          String layoutData = "javascript:setBillLayout(" + layoutJson + ")";
          webView.loadUrl(layoutData);

          String settings = "javascript:setBillFormat2(" + settingsJson + ")";
          webView.loadUrl(settings);

          String billdetail = "javascript:setBillDetail(" + billDataJson + ")";
          webView.loadUrl(billdetail);

          String sellerpurchaser = "javascript:setSellerPurchaserDetail(" + sellerJson + ")";
          webView.loadUrl(sellerpurchaser);

          String metadata = "javascript:setBillMetaData(" + detailJson + ")";
          webView.loadUrl(metadata);

          String payments = "javascript:setPaymentDetail(" + paymentJson + ")";
          webView.loadUrl(payments);

          String language = "javascript:setLanguage()";
          webView.loadUrl(language);

          // Load UPI payment url.
          loadUpiPaymentUrl();

          progressDialog.dismiss();
        });
      }
    });

    // The template URL comes from a string resource formatted with the lowercased format type, so
    // "Template_6" becomes "template_6".
    String filename = getString(R.string.billtemplate2, this.settings.getFormatType().toLowerCase());
    this.webView.loadUrl(filename);
  }

  /**
   * Packs the arguments under the keys that onCreate reads back; data is JSON array text, and
   * format may be null.
   */
  public static BillReviewFragment newInstance(int type, @Nullable String format,
    String data, boolean preview) {

    Bundle args = new Bundle();
    BillReviewFragment form = new BillReviewFragment();
    args.putInt("type", type);
    args.putString("format", format);
    args.putString("data", data);
    args.putBoolean("preview", preview);
    form.setArguments(args);
    return form;
  }

  /**
   * Returns the raw details JSON text unchanged; loadBillPage quotes it as a string literal
   * instead of reparsing it.
   */
  private String getBillData() {
    return this.bill.getDetails();
  }

  private JSONObject getSettingsJson() {
    final String logouri = this.settings.getLogoUri();
    try {
      if (logouri != null && !logouri.isEmpty()) {
        String filepath = "file://" +
          requireContext().getFilesDir().getAbsoluteFile() +
          "/logoDir/" + logouri;;
        this.settings.setLogoUri(filepath);
      }

      // Check if signature is uploaded or not.
      File signpath = requireContext().getFilesDir();
      File file = new File(signpath, "signature.png");
      final String key = getString(R.string.userinvoice_signature_key);
      boolean signnow = this.preferences.getBoolean(key, false);

      // The signature is added only when signature.png exists and the user preference is on;
      // unlike the logo, the sign URI stays set on the settings object.
      if (file.exists() && signnow) {
        Random random = new Random();
        // nextInt(7000000) gives 0 to 6999999, so the query value lies between 1000000 and 7999999
        // and the URL differs between loads, which keeps the WebView from reusing a cached image.
        int randomno = random.nextInt(7000000) + 1000000;
        String cachekey = "?cachekey=" + randomno;
        String filepath = "file://" + requireContext().getFilesDir().getAbsoluteFile()
          + "/signature.png" + cachekey;
        this.settings.setSignUri(filepath);
      }
    } catch (Exception ex) {
      if (AppUtils.debugMode) {
        ex.printStackTrace();
      }
    }
    JSONObject jsonobj = this.settings.toJson();
    this.settings.setLogoUri(logouri);
    return jsonobj;
  }

  /**
   * Builds the layout payload with the title, the due date and the optional tin prefix. With
   * org.json, put with a null value removes the key, so a missing title or due date leaves that
   * key out.
   */
  private JSONObject getBillLayoutJson() {
    JSONObject layoutJson = new JSONObject();
    try {
      final String details = this.bill.getDetails();
      String title = null;
      String duedate = null;
      String tinPrefix = null;
      try {
        JSONObject jsonobj = new JSONObject(details);
        // isNull guards against a missing layoutdata key; an empty array still makes
        // getJSONObject(0) throw, and the catch leaves both values null.
        JSONArray layoutdata = (jsonobj.isNull("layoutdata")) ? null : jsonobj.getJSONArray("layoutdata");
        if (layoutdata == null) {
          title = null;
          tinPrefix = null;
        } else {
          JSONObject layoutjson = layoutdata.getJSONObject(0);
          title = (layoutjson.isNull("bill_title")) ? null : layoutjson.getString("bill_title");
          tinPrefix = (layoutjson.isNull("tin_prefix")) ? null : layoutjson.getString("tin_prefix");
        }
      } catch (JSONException ex) {
        if (AppUtils.debugMode) {
          ex.printStackTrace();
        }
      }
      layoutJson.put("title", title);
      // Only bill type 2 reads a due date, from getDueDate.
      if (this.billType == 2) {
        duedate = getDueDate();
        layoutJson.put("dueDate", duedate);
      } else {
        layoutJson.put("dueDate", null);
      }
      if (tinPrefix != null) {
        layoutJson.put("tin_prefix", tinPrefix);
      }
    } catch (Exception ex) {
      if (AppUtils.debugMode) {
        ex.printStackTrace();
      }
    }
    return layoutJson;
  }

  /**
   * Builds the bill metadata payload. The paid flag and date depend on the status string: 1, 2,
   * 101, 102 and 103 give the due date with bill_paid "0"; 3, 201 and 301 give the paid date with
   * bill_paid "1"; any other status adds neither.
   */
  private JSONObject getBillDetailJson() {
    JSONObject detailJson = new JSONObject();
    try {
      detailJson.put("bill_no", this.bill.getBillNumber());
      detailJson.put("bill_date", this.bill.getDate());
      detailJson.put("bill_time", this.bill.getDate());
      detailJson.put("bill_total", this.bill.getAmountValue().toString());
      detailJson.put("bill_description", this.bill.getDescription());
      detailJson.put("bill_status", this.bill.getStatus());
      detailJson.put("bill_type", this.bill.getType());
      detailJson.put("is_owned", this.bill.isOwned());

      // "IN" is passed as the default country code.
      String countryCode = AppUtils.getCountryCode(requireContext(), "IN");
      detailJson.put("country_code", countryCode);

      // Get current balance for the customer of the bill.
      String custtoken = this.bill.getCustomerToken();
      boolean gstn = AppUtils.isGstEnabledFor(requireContext(), custtoken);
      int statusno = this.bill.getStatusCode();
      // The customer balance is added only when the status code is 1 and GST is enabled for that
      // customer. Type "1" uses the receivable balance and any other type uses the payable
      // balance.
      if (statusno == 1 && gstn) {
        String type = this.bill.getType();
        double balance = 0.0;
        if ("1".equals(type)) {
          balance = AppUtils.getReceivableBalance(requireContext(), custtoken);
        } else {
          balance = AppUtils.getPayableBalance(requireContext(), custtoken);
        }
        detailJson.put("current_balance", balance);
      }

      if ("1".equals(this.bill.getStatus()) ||
        "2".equals(this.bill.getStatus())) {
        detailJson.put("bill_duedate", this.bill.getDueDate());
        detailJson.put("bill_paid", "0");
      } else if ("3".equals(this.bill.getStatus())) {
        detailJson.put("bill_paiddate", this.bill.getPaidDate());
        detailJson.put("bill_paid", "1");
      } else if ("101".equals(this.bill.getStatus())) {
          detailJson.put("bill_duedate", this.bill.getDueDate());
          detailJson.put("bill_paid", "0");
      } else if ("102".equals(this.bill.getStatus())) {
          detailJson.put("bill_duedate", this.bill.getDueDate());
          detailJson.put("bill_paid", "0");
      } else if ("103".equals(this.bill.getStatus())) {
          detailJson.put("bill_duedate", this.bill.getDueDate());
          detailJson.put("bill_paid", "0");
      } else if ("201".equals(this.bill.getStatus())) {
        detailJson.put("bill_paiddate", this.bill.getPaidDate());
        detailJson.put("bill_paid", "1");
      } else if ("301".equals(this.bill.getStatus())) {
        detailJson.put("bill_paiddate", this.bill.getPaidDate());
        detailJson.put("bill_paid", "1");
      }
    } catch (Exception ex) {
      if (AppUtils.debugMode) {
        ex.printStackTrace();
      }
    }
    return detailJson;
  }

  /**
   * Asks PaymentUrlTask for a payment URL for the amount still owed, which is the bill amount
   * minus the recorded payment total. If the payments JSON fails to parse, the full amount is
   * used. The result arrives in onPaymentUrlReady.
   */
  private void startQrCodeTask() {
    final String token = this.bill.getBillNumber();
    final String desc = this.bill.getDescription();
    double total = this.bill.getAmountValue();
    final String payments = this.bill.getPayments();
    if (payments != null) {
      try {
        JSONObject jsonobj = new JSONObject(payments);
        PaymentLedger payment = new PaymentLedger(jsonobj);
        total -= payment.getTotal();
      } catch (JSONException ex) {
        if (AppUtils.debugMode) {
          ex.printStackTrace();
        }
      }
    }
    String paid = null;
    // Locale.US forces a dot as the decimal mark on any device. Two fixed decimals, no grouping
    // and HALF_UP rounding turn 755.0 - 500 into "255.00". Overpayment gives a negative value such
    // as "-10.00".
    NumberFormat nformat = NumberFormat.getInstance(Locale.US);
    nformat.setMaximumFractionDigits(2);
    nformat.setMinimumFractionDigits(2);
    nformat.setGroupingUsed(false);
    nformat.setRoundingMode(RoundingMode.HALF_UP);
    PaymentUrlTask task = new PaymentUrlTask(requireContext(), this);
    paid = nformat.format(total);
    task.execute(token, desc, paid);
  }

  /**
   * Builds seller_data and purchaser_data, each a one-element array. For generate type "3" the
   * roles swap: the bill's payer becomes the seller and the stored profile becomes the purchaser.
   * Each half has its own try, so a failure in one still lets the other be added.
   */
  private JSONObject getSellerPurchaserJson() {
    JSONObject sellerpurchaser = new JSONObject();
    JSONArray sellerJson = new JSONArray();
    JSONArray purchaserJson = new JSONArray();
    JSONObject seller = new JSONObject();
    JSONObject purchaser = new JSONObject();
    String firstname = null;
    String addr1 = null;
    String addr2 = null;
    String city = null;
    String state = null;
    String pincode = null;
    String tin = null;
    String statecode = null;
    String email = null;
    String phone = null;

    final String generateType = this.bill.getGenerateType();

    // Get seller data.
    try {
      // On this path the seller object uses the profile-style keys (firmname, address1, pincode)
      // but has no email, phone2, header or footer.
      if ("3".equals(generateType)) {
        final String details = this.bill.getDetails();
        JSONObject jsonobj = new JSONObject(details);
        JSONArray jsonarray = jsonobj.getJSONArray("payerdetails");
        JSONObject payer = jsonarray.getJSONObject(0);

        firstname = (payer.isNull("name")) ? null : payer.getString("name");
        addr1 = (payer.isNull("addr1")) ? null : payer.getString("addr1");
        addr2 = (payer.isNull("addr2")) ? null : payer.getString("addr2");
        city = (payer.isNull("city")) ? null : payer.getString("city");
        state = (payer.isNull("state")) ? null : payer.getString("state");
        pincode = (payer.isNull("pin")) ? null : payer.getString("pin");
        tin = (payer.isNull("tin")) ? null : payer.getString("tin");
        statecode = (payer.isNull("state_code")) ? null : payer.getString("state_code");

        seller.put("firmname", firstname);
        seller.put("address1", addr1);
        seller.put("address2", addr2);
        seller.put("city", city);
        seller.put("state", state);
        seller.put("pincode", pincode);
        seller.put("tin", tin);
        seller.put("state_code", statecode);
      } else {
        // The profile record supplies the seller, including header and footer text; custom items
        // are added only when present.
        firstname = this.seller.getFirmName();
        addr1 = this.seller.getAddress1();
        addr2 = this.seller.getAddress2();
        city = this.seller.getCity();
        state = this.seller.getState();
        pincode = this.seller.getPincode();
        tin = this.seller.getTin();
        statecode = this.seller.getStateCode();
        email = this.seller.getEmail();

        seller.put("firmname", firstname);
        seller.put("address1", addr1);
        seller.put("address2", addr2);
        seller.put("city", city);
        seller.put("state", state);
        seller.put("pincode", pincode);
        seller.put("tin", tin);
        seller.put("state_code", statecode);
        seller.put("email", email);
        seller.put("phone2", this.seller.getPhone2());

        if (this.seller.getCustomItems() != null) {
          seller.put("customitems", this.seller.getCustomItems());
        }
        seller.put("header", this.seller.getHeader());
        seller.put("footer", this.seller.getFooter());
      }
      sellerJson.put(seller);
      sellerpurchaser.put("seller_data", sellerJson);
    } catch (JSONException ex) {
      if (AppUtils.debugMode) {
        ex.printStackTrace();
      }
    }

    // Get purchaser data.
    try {
      // The profile becomes the purchaser using the payer-style keys (name, pin) that the other
      // branch reads from payerdetails.
      if ("3".equals(generateType)) {
        firstname = this.seller.getFirmName();
        addr1 = this.seller.getAddress1();
        addr2 = this.seller.getAddress2();
        city = this.seller.getCity();
        state = this.seller.getState();
        pincode = this.seller.getPincode();
        tin = this.seller.getTin();
        statecode = this.seller.getStateCode();
        email = this.seller.getEmail();

        purchaser.put("name", firstname);
        purchaser.put("address1", addr1);
        purchaser.put("address2", addr2);
        purchaser.put("city", city);
        purchaser.put("state", state);
        purchaser.put("pin", pincode);
        purchaser.put("tin", tin);
        purchaser.put("state_code", statecode);
        purchaser.put("email", email);
        purchaserJson.put(purchaser);
        sellerpurchaser.put("purchaser_data", purchaserJson);
      } else {
        final String details = this.bill.getDetails();
        JSONObject jsonobj = new JSONObject(details);

        // purchaser_data is added only when payerdetails exists and has at least one entry;
        // otherwise the key is absent from the result.
        if (!jsonobj.isNull("payerdetails")) {
          JSONArray jsonarray = jsonobj.getJSONArray("payerdetails");
          if (jsonarray.length() > 0) {
            JSONObject payer = jsonarray.getJSONObject(0);

            firstname = (payer.isNull("name")) ? null : payer.getString("name");
            addr1 = (payer.isNull("addr1")) ? null : payer.getString("addr1");
            addr2 = (payer.isNull("addr2")) ? null : payer.getString("addr2");
            city = (payer.isNull("city")) ? null : payer.getString("city");
            state = (payer.isNull("state")) ? null : payer.getString("state");
            pincode = (payer.isNull("pin")) ? null : payer.getString("pin");
            email = (payer.isNull("email")) ? null : payer.getString("email");
            tin = (payer.isNull("tin")) ? null : payer.getString("tin");
            statecode = (payer.isNull("state_code")) ? null : payer.getString("state_code");
            phone = (payer.isNull("phone")) ? null : payer.getString("phone");

            purchaser.put("name", firstname);
            purchaser.put("address1", addr1);
            purchaser.put("address2", addr2);
            purchaser.put("city", city);
            purchaser.put("state", state);
            purchaser.put("pin", pincode);
            purchaser.put("email", email);
            purchaser.put("tin", tin);
            purchaser.put("state_code", statecode);
            purchaser.put("phone", phone);
            purchaserJson.put(purchaser);
            sellerpurchaser.put("purchaser_data", purchaserJson);
          }
        }
      }
    } catch (JSONException ex) {
      if (AppUtils.debugMode) {
        ex.printStackTrace();
      }
    }
    return sellerpurchaser;
  }

  /**
   * Passes the stored quoted literals to setUPIPaymentURL, or two empty strings when either value
   * is missing. The third argument is always true.
   */
  private void loadUpiPaymentUrl() {
    String upiQr = "";
    if (this.qrData != null && this.qrImageUrl != null) {
      upiQr = "javascript:setUPIPaymentURL(" + this.qrData + "," + this.qrImageUrl + ",true)";
    } else {
      upiQr = "javascript:setUPIPaymentURL('', '',true)";
    }
    webView.loadUrl(upiQr);
  }

  /**
   * Reads the arguments, with bill type 1 as the default. Malformed data JSON leaves itemData
   * null. It also creates the preference store and the spinner dialog that setBill relies on.
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = this.getArguments();
    if (args != null) {
      this.billType = args.getInt("type", 1);
      this.format = args.getString("format", null);
      String data = args.getString("data", null);
      if (data != null) {
        try {
          this.itemData = new JSONArray(data);
        } catch (JSONException ex) {
          if (AppUtils.debugMode) {
            ex.printStackTrace();
          }
        }
      }
      this.preview = args.getBoolean("preview", false);
    }
    this.preferences = PreferenceStore.getInstance(requireContext());
    this.progressDialog = new ProgressDialog(requireContext());
    this.progressDialog.setMessage(getString(R.string.preparing_prompt));
    this.progressDialog.setIndeterminate(true);
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
  }

  /**
   * Stores the QR image as a base64 PNG data URL and the payment URL, both as quoted JavaScript
   * literals. This happens only when both values are present, the status is not "3" and the status
   * code is 1. The page is updated in every case, with empty values when the QR is not stored.
   */
  @Override
  public void onPaymentUrlReady(String url, Bitmap qrcode, String token, String amount) {
    if (qrcode != null && url != null &&
      !"3".equals(this.bill.getStatus()) &&
      this.bill.getStatusCode() == 1) {

      ByteArrayOutputStream bstream = new ByteArrayOutputStream();
      // PNG is lossless, so the quality value of 100 has no effect on the output.
      qrcode.compress(Bitmap.CompressFormat.PNG, 100, bstream);
      byte[] bytearray = bstream.toByteArray();
      String imgtoString = Base64.encodeToString(bytearray, Base64.DEFAULT);

      String qrimageUrl = "'data:image/png;base64," +
        escapeBackslashes(imgtoString).replaceAll("'", "\\\\'") + "'";
      String data = "'" + escapeBackslashes(url).replaceAll("'", "\\\\'") + "'";
      this.qrImageUrl = qrimageUrl;
      this.qrData = data;
    }
    loadUpiPaymentUrl();
  }

  @Override
  public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
    View view = inflator.inflate(R.layout.frag_invoice_template_2, container, false);
    this.webView = view.findViewById(R.id.billview);
    if (AppUtils.debugMode) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    this.webView.getSettings().setLoadWithOverviewMode(true);
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setDomStorageEnabled(true);
    this.webView.getSettings().setBuiltInZoomControls(true);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setAllowFileAccess(true);
    this.webView.setInitialScale(100);

    // A format argument means a preview, so the sample bill is loaded at once; otherwise nothing
    // is shown until a caller invokes setBill.
    if (this.format != null) {
      setBill(createSampleBill());
    }
    return view;
  }

  @Override
  public void onDestroyView() {
    if (this.progressDialog != null && this.progressDialog.isShowing()) {
      this.progressDialog.dismiss();
    }
    super.onDestroyView();
  }

  /**
   * Entry point for showing a bill. It parses the profile into the seller record and builds the
   * settings. Then the format and item overrides are applied, the dialog is shown, the page starts
   * loading and the QR task starts. Parse errors are caught; when no settings exist, nothing is
   * loaded.
   */
  public void setBill(final Bill bill) {
    this.bill = bill;
    // Clears the previous bill's QR values so onPageFinished does not show them for this bill.
    this.qrData = null;
    this.qrImageUrl = null;
    try {
      if (this.bill != null) {
        final String profilejson = this.bill.getProfileDetail();
        JSONObject jsonobj = new JSONObject(profilejson);
        this.seller = new ProfileRecord(jsonobj);

        // The preview path looks up the template whose token is saved in preferences and copies
        // its format type, logo, background and custom items.
        if (this.preview) {
          String templatename = null;
          final String key = getString(R.string.userinvoice_format_key);
          templatename = this.preferences.getString(key, null);
          FormatInfo formatinfo = FormatInfo.getInstance(requireContext());
          InvoiceTemplate2 format = formatinfo.getFormatByToken(templatename);
          this.settings = new InvoiceFormat(format.getFormatType(), format.getLogoUri(),
            format.getBgImage(), format.getCustomItems());
        } else {
          final String data = this.bill.getFormatDetail();
          jsonobj = new JSONObject(data);
          this.settings = new InvoiceFormat(jsonobj);
        }
      }
    } catch (JSONException ex) {
      if (AppUtils.debugMode) {
        ex.printStackTrace();
      }
    }
    // The overrides are applied after the settings are built, so the arguments take priority over
    // both the saved template and the bill's own format.
    if (this.settings != null) {
      if (this.format != null) {
        this.settings.setFormatType(this.format);
      }
      if (this.itemData != null) {
        this.settings.setCustomItems(this.itemData);
      }
      this.progressDialog.show();
      loadBillPage();
      startQrCodeTask();
    }
  }
}
