/*
 * Holds a named base amount with an optional JSON array of tax entries, computes the total with
 * taxes, and converts itself to JSON. computeTotal passes the base value and the tax array to
 * GstCalculator, then adds the values of type 0 tax entries to the base. Lines are equal when
 * their names match. The included flag is only stored and returned here.
 */
package app.model;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.GstCalculator;

public class BillLine {

    private String name;
    private double value;
    private JSONArray tax;
    private boolean included;

    public BillLine(String name,double value,JSONArray tax){
        this.name = name;
        this.value = value;
        this.tax = tax;
    }

    public BillLine(String name, double value, JSONArray tax, boolean included) {
        this.name = name;
        this.value = value;
        this.tax = tax;
        this.included = included;
    }

    public String getName() {
        return name;
    }

    public JSONArray getTax() {
        return tax;
    }

    public double getValue() {
        return value;
    }

    // Entries of type 0 are always summed; the others only when the flag is set
    private double sumValues(boolean deductibleOnly,JSONArray taxArray){
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        double tax = 0.0;
        if(taxArray != null && taxArray.length() > 0){
            try{
                for (int t=0;t<taxArray.length();t++){
                    JSONObject taxObj = taxArray.getJSONObject(t);
                    if(taxObj.getInt("type") == 0)
                        tax += numberFormat.parse(taxObj.getString("value")).doubleValue();
                    else if(deductibleOnly)
                        tax += numberFormat.parse(taxObj.getString("value")).doubleValue();
                }
            }catch (JSONException | ParseException exception){
                if(AppUtils.debugMode)
                    exception.printStackTrace();
            }
        }
        return tax;
    }

    /**
     * Passes false, so only type 0 entries add to the base: value 100 with a type 0 tax of "18.00"
     * gives 118. The calculator receives the same tax array before the values are summed.
     */
    public double computeTotal(){
        double total = value;
        GstCalculator calculator = new GstCalculator();
        calculator.computeTaxValues(value,tax);
        if(tax != null)
            total += sumValues(false,tax);
        return total;
    }

    /**
     * Returns null when the name is null or empty; the "tax" key is added only when a tax array is
     * present.
     */
    public JSONObject toJson(){
        JSONObject object = new JSONObject();
        if(name != null && !name.isEmpty()){
            try {
                object.put("name",name);
                object.put("value",value);
                if(tax != null)
                    object.put("tax",tax);
            }catch (JSONException exception){
                if(AppUtils.debugMode)
                    exception.printStackTrace();
            }
        }
        return object.length() > 0 ? object : null;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;
        BillLine src = (BillLine)obj;
        return name.equals(src.name);
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }
}
