/*
 * Wraps one bill as a single JSONObject, with typed getters and setters for its keys. It also
 * derives three things from that JSON: the bill total, a tax breakdown grouped by HSN code and
 * combined rate, and inventory vouchers for each non-service item. Nearly every accessor checks
 * that the key is present, catches JSONException and returns a default such as null, -1, 0 or
 * false. Both calculateTotal and getTaxSummaries write computed values back into the JSON, so
 * their results and the later serialized form depend on the order of calls. The tax breakdown
 * lives in the shared taxSummaries map, which getTaxSummaries clears and rebuilds through repeated
 * addTaxBreakdown calls.
 */
package app.model;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.GstCalculator;

public class InvoiceDocument {

    /**
     * Starts as an empty object, so a failed parse in the text constructor leaves an empty
     * document and the getters return their defaults.
     */
    private JSONObject json  = new JSONObject();

    /**
     * Maps an HSN code string to an inner map, which maps a combined rate (a boxed Double key) to
     * an AmountAccumulator. Only addTaxBreakdown fills it, and getTaxSummaries clears it first.
     */
    private HashMap taxSummaries  = new HashMap();

    public InvoiceDocument(String billjson) {

        try {
            // If the text is not valid JSON, the exception is swallowed and the empty initial
            // object is kept.
            json = new JSONObject(billjson);
        } catch (JSONException ignored) {

        }

    }

