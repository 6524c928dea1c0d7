/*
 * Turns a list of LineItem2 products into three JSON shapes: tokens only, tokens with category
 * ids, and a versioned form that also carries each item's own toJson detail. Each method walks the
 * list in order and wraps every item in its own object under a "products" array. A null list, or
 * any failing put, gives null, so a caller never receives a half-built object. An empty list still
 * gives an object with an empty products array.
 */
package app.model;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class ProductsJsonBuilder {

	/**
	 * Raw list whose elements must all be LineItem2. Each method casts every element, and the
	 * ClassCastException from any other type is not caught.
	 */
	private List products;
	
	public ProductsJsonBuilder(List products) {
		this.products = products;
	}

	public JSONObject toProductTokensJson() {
		JSONObject json = null;
		if (products != null) {
			json = new JSONObject();
			try {
				JSONArray arr2 = new JSONArray();
				for (Iterator iterator = products.iterator(); iterator.hasNext();) {
					LineItem2  item = (LineItem2) iterator.next();
					JSONObject json2 = new JSONObject();
					json2.put("producttoken", item.getToken());
					arr2.put(json2);
				}
				json.put("products", arr2);
			} catch (JSONException e) {
				if (AppUtils.debugMode) {
					e.printStackTrace();
				}
				// Drops the partly filled object so that a failure returns null rather than a
				// truncated array.
				json = null;
			}
		}
		return json;
	}

	public JSONObject toDetailedJson() {
		JSONObject json = null;
		if (products != null) {
			json = new JSONObject();
			try {

				// Version 2 marks this detailed shape; the other two methods write no version key.
				json.put("version", 2);

				JSONArray arr2 = new JSONArray();
				for (Iterator iterator = products.iterator(); iterator.hasNext();) {
					LineItem2  item = (LineItem2) iterator.next();
					JSONObject json2 = new JSONObject();
					json2.put("producttoken", item.getToken());
					json2.put("detail", item.toJson());
					// The "categoryid" key is filled from getCategoryId, the item's category_id
					// column.
					json2.put("categoryid", item.getCategoryId());
					arr2.put(json2);
				}
				json.put("products", arr2);
				
			} catch (JSONException e) {
				if (AppUtils.debugMode) {
					e.printStackTrace();
				}
				json = null;
			}
		}
		return json;
	}

	public JSONObject toCategoryJson() {
		JSONObject json = null;
		if (products != null) {
			json = new JSONObject();
			try {
				JSONArray arr2 = new JSONArray();
				for (Iterator iterator = products.iterator(); iterator.hasNext();) {
					LineItem2  item = (LineItem2) iterator.next();
					JSONObject json2 = new JSONObject();
					json2.put("producttoken", item.getToken());
					json2.put("categoryid", item.getCategoryId());
					arr2.put(json2);
				}
				json.put("products", arr2);
				
			} catch (JSONException e) {
				if (AppUtils.debugMode) {
					e.printStackTrace();
				}
				json = null;
			}
		}
		return json;
	}

}
