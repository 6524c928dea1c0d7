/*
 * Immutable value built once by the constructor; it keeps the unique code, promo code, currency
 * and product id and exposes them through getters.
 */
package app.model;

/** What RazorPayOrderTask sends to create a payment order. */
public class RazorPayOrderRequest {
    private long uniqueCode;
    private String promoCode, currency, productId;

    /**
     * Parameter order is unique code, company code, promo code, note, currency, product id. With
     * four Strings in a row, a misordered call still compiles.
     */
    public RazorPayOrderRequest(long uniqueCode, String companyCode, String promoCode, String note,
                                String currency, String productId) {
        this.uniqueCode = uniqueCode;
        this.promoCode = promoCode;
        this.currency = currency;
        this.productId = productId;
    }

    public long getUniqueCode() { return uniqueCode; }

    public String getPromoCode() { return promoCode; }

    public String getCurrency() { return currency; }

    public String getProductId() { return productId; }
}
