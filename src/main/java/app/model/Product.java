package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Two raw JSON objects, customerDetails and orderDetails, sit behind plain fields. The accessors that read them
 * return null, false or 0 instead of throwing when a key is missing or has the wrong type.
 */
public class Product {

    private String orderToken;
    private long acceptedDate;

    private String orderNumber;
    private long cancelDate;

    private long completeDate;

    private long orderDate;

    private String orderState;

    private String invoiceToken;

    private JSONObject orderDetails;
    private JSONObject customerDetails;

    private long readyDate;
    private long rejectedDate;
    private long shipDate;
    private int syncState;
    private long updateDate;

    public Product(String orderToken, String orderNumber, JSONObject customerDetails, JSONObject orderDetails, String orderState, long orderDate, long acceptedDate, long rejectedDate, long readyDate, long shipDate, long completeDate, long cancelDate, long updateDate, String invoiceToken, int syncState) {
        this.orderToken = orderToken;
        this.orderNumber = orderNumber;
        this.customerDetails = customerDetails;
        this.orderDetails=orderDetails;
        this.orderState = orderState;
        this.orderDate = orderDate;
        this.acceptedDate = acceptedDate;
        this.rejectedDate = rejectedDate;
        this.readyDate = readyDate;
        this.shipDate = shipDate;
        this.completeDate = completeDate;
        this.cancelDate = cancelDate;
        this.updateDate = updateDate;
        this.invoiceToken = invoiceToken;
        this.syncState = syncState;
    }

    public long getAcceptedDate() {
        return this.acceptedDate;
    }

    public long getCancelDate() {
        return this.cancelDate;
    }

    public long getCompleteDate() {
        return this.completeDate;
    }

    public JSONObject getCustomerDetails() {
        return this.customerDetails;
    }

    /**
     * Returns null when customerDetails is null, when "name" is absent or JSON null, or when it cannot be
     * read as a string.
     */
    public String getName() {
        String name = null;
        if (customerDetails != null) {
            try {
                if (!customerDetails.isNull("name"))
                    name = customerDetails.getString("name");

            } catch (JSONException e) {
            }
        }
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the order tokens are compared, so two products with the same order token are equal whatever their
        // other fields hold.
        if (obj instanceof Product) {
            Product product = (Product) obj;
            return product.orderToken.equals(this.orderToken);
        }
        return false;
    }

    public String getInvoiceToken() {
        return this.invoiceToken;
    }

    public long getOrderDate() {
        return this.orderDate;
    }

    public JSONObject getOrderDetails() {
        return this.orderDetails;
    }

    /**
     * Returns null when orderDetails is null or has no "items" array.
     */
    public JSONArray getItems() {
        JSONArray result = null;
        if (orderDetails != null) {
            try {
                result = orderDetails.getJSONArray("items");
            } catch (JSONException e) {

            }
        }
        return result;
    }

    public String getOrderNumber() {
        return this.orderNumber;
    }

    /**
     * Sums the quantities of the line items in orderDetails' "items". Returns 0 when orderDetails is null
     * or "items" is missing.
     */
    public double getItemsTotal(){
        double total=0;
        JSONArray arr = null;
        if(orderDetails!=null){
            try{
                arr=orderDetails.getJSONArray("items");
                for(int i=0;i<=arr.length();i++){
                    JSONObject obj = arr.getJSONObject(i);
                    LineItem li = new LineItem(obj);
                    total+=li.getQty();
                }
            }catch(JSONException ex){
            }
        }
        return total;
    }

    public String getOrderState() {
        return this.orderState;
    }

    public String getOrderToken() {
        return this.orderToken;
    }

    /**
     * Each line's amount with tax times its quantity is rounded to 2 places before it is added.
     * Rounding happens per line, not once on the sum, so the result can differ from rounding the
     * whole total.
     */
    public double getItemsSubtotal(){
        double total=0;
        JSONArray arr = null;
        if(orderDetails!=null){
            try{
                arr=orderDetails.getJSONArray("items");
                for(int i=0;i<=arr.length();i++){
                    JSONObject obj = arr.getJSONObject(i);
                    LineItem li = new LineItem(obj);
                    total+= AppUtils.roundTo(li.getDiscountedRateWithTax()*li.getQty(), 2);
                }
            }catch(JSONException ex){
            }
        }
        return total;
    }

    public long getReadyDate() {
        return this.readyDate;
    }

    public long getRejectedDate() {
        return this.rejectedDate;
    }

    public long getShipDate() {
        return this.shipDate;
    }

    public int getSyncState() {
        return this.syncState;
    }

    public  long getUpdateDate() {
        return this.updateDate;
    }

    /**
     * The price is shown by default. Only a non-null boolean "catalogue_hide_price" in orderDetails can
     * hide it.
     */
    public boolean isPriceHidden() {
        boolean isHidden = false;
        if (this.orderDetails != null) {
            try {
                if (!this.orderDetails.isNull("catalogue_hide_price")) {
                    isHidden = this.orderDetails.getBoolean("catalogue_hide_price");
                }
            } catch (JSONException e) {
            }
        }
        return isHidden;
    }
}
