/*
 * Models a sellable item with two parallel pricing sides: a selling rate with its discount and tax
 * JSON, and a purchase price with its own discount and tax JSON. Discounts and taxes are stored as
 * JSON text and parsed again on every read, so a malformed string makes the getters fall back to
 * defaults. The price, discount and tax setters on each side call updateRateDerived or
 * updatePurchaseDerived. Those rebuild the discount from its type and amount against the current
 * price, pass the taxable amount to GstCalculator, and store the tax array again. The item moves
 * as JSON, as a Parcel and as a LineItem record, and equality depends on its token alone.
 */
package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Objects;

import app.util.AppUtils;
import app.util.GstCalculator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* item line holding a rate-based and a purchase-based set of discount and tax data */
public class LineItem2 implements Serializable, Parcelable
{
	/**
	 * Discount entries are kept as JSON object text and tax lists as JSON array text; every
	 * accessor parses them again, and a null string means none is set.
	 */
	private String itemCode, name, unit, description, hsn, token, itemDiscountJson, purchaseDiscountJson, taxJson, purchaseTaxJson, barcode;
	/**
	 * Boxed so that a Parcel can carry null, but getRate, toView, toRecord and the derived
	 * calculations unbox it, so it must be set before any of them run.
	 */
	private Double rate;
	private double purchasePrice;
	private boolean service, published = false;
	private int syncStatus, categoryId = 0;
	private long accessTime = 0;

	/**
	 * Stores each argument as given, with s becoming service; unlike the setters it runs neither
	 * updateRateDerived nor updatePurchaseDerived, so stored discount and tax values are taken as
	 * already computed.
	 */
	public LineItem2(String itemCode, String name, Double rate, String unit, String itemDiscountJson, String taxJson, String token, String description, String hsn, boolean s, double purchasePrice, String purchaseDiscountJson, String purchaseTaxJson, boolean published, String barcode, int syncStatus, int categoryId, long accessTime)
	{
		this.itemCode = itemCode;
		this.name = name;
		this.rate = rate;
		this.itemDiscountJson = itemDiscountJson;
		this.taxJson = taxJson;
		this.unit = unit;
		this.token = token;
		this.description = description;
		this.hsn = hsn;
		this.service = s;
		this.purchasePrice = purchasePrice;
		this.purchaseDiscountJson = purchaseDiscountJson;
		this.purchaseTaxJson = purchaseTaxJson;
		this.published = published;
		this.barcode = barcode;
		this.syncStatus = syncStatus;
		this.categoryId = categoryId;
		this.accessTime = accessTime;
	}

	public ProductDetails toView(Context context)
	{
		// Copies all eighteen stored fields, in the same order as the full constructor, into a
		// ProductDetails together with the context; getRate unboxes rate here.
		return new ProductDetails(this.getItemCode(), this.getName(), this.getRate(), this.getUnit(), this.getItemDiscountJson(), this.getTaxJson()
				, this.getToken(), this.getDescription(), this.getHsn(), this.isService(), this.getPurchasePrice(), this.getPurchaseDiscountJson()
				, this.getPurchaseTaxJson(), this.isPublished(), this.getBarcode(), this.getSyncStatus(), this.getCategoryId(), this.getAccessTime(), context);
	}

	/* builds an item from its JSON form */
	public LineItem2(JSONObject json)
	{
		// org.json's isNull is true for a missing key as well as an explicit null, so each absent
		// field falls back to null, 0 or false. A JSONException, such as a discount1 that is not
		// an object, ends the reads there: fields already read keep their values and the rest keep
		// their defaults. The purchase side, syncStatus, categoryId and accessTime are never read
		// here and stay 0 or null.
		try
		{
			this.token = json.isNull("itemtoken") ? null : json.getString("itemtoken");
			this.itemCode = json.isNull("item_code") ? null : json.getString("item_code");
			this.name = json.isNull("name") ? null : json.getString("name");
			// The int 0 widens to double in the conditional, so a missing rate becomes 0.0 rather
			// than null.
			this.rate = json.isNull("rate") ? 0 : json.getDouble("rate");
			// Parsed and serialized again, so the stored text is org.json's compact form of the
			// object rather than the raw input.
			JSONObject itemDiscountJsonObj = json.isNull("discount1") ? null : json.getJSONObject("discount1");
			this.itemDiscountJson = itemDiscountJsonObj != null ? itemDiscountJsonObj.toString() : null;
			this.unit = json.isNull("unit") ? null : json.getString("unit");
			JSONArray taxJsonArr = json.isNull("tax") ? null : json.getJSONArray("tax");
			this.taxJson = taxJsonArr != null ? taxJsonArr.toString() : null;

			this.description = json.isNull("item_desc") ? null : json.getString("item_desc");
			this.hsn = json.isNull("item_hsn") ? null : json.getString("item_hsn");
			// The short-circuit keeps getBoolean from running on a missing or null key, which
			// would throw and abandon the remaining fields.
			this.service = !json.isNull("is_service") && json.getBoolean("is_service");

			this.published = !json.isNull("publish") && json.getBoolean("publish");
			this.barcode = !json.isNull("barcode") ? json.getString("barcode") : null;
		}
		catch (JSONException e)
		{
		}
	}

