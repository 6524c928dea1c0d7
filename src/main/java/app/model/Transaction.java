/*
 * Holds one payment record, made of the values the constructor sets plus invoice details that
 * updateDetails fills in later. The constructor sets the invoice id, date, amount, type,
 * reference, receipt number and two integer values. After that, getters read the fields, and
 * updateDetails can be called again to replace the invoice details.
 */
package app.model;

/**
 * Bill detail, invoice type, invoice number, invoice date and invoice status stay null until updateDetails is called.
 */
public class Transaction {
    private long invoiceId;
    private String paymentDate;
    private String reference;
    private String billDetail;
    private String receiptNo;
    /**
     * Kept as an int exactly as passed in, and this class attaches no meaning to it beyond storing
     * it.
     */
    private int isGenerate;
    private int returnId;
    private double amount;
    private String paymentType;
    private String invoiceDate;
    private String invoiceType;
    private double invoiceTotal;
    private String invoiceNumber;
    private String invoiceStatus;

    /**
     * Sets only the payment fields, so invoiceTotal starts at 0 here.
     */
    public Transaction(long invoiceId, String paymentDate, double amount, String paymentType, String reference, String receiptNo, int isGenerate, int returnId) {
        this.invoiceId = invoiceId;
        this.paymentDate = paymentDate;
        this.amount = amount;
        this.paymentType = paymentType;
        this.reference = reference;
        this.receiptNo = receiptNo;
        this.isGenerate = isGenerate;
        this.returnId = returnId;
    }

    public double getAmount() {
        return amount;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public String getBillDetail() {
        return billDetail;
    }

    public long getInvoiceId() {
        return invoiceId;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public int getIsGenerate() {
        return isGenerate;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public String getReference() {
        return reference;
    }

    public int getReturnId() {
        return returnId;
    }

    public String getPaymentType() {
        return paymentType;
    }

    /**
     * The invoice total passed here goes to invoiceTotal; getAmount still returns the constructor
     * amount.
     */
    public void updateDetails(String billDetail, String invoiceType, String invoiceNumber, String invoiceDate, String invoiceStatus, double invoiceTotal) {
        // Each call replaces all six invoice fields, so a later call with null clears what an
        // earlier call set. Nothing here ties these values to invoiceId.
        this.billDetail = billDetail;
        this.invoiceType = invoiceType;
        this.invoiceNumber = invoiceNumber;
        this.invoiceDate = invoiceDate;
        this.invoiceStatus = invoiceStatus;
        this.invoiceTotal = invoiceTotal;
    }
}
