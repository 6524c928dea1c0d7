/*
 * Describes a subscription plan (product id, texts, price, billing period, trial flag and offer
 * JSON) and carries it between Android components as a Parcelable. The Play Billing
 * ProductDetails, the price in micros and the expiry time are set after construction through
 * setters. Of these three, only expiryTime goes into the parcel, so an unparcelled Subscription
 * has null details and zero priceMicros.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class Subscription implements Parcelable {
    private String productId;
    private String title;
    private String description;
    private String currency;
    private String subtitle;
    private String formattedPrice;
    private String period;
    private boolean hasTrial;
    private double price;
    private ProductDetails details;
    private String offerJson;
    private long expiryTime;
    private String offerToken;
    private long priceMicros; // like details, set after construction and not parcelled

    /**
     * Must read in writeToParcel's order: hasTrial arrives as an int where 1 means true, followed
     * by price, offerJson, offerToken and expiryTime.
     */
    private Subscription(Parcel in) {
        productId = in.readString();
        title = in.readString();
        description = in.readString();
        currency = in.readString();
        subtitle = in.readString();
        formattedPrice = in.readString();
        period = in.readString();
        hasTrial = in.readInt() == 1;
        price = in.readDouble();
        offerJson = in.readString();
        offerToken = in.readString();
        expiryTime = in.readLong();
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Maps the ISO 8601 period text: "P1M" gives 1, "P1Y" gives 2, and any other value, such as
     * "P1W" or "P3M", gives -1.
     */
    public int getPeriodType(){
        switch (period){
            case "P1M":
                return 1;
            case "P1Y":
                return 2;
            default:
                return -1;
        }
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the private Parcel constructor reads; hasTrial is sent as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(currency);
        dest.writeString(subtitle);
        dest.writeString(formattedPrice);
        dest.writeString(period);
        dest.writeInt(hasTrial ? 1 : 0);
        dest.writeDouble(price);
        dest.writeString(offerJson);
        dest.writeString(offerToken);
        dest.writeLong(expiryTime);
    }

    /**
     * Leaves expiryTime, offerToken, details and priceMicros at their defaults; expiryTime,
     * details and priceMicros have setters.
     */
    public Subscription(String productId, String title, String description,
                        String currency, String subtitle, String formattedPrice,
                        String period, boolean hasTrial, double price, String offerJson) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.currency = currency;
        this.subtitle = subtitle;
        this.formattedPrice = formattedPrice;
        this.period = period;
        this.hasTrial = hasTrial;
        this.price = price;
        this.offerJson = offerJson;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Parses the stored text on each call and returns a new object; the result is null when there
     * is no offer text or it is not a valid JSON object.
     */
    public JSONObject getOfferJson(){
        if(offerJson != null){
            try {
                return new JSONObject(offerJson);
            }catch (JSONException exception){
                if(AppUtils.debugMode)
                    exception.printStackTrace();
            }
        }
        return null;
    }
    public ProductDetails getDetails() {
        return details;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setDetails(ProductDetails details) {
        this.details = details;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }

    /**
     * Rebuilds a Subscription through the private Parcel constructor, the only way outside code
     * reaches it.
     */
    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };
}
