/*
 * Builds tax and accounting reports for one company or party, as JSON objects or lists, reading
 * bills, payments, customers and stock through the storage singletons. Most report methods follow
 * one path: query the bills for the date range, parse each bill's stored details into an
 * InvoiceDocument, read the first payer profile entry for GSTIN, address and state, ask
 * AppUtils.computeTaxSummary for rate-wise taxable values, and append JSON rows. The place of
 * supply is found by substring matching against the indian_states string array. Amounts written as
 * text go through the shared amountFormat, while HSN, ledger and stock rows keep raw doubles. A
 * JSON report that finds bills puts its rows next to a version number and, where present, fromdate
 * and todate labels that fall back to the localized na string.
 */
package app.util;

import android.content.Context;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.model.Bill;
import app.model.AccountSummary;
import app.model.ContactEntry;
import app.model.Customer;
import app.model.InvoiceDocument;
import app.model.InvoiceSummary;
import app.model.LedgerEntry;
import app.model.LineItem;
import app.model.LineItem2;
import app.model.PaymentLedger;
import app.model.ProfileRecord;
import app.model.StockBalance;
import app.storage.BillRepository;
import app.storage.CustomerStore;
import app.storage.InventoryManager;
import app.storage.ItemStore;

/**
 * One instance serves one companyId for its whole life. Every bill query passes that id, and
 * trialBalanceRows switches to a per-customer loop when the id is null.
 */
public class ReportBuilder {

