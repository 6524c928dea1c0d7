/*
 * Keeps a list of payment records inside a JSON object under "paymentitems", along with "version"
 * and "total", and caches the running total plus the amount and date of the last entry. Appending
 * a payment updates those cached values directly. Setting an entry at an index or removing one
 * rescans the whole array through recalculateTotals. toJson serialises the backing object, and the
 * JSON constructor rebuilds a ledger from such an object.
 */
package app.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class PaymentLedger {
    private JSONObject json = null;
    private JSONArray paymentItems = null;
    private int version = 1;
    private double total = 0;
    private double lastAmount = 0;
    private String lastDate = "";
    
    /**
     * Maps a lowercase payment type key to the label stored in each record. Keys not listed are
     * stored unchanged, so "card" stays "card" while "upi" becomes "UPI".
     */
    public static final Map<String,String> typeLabels = new HashMap<String,String>();
    
    static {
        typeLabels.put("paytm", "Paytm");
        typeLabels.put("upi","UPI");
    }

    public PaymentLedger() {
        json = new JSONObject();
        paymentItems = new JSONArray();
    }
    
    /**
     * Rebuilds total, lastAmount and lastDate from scratch by summing every entry's "amount" and
     * taking the amount and date of the final entry. For amounts 100 and 50 this gives total 150
     * and lastAmount 50. An entry that cannot be read is skipped, and lastDate ends as null rather
     * than "" when the array is empty.
     */
    private void recalculateTotals() {
        total = 0;
        lastAmount = 0;
        lastDate = null;
        for (int i=0; i<paymentItems.length(); i++) {
            try {
                JSONObject payment = (JSONObject)paymentItems.getJSONObject(i);
                total += payment.getDouble("amount");
                if (i == paymentItems.length()-1) {
                    lastAmount = payment.getDouble("amount");
                    lastDate = payment.getString("date");
                }
            }catch(JSONException ex) {
                if (AppUtils.debugMode)
                    ex.printStackTrace();
            }
        }
        
        try {
            // Keeps the serialised total in step with the recomputed field.
            json.put("total", total);
        }catch(JSONException ex) {}
    }
    
    public String getFormattedLastDate() {
        return AppUtils.toLocalTimestamp(lastDate);
    }
    
    public double getLastAmount() {
        return lastAmount;
    }
    
    public JSONArray getPaymentItems() {
        return this.paymentItems;
    }
    
    public String toJson() {
        return json.toString();
    }
    
    public double getTotal() {
        return total;
    }
    
    public void addPayment(String type, String datetime, double amount, String reference, boolean isGenerated, int index, String receiptNo) {
        JSONObject payment = new JSONObject();
        String typeLabel = typeLabels.containsKey(type) ? typeLabels.get(type) : type;
        
        try {
            payment.put("type", typeLabel);
            payment.put("amount", amount);
            payment.put("date", datetime);
            payment.put("reference", reference);
            payment.put("receipt_no", receiptNo);
            
            if (isGenerated)
                payment.put("isgenerate",1);
            
            // A non-negative index sets the entry at that position and can replace an existing
            // payment, so the cached values are recomputed. Otherwise the payment is appended and
            // the totals advance in place without a rescan.
            if (index >= 0) {
                paymentItems.put(index, payment);
                recalculateTotals();
            }
            else {
                paymentItems.put(payment);
                total+=amount;
                this.lastDate = datetime;
                this.lastAmount = amount;
            }
            
            json.put("version", version);
            json.put("total", total);
            // Putting the array here links it into the JSON object, which the no-argument
            // constructor does not do, so until the first add toJson yields an empty object.
            json.put("paymentitems", paymentItems);
            
        }catch(JSONException ex) {
            if(AppUtils.debugMode)
                ex.printStackTrace();
        }
    }
    
    /**
     * Works like addPayment except that the record also carries "returnid". The amount is added to
     * the total exactly as passed.
     */
    public void addReturnPayment(String type, String datetime, double amount, String reference, boolean isGenerated, int index, String receiptNo, int returnId) {
        JSONObject payment = new JSONObject();
        String typeLabel = typeLabels.containsKey(type) ? typeLabels.get(type) : type;
        
        try {
            payment.put("type", typeLabel);
            payment.put("amount", amount);
            payment.put("date", datetime);
            payment.put("reference", reference);
            payment.put("receipt_no", receiptNo);
            payment.put("returnid", returnId);
            
            if (isGenerated)
                payment.put("isgenerate",1);
            
            if (index >= 0) {
                paymentItems.put(index, payment);
                recalculateTotals();
            }
            else {
                paymentItems.put(payment);
                total+=amount;
                this.lastDate = datetime;
                this.lastAmount = amount;
            }
            
            json.put("version", version);
            json.put("total", total);
            json.put("paymentitems", paymentItems);
            
        }catch(JSONException ex) {
            if(AppUtils.debugMode)
                ex.printStackTrace();
        }
    }
    
    public void removeItem(int index) {
        paymentItems.remove(index);
        recalculateTotals();
    }
    
    public PaymentLedger(JSONObject json) {
        this.json = json;
        try {
            // The total is taken as stored rather than summed from the items. lastDate and
            // lastAmount come from the final entry and keep their defaults when the array is
            // empty.
            this.version = this.json.optInt("version", this.version);
            this.total = this.json.optDouble("total", this.total);
            this.paymentItems = this.json.getJSONArray("paymentitems");
            
            if (paymentItems.length() > 0) {
                this.lastDate = paymentItems.getJSONObject(paymentItems.length()-1).getString("date");
                this.lastAmount = paymentItems.getJSONObject(paymentItems.length()-1).getDouble("amount");
            }
            
        }catch(JSONException ex) {
            if(AppUtils.debugMode)
                ex.printStackTrace();
        }
    }
}
