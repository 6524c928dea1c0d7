/*
 * Carries one in-app purchase: order and product ids, quantity, time, state and receipt text, plus
 * optional pricing, token and signature data. The short constructor takes the receipt fields, and
 * the long one also sets title, currency, token, signature, description, vendor and price.
 * parseReceipt turns the stored receipt text into a JSONObject on demand, and a billing library
 * ProductDetails can be attached with setSkuDetails.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class PurchaseRecord {

	private String title;
	public String getProductId() {
		return productId;
	}

	private String currency;
    private String purchaseToken;
	private String signature;

	private String description;
	private String vendor;
	private double price;
	private String receiptJson;
	private String productId;
	private int quantity;
	private long purchaseTime;

    public String getOrderId() {
        return orderId;
    }

	private int state;
	/**
	 * Set only through setSkuDetails; neither constructor fills it, so getSkuDetails is null until
	 * that call.
	 */
	private com.android.billingclient.api.ProductDetails skuDetails;
	private String orderId;

	public PurchaseRecord(String orderId, String packageName, int quantity, long purchaseTime, int state, String receipt) {
		this.orderId = orderId;
		// The value passed as packageName is stored as productId and returned by getProductId.
		this.productId = packageName;
		this.quantity = quantity;
		this.purchaseTime = purchaseTime;
		this.state = state;
		this.receiptJson = receipt;
	}

	public PurchaseRecord(String title, String orderId, String currency, String purchaseToken, String signature, String description, String vendor, String receiptJson, String productId, double price, int quantity, long purchaseTime, int state) {

	    this.title = title;

		this.orderId = orderId;

		this.currency = currency;
		this.purchaseToken = purchaseToken;
		this.signature = signature;

        this.description = description;
		this.vendor = vendor;
		this.receiptJson = receiptJson;
		this.productId = productId;
		this.price = price;
		this.quantity = quantity;
		this.purchaseTime = purchaseTime;
		this.state = state;
	}

	public String getPurchaseToken() {
        return this.purchaseToken;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * Parses the stored text into a new JSONObject on each call. A null receipt or malformed text
	 * gives null instead of an exception.
	 */
	public JSONObject parseReceipt() {
		JSONObject receiptJSON = null;
		if (this.receiptJson != null) {
			try {
				receiptJSON = new JSONObject(this.receiptJson);
			} catch (JSONException e) {
				if (AppUtils.debugMode) {
					e.printStackTrace();
				}
			}
		}
		return receiptJSON;
	}

	public double getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}

	public com.android.billingclient.api.ProductDetails getSkuDetails() {
		return skuDetails;
	}

	public String getSignature() {
		return signature;
	}

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSkuDetails(com.android.billingclient.api.ProductDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTitle(String title) {
		this.title = title;
    }
}
