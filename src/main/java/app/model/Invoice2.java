/*
 * Holds one invoice's list entry. The constructor fixes the id, number, issue and due dates,
 * status and type. Title, subject, currency, currency symbol, count and the enabled flag are set
 * afterwards. No logic runs here, and dates and status stay as the strings passed in.
 */
package app.model;

import java.util.ArrayList;

public class Invoice2 {
    /**
     * Starts true, so an instance counts as enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;
    /**
     * Starts at zero and changes only through setCount.
     */
    private int count = 0;
    private String title;
    private String subject;
    private String currency;
    private String currencySymbol;
    private ArrayList items = new ArrayList();
    private int invoiceId;
    private String invoiceNumber;
    private String issueDate;
    private String dueDate;
    private String status;
    /**
     * Kept as the int given; this class attaches no meaning to its values.
     */
    private int type;
    /**
     * title, subject, currency and currencySymbol stay null until their setters run.
     */
    public Invoice2(int invoiceId, String invoiceNumber, String issueDate, String dueDate, String status, int type) {
        this.invoiceId = invoiceId;
        this.invoiceNumber = invoiceNumber;
        this.issueDate = issueDate;
        this.dueDate = dueDate;
        this.status = status;
        this.type = type;
    }
    public int getCount() {
        return count;
    }
    public String getCurrency() {
        return currency;
    }
    public String getCurrencySymbol() {
        return currencySymbol;
    }
    public int getInvoiceId() {
        return invoiceId;
    }
    public String getDueDate() {
        return dueDate;
    }
    public String getInvoiceNumber() {
        return invoiceNumber;
    }
    public String getIssueDate() {
        return issueDate;
    }
    public String getStatus() {
        return status;
    }
    public String getSubject() {
        return subject;
    }
    public String getTitle() {
        return title;
    }
    public int getType() {
        return type;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }
}
