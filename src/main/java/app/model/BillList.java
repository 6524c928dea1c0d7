/*
 * Collects bills with a running sum of their amounts and splits them into past, today and future
 * groups by due date. groupBills cuts each due date to midnight, compares it with today's
 * midnight, and adds the count, the outstanding amount and the bill to the matching BillGroups
 * bucket. The outstanding amount is the gap between a bill's amount and the "total" in its
 * payments JSON.
 */
package app.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class BillList {

    private double total = 0;
    private ArrayList bills = new ArrayList();

    public BillList(){

    }

    /**
     * Null bills are skipped. getAmountValue also rewrites the bill's amount text without commas.
     */
    public void addBill(Bill bill){
        if(bill != null){
            bills.add(bill);
            total += bill.getAmountValue();
        }
    }

    public ArrayList getBills() {
        return bills;
    }

    /**
     * Today's date is worked out again for each bill. A due date on the same calendar day as now
     * goes to the today group.
     */
    public BillGroups groupBills(){
        BillGroups billGroups = new BillGroups();
        for(int b=0;b<bills.size();b++){
            Bill bill = (Bill)bills.get(b);
            Date dueDate = AppUtils.parseDate(AppUtils.toLocalTimestamp(bill.getDueDate()));
            dueDate = truncateToDay(dueDate);
            Date currentDate = truncateToDay(Calendar.getInstance().getTime());
            if(dueDate.after(currentDate)){
                billGroups.futureCount += 1;
                billGroups.futureTotal += computeDifference(bill);
                billGroups.addFuture(bill);
                // Future dates
            }else if(dueDate.before(currentDate)){
                // Past Dates
                billGroups.pastCount += 1;
                billGroups.pastTotal += computeDifference(bill);
                billGroups.addPast(bill);
            }else{
                // Current Dates
                billGroups.todayCount += 1;
                billGroups.todayTotal += computeDifference(bill);
                billGroups.addToday(bill);
            }
        }
        return billGroups;
    }

    /**
     * Returns the absolute gap between amount and amount paid: amount 500 with {"total":200} gives
     * 300, and a payment of 600 gives 100 as well. Null payments, unparsable JSON, or a missing or
     * non-numeric total count as nothing paid, which gives the full amount.
     */
    private double computeDifference(Bill bill){
        double total = bill.getAmountValue();
        String payDetails = bill.getPayments();
        double diff;
        if(payDetails != null){
            try {
                JSONObject object = new JSONObject(payDetails);
                diff = object.getDouble("total");
            }catch (JSONException ignored){
                if(AppUtils.debugMode)
                    ignored.printStackTrace();
                diff = 0;
            }
        }else
            diff = 0;
        return (double)Math.abs(total - diff);
    }

    /**
     * Zeroes the time fields in the default time zone, so two dates on the same calendar day
     * compare equal.
     */
    private Date truncateToDay(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTime();
    }

    /**
     * The counters and totals are package-private fields that groupBills updates directly; only
     * the three bill lists have accessors.
     */
    public static class BillGroups{

        int pastCount = 0;
        int todayCount = 0;
        int futureCount = 0;

        double pastTotal = 0;
        double todayTotal = 0;
        double futureTotal = 0;

        ArrayList pastBills = new ArrayList();
        ArrayList todayBills = new ArrayList();
        ArrayList futureBills = new ArrayList();

        public void addFuture(Bill bill){
            futureBills.add(bill);
        }

        public void addToday(Bill bill){
            todayBills.add(bill);
        }

        public void addPast(Bill bill){
            pastBills.add(bill);
        }

        public ArrayList getFuture() {
            return futureBills;
        }

        public ArrayList getToday() {
            return todayBills;
        }

        public ArrayList getPast() {
            return pastBills;
        }
    }
}