    /**
     * Used for localized strings, the indian_states array and the singleton lookups of the storage
     * classes.
     */
    private Context         context;
    /**
     * Configured in the constructor to give exactly two decimals, half-up rounding and no
     * grouping, so 0.125 becomes "0.13" and 250000 becomes "250000.00". Without grouping, the
     * strings stored in b2cSmallReport rows can be read back with getDouble and summed.
     */
    private NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);

    /**
     * BillRepository singleton for this context; every bill, payment and balance query goes
     * through it.
     */
    private BillRepository ledgerStore;
    /**
     * Passed to every query as the owner of the bills. It may be null, in which case
     * trialBalanceRows reports each customer instead of one account.
     */
    private String companyId;

    /**
     * Keeps the context and company id and fetches the repository once. The formatter must be
     * configured here before any report method formats an amount.
     */
    public ReportBuilder(Context context, String companyId)
    {
        this.context = context;
        this.ledgerStore = BillRepository.getInstance(this.context);
        this.companyId = companyId;

        // Setting both the minimum and the maximum to 2 fixes the scale, so 5 prints as "5.00" and
        // not as "5".
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);
        amountFormat.setGroupingUsed(false);
    }

    /**
     * Counts the calendar days from the bill date d2 to today, both days included. The string is
     * first moved to local time with toLocalTimestamp and then parsed, and both dates are cut to
     * midnight, so the time of day never changes the count. Because the difference is taken as an
     * absolute value, a bill dated three days ahead and one dated three days back both give 4, and
     * a bill dated today gives 1.
     */
    private int daysBetween(String d2)
    {
        Date dDate2;
        long diff;
        int days = 0;
        // parseDate must return a non-null Date here, since Calendar.setTime is called on it
        // straight away.
        dDate2 = AppUtils.parseDate(AppUtils.toLocalTimestamp(d2));

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dDate2);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        // Without setTime, cal2 holds the current moment, so every count is measured against
        // today.
        Calendar cal2 = Calendar.getInstance();
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);

        // The absolute value keeps the count positive whether the bill date lies before or after
        // today.
        diff = Math.abs(cal1.getTimeInMillis() - cal2.getTimeInMillis());
        long return_otgday = 24*60*60*1000;
        // Rounding to the nearest day absorbs a 23- or 25-hour day across a clock change, and the
        // +1 counts both end days: a 2-day difference gives 3.
        long dayDiff = Math.round((double) diff / return_otgday) + 1;
        // The narrowing cast is harmless for real dates: an int of days covers far more than any
        // bill range.
        days = (int) dayDiff;

        return days;
    }

    /**
     * Moves a date to the start of its day in the default time zone by clearing hour, minute and
     * second. productStockReport applies it to both ends of the range before asking for stock
     * figures.
     */
    private Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /**
     * Generate B2B (Business to Business) report. It summarizes the tax details ratewise for each
     * sale invoice whose party has a valid GSTIN in a given date range.
     * <p>The place of supply is taken from the first two digits of the GSTIN. For each invoice
     * there can be more than one tax rate, each returned as a separate row of the report.</p>
     * <p><strong>All non GSTIN holders are excluded from the report.</strong></p>
     * <p>Each row holds id, receiver_name, gstin, invoice_no, invoice_date, invoice_value, pos,
     * reverse_charge, invoice_type, e_comm_gstin, rate, taxable_value and, on the first row of an
     * invoice, cess_amount. The rows are returned under "rows" next to "version", "fromdate" and "todate".</p>
     * @see #reportByType(int, String, String)
     * @see #b2cSmallReport(String, String)
     * @see #b2cLargeReport(String, String)
     * @see JSONObject
     */
    JSONObject b2bReport(String fromDate, String toDate)
    {
        // The output object. It stays empty when the bill query returns nothing, so callers then
        // see no version, rows or date keys at all.
        JSONObject jo;
        JSONArray ja;
        jo = new JSONObject();
        String fdate = "", tdate="";
        // The na text stands in as the range label when no dates are given and no row can supply
        // one.
        fdate = this.context.getString(R.string.na);
        tdate = this.context.getString(R.string.na);
        ja = new JSONArray();
        // The same query arguments are used by both B2C reports, partyLedgerStatement and both HSN
        // methods, so these reports work on the same set of bills; accountLedger passes 3 in place
        // of 2.
        ArrayList<Bill> bills = this.ledgerStore.queryBillsFiltered(this.companyId, 1,
                2, fromDate, toDate);
        // Read once per call. Each lookup below returns the first entry that contains the searched
        // text, so entry order decides ties.
        String[] posArray = this.context.getResources().getStringArray(R.array.indian_states);
        //go each invoice for tax details
        Bill bill;
        String rstr;
        String data;
        for(int i=0; i<bills.size(); i++)
        {
            bill = bills.get(i);
            data = bill.getDetails();
            InvoiceDocument doc = new InvoiceDocument(data);
            // Only element 0 of the payer details is read. A null array skips the invoice, since
            // the whole row building sits inside this if.
            JSONArray profileItems = doc.getPayerDetails();//get profile
            if(profileItems!=null)
            {
                JSONObject gsProfileObj = null;
                String receiver_name=null, gstin = null, ptemp, pos_label = null;
                // getJSONObject(0) throws on an empty array. The catch then leaves gstin null, and
                // the check below skips the invoice.
                try {
                    gsProfileObj = profileItems.getJSONObject(0);
                    receiver_name = gsProfileObj.isNull("name") ? null : gsProfileObj.getString("name");
                    gstin = gsProfileObj.isNull("tin") ? null : gsProfileObj.getString("tin");
                }catch (JSONException e)
                {
                    if(AppUtils.debugMode)
                        e.printStackTrace();
                }
                // Invoices whose payer has no GSTIN, or one that fails isValidGstin, give no row
                // at all.
                if(gstin==null || gstin.isEmpty()) continue;
                //first two digits of the gstin indicate the pos
                if(!AppUtils.isValidGstin(gstin)) continue;
                // The first two characters of the GSTIN are the code searched for: a GSTIN
                // starting with "27" takes the first states entry containing "27". When no entry
                // matches, pos_label stays null and the pos key is left out of the row.
                ptemp = gstin.substring(0, 2);
                rstr = null;
                String k;
                for (int j2 = 0; j2<posArray.length; j2++)
                {
                    k = posArray[j2];
                    if(k.contains(ptemp))
                    {
                        rstr = k;
                        break;
                    }
                }
                pos_label = rstr;
                // These two values are the same on every row this report writes.
                String taxType = "Regular";
                String invoiceType = "N";
                String bId = bill.getRecordId();
                String bn = bill.getBillNumber();
                String bdate = bill.getDate();
                // Formatted once per invoice and repeated on each of its rate rows; a total of
                // 1500 gives "1500.00".
                String totalStr = this.amountFormat.format(bill.getAmountValue());
                HashMap<String, Double> taxRates;
                taxRates = new HashMap<String, Double>();
                double cessAmount = 0.0;
                InvoiceSummary ts = null;
                // Called with null instead of a tax-name set. A null summary leaves taxRates
                // empty, which leads to the single zero-rate row below.
                ts = AppUtils.computeTaxSummary(bill, null);
                if(ts!=null) {
                    taxRates = ts.getExtras();
                    cessAmount = ts.getCessTotal();
                }

                // The summary's getCessTotal value is formatted once per invoice and written as
                // cess_amount, on the first rate row or on the zero-rate row.
                data = this.amountFormat.format(cessAmount);//cess amt
                double taxab = 0.0;
                String taxableValue;
                // Rates come from a HashMap, so the order of one invoice's rate rows is not fixed
                // and may differ from the order of the rates on the invoice.
                if(taxRates.size()>0)//for each tax rate for the GSTIN
                {
                    String trStr;
                    try {
                        // With rates "5" and "18" and a cess of 12, the row for whichever rate
                        // comes first carries "12.00", and the other row has no cess_amount key.
                        boolean cessDone = false;
                        for (Iterator<String> it = taxRates.keySet().iterator(); it.hasNext(); )
                        {
                            trStr = it.next();
                            JSONObject b2bRowObj = new JSONObject();
                            b2bRowObj.put("id", bId);
                            b2bRowObj.put("receiver_name", receiver_name);
                            b2bRowObj.put("gstin", gstin);
                            b2bRowObj.put("invoice_no", bn);
                            b2bRowObj.put("invoice_date", AppUtils.formatLocalDateWithPattern(bill.getDate(), "dd-MMM-yyyy"));
                            b2bRowObj.put("invoice_value", totalStr);
                            b2bRowObj.put("pos", pos_label);
                            b2bRowObj.put("reverse_charge", invoiceType);
                            b2bRowObj.put("invoice_type", taxType);
                            // org.json removes a key when it is put with a null value, so
                            // e_comm_gstin never appears in the row. receiver_name and pos are
                            // dropped the same way when they are null.
                            b2bRowObj.put("e_comm_gstin", null);
                            b2bRowObj.put("rate", trStr);
                            // The map value is a boxed Double, unboxed here and then formatted as
                            // the taxable_value text.
                            taxab = taxRates.get(trStr);
                            taxableValue = this.amountFormat.format(taxab);
                            b2bRowObj.put("taxable_value", taxableValue);
                            if(!cessDone) {
                                b2bRowObj.put("cess_amount", data);//cess on whole invoice, only one time
                                cessDone = true;
                            }
                            ja.put(b2bRowObj);
                        }
                    }
                    catch (JSONException e)
                    {
                        if(AppUtils.debugMode) e.printStackTrace();
                    }
                }
                else
                {
                    // Here rate and taxable_value are the plain string "0" and not amountFormat
                    // output, while cess_amount is still formatted.
                    try {
                        //no taxables for this invoice
                        JSONObject b2bRowObj = new JSONObject();
                        b2bRowObj.put("id", bId);
                        b2bRowObj.put("receiver_name", receiver_name);
                        b2bRowObj.put("gstin", gstin);
                        b2bRowObj.put("invoice_no", bn);
                        b2bRowObj.put("invoice_date", AppUtils.formatLocalDateWithPattern(bdate, "dd-MMM-yyyy"));
                        b2bRowObj.put("invoice_value", totalStr);
                        b2bRowObj.put("pos", pos_label);
                        b2bRowObj.put("reverse_charge", invoiceType);
                        b2bRowObj.put("invoice_type", taxType);
                        b2bRowObj.put("e_comm_gstin", null);
                        b2bRowObj.put("rate", "0");
                        b2bRowObj.put("taxable_value", "0");
                        b2bRowObj.put("cess_amount", data);
                        ja.put(b2bRowObj);
                    }
                    catch (JSONException e)
                    {
                        if(AppUtils.debugMode) e.printStackTrace();
                    }
                }
            }
        }
        // An empty query returns the bare object. If bills were found but all were skipped, the
        // method goes on and writes an empty rows array.
        if(bills.isEmpty()) return  jo;
        try {
            // Given dates win. Without them, the labels come from the first and last row's
            // invoice_date, so they follow the order in which the query returned the bills.
            if (fromDate != null && toDate != null) {
                fdate = AppUtils.formatDateWithPattern(fromDate, "dd-MMM-yyyy");
                tdate = AppUtils.formatDateWithPattern(toDate, "dd-MMM-yyyy");
            } else {
                if (ja.length() > 0) {
                    fdate = ja.getJSONObject(0).getString("invoice_date");
                    tdate = ja.getJSONObject(ja.length() - 1).getString("invoice_date");
                }
            }
        }catch(JSONException e)
        {
            if(AppUtils.debugMode) e.printStackTrace();
        }
        try {
            jo.put("version", 1);
            jo.put("rows", ja);
            // The object is new, so both checks hold and the labels are always written.
            if (jo.isNull("fromdate"))
                jo.put("fromdate", fdate);
            if (jo.isNull("todate"))
                jo.put("todate", tdate);
        }catch (JSONException ex)
        {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        return jo;
    }

    /**
     * Generate B2C (Business to Customer)(Large) report. It summarizes the tax details ratewise
     * for each sale invoice above 250,000 in a given date range.
     * <p>The place of supply is matched from the state code of the invoice profile, or else from
     * its state name. For each invoice there can be more than one tax rate, each returned as a
     * separate row of the report.</p>
     * <p><strong>All GSTIN holders are excluded from the report.</strong></p>
     * <p>Each row holds id, invoice_no, invoice_date, invoice_value, pos, rate, taxable_value,
     * e_comm_gstin and, on the first row of an invoice, cess_amount. The rows are returned under
     * "rows" next to "version", "fromdate" and "todate".</p>
     * @see #reportByType(int, String, String)
     * @see #b2bReport(String, String)
     * @see #b2cSmallReport(String, String)
     * @see JSONObject
     */
    JSONObject b2cLargeReport(String fromDate, String toDate)
    {
        JSONObject jo;
        JSONArray ja;
        jo = new JSONObject();
        String fdate = "", tdate="";
        fdate = this.context.getString(R.string.na);
        tdate = this.context.getString(R.string.na);
        ja = new JSONArray();
        ArrayList<Bill> bills = this.ledgerStore.queryBillsFiltered(this.companyId, 1,
                2, fromDate, toDate);
        String[] posArr = this.context.getResources().getStringArray(R.array.indian_states);
        Bill bill;
        String rstr;
        String data;
        String bId;
        String bn;
        String totalStr;
        double invoiceAmt;
        double cessAmount;
        HashMap<String, Double> taxRates = null;
        InvoiceSummary ts = null;
        for (int i = 0; i < bills.size(); i++) {
            bill = bills.get(i);
            // The limit is strict: an invoice of exactly 250000.00 is left out here and is picked
            // up by b2cSmallReport, which takes amounts up to and including it.
            invoiceAmt = bill.getAmountValue();//filter it only if is larger than 250,000
            if(invoiceAmt>250000.0)
            {
                data = bill.getDetails();//to hold state_code, state name
                InvoiceDocument doc = new InvoiceDocument(data);
                JSONArray profileItems = doc.getPayerDetails();//get profile
                String pos_label = null, gstin = null;
                String state, state_code = null;
                // When the payer details are missing, the invoice is still reported and only the
                // pos key is absent.
                if(profileItems!=null) {
                    JSONObject gsProfileObj = null;
                    try {
                        gsProfileObj = profileItems.getJSONObject(0);
                        gstin = gsProfileObj.isNull("tin") ? null : gsProfileObj.getString("tin");
                        state_code = gsProfileObj.isNull("state_code") ? null : gsProfileObj.getString("state_code");
                        // state is assigned on each path, either in the try block or in the catch,
                        // so it is always set before it is read below.
                        state = gsProfileObj.isNull("state") ? null : gsProfileObj.getString("state");
                    } catch (JSONException e) {
                        if(AppUtils.debugMode)
                            e.printStackTrace();
                        state = null;
                    }
                    // Any non-empty tin excludes the invoice, valid or not; b2cSmallReport
                    // excludes only GSTINs that pass isValidGstin.
                    if(gstin!=null && !gstin.isEmpty()) continue;//gstin holders are not included
                    String k;
                    String tempStr = null;
                    String stVal1;
                    // The state code is tried first. The state name is only tried when the code is
                    // missing or matches no entry.
                    if(state_code!=null && !state_code.isEmpty()) {
                        for (int j = 0; j < posArr.length; j++) {
                            k = posArr[j];
                            if (k.contains(state_code)) {
                                rstr = k;
                                tempStr = rstr;
                                break;
                            }
                        }
                    }
                    // Case is ignored: a profile state "Punjab" becomes "punjab" and matches the
                    // first entry whose lower-case text contains it. The entry is then stored in
                    // its original case.
                    if(tempStr==null && state!=null && !state.isEmpty())//try state name
                    {
                        stVal1 = state;
                        stVal1 = stVal1.toLowerCase();
                        for (int j = 0; j < posArr.length; j++) {
                            k = posArr[j].toLowerCase();
                            if (k.contains(stVal1)) {
                                rstr = posArr[j];
                                tempStr = rstr;
                                break;
                            }
                        }
                    }
                    pos_label = tempStr;
                }

                bId = bill.getRecordId();
                bn = bill.getBillNumber();
                totalStr = this.amountFormat.format(invoiceAmt);
                double taxab = 0.0;
                String taxableValue = "";
                cessAmount = 0.0;
                // These variables are declared outside the loop, so they are reset for each
                // invoice to keep one bill's rates or cess from carrying over to the next.
                taxRates = new HashMap<String, Double>();
                ts = null;
                ts = AppUtils.computeTaxSummary(bill, null);
                if(ts!=null) {
                    taxRates = ts.getExtras();
                    cessAmount = ts.getCessTotal();
                }

                data = this.amountFormat.format(cessAmount);
                // Unlike b2bReport, an invoice with no tax rates writes no row here.
                if(taxRates.size()>0)//for each tax rate of the invoice
                {
                    String trStr;
                    try {
                        boolean cessDone = false;
                        for (Iterator<String> it = taxRates.keySet().iterator(); it.hasNext(); )
                        {
                            trStr = it.next();
                            JSONObject b2bRowObj = new JSONObject();
                            b2bRowObj.put("id", bId);
                            b2bRowObj.put("invoice_no", bn);
                            b2bRowObj.put("invoice_date", AppUtils.formatLocalDateWithPattern(bill.getDate(), "dd-MMM-yyyy"));
                            b2bRowObj.put("invoice_value", totalStr);
                            b2bRowObj.put("pos", pos_label);
                            b2bRowObj.put("rate", trStr);
                            taxab = taxRates.get(trStr);
                            taxableValue = this.amountFormat.format(taxab);
                            b2bRowObj.put("taxable_value", taxableValue);
                            if(!cessDone) {
                                b2bRowObj.put("cess_amount", data);//cess on whole invoice, only one time
                                cessDone = true;
                            }
                            b2bRowObj.put("e_comm_gstin", null);
                            ja.put(b2bRowObj);
                        }
                    }
                    catch (JSONException e) {
                        if(AppUtils.debugMode) e.printStackTrace();
                    }
                }

            }
        }
        // Returns the bare object only when the query found nothing. Bills that all fall at or
        // under the limit still give an empty rows array with version and dates.
        if(bills.isEmpty()) return  jo;
        try {
            if (fromDate != null && toDate != null) {
                fdate = AppUtils.formatDateWithPattern(fromDate, "dd-MMM-yyyy");
                tdate = AppUtils.formatDateWithPattern(toDate, "dd-MMM-yyyy");
            } else {
                if (ja.length() > 0) {
                    fdate = ja.getJSONObject(0).getString("invoice_date");
                    tdate = ja.getJSONObject(ja.length() - 1).getString("invoice_date");
                }
            }
        }catch(JSONException e)
        {
            if(AppUtils.debugMode) e.printStackTrace();
        }
        try {
            jo.put("version", 1);
            jo.put("rows", ja);
            if (jo.isNull("fromdate"))
                jo.put("fromdate", fdate);
            if (jo.isNull("todate"))
                jo.put("todate", tdate);
        }catch (JSONException ex)
        {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        return jo;
    }

    /**
     * Generate B2C (Business to Customer)(Small) consolidated report of type "OE".
     * It sums up the taxable value and cess of sale invoices up to 250,000 per place of supply
     * and tax rate in a given date range.
     * <p>The place of supply is matched from the state code of the invoice profile, or else from
     * its state name; it is empty when none is found.</p>
     * <p><strong>All holders of a valid GSTIN are excluded from the report.</strong></p>
     * <p>Each row holds type, pos, rate, taxable_value, e_comm_gstin and cess_amount. The rows are
     * returned under "rows" next to "version", "fromdate" and "todate".</p>
     */
    JSONObject b2cSmallReport(String fromDate, String toDate)
    {
        JSONObject jo;
        JSONArray ja;
        jo = new JSONObject();
        String fdate = "", tdate="";
        fdate = this.context.getString(R.string.na);
        tdate = this.context.getString(R.string.na);
        ja = new JSONArray();
        ArrayList<Bill> bills = this.ledgerStore.queryBillsFiltered(this.companyId, 1,
                2, fromDate, toDate);
        Bill bill;
        String rstr;
        String data;
        double invoiceAmt;
        double cessAmount;
        JSONObject existingJob = null;
        String taxableValue = "";
        double taxableV = 0.0;
        // One row per (rate, pos) pair, summed over all qualifying invoices. The rows go out in
        // HashMap order.
        HashMap <ReportKey, JSONObject> rateMap = new HashMap<ReportKey, JSONObject>();
        String[] posArr = this.context.getResources().getStringArray(R.array.indian_states);
        for (int i = 0; i < bills.size(); i++) {
            bill = bills.get(i);
            invoiceAmt = bill.getAmountValue();//only invoices up to 250,000
            // Inclusive limit, the counterpart of the strict test in b2cLargeReport.
            if (invoiceAmt <= 250000.0) {
                data = bill.getDetails();//to hold state_code, state name and pos
                InvoiceDocument doc = new InvoiceDocument(data);
                JSONArray profileItems = doc.getPayerDetails();//get profile
                String pos_label = null, gstin = null;
                String state, state_code = null;
                if(profileItems!=null) {
                    JSONObject gsProfileObj = null;
                    try {
                        gsProfileObj = profileItems.getJSONObject(0);
                        gstin = gsProfileObj.isNull("tin") ? null : gsProfileObj.getString("tin");
                        state_code = gsProfileObj.isNull("state_code") ? null : gsProfileObj.getString("state_code");
                        state = gsProfileObj.isNull("state") ? null : gsProfileObj.getString("state");
                    } catch (JSONException e) {
                        if(AppUtils.debugMode)
                            e.printStackTrace();
                        state = null;
                    }
                    //holders of a valid gstin are not included
                    if(gstin!=null && !gstin.isEmpty() && AppUtils.isValidGstin(gstin)) continue;
                    String k;
                    String tempStr = null;
                    String stVal1;
                    if(state_code!=null && !state_code.isEmpty()) {
                        for (int j = 0; j < posArr.length; j++) {
                            k = posArr[j];
                            if (k.contains(state_code)) {
                                rstr = k;
                                tempStr = rstr;
                                break;
                            }
                        }
                    }
                    if(tempStr==null && state!=null && !state.isEmpty())//try state name
                    {
                        stVal1 = state;
                        stVal1 = stVal1.toLowerCase();
                        for (int j = 0; j < posArr.length; j++) {
                            k = posArr[j].toLowerCase();
                            if (k.contains(stVal1)) {
                                rstr = posArr[j];
                                tempStr = rstr;
                                break;
                            }
                        }
                    }
                    pos_label = tempStr;
                }
                // An empty string replaces null because ReportKey compares and hashes pos
                // directly; invoices with no known state are grouped under "".
                if(pos_label==null) pos_label = "";
                HashMap<String, Double> taxRates2;
                taxRates2 = new HashMap<String, Double>();
                InvoiceSummary ts2 = null;
                ts2 = AppUtils.computeTaxSummary(bill, null);
                if(ts2!=null) taxRates2 = ts2.getExtras();
                cessAmount = 0.0;
                if(ts2!=null) 
				{
					cessAmount = ts2.getCessTotal();
				}
                double cess = cessAmount;
                // With no rates the loop body never runs, so only invoices that have at least one
                // rate change the map.
                if(taxRates2.size()>0 || cess>0.0) {
                    try {
                        String rateStr = "";
                        boolean cessDone = false;
                        for (Iterator<String> it = taxRates2.keySet().iterator(); it.hasNext(); ) {
                            rateStr = it.next();
                            // Rate text and pos together form the key, so "5" in one state and "5"
                            // in another stay separate rows.
                            ReportKey key = new ReportKey(rateStr, pos_label);
                            JSONObject job = rateMap.get(key);
                            if (job == null) //not found
                            {
                                job = new JSONObject();
                                job.put("type", "OE");
                                job.put("pos", pos_label);
                                job.put("rate", rateStr);
                                // A new group starts with this invoice's taxable value as
                                // formatted text.
                                taxableV = taxRates2.get(rateStr);
                                taxableValue = this.amountFormat.format(taxableV);
                                job.put("taxable_value", taxableValue);
                                job.put("e_comm_gstin", null);
                                // A new group starts with this invoice's cess as its running
                                // total, unless that cess already went to another rate group.
                                job.put("cess_amount", this.amountFormat.format(cessDone ? 0.0 : cess));
                                rateMap.put(key, job);
                            } else {
                                existingJob = job;
                                // The value is boxed, so a missing key would give null; treating
                                // it as zero keeps the unboxing below from failing.
                                Double t = taxRates2.get(rateStr);
                                if(t==null) t = 0.0;
                                // getDouble parses the formatted string back: an existing "100.00"
                                // plus 50 from this invoice is stored as "150.00".
                                t = t + existingJob.getDouble("taxable_value");
                                taxableV = t;
                                existingJob.put("taxable_value", this.amountFormat.format(taxableV));
                                // Cess is summed the same way, but only the first rate of each
                                // invoice adds it, so an invoice's cess is counted once across all
                                // groups.
                                t = existingJob.getDouble("cess_amount");
                                t = t + (cessDone ? 0.0 : cess);
                                existingJob.put("cess_amount", this.amountFormat.format(t));
                            }
                            // existingJob only lives for one pass. Setting cessDone after the
                            // first rate makes every later rate of the same invoice add 0.0 cess.
                            existingJob = null;
                            cessDone = true;
                        }

                    } catch (JSONException e) {
                        if(AppUtils.debugMode)
                            e.printStackTrace();
                    }
                }
            }
        }
        // The merged rows are copied out only after every invoice has been folded into the map.
        for(JSONObject o: rateMap.values()) //goes in  pos+taxrate map
        {
            ja.put(o);
        }
        
        // With bills found but none qualifying, the report still goes on and returns an empty rows
        // array.
        if(bills.isEmpty()) return  jo;
        try {
            if (fromDate != null && toDate != null) {
                fdate = AppUtils.formatDateWithPattern(fromDate, "dd-MMM-yyyy");
                tdate = AppUtils.formatDateWithPattern(toDate, "dd-MMM-yyyy");
            } else {
                if (ja.length() > 0) {
                    fdate = ja.getJSONObject(0).getString("invoice_date");
                    tdate = ja.getJSONObject(ja.length() - 1).getString("invoice_date");
                }
            }
        }catch(JSONException e)
        {
            if(AppUtils.debugMode) e.printStackTrace();
        }
        try {
            jo.put("version", 1);
            jo.put("rows", ja);
            if (jo.isNull("fromdate"))
                jo.put("fromdate", fdate);
            if (jo.isNull("todate"))
                jo.put("todate", tdate);
        }catch (JSONException ex)
        {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        return jo;
    }

    /**
     * Map key made of rate text and place-of-supply text. Both fields must be non-null, since
     * equals and hashCode call methods on them. The hash is an XOR, so ("5","X") and ("X","5")
     * share a hash; equals still keeps them apart.
     */
    public class ReportKey
    {
        private String rate;
        private String pos;



        public ReportKey(String rate, String pos)
        {
            this.rate = rate;
            this.pos = pos;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof ReportKey)) {
                return false;
            }

            ReportKey k = (ReportKey) obj;
            // Two keys are equal only when both rate and pos match exactly, case included.
            return (this.rate.equals(k.rate) && this.pos.equals(k.pos));
        }

        @Override
        public int hashCode() {

            // Kept consistent with equals: equal keys have equal field hashes and so equal XOR
            // results.
            return (this.rate.hashCode()^this.pos.hashCode());
        }
    }

    /**
     * Party wise statement of the sale invoices in a given date range, with payment status,
     * party address, place of supply and tax details of each invoice.
     * @see JSONObject
     */
    JSONObject partyLedgerStatement(String fromDate, String toDate)//party wise
    {
        JSONObject jo;
        JSONArray ja;
        jo = new JSONObject();
        String fdate = "", tdate="";
        fdate = this.context.getString(R.string.na);
        tdate = this.context.getString(R.string.na);
        // The same set is handed to every computeTaxSummary call of the loop, and its final
        // contents are written as taxNames.
        HashSet<String> tnSet = new HashSet<String>();
        ja = new JSONArray();
        String[] posArray = this.context.getResources().getStringArray(R.array.indian_states);
        ArrayList<Bill> list;
        list = this.ledgerStore.queryBillsFiltered(this.companyId, 1, 2, fromDate, toDate);
        String data;
        JSONObject billObj;
        JSONArray profileItems;
        Bill bill;
        for(int i=0; i<list.size(); i++)
        {
            bill = list.get(i);
            try {
                billObj = new JSONObject();
                billObj.put("id", bill.getRecordId());
                billObj.put("date", AppUtils.formatLocalDateWithPattern(bill.getDate(), "dd-MMM-yyyy"));
                billObj.put("billnumber", bill.getBillNumber());
                // amount is written as a raw double, not through amountFormat.
                billObj.put("amount", bill.getAmountValue());
                billObj.put("desc", bill.getDescription());
                String party = AppUtils.getPartyName(this.context, bill.getCustomerToken());
                data = bill.getDetails();
                String status = bill.getStatus();
                // Payments are stored as JSON text. A null string means nothing is paid, and
                // malformed text throws JSONException, which drops the whole row.
                String bPayments = bill.getPayments();
                double totalPaid = 0.0;
                if(bPayments!=null)
                {
                    JSONObject paySetObj = new JSONObject(bPayments);
                    PaymentLedger ps = new PaymentLedger(paySetObj);
                    totalPaid = ps.getTotal();
                }
                // Status "2" with 300 paid gives "Partially Paid", and status "1" with nothing
                // paid gives "Unpaid". Any other value, null included, becomes "Paid".
                if("1".equals(status) || "2".equals(status))//Unpaid or partially paid
                {
                    status = totalPaid>0.0 ?"Partially Paid":"Unpaid";
                }
                else
                    status = "Paid";
                billObj.put("status", status);
                String gstnr = null, address1 = null, address2 = null;
                String firmName = null;
                String city = null;
                String state = null, mobile = null, statecode = null;
                // The stored profile only supplies firmName in this method; the address comes from
                // the invoice's payer details.
                String ppc = bill.getProfileDetail();
                ProfileRecord p = null;
                if(ppc!=null) {
                    JSONObject paddr = new JSONObject(ppc);
                    p = new ProfileRecord(paddr);
                    firmName = p.getFirmName();
                }
                billObj.put("type", "Sell");
                InvoiceDocument doc = new InvoiceDocument(data);
                profileItems = doc.getPayerDetails();//get profile
                // The length check keeps getJSONObject(0) from throwing on an empty array. With no
                // profile, every address field stays null and its key is left out.
                if(profileItems!=null && profileItems.length() > 0) {
                    JSONObject gsProfileObj = null;
                    try {
                        gsProfileObj = profileItems.getJSONObject(0);
                        gstnr = gsProfileObj.isNull("tin") ? null : gsProfileObj.getString("tin");
                        // Missing text fields become empty strings, while tin and state_code
                        // become null so that the tests below can tell that they are absent.
                        address1 = gsProfileObj.isNull("addr1") ? "" : gsProfileObj.getString("addr1");
                        address2 = gsProfileObj.isNull("addr2") ? "" : gsProfileObj.getString("addr2");
                        state = gsProfileObj.isNull("state") ? "" : gsProfileObj.getString("state");
                        statecode = gsProfileObj.isNull("state_code") ? null : gsProfileObj.getString("state_code");
                        city = gsProfileObj.isNull("city") ? "" : gsProfileObj.getString("city");
                        mobile = gsProfileObj.isNull("phone") ? "" : gsProfileObj.getString("phone");
                        // Phone numbers are reduced by toLastTenDigits before output.
                        mobile = PhoneUtils.toLastTenDigits(mobile);

                    } catch (JSONException e) {
                        if (AppUtils.debugMode)
                            e.printStackTrace();
                    }
                }
                InvoiceSummary ts = null;
                ts = AppUtils.computeTaxSummary(bill, tnSet);

                billObj.put("total_paid", totalPaid);
                billObj.put("customer_name", party);
                billObj.put("gstin", gstnr);
                billObj.put("addr1", address1);
                billObj.put("addr2", address2);
                billObj.put("city", city);
                billObj.put("state", state);
                billObj.put("mobile", mobile);
                // When the profile has no state code, the first two characters of a GSTIN that
                // passes isValidGstin stand in for it. The validity check comes before substring.
                if(statecode==null || statecode.isEmpty()) {//it was not found in the profile
                    if(AppUtils.isValidGstin(gstnr)) statecode = gstnr.substring(0, 2);
                }
                // No code from either source gives "Unknown". A code that matches no states entry
                // leaves statecode null, and the pos key is then left out.
                if(statecode==null || statecode.isEmpty())
                    statecode = "Unknown";
                else {//match state number and print its name
                    String k;
                    String tempStr = null;
                    for (int j = 0; j < posArray.length; j++) {
                        k = posArray[j];
                        if (k.contains(statecode)) {
                            tempStr = k;
                            break;
                        }
                    }
                    statecode = tempStr;
                }

                billObj.put("pos", statecode);//for pos show name

                // Without a summary, taxable falls back to the bill amount and the taxes and
                // taxable_arr keys are absent, because org.json drops null values.
                if(ts!=null) {
                    billObj.put("tax", ts.getTaxTotal());
                    billObj.put("taxes",ts.getItems());
                    billObj.put("taxable",ts.getTaxableTotal());
                    billObj.put("taxable_arr",ts.getLines());
                }
                else {
                    billObj.put("tax", 0);
                    billObj.put("taxes", null);
                    //if taxables not available we will use amount as value
                    billObj.put("taxable", bill.getAmountValue());
                    billObj.put("taxable_arr", null);
                }
                billObj.put("firmname", firmName);
                ja.put(billObj);//party info

            }catch (JSONException jx)
            {
                // A JSONException anywhere in one bill drops only that bill's row, and it is
                // always printed, whatever debugMode says.
                jx.printStackTrace();
            }
        } //for-loop
        if(list.isEmpty()) return jo;
        try {
            if (fromDate != null && toDate != null) {
                fdate = AppUtils.formatDateWithPattern(fromDate, "dd-MMM-yyyy");
                tdate = AppUtils.formatDateWithPattern(toDate, "dd-MMM-yyyy");
            } else {
                // With no range, the labels come from the first and last row dates in query order.
                if(ja.length()>0) {
                    fdate = ja.getJSONObject(0).getString("date");
                    tdate = ja.getJSONObject(ja.length()-1).getString("date");
                }
            }
        }catch (JSONException jx)
        {
            if(AppUtils.debugMode) jx.printStackTrace();
        }
        try {
            jo.put("version", 1);
            jo.put("ledgerrows", ja);//customer rows
            jo.put("taxNames", new JSONArray(tnSet));
            if (jo.isNull("fromdate"))
                jo.put("fromdate", fdate);
            if (jo.isNull("todate"))
                jo.put("todate", tdate);
        }catch (JSONException ex)
        {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        return jo;
    }

    /**
     * Builds the rows of the bills selected by the report type (19 to 31), with payment status,
     * party address and tax details of each bill.
     * @see JSONObject
     */
    JSONObject reportByType(int type, String fromDate, String toDate)
    {
        JSONObject jo;
        JSONArray ja;
        jo = new JSONObject();
        String fdate = "", tdate="";
        fdate = this.context.getString(R.string.na);
        tdate = this.context.getString(R.string.na);
        HashSet<String> tnSet = new HashSet<String>();
        ja = new JSONArray();
        // A type outside the switch leaves the list empty, so the method returns the bare object.
        ArrayList<Bill> list = new ArrayList<Bill>();
        // each report type selects bills by type, kind and sub kind
        switch (type)
        {
            // Each case differs only in the query arguments. Cases 26 to 31 run the same queries
            // as 22 and 24 and then keep the past, today or future group from groupBills.
            case 19:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "0", null, AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).getBills());
                break;
            case 20:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "1", null, AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).getBills());
                break;
            case 21:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 3,
                        "2", null, AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).getBills());
                break;
            case 22:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "0", "1", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).getBills());
                break;
            case 23:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "0", "3", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).getBills());
                break;
            case 24:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "1", "1", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).getBills());
                break;
            case 25:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "1", "3", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).getBills());
                break;
            case 26:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "0", "1", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).groupBills().getPast());
                break;
            case 27:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "0", "1", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).groupBills().getToday());
                break;
            case 28:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "0", "1", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).groupBills().getFuture());
                break;
            case 29:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "1", "1", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).groupBills().getPast());
                break;
            case 30:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "1", "1", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).groupBills().getToday());
                break;
            case 31:
                list.addAll(this.ledgerStore.queryBills(this.companyId, 1,
                        "1", "1", AppUtils.parseDate(fromDate), AppUtils.parseDate(toDate)).groupBills().getFuture());
                break;
        }
        String data;
        JSONObject billObj;
        JSONArray profileItems;
        Bill bill;
        for(int i=0; i<list.size(); i++)
        {
            bill = list.get(i);
            try {
                billObj = new JSONObject();
                billObj.put("id", bill.getRecordId());
                billObj.put("date", AppUtils.formatLocalDateWithPattern(bill.getDate(), "dd-MMM-yyyy"));
                billObj.put("billnumber", bill.getBillNumber());
                billObj.put("amount", bill.getAmountValue());
                billObj.put("desc", bill.getDescription());
                // Inclusive day count between the bill date and today, from daysBetween.
                int days = this.daysBetween(bill.getDate());
                billObj.put("days", days);
                String party = AppUtils.getPartyName(this.context, bill.getCustomerToken());
                data = bill.getDetails();
                // A first type label. For type "0" the later put replaces "Sale" with "Sell"; "2"
                // keeps "Expense"; any other type gets no label.
                if("1".equals(bill.getType()))
                    billObj.put("type", "Purchase");
                else if("0".equals(bill.getType())) billObj.put("type", "Sale");
                else if("2".equals(bill.getType())) billObj.put("type", "Expense");
                String status = bill.getStatus();
                String bPayments = bill.getPayments();
                double totalPaid = 0.0;
                if(bPayments!=null)
                {
                    JSONObject paySetObj = new JSONObject(bPayments);
                    PaymentLedger ps = new PaymentLedger(paySetObj);
                    totalPaid = ps.getTotal();
                }
                // Statuses "1" and "2" split on the amount paid, "3" and "201" give "Paid", and
                // any other status writes no status key.
                if("1".equals(status) || "2".equals(status))//Unpaid or partially paid
                {
                    status = totalPaid>0.0 ?"Partially Paid":"Unpaid";
                    billObj.put("status", status);
                }
                else if("3".equals(status) || "201".equals(status)) //Paid
                {
                    status = "Paid";
                    billObj.put("status", status);
                }
                String gstnr = null, address1 = null, address2 = null;
                String firmName = null;
                String city = null;
                String state = null, mobile = null;
                String ppc = bill.getProfileDetail();
                ProfileRecord p = null;
                if(ppc!=null) {
                    JSONObject paddr = new JSONObject(ppc);
                    p = new ProfileRecord(paddr);
                    firmName = p.getFirmName();
                }
                // Only purchases and sales fill in address fields. Other types leave them null, so
                // their address keys are left out.
                if("1".equals(bill.getType()))
                {
                    //Purchase
                    billObj.put("type", "Purchase");
                    // An owned purchase reads its party from the invoice's payer details; any
                    // other purchase takes them from the stored profile.
                    if(bill.isOwned())
                    {
                        InvoiceDocument doc = new InvoiceDocument(data);
                        profileItems = doc.getPayerDetails();//get profile
                        if(profileItems!=null && profileItems.length() > 0) {
                            JSONObject gsProfileObj = null;

                            try {
                                gsProfileObj = profileItems.getJSONObject(0);
                                gstnr = gsProfileObj.isNull("tin") ? null : gsProfileObj.getString("tin");
                                address1 = gsProfileObj.isNull("addr1") ? "" : gsProfileObj.getString("addr1");
                                address2 = gsProfileObj.isNull("addr2") ? "" : gsProfileObj.getString("addr2");
                                state = gsProfileObj.isNull("state") ? "" : gsProfileObj.getString("state");
                                city = gsProfileObj.isNull("city") ? "" : gsProfileObj.getString("city");
                                mobile = gsProfileObj.isNull("phone") ? "" : gsProfileObj.getString("phone");
                                mobile = PhoneUtils.toLastTenDigits(mobile);

                            } catch (JSONException e) {
                                if (AppUtils.debugMode)
                                    e.printStackTrace();
                            }
                        }
                    }
                    else {//otherwise use the stored profile, if any
                        // The profile text is parsed again here, after the parse above, to read
                        // the tin, address, state, city and second phone.
                        if (ppc != null) {
                            p = new ProfileRecord(new JSONObject(ppc));
                            gstnr = p.getTin();
                            address1 = p.getAddress1();
                            address2 = p.getAddress2();
                            state = p.getState();
                            city = p.getCity();
                            mobile = PhoneUtils.toLastTenDigits(p.getPhone2());
                        }
                    }
                }
                else if("0".equals(bill.getType()))
                {
                    billObj.put("type", "Sell");
                    InvoiceDocument doc = new InvoiceDocument(data);
                    profileItems = doc.getPayerDetails();//get profile
                    if(profileItems!=null && profileItems.length() > 0) {
                        JSONObject gsProfileObj = null;

                        try {
                            gsProfileObj = profileItems.getJSONObject(0);
                            gstnr = gsProfileObj.isNull("tin") ? null : gsProfileObj.getString("tin");
                            address1 = gsProfileObj.isNull("addr1") ? "" : gsProfileObj.getString("addr1");
                            address2 = gsProfileObj.isNull("addr2") ? "" : gsProfileObj.getString("addr2");
                            state = gsProfileObj.isNull("state") ? "" : gsProfileObj.getString("state");
                            city = gsProfileObj.isNull("city") ? "" : gsProfileObj.getString("city");
                            mobile = gsProfileObj.isNull("phone") ? "" : gsProfileObj.getString("phone");
                            mobile = PhoneUtils.toLastTenDigits(mobile);

                        } catch (JSONException e) {
                            if (AppUtils.debugMode)
                                e.printStackTrace();
                        }
                    }
                }
                // Stays null when there is no summary, so the taxes key is then left out of the
                // row.
                JSONArray taxesArr  = null;
                InvoiceSummary ts = null;
                ts = AppUtils.computeTaxSummary(bill, tnSet);
                billObj.put("total_paid", totalPaid);
                billObj.put("customer_name", party);
                billObj.put("gstin", gstnr);
                billObj.put("addr1", address1);
                billObj.put("addr2", address2);
                billObj.put("city", city);
                billObj.put("state", state);
                billObj.put("mobile", mobile);

                if(ts!=null) {
                    billObj.put("tax", ts.getTaxTotal());
                    billObj.put("taxable",ts.getTaxableTotal());
                    taxesArr = ts.getItems();
                }
                else {
                    billObj.put("tax", 0);
                    // Without a summary, taxable is 0 here, while partyLedgerStatement and
                    // accountLedger use the bill amount instead.
                    billObj.put("taxable", 0);
                }
                billObj.put("taxes", taxesArr);
                billObj.put("firmname", firmName);
                ja.put(billObj);//invoice info
            }catch (JSONException jx)
            {
                jx.printStackTrace();
            }
        } //for-loop
        if(list.isEmpty()) return jo;
        // There is no fallback to row dates here: without both dates, the labels stay at the na
        // text.
        if (fromDate != null && toDate != null) {
            fdate = AppUtils.formatDateWithPattern(fromDate, "dd-MMM-yyyy");
            tdate = AppUtils.formatDateWithPattern(toDate, "dd-MMM-yyyy");
        }
        try {
            jo.put("version", 1);
            jo.put("rows", ja);
            jo.put("taxNames", new JSONArray(tnSet));
            if (jo.isNull("fromdate"))
                jo.put("fromdate", fdate);
            if (jo.isNull("todate"))
                jo.put("todate", tdate);
        }catch (JSONException ex)
        {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        return jo;
    }

    /**
     * Builds trial-balance rows: one for companyId when it is set, otherwise one per customer from
     * getCustomers. Each side takes an opening balance before fromDate, adds the billed amount in
     * the range and subtracts the payments dated in the range.
     */
    ArrayList<AccountSummary> trialBalanceRows(final String fromDate,
                                               final String toDate, final boolean schedule6)
    {
        ArrayList<AccountSummary> l = new ArrayList<AccountSummary>();
        CustomerStore cs = CustomerStore.getInstance(this.context);
        if(this.companyId != null)
        {
            double debTotal = 0.0,closingDebit = 0.0, closingCredit= 0.0,
                    openingDebit = 0.0, openingCredit =0.0, creditTotal=0.0, debitOpeningBalance= 0.0, openingBalance= 0.0;
            // The company's own customer record supplies the name, and "-" is used when none is
            // found.
            Customer c = cs.findByToken(this.companyId);
            String name = "-";
            if(c != null) name  = c.getName();
            // Debit side: with an opening balance of 100, billed 500 and paid 300 in the range,
            // debTotal is 100 + 500 - 300 = 300.
            openingDebit = this.ledgerStore.getAmountSummary(this.companyId,1,2, fromDate, toDate,0).getTotal();
            closingDebit = this.ledgerStore.getPaymentsByPaymentDate(this.companyId,9, 2, fromDate,toDate).getTotal();

            // An opening balance is only looked up when both dates are given; an open range starts
            // from 0.
            if(fromDate != null && toDate != null)
                debitOpeningBalance = this.ledgerStore.calculateBalance(this.companyId, 2, 9, null, fromDate);
            else
                debitOpeningBalance = 0;
            debTotal = debitOpeningBalance + openingDebit - closingDebit;

            // The purchase side takes expenses (type 2, status 201) too: spent and paid out.
            openingCredit = this.ledgerStore.getAmountSummary(this.companyId,5,5, fromDate, toDate,0).getTotal();
            closingCredit = this.ledgerStore.getPaymentsByPaymentDate(this.companyId,13, 5, fromDate,toDate).getTotal();

            if(fromDate != null && toDate != null)
                openingBalance = this.ledgerStore.calculateBalance(this.companyId, 1, 9, null, fromDate);
            else
                openingBalance = 0;
            // The credit opening balance is negated before use, so a stored balance of 40 enters
            // the sum as -40.
            if(openingBalance != 0) openingBalance = -1*openingBalance;

            // Continuing with -40, a billed 200 and 50 paid give a creditTotal of -40 + 200 - 50 =
            // 110.
            creditTotal = openingBalance + openingCredit - closingCredit;
            // The opening and in-range figures of both sides are passed on, so a row shows how
            // each total was reached.
            AccountSummary as = new AccountSummary(name, -1, debitOpeningBalance, openingDebit, closingDebit, debTotal, openingBalance, openingCredit, closingCredit, creditTotal);
            l.add(as);
        }
        else {
            // Runs when companyId is null: every customer gets the same computation with its own
            // token in place of the company id.
            ArrayList<ContactEntry> customers = this.ledgerStore.getCustomers();
            for(ContactEntry e : customers)
            {
                String name = e.getName();
                String token = e.getCustomerToken();
                // A blank stored name falls back to the party name for the token.
                if(name == null || name.isEmpty())
                    name = AppUtils.getPartyName(this.context,token);
                double debTotal = 0.0,closingDebit = 0.0, closingCredit= 0.0,
                        openingDebit = 0.0, openingCredit =0.0, creditTotal=0.0, debitOpeningBalance= 0.0, openingBalance= 0.0;

                openingDebit = this.ledgerStore.getAmountSummary(token,1,2, fromDate, toDate,0).getTotal();
                closingDebit = this.ledgerStore.getPaymentsByPaymentDate(token,9, 2, fromDate,toDate).getTotal();

                if(fromDate != null && toDate != null)
                    debitOpeningBalance = this.ledgerStore.calculateBalance(token, 2, 9, null, fromDate);
                else
                    debitOpeningBalance = 0;
                debTotal = debitOpeningBalance + openingDebit - closingDebit;

                // The purchase side takes expenses (type 2, status 201) too: spent and paid out.
                openingCredit = this.ledgerStore.getAmountSummary(token,5,5, fromDate, toDate,0).getTotal();
                closingCredit = this.ledgerStore.getPaymentsByPaymentDate(token,13, 5, fromDate,toDate).getTotal();

                if(fromDate != null && toDate != null)
                    openingBalance = this.ledgerStore.calculateBalance(token, 1, 9, null, fromDate);
                else
                    openingBalance = 0;

                if(openingBalance != 0) openingBalance = -1*openingBalance;
                creditTotal = openingBalance + openingCredit - closingCredit;

                boolean isEmptyAccount = false;
                // With schedule6 set, a customer is added only when a total rounded to two
                // decimals is above zero: 0.004 rounds to 0.0 and is left out, as are negative
                // totals. Without schedule6 every customer is added; isEmptyAccount being true is
                // what adds the row.
                if(schedule6)
                {
                    if(AppUtils.roundTo(debTotal,2)>0.0 || AppUtils.roundTo(creditTotal,2)>0.0)
                        isEmptyAccount = true;
                }
                else
                    isEmptyAccount = true;

                if(isEmptyAccount) {
                    AccountSummary as = new AccountSummary(name, -1, debitOpeningBalance, openingDebit, closingDebit,
                            debTotal, openingBalance, openingCredit, closingCredit, creditTotal);
                    l.add(as);
                }
            }
        }
        return l;
    }


    /**
     * HSN summary of the sale invoices, summed up per item.
     * @see JSONObject
     */
    JSONObject hsnSummary(String fromDate, String toDate)
    {
        JSONObject jo;
        JSONArray ja;
        jo = new JSONObject();
        JSONObject job = null;
        ja = new JSONArray();
        ArrayList<Bill> bills = this.ledgerStore.queryBillsFiltered(this.companyId, 1,
                2, fromDate, toDate);
        Bill b;
        String data;
        JSONObject lineItemObj;
        String tokenId;
        LineItem item;
        double qty, taxable, igstTaxable, cgstTaxable, sgstTaxable, cessTaxable,totalAmountTaxable;
        String hsn, key, desc;
        // Keyed by item token, so lines of the same item across all invoices merge into one row.
        // The rows go out in HashMap order.
        HashMap<String, JSONObject> hsnMap = new HashMap<String, JSONObject>();
        for(int i=0; i<bills.size(); i++)
        {
            b = bills.get(i);
            data = b.getDetails();
            InvoiceDocument doc = new InvoiceDocument(data);
            // A bill with no item array adds nothing. Each line is parsed on its own, so one bad
            // line is skipped and the others still count.
            JSONArray itemArr = doc.getItems();
            if(itemArr!=null)
            {
                for(int j=0; j<itemArr.length(); j++)
                {
                    try {
                        lineItemObj = itemArr.getJSONObject(j);
                        item = new LineItem(lineItemObj);
                        tokenId = item.getItemToken();
                        hsn = item.getItemHsn();
                        key = item.getItemToken();
                        // Every character other than a letter or digit becomes a space, so "Rice
                        // (5kg)" becomes "Rice  5kg ".
                        desc = item.getName().replaceAll("[^a-zA-Z0-9]", " ");
                        // Quantities are net of returns: 5 sold with 2 returned counts as 3, and
                        // all per-unit values below are multiplied by it.
                        qty = item.getQty() - item.getReturnQtyTotal();
                        // The line total is rounded to two decimals before summing, while the
                        // taxable and tax columns keep full precision.
                        totalAmountTaxable = AppUtils.roundTo(item.getDiscountedRateWithTax() * qty,2);
                        taxable = item.getTaxAdjustedAmount() * qty;
                        igstTaxable = item.getTotalForTaxType("IGST") * qty;
                        cgstTaxable = item.getTotalForTaxType("CGST") * qty;
                        sgstTaxable = item.getTotalForTaxType("SGST") * qty;
                        cessTaxable = item.getTotalForTaxType("CESS") * qty;
                        // it sums up the columns by item
                        if (hsnMap.containsKey(key))
                        {
                            // A merge adds to the running sums; hsn and description stay as taken
                            // from the item's first line.
                            job = hsnMap.get(key);
                            if(job!=null)
                            {
                                job.put("id", tokenId);
                                qty = qty + job.getDouble("qty");
                                job.put("qty",qty);
                                totalAmountTaxable = totalAmountTaxable + job.getDouble("total_value");
                                job.put("total_value",totalAmountTaxable);
                                taxable = taxable + job.getDouble("taxable_value");
                                job.put("taxable_value", taxable);
                                igstTaxable = igstTaxable + job.getDouble("igst");
                                job.put("igst", igstTaxable);
                                cgstTaxable = cgstTaxable + job.getDouble("cgst");
                                job.put("cgst", cgstTaxable);
                                sgstTaxable = sgstTaxable + job.getDouble("sgst");
                                job.put("sgst", sgstTaxable);
                                cessTaxable = cessTaxable + job.getDouble("cess");
                                job.put("cess", cessTaxable);
                            }
                        } else {
                            job = new JSONObject();
                            job.put("id",tokenId);
                            job.put("hsn",hsn);
                            job.put("description",desc);
                            job.put("uqc","PCS-PIECES");
                            job.put("qty", qty);
                            job.put("total_value", totalAmountTaxable);
                            job.put("taxable_value", taxable);
                            job.put("igst", igstTaxable);
                            job.put("cgst", cgstTaxable);
                            job.put("sgst", sgstTaxable);
                            job.put("cess", cessTaxable);
                            // A line without a token is built but never stored, so it adds nothing
                            // to the report.
                            if(key != null)
                                hsnMap.put(key, job);
                        }
                    }catch(JSONException e)
                    {
                        if(AppUtils.debugMode) e.printStackTrace();
                    }
                }
            }
        }
        // The bare object is returned only when no bills were found; this report writes no date
        // labels.
        if(bills.isEmpty()) return  jo;
        // The raw Iterator needs the cast; every key in the map is a String token.
        Iterator it = hsnMap.keySet().iterator();
        while (it.hasNext())
        {
            String s = (String) it.next();
            ja.put(hsnMap.get(s));
        }
        try {
            jo.put("version", 1);
            jo.put("rows", ja);
        }catch (JSONException ex)
        {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        return jo;
    }

    /**
     * HSN detail of the sale invoices, summed up per item.
     * @see JSONObject
     */
    JSONObject hsnDetail(String fromDate, String toDate)
    {
        JSONObject jo;
        JSONArray ja;
        jo = new JSONObject();
        JSONObject job = null;
        ja = new JSONArray();
        ArrayList<Bill> bills = this.ledgerStore.queryBillsFiltered(this.companyId, 1,
                2, fromDate, toDate);
        Bill b;
        String data;
        JSONObject lineItemObj;
        String tokenId;
        LineItem item;
        double qty, taxable, igstTaxable, cgstTaxable, sgstTaxable, cessTaxable,totalAmountTaxable;
        String hsn, key, desc;
        HashMap<String, JSONObject> hsnMap = new HashMap<String, JSONObject>();
        for(int i=0; i<bills.size(); i++)
        {
            b = bills.get(i);
            data = b.getDetails();
            InvoiceDocument doc = new InvoiceDocument(data);
            JSONArray itemArr = doc.getItems();
            if(itemArr!=null)
            {
                for(int j=0; j<itemArr.length(); j++)
                {
                    try {
                        lineItemObj = itemArr.getJSONObject(j);
                        item = new LineItem(lineItemObj);
                        tokenId = item.getItemToken();
                        hsn = item.getItemHsn();
                        key = item.getItemToken();
                        desc = item.getName();
                        // Net of returns, as in hsnSummary: each tax column is the per-unit amount
                        // times this quantity.
                        qty = item.getQty() - item.getReturnQtyTotal();
                        totalAmountTaxable = AppUtils.roundTo(item.getDiscountedRateWithTax() * qty,2);
                        taxable = item.getTaxAdjustedAmount() * qty;
                        igstTaxable = item.getTotalForTaxType("IGST") * qty;
                        cgstTaxable = item.getTotalForTaxType("CGST") * qty;
                        sgstTaxable = item.getTotalForTaxType("SGST") * qty;
                        cessTaxable = item.getTotalForTaxType("CESS") * qty;
                        // it sums up the columns by item
                        if (hsnMap.containsKey(key))
                        {
                            job = hsnMap.get(key);
                            if(job!=null)
                            {
                                job.put("id", tokenId);
                                qty = qty + job.getDouble("qty");
                                job.put("qty",qty);
                                totalAmountTaxable = totalAmountTaxable + job.getDouble("total_value");
                                job.put("total_value",totalAmountTaxable);
                                taxable = taxable + job.getDouble("taxable_value");
                                job.put("taxable_value", taxable);
                                igstTaxable = igstTaxable + job.getDouble("igst");
                                job.put("igst", igstTaxable);
                                cgstTaxable = cgstTaxable + job.getDouble("cgst");
                                job.put("cgst", cgstTaxable);
                                sgstTaxable = sgstTaxable + job.getDouble("sgst");
                                job.put("sgst", sgstTaxable);
                                cessTaxable = cessTaxable + job.getDouble("cess");
                                job.put("cess", cessTaxable);
                            }
                        } else {
                            job = new JSONObject();
                            job.put("id",tokenId);
                            job.put("hsn",hsn);
                            job.put("description",desc);
                            // org.json drops a key put with a null value, so detail rows have no
                            // uqc key, unlike the fixed "PCS-PIECES" of hsnSummary.
                            job.put("uqc",null);
                            job.put("qty", qty);
                            job.put("total_value", totalAmountTaxable);
                            job.put("taxable_value", taxable);
                            job.put("igst", igstTaxable);
                            job.put("cgst", cgstTaxable);
                            job.put("sgst", sgstTaxable);
                            job.put("cess", cessTaxable);
                            if(key != null)
                                hsnMap.put(key, job);
                        }
                    }catch(JSONException e)
                    {
                        if(AppUtils.debugMode) e.printStackTrace();
                    }
                }
            }
        }
        // Like hsnSummary, an empty query gives the bare object and no date labels are written.
        if(bills.isEmpty()) return  jo;
        Iterator it = hsnMap.keySet().iterator();
        while (it.hasNext())
        {
            String s = (String) it.next();
            ja.put(hsnMap.get(s));
        }
        try {
            jo.put("version", 1);
            jo.put("rows", ja);
        }catch (JSONException ex)
        {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        return jo;
    }

    JSONObject productStockReport(String fromDate, String toDate)
    {
        JSONObject jo;
        JSONArray ja;
        jo = new JSONObject();
        String fdate = "", tdate="";
        fdate = this.context.getString(R.string.na);
        tdate = this.context.getString(R.string.na);
        ja = new JSONArray();
        Date fd = null, td = null;
        // A missing date stays null and is passed on as null to computeStockSummary.
        if(fromDate!=null)
            fd = startOfDay(AppUtils.parseDate(fromDate));
        if(toDate!=null)
            td = startOfDay(AppUtils.parseDate(toDate));
        InventoryManager im = InventoryManager.getInstance(this.context);

        // Every active item is considered, whether or not it appears on a bill in the range.
        ArrayList<LineItem2> items = ItemStore.getInstance(context).getActiveItems();
        String ft, gt, mt, consName, desc;
        // service items are left out of the stock report
        for (LineItem2 item: items)
        {
            // Items flagged as service are skipped, so only stock items get a row.
            if(item.isService()) continue;
            ft = item.getToken();
            gt = item.getItemCode();
            consName = item.getName();
            mt = item.getHsn();
            desc = item.getDescription();
            // With both desc and HSN set, desc becomes desc + "<br/>(HSN)": "Blue" and "1006"
            // give "Blue<br/>(1006)". Either one alone is used as it is, and neither gives null.
            if(desc != null && !desc.isEmpty())
            {
                if(mt != null && !mt.isEmpty())
                    mt = desc + "<br/>" +"(" + mt + ")";
                else mt = desc;
            }
            else if(mt == null || mt.isEmpty()) mt = null;
            //find openingbal, purchaseqty, saleqty, availabeqty, obamount, purchaseamt, saleamt, availableamt, profit
            StockBalance stkSum = im.computeStockSummary(item.getToken(), fd, td);
            JSONObject row = new JSONObject();
            try {
                row.put("id", ft);
                row.put("code", gt);
                row.put("name", consName);
                row.put("desc", mt);
                row.put("obqty", stkSum.getOpeningQty());
                row.put("purchaseqty", stkSum.getPurchaseQty());
                row.put("saleqty", stkSum.getSaleQty());
                row.put("availableqty", stkSum.getAvailableQty());
                row.put("obvalue", stkSum.getOpeningValue());
                row.put("purchasevalue", stkSum.getPurchaseValue());
                row.put("salevalue", stkSum.getSaleValue());
                row.put("availablevalue", stkSum.getAvailableValue());
                row.put("profit", stkSum.getProfit());
            } catch (JSONException e) {
            }
            ja.put(row);
        }
        // Unlike the bill reports there is no early return, so version and rows are always
        // written, even with no items.
        if (fromDate != null && toDate != null) {
            fdate = AppUtils.formatDateWithPattern(fromDate, "dd-MMM-yyyy");
            tdate = AppUtils.formatDateWithPattern(toDate, "dd-MMM-yyyy");
        }
        try {
            jo.put("version", 1);
            jo.put("rows", ja);
            if (jo.isNull("fromdate"))
                jo.put("fromdate", fdate);
            if (jo.isNull("todate"))
                jo.put("todate", tdate);
        }catch (JSONException ex)
        {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        return jo;
    }

    /**
     * Returns the ledger entries for the range with an "Opening Balance" entry put first. A
     * positive opening balance uses side 2 and anything else side 1, and the amount is the
     * absolute value: -150 gives side 1 and 150, while 0 gives side 1 and 0.
     */
    public ArrayList openingBalance(String fd, String td)
    {
        ArrayList<LedgerEntry> list =  this.ledgerStore.getLedgerEntries(this.companyId, fd, td);
        double open = 0.0;
        LedgerEntry entry = null;
        if(fd != null && td != null)
            open = this.ledgerStore.calculateBalance(this.companyId, 7, 13, null, fd);
        entry = new LedgerEntry(-1, null, null,
                "Opening Balance", open > 0 ? 2 : 1, null, null, null, null,
                Math.abs(open));
        // Inserted at index 0 so that the opening entry comes before every ledger entry.
        list.add(0, entry);
        return list;
    }
    /**
     * Picks a payments list by ps: "0" queries (9, 2), "1" queries (13, 5) and any other value
     * queries (13, 7). ps must not be null, since equals is called on it.
     */
    ArrayList vouchersByType(String fd, String td, String ps)
    {
        ArrayList list =  null;
        if(ps.equals("0")){
            list = this.ledgerStore.getPaymentsList(this.companyId, 9, 2, fd, td);
        }else{
            boolean m = ps.equals("1");
            int r = 7;
            if(m) r = 5;
            list = this.ledgerStore.getPaymentsList(this.companyId, 13, r, fd, td);
        }
        return list;
    }
    /**
     * Same row layout as partyLedgerStatement, but bills are queried with 3 in place of 2,
     * purchases are labelled too, and there is no pos or taxable_arr field.
     */
    JSONObject accountLedger(String fromDate, String toDate)
    {
        JSONObject jo;
        JSONArray ja;
        jo = new JSONObject();
        HashSet<String> tnSet = new HashSet<String>();
        String fdate = "", tdate="";
        fdate = this.context.getString(R.string.na);
        tdate = this.context.getString(R.string.na);
        ja = new JSONArray();
        ArrayList<Bill> list;
        // The query differs from partyLedgerStatement only in this third argument.
        list = this.ledgerStore.queryBillsFiltered(this.companyId, 1, 3, fromDate, toDate);
        String data;
        JSONObject billObj;
        JSONArray profileItems;
        Bill bill;
        for(int i=0; i<list.size(); i++)
        {
            bill = list.get(i);
            try {
                billObj = new JSONObject();
                billObj.put("id", bill.getRecordId());
                billObj.put("date", AppUtils.formatLocalDateWithPattern(bill.getDate(), "dd-MMM-yyyy"));
                billObj.put("billnumber", bill.getBillNumber());
                billObj.put("amount", bill.getAmountValue());
                billObj.put("desc", bill.getDescription());

                String party = AppUtils.getPartyName(this.context, bill.getCustomerToken());
                data = bill.getDetails();
                String status = bill.getStatus();
                String bPayments = bill.getPayments();
                double totalPaid = 0.0;
                if(bPayments!=null)
                {
                    JSONObject paySetObj = new JSONObject(bPayments);
                    PaymentLedger ps = new PaymentLedger(paySetObj);
                    totalPaid = ps.getTotal();
                }
                // Same mapping as the other ledgers: only "1" and "2" are split by the amount
                // paid, and everything else is shown as "Paid".
                if("1".equals(status) || "2".equals(status))//Unpaid or partially paid
                {
                    status = totalPaid>0.0 ?"Partially Paid":"Unpaid";
                }
                else
                    status = "Paid";
                billObj.put("status", status);
                String gstnr = null, address1 = null, address2 = null;
                String firmName = null;
                String city = null;
                String state = null, mobile = null;
                String ppc = bill.getProfileDetail();
                ProfileRecord p = null;
                if(ppc!=null) {
                    JSONObject paddr = new JSONObject(ppc);
                    p = new ProfileRecord(paddr);
                    firmName = p.getFirmName();
                }
                if("1".equals(bill.getType()))
                {
                    //Purchase
                    billObj.put("type", "Purchase");
                    // As in reportByType, an owned purchase reads its party from the payer details
                    // and any other purchase from the stored profile.
                    if(bill.isOwned())
                    {
                        InvoiceDocument doc = new InvoiceDocument(data);
                        profileItems = doc.getPayerDetails();//get profile
                        if(profileItems!=null && profileItems.length() > 0) {
                            JSONObject gsProfileObj = null;

                            try {
                                gsProfileObj = profileItems.getJSONObject(0);
                                gstnr = gsProfileObj.isNull("tin") ? null : gsProfileObj.getString("tin");
                                address1 = gsProfileObj.isNull("addr1") ? "" : gsProfileObj.getString("addr1");
                                address2 = gsProfileObj.isNull("addr2") ? "" : gsProfileObj.getString("addr2");
                                state = gsProfileObj.isNull("state") ? "" : gsProfileObj.getString("state");
                                city = gsProfileObj.isNull("city") ? "" : gsProfileObj.getString("city");
                                mobile = gsProfileObj.isNull("phone") ? "" : gsProfileObj.getString("phone");
                                mobile = PhoneUtils.toLastTenDigits(mobile);
                            } catch (JSONException e) {
                                if (AppUtils.debugMode)
                                    e.printStackTrace();
                            }
                        }
                    }
                    else {//otherwise use the stored profile, if any
                        if (ppc != null) {
                            p = new ProfileRecord(new JSONObject(ppc));
                            gstnr = p.getTin();
                            address1 = p.getAddress1();
                            address2 = p.getAddress2();
                            state = p.getState();
                            city = p.getCity();
                            mobile = PhoneUtils.toLastTenDigits(p.getPhone2());
                        }
                    }
                }
                else if("0".equals(bill.getType()))
                {
                    billObj.put("type", "Sell");
                    InvoiceDocument doc = new InvoiceDocument(data);
                    profileItems = doc.getPayerDetails();//get profile
                    if(profileItems!=null && profileItems.length() > 0) {
                        JSONObject gsProfileObj = null;
                        try {
                            gsProfileObj = profileItems.getJSONObject(0);
                            gstnr = gsProfileObj.isNull("tin") ? null : gsProfileObj.getString("tin");
                            address1 = gsProfileObj.isNull("addr1") ? "" : gsProfileObj.getString("addr1");
                            address2 = gsProfileObj.isNull("addr2") ? "" : gsProfileObj.getString("addr2");
                            state = gsProfileObj.isNull("state") ? "" : gsProfileObj.getString("state");
                            city = gsProfileObj.isNull("city") ? "" : gsProfileObj.getString("city");
                            mobile = gsProfileObj.isNull("phone") ? "" : gsProfileObj.getString("phone");
                            mobile = PhoneUtils.toLastTenDigits(mobile);
                        } catch (JSONException e) {
                            if (AppUtils.debugMode)
                                e.printStackTrace();
                        }
                    }
                }
                InvoiceSummary ts = null;
                // The shared tnSet is passed to each call and written out as taxNames at the end.
                ts = AppUtils.computeTaxSummary(bill, tnSet);
                billObj.put("total_paid", totalPaid);
                billObj.put("customer_name", party);
                billObj.put("gstin", gstnr);
                billObj.put("addr1", address1);
                billObj.put("addr2", address2);
                billObj.put("city", city);
                billObj.put("state", state);
                billObj.put("mobile", mobile);
                if(ts!=null) {
                    billObj.put("tax", ts.getTaxTotal());
                    billObj.put("taxes",ts.getItems());
                    billObj.put("taxable",ts.getTaxableTotal());
                }
                else {
                    // Without a summary, the bill amount stands in as the taxable value and the
                    // taxes key is left out.
                    billObj.put("tax", 0);
                    //if taxables not available we will use amount as value
                    billObj.put("taxable", bill.getAmountValue());
                    billObj.put("taxes", null);
                }
                billObj.put("firmname", firmName);
                ja.put(billObj);//party info
            }catch (JSONException jx)
            {
                // A JSONException drops only this bill's row and is always printed.
                jx.printStackTrace();
            }
        } //for-loop
        if(list.isEmpty()) return jo;
        if (fromDate != null && toDate != null) {
            fdate = AppUtils.formatDateWithPattern(fromDate, "dd-MMM-yyyy");
            tdate = AppUtils.formatDateWithPattern(toDate, "dd-MMM-yyyy");
        } else {
            // With no range, the labels come from the first and last row dates, caught here so
            // that a failure keeps the na text.
            if(ja.length()>0) {
                try {
                    fdate = ja.getJSONObject(0).getString("date");
                    tdate = ja.getJSONObject(ja.length() - 1).getString("date");
                }catch (JSONException jx)
                {
                    if(AppUtils.debugMode) jx.printStackTrace();
                }
            }
        }
        try {
            jo.put("version", 1);
            jo.put("ledgerrows", ja);//customer rows
            jo.put("taxNames", new JSONArray(tnSet));
            if (jo.isNull("fromdate"))
                jo.put("fromdate", fdate);
            if (jo.isNull("todate"))
                jo.put("todate", tdate);
        }catch (JSONException ex)
        {
            if(AppUtils.debugMode) ex.printStackTrace();
        }
        return jo;
    }
}