	/**
	 * priceType 0 builds the record from the rate side. Any other value builds it from the purchase
	 * side. The quantity is always 1.
	 */
	public LineItem toRecord(int priceType)
	{
		LineItem record = null;
		if(priceType == 0)
		{
			// rate is unboxed here, and the record starts at quantity 1 with the rate-side
			// discount and tax text.
			record = new LineItem(this.itemCode, this.name, 1d, this.rate.doubleValue(), this.unit, this.itemDiscountJson
					, this.taxJson, this.token, this.description, this.hsn, this.service, this.published, this.barcode, this.categoryId, null, null);
		}
		else
		{
			record = new LineItem(this.itemCode, this.name, 1d, this.purchasePrice, this.unit, this.purchaseDiscountJson
					, this.purchaseTaxJson, this.token, this.description, this.hsn, this.service, this.published, this.barcode, this.categoryId, null, null);
		}
		// Cost is the purchase price on both sides, so a purchase-side record carries the same
		// number as both price and cost.
		record.setCost(this.purchasePrice);
		return record;
	}

	public int describeContents()
	{
		return 0;
	}

	private LineItem2(Parcel in)
	{
		// Reads must follow exactly the order and types used in writeToParcel; moving or adding a
		// field on one side only shifts every later read.
		this.itemCode = in.readString();
		this.name = in.readString();
		// readValue pairs with writeValue, which records a type tag, so a null rate survives the
		// round trip.
		this.rate = (Double)in.readValue(Double.class.getClassLoader());
		this.purchasePrice = in.readDouble();
		this.syncStatus = in.readInt();
		this.unit = in.readString();
		this.itemDiscountJson = in.readString();
		this.purchaseDiscountJson = in.readString();
		this.taxJson = in.readString();
		this.purchaseTaxJson = in.readString();
		this.token = in.readString();
		this.description = in.readString();
		// Booleans travel as one byte each, with nonzero meaning true.
		this.service = in.readByte() != 0;
		this.published = in.readByte() != 0;
		this.hsn = in.readString();
		this.barcode = in.readString();
		this.categoryId = in.readInt();
		this.accessTime = in.readLong();
	}

	/**
	 * The platform uses this creator to rebuild single items and arrays of items from a Parcel.
	 */
	public static final Parcelable.Creator<LineItem2> CREATOR = new Parcelable.Creator<LineItem2>()
	{
		public LineItem2 createFromParcel(Parcel in)
		{
			return new LineItem2(in);
		}

		public LineItem2[] newArray(int size)
		{
			return new LineItem2[size];
		}
	};

	public void writeToParcel(Parcel dest, int flags)
	{
		// This write order defines the layout that the Parcel constructor reads back field by
		// field; unlike toJson, all eighteen fields are written here.
		dest.writeString(this.itemCode);
		dest.writeString(this.name);
		dest.writeValue(this.rate);
		dest.writeDouble(this.purchasePrice);
		dest.writeInt(this.syncStatus);
		dest.writeString(this.unit);
		dest.writeString(this.itemDiscountJson);
		dest.writeString(this.purchaseDiscountJson);
		dest.writeString(this.taxJson);
		dest.writeString(this.purchaseTaxJson);
		dest.writeString(this.token);
		dest.writeString(this.description);
		dest.writeByte((byte)(this.service ? 1 : 0));
		dest.writeByte((byte)(this.published ? 1 : 0));
		dest.writeString(this.hsn);
		dest.writeString(this.barcode);
		dest.writeInt(this.categoryId);
		dest.writeLong(this.accessTime);
	}

	public boolean equals(Object obj)
	{
		// Identity is the token only: items with the same token are equal whatever their prices,
		// and two items with null tokens are equal to each other.
		return obj != null && obj instanceof LineItem2 && Objects.equals(this.token, ((LineItem2)obj).token);
	}

	public int hashCode()
	{
		// Hashes the token alone, so items that are equal under equals share a hash; a null token
		// hashes to 0.
		return Objects.hashCode(this.token);
	}

