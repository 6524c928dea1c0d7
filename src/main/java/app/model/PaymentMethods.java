/*
 * Holds a list of payment method descriptions, each a JSON object with a "type" and a "parameters"
 * object, under "methods" in a root object that also carries "version". Methods are appended from
 * JSON strings, such as those UpiMethodFactory builds. They are read back by index or, for the UPI
 * address, by scanning the list. The readers catch JSON errors and return null, and addMethod
 * returns false, rather than throwing.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class PaymentMethods {
    private JSONObject root = null;
    private JSONArray methods = new JSONArray();
    private int version = 1;
    
    public PaymentMethods() {
        root = new JSONObject();
        try {
            root.put("version", version);
            root.put("methods", methods);
        }catch(JSONException ex) {
            if(AppUtils.debugMode)
                ex.printStackTrace();
        }
    }
    
    /**
     * Returns false, leaving the list unchanged, when the string does not parse as a JSON object.
     */
    public boolean addMethod(String json)
    {
        boolean isDone = false;
        try {
            root.put("version", version);
            methods.put(new JSONObject(json));
            root.put("methods", methods);
            isDone = true;
        }catch(JSONException ex)
        {
            if(AppUtils.debugMode)
                ex.printStackTrace();
        }
        return isDone;
    }
    
    /**
     * Returns null when the index is out of range or the entry has no "parameters" object. getType
     * behaves the same way for "type".
     */
    public JSONObject getParameters(int index)
    {
        JSONObject parameters = null;
        try{
            JSONObject methodObj = methods.getJSONObject(index);
            parameters = methodObj.getJSONObject("parameters");

        }catch(JSONException ex)
        {
            if(AppUtils.debugMode)
                ex.printStackTrace();
        }
        return parameters;
    }
    
    public String toJson() {
        return root != null ? root.toString() : null;
    }
    
    public String getType(int index)
    {
        String type = null;
        try
        {
            JSONObject methodObj = (JSONObject)methods.getJSONObject(index);
            type = methodObj.getString("type");
        }catch(JSONException ex)
        {
            if(AppUtils.debugMode)
                ex.printStackTrace();
        }
        return type;
    }
    
    public static abstract class UpiMethodFactory {
        /**
         * Produces the string form that addMethod expects, with the address under "vpa" and the
         * name under "Name". getUpiVpa only finds it when upiType is exactly "upi".
         */
        public static String buildUpiMethod(String vpa, String name, String upiType) {
            JSONObject json = new JSONObject();
            try {
                JSONObject params = new JSONObject();
                params.put("vpa", vpa);
                params.put("Name",name);
                json.put("type", upiType);
                json.put("parameters", params);
                return json.toString();
            }catch(JSONException ex)
            {
                if(AppUtils.debugMode)
                    ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Scans every method, so when several have type "upi" the last one's "vpa" is returned, and
     * null when none match.
     */
    public String getUpiVpa() {
        String vpa = null;
        
        if (methods != null && methods.length() > 0) {
            for (int i=0; i<methods.length(); i++) {
                try {
                    JSONObject method = methods.getJSONObject(i);
                    if ("upi".equals(method.getString("type"))) {
                        JSONObject params = method.getJSONObject("parameters");
                        vpa = params.getString("vpa");
                    }
                }catch(JSONException ex) {
                    if(AppUtils.debugMode)
                        ex.printStackTrace();
                }
            }
        }
        return vpa;
    }
    
    public int getMethodCount() {
        return methods!=null ? methods.length() : 0;
    }
    
    public PaymentMethods(JSONObject json) {
        this.root = json;
        try {
            // If "version" is absent, the exception skips the next line, so methods stays the
            // empty array from its initializer and is not the one inside root.
            this.version = this.root.getInt("version");
            this.methods = this.root.getJSONArray("methods");
        }catch(JSONException ex) {
            if(AppUtils.debugMode)
                ex.printStackTrace();
        }
    }
}
