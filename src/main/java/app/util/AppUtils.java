/*
 * Static helpers shared across the app, covering several groups: device checks, settings lookups,
 * selected-company details, timestamp formatting, bitmap and Base64 conversion, hashing,
 * invoice-number increments, and the bill tax breakdown in computeTaxSummary. Settings are read
 * through two store classes, app.storage.PreferenceStore (imported) and app.db.PreferenceStore
 * (fully qualified), each with its own default per key. Company data comes from
 * MasterInfoManager's selected or parent company, and several helpers return null, -1 or a fixed
 * fallback when no company is selected. Most timestamp helpers use the "yyyy-MM-dd HH:mm:ss" text
 * form with Locale.US. The static debugMode flag decides whether caught exceptions print stack
 * traces.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.autosave.AppRestarter;
import app.db.MasterInfoManager;
import app.model.Bill;
import app.model.Company;
import app.model.InvoiceDocument;
import app.model.InvoiceSummary;
import app.model.LineItem;
import app.model.ProfileRecord;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.PreferenceStore;

/**
 * Declared abstract and holding only static members, so callers use it through the class name and
 * never build an instance.
 */
public abstract class AppUtils {
    /**
     * Shared switch read by most catch blocks in this class: when true they print the stack trace,
     * otherwise the error is swallowed and the method returns its fallback value. It starts false.
     */
    public static boolean debugMode;

    /**
     * Ignores the context and returns false in every case, so any caller gating work on it never
     * takes the enabled branch.
     */
    public static boolean isFeatureEnabled(Context context) {
        return false;
    }

    /**
     * Upper-cases only the first character in the default locale and leaves the rest as is, so
     * "bILL" becomes "BILL" and "bill" becomes "Bill"; null and "" are returned unchanged.
     */
    public static String capitalize(String input) {
        String output = input;
        if (input != null && input.length() >= 1) {
            output = input.substring(0, 1).toUpperCase() + input.substring(1);
        }
        return output;
    }

    /**
     * Formats the current instant in GMT; Locale.US keeps the digits ASCII whatever the device
     * language is. On a device at UTC+5:30 showing 10:00:00, the result reads 04:30:00.
     */
    public static String getUtcTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    /**
     * Same text form as getUtcTimestamp but in the device's default zone, the zone that parseDate
     * and formatDate also use.
     */
    public static String getLocalTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Prefers the selected company's country code and falls back to the device configuration's
     * locale country, which can be "". The comparison with "IN" is case-sensitive.
     */
    public static boolean isIndiaRegion(Context context) {
        String countryCode = getCountryCode(context, null);
        if (countryCode == null) {
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        }
        return countryCode.equals("IN");
    }

    /**
     * Returns the same four-character string on every call.
     */
    public static String getDefaultCode() {
        return "0000";
    }

