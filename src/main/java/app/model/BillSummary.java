/*
 * Holds a read-only summary of counts, times, currency, title and icon, all set by one
 * constructor. The count getters divide by divisor when it is positive and round down: paidCount 7
 * with divisor 2 gives 3. A zero or negative divisor returns the raw count.
 */
package app.model;

public class BillSummary {

    private String code;
    private String title;
    private String currency;
    private int paidCount;
    private int totalCount;
    private long expiryTime;
    private long dueTime;
    private int divisor;
    private String icon;

    public String getIcon() {
        return icon;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public String getCurrency() {
        return currency;
    }

    public long getDueTime() {
        return dueTime;
    }

    public int getPaidCount() {
        return divisor > 0 ? (int)Math.floor((double)paidCount / divisor) : paidCount;
    }

    public int getTotalCount() {
        return divisor > 0 ? (int)Math.floor((double)totalCount / divisor) : totalCount;
    }

    /**
     * Uses the raw counts, not the divided ones, and compares the current time in seconds, so
     * expiryTime must be in epoch seconds. Active needs paidCount strictly above totalCount and
     * expiry not yet passed; the exact expiry second still counts as active.
     */
    public boolean isActive(){
        long time = System.currentTimeMillis() / 1000;
        return paidCount > totalCount && time <= expiryTime;
    }

    public BillSummary(String code, String title, String currency, long dueTime, int paidCount, int totalCount,
                       long expiryTime, String icon, int divisor){
        this.code = code;
        this.title = title;
        this.currency = currency;
        this.dueTime = dueTime;
        this.paidCount = paidCount;
        this.totalCount = totalCount;
        this.expiryTime = expiryTime;
        this.icon = icon;
        this.divisor = divisor;
    }
}
