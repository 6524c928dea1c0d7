/*
 * Pairs a name with a string value and a checked flag, converts the pair to a JSON object, and
 * treats entries that share a name as equal.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class BillEntry {

    private String name;
    private String value;
    private boolean checked;

    public BillEntry(String name,String value){
        this.name = name;
        this.value = value;
    }

    public BillEntry(String name, String value, boolean checked) {
        this.name = name;
        this.value = value;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Builds a {"name","value"} object only when both are non-null and non-empty; otherwise the
     * object stays empty and null is returned, so callers must handle null.
     */
    public JSONObject toJson(){
        JSONObject object = new JSONObject();
        if(name != null && value != null && !name.isEmpty() && !value.isEmpty()){
            try {
                object.put("name",name);
                object.put("value",value);
            }catch (JSONException exception){
                if(AppUtils.debugMode)
                    exception.printStackTrace();
            }
        }
        return object.length() > 0 ? object : null;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Only the name is compared, so entries whose values or checked states differ still match, for
     * example in list contains or remove.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;
        BillEntry src = (BillEntry)obj;
        return name.equals(src.name);
    }
}