	/**
	 * Emits the rate side at the top level and the purchase side only under "p_price". The JSON
	 * constructor reads no "p_price", and syncStatus and accessTime are not written. Putting a null
	 * value removes the key, so a null name or unit is left out.
	 */
	JSONObject toJson()
	{
		JSONObject json = new JSONObject();
        try
        {
            json.put("name", this.name);
            json.put("item_code", this.itemCode);
            json.put("rate", this.rate);
            if(this.itemDiscountJson != null)
			{
				// The stored text is parsed so that it nests as a real object; if it is malformed,
				// the JSONException skips every later key and the partly filled object is still
				// returned.
				json.put("discount1", new JSONObject(this.itemDiscountJson));
			}
			json.put("unit", this.unit);

			if(this.taxJson != null)
			{
				json.put("tax", new JSONArray(this.taxJson));
			}
            json.put("item_desc",this.description);
			json.put("item_hsn",this.hsn);
			// is_service is written only when true; the JSON constructor reads an absent key as
			// false, so both forms round-trip to the same value.
			if(this.service)
			{
            	json.put("is_service",true);
			}
			// p_price is dropped only in the case where toDiscountTaxJson returns null.
			json.put("p_price", this.toDiscountTaxJson());

			if(this.barcode != null)
			{
				json.put("barcode", this.barcode);
			}
        }
		catch (JSONException e)
		{
        	if(AppUtils.debugMode)
			{
            	e.printStackTrace();
			}
        }
        return json;
	}

	public void setItemCode(String itemCode)
	{
		this.itemCode = itemCode;
	}

	public String getItemCode()
	{
		return itemCode;
	}

	public boolean isPublished()
	{
		return published;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}

