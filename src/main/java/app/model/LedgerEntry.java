/*
 * Immutable value for one ledger line, set once through the constructor and read through getters;
 * no amounts are computed here.
 */
package app.model;

/** One line of a party ledger: a bill or a payment. from is 1 for a debit, otherwise a credit. */
public class LedgerEntry {
    private long id;
    private String date, client, description, receiptNo, invoiceNumber, paymentRef, type;
    private int from;
    private double amount;

    /**
     * Argument order differs from the field declarations: from comes fifth, after description and
     * before receiptNo, and amount is last. Because several String parameters sit side by side, a
     * misordered call still compiles.
     */
    public LedgerEntry(long id, String date, String client, String description, int from, String receiptNo,
                       String invoiceNumber, String paymentRef, String type, double amount) {
        this.id = id;
        this.date = date;
        this.client = client;
        this.description = description;
        this.from = from;
        this.receiptNo = receiptNo;
        this.invoiceNumber = invoiceNumber;
        this.paymentRef = paymentRef;
        this.type = type;
        this.amount = amount;
    }

    public long getId() { return id; }

    public String getDate() { return date; }

    public String getClient() { return client; }

    public String getDescription() { return description; }

    public int getFrom() { return from; }

    public String getReceiptNo() { return receiptNo; }

    public String getInvoiceNumber() { return invoiceNumber; }

    public String getPaymentRef() { return paymentRef; }

    public String getType() { return type; }

    public double getAmount() { return amount; }
}
