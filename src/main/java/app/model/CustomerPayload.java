/*
 * Wraps a list of customers into upload JSON. toJson sends, for each customer, its token next to
 * the object built by Customer.toJson, all under a customers array with version 1; toTokensJson
 * sends only the tokens. Both return null when the list is null or a JSONException is caught, and
 * they print the trace only when AppUtils.debugMode is set.
 */
package app.model;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class CustomerPayload {
    /**
     * Raw list; both methods cast each element to Customer, so it must hold only Customer
     * instances.
     */
    private List customers;

    public CustomerPayload(List customers) {
        this.customers = customers;
    }

    /**
     * Example shape: {"version":1,"customers":[{"customertoken":"t1","detail":{"name":"A",...}}]};
     * an empty list gives an empty customers array.
     */
    public JSONObject toJson() {
        if (customers != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version", 1);
                JSONArray jsonArray = new JSONArray();
                Iterator iterator = customers.iterator();
                while (iterator.hasNext()) {
                    Customer customer = (Customer) iterator.next();
                    JSONObject jsonObject1 = new JSONObject();
                    // A null token leaves the customertoken key out of that entry.
                    jsonObject1.put("customertoken", customer.getToken());
                    jsonObject1.put("detail", customer.toJson());
                    jsonArray.put(jsonObject1);
                }
                jsonObject.put("customers", jsonArray);
                return jsonObject;
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Same loop without detail and without a version key, for example
     * {"customers":[{"customertoken":"t1"}]}.
     */
    public JSONObject toTokensJson() {
        if (customers != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONArray jsonArray = new JSONArray();
                Iterator iterator = customers.iterator();
                while (iterator.hasNext()) {
                    Customer customer = (Customer) iterator.next();
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("customertoken", customer.getToken());
                    jsonArray.put(jsonObject1);
                }
                jsonObject.put("customers", jsonArray);
                return jsonObject;
            }
            catch (JSONException e) {
                if (AppUtils.debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
