/*
 * Models one bill line: product identity, quantity and rate, with discount, tax and return
 * quantities kept as JSON text so the object holds no mutable JSON. A line moves between JSON,
 * Android Parcels and Java serialization. Setting the rate, discount or tax runs updateDerived,
 * which rebuilds the discount object and recomputes the tax entries over the discounted rate;
 * other setters store their value only. Every price and tax helper re-parses the stored JSON on
 * each call, and a parse failure makes it fall back to zero or to whatever it had summed so far.
 * Equality and hashing use a hash of the token, batch and expiry, so lines that differ only in
 * quantity or price compare equal.
 */
package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Objects;

import app.R;
import app.storage.InventoryManager;
import app.storage.PreferenceStore;
import app.util.AppUtils;
import app.util.GstCalculator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineItem implements Serializable, Parcelable, Cloneable {

    /**
     * Required by Parcelable. It hands each parcel to the protected parcel constructor.
     */
    public static final Parcelable.Creator<LineItem> CREATOR = new Parcelable.Creator<LineItem>() {
        @Override
        public LineItem createFromParcel(Parcel in) {
            return new LineItem(in);
        }

        @Override
        public LineItem[] newArray(int size) {
            return new LineItem[size];
        }
    };
    private String itemCode;
    private String name;
    private double rate;
    private String unit;
    /**
     * Two discount shapes are read: {type, value, rate, position} as written by buildDiscount, and
     * {discount_type, discount, discount_value}. The getters check for the discount_type and
     * discount_value keys first.
     */
    private String discountJson;
    /**
     * A JSON array of tax entries with type, percent and value. Type 0 entries are added on top of
     * the price, and type 1 entries are subtracted in getTaxAdjustedAmount.
     */
    private String taxJson;
    private double qty;
    private String itemToken;
    private String itemDesc;
    private String itemHsn;
    private boolean service;
    private boolean published = false;
    private String barcode;
    private int scale = 0;
    private String batchNumber;
    private String expiry;

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must be added at
     * the same position in both methods, or every later field is read from the wrong slot.
     */
    protected LineItem(Parcel in) {
        itemCode = in.readString();
        name = in.readString();
        // The rate is written with writeValue, so it is read back as a boxed Double and unboxed.
        rate = (double) in.readValue(Double.class.getClassLoader());
        unit = in.readString();
        discountJson = in.readString();
        taxJson = in.readString();
        qty = in.readDouble();
        itemToken = in.readString();
        itemDesc = in.readString();
        service = in.readByte() != 0;
        published = in.readByte() != 0;
        itemHsn = in.readString();
        barcode = in.readString();
        batchNumber = in.readString();
        expiry = in.readString();
        returnItemsJson = in.readString();
        cost = in.readDouble();
        scale = in.readInt();
    }

    /**
     * A JSON array of {id, qty} objects, one per invoice id, kept by updateReturnQty. It is null
     * until the first update.
     */
    private String returnItemsJson;

    /** The product's purchase price per unit, as the product list holds it. */
    private double cost;

    /**
     * Stores the discount and tax text as given, without updateDerived. The cost and return items
     * stay unset.
     */
    public LineItem(String code, String name, double quantity, double price, String unit, String discountJson, String taxJson, String itemToken, String itemDesc, String itemHsn, boolean service, boolean published, String barcode, int scale, String batchNumber, String expiry) {
        this.itemCode = code;
        this.name = name;
        this.rate = price;
        this.discountJson = discountJson;
        this.taxJson = taxJson;
        this.unit = unit;
        this.qty = quantity;
        this.itemToken = itemToken;
        this.itemDesc = itemDesc;
        this.itemHsn = itemHsn;
        this.service = service;
        this.published = published;
        this.barcode = barcode;
        this.scale = scale;
        this.batchNumber = batchNumber;
        this.expiry = expiry;
    }

    /**
     * A missing or JSON-null key leaves the field null, zero or false. A value of the wrong type
     * throws, and the catch stops parsing there, so fields after it keep their defaults. Cost and
     * scale are never read from JSON.
     */
    public LineItem(JSONObject json) {
        try {
            itemToken = json.isNull("itemtoken") ? null : json.getString("itemtoken");
            itemCode = json.isNull("item_code") ? null : json.getString("item_code");
            name = json.isNull("name") ? null : json.getString("name");
            qty = json.isNull("qty") ? 0.0 : json.getDouble("qty");
            // Kept as array text and parsed again by the return-quantity methods.
            returnItemsJson = json.isNull("returnitems") ? null : json.getJSONArray("returnitems").toString();
            rate = json.isNull("rate") ? 0.0 : json.getDouble("rate");
            JSONObject discount1Json = json.isNull("discount1") ? null : json.getJSONObject("discount1");
            discountJson = (discount1Json != null) ? discount1Json.toString() : null;
            unit = json.isNull("unit") ? null : json.getString("unit");
            JSONArray taxArray = json.isNull("tax") ? null : json.getJSONArray("tax");
            taxJson = (taxArray != null) ? taxArray.toString() : null;
            itemDesc = json.isNull("item_desc") ? null : json.getString("item_desc");
            itemHsn = json.isNull("item_hsn") ? null : json.getString("item_hsn");
            service = (!json.isNull("is_service")) && json.getBoolean("is_service");
            published = (!json.isNull("publish")) && json.getBoolean("publish");
            barcode = json.isNull("barcode") ? null : json.getString("barcode");
            batchNumber = json.isNull("batchnumber") ? null : json.getString("batchnumber");
            expiry = !json.isNull("expiry") ? json.getString("expiry") : null;
        } catch (JSONException ignored) {
        }
        // Runs even when parsing stopped early, so the discount and tax are normalised from
        // whatever was read.
        updateDerived();
    }

    /**
     * Rebuilds the discount from its current type and recomputes the taxes. Example: at rate 200
     * with a 10% type 1 discount, getDiscountRate gives 10, and buildDiscount stores value 20 and
     * rate 10. After setRate(300) the same call stores value 30.
     */
    private void updateDerived() {
        double price = getRate();
        int type = getDiscountType();
        double amount = 0.0;
        // A type 2 discount is rebuilt from its per-unit amount, and any other positive type from
        // its percent. With no discount, the type defaults to 1 and the rate to 0, so
        // buildDiscount returns null and discountJson stays null.
        if (type == 2) {
            amount = getDiscountAmount();
        } else if (type > 0) {
            amount = getDiscountRate();
        }
        // A type of zero or less leaves the stored discount untouched.
        if (type > 0) {
            JSONObject discount = buildDiscount(type, amount);
            discountJson = (discount != null) ? discount.toString() : null;
        }
        // Taxes are computed on the per-unit rate after discount, never on rate times quantity.
        final double subtotal = price - getDiscountAmount();
        GstCalculator taxCalculator = new GstCalculator();
        JSONArray taxJsonArray = getTax();
        taxCalculator.computeTaxValues(subtotal, taxJsonArray);
        // The array handed to the calculator is serialised back, so whatever the calculator leaves
        // in it is what gets stored. A null tax array keeps taxJson null.
        taxJson = (taxJsonArray != null) ? taxJsonArray.toString() : null;
    }

    /**
     * Gives null when the rate is negative, the amount is zero or less, or the type is neither 1
     * nor 2, so applyDiscount(1, 0) clears the discount. Type 1 treats the amount as a percent: at
     * rate 250 and amount 10 it stores value 25 and rate 10.
     */
    private JSONObject buildDiscount(int type, double amount) {
        final double price = getRate() * 1;
        JSONObject json = new JSONObject();
        NumberFormat numberFormat1 = NumberFormat.getInstance(Locale.US);  // US has "." as decimal sep
        numberFormat1.setMaximumFractionDigits(2);
        numberFormat1.setMinimumFractionDigits(2);
        numberFormat1.setGroupingUsed(false);
        numberFormat1.setRoundingMode(RoundingMode.HALF_UP);
        if (price >= 0 && amount > 0) {
            if (type == 1) {
                double discount = price * amount / 100;
                try {
                    json.put("value", discount);
                    json.put("type", 1);  // This parameter saves the type of discount i.e % or value. 1 for %, 2 for value
                    json.put("rate", amount);
                    json.put("position", "pre");
                } catch (NumberFormatException | JSONException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            } else if (type == 2) {
                // Type 2 treats the amount as a per-unit value. The rate field then holds it as a
                // percent of the price: value 20 at price 200 gives rate 10.
                double discount = amount * 1;
                // A zero price would divide by zero, so the percent is stored as 0.
                double discountr = price > 0 ? discount / price * 100 : 0;
                try {
                    json.put("value", discount);
                    json.put("type", 2);  // This parameter saves the type of discount i.e % or value. 1 for %, 2 for value
                    json.put("rate", discountr);
                    json.put("position", "pre");
                } catch (NumberFormatException | JSONException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            }
        }
        return json.length() != 0 ? json : null;
    }

    /**
     * Compares only getLineKey, so the quantity, rate, discount and tax play no part.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof LineItem) {
            return Objects.equals(getLineKey(), ((LineItem) object).getLineKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getLineKey());
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getQty() {
        return qty;
    }

    /**
     * Runs no recalculation. A discount stored with discount_value is still divided by the current
     * quantity when it is read.
     */
    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getRate() {
        return rate;
    }

    /**
     * Recomputes the discount value and the taxes for the new rate.
     */
    public void setRate(double rate) {
        this.rate = rate;
        updateDerived();
    }

    /**
     * Each call parses a fresh object, so edits to the result don't reach the line until it is
     * passed back to setDiscount.
     */
    public JSONObject getDiscount() {
        if (discountJson != null) {
            try {
                return new JSONObject(discountJson);
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    public void setDiscount(JSONObject discount) {
        discountJson = discount != null ? discount.toString() : null;
        updateDerived();
    }

    /**
     * Builds the discount in the type/value/rate shape, then stores it through setDiscount, which
     * runs updateDerived.
     */
    public void applyDiscount(int type, double amount) {
        setDiscount(buildDiscount(type, amount));
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * A fresh parse on each call. Invalid stored text gives null, the same as no tax.
     */
    public JSONArray getTax() {
        if (taxJson != null) {
            try {
                return new JSONArray(taxJson);
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    public void setTax(JSONArray tax) {
        taxJson = tax != null ? tax.toString() : null;
        updateDerived();
    }

    public String getItemToken() {
        return itemToken;
    }

    public void setItemToken(String itemToken) {
        this.itemToken = itemToken;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getItemHsn() {
        return itemHsn;
    }

    public void setItemHsn(String itemHsn) {
        this.itemHsn = itemHsn;
    }

    public boolean isService() {
        return service;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    /**
     * Joins the token, batch number and expiry and hashes them. Changing any of these changes both
     * equality and hashCode.
     */
    public String getLineKey() {
        return AppUtils.sha1OfJoined(new String[]{getItemToken(), getBatchNumber(), getExpiry()});
    }

    /**
     * A field-by-field copy. Every field is a primitive or a String, since the JSON is held as
     * text, so the copy shares nothing that can be changed.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemCode);
        dest.writeString(name);
        dest.writeValue(rate);
        dest.writeString(unit);
        dest.writeString(discountJson);
        dest.writeString(taxJson);
        dest.writeDouble(qty);
        dest.writeString(itemToken);
        dest.writeString(itemDesc);
        dest.writeByte((byte) (service ? 1 : 0));
        dest.writeByte((byte) (published ? 1 : 0));
        dest.writeString(itemHsn);
        dest.writeString(barcode);
        dest.writeString(batchNumber);
        dest.writeString(expiry);
        dest.writeString(returnItemsJson);
        dest.writeDouble(cost);
        dest.writeInt(scale);
    }

    /** Rate times quantity, before discount and tax. */
    public double getSubTotal() {
        return rate * qty;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    /** The price after discount and type 1 taxes, less the cost, over the whole quantity. */
    public double getProfit() {
        // Example: rate 100, no discount, a type 1 tax of value 10, cost 60 and quantity 3 give
        // (90 - 60) * 3 = 90.
        return (getTaxAdjustedAmount() - cost) * qty;
    }

    /** Per unit: price after discount and type 1 taxes less the cost; as a percent of that price when percent is set. */
    public double getMargin(boolean percent) {
        double price = getTaxAdjustedAmount();
        if (!percent) {
            return price - cost;
        }
        // With the same numbers, (90 - 60) / 90 * 100 = 33.33. A price of zero or less gives 0
        // instead of dividing by it.
        return price > 0 ? (price - cost) / price * 100 : 0;
    }

    /** Per-unit price after discount, with taxes. */
    public double getNetPrice() {
        return getDiscountedRateWithTax();
    }

    /**
     * Writes the return items, discount, tax, batch and expiry only when set, and is_service only
     * when true. It writes no item_code, barcode, publish, cost or scale, so those are not carried
     * through a JSON round trip.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("itemtoken", itemToken);
            json.put("name", name);
            json.put("qty", qty);
            if (returnItemsJson != null) {
                json.put("returnitems", new JSONArray(returnItemsJson));
            }
            json.put("rate", rate);
            if (discountJson != null) {
                json.put("discount1", new JSONObject(discountJson));
            }
            json.put("unit", unit);
            if (taxJson != null) {
                json.put("tax", new JSONArray(taxJson));
            }
            json.put("item_desc", itemDesc);
            json.put("item_hsn", itemHsn);
            if (service) {
                json.put("is_service", true);
            }
            if (batchNumber != null) {
                json.put("batchnumber", batchNumber);
            }
            if (expiry != null) {
                json.put("expiry", expiry);
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Defaults to 1 (percent) when no discount is set, when neither type key is present, or when
     * parsing fails. The discount_type key takes precedence over type.
     */
    public int getDiscountType() {
        int type = 1;
        if (discountJson != null) {
            try {
                JSONObject discount = new JSONObject(discountJson);
                if (!discount.isNull("discount_type")) {
                    type = discount.getInt("discount_type");
                } else if (!discount.isNull("type")) {
                    type = discount.getInt("type");
                }
            } catch (JSONException ignored) {
            }
        }
        return type;
    }

    /**
     * Gives an empty array, never null, when no returns are stored or the text can't be parsed.
     */
    public JSONArray getReturnItems() {
        JSONArray arc = new JSONArray();
        if (returnItemsJson != null) {
            try {
                arc = new JSONArray(returnItemsJson);
            } catch (JSONException e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }
        return arc;
    }

    /**
     * Sums qty across all invoices. An entry that fails to parse stops the loop, and the sum so
     * far is returned.
     */
    public double getReturnQtyTotal() {
        double retQty = 0;
        if (returnItemsJson != null) {
            try {
                JSONArray rtItemsJson = new JSONArray(returnItemsJson);
                for (int i = 0; i < rtItemsJson.length(); i++) {
                    retQty += rtItemsJson.getJSONObject(i).getDouble("qty");
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return retQty;
    }

    /**
     * Gives the qty of the first entry whose id matches, or 0 when there is none.
     */
    public double getReturnQty(int invoiceId) {
        double retQty = 0;
        if (returnItemsJson != null) {
            try {
                JSONArray rtItemJson = new JSONArray(returnItemsJson);
                for (int idx = 0; idx < rtItemJson.length(); idx++) {
                    if (invoiceId == rtItemJson.getJSONObject(idx).getInt("id")) {
                        retQty = rtItemJson.getJSONObject(idx).getDouble("qty");
                        break;
                    }
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return retQty;
    }

    /**
     * Updates the entry for the invoice, adds one when it is missing and the quantity is positive,
     * or removes it when the quantity is zero or less. Example: [{id 5, qty 2}] with (5, 0)
     * becomes [], and with (7, 1) becomes [{id 5, qty 2}, {id 7, qty 1}]. Even when nothing
     * changes, null text becomes an empty array.
     */
    public void updateReturnQty(int invoiceId, double retQty) {
        try {
            JSONArray retJsonItems;
            if (returnItemsJson != null) {
                retJsonItems = new JSONArray(returnItemsJson);
            } else {
                retJsonItems = new JSONArray();
            }
            int idx = -1;
            for (int i1 = 0; i1 < retJsonItems.length(); i1++) {
                if (invoiceId == retJsonItems.getJSONObject(i1).getInt("id")) {
                    idx = i1;
                    break;
                }
            }
            if (idx < 0) {
                if (retQty > 0) {
                    JSONObject retItemJson = new JSONObject();
                    retItemJson.put("id", invoiceId);
                    retItemJson.put("qty", retQty);
                    retJsonItems.put(retItemJson);
                }
            } else {
                if (retQty > 0) {
                    retJsonItems.getJSONObject(idx).put("qty", retQty);
                } else {
                    retJsonItems.remove(idx);
                }
            }
            returnItemsJson = retJsonItems.toString();
        } catch (JSONException e) {
            if (AppUtils.debugMode) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the discount as a percent of the line. In the discount_type shape, a value discount is
     * converted against rate times quantity: a discount_value of 50 at rate 100 and quantity 5
     * gives 50 / 500 * 100 = 10. Otherwise the rate key is used, and anything missing or
     * unparseable gives 0.
     */
    public double getDiscountRate() {
        if (discountJson != null) {
            try {
                JSONObject discount = new JSONObject(discountJson);
                if (!discount.isNull("discount_type")) {
                    int type = discount.getInt("discount_type");
                    if (type == 1) {
                        return discount.getDouble("discount");
                    } else {
                        NumberFormat format = NumberFormat.getInstance(Locale.US);
                        format.setMaximumFractionDigits(2);
                        format.setMinimumFractionDigits(2);
                        format.setGroupingUsed(false);
                        format.setRoundingMode(RoundingMode.HALF_UP);
                        double discountAmount = format.parse(discount.getString("discount_value")).doubleValue();
                        double price = getRate();
                        return price > 0 ? (discountAmount / (price * getQty())) * 100 : 0;
                    }
                } else if (!discount.isNull("rate")) {
                    return discount.getDouble("rate");
                }
            } catch (JSONException | ParseException ignored) {
            }
        }
        return 0.0;
    }

    /**
     * Gives the discount per unit. A discount_value is a whole-line amount, so it is divided by
     * the quantity: 50 over 5 units gives 10. Otherwise the value key is returned as is, and when
     * it is missing the exception yields 0.
     */
    public double getDiscountAmount() {
        if (discountJson != null) {
            try {
                JSONObject discount = new JSONObject(discountJson);
                if (discount.isNull("discount_value")) {
                    return discount.getDouble("value");
                } else {
                    NumberFormat format = NumberFormat.getInstance(Locale.US);  // US has "." as decimal sep
                    format.setMaximumFractionDigits(2);
                    format.setMinimumFractionDigits(2);
                    format.setGroupingUsed(false);
                    format.setRoundingMode(RoundingMode.HALF_UP);
                    double discountAmount = format.parse(discount.getString("discount_value")).doubleValue();
                    return discountAmount / getQty();
                }
            } catch (JSONException | ParseException ignored) {
            }
        }
        return 0;
    }

    public double getTaxAdjustedAmount() {  // Price after subtracting the discount and type 1 taxes
        double price = 0;
        // A negative rate skips the whole calculation and returns 0. When a tax entry fails to
        // parse, the subtractions made before it are kept.
        if (rate >= 0) {
            price = rate * 1 - getDiscountAmount();  // Adjust discount
            if (taxJson != null) {
                try {
                    JSONArray taxes = new JSONArray(taxJson);
                    for (int i = 0; i < taxes.length(); i++) {
                        JSONObject tax = taxes.getJSONObject(i);
                        int type = tax.getInt("type");
                        NumberFormat format = NumberFormat.getInstance(Locale.US);
                        format.setRoundingMode(RoundingMode.HALF_UP);
                        double val = format.parse(tax.getString("value")).doubleValue();
                        if (type == 1) {
                            price -= val;
                        }
                    }
                } catch (JSONException | ParseException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return price;
    }

    /**
     * Adds the summed percents of the type 0 taxes to the rate after discount. Example: rate 100,
     * a 10 discount and 18% tax give 90 + 16.2 = 106.2. An entry that fails to parse stops the
     * loop, and the percents summed so far are kept.
     */
    public double getDiscountedRateWithTax() {
        double price = rate * 1 - getDiscountAmount();
        double percent = 0;
        if (taxJson != null) {
            try {
                JSONArray taxes = new JSONArray(taxJson);
                for (int i = 0; i < taxes.length(); i++) {
                    JSONObject tax = taxes.getJSONObject(i);
                    NumberFormat.getInstance(Locale.US).setRoundingMode(RoundingMode.HALF_UP);
                    double taxPercent = tax.getDouble("percent");
                    if (tax.getInt("type") == 0) {
                        percent += taxPercent;
                    }
                }
            } catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return price + percent / 100 * price;
    }

    /**
     * Sums the parsed getPercentText of each tax entry. Each entry has its own try, so one bad
     * entry is skipped and the rest still count.
     */
    public double getTotalOfTaxValues() {
        double totalAmount = 0.0;
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        JSONArray taxes = getTax();
        if (taxes != null) {
            for (int i = 0; i < taxes.length(); i++) {
                try {
                    JSONObject taxJson = taxes.getJSONObject(i);
                    TaxEntry tax = new TaxEntry(taxJson);
                    totalAmount += format.parse(tax.getPercentText()).doubleValue();
                } catch (JSONException | ParseException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            }
        }
        return totalAmount;
    }

    /**
     * Sums the stored value of type 0 taxes only, or of all taxes when showAllTax is set.
     */
    public double getTotalTaxValue(boolean showAllTax) {
        double totalAmount = 0.0;
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        format.setGroupingUsed(false);
        format.setRoundingMode(RoundingMode.HALF_UP);
        JSONArray taxes = getTax();
        if (taxes != null) {
            for (int i = 0; i < taxes.length(); i++) {
                try {
                    JSONObject taxJson = taxes.getJSONObject(i);
                    TaxEntry tax = new TaxEntry(taxJson);
                    if (tax.getType() == 0 || showAllTax) {
                        totalAmount += format.parse(taxJson.getString("value")).doubleValue();
                    }
                } catch (JSONException | ParseException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return totalAmount;
    }

    /**
     * Matching is case-insensitive and by substring, so the type "gst" matches the names "CGST"
     * and "SGST" and adds both values. A null type or an empty tax list gives 0.
     */
    public double getTotalForTaxType(String taxType) {
        double taxAmount = 0.0;
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        format.setGroupingUsed(false);
        format.setRoundingMode(RoundingMode.HALF_UP);

        JSONArray taxes = getTax();
        if (taxes != null && taxes.length() > 0 && taxType != null) {
            for (int i = 0; i < taxes.length(); i++) {
                try {
                    JSONObject taxJson = taxes.getJSONObject(i);
                    TaxEntry tax = new TaxEntry(taxJson);
                    String name = tax.getName();
                    if (name != null && name.toLowerCase().contains(taxType.toLowerCase())) {
                        taxAmount += format.parse(taxJson.getString("value")).doubleValue();
                    }
                } catch (JSONException | ParseException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return taxAmount;
    }

    /**
     * Applies the type 0 tax percents to the rate before any discount: a rate of 100 with 5% and
     * 12% gives 117. A bad entry is skipped on its own.
     */
    public double getRateWithTax() {
        double price = getRate();
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);  // US has "." as decimal sep
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        JSONArray taxJsonArr = getTax();
        if (taxJsonArr != null && taxJsonArr.length() > 0) {
            double percent = 0;
            for (int i = 0; i < taxJsonArr.length(); i++) {
                try {
                    JSONObject taxJson = taxJsonArr.getJSONObject(i);
                    double taxPercent = taxJson.getDouble("percent");
                    if (taxJson.getInt("type") == 0) {
                        percent += taxPercent;
                    }
                } catch (JSONException e) {
                    if (AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
            price *= 1 + (percent / 100);
        }
        return price;
    }

    /**
     * The check runs only when allowNegativeStock is true, the line is not a service, and the
     * allow-negative-stock preference is off. Otherwise it returns true. The stock lookup passes
     * this line's key along with the token, and the batch as well when one is given.
     */
    public boolean checkStockAvailable(boolean allowNegativeStock, String batchNumber, Context context) {
        boolean result = true;
        boolean allowedNegative = PreferenceStore.getInstance(context).getBoolean(context.getString(R.string.pref_allow_negative_stock), false);
        if (allowNegativeStock && !isService() && !allowedNegative) {
            double hashStock;
            final InventoryManager manager = InventoryManager.getInstance(context);
            if (batchNumber != null) {
                hashStock = manager.getQuantityExcludingBill(getItemToken(), batchNumber, getLineKey());
            } else {
                hashStock = manager.getQuantityByHash(getItemToken(), getLineKey());
            }
            // Stock of zero or less shows a short toast. Stock below the line quantity shows a
            // long toast naming the item. Both return false.
            if (hashStock <= 0) {
                result = false;
                Toast toast = Toast.makeText(context, context.getString(R.string.msg_stock_zero), Toast.LENGTH_SHORT);
                toast.show();
            } else if (hashStock < qty) {
                result = false;
                Toast toast = Toast.makeText(context, context.getString(R.string.msg_stock_low, getName()), Toast.LENGTH_LONG);
                toast.show();
            }
        }
        return result;
    }

    /**
     * Action 0 passes the rate, discount and tax in the earlier constructor slots and zeros or
     * nulls in the later ones. Any other action passes a 0.0 rate and null discount and tax there,
     * and moves the real values into the later slots.
     */
    public LineItem2 toSaleLine(int action) {
        LineItem2 data;
        if (action == 0) {
            data = new LineItem2(itemCode, name, rate, unit, discountJson, taxJson, itemToken, itemDesc,
                    itemHsn, service, 0, null, null, published, barcode, 0, scale, 0);
        } else {
            data = new LineItem2(itemCode, name, 0.0, unit, null, null, itemToken, itemDesc,
                    itemHsn, service, rate, discountJson, taxJson, published, barcode, 0, scale, 0);
        }
        return data;
    }

}