    /**
     * Adds one list of tax/discount lines to taxSummaries under a single HSN code and combined
     * rate. The first pass sums the percentages and picks the HSN code. The second pass works back
     * from each line's amount to its taxable base and accumulates both.
     */
    private void addTaxBreakdown(String discRate,JSONArray taxLi) {
        NumberFormat formatter1 = NumberFormat.getInstance(Locale.US);
        formatter1.setMinimumFractionDigits(2);
        formatter1.setMaximumFractionDigits(2);
        formatter1.setGroupingUsed(false);

        double taxrate=0f;
        // The HSN code comes from discRate when it is non-empty, else from the first line with a
        // non-null hsncode, else it stays "N/A".
        String HsnCode="N/A";

        // set until the first tax line of this call has added its total
        boolean newGroup=true;

        if(discRate!=null && !discRate.isEmpty()){
            HsnCode=discRate;
        }

        double discount=0.0;
        double totalTax=0.0;
        double taxPerc;
        // Type 1 percentages add to discount. Every other type adds to totalTax here, even types
        // that the second pass skips.
        for (int o=0;o<taxLi.length();o++) {
            try {
                JSONObject job = taxLi.getJSONObject(o);
                int type = job.getInt("type");
                taxPerc=job.getDouble("percent");
                if(!job.isNull("hsncode")){
                    if(HsnCode.equals("N/A")) {
                        HsnCode = job.getString("hsncode");
                    }
                }

                if (type == 1) {
                    discount+=taxPerc;

                }else{
                    totalTax+=taxPerc;

                }

            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }



        // The key is the sum of all percentages. For example, CGST 9 plus SGST 9 gives 18.0, so
        // lines with the same combined rate share one accumulator.
        taxrate=discount+totalTax;

        HashMap taxGroup = new HashMap();

        // An existing group is reused, so items with the same HSN code add to one group across
        // calls.
        if (taxSummaries.containsKey(HsnCode)) {
            taxGroup = (HashMap) taxSummaries.get(HsnCode);

        }


        for(int i=0;i<taxLi.length();i++) {

            try {
                JSONObject job = taxLi.getJSONObject(i);

                String taxName;
                // The display name prefers real_name over name when both are present.
                if(job.isNull("real_name")){
                    taxName = job.getString("name");
                }else{
                    taxName = job.getString("real_name");
                }

                int taxType = job.getInt("type");
                double percent=job.getDouble("percent");
                // The value is parsed as a US-format number with a dot decimal point.
                Number val = formatter1.parse(job.getString("value"));
                double amount = val.doubleValue();
                double totalVal=0.0;

                if(taxType==0){
                    // Works back from tax to base. For example, percent 9 and amount 18.00 give
                    // (100/9)*18 = 200. A zero percent gives a base of 0 instead of dividing by
                    // zero.
                    totalVal  =  percent==0 ? 0.0 : (100/percent)*amount;
                }else if(taxType==1){
                    // Discount lines divide by the summed type-1 percentage from the first pass,
                    // not by their own. For example, amount 10 with a discount sum of 5 gives
                    // 10/0.05 = 200.
                    totalVal  =  discount==0 ? 0.0 : (amount /(discount/100));
                }else{
                    continue;
                }


                // For an existing rate, the first type-0 line of this call adds its base to the
                // total and later type-0 lines add only their amount. Type-1 lines add both every
                // time. So CGST 9 and SGST 9 on a base of 200 add 200 to the total once, and 18
                // twice to the amounts.
                if (taxGroup.containsKey(taxrate)) {
                    AmountAccumulator acc = (AmountAccumulator) taxGroup.get(taxrate);
                    // type 1 lines always add to the total, tax lines only once per call
                    if(newGroup || taxType==1){
                        acc.addTotal(totalVal);
                        if(taxType==0){
                            newGroup=false;
                        }
                    }

                    acc.addAmount(taxName, amount);
                } else {
                    // A new accumulator always takes the first line's base. Only a type-0 line
                    // clears newGroup, so a following tax line still adds its base when the group
                    // was opened by a discount line.
                    AmountAccumulator acc = new AmountAccumulator();
                    acc.addTotal(totalVal);
                    acc.addAmount(taxName, amount);
                    taxGroup.put(taxrate, acc);
                    if(taxType==0){
                        newGroup=false;
                    }
                }

            } catch (JSONException | ParseException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        // Putting the group back is needed when it was newly created. For an existing group it
        // stores the same map again.
        taxSummaries.put(HsnCode, taxGroup);
    }

    /**
     * Returns the currency array, or null when the key is missing or is not an array.
     */
    private JSONArray getCurrencyArray() {
        JSONArray curr = null;

        if (json != null) {
            try {
                if (!json.isNull("currency")) {
                    curr = json.getJSONArray("currency");
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        return curr;
    }

    /**
     * Null arguments are skipped here and in the other setters. In org.json, putting null removes
     * the key, so this keeps the existing value.
     */
    public void setDiscount(JSONArray billDisc) {
        if (json != null && billDisc!=null) {
            try {
                json.put("discount", billDisc);
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }



    public void setItems(JSONArray itemsList) {
        if (json != null && itemsList!=null) {
            try {
                json.put("items", itemsList);
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }

    public void setPayerDetails(JSONArray payerDetails) {

        if (payerDetails!=null) {

            try {
                json.put("payerdetails", payerDetails);
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

    }

    /**
     * Replaces any existing narration with a one-element array holding {narration_text}. A null
     * text leaves that element as an empty object, because org.json drops null puts.
     */
    public void setNarration(String narrText) {

        if (json != null) {
            try {

                JSONArray narr=new JSONArray();
                JSONObject narrtext=new JSONObject();
                narrtext.put("narration_text",narrText);
                narr.put(narrtext);

                json.put("narration", narr);
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }


    /**
     * Records that a return with this id happened now, as epoch milliseconds. An existing entry
     * with the same id only has its date refreshed; otherwise a new entry is appended.
     */
    public void addReturnInfo(int id) {
        if (json == null) {
            return;
        }

        try {


            JSONArray returnInfo;
            if(json.isNull("returninfo")){
                returnInfo =new JSONArray();
            }else{
                returnInfo = json.getJSONArray("returninfo");
            }

            // Stays -1 when no entry has the id. An entry without an integer id throws, which
            // aborts the whole update before anything is written back.
            int lineIndex = -1;
            for (int z = 0; z < returnInfo.length(); z++) {
                JSONObject job = returnInfo.getJSONObject(z);
                int jid = job.getInt("id");
                if (id == jid) {
                    lineIndex = z;
                    break;
                }
            }

            if (lineIndex < 0) {
                JSONObject returnLineItemObj=new JSONObject();
                returnLineItemObj.put("id",id);
                returnLineItemObj.put("date",System.currentTimeMillis());
                returnInfo.put(returnLineItemObj);
            } else {
                // This local shadows the field, which is why the write-back below uses this.json.
                JSONObject json = returnInfo.getJSONObject(lineIndex);
                json.put("date", System.currentTimeMillis());

            }
            // The write-back is required when the array was newly created because the key was
            // missing. For an existing array it stores the same object again.
            this.json.put("returninfo", returnInfo);
        }catch(JSONException e){
            if (AppUtils.debugMode)
                e.printStackTrace();
        }

    }


    public void setReturnInfo(JSONArray returnInfo) {
        if (json != null && returnInfo!=null) {
            try {
                json.put("returninfo", returnInfo);
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }



    public void setLayoutData(JSONArray layoutData) {
        if (json != null && layoutData != null) {
            try {
                json.put("layoutdata", layoutData);
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }

    public void setTax(JSONArray billTax) {
        if (json != null && billTax!=null) {

            try {
                json.put("tax", billTax);
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when the put did not throw. A null url removes the key and still returns true.
     */
    public boolean setShortUrl(String shorturl) {

        boolean jsonUpdated=false;

        if (json != null) {

            try {

                json.put("shorturl",shorturl);

                jsonUpdated=true;
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        return jsonUpdated;
    }



    public JSONObject getAdditionalCharges() {
        JSONObject addCharges = null;
        if (json != null) {
            try {
                if (!json.isNull("additional_charges")) {
                    addCharges = json.getJSONObject("additional_charges");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return addCharges;
    }


    public JSONObject getAdditionalFields() {
        JSONObject billAdditionalFields = null;
        if (json != null) {
            try {
                if (!json.isNull("additional_fields")) {
                    billAdditionalFields = json.getJSONObject("additional_fields");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return billAdditionalFields;
    }

    /**
     * Returns -1 when app_version is absent or is not an integer.
     */
    public int getAppVersion() {
        int billAppVersion = -1;
        if (json != null) {
            try {
                if (!json.isNull("app_version")) {
                    billAppVersion = json.getInt("app_version");
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        return billAppVersion;
    }

    /**
     * Reads the symbol of the first currency entry only. An empty array or a missing symbol throws
     * inside the try, and the result is null.
     */
    public String getCurrencySymbol() {
        String currSymbol = null;
        JSONArray curr = null;

        if (json != null) {
            try {
                if (!json.isNull("currency")) {
                    curr = json.getJSONArray("currency");
                }

                if (curr != null) {
                    currSymbol = curr.getJSONObject(0).getString("symbol");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return currSymbol;
    }

    /**
     * Returns the document's version key, or -1 when it is absent. The field-based constructor
     * always writes 4.
     */
    public int getVersion() {
        int v = -1;
        if (json != null) {
            try {
                if (!json.isNull("version")) {
                    v = json.getInt("version");
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        return v;
    }

    /**
     * The serialized form includes any discount and tax values that calculateTotal wrote back.
     */
    public String toJsonString() {
        return json.toString();
    }

    public JSONArray getDiscount() {
        JSONArray billDiscount = null;
        if (json != null) {
            try {
                if (!json.isNull("discount")) {
                    billDiscount = json.getJSONArray("discount");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return billDiscount;
    }

    /**
     * Computes the bill total in a fixed order: item totals, then the bill discount, then bill tax
     * on the discounted amount, then additional charges and roundup, which are added untaxed. The
     * computed discount and tax values are written back into this document.
     */
    public double calculateTotal() {

        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        formatter.setGroupingUsed(false);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        double total = 0.0;

        JSONArray items = getItems();
        if (items != null) {
            for (int y=0; y<items.length(); y++) {
                try {

                    JSONObject itemJson = items.getJSONObject(y);
                    LineItem lineItem=new LineItem(itemJson);
                    // Each line adds its discounted, tax-inclusive rate times quantity, rounded to
                    // 2 places before summing. For example, 10.005 × 3 rounds to 30.02 here,
                    // assuming half-up rounding in roundTo.
                    double itemTotal=AppUtils.roundTo(lineItem.getDiscountedRateWithTax()*lineItem.getQty(),2);
                    total+=itemTotal;

                } catch (JSONException e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }
            }
        }

        JSONArray discArr = getDiscount();

        if (discArr != null) {
            try {
                // Only the first discount entry is used. Its missing field is filled in from the
                // other one.
                JSONObject dobj = discArr.getJSONObject(0);

                int type = dobj.getInt("type");

                // rate

                if (type == 1) {
                    // Type 1 is a percentage of the item total. For example, rate 10 on 200 gives
                    // value 20 and a total of 180.
                    double rate = dobj.getDouble("rate");

                    double newDiscountValue = (rate / 100.0) * total;
                    total -= newDiscountValue;

                    dobj.put("value", newDiscountValue);
                } else {
                    // Any other type is a fixed value, and the rate is worked back from it. For
                    // example, 20 off 200 stores rate 10.0 and leaves 180.
                    double disc = dobj.getDouble("value");

                    double rate = (100.0 * disc) / total;


                    total -= disc;

                    dobj.put("rate", rate);
                }

            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }

            setDiscount(discArr);
        }

        GstCalculator taxCal = new GstCalculator();
        JSONArray billTax = getTax(); // TAX

        // The tax array is passed the discounted total, and the resulting array is written back
        // through setTax, which skips a null array.
        taxCal.computeTaxValues(total,billTax);
        setTax(billTax);

        if (billTax != null) {
            for (int x=0; x<billTax.length(); x++) {
                try {
                    JSONObject job = billTax.getJSONObject(x);
                    int type = job.getInt("type");
                    // Only type-0 entries are added to the total. Entries of other types are
                    // computed but not added here.
                    if (type == 0) {
                        total += formatter.parse(job.getString("value")).doubleValue();
                    }


                } catch (JSONException | ParseException e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }



            }

        }

        JSONObject addChargeObj = getAdditionalCharges();
        if (addChargeObj != null) {
            try {
                // Additional charges contribute their precomputed total; their own tax lines are
                // not applied to this sum.
                total += addChargeObj.getDouble("total");
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        JSONArray roundupArr = getRoundUp();
        if (roundupArr != null) {
            try {
                // Only the first roundup entry is used, and its rounded_value is added as parsed.
                JSONObject roundupobj = roundupArr.getJSONObject(0);
                total += formatter.parse(roundupobj.getString("rounded_value")).doubleValue();
            } catch (JSONException | ParseException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        return total;
    }


    /**
     * Returns null when items is absent or is not an array.
     */
    public JSONArray getItems() {
        JSONArray items = null;
        if (json != null) {
            try {
                if (!json.isNull("items")) {
                    items = json.getJSONArray("items");
                }
            } catch (JSONException ignored) {
            }
        }

        return items;

    }

    /**
     * The next id is the number of return entries plus one, so two entries give 3. A missing
     * returninfo key throws inside the try and leaves 1.
     */
    public int getNextReturnId() {

        int id=1;

        if (json != null) {
            try {

                JSONArray returnInfo = json.getJSONArray("returninfo");

                if (returnInfo != null) {

                    id=returnInfo.length()+1;

                }

            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }

        }
        return id;
    }

    public JSONArray getPayerDetails() {
        JSONArray payerDetails = null;
        if (json != null) {
            try {
                if (!json.isNull("payerdetails")) {
                    payerDetails = json.getJSONArray("payerdetails");
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        return payerDetails;
    }

    public JSONArray getNarration() {
        JSONArray narArr = null;
        if (json != null) {
            try {
                if (!json.isNull("narration")) {
                    narArr = json.getJSONArray("narration");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return narArr;
    }

    /**
     * Finds the return entry with this id and turns its millisecond date into a GMT timestamp
     * string. The loop does not break, so the last matching entry wins. Null means that no entry
     * matched.
     */
    public String getReturnDate(int id) {

        JSONArray returnInfo=getReturnInfo();
        String returnDateGmt=null;
        if (returnInfo != null) {
            for (int z = 0; z < returnInfo.length(); z++) {
                try {
                    JSONObject ljson = returnInfo.getJSONObject(z);
                    int rid = ljson.getInt("id");
                    if (id == rid) {
                        // The stored date is in milliseconds, and it is divided by 1000 because
                        // toCalendar is given seconds.
                        Calendar cal = AppUtils.toCalendar(ljson.getLong("date")/1000);

                        returnDateGmt = AppUtils.toGmtTimestamp(AppUtils.formatDate(cal.getTime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                } catch (JSONException e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }
            }

        }

        return returnDateGmt;
    }

    public JSONArray getReturnInfo() {
        JSONArray returnInfo = null;
        if (json != null) {
            try {
                if (!json.isNull("returninfo")) {
                    returnInfo = json.getJSONArray("returninfo");
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }

        }
        return returnInfo;
    }

    public JSONArray getRoundUp() {
        JSONArray roundup = null;
        if (json != null) {
            try {
                if (!json.isNull("roundup")) {
                    roundup = json.getJSONArray("roundup");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return roundup;
    }

    public String getShortUrl() {
        String shorturl = null;
        if (json != null) {
            try {
                if (!json.isNull("shorturl")) {

                    shorturl = json.getString("shorturl");
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        return shorturl;
    }

    /**
     * Uses the first payer entry only. A non-empty state_code wins. Otherwise a tin that passes
     * isValidGstin supplies its first two characters, so a tin starting "27" gives 27. Anything
     * else gives -1.
     */
    public int getStateCode() {
        JSONArray pdArray = getPayerDetails();
        int stateCode = -1;
        if (pdArray != null && pdArray.length() > 0) {

            try {
                JSONObject pdJson = pdArray.getJSONObject(0);
                String stateCodeStr=null;
                String tinStr=null;

                if(!pdJson.isNull("state_code")){
                    stateCodeStr = pdJson.getString("state_code");
                }
                if(!pdJson.isNull("tin")){
                    tinStr = pdJson.getString("tin");
                }

                // A non-numeric state_code throws NumberFormatException, which is caught and
                // leaves -1 without falling back to the tin.
                if (stateCodeStr!=null && !stateCodeStr.isEmpty()) {
                    stateCode = Integer.parseInt(stateCodeStr);
                } else if(tinStr != null && !tinStr.isEmpty() && AppUtils.isValidGstin(tinStr)){
                    String sc = tinStr.trim().substring(0, 2);
                    stateCode = Integer.parseInt(sc);
                }
            } catch (JSONException | NumberFormatException ignored) {

            }
        }

        return stateCode;
    }

    public JSONArray getTax() {
        JSONArray tax = null;
        if (json != null) {
            try {
                if (!json.isNull("tax")) {
                    tax = json.getJSONArray("tax");
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }

        return tax;
    }

    public int getItemCount() {
        JSONArray items= getItems();
        if (items != null) {
            return items.length();

        } else {
            return 0;
        }
    }

    /**
     * Despite the name, this sums each line's quantity, not its price. Lines whose JSON fails are
     * left out.
     */
    public double getItemAmountTotal() {

        JSONArray items = getItems();

        double total = 0.0;
        if (items != null) {
            for (int x=0; x<items.length(); x++) {
                try {
                    JSONObject ljson = items.getJSONObject(x);
                    LineItem lineItem=new LineItem(ljson);
                    total += lineItem.getQty();

                } catch (JSONException e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }
            }
        }

        return total;
    }

    /**
     * Checks the tin of the first payer entry only. It is false when there are no payer details.
     */
    public boolean isTinValid() {
        JSONArray pdArray = getPayerDetails();
        boolean valid = false;
        if (pdArray != null && pdArray.length() > 0) {
            try {
                JSONObject pdJson = pdArray.getJSONObject(0);
                String tinStr=null;
                if(!pdJson.isNull("tin")){
                    tinStr = pdJson.getString("tin");
                }
                valid = AppUtils.isValidGstin(tinStr);
            } catch (JSONException ignored) {

            }
        }
        return valid;
    }
    /**
     * Reads inventory_enabled, which the field-based constructor writes only when the flag is
     * true. An absent key gives false.
     */
    boolean isInventoryEnabled(){
        boolean isEnabled=false;
        if(json!=null){
            try {
                if(!json.isNull("inventory_enabled")){
                    isEnabled=json.getBoolean("inventory_enabled");
                }
            } catch (JSONException ignored) {

            }

        }

        return isEnabled;
    }
    /**
     * Builds inventory vouchers for owned inventory-enabled bills only. Any other bill, a non-numeric
     * status or a status above 100 gives an empty list. Service items are skipped, bill types
     * other than "0" and "1" add nothing, and an item whose JSON fails is skipped on its own.
     */
    public ArrayList buildVouchers(Bill bill) {
        ArrayList vouchers=new ArrayList();
        if(bill.isOwned()&& bill.isInventoryEnabled()) {
            int statusCode;
            try{
                statusCode = Integer.parseInt(bill.getStatus());
            } catch (NumberFormatException e) {
                return vouchers;
            }
            // statuses above 100 produce no vouchers
            if(statusCode>100){
                return vouchers;
            }
            JSONArray items=getItems();

            // Vouchers link to the bill token, or to the record id when the bill has no token.
            String parentToken=bill.getBillToken();
            if(parentToken==null){
                parentToken=bill.getRecordId();
            }

            String billRefDateStr=bill.getDate();
            if(items!=null){
                for(int i=0;i<items.length();i++){
                    try {
                        JSONObject ljson = items.getJSONObject(i);
                        LineItem lineItem=new LineItem(ljson);
                        if(lineItem.isService()){
                            continue;
                        }
                        double qty=lineItem.getQty();
                        double returnQty=lineItem.getReturnQtyTotal();
                        JSONArray returnItems=lineItem.getReturnItems();
                        String itemToken=lineItem.getItemToken();
                        String serialNo=lineItem.getUnit();
                        // The currency is read again for each item, and the same document-level
                        // array feeds every price JSON.
                        JSONArray currency=getCurrencyArray();
                        double rate=lineItem.getRate();
                        JSONObject disc=lineItem.getDiscount();
                        JSONArray tax=lineItem.getTax();
                        String batchNo=lineItem.getBatchNumber();
                        String expiry=lineItem.getExpiry();

                        JSONObject itemInfo=Invoice.buildJson(rate, disc, tax, serialNo, currency);
                        // The guid hashes the item token, batch and expiry together, so lines with
                        // the same item, batch and expiry get the same guid.
                        String guid=AppUtils.sha1OfJoined(new String[]{itemToken,batchNo,expiry});
                        Invoice voucher;

                        String inventoryType=bill.getType();

                        if("0".equals(inventoryType)) {
                            // write record for quantity
                            double netQty=(returnQty+qty)*-1;
                            if(qty>=0) {
                                voucher = new Invoice(null, itemToken, null, "bill_sale", netQty, null, "Invoice Inventory", 1, parentToken, billRefDateStr, batchNo, expiry, guid);
                                // A voucher is kept only when a price JSON could be built;
                                // otherwise it is dropped.
                                if(itemInfo!=null){
                                    voucher.setPriceJson(itemInfo.toString());
                                    vouchers.add(voucher);
                                }
                            }
                            if(returnQty>0) {
                                for (int z=0;z<returnItems.length();z++){
                                    JSONObject json=returnItems.getJSONObject(z);
                                    double tempQty=json.getDouble("qty");
                                    int tempReturnId=json.getInt("id");
                                    // Each return voucher is dated by its return entry, and falls
                                    // back to the bill date when no matching entry exists.
                                    String returnDate=getReturnDate(tempReturnId);
                                    if(returnDate==null){
                                        returnDate=billRefDateStr;
                                    }
                                    voucher=new Invoice(null,itemToken,null,"bill_sale",tempQty,null,"Return Item",1,parentToken,returnDate,batchNo,expiry,guid);
                                    if(itemInfo!=null){
                                        voucher.setPriceJson(itemInfo.toString());
                                        vouchers.add(voucher);
                                    }
                                }
                            }
                        }else if("1".equals(inventoryType)){
                            // write record for quantity
                            if(qty>=0) {
                                // For a purchase, the main voucher adds qty plus returns and each
                                // return subtracts. For example, +7 and then -2 gives a net of +5.
                                // Return vouchers still use the "bill_sale" kind.
                                double netQty = qty+returnQty;
                                voucher = new Invoice(null, itemToken, null, "bill_purchase", netQty, null, "Invoice Inventory", 1, parentToken, billRefDateStr, batchNo, expiry, guid);
                                if (itemInfo != null) {
                                    voucher.setPriceJson(itemInfo.toString());
                                    vouchers.add(voucher);
                                }
                            }
                            if(returnQty>0) {
                                for (int z = 0; z < returnItems.length(); z++) {
                                    JSONObject json = returnItems.getJSONObject(z);
                                    double tempQty = json.getDouble("qty");
                                    int tempReturnId = json.getInt("id");
                                    String returnDate = getReturnDate(tempReturnId);
                                    if (returnDate == null) {
                                        returnDate = billRefDateStr;
                                    }
                                    voucher = new Invoice(null, itemToken, null, "bill_sale", tempQty*-1, null, "Return Item", 1, parentToken, returnDate, batchNo, expiry, guid);
                                    if (itemInfo != null) {
                                        voucher.setPriceJson(itemInfo.toString());
                                        vouchers.add(voucher);
                                    }
                                }
                            }
                        }


                    } catch (JSONException ignored) {

                    }
                }
            }

        }

        return vouchers;
    }




    /**
     * Rebuilds the tax breakdown from scratch in three groups: item taxes under each item's HSN
     * code, then bill-level tax, then the tax of each additional-charge item. It returns the
     * shared field itself, which the next call clears.
     */
    public HashMap getTaxSummaries() {

        taxSummaries.clear();

        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        formatter.setGroupingUsed(false);

        JSONArray itemlist=getItems();
        if(itemlist!=null&&itemlist.length()>0) {
            for (int i = 0; i < itemlist.length(); i++) {

                try {
                    JSONObject itemjson = itemlist.getJSONObject(i);
                    LineItem lineItem=new LineItem(itemjson);
                    JSONArray taxLi = lineItem.getTax();
                    if (taxLi != null) {
                        for (int y = 0; y < taxLi.length(); y++) {
                            JSONObject taxJson = taxLi.getJSONObject(y);
                            try {
                                // Each item tax value is scaled by the quantity and written back
                                // into the item's own tax JSON in place. Later readers of items
                                // therefore see the scaled value, for example 9.00 × 3 stored as
                                // "27.00".
                                taxJson.put("value", formatter.format(formatter.parse(taxJson.getString("value")).doubleValue() * lineItem.getQty()));
                            } catch (ParseException e) {
                                if (AppUtils.debugMode)
                                    e.printStackTrace();
                            }

                        }

                        // The item's HSN code is passed as the first argument, so it takes
                        // priority over any hsncode on the tax lines.
                        addTaxBreakdown(lineItem.getItemHsn(),taxLi);
                    }
                } catch (JSONException e) {
                    if (AppUtils.debugMode)
                        e.printStackTrace();
                }
            }
        }




        JSONArray subTotalLi = getTax();
        if (subTotalLi != null) {
            // Bill-level tax has no item HSN code, so its group key comes from the lines' hsncode
            // or "N/A".
            addTaxBreakdown(null,subTotalLi);
        }

        // ADDITIONAL CHARGES

        if (json != null) {

            try {

                JSONObject additionalCharges = null ;
                if(!json.isNull("additional_charges")){
                    additionalCharges=json.getJSONObject("additional_charges");
                }

                if (additionalCharges != null) {
                    JSONArray additionalItems = null;

                    if(!additionalCharges.isNull("items")) {
                        additionalItems = additionalCharges.getJSONArray("items");
                    }

                    if (additionalItems != null && additionalItems.length() > 0) {
                        for (int x=0; x<additionalItems.length(); x++) {
                            JSONObject addChargeItem = additionalItems.getJSONObject(x);
                            JSONArray additionalTax = null;
                            if(!addChargeItem.isNull("tax")) {
                                additionalTax = addChargeItem.getJSONArray("tax");
                            }

                            if (additionalTax != null) {
                                // Each additional-charge item's tax list becomes its own
                                // addTaxBreakdown call. Lines at the same rate under the same key
                                // merge into one accumulator.
                                addTaxBreakdown(null,additionalTax);

                            }
                        }
                    }
                }

            } catch (JSONException e) {
                if (AppUtils.debugMode)
                    e.printStackTrace();
            }
        }




        return taxSummaries;
    }


    /**
     * Builds a new document in the current layout: version 4, each optional part only when it is
     * non-null, inventory_enabled only when the flag is true, and app_version and generatemode
     * always.
     */
    public InvoiceDocument(JSONArray billItems,
                                 JSONArray billTax,
                                 JSONArray billNarration,
                                 JSONArray billPayerDetails,
                                 JSONArray currency,
                                 JSONArray discountDisplayJason,
                                 JSONArray roundUpDetails,
                                 JSONArray layoutData,
                                 JSONObject additionalCharges,
                                 JSONObject additionalBillFields,
                                 JSONObject shippingAddress,
                                 boolean inventoryFlag,
                                 int appVerCode,
                                 int billGeneratedMode,
                                 String billLocalDate) {

        // All puts share one try block, so an exception stops the remaining keys, including
        // app_version and generatemode, from being written.
        try {
            json.put("version", 4);

            if (billItems != null) {
                json.put("items", billItems);
            }

            if (billTax != null) {
                json.put("tax", billTax);
            }

            if (billNarration != null) {
                json.put("narration", billNarration);
            }

            if (billPayerDetails != null) {
                json.put("payerdetails", billPayerDetails);
            }

            if (currency != null) {
                json.put("currency", currency);
            }

            if (discountDisplayJason != null) {
                json.put("discount", discountDisplayJason);
            }

            if (roundUpDetails != null) {
                json.put("roundup", roundUpDetails);
            }



            if (layoutData != null) {
                json.put("layoutdata", layoutData);
            }


            if (additionalCharges != null) {
                json.put("additional_charges", additionalCharges);
            }

            if (additionalBillFields != null) {
                json.put("additional_fields", additionalBillFields);
            }

            if (shippingAddress != null) {
                json.put("shipping_address", shippingAddress);
            }

            if (inventoryFlag) {
                json.put("inventory_enabled", true);
            }

            if (billLocalDate != null) {
                json.put("localdate", billLocalDate);
            }




            json.put("app_version", appVerCode);
            json.put("generatemode", billGeneratedMode);
        } catch (Exception e) {
            if (AppUtils.debugMode)
                e.printStackTrace();
        }
    }
}
