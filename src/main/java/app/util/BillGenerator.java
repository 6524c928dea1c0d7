/*
 * Turns a shopping cart into a saved bill: the constructor copies the cart's lines, type, coupon
 * reference and mode, and resolves the billed party, then generate() drives the rest. createBill()
 * sums the lines, adds tax charges, reads profile, format, numbering and template preferences, and
 * packs everything into JSON for a Bill, giving null whenever it cannot build one. generate() then
 * checks stock and field sizes, inserts the bill, queues it for sync, records the used bill number
 * and opens the bill screen. The shared NumberFormat is used both to parse charge values and to
 * format the total, so its grouping flag is toggled around the formatting step.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.ViewBillActivity;
import com.lorverex.billsapp.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;

import app.model.Bill;
import app.model.BillCategory;
import app.model.Customer;
import app.model.InvoiceDocument;
import app.model.InvoiceFormat;
import app.model.InvoiceTemplate2;
import app.model.LineItem;
import app.model.ProfileDetails;
import app.model.ProfileRecord;
import app.model.ShoppingCart;
import app.model.TaxEntry;

import app.storage.BillCategoryStore;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.FormatInfo;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.storage.TaxInfoManager;

public class BillGenerator {

  /**
   * Used for preferences, resources, stores, toasts and starting activities, so it must be an
   * activity-capable context for startActivity in generate().
   */
  private Context context;
  /**
   * The party being billed, resolved once in the constructor; its fields fill the payer JSON and
   * its state code drives the GST split.
   */
  private Customer business;
  /**
   * Raw list of LineItem objects taken from the cart and read through unchecked casts.
   */
  private ArrayList items;
  private PreferenceStore preferences;
  /**
   * Category names in display order: stored categories first, then the built-in defaults, so an
   * index saved in preferences maps into this combined list.
   */
  private ArrayList itemNames = new ArrayList<>();
  /**
   * Taken from the cart's quantity field: 2 selects quote numbering and quote titles, 3 marks the
   * bill delivered with an is_quote value of "3", and 1 or 3 use the invoice counter.
   */
  private int billType = 1;
  private String reference = null;
  private NumberFormat format = null;
  /**
   * Cart mode string; "1" and "2" make the due timestamp the current time, and any other value
   * sets the bill due date instead.
   */
  private String buildBill;

  public BillGenerator (Context ctx, ShoppingCart cart) {
    // US locale with exactly two decimals and HALF_UP, so 12.345 formats as "12.35" and 7 as
    // "7.00", and parsing expects a dot as decimal separator.
    format = NumberFormat.getInstance(Locale.US);
    format.setMaximumFractionDigits(2);
    format.setMinimumFractionDigits(2);
    format.setRoundingMode(RoundingMode.HALF_UP);
    this.context = ctx;
    preferences = PreferenceStore.getInstance(context);
    // The cart's customer id is treated as a phone number and its session id as a name when
    // looking up the billed party.
    business = loadBusiness(cart.getCustomerId(), cart.getSessionId());
    items = cart.getItems();
    billType = cart.getQuantity();
    reference = cart.getCouponCode();
    buildBill = cart.getMode();
    // Must run after the context is set because it reads stores and resources through it.
    loadItemNames();
  }

  /**
   * Each line is rounded to two places before it is added, so the total equals the sum of the
   * totals shown per line rather than one rounded grand product.
   */
  private double sumAmounts() {
    double totalAmount = 0.0D;
    for (LineItem current : (ArrayList<LineItem>) items) {
      totalAmount += AppUtils.roundTo((current.getDiscountedRateWithTax() * current.getQty()), 2);
    }
    return totalAmount;
  }

  /**
   * Same per-line sum as sumAmounts(), plus every charge of type 0 built on that sum; charges of
   * any other type are left out of the amount.
   */
  private double computeTotalWithCharges() {
    double totalAmount = 0.0;
    double charges = 0.0;
    for (LineItem current : (ArrayList<LineItem>) items) {
      totalAmount += AppUtils.roundTo((current.getDiscountedRateWithTax() * current.getQty()), 2);
    }
    JSONArray chargesArray = buildCharges(totalAmount);
    for (int i = 0; i < chargesArray.length(); i++) {
      try {
        JSONObject charge = chargesArray.getJSONObject(i);
        if (charge.getInt("type") == 0) {
          try {
            // Charge values are strings in the US format, so "1,250.00" parses as 1250; a value
            // that fails to parse adds nothing and the loop continues.
            charges += format.parse(charge.getString("value")).doubleValue();
          } catch (ParseException e) {
            if (AppUtils.debugMode) e.printStackTrace();
          }
        }
      } catch (JSONException e) {
        if (AppUtils.debugMode) e.printStackTrace();
      }
    }
    totalAmount += charges;
    return totalAmount;
  }

  /**
   * Returns false when there is no active network at all, which keeps the upload service from
   * being queued offline.
   */
  private boolean isNetworkConnected() {
    ConnectivityManager mgr =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo net = mgr.getActiveNetworkInfo();
    return net != null && net.isConnected();
  }

  private void loadItemNames() {
    itemNames.clear();
    BillCategoryStore shoppingManager = BillCategoryStore.getInstance(context);
    // The local variable hides the items field; only category names are read here.
    ArrayList items = shoppingManager.getAllCategories();
    for (BillCategory item : (ArrayList<BillCategory>) items) {
      String category = item.getCategoryName();
      itemNames.add(category);
    }
    String[] defaultItems = context.getResources().getStringArray(R.array.pref_default_category2);
    // Defaults are appended even when a stored category has the same name, so duplicates can
    // appear and shift no earlier index.
    itemNames.addAll(Arrays.asList(defaultItems));
  }

  private Customer loadBusiness(String phoneNumber, String name) {
    // With neither identifier there is nothing to look up, so a placeholder party of type
    // "DEFAULT" with no details is used.
    if (phoneNumber == null && name == null) {
      return new Customer("DEFAULT", null,
                          null, null, null,
                          null, null, null, null,
                          null, null, null, 0);
    }
    CustomerStore customerStore = CustomerStore.getInstance(context);
    String formatted = PhoneUtils.toE164(phoneNumber, context);
    Customer customer;
    // A phone that normalizes to E.164 wins over the name; the name is searched only when
    // normalization gives null.
    if (formatted != null) {
      customer = customerStore.findByTelephone(formatted);
    } else {
      customer = customerStore.findByName(name);
    }
    if (customer == null) {
      // Individual is chosen only when the phone normalized, no name was given and the phone
      // equals the device's own number; every other unknown party is custom.
      String type =
              ((formatted != null && name != null) || formatted == null
                      || !formatted.equals(AppUtils.getPhoneNumber(context))) ?
                      context.getString(R.string.BUSINESS_TYPE_CUSTOM) :
                      context.getString(R.string.BUSINESS_TYPE_INDIVIDUAL);
      customer = new Customer(type, formatted, name,
                              null, null, null, null, null, null, null,
                              null, null, 0);
    }
    return customer;
  }

  /**
   * Taxes are added only when the show-tax preference is on; otherwise, or with no taxes stored,
   * the result is an empty array and no charges apply.
   */
  private JSONArray buildCharges(double amountWithoutCharges) {
    JSONArray charges = new JSONArray();
    TaxInfoManager taxInfoManager = TaxInfoManager.getInstance(context);
    ArrayList taxEntries = taxInfoManager.getTaxes();
    boolean show_tax = preferences.getBoolean(context.getString(R.string.pref_key_show_tax), false);
    if (show_tax && taxEntries.size() > 0) {
      for (TaxEntry entry : (ArrayList<TaxEntry>) taxEntries) {
        if (!entry.isSelected()) continue;
        // Each selected tax receives the base amount and the array built so far, so the order of
        // tax entries can affect later entries.
        JSONObject chargeEntry = entry.toJsonWithItems(amountWithoutCharges, charges);
        if (chargeEntry != null) charges.put(chargeEntry);
      }
    }
    return charges;
  }

  private Bill createBill() {
    double amount = computeTotalWithCharges();
    // An empty cart or a zero or negative total yields no bill, which generate() treats as a
    // silent failure.
    if (amount <= 0D) return null;
    ProfileStore profileStore = ProfileStore.getInstance(context);
    FormatInfo formatInfo = FormatInfo.getInstance(context);
    boolean showPrice = preferences.getBoolean(context.getString(R.string.pref_prices_key), false);
    int defaultCategory =
            preferences.getInt(context.getString(R.string.pref_key_default_category2), -1);
    // A saved index outside the combined name list, including the -1 default, falls back to the
    // default type string.
    String stringName = (defaultCategory >= 0 && defaultCategory < itemNames.size()) ?
                        (String) itemNames.get(defaultCategory) :
                        context.getString(R.string.default_fragment_type);
    String textTotal;
    // Grouping is switched off only for the stored total, so 1234.5 is saved as "1234.50" rather
    // than "1,234.50", then switched back for the shared parser.
    format.setGroupingUsed(false);
    textTotal = format.format(amount);
    format.setGroupingUsed(true);
    String orderTime = AppUtils.getLocalTimestamp();
    String profileToken = preferences.getString(context.getString(R.string.pref_key_profile), "");
    String formatToken = preferences.getString(context.getString(R.string.pref_key_format), "");
    ProfileDetails profileDetails = profileStore.getProfile(profileToken);
    InvoiceTemplate2 templateDetails = formatInfo.getFormatByToken(formatToken);
    // The next number is derived from the last stored invoice number (quote number for type 2),
    // or from the default code when none is stored yet.
    String currentNumber =
            AppUtils.incrementInvoiceNumber(preferences.getString(context.getString(billType == 2 ? R.string.pref_key_quote_number : R.string.pref_invoice_number),
                                                                  AppUtils.getDefaultCode()));
    // Lines are serialized here so the GST split below can work on the JSON copies that go into
    // the document.
    JSONArray orderedItems = AppUtils.toJsonArray(items);
    String name = business.getName();
    String addr1 = business.getAddress1();
    String addr2 = business.getAddress2();
    String city = business.getCity();
    String state = business.getState();
    String pin = business.getPin();
    String email = business.getEmail();
    String tin = business.getTin();
    String code = business.getStateCode();
    String phone = business.getTelephone();
    // Any JSON failure while building a section leaves that section null instead of aborting the
    // bill.
    JSONArray payer = null;
    try {
      payer = new JSONArray();
      JSONObject payerObj = new JSONObject();
      payerObj.put("name", name);
      payerObj.put("addr1", addr1);
      payerObj.put("addr2", addr2);
      payerObj.put("city", city);
      payerObj.put("state", state);
      payerObj.put("pin", pin);
      payerObj.put("email", email);
      payerObj.put("tin", tin);
      payerObj.put("state_code", code);
      payerObj.put("phone", phone);
      payer.put(payerObj);
    } catch (JSONException err) {
      if (AppUtils.debugMode) err.printStackTrace();
      payer = null;
    }
    String narrationText =
            preferences.getString(context.getString(R.string.pref_key_invoice_narration), null);
    JSONArray narration = null;
    // The narration section exists only when a narration preference has been saved.
    if (narrationText != null) {
      try {
        narration = new JSONArray();
        JSONObject narrationObj = new JSONObject();
        narrationObj.put("narration_text", narrationText);
        narration.put(narrationObj);
      } catch (JSONException err) {
        if (AppUtils.debugMode) err.printStackTrace();
        narration = null;
      }
    }
    JSONArray currency = null;
    try {
      currency = new JSONArray();
      JSONObject currencyObj = new JSONObject();
      currencyObj.put("symbol", AppUtils.getCurrencySymbol(context));
      currency.put(currencyObj);
    } catch (JSONException err) {
      if (AppUtils.debugMode) err.printStackTrace();
      currency = null;
    }
    // Charges are rebuilt on the plain line sum, the same base computeTotalWithCharges() used for
    // the stored total.
    JSONArray charges = buildCharges(sumAmounts());
    boolean isIndia = AppUtils.isIndiaRegion(context);
    JSONArray titleArray = null;
    if (billType == 2) {
      String[] invoice_types = context.getResources().getStringArray(R.array.quote_templates);
      int invoice_type = preferences.getInt(context.getString(R.string.pref_key_quote_template), 0);
      String invoice_template_str =
              preferences.getString(context.getString(R.string.pref_key_invoice_template_str), null);
      // A non-negative saved index picks a built-in title; a negative one uses the custom title
      // string, which may be null if none was saved.
      String chosen_type =
              (invoice_type >= 0) ? invoice_types[invoice_type] : invoice_template_str;
      try {
        titleArray = new JSONArray();
        JSONObject titleDetail = new JSONObject();
        titleDetail.put("bill_title", chosen_type);
        titleDetail.put("due_date_text", "Valid till: ");
        // The tax id prefix is added only for the India region, for quotes and bills alike.
        if (isIndia) titleDetail.put("tin_prefix", AppUtils.getTaxIdLabel(context) + ":");
        titleArray.put(titleDetail);
      } catch (JSONException err) {
        if (AppUtils.debugMode) err.printStackTrace();
        titleArray = null;
      }
    } else {
      String[] invoice_types = context.getResources().getStringArray(R.array.invoice_templates);
      int invoice_type = preferences.getInt(context.getString(R.string.pref_key_invoice_type), 0);
      String invoice_template_str =
              preferences.getString(context.getString(R.string.pref_key_bill_template_str), null);
      String chosen_type =
              (invoice_type >= 0) ? invoice_types[invoice_type] : invoice_template_str;
      try {
        titleArray = new JSONArray();
        JSONObject titleDetail = new JSONObject();
        titleDetail.put("bill_title", chosen_type);
        if (isIndia) titleDetail.put("tin_prefix", AppUtils.getTaxIdLabel(context) + ":");
        titleArray.put(titleDetail);
      } catch (JSONException err) {
        if (AppUtils.debugMode) err.printStackTrace();
        titleArray = null;
      }
    }
    int versionCode = AppUtils.getVersionCode(context);
    boolean separateGst = preferences.getBoolean(context.getString(R.string.pref_key_show_split_gst), true);
    // The split runs only for India with the split preference on (default true) and a selected
    // profile.
    if (isIndia && separateGst && profileDetails != null) {
      int sourceStateCode = profileDetails.getStateCodeNumber();
      int targetStateCode = business.getStateCodeNumber();
      // A negative state code on either side means the code is unknown, so no split is attempted.
      if (sourceStateCode < 0 || targetStateCode < 0) {
        // do nothing
      } else {
        // Different state codes mark the sale as inter-state; for example codes 27 and 29 give
        // true, 27 and 27 give false.
        boolean isInter = (sourceStateCode != targetStateCode);
        ArrayList gstArrays = new ArrayList<>();
        for (int i=0;i<orderedItems.length();i++) {
          try {
            JSONObject item = orderedItems.getJSONObject(i);
            // Lines whose tax field is missing or null are skipped, and a malformed line is logged
            // in debug mode and skipped.
            JSONArray gst2 = item.isNull("tax") ? null : item.getJSONArray("tax");
            if (gst2 != null) gstArrays.add(gst2);
          } catch (JSONException err) {
            if (AppUtils.debugMode) err.printStackTrace();
          }
        }
        for (JSONArray gstDetails: (ArrayList<JSONArray>) gstArrays) {
          GstCalculator.splitGst(gstDetails,isInter);
        }
        // Charges go through the same split so tax lines and charge lines follow the same
        // inter-state choice.
        GstCalculator.splitGst(charges,isInter);
      }
    }
    InvoiceDocument invoiceDocument =
            new InvoiceDocument(orderedItems, charges, narration, payer, currency,
                    null, null, titleArray, null, null, null, showPrice,
                                versionCode, 2, orderTime);

    ProfileRecord profileInfo = null;
    if (profileDetails != null) {
      profileInfo = new ProfileRecord(profileDetails.getProfileType(),
                                      profileDetails.getProfileName(),
                                      profileDetails.getFirmName(),
                                      profileDetails.getAddress1(),
                                      profileDetails.getAddress2(),
                                      profileDetails.getCity(),
                                      profileDetails.getState(),
                                      profileDetails.getPincode(),
                                      profileDetails.getTin(),
                                      profileDetails.getStateCode(),
                                      profileDetails.getEmail(),
                                      profileDetails.getPhone2(),
                                      profileDetails.getCustomItems(),
                                      profileDetails.getFooter(),
                                      profileDetails.getHeader());
    }

    InvoiceFormat invoiceStyle = null;
    if (templateDetails != null) {
      invoiceStyle = new InvoiceFormat(templateDetails.getFormatType(),
                                       templateDetails.getLogoUri(),
                                       templateDetails.getBgImage(),
                                       templateDetails.getCustomItems());
    }
    JSONObject profileJson = (profileInfo != null ? profileInfo.toJson() : null);
    JSONObject styleJson = (invoiceStyle != null ? invoiceStyle.toJson() : null);
    String payerLink = business.getToken();
    String is_quote = "0";
    String delivered = "0";
    // Only type 3 changes these flags; types 1 and 2 keep "0" for both.
    if (billType == 3) {
      is_quote = "3";
      delivered = "1";
    }
    String due;
    String bill_due_date;
    // For modes "1" and "2" the due time is now, converted to GMT, and the bill due date keeps the
    // default date string; other modes swap the two roles.
    if ("1".equals(buildBill) || "2".equals(buildBill)) {
      due = AppUtils.getLocalTimestamp();
      bill_due_date = context.getString(R.string.DEFAULT_DATE);
      due = (due != null) ? AppUtils.toGmtTimestamp(due) :
            context.getString(R.string.DEFAULT_DATE);
    } else {
      bill_due_date = AppUtils.getLocalTimestamp();
      bill_due_date = (bill_due_date != null) ? AppUtils.toGmtTimestamp(bill_due_date) :
                      context.getString(R.string.DEFAULT_DATE);
      due = context.getString(R.string.DEFAULT_DATE);
    }
    // Without both a stored profile and a stored format no bill is built, and generate() then
    // shows the generic failure message.
    if (profileJson != null && styleJson != null) {
      return new Bill(null, stringName, AppUtils.toGmtTimestamp(orderTime), textTotal,
                      due, buildBill, invoiceDocument.toJsonString(),
                      bill_due_date, currentNumber, "", delivered,
                      "0", "", null, is_quote,
                      AppUtils.generateRandomBase32(),
                      AppUtils.getUtcTimestamp(), reference, true,
                      profileJson.toString(), styleJson.toString(), payerLink);
    }
    return null;
  }

  private boolean hasEnoughStock(Bill newBill) {
    // A null bill counts as having enough stock. Stock is checked only for inventory-enabled bills.
    if (newBill == null) return true;
    if (newBill.isInventoryEnabled() && items != null) {
      for (LineItem item : (ArrayList<LineItem>) items) {
        // The loop stops at the first line that fails the stock check.
        if (!item.checkStockAvailable(true, null, context)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns true only after the bill is stored and the bill screen is started; a null bill or a
   * stock failure returns false without any message.
   */
  public boolean generate() {
    Bill newBill = createBill();
    if (newBill == null) return false;
    // With negative stock allowed the stock check result is ignored.
    boolean allowNeg = preferences.getBoolean(context.getString(R.string.pref_key_allow_negative_stock), false);
    if (!hasEnoughStock(newBill) && !allowNeg) return false;
    if (AppUtils.debugMode) Log.d("GenerateBillContent", newBill.toString());
    String docId = null;
    BillRepository repository = BillRepository.getInstance(context);
    int msg = -1;
    // Size checks run in a fixed order and the first oversized part decides the message; none of
    // them store the bill.
    if (newBill.isDetailsOversized()) {
      msg = R.string.bill_failed_too_big_details;
    } else if (newBill.isProfileDetailOversized()) {
      msg = R.string.bill_failed_too_big_profile;
    } else if (newBill.isFormatDetailOversized()) {
      msg = R.string.bill_failed_too_big_format;
    } else if (newBill.isPaymentsOversized()) {
      msg = R.string.bill_failed_too_big_payments;
    } else {
      docId = repository.insertBill(newBill);
      Analytics.getInstance(context).logEvent("send_quick_bill", null);
    }
    // Success requires no size error and a non-empty id from the repository; an empty id falls
    // through to the generic failure toast.
    if (msg < 0 && !docId.isEmpty()) {
      // The sync task is recorded first, so the upload can run later even when the device is
      // offline now.
      repository.addSyncTask(docId, context.getString(R.string.JOB_TYPE_NEW));
      if (isNetworkConnected()) {
        Intent runIntent = new Intent(context, SyncDataService.class);
        runIntent.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
        SyncDataService.enqueue(context, runIntent);
      }
      // The destination notice is shown only when the summary query reports exactly one entry.
      if (repository.getAmountSummary(null, 1, 3, null, null, 0).getCount() == 1) {
        Toast.makeText(context, context.getString(R.string.invoice_destination_changed_info), Toast.LENGTH_LONG).show();
        Toast.makeText(context, context.getString(R.string.invoice_destination_changed_info), Toast.LENGTH_LONG).show();
      }
      // Types 1 and 3 share the invoice counter and type 2 uses the quote counter, each storing
      // the number just used so the next createBill() derives the following one from it.
      if (billType == 1 || billType == 3) {
        String newInvoiceNumber = newBill.getBillNumber();
        String incrementedInvoiceNumber = AppUtils.incrementInvoiceNumber(newInvoiceNumber);
        // The number is saved only when incrementing it gives a non-empty result.
        if (!incrementedInvoiceNumber.isEmpty()) {
          preferences.putString(context.getString(R.string.pref_invoice_number),
                                newInvoiceNumber);
        }
      } else if (billType == 2) {
        String newInvoiceNumber = newBill.getBillNumber();
        String incrementedInvoiceNumber = AppUtils.incrementInvoiceNumber(newInvoiceNumber);
        if (!incrementedInvoiceNumber.isEmpty()) {
          preferences.putString(context.getString(R.string.pref_key_quote_number),
                                newInvoiceNumber);
        }
      }
      // Counts every stored bill; a missing value starts from 0, so the first bill saves 1.
      int numBills = preferences.getInt(context.getString(R.string.pref_bills_created), 0);
      numBills++;
      preferences.putInt(context.getString(R.string.pref_bills_created), numBills);
      preferences.putBoolean(context.getString(R.string.pref_show_direct_item), false);
      Toast.makeText(context, context.getString(R.string.hint_sending_invoice), Toast.LENGTH_LONG).show();
      Intent viewBill = new Intent(context, ViewBillActivity.class);
      // The bill screen receives the new id and a flag asking it to print.
      viewBill.putExtra("_id", docId);
      viewBill.putExtra("print", true);
      context.startActivity(viewBill);
    } else {
      if (msg < 0) msg = R.string.failed_create_invoice;
      Toast.makeText(context, context.getString(msg), Toast.LENGTH_LONG).show();
      return false;
    }
    return true;
  }
}