	public String getUnit()
	{
		return this.unit;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public String getToken()
	{
		return this.token;
	}

	public String getBarcode()
	{
		return this.barcode;
	}

	public int getSyncStatus()
	{
		return this.syncStatus;
	}

	public void setRate(Double rate)
	{
		this.rate = rate;
		// Without this call a percent discount would keep the amount computed from the old rate:
		// 10% stored as 20 at rate 200 would stay 20 after the rate became 300, instead of 30.
		this.updateRateDerived();
	}

	public double getRate()
	{
		return rate;
	}

	public String getItemDiscountJson()
	{
		return this.itemDiscountJson;
	}

	/**
	 * Returns a fresh parse on each call, so changes to the returned object do not reach the
	 * stored text; malformed text gives null, as an absent discount does.
	 */
	public JSONObject getItemDiscount()
	{
		if(this.itemDiscountJson != null)
		{
			try
			{
				return new JSONObject(this.itemDiscountJson);
			}
			catch (JSONException e)
			{
				return null;
			}
		}
		return null;
	}

	public void setItemDiscount(JSONObject itemDiscountJson)
	{
		// After storing, updateRateDerived rebuilds the object from its type and amount, so keys
		// other than value, type, rate and position are not kept, and a positive type other than 1
		// or 2 clears the discount.
		this.itemDiscountJson = itemDiscountJson != null ? itemDiscountJson.toString() : null;
		this.updateRateDerived();
	}

	public void applyRateDiscount(int discountType, double discountValue)
	{
		// updateRateDerived rebuilds the object into the same form, because a type-1 discount
		// stores its percent under rate and a type-2 discount stores its amount under value, which
		// are the two inputs the rebuild reads.
		this.setItemDiscount(this.buildRateDiscount(discountType, discountValue));
	}

	/**
	 * Type 1 takes discountValue as a percent of the rate, and type 2 takes it as a flat amount
	 * whose percent is derived. For rate 200, type 1 with 10 gives value 20 and rate 10, and type
	 * 2 with 30 gives value 30 and rate 15. A zero or negative discountValue, a negative rate or
	 * any other type leaves the object empty and returns null.
	 */
	private JSONObject buildRateDiscount(int discountType, double discountValue)
	{
		double subtotal = this.getRate() * 1;
		JSONObject itemDiscountJson = new JSONObject();
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setGroupingUsed(false);
		numberFormat.setRoundingMode(RoundingMode.HALF_UP);
		if(subtotal >= 0d && discountValue > 0d)
		{
			if(discountType == 1)
			{
				double dv = subtotal * discountValue / 100;
				try
				{
					itemDiscountJson.put("value", dv);
					itemDiscountJson.put("type", 1);
					itemDiscountJson.put("rate", discountValue);
					itemDiscountJson.put("position","pre");
				}
				catch (NumberFormatException | JSONException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
			else if(discountType == 2)
			{
				double dv = discountValue * 1;
				// With a rate of 0 the percent is taken as 0, as in getItemDiscountPercent.
				double dr = subtotal > 0 ? dv / subtotal * 100 : 0;
				try
				{
					itemDiscountJson.put("value", dv);
					itemDiscountJson.put("type", 2);
					itemDiscountJson.put("rate", dr);
					itemDiscountJson.put("position", "pre");
				}
				catch (NumberFormatException | JSONException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return itemDiscountJson.length() == 0 ? null : itemDiscountJson;
	}

	/**
	 * A discount_value string, when present, is parsed with the US number format; otherwise the
	 * numeric value key is used. No discount, malformed text or a missing key each give 0.
	 */
	public double getItemDiscountValue()
	{
		double d = 0;
		if(this.itemDiscountJson != null)
		{
			try
			{
				JSONObject disc = new JSONObject(this.itemDiscountJson);
				if(disc.isNull("discount_value"))
				{
					d = disc.getDouble("value");
				}
				else
				{
					NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
					numberFormat.setMaximumFractionDigits(2);
					numberFormat.setMinimumFractionDigits(2);
					numberFormat.setGroupingUsed(false);
					numberFormat.setRoundingMode(RoundingMode.HALF_UP);
					Number n = numberFormat.parse(disc.getString("discount_value"));
					d = n.doubleValue();
				}
			}
			catch (JSONException | ParseException e)
			{
			}
		}
		return d;
	}

	public int getItemDiscountType()
	{
		// Defaults to 1, the percent type in buildRateDiscount, when there is no discount or
		// neither discount_type nor type can be read as an int.
		int i = 1;
		if(this.itemDiscountJson != null)
		{
			try
			{
				JSONObject disc = new JSONObject(this.itemDiscountJson);
				i = disc.isNull("discount_type") ? disc.getInt("type") : disc.getInt("discount_type");
			}
			catch (JSONException e)
			{
			}
		}
		return i;
	}

	/**
	 * Reads three sources in order. With no discount key, the stored rate key is the percent. A
	 * discount key with discount_type 1 is itself the percent. Otherwise discount_value is an
	 * amount turned into a percent of the current rate, so 50 at rate 200 gives 25. A discount key
	 * without discount_type throws and yields 0.
	 */
	public double getItemDiscountPercent()
	{
		double d = 0;
		if(this.itemDiscountJson != null)
		{
			try
			{
				JSONObject disc = new JSONObject(this.itemDiscountJson);
				if(disc.isNull("discount"))
				{
					d = disc.getDouble("rate");
				}
				else if(disc.getInt("discount_type") == 1)
				{
					d = disc.getDouble("discount");
				}
				else
				{
					NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
					numberFormat.setMaximumFractionDigits(2);
					numberFormat.setMinimumFractionDigits(2);
					numberFormat.setGroupingUsed(false);
					numberFormat.setRoundingMode(RoundingMode.HALF_UP);
					Number n = numberFormat.parse(disc.getString("discount_value"));
					double dv = n.doubleValue();
					double subtotal = this.getRate();
					d = subtotal > 0 ? 100 * (dv / subtotal) : 0;
				}
			}
			catch (JSONException | ParseException e)
			{
			}
		}
		return d;
	}

	public JSONArray getTax()
	{
		if(this.taxJson != null)
		{
			try
			{
				return new JSONArray(this.taxJson);
			}
			catch (JSONException e)
			{
			}
		}
		return null;
	}

	public String getTaxJson()
	{
		return this.taxJson;
	}

	public void setTax(JSONArray taxJson)
	{
		this.taxJson = taxJson != null ? taxJson.toString() : null;
		this.updateRateDerived();
	}

	/**
	 * Type 2 is rebuilt from its stored amount and every other type from its stored percent. A
	 * flat discount therefore keeps its amount while its percent follows the rate, and a percent
	 * discount keeps its percent while its amount follows. With no discount, the type defaults to
	 * 1 with percent 0, buildRateDiscount returns null, and the discount stays null.
	 */
	private void updateRateDerived()
	{
		double subtotal = this.getRate();
		int discountType = this.getItemDiscountType();
		double discountValue = discountType == 2 ? this.getItemDiscountValue() : this.getItemDiscountPercent();

		// Only a zero or negative stored type skips the rebuild and keeps the discount text
		// unchanged.
		if(discountType > 0)
		{
			JSONObject itemDiscount = this.buildRateDiscount(discountType, discountValue);
			if(itemDiscount != null)
			{
				this.itemDiscountJson = itemDiscount.toString();
			}
			else
			{
				this.itemDiscountJson = null;
			}
		}

		// The discount is read again after the rebuild, so the taxable base uses the new amount:
		// rate 200 with a 10% discount gives 180.
		double taxable = subtotal - this.getItemDiscountValue();
		GstCalculator tc = new GstCalculator();
		JSONArray processedJson = this.getTax();
		// processedJson is a fresh parse that is serialized back after computeTaxValues, so
		// whatever that call sets on the array is what gets stored; a null tax list stays null.
		tc.computeTaxValues(taxable, processedJson);
		if(processedJson != null)
		{
			this.taxJson = processedJson.toString();
		}
		else
		{
			this.taxJson = null;
		}
	}

	/**
	 * Purchase-side counterpart of applyRateDiscount; updatePurchaseDerived rebuilds the new
	 * object into the same form.
	 */
	public void applyPurchaseDiscount(int discountType, double discountValue)
	{
		this.setPurchaseDiscount(this.buildPurchaseDiscount(discountType, discountValue));
	}

	/**
	 * Follows the same rules as buildRateDiscount, with the purchase price as the base: price 400
	 * with type 2 and 40 gives value 40 and rate 10.
	 */
	private JSONObject buildPurchaseDiscount(int discountType, double discountValue)
	{
		double subtotal = this.getPurchasePrice();
		JSONObject purchaseDiscountJson = new JSONObject();
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setGroupingUsed(false);
		numberFormat.setRoundingMode(RoundingMode.HALF_UP);
		if(subtotal >= 0d && discountValue > 0d)
		{
			if(discountType == 1)
			{
				double dv = subtotal * discountValue / 100;
				try
				{
					purchaseDiscountJson.put("value", dv);
					purchaseDiscountJson.put("type", 1);
					purchaseDiscountJson.put("rate", discountValue);
					purchaseDiscountJson.put("position","pre");
				}
				catch (NumberFormatException | JSONException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
			else if(discountType == 2)
			{
				double dr = subtotal > 0 ? discountValue / subtotal * 100 : 0;
				try
				{
					purchaseDiscountJson.put("value", discountValue);
					purchaseDiscountJson.put("type", 2);
					purchaseDiscountJson.put("rate", dr);
					purchaseDiscountJson.put("position", "pre");
				}
				catch (NumberFormatException | JSONException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return purchaseDiscountJson.length() == 0 ? null : purchaseDiscountJson;
	}

	/**
	 * This is the purchase-side twin of updateRateDerived. It reads and writes only purchasePrice,
	 * purchaseDiscountJson and purchaseTaxJson, and never touches the rate side.
	 */
	private void updatePurchaseDerived()
	{
		double subtotal = this.getPurchasePrice();
		int discountType = this.getPurchaseDiscountType();
		// Type 2 keeps its flat amount and recomputes the percent; other types keep the percent
		// and recompute the amount.
		double discountValue = discountType == 2 ? this.getPurchaseDiscountValue() : this.getPurchaseDiscountPercent();

		if(discountType > 0)
		{
			JSONObject purchaseDiscount = this.buildPurchaseDiscount(discountType, discountValue);
			if(purchaseDiscount != null)
			{
				this.purchaseDiscountJson = purchaseDiscount.toString();
			}
			else
			{
				this.purchaseDiscountJson = null;
			}
		}

		// The taxable base is the purchase price minus the rebuilt purchase discount, so 400 less
		// 40 gives 360.
		double taxable = subtotal - this.getPurchaseDiscountValue();
		GstCalculator tc = new GstCalculator();
		JSONArray processedJson = this.getPurchaseTax();
		tc.computeTaxValues(taxable, processedJson);
		if(processedJson != null)
		{
			this.purchaseTaxJson = processedJson.toString();
		}
		else
		{
			this.purchaseTaxJson = null;
		}
	}

	/**
	 * @return the purchase price
	 */
	public double getPurchasePrice()
	{
		return this.purchasePrice;
	}

	/**
	 * @param purchasePrice the purchase price to set
	 */
	public void setPurchasePrice(double purchasePrice)
	{
		this.purchasePrice = purchasePrice;
		this.updatePurchaseDerived();
	}

	public String getPurchaseDiscountJson()
	{
		return this.purchaseDiscountJson;
	}

	public JSONObject getPurchaseDiscount()
	{
		if(this.purchaseDiscountJson != null)
		{
			try
			{
				return new JSONObject(this.purchaseDiscountJson);
			}
			catch (JSONException e)
			{
				return null;
			}
		}
		return null;
	}

	public void setPurchaseDiscount(JSONObject purchaseDiscountJson)
	{
		this.purchaseDiscountJson = purchaseDiscountJson != null ? purchaseDiscountJson.toString() : null;
		// The object is stored first and then rebuilt, so a passed-in object is replaced by its
		// value, type, rate and position form.
		this.updatePurchaseDerived();
	}

	public int getPurchaseDiscountType()
	{
		// Defaults to 1 when no purchase discount is set or its type cannot be read.
		int i = 1;
		if(this.purchaseDiscountJson != null)
		{
			try
			{
				JSONObject disc = new JSONObject(this.purchaseDiscountJson);
				i = disc.isNull("discount_type") ? disc.getInt("type") : disc.getInt("discount_type");
			}
			catch (JSONException e)
			{
			}
		}
		return i;
	}

	/**
	 * Mirrors getItemDiscountValue on purchaseDiscountJson: a discount_value string is used before
	 * value, and any failure gives 0.
	 */
	public double getPurchaseDiscountValue()
	{
		double d = 0;
		if(this.purchaseDiscountJson != null)
		{
			try
			{
				JSONObject disc = new JSONObject(this.purchaseDiscountJson);
				if(disc.isNull("discount_value"))
				{
					d = disc.getDouble("value");
				}
				else
				{
					NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
					numberFormat.setMaximumFractionDigits(2);
					numberFormat.setMinimumFractionDigits(2);
					numberFormat.setGroupingUsed(false);
					numberFormat.setRoundingMode(RoundingMode.HALF_UP);
					Number n = numberFormat.parse(disc.getString("discount_value"));
					d = n.doubleValue();
				}
			}
			catch (JSONException | ParseException e)
			{
			}
		}
		return d;
	}

	/**
	 * Uses the same key order as getItemDiscountPercent; an amount from discount_value becomes a
	 * percent of the purchase price, so 40 of 400 gives 10, and a zero price gives 0.
	 */
	public double getPurchaseDiscountPercent()
	{
		double d = 0;
		if(this.purchaseDiscountJson != null)
		{
			try
			{
				JSONObject disc = new JSONObject(this.purchaseDiscountJson);
				if(disc.isNull("discount"))
				{
					d = disc.getDouble("rate");
				}
				else if(disc.getInt("discount_type") == 1)
				{
					d = disc.getDouble("discount");
				}
				else
				{
					NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
					numberFormat.setMaximumFractionDigits(2);
					numberFormat.setMinimumFractionDigits(2);
					numberFormat.setGroupingUsed(false);
					numberFormat.setRoundingMode(RoundingMode.HALF_UP);
					Number n = numberFormat.parse(disc.getString("discount_value"));
					double dv = n.doubleValue();
					double subtotal = this.getPurchasePrice();
					d = subtotal > 0 ? 100 * (dv / subtotal) : 0;
				}
			}
			catch (JSONException | ParseException e)
			{
			}
		}
		return d;
	}

	/**
	 * Parses fresh on each call; malformed or absent text gives null.
	 */
	public JSONArray getPurchaseTax()
	{
		if(this.purchaseTaxJson != null)
		{
			try
			{
				return new JSONArray(this.purchaseTaxJson);
			}
			catch (JSONException e)
			{
			}
		}
		return null;
	}

	public String getPurchaseTaxJson()
	{
		return this.purchaseTaxJson;
	}

	public void setPurchaseTax(JSONArray purchaseTaxJson)
	{
		this.purchaseTaxJson = purchaseTaxJson != null ? purchaseTaxJson.toString() : null;
		this.updatePurchaseDerived();
	}

	public boolean isService()
	{
		return service;
	}

	public void setService(boolean service)
	{
		this.service = service;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public String getHsn()
	{
		return hsn;
	}

	public int getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId(int categoryId)
	{
		this.categoryId = categoryId;
	}

	public long getAccessTime()
	{
		return accessTime;
	}

	/**
	 * Adds the percent of every tax entry, whatever its type, taking the text from TaxEntry and
	 * parsing it in US format. An entry that fails to read or parse is skipped and the rest still
	 * count, so entries of 9 and 9 give 18. No tax list gives 0.
	 */
	public double sumTaxDiscount()
	{
		NumberFormat np = NumberFormat.getInstance(Locale.US);
		np.setMaximumFractionDigits(2);
		np.setMinimumFractionDigits(2);
		JSONArray arr = this.getTax();
		double amount = 0;
		if(arr != null)
		{
			for (int i = 0; i < arr.length(); ++ i)
			{
				try
				{
					JSONObject json = arr.getJSONObject(i);
					double txdisc = np.parse(new TaxEntry(json).getPercentText()).doubleValue();
					amount += txdisc;
				}
				catch (JSONException | ParseException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return amount;
	}

	/**
	 * Purchase-side copy of sumTaxDiscount, reading purchaseTaxJson.
	 */
	public double sumPurchaseTaxDiscount()
	{
		NumberFormat np = NumberFormat.getInstance(Locale.US);
		np.setMaximumFractionDigits(2);
		np.setMinimumFractionDigits(2);
		JSONArray arr = this.getPurchaseTax();
		double amount = 0;
		if(arr != null)
		{
			for (int i = 0; i < arr.length(); ++ i)
			{
				try
				{
					JSONObject json = arr.getJSONObject(i);
					double txdisc = np.parse(new TaxEntry(json).getPercentText()).doubleValue();
					amount += txdisc;
				}
				catch (JSONException | ParseException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return amount;
	}

	/**
	 * Adds each entry's value key, read as a string and parsed in US format. With all false, only
	 * entries whose TaxEntry type is 0 count; with all true, every entry counts. A failing entry
	 * is skipped rather than ending the loop.
	 */
	public double sumTaxAmounts(boolean all)
	{
		NumberFormat np = NumberFormat.getInstance(Locale.US);
		np.setMaximumFractionDigits(2);
		np.setMinimumFractionDigits(2);
		np.setGroupingUsed(false);
		np.setRoundingMode(RoundingMode.HALF_UP);
		JSONArray arr = this.getTax();
		double amount = 0;
		if(arr != null)
		{
			for (int i = 0; i < arr.length(); ++ i)
			{
				try
				{
					JSONObject json = arr.getJSONObject(i);
					TaxEntry texj = new TaxEntry(json);
					if(texj.getType() == 0 || all)
					{
						double txdisc = np.parse(json.getString("value")).doubleValue();
						amount += txdisc;
					}
				}
				catch (JSONException | ParseException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return amount;
	}

	/**
	 * Works like sumTaxAmounts but reads purchaseTaxJson.
	 */
	public double sumPurchaseTaxAmounts(boolean all)
	{
		NumberFormat np = NumberFormat.getInstance(Locale.US);
		np.setMaximumFractionDigits(2);
		np.setMinimumFractionDigits(2);
		np.setGroupingUsed(false);
		np.setRoundingMode(RoundingMode.HALF_UP);
		JSONArray arr = this.getPurchaseTax();
		double amount = 0;
		if(arr != null)
		{
			for (int i = 0; i < arr.length(); ++ i)
			{
				try
				{
					JSONObject json = arr.getJSONObject(i);
					TaxEntry texj = new TaxEntry(json);
					if(texj.getType() == 0 || all)
					{
						double txdisc = np.parse(json.getString("value")).doubleValue();
						amount += txdisc;
					}
				}
				catch (JSONException | ParseException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return amount;
	}

	/**
	 * Raises the discounted rate by the summed percents of type-0 taxes: rate 200, a discount of
	 * 20 and two type-0 entries of 9 give 180 * 1.18 = 212.4. A negative rate returns 0, and other
	 * tax types are ignored.
	 */
	public Double getRateTaxedAmount()
	{
		double rate = this.rate.doubleValue();
		double amount = 0;
		if(rate >= 0)
		{
			rate = rate * 1;
			double subtotal = rate - this.getItemDiscountValue();
			String taxJsonStr = this.getTaxJson();
			double taxableTotal = 0;
			if(taxJsonStr != null)
			{
				// One try wraps the whole loop, so the first entry missing percent or type ends
				// the summing and only the percents already added are applied.
				try
				{
					JSONArray taxJSArr = new JSONArray(taxJsonStr);
					for (int i = 0; i < taxJSArr.length(); ++ i)
					{
						JSONObject taxJSObj = taxJSArr.getJSONObject(i);
						NumberFormat np = NumberFormat.getInstance(Locale.US);
						np.setRoundingMode(RoundingMode.HALF_UP);
						double taxrate = taxJSObj.getDouble("percent");
						int type = taxJSObj.getInt("type");
						if(type == 0)
						{
							taxableTotal += taxrate;
						}
					}
				}
				catch (JSONException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
			amount = subtotal + ((taxableTotal / 100) * subtotal);
		}
		return amount;
	}

	/**
	 * Applies type-0 percents to the undiscounted rate: 200 at 18% gives 236. The try is inside
	 * the loop, so a bad entry is skipped and the others still count; with no tax list the rate
	 * comes back unchanged.
	 */
	public double getRateWithTax()
	{
		double rate = this.getRate();
		NumberFormat np = NumberFormat.getInstance(Locale.US);
		np.setMaximumFractionDigits(2);
		np.setMinimumFractionDigits(2);
		np.setGroupingUsed(false);
		np.setRoundingMode(RoundingMode.HALF_UP);

		double ratePlusTax = rate;
		JSONArray arr = this.getTax();
		if(arr != null && arr.length() > 0)
		{
			double taxPercent = 0;
			for (int i = 0; i < arr.length(); ++ i)
			{
				try
				{
					JSONObject json = arr.getJSONObject(i);
					double percent = json.getDouble("percent");
					int type = json.getInt("type");
					if(type == 0)
					{
						taxPercent += percent;
					}
				}
				catch (JSONException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}

			ratePlusTax = rate * (1 + taxPercent / 100);
		}
		return ratePlusTax;
	}

	/**
	 * Starts from the rate less its discount and subtracts the value of each type-1 tax entry: 200
	 * less a discount of 20 and a type-1 value of 5 gives 175. Type-0 entries are not added, and a
	 * negative rate returns 0.
	 */
	public double getRateAfterDiscount()
	{
		double amount = 0;
		if(this.rate >= 0)
		{
			double rate = this.rate * 1;
			amount = rate - this.getItemDiscountValue();
			String taxJsonStr = this.getTaxJson();
			if(taxJsonStr != null)
			{
				try
				{
					JSONArray taxJSArr = new JSONArray(taxJsonStr);
					for (int i = 0; i < taxJSArr.length(); ++ i)
					{
						JSONObject taxJSObj = taxJSArr.getJSONObject(i);
						int type = taxJSObj.getInt("type");
						NumberFormat np = NumberFormat.getInstance(Locale.US);
						np.setRoundingMode(RoundingMode.HALF_UP);
						// The value is parsed before the type is checked, so an unreadable value
						// on any entry, type 0 included, ends the loop with only the earlier
						// subtractions applied.
						double txdisc = np.parse(taxJSObj.getString("value")).doubleValue();
						if(type == 1)
						{
							amount -= txdisc;
						}
					}
				}
				catch (JSONException | ParseException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return amount;
	}

	/**
	 * Purchase-side version of getRateAfterDiscount: the purchase price less its discount less
	 * each type-1 tax value, with a negative price returning 0.
	 */
	public double getPurchaseAfterDiscount()
	{
		double amount = 0;
		if(this.purchasePrice >= 0)
		{
			double subtotal = this.purchasePrice * 1;
			amount = subtotal - this.getPurchaseDiscountValue();
			String taxJsonStr = this.getPurchaseTaxJson();
			if(taxJsonStr != null)
			{
				try
				{
					JSONArray taxJSArr = new JSONArray(taxJsonStr);
					for (int i = 0; i < taxJSArr.length(); ++ i)
					{
						JSONObject taxJSObj = taxJSArr.getJSONObject(i);
						int type = taxJSObj.getInt("type");
						NumberFormat np = NumberFormat.getInstance(Locale.US);
						np.setRoundingMode(RoundingMode.HALF_UP);
						// As on the rate side, parsing comes before the type check, so one bad
						// value stops all later subtractions.
						double txdisc = np.parse(taxJSObj.getString("value")).doubleValue();
						if(type == 1)
						{
							amount -= txdisc;
						}
					}
				}
				catch (JSONException | ParseException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return amount;
	}

	/**
	 * Purchase-side counterpart of getRateTaxedAmount. It uses purchaseTaxJson and the purchase
	 * discount, and returns 0 for a negative purchase price.
	 */
	public Double getTaxedPurchaseAfterDiscount()
	{
		double value = this.purchasePrice;
		double result = 0;
		if(value >= 0)
		{
			double subtotal = value * 1;
			double taxValue = subtotal - this.getPurchaseDiscountValue();
			String taxJsonStr = this.getPurchaseTaxJson();
			double taxableTotal = 0;
			if(taxJsonStr != null)
			{
				try
				{
					JSONArray taxJSArr = new JSONArray(taxJsonStr);
					for (int i = 0; i < taxJSArr.length(); ++ i)
					{
						JSONObject taxJSObj = taxJSArr.getJSONObject(i);
						int type = taxJSObj.getInt("type");
						NumberFormat np = NumberFormat.getInstance(Locale.US);
						np.setRoundingMode(RoundingMode.HALF_UP);
						double taxrate = taxJSObj.getDouble("percent");
						if(type == 0)
						{
							taxableTotal += taxrate;
						}
					}
				}
				catch (JSONException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}
			// For purchase price 400, a discount of 40 and type-0 percents summing to 5, the
			// result is 360 * 1.05 = 378.
			result = taxValue + ((taxableTotal / 100) * taxValue);
		}
		return result;
	}

	/**
	 * Applies the type-0 percents from purchaseTaxJson to the undiscounted purchase price. For
	 * example, 200 at 5% gives 210.
	 */
	public double getPurchaseWithTax()
	{
		double purchasePrice = this.getPurchasePrice();
		NumberFormat np = NumberFormat.getInstance(Locale.US);
		np.setMaximumFractionDigits(2);
		np.setMinimumFractionDigits(2);
		np.setGroupingUsed(false);
		np.setRoundingMode(RoundingMode.HALF_UP);

		double purchasePlusTax = purchasePrice;
		JSONArray arr = this.getPurchaseTax();
		if(arr != null && arr.length() > 0)
		{
			double taxPercent = 0;
			for (int i = 0; i < arr.length(); ++ i)
			{
				// Each entry has its own try, so a malformed entry is skipped instead of dropping
				// the whole sum.
				try
				{
					JSONObject json = arr.getJSONObject(i);
					double percent = json.getDouble("percent");
					int type = json.getInt("type");
					if(type == 0)
					{
						taxPercent += percent;
					}
				}
				catch (JSONException e)
				{
					if(AppUtils.debugMode)
					{
						e.printStackTrace();
					}
				}
			}

			purchasePlusTax = purchasePrice * (1 + taxPercent / 100);
		}
		return purchasePlusTax;
	}

	/**
	 * The purchase price is written under "rate" so that this object has the same shape as the rate-side
	 * fields in toJson. Discount and tax keys appear only when stored.
	 */
	public JSONObject toDiscountTaxJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("rate", this.purchasePrice);
			if(this.purchaseDiscountJson != null)
			{
				json.put("discount1", new JSONObject(this.purchaseDiscountJson));
			}
			if(this.purchaseTaxJson != null)
			{
				json.put("tax", new JSONArray(this.purchaseTaxJson));
			}
		}
		catch (JSONException e)
		{
			if(AppUtils.debugMode)
			{
				e.printStackTrace();
			}
		}
		// rate is always put first, so null comes back only when that first put throws, as put
		// with a double does for a NaN or infinite price; a later failure returns the keys already
		// added.
		return json.length() == 0 ? null : json;
	}
}