    /**
     * The || short-circuits from cheapest to costliest, so the process behind hasSuCommand starts
     * only when neither the build tags nor the fixed file list give a hit.
     */
    public static boolean isRooted() {
        return hasTestKeys() || hasSuFiles() || hasSuCommand();
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean isSdkVersionInRange(int start, int end) {
        return Build.VERSION.SDK_INT >= start && Build.VERSION.SDK_INT <= end;
    }

    /**
     * Build.TAGS contains "test-keys" on builds signed with test keys; a null tag string counts as
     * not matching.
     */
    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Manufacturer match ignores case; the API range 21 to 22 covers both Lollipop releases.
     */
    public static boolean isSamsungLollipop() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isSdkVersionInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Returns true at the first listed path that exists; File.exists can also be false when a path
     * is present but not visible to this app.
     */
    private static boolean hasSuFiles() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                "/data/local/su", "/su/bin/su"
        };
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * Runs "which su" and treats any line of output as a hit. Catching Throwable covers a missing
     * which binary (IOException) as well as refused execution, and both give false. The process is
     * destroyed in finally on every path.
     */
    private static boolean hasSuCommand() {
        Process process = null;
        BufferedReader commandOutput = null;
        boolean result = false;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            commandOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if ((commandOutput.readLine()) != null) {
                result = true;
            }
        } catch (Throwable t) {
            result = false;
        } finally {
            if (process != null) process.destroy();
        }
        return result;
    }
    /**
     * Gives -1 when the package manager cannot find this app's own package.
     */
    public static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Copies the app's database file into the public Downloads folder under a backup name. Nothing
     * runs unless Downloads is writable. The relative path is resolved under the data directory,
     * and File collapses its doubled separators. The log line is written even when the source file
     * is absent. Any exception, including a permission error, is swallowed.
     */
    public static void exportDatabase(Context context) {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File dataDir = Environment.getDataDirectory();
            if (downloadsDir != null && downloadsDir.canWrite()) {
                String dbPath = "//data//" + context.getPackageName() + "//databases//" + "momoclient.db";
                File file = new File(dataDir, dbPath);
                File backupFile = new File(downloadsDir, "momoclient_bkup.db");
                if (file.exists()) {
                    FileChannel source = (new FileInputStream(file)).getChannel();
                    FileChannel target = (new FileOutputStream(backupFile)).getChannel();
                    // transferFrom copies source.size() bytes into the target starting at position
                    // 0, so the backup is a byte-for-byte copy of the current file.
                    target.transferFrom(source, 0L, source.size());
                    source.close();
                    target.close();
                }
                Log.d("Utils", "Data is exported at " + backupFile.getPath());
            }
        } catch (Exception exception) {
            if(AppUtils.debugMode) {
                exception.printStackTrace();
            }
        }
    }

    // Builds the tax breakdown of a bill; returns null when line-wise and overall tax are mixed
    // or when a tax list holds both tax types.
    public static InvoiceSummary computeTaxSummary(Bill bill, Set<String> taxNames) {
        // US locale, two decimals, no grouping. Here it is used only to parse the text
        // "discount_value" of older document versions, so "12.50" reads as 12.5, and unparseable
        // text counts as a zero discount.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setGroupingUsed(false);
        InvoiceDocument doc = new InvoiceDocument(bill.getDetails());
        JSONArray taxValues = doc.getTax();
        // Overall tax means a non-empty document-level tax list, as opposed to tax lists on
        // individual items.
        boolean hasOverallTax = taxValues!=null && taxValues.length() > 0;
        JSONArray discount = doc.getDiscount();
        double percentDiscount = 0;
        double totalDiscount = 0;
        // Only the first discount entry is read. Version 4 documents give an absolute value plus a
        // percent rate; older versions give only the absolute amount, so percentDiscount stays 0.
        // The line-wise branch below applies percentDiscount, while the overall-tax and untaxed
        // branches subtract totalDiscount.
        if (discount != null) {
            try {
                JSONObject discountDetails = discount.getJSONObject(0);
                if(doc.getVersion() == 4) {
                    totalDiscount = discountDetails.getDouble("value");
                    percentDiscount = AppUtils.roundTo(discountDetails.getDouble("rate"),2);
                } else {
                    try {
                        totalDiscount = formatter.parse(discountDetails.getString("discount_value")).doubleValue();
                    }  catch (ParseException pe) {
                        totalDiscount = 0.0;
                        if(AppUtils.debugMode) {
                            pe.printStackTrace();
                        }
                    }
                }
            } catch (JSONException exx) {
                if (AppUtils.debugMode) {
                    exx.printStackTrace();
                }
            }
        }
        // Stops at the first item whose tax list is non-empty; an item that fails to parse is
        // skipped and does not end the scan.
        JSONArray items = doc.getItems();
        boolean hasLinewiseTax = false;
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                try {
                    LineItem lineItem = new LineItem(items.getJSONObject(i));
                    JSONArray lineTax = lineItem.getTax();
                    if (lineTax != null && lineTax.length() > 0) {
                        hasLinewiseTax = true;
                        break;
                    }
                } catch (JSONException ex) {

                }
            }
        }
        if (hasLinewiseTax && hasOverallTax) {
            return null;
        }
        // allTaxes collects the tax JSON objects, each given a rounded "value" below. taxTotalsMap
        // maps String.valueOf(rate), such as "18.0", to the taxable base at that rate. Untaxed
        // amounts use the literal key "0", which is separate from the "0.0" key a 0-percent tax
        // produces. taxItems holds one row per tax line for display.
        JSONArray allTaxes = new JSONArray();
        double allTaxSum = 0.0;
        double taxableSum = 0;
        double untaxedSum = 0;
        double cessSum = 0.0;
        double sgstSum = 0.0;
        double igstSum = 0.0;
        ArrayList<TaxItem> taxItems = new ArrayList<>();
        HashMap<String, Double> taxTotalsMap = new HashMap<>();

        boolean isValidTin = doc.isTinValid();
        int invoiceStateCode = doc.getStateCode();

        // Line-wise branch: items carrying tax add their base and tax amounts, while items without
        // tax add their full value to the zero-rate bucket.
        if (hasLinewiseTax && items != null) {
            for (int i = 0; i < items.length(); i++) {
                try {
                    LineItem lineItem = new LineItem(items.getJSONObject(i));
                    String productName = lineItem.getName();
                    String ecomId = lineItem.getItemHsn();
                    double salePrice = lineItem.getDiscountedRateWithTax();
                    double quantity = lineItem.getQty();
                    JSONArray lineTaxes = lineItem.getTax();
                    if(lineTaxes != null && lineTaxes.length() > 0) {
                        // The item's own discount comes off first, then the bill's percent
                        // discount is taken from what remains. For example, rate 118, item
                        // discount 0 and percentDiscount 10 give taxable 118 and finalBaseValue
                        // 106.2.
                        double taxable = lineItem.getRate() - lineItem.getDiscountAmount();
                        double finalBaseValue = taxable - (percentDiscount/100.0)*taxable;
                        double sumPercentCGST = 0.0, sumPercentSGST = 0.0;
                        // Percents of type 1 are summed into sumPercentCGST and those of type 0
                        // into sumPercentSGST; other type values add to neither. A bad entry is
                        // only logged here, and the second pass at the next loop meets it again.
                        for (int j = 0; j < lineTaxes.length(); j++) {
                            try {
                                JSONObject taxInfo = lineTaxes.getJSONObject(j);
                                if (taxInfo != null) {
                                    if (taxInfo.getInt("type") == 1) {
                                        sumPercentCGST = sumPercentCGST + taxInfo.getDouble("percent");
                                    } else if (taxInfo.getInt("type") == 0) {
                                        sumPercentSGST = sumPercentSGST + taxInfo.getDouble("percent");
                                    }
                                }
                            } catch (JSONException ex2) {
                                if (AppUtils.debugMode) {
                                    ex2.printStackTrace();
                                }
                            }
                        }
                        // The check runs per item, so by the time a later item fails, the sums
                        // from earlier items are already accumulated, but they are all dropped by
                        // returning null.
                        if(sumPercentCGST > 0.0 && sumPercentSGST > 0.0) {
                            Log.e("Tax Utility", "Invalid tax in item: " + lineItem.getName());
                            return null;
                        }
                        // Type-1 percents are treated as already included in the price, so the
                        // base is extracted by dividing by (1 + P/100). For 106.2 with P = 18 that
                        // is 90.0, and quantity 2 gives 180.00. Without type-1 tax the base is the
                        // price times quantity.
                        double itemisedPrice = 0.0, taxableItem = 0.0;
                        if(sumPercentCGST > 0) {
                            itemisedPrice = finalBaseValue / ((100.0 + sumPercentCGST)/100.0);
                            itemisedPrice = roundTo(itemisedPrice * lineItem.getQty(), 2);
                        } else {
                            itemisedPrice = roundTo(finalBaseValue * lineItem.getQty(), 2);
                        }
                        taxableItem = itemisedPrice;
                        taxableSum = taxableSum + taxableItem;
                        // Second pass over the same tax list. Here a JSONException reaches the
                        // item-level catch, so a bad entry drops the remaining taxes of this item
                        // while the entries already processed stay counted.
                        for (int j = 0; j < lineTaxes.length(); j++) {
                            JSONObject actualTax = lineTaxes.getJSONObject(j);
                            allTaxes.put(actualTax);
                            String taxName;
                            // "name" wins over "real_name"; getString throws when neither key is
                            // present, which ends this item's processing.
                            if (!actualTax.isNull("name")) {
                                taxName = actualTax.getString("name");
                            } else {
                                taxName = actualTax.getString("real_name");
                            }
                            if(taxNames != null) {
                                taxNames.add(taxName);
                            }
                            // A missing type counts as 0, which means added on top of the price,
                            // and a missing percent counts as 0.
                            int taxType = actualTax.isNull("type") ?
                                    0 : actualTax.getInt("type");
                            double taxPercent = actualTax.isNull("percent") ?
                                    0.0 : actualTax.getDouble("percent");
                            double taxAmount;
                            // For type 1, the tax inside an inclusive price is base × P / (100 +
                            // P), split by this entry's share of P. With 106.2, P = 18 and a 9
                            // percent entry: 106.2 × 18 / 118 = 16.2, then × 9 / 18 = 8.1. Other
                            // types take the percent of finalBaseValue directly.
                            if(taxType == 1) {
                                taxAmount = finalBaseValue * (sumPercentCGST) /  (100 + sumPercentCGST);
                                taxAmount = taxAmount * taxPercent / sumPercentCGST;
                            } else {
                                taxAmount = (taxPercent/100) * finalBaseValue;
                            }
                            // Rounded per item after multiplying by quantity, for example 8.1 × 2
                            // = 16.20. This rounded amount becomes the object's "value" and is
                            // added to allTaxSum.
                            double taxValue = roundTo(taxAmount * lineItem.getQty(), 2);
                            actualTax.put("value", taxValue);
                            allTaxSum += taxValue;
                            double individualTaxValue = 0.0;
                            if (taxPercent > 0) {
                                // Taxable amount behind this tax
                                individualTaxValue = (taxAmount * 100) * lineItem.getQty() / taxPercent;
                            }
                            // Classification is by the lower-cased name and checks "sgst" before
                            // "igst". An SGST entry files its base under the doubled rate (9 →
                            // "18.0") with a combined CGST/SGST row, so a CGST+SGST pair counts
                            // its base once. A name containing "gst" but neither "sgst" nor "igst"
                            // (for example "cgst") adds only to allTaxSum, not to the map, rows or
                            // sums.
                            if (taxName.toLowerCase().contains("gst")) {
                                if (taxName.toLowerCase().contains("sgst")) {
                                    double totalGst = taxPercent*2;
                                    if(taxTotalsMap.containsKey(String.valueOf(totalGst))) {
                                        Double val = taxTotalsMap.get(String.valueOf(totalGst));
                                        taxTotalsMap.put(String.valueOf(totalGst),
                                                (val==null?0.0:val)+individualTaxValue);
                                    } else {
                                        taxTotalsMap.put(String.valueOf(totalGst), individualTaxValue);
                                    }
                                    taxItems.add(new TaxItem(totalGst, ecomId, productName,
                                            individualTaxValue, "CGST", "SGST"));
                                    sgstSum = sgstSum + taxValue;
                                } else if (taxName.toLowerCase().contains("igst")) {
                                    if(taxTotalsMap.containsKey(String.valueOf(taxPercent))) {
                                        Double val = taxTotalsMap.get(String.valueOf(taxPercent));
                                        taxTotalsMap.put(String.valueOf(taxPercent),
                                                (val==null?0.0:val)+individualTaxValue);
                                    } else {
                                        taxTotalsMap.put(String.valueOf(taxPercent), individualTaxValue);
                                    }
                                    taxItems.add(new TaxItem(taxPercent, ecomId, productName,
                                            individualTaxValue, taxName));
                                    igstSum = igstSum + taxValue;
                                }
                            } else {
                                if(taxTotalsMap.containsKey(String.valueOf(taxPercent))) {
                                    Double val = taxTotalsMap.get(String.valueOf(taxPercent));
                                    taxTotalsMap.put(String.valueOf(taxPercent),
                                            (val==null?0.0:val)+individualTaxValue);
                                } else {
                                    taxTotalsMap.put(String.valueOf(taxPercent), individualTaxValue);
                                }
                                taxItems.add(new TaxItem(taxPercent, ecomId, productName,
                                        individualTaxValue, taxName));
                                if (taxName.toLowerCase().contains("cess")) {
                                    cessSum = cessSum + taxValue;
                                }
                            }
                        }
                    } else {
                        // Item without tax goes to the zero-rate bucket
                        double untaxedValue = lineItem.getDiscountedRateWithTax() * lineItem.getQty();
                        // The map and the TaxItem row get the unrounded price × quantity.
                        // taxableSum and untaxedSum get it rounded to 2 places, and the bill-level
                        // percentDiscount is not applied to untaxed items.
                        if(taxTotalsMap.containsKey("0")) {
                            Double val = taxTotalsMap.get("0");
                            taxTotalsMap.put("0",
                                    (val==null?0.0:val)+untaxedValue);
                        } else {
                            taxTotalsMap.put("0", untaxedValue);
                        }
                        taxItems.add(new TaxItem(0.0, ecomId, productName, untaxedValue));
                        double roundedVal = roundTo(lineItem.getDiscountedRateWithTax() * lineItem.getQty(), 2);
                        taxableSum = taxableSum + roundedVal;
                        untaxedSum = untaxedSum + roundedVal;
                    }
                } catch (JSONException ex) {
                    if (AppUtils.debugMode) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if(hasOverallTax){
            // Overall-tax branch: the item total uses price and quantity each rounded to 2 places,
            // and the absolute discount is subtracted once. For example, items 50 × 2 and 18 × 1
            // with no discount give 118.
            double totalSum = 0.0;
            if(items != null) {
                for (int i = 0; i < items.length(); i++) {
                    try {
                        LineItem lineItem = new LineItem(items.getJSONObject(i));
                        double price = AppUtils.roundTo(lineItem.getDiscountedRateWithTax(), 2);
                        double quantity = AppUtils.roundTo(lineItem.getQty(), 2);
                        totalSum = totalSum + price * quantity;
                    } catch (JSONException ignore) {
                    }
                }
            }
            totalSum = totalSum - totalDiscount;
            double sumPercentSGST = 0.0, sumPercentCGST = 0.0;
            for (int j = 0; j < taxValues.length(); j++) {
                try {
                    JSONObject taxInfo = taxValues.getJSONObject(j);
                    if(taxInfo != null) {
                        if (taxInfo.getInt("type") == 1) {
                            sumPercentCGST = sumPercentCGST + taxInfo.getDouble("percent");
                        } else if(taxInfo.getInt("type") == 0) {
                            sumPercentSGST = sumPercentSGST + taxInfo.getDouble("percent");
                        }
                    }
                } catch (JSONException tx) {
                    if(AppUtils.debugMode) {
                        tx.printStackTrace();
                    }
                }
            }
            // This early null return covers only the document-level tax list; mixed types on
            // additional charges are handled differently further down.
            if(sumPercentSGST > 0.0 && sumPercentCGST > 0.0) {
                // Invalid tax case, so returning
                Log.e("Tax Utility", "Invalid overall tax is applied");
                return null;
            }
            double taxableValue = 0.0;
            // As in the line-wise branch, type-1 tax is inside the total, so 118 with P = 18 gives
            // a taxable value of 100.00; otherwise the whole total is taxable.
            if(sumPercentCGST > 0) {
                taxableValue = AppUtils.roundTo(totalSum / ((100.0 + sumPercentCGST) / 100.0), 2);
            } else {
                taxableValue = roundTo(totalSum, 2);
            }
            taxableSum = taxableSum + taxableValue;
            for (int j = 0; j < taxValues.length(); j++) {
                try {
                    JSONObject provideTax = taxValues.getJSONObject(j);
                    allTaxes.put(provideTax);
                    String taxName;
                    if (provideTax.isNull("name")) {
                        taxName = provideTax.getString("real_name");
                    } else {
                        taxName = provideTax.getString("name");
                    }
                    if(taxNames != null) {
                        taxNames.add(taxName);
                    }
                    int taxType = provideTax.isNull("type")?
                            0 : provideTax.getInt("type");
                    double taxPercent = provideTax.isNull("percent") ?
                            0.0 : provideTax.getDouble("percent");
                    double value = 0;
                    // With total 118, P = 18 and a 9 percent type-1 entry: 118 × 18 / 118 = 18, ×
                    // 9 / 18 = 9. A type-0 entry of 5 percent on the same total would give 5.9.
                    if(taxType == 1) {
                        value = totalSum * (sumPercentCGST) /  (100 + sumPercentCGST);
                        value = value * taxPercent / sumPercentCGST;
                    } else {
                        value = (taxPercent/100) * totalSum;
                    }
                    double taxValue = 0;
                    // taxValue works back to the base behind this tax: 9 × 100 / 9 = 100. It is
                    // left unrounded for the map and rows, while roundedVal feeds "value",
                    // allTaxSum and the per-kind sums.
                    if (taxPercent > 0) {
                        taxValue = (value * 100)/taxPercent;
                    }
                    double roundedVal = roundTo(value, 2);
                    provideTax.put("value", roundedVal);
                    allTaxSum = allTaxSum + roundedVal;

                    String taxNameLower = taxName.toLowerCase();
                    // Same name-based classification as the line-wise branch. Rows carry "-" and
                    // "Overall Tax" in place of an item code and name.
                    if (taxNameLower.contains("gst")) {
                        if (taxNameLower.contains("sgst")) {
                            double totalGst = taxPercent*2;
                            if(taxTotalsMap.containsKey(String.valueOf(totalGst))) {
                                Double val = taxTotalsMap.get(String.valueOf(totalGst));
                                taxTotalsMap.put(String.valueOf(totalGst),
                                        (val==null?0.0:val)+taxValue);
                            } else {
                                taxTotalsMap.put(String.valueOf(totalGst), taxValue);
                            }
                            taxItems.add(new TaxItem(totalGst, "-", "Overall Tax", taxValue, "CGST", "SGST"));
                            sgstSum = sgstSum + roundedVal;
                        } else if (taxNameLower.contains("igst")) {
                            if(taxTotalsMap.containsKey(String.valueOf(taxPercent))) {
                                Double val = taxTotalsMap.get(String.valueOf(taxPercent));
                                taxTotalsMap.put(String.valueOf(taxPercent),
                                        (val==null?0.0:val)+taxValue);
                            } else {
                                taxTotalsMap.put(String.valueOf(taxPercent), taxValue);
                            }
                            taxItems.add(new TaxItem(taxPercent, "-", "Overall Tax", taxValue, taxName));
                            igstSum = igstSum + roundedVal;
                        }
                    } else {
                        if(taxTotalsMap.containsKey(String.valueOf(taxPercent))) {
                            Double val = taxTotalsMap.get(String.valueOf(taxPercent));
                            taxTotalsMap.put(String.valueOf(taxPercent),
                                    (val==null?0.0:val)+taxValue);
                        } else {
                            taxTotalsMap.put(String.valueOf(taxPercent), taxValue);
                        }
                        taxItems.add(new TaxItem(taxPercent, "-", "Overall Tax", taxValue, taxName));
                        if (taxNameLower.contains("cess")) {
                            cessSum = cessSum + roundedVal;
                        }
                    }
                } catch (JSONException ex) {
                    if (AppUtils.debugMode) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            // No tax anywhere: the item total less the absolute discount goes into the "0" bucket
            // as one row. taxableSum is assigned rather than added, which is equivalent here
            // because nothing has touched it yet in this branch.
            double total = 0.0;
            if(items != null) {
                for (int i = 0; i < items.length(); i++) {
                    try {
                        LineItem lineItem = new LineItem(items.getJSONObject(i));
                        total = total+AppUtils.roundTo(lineItem.getDiscountedRateWithTax(), 2) *
                                AppUtils.roundTo(lineItem.getQty(), 2);
                    } catch (JSONException xy) {
                    }
                }
            }
            total = total - totalDiscount;
            if(taxTotalsMap.containsKey("0")) {
                Double val = taxTotalsMap.get("0");
                taxTotalsMap.put("0",
                        (val==null?0.0:val)+total);
            } else {
                taxTotalsMap.put("0", total);
            }
            taxItems.add(new TaxItem(0.0, "-", "Overall Tax", total));
            untaxedSum = untaxedSum + AppUtils.roundTo(total, 2);
            taxableSum = untaxedSum;
        }
        // Additional charges are handled after whichever branch ran above, so their taxes and
        // bases add onto the running totals.
        JSONObject taxObject = doc.getAdditionalCharges();
        if (taxObject != null) {
            try {
                JSONArray charges = taxObject.isNull("items") ?
                        null : taxObject.getJSONArray("items");
                // Without an "items" array the summary is returned at once, holding the same
                // values the final return would give.
                if(charges == null) {
                    return new InvoiceSummary(allTaxSum, allTaxes, taxTotalsMap,
                            cessSum, sgstSum, igstSum, untaxedSum, isValidTin, invoiceStateCode,
                            bill.getType(), taxableSum, taxItems);
                }

                for (int a = 0; a < charges.length(); a++) {
                    JSONObject chargeItem = charges.getJSONObject(a);
                    // Each charge needs a numeric "value"; a missing one throws and ends charge
                    // processing at the outer catch.
                    double chargeOnTax = chargeItem.getDouble("value");
                    JSONArray providedTax = chargeItem.isNull("tax") ? null : chargeItem.getJSONArray("tax");
                    if(providedTax != null && providedTax.length() > 0) {
                        double sumPercentSGST = 0.0, sumPercentCGST = 0.0;
                        for (int j = 0; j < providedTax.length(); j++) {
                            try {
                                JSONObject taxInfo = providedTax.getJSONObject(j);
                                if (taxInfo != null) {
                                    if (taxInfo.getInt("type") == 1) {
                                        sumPercentCGST = sumPercentCGST + taxInfo.getDouble("percent");
                                    } else if (taxInfo.getInt("type") == 0) {
                                        sumPercentSGST = sumPercentSGST + taxInfo.getDouble("percent");
                                    }
                                }
                            } catch (JSONException except) {
                                if (AppUtils.debugMode) {
                                    except.printStackTrace();
                                }
                            }
                        }
                        // Unlike items and overall tax, which return null, a charge mixing both
                        // tax types returns the summary built so far, so earlier charges stay
                        // counted while this charge and any later ones are left out.
                        if (sumPercentSGST > 0.0 && sumPercentCGST > 0.0) {
                            Log.e("Tax Utility", "Invalid tax is applied to additional charges");
                            return new InvoiceSummary(allTaxSum, allTaxes, taxTotalsMap,
                                    cessSum, sgstSum, igstSum, untaxedSum, isValidTin, invoiceStateCode,
                                    bill.getType(), taxableSum, taxItems);
                        }

                        // Same inclusive extraction as for items, without a quantity: a 59 charge
                        // with P = 18 gives 50.00.
                        double itemisedPrice = 0.0, taxableItem = 0.0;
                        if(sumPercentCGST > 0) {
                            itemisedPrice = chargeOnTax / ((100.0 + sumPercentCGST)/100.0);
                            itemisedPrice = AppUtils.roundTo(itemisedPrice, 2);
                        } else {
                            itemisedPrice = AppUtils.roundTo(chargeOnTax, 2);
                        }
                        taxableItem = itemisedPrice;
                        taxableSum = taxableSum + taxableItem;

                        for (int j = 0; j < providedTax.length(); j++) {
                            JSONObject actualTax = providedTax.getJSONObject(j);
                            allTaxes.put(actualTax);
                            String taxName;
                            if (actualTax.isNull("name")) {
                                taxName = actualTax.getString("real_name");
                            } else {
                                taxName = actualTax.getString("name");
                            }
                            if(taxNames != null) {
                                taxNames.add(taxName);
                            }
                            int taxType = actualTax.isNull("type") ?
                                    0 : actualTax.getInt("type");
                            double taxPercent = actualTax.isNull("percent") ?
                                    0.0 : actualTax.getDouble("percent");
                            double val = 0;
                            // For the 59 charge with a 9 percent type-1 entry: 59 × 18 / 118 = 9,
                            // × 9 / 18 = 4.5, rounded to 4.50; the base taxItemValue is 4.5 × 100
                            // / 9 = 50.
                            if(taxType == 1) {
                                val = chargeOnTax * (sumPercentCGST) /  (100 + sumPercentCGST);
                                val = val * taxPercent / sumPercentCGST;
                            } else {
                                val = (taxPercent/100) * chargeOnTax;
                            }
                            double taxItemValue = 0;
                            if (taxPercent > 0) {
                                taxItemValue = (val * 100)/taxPercent;
                            }
                            double roundedVal = roundTo(val, 2);
                            actualTax.put("value", roundedVal);
                            allTaxSum = allTaxSum + roundedVal;
                            // Same classification and bucket keys as above. Rows are labelled
                            // "Additional-Charge" so they can be told apart from item and overall
                            // rows.
                            if (taxName.toLowerCase().contains("gst")) {
                                if (taxName.toLowerCase().contains("sgst")) {
                                    double totalGst = taxPercent*2;
                                    if(taxTotalsMap.containsKey(String.valueOf(totalGst))) {
                                        Double tempVal = taxTotalsMap.get(String.valueOf(totalGst));
                                        taxTotalsMap.put(String.valueOf(totalGst),
                                                (tempVal==null?0.0:tempVal)+taxItemValue);
                                    } else {
                                        taxTotalsMap.put(String.valueOf(totalGst), taxItemValue);
                                    }
                                    taxItems.add(new TaxItem(totalGst, "-", "Additional-Charge",
                                            taxItemValue, "CGST", "SGST"));
                                    sgstSum = sgstSum + roundedVal;
                                } else if (taxName.toLowerCase().contains("igst")) {
                                    if(taxTotalsMap.containsKey(String.valueOf(taxPercent))) {
                                        Double tempVal = taxTotalsMap.get(String.valueOf(taxPercent));
                                        taxTotalsMap.put(String.valueOf(taxPercent),
                                                (tempVal==null?0.0:tempVal)+taxItemValue);
                                    } else {
                                        taxTotalsMap.put(String.valueOf(taxPercent), taxItemValue);
                                    }
                                    taxItems.add(new TaxItem(taxPercent, "-", "Additional-Charge",
                                            taxItemValue, taxName));
                                    igstSum = igstSum + roundedVal;
                                }
                            } else {
                                if(taxTotalsMap.containsKey(String.valueOf(taxPercent))) {
                                    Double tempVal = taxTotalsMap.get(String.valueOf(taxPercent));
                                    taxTotalsMap.put(String.valueOf(taxPercent),
                                            (tempVal==null?0.0:tempVal)+taxItemValue);
                                } else {
                                    taxTotalsMap.put(String.valueOf(taxPercent), taxItemValue);
                                }
                                taxItems.add(new TaxItem(taxPercent, "-", "Additional-Charge",
                                        taxItemValue, taxName));
                                if (taxName.toLowerCase().contains("cess")) {
                                    cessSum = cessSum + roundedVal;
                                }
                            }
                        }
                    } else {
                        // An untaxed charge raises taxableSum and untaxedSum only; no row or "0"
                        // map entry is added for it, unlike untaxed items.
                        double roundedVal = roundTo(chargeOnTax, 2);
                        taxableSum = taxableSum + roundedVal;
                        untaxedSum = untaxedSum + roundedVal;
                    }
                }
            }catch (JSONException exc) {
                if (AppUtils.debugMode) {
                    exc.printStackTrace();
                }
            }
        }
        // The bill type, TIN validity and state code are passed through unchanged alongside the
        // computed totals.
        return new InvoiceSummary(allTaxSum, allTaxes, taxTotalsMap,
                cessSum, sgstSum, igstSum, untaxedSum, isValidTin, invoiceStateCode,
                bill.getType(), taxableSum, taxItems);
    }

    public static boolean isGstEnabledFor(Context context, String party) {
        // GST is reported off when the setting is off, and also when the setting is on but the
        // party is null or one of the two default walk-in or counter tokens.
        boolean isGstEnabled =
                PreferenceStore.getInstance(context).getBoolean(context.getString(R.string.key_gst_status), false);
        if(isGstEnabled && (party == null
                || context.getString(R.string.default_token_walk_in).equals(party)
                || context.getString(R.string.default_token_counter).equals(party))) {
            return false;
        }
        return isGstEnabled;
    }

    public static boolean isSyncEnabled(Context context) {
        // Defaults to true when the key was never stored.
        return PreferenceStore.getInstance(context).getBoolean(
                context.getString(R.string.key_sync_status), true);
    }

    public static boolean isPrintEnabled(Context context) {
        // Reads through app.db.PreferenceStore, not the imported app.storage class; defaults to
        // true when unset.
        return app.db.PreferenceStore.getInstance(context).getBoolean(
                context.getString(R.string.key_print_status), true);
    }

    public static boolean isPrinterSupportEnabled(Context context) {
        boolean enableSupport = false;
        // The "btprinter" flavor never gets this support. Otherwise a stored setting of 1 enables
        // it and any other stored value disables it. When nothing is stored (-1), support depends
        // on the company country being listed in the default_printer_enabled array; for example,
        // "IN" in the list gives true.
        if(!"btprinter".equals(context.getString(R.string.key_product_flavor_name))) {
            int printerSetting = PreferenceStore.getInstance(context).getInt(
                    context.getString(R.string.key_printer_setting), -1);
            if(printerSetting < 0) {
                String countryCode = getCountryCode(context, null);
                List<String> values = Arrays.asList(
                        context.getResources().getStringArray(R.array.default_printer_enabled));
                if(countryCode == null || !values.contains(countryCode)) {
                    return false;
                }
            } else if(printerSetting != 1) {
                return false;
            }
            enableSupport = true;
        }
        return enableSupport;
    }

    public static boolean isBluetoothPrinterDevice(Context context) {
        // True for either flavor resource equal to "btprinter", or when both manufacturer and
        // model exactly match the configured POS strings (case-sensitive).
        return "btprinter".equals(context.getString(R.string.key_product_flavor_type))
                || "btprinter".equals(context.getString(R.string.key_product_flavor_style))
                || (Build.MANUFACTURER.equals(context.getString(R.string.manufacturer_pos_name))
                && Build.MODEL.equals(context.getString(R.string.manufacturer_pos_model)));
    }

    public static boolean isDeviceModel(Context context) {
        // Same manufacturer check as above but against a different model resource.
        return Build.MANUFACTURER.equals(context.getString(R.string.manufacturer_pos_name))
                && Build.MODEL.equals(context.getString(R.string.manufacturer_pos_70_model));
    }

    public static int getStoredIntValue(Context context) {
        // Returns 2001 when the key was never stored.
        return PreferenceStore.getInstance(context).getInt(
                context.getString(R.string.key_internal_value), 2001);
    }

    /** 9002 while an SMS pack is active, else 9001, as SmsSubscriptionStatusTask stores it. */
    public static int getSmsSubscriptionStatus(Context context) {
        return app.db.PreferenceStore.getInstance(context).getInt(
                context.getString(R.string.kp_sms_subscription_status), 9001);
    }

    /** Payment methods (UPI links) are offered in India only. */
    public static boolean isPaymentAvailable(Context context) {
        return isIndiaRegion(context);
    }

    /** The tax options show while taxes are switched on for bills. */
    public static boolean isTaxMenuEnabled(Context context) {
        return PreferenceStore.getInstance(context).getBoolean(context.getString(R.string.enable_tax_key), false);
    }

    public static String getUserName(Context context) {
        // Null when no company is selected.
        Company company = MasterInfoManager.getInstance(context).getSelectedCompany();
        return company != null ? company.getUserName() : null;
    }

    public static String getUserEmail(Context context) {
        // Null when no company is selected.
        Company company = MasterInfoManager.getInstance(context).getSelectedCompany();
        return company != null ? company.getEmail() : null;
    }

    public static boolean isValidAlignment(int printPos) {
        // && binds tighter than ||, so the result is true for 4, 8 and 16, or for any non-zero
        // multiple of 32, negatives included. For example, 64 passes and 48 fails.
        return printPos == 4 || printPos == 8 || printPos == 16
                || printPos != 0 && printPos % 32 == 0;
    }

    public static boolean isValidGstin(String gstinRaw) {
        boolean isValid = false;
        // Fifteen characters: 2 digits, 5 letters, 4 digits, 1 letter, one of 1-9 or a letter, an
        // uppercase Z, and one letter or digit, so "22AAAAA0000A1Z5" matches. Only the Z is
        // case-sensitive.
        String gstinPattern = "^[0-9]{2}" +
                "[A-Za-z]{5}" +
                "[0-9]{4}" +
                "[A-Za-z]{1}" +
                "[1-9A-Za-z]{1}" +
                "Z" +
                "[0-9A-Za-z]{1}" + "$";
        // The input is trimmed before matching; null or empty input is false without compiling the
        // pattern.
        if (gstinRaw != null && !gstinRaw.isEmpty()) {
            Pattern p = Pattern.compile(gstinPattern);
            Matcher m = p.matcher(gstinRaw.trim());
            isValid = m.matches();
        }
        return isValid;
    }
    /**
     * Newlines and commas inside a value become spaces so each value stays a single field; no
     * quoting is used. An empty list yields just "\n".
     */
    public static String listToCsvLine(ArrayList<String> result) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = result.size();
        for (int i = 0; i < size; i++) {
            String val = result.get(i).replaceAll("\n", " ").replaceAll(",", " ");
            stringBuilder.append(val);
            if (i < size - 1) {
                stringBuilder.append(',');
            }
        }
        stringBuilder.append('\n');
        return stringBuilder.toString();
    }

    /**
     * A null element writes neither its value nor its separator, so ["a", null, "b"] gives
     * "a,b\n".
     */
    public static String jsonArrayToCsvLine(JSONArray result) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = result.length();
        for (int i = 0; i < size; i++) {
            try {
                String value = result.isNull(i)? null : result.getString(i);
                if(value != null) {
                    value = value.replaceAll("\n", " ").replaceAll(",", " ");
                    stringBuilder.append(value);
                    if (i < size - 1) {
                        stringBuilder.append(',');
                    }
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        stringBuilder.append('\n');
        return stringBuilder.toString();
    }

    /**
     * Uses the default time zone, the same one parseDate reads in.
     */
    public static String formatDate(Date date) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
        return timestamp;
    }

    public static String formatDate(Date date, String formats) {
        String timestamp = new SimpleDateFormat(formats, Locale.US).format(date);
        return timestamp;
    }

    /**
     * Returns null for null input and for text the formatter cannot parse.
     */
    public static Date parseDate(String dateStr) {
        if(dateStr == null) return null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = null;
        try {
            date = formatter.parse(dateStr);
        } catch (Exception ex) {
            if(AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return date;
    }

    /**
     * The argument is in seconds; the long multiplication by 1000 turns it into milliseconds.
     */
    public static Calendar toCalendar(long timestamp) {
        Date date = new Date(timestamp*1000);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * densityDpi is the screen's density bucket, with 25.4 mm per inch. For example, 80 mm at 320
     * dpi gives 1007.87, truncated to 1007 px.
     */
    public static int mmToPx(Context context, double mm) {
        double x_dpi = context.getResources().getDisplayMetrics().densityDpi;
        return (int) (mm * x_dpi / 25.4f);
    }

    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            return null;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        closeQuietly(inputStream);

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Images of 16384 pixels or fewer in area are decoded at full size.
        if (height * width > 16384) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = (height + (reqHeight - 1)) / reqHeight;
            final int widthRatio = (width + (reqWidth - 1)) / reqWidth;

            // Use the larger ratio so both dimensions fit within the requested size
            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        try {
            // The first decode consumed the stream, so the uri is opened again for the real
            // decode.
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        closeQuietly(inputStream);
        return bitmap;
    }

    /**
     * Parses the stored text form in the default zone. A date in the current calendar year is
     * shown as day and short month; other years also get a two-digit year after a dash.
     * Unparseable text gives null.
     */
    public static String formatRelativeDate(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat formatter_date = new SimpleDateFormat("dd MMM-yy", Locale.US);
        SimpleDateFormat formatter_date_year = new SimpleDateFormat("dd MMM", Locale.US);
        Date date = null;
        String timestamp = null;
        try {
            date = formatter.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            Calendar now = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int currentYear = now.get(Calendar.YEAR);
            if(year == currentYear){
                timestamp = formatter_date_year.format(date);
            } else {
                timestamp = formatter_date.format(date);
            }
        } catch (ParseException ex) {
            if(AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return timestamp;
    }

    /**
     * Reformats to day, short month and four-digit year; null when the text does not parse.
     */
    public static String formatDateLong(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat formatter_date = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        Date date = null;
        String timestamp = null;
        try {
            date = formatter.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            timestamp = formatter_date.format(date);
        } catch (ParseException ex) {
            if(AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return timestamp;
    }
    /**
     * Reformats to day, short month, year and 24-hour time; null when the text does not parse.
     */
    public static String formatDateTime(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat formatter_time = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
        Date date = null;
        String timestamp = null;
        try {
            date = formatter.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            timestamp = formatter_time.format(date);
        } catch (ParseException ex) {
            if(AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return timestamp;
    }

    /**
     * Keeps only the 24-hour hours and minutes; null when the text does not parse.
     */
    public static String formatTime(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat formatter_time = new SimpleDateFormat("HH:mm", Locale.US);
        Date date = null;
        String timestamp = null;
        try {
            date = formatter.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            timestamp = formatter_time.format(date);
        } catch (ParseException ex) {
            if(AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return timestamp;
    }

    /**
     * Reformats the parsed date with the caller's pattern, in Locale.US; null when the text does
     * not parse.
     */
    public static String formatDateWithPattern(String dateStr, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat formatter_time = new SimpleDateFormat(pattern, Locale.US);
        Date date = null;
        String timestamp = null;
        try {
            date = formatter.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            timestamp = formatter_time.format(date);
        } catch (ParseException ex) {
            if(AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return timestamp;
    }

    /**
     * Parses the text as device-local time and prints the same instant in GMT: at UTC+5:30,
     * 10:00:00 becomes 04:30:00. Null input is returned as null and unparseable text gives null.
     */
    public static String toGmtTimestamp(String localTimestamp) {
        String result = localTimestamp;
        if(localTimestamp != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                Date date = formatter.parse(localTimestamp);
                formatter.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
                result = formatter.format(date);
            } catch (ParseException ex) {
                result = null;
                if (AppUtils.debugMode) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Parses in the default zone, then adds the zone's raw offset before printing in that zone, so
     * at UTC+5:30, 04:30:00 becomes 10:00:00. getRawOffset leaves out daylight saving time. Null
     * or unparseable input gives null.
     */
    public static String toLocalTimestamp(String localTimestamp) {
        String result = null;
        if(localTimestamp != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                Date date = formatter.parse(localTimestamp);
                TimeZone defaultTimeZone = TimeZone.getDefault();
                int offset = defaultTimeZone.getRawOffset();
                formatter.setTimeZone(defaultTimeZone);
                date.setTime(date.getTime() + offset);
                result = formatter.format(date);
            } catch (ParseException ex) {
                if (AppUtils.debugMode) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Same raw-offset shift as toLocalTimestamp, printed with the caller's pattern instead of the
     * stored form.
     */
    public static String formatLocalDateWithPattern(String localTimestamp, String pattern) {
        String result = null;
        if(localTimestamp != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            SimpleDateFormat formatter_date = new SimpleDateFormat(pattern, Locale.US);
            try {
                Date date = formatter.parse(localTimestamp);
                TimeZone defaultTimeZone = TimeZone.getDefault();
                int offset = defaultTimeZone.getRawOffset();
                formatter.setTimeZone(defaultTimeZone);
                date.setTime(date.getTime() + offset);
                result = formatter_date.format(date);
            } catch (ParseException ex) {
                if (AppUtils.debugMode) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    public static double getReceivableBalance(Context context, String party) {
        // A null party gives 0 without touching the repository. Otherwise the result is the
        // bill-summary total minus the payment total, both queried with 1 as the third argument.
        if (party == null) {
            return 0.0;
        }
        BillRepository billRepository = BillRepository.getInstance(context);
        return billRepository.getAmountSummary(party, 1, 1, null, null, 0).getTotal()
                - billRepository.getPaymentsByPaymentDate(party, 9, 1, null, null).getTotal();
    }

    public static double getPayableBalance(Context context, String party) {
        // Mirror of getReceivableBalance with 2 as the third argument of both repository queries.
        if (party == null) {
            return 0.0;
        }
        BillRepository billRepository = BillRepository.getInstance(context);
        return billRepository.getAmountSummary(party, 1, 2, null, null, 0).getTotal()
                - billRepository.getPaymentsByPaymentDate(party, 9, 2, null, null).getTotal();
    }

    public static double roundTo(double value, int places) {
        // Multiplies by 10^places, rounds with Math.round (ties toward positive infinity) and
        // divides back. Binary doubles can land just below a tie: 2.345 × 100 is 234.4999…, so the
        // result is 2.34. Negative places throw.
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public static String generateRandomDigits() {
        // A non-negative 32-bit value in decimal, from 1 to 10 digits with no padding.
        SecureRandom random = new SecureRandom();
        return new BigInteger(32, random).toString(10);
    }

    public static String generateRandomBase32() {
        // 148 random bits printed in base 32, at most 30 digits; leading zeros are dropped, so the
        // length varies.
        SecureRandom random = new SecureRandom();
        return new BigInteger(148, random).toString(32);
    }

    public static String generateRandomHex() {
        // 64 random bits in lowercase hex, at most 16 characters, with leading zeros dropped.
        SecureRandom random = new SecureRandom();
        return new BigInteger(64, random).toString(16);
    }

    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 90 drops any alpha channel. Base64.DEFAULT inserts line breaks into the
        // output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    public static Bitmap bitmapFromBase64(String encodedImage) {
        // Base64.decode throws IllegalArgumentException on malformed text; decodeByteArray returns
        // null when the bytes are not an image.
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    // Reads the content behind the uri as Base64; null when it is larger than 48 KB
    public static String readUriAsBase64(Context context, Uri uri) {
        Cursor cursor = null;
        InputStream inputStream = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            // The size comes from the provider's "_size" column of the first row, so the check
            // happens before any bytes are read.
            int sizeIndex = cursor.getColumnIndex("_size");
            cursor.moveToFirst();
            if (cursor.getLong(sizeIndex) > 49152L) {
                return null;
            }
            inputStream = context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks into memory until end of stream. Any IOException gives null,
            // and finally closes both the cursor and the stream on every exit.
            while (true) {
                int read = inputStream.read(buffer, 0, 8192);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(cursor);
            closeQuietly(inputStream);
        }
    }

    /**
     * Accepts null; a failure while closing is ignored so cleanup in finally blocks cannot throw.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float maxSize, boolean filter) {
        // Fits the bitmap inside a maxSize square while keeping its aspect ratio, enlarging it
        // when it is smaller: 800 × 600 with maxSize 400 gives ratio 0.5 and 400 × 300.
        float ratio = Math.min(maxSize / bitmap.getWidth(), maxSize / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                Math.round(ratio * bitmap.getHeight()), filter);
    }

    public static Bitmap drawableToBitmap(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // The bitmap takes the drawable's intrinsic size, and the drawable is stretched over the
        // whole canvas.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Parses a map's toString() form, e.g. "{a=1, b=2}"
    public static HashMap<String, String> parseMap(String mapStr) {
        HashMap<String, String> map = new HashMap<>();
        try {
            // Splits on every comma and every "=", so values containing either character break
            // apart. "{a=1, b=2}" gives a → "1" and b → "2". "{}" leaves one empty pair whose
            // missing value throws, so the map comes back empty; pairs stored before a failure are
            // kept.
            String[] pairs = mapStr.substring(1, mapStr.length() - 1).split(",");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                map.put(keyValue[0].trim(), keyValue[1].trim());
            }
        } catch (Exception e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public static String formatFileSize(long size) {
        final String METRIC_KILOBYTE = " KB";
        final String METRIC_MEGABYTE = " MB";
        final String METRIC_GIGABYTE = " GB";
        final float MB = 1024*1024;
        final float KB = 1024;
        final float GB = 1024*1024*1024;
        final DecimalFormat format = new DecimalFormat("0.00");
        String result = "";
        final float size_f = size;
        // Thresholds are powers of 1024, and sizes under 1 MB are always shown in KB: 500 bytes
        // gives "0.49 KB". DecimalFormat uses the default locale's decimal separator. Sizes of
        // 1024 GB or more give "".
        if(size_f<MB) {
            result = format.format(size_f/KB) + METRIC_KILOBYTE;
        } else if(size_f<GB) {
            result = format.format(size_f/MB) + METRIC_MEGABYTE;
        } else if(size_f<(1024*GB)) {
            result = format.format(size_f/GB) + METRIC_GIGABYTE;
        }
        return result;
    }

    public static String getBadgeText(Context context) {
        String str;
        int cnt = MasterInfoManager.getInstance(context)
                .getCompanyCount();
        // With no companies the create-company label is shown; otherwise the count is padded to
        // two digits, such as "03".
        if (cnt == 0) {
            str = context.getString(R.string.activity_name_create_company);
        } else {
            str = context.getString(R.string.menu_pref_people_count_format,
                    String.format(Locale.US, "%02d", cnt));
        }
        return str;
    }

    public static String getCurrencySymbol(Context context) {
        PreferenceStore preferenceStore = PreferenceStore
                .getInstance(context);
        // Currency symbol stored in settings
        String currency_type = context.getString(R.string.company_currency_type);
        // Despite the variable name, the stored value is used as the symbol itself. Lookups then
        // go from the stored setting, to the company country's currency, to the default locale's
        // currency.
        String countryCode = preferenceStore.getString(currency_type, "");
        if (countryCode == null) {
            countryCode = "";
        }
        if(countryCode.isEmpty()) {
            try {
                countryCode = getCountryCode(context, null);
                if (countryCode != null) {
                    Locale locale = new Locale("en", countryCode);
                    // Currency.getInstance throws IllegalArgumentException for an unknown country
                    // and can return null for a country without a currency; both end in "".
                    Currency currency = Currency.getInstance(locale);
                    countryCode = currency.getSymbol();
                } else {
                    countryCode = "";
                }
            } catch (NullPointerException | IllegalArgumentException ignored) {
                countryCode = "";
            }
        }
        // Fall back to the default locale's currency, then to the US one
        if(countryCode == null) {
            countryCode = "";
        }
        if(countryCode.isEmpty()) {
            try {
                Currency loc_cur = Currency.getInstance(Locale.getDefault());
                if ((loc_cur != null)) {
                    countryCode = loc_cur.getSymbol();
                }
            } catch (NullPointerException | IllegalArgumentException ignored) {
                // Reached only when the default locale's currency lookup throws; the US currency
                // symbol is the last fallback.
                Currency currency = Currency.getInstance(new Locale("en", "US"));
                countryCode = currency.getSymbol();
            }
        }
        return countryCode;
    }

    public static String getCountryCode(Context context, String defVal) {
        // Returns the selected company's code when both company and code exist, otherwise defVal
        // unchanged, which may be null.
        Company company = MasterInfoManager
                .getInstance(context).getSelectedCompany();
        if (company != null && company.getCountryCode() != null) {
            defVal = company.getCountryCode();
        }
        return defVal;
    }

    public static String getTaxIdLabel(Context context) {
        String resStr = "TIN";
        // Passing "" as the default keeps the switch from receiving null, so an unknown or missing
        // country falls to "TIN".
        String countryCode = getCountryCode(context, "");
        switch (countryCode) {
            case "IN":
                resStr = "GSTIN";
                break;
            case "SA":
                resStr = "VAT";
                break;
            case "AE":
                resStr = "TRN";
                break;
            default:
                break;
        }
        return resStr;
    }

    public static boolean refreshSelectedCompany(Context context) {
        // Without a token nothing happens. With one, the first-count flag is cleared and the token
        // reset before the app restarts. An unsynced parent company is selected first so it is the
        // active one after restart. True is returned in both cases.
        String token = AppUtils.getAuthToken(context);
        boolean result = true;
        if (token != null) {
            MasterInfoManager infoManager = MasterInfoManager
                    .getInstance(context);
            app.db.PreferenceStore.getInstance(context)
                    .putBoolean(context.getString(
                            R.string.first_count_completed), false);
            infoManager.resetToken(token);
            Company item = infoManager.getParentCompany();
            if (item != null && !item.isSynced()) {
                infoManager.selectCompany(item.getPubtoken());
            }
            AppRestarter.restartApp(context);
        }
        return result;
    }

    /**
     * Name lookup chain: customer store name, the default counter or walk-in labels for their
     * tokens, the latest bill for this party, then the stored telephone, and finally the walk-in
     * label. Only a null party or context returns null.
     */
    public static String getPartyName(Context context, String party) {
        String result = null;
        if(party == null) {
            return result;
        }
        if(context == null) {
            return result;
        }
        CustomerStore customerStore = CustomerStore.getInstance(context);
        result = customerStore.getNameByToken(party);
        if(result == null) {
            if(party.equals(context.getString(R.string.default_token_counter))) {
                result = context.getString(R.string.default_counter_name);
            } else if(party.equals(context.getString(R.string.default_token_walk_in))){
                result = context.getString(R.string.default_walk_in_name);
            }
        }
        if(result == null) {
            BillRepository billRepository = BillRepository.getInstance(context);
            Bill bill = billRepository.getLatestBillForCustomer(party);
            if(bill != null) {
                // For bill type "0" the name is taken from the first payer entry of the details;
                // for other types it is the firm name in the stored profile JSON. A JSON error
                // leaves the lookup to the next step.
                if("0".equals(bill.getType())) {
                    String billDetails = bill.getDetails();
                    InvoiceDocument billDoc = new InvoiceDocument(billDetails);
                    JSONArray payers = billDoc.getPayerDetails();
                    if (payers != null && payers.length() > 0) {
                        try {
                            JSONObject payerDetails = payers.getJSONObject(0);
                            result = payerDetails.getString("name");
                        } catch (JSONException ignored) {
                        }
                    }
                } else {
                    String profile_msg = bill.getProfileDetail();
                    if(profile_msg != null) {
                        try {
                            JSONObject profile = new JSONObject(profile_msg);
                            ProfileRecord profileRecord = new ProfileRecord(profile);
                            result = profileRecord.getFirmName();
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        }
        if(result == null) {
            String resultAsId = customerStore.getTelephoneByToken(party);
            if(resultAsId != null) {
                result = resultAsId;
            }
        }
        if(result == null) {
            result = context.getString(R.string.default_walk_in_name);
        }
        return result;
    }

    public static String getSelectedCompanyName(Context context) {
        String companyName = null;
        Company company = MasterInfoManager
                .getInstance(context).getSelectedCompany();
        if (company != null) {
            companyName = company.getCompanyName();
        }
        return companyName;
    }

    public static String getSelectedCompanyCode(Context context) {
        String companyCode = null;
        Company company = MasterInfoManager
                .getInstance(context).getParentCompany();
        if (company != null) {
            companyCode = company.getPubtoken();
        }
        return companyCode;
    }

    public static String getSelectedCompanyId(Context context) {
        String companyId = null;
        Company company = MasterInfoManager
                .getInstance(context).getSelectedCompany();
        if (company != null) {
            companyId = company.getPubtoken();
        }
        return companyId;
    }

    public static long getPhoneNumber(Context context) {
        // -1 when no company is selected.
        long phoneNumber = -1;
        Company company = MasterInfoManager
                .getInstance(context).getSelectedCompany();
        if (company != null) {
            phoneNumber = company.getUniqueCode();
        }
        return phoneNumber;
    }

    public static String formatPhoneNumber(Context context) {
        String formattedNum = "N/A";
        long phoneNumber = getPhoneNumber(context);
        // Splits the decimal digits into 3, 3 and the rest: 1234567890 becomes "123-456-7890".
        // Non-positive values and no company give "N/A".
        if (phoneNumber > 0) {
            String strNum =
                    String.valueOf(phoneNumber);
            formattedNum =
                    String.format(
                            "%s-%s-%s",
                            strNum.substring(0, 3),
                            strNum.substring(3, 6),
                            strNum.substring(6));
        }
        return formattedNum;
    }

    /**
     * The first phone-book number saved under this display name, in E.164 form; null when there
     * is none or contacts can't be read.
     */
    public static String lookupPhone(Context context, String name) {
        if (context == null || name == null) return null;
        String phone = null;
        try {
            // Matches the display name exactly and takes only the first row; a SecurityException,
            // thrown when contacts cannot be read, leaves phone null.
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[]{name}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) phone = PhoneUtils.toE164(cursor.getString(0), context);
                cursor.close();
            }
        } catch (SecurityException e) {
            if (debugMode) e.printStackTrace();
        }
        return phone;
    }

    public static String getAuthToken(Context context) {
        // Both the no-company case and the company-without-token case log an error and return
        // null.
        String token = null;
        Company company = MasterInfoManager
                .getInstance(context).getSelectedCompany();
        if (company != null) {
            token = company.getToken();
            if (token == null) {
                Log.e("Utils", company.getCompanyName() +
                        " doesn't have token yet");
            }
        } else {
            Log.e("Utils", "No company is selected");
        }
        return token;
    }

    public static int getPortSetting(Context context) {
        // Read through app.db.PreferenceStore; returns 9001 when the key was never stored.
        app.db.PreferenceStore preferenceStore
                = app.db.PreferenceStore.getInstance(context);
        String port_key = context.getString(R.string.printer_port_pref);
        return preferenceStore.getInt(
                port_key, 9001);
    }

    public static Bitmap stringUriToBitmap(Context context, String imageUri) {
        Bitmap bitmap = null;
        if(imageUri != null) {
            // imageUri is a file name resolved under the app's private "logoDir" folder, not a
            // full uri; a read failure returns null.
            String logoDirPath = context.getFilesDir().getAbsoluteFile() +
                    File.separator + "logoDir";
            Uri uri = Uri.fromFile(new File(logoDirPath, imageUri));
            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static JSONArray toJsonArray(ArrayList<LineItem> lineItems) {
        // Keeps list order, with one JSON object per line item from toJson.
        JSONArray items = new JSONArray();
        for (int i = 0; i < lineItems.size(); i++) {
            LineItem lineItem = lineItems.get(i);
            items.put(lineItem.toJson());
        }
        return items;
    }

    public static String sha1Hex(String str) {
        StringBuilder sb = new StringBuilder();
        if(str!=null) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                // str.getBytes() uses the platform default charset. Each byte becomes two
                // lowercase hex digits through the nibble table, masking sign bits, so 0xAB prints
                // "ab" and the whole digest is 40 characters.
                byte[] result = md.digest(str.getBytes());
                char[] chars = {
                        '0', '1', '2', '3', '4', '5',
                        '6', '7', '8', '9', 'a', 'b',
                        'c', 'd', 'e', 'f'
                };
                for (byte data : result) {
                    sb.append(chars[(data & 0xF0) >> 4]);
                    sb.append(chars[data & 0x0F]);
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String md5Bitmap(Bitmap bmp) {
        String md5 = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        if (bmp != null) {
            // The hash covers the PNG encoding of the pixels, not the bitmap object, and prints as
            // 32 lowercase hex characters. A null bitmap, or a platform without MD5, gives null.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] result = md.digest(byteArray);
                char[] chars = {
                        '0', '1', '2', '3', '4', '5',
                        '6', '7', '8', '9', 'a', 'b',
                        'c', 'd', 'e', 'f'
                };
                for (byte data : result) {
                    sb.append(chars[(data & 0xF0) >> 4]);
                    sb.append(chars[data & 0x0F]);
                }
                md5 = sb.toString();
            } catch (NoSuchAlgorithmException e) {
            }

        }
        return md5;
    }

    public static String sha1OfJoined(String[] items) {
        StringBuilder stringBuilder = new StringBuilder();
        // Nulls are skipped and no separator is added, so {"ab", "c"} and {"a", "bc"} produce the
        // same hash.
        for (String item: items) {
            if(item != null) {
                stringBuilder.append(item);
            }
        }
        return sha1Hex(stringBuilder.toString());
    }

    public static String incrementInvoiceNumber(String billNo) {
        String invoiceId = "";
        try {
            // Keeps the last run of digits that follows a non-digit, so "INV-0042" gives "0042".
            // An all-digit string does not match, and replaceAll leaves it whole.
            String numere = billNo.replaceAll(".*(?<=\\D)(\\d+)\\D*","$1");
            // parseInt throws when no digits were found or the run exceeds int range; the catch
            // then returns "".
            int numver = Integer.parseInt(numere)+1;
            // Everything before the last occurrence of those digits; trailing non-digits are
            // dropped, so "INV-12A" becomes "INV-13".
            String prefix = billNo.substring(0,billNo.lastIndexOf(numere));
            if(prefix.isEmpty()){
                // The width of the old number is kept, but larger values grow past it: "0042"
                // gives "0043", and "INV-9999" gives "INV-10000".
                invoiceId = String.format(Locale.US, "%0" + numere.length() + "d", numver);
            } else {
                // A seven-character prefix ending in "/" is replaced by today's ddMMyy, and the
                // number continues from the old value padded to four digits.
                if((prefix.length() == 7) && (prefix.endsWith("/"))){
                    // Date-based prefix: rebuild it for today
                    Date date = new Date();
                    prefix = new SimpleDateFormat("ddMMyy", Locale.US).format(date);
                    prefix = prefix + "/" + String.format(Locale.US, "%04d", numver);
                } else {
                    prefix = prefix+String.format(Locale.US, "%0" + numere.length() + "d", numver);
                }
                invoiceId = prefix;
            }
        } catch (Exception ignored) { }
        return invoiceId;
    }

    public static String incrementCounter(String counterStr) {
        String counterVal = counterStr;
        try {
            // Values under 100 after incrementing are padded to three digits, so "7" gives "008"
            // and "099" gives "100". Non-numeric input is returned unchanged.
            long tempVal = Long.parseLong(counterStr);
            tempVal = tempVal + 1L;
            if(tempVal < 100L) {
                counterVal = String.format(Locale.US, "%03d", tempVal);
            } else {
                counterVal = String.valueOf(tempVal);
            }
        } catch (NumberFormatException ex) {
            if(AppUtils.debugMode) {
                ex.printStackTrace();
            }
        }
        return counterVal;
    }

    public static void setCountryCode(Context context, String countryCode, boolean isLocalChange) {
        MasterInfoManager infoManager = MasterInfoManager.getInstance(context);

        // With no selected company nothing is stored. A change that is not local also clears the
        // country-version flag and queues a sync job that sends the country code.
        Company company = infoManager.getSelectedCompany();
        if(company != null) {
            infoManager.updateCountryCode(
                    company.getPubtoken(), countryCode);
            if(!isLocalChange) {
                app.db.PreferenceStore
                        .getInstance(context)
                        .putBoolean(context.getString(R.string.key_country_version_code), false);
                Intent countrySyncIntent = new Intent(context, SyncDataService.class);
                countrySyncIntent.setAction("com.lorverex.billsapp.services.action.SYNC_COUNTRY_CODE");
                SyncDataService.enqueue(context, countrySyncIntent);
            }
        }
    }

    /**
     * For an InputFilter: the characters of source from start to end that are not in blocked, or
     * null, which keeps the input as entered, when none of them is.
     */
    public static CharSequence dropBlockedChars(CharSequence source, int start, int end, String blocked) {
        if (source == null) {
            return null;
        }
        StringBuilder kept = new StringBuilder();
        // blocked must be non-null. For example, source "a#b" with blocked "#" returns "ab", and
        // "ab" returns null because nothing was dropped.
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (blocked.indexOf(c) < 0) {
                kept.append(c);
            }
        }
        return kept.length() != end - start ? kept.toString() : null;
    }

    /** A bitmap the size of the captured page, or null when the page is empty (0 wide or 0 high). */
    public static Bitmap createPageBitmap(Picture page) {
        return (page.getWidth() <= 0 || page.getHeight() <= 0) ? null
                : Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Parses stored bill details as they are; only when that fails are escaped quotes (\")
     * turned back into plain quotes and the text parsed again.
     */
    public static JSONObject parseStoredDetails(String details) throws JSONException {
        try {
            return new JSONObject(details);
        } catch (JSONException je) {
            // A second parse failure is not caught here and reaches the caller as a JSONException.
            return new JSONObject(details.replaceAll("\\\\\"", "\""));
        }
    }
}
