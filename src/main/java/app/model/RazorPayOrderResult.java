/*
 * Holds one order reply as fixed values: the constructor sets every stored field once and the
 * getters only read them, so an instance never changes after it is built.
 */
package app.model;

/** The server's answer to an order request, which the checkout screen opens with. */
public class RazorPayOrderResult {
    /**
     * The amount is kept as a double exactly as passed in; its unit comes from the caller, and the
     * currency is held beside it as text.
     */
    private double amount;
    private String keyId, currency, email, name, orderId, phone, productId;

    public RazorPayOrderResult(double amount, String keyId, String currency, String email, String name,
                               String orderId, String phone, String productId, String uniqueCode) {
        this.amount = amount;
        this.keyId = keyId;
        this.currency = currency;
        this.email = email;
        this.name = name;
        this.orderId = orderId;
        this.phone = phone;
        this.productId = productId;
    }

    public double getAmount() { return amount; }

    public String getKeyId() { return keyId; }

    public String getCurrency() { return currency; }

    public String getEmail() { return email; }

    public String getName() { return name; }

    public String getOrderId() { return orderId; }

    public String getPhone() { return phone; }

    public String getProductId() { return productId; }
}
