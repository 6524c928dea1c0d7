/*
 * Unit checks of the bill arithmetic in LineItem, InvoiceDocument, PaymentLedger, GstCalculator
 * and LineItem2, with the expected numbers worked out by hand. The helpers build tax arrays from
 * name/type/percent triples and build line items with a fixed id and token. As the first two tests
 * show, tax type 0 is added on top of the price and type 1 is already inside it.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.util.GstCalculator;

/** The rules bills rest on: tax per line and per bill, discounts, GST split, round off, payments, returns. */
@RunWith(RobolectricTestRunner.class)
public class BillRulesTest {

    private static JSONArray taxes(String... nameTypePercent) throws Exception {
        JSONArray taxes = new JSONArray();
        // Reads the strings three at a time; a count not divisible by three throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameTypePercent.length; i += 3) {
            taxes.put(new JSONObject().put("real_name", nameTypePercent[i])
                    .put("type", Integer.parseInt(nameTypePercent[i + 1])).put("percent", Double.parseDouble(nameTypePercent[i + 2])));
        }
        return taxes;
    }

    private static LineItem line(String name, double qty, double price, String taxJson) {
        return new LineItem("1", name, qty, price, null, null, taxJson, "t", null, null, false, false, null, 0, null, null);
    }

    private static String names(JSONArray taxes) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < taxes.length(); i++) {
            // The percent is read with getDouble, so 9 prints as "9.0".
            names.append(taxes.getJSONObject(i).getString("real_name")).append(' ').append(taxes.getJSONObject(i).getDouble("percent")).append(';');
        }
        return names.toString();
    }

    @Test
    public void lineTaxIsOnTheDiscountedRate() throws Exception {
        LineItem line = line("Rice", 3, 200, taxes("IGST", "0", "18").toString());
        // Type 1 is a percentage: 10% of the unit price 200 is 20, so the tax is 18% of 180, which
        // is 32.40 per unit whatever the quantity of 3.
        line.applyDiscount(1, 10);
        assertEquals(20.0, line.getDiscountAmount(), 1e-9);
        assertEquals("32.40", line.getTax().getJSONObject(0).getString("value"));
        assertEquals(212.4, line.getDiscountedRateWithTax(), 1e-9);
        assertEquals(236.0, line.getRateWithTax(), 1e-9);
        // a flat discount keeps its amount and gets its rate; a new rate recomputes the tax
        line.applyDiscount(2, 30);
        // Type 2 is a flat amount: 30 off 200 is a rate of 15%.
        assertEquals(15.0, line.getDiscountRate(), 1e-9);
        line.setRate(300);
        // After the new rate the flat 30 stays, so the tax is 18% of 270, which is 48.60.
        assertEquals("48.60", line.getTax().getJSONObject(0).getString("value"));
    }

    @Test
    public void includedTaxIsTakenOutNotAdded() throws Exception {
        LineItem line = line("Tea", 1, 118, null);
        line.setTax(taxes("CGST", "1", "9", "SGST", "1", "9"));
        // Included tax is taken out of the price: 118 / 1.18 = 100, and 9% of 100 is 9.00 for each
        // of the two taxes.
        assertEquals("9.00", line.getTax().getJSONObject(0).getString("value"));
        assertEquals(100.0, line.getTaxAdjustedAmount(), 1e-9);
        assertEquals(118.0, line.getDiscountedRateWithTax(), 1e-9);
        // With true, the included 9 + 9 is counted; false gives 0 for this all-included line.
        assertEquals(18.0, line.getTotalTaxValue(true), 1e-9);
        assertEquals(0.0, line.getTotalTaxValue(false), 1e-9);
    }

    @Test
    public void gstSplitsWithinAStateAndMergesAcrossStates() throws Exception {
        JSONArray intraState = taxes("IGST", "0", "18");
        GstCalculator.splitGst(intraState, false);
        assertEquals("SGST 9.0;CGST 9.0;", names(intraState));
        // Splitting an array that is already split leaves it unchanged.
        GstCalculator.splitGst(intraState, false);
        assertEquals("SGST 9.0;CGST 9.0;", names(intraState));
        GstCalculator.splitGst(intraState, true);
        assertEquals("IGST 18.0;", names(intraState));
        JSONArray mixed = taxes("SGST", "0", "9", "CGST", "1", "9");
        // An SGST and a CGST of different types are not merged into IGST.
        GstCalculator.splitGst(mixed, true);
        assertEquals("SGST 9.0;CGST 9.0;", names(mixed));
    }

    @Test
    public void billTotalTakesDiscountBeforeTaxThenChargesAndRoundOff() throws Exception {
        JSONObject bill = new JSONObject()
                .put("items", new JSONArray().put(line("Rice", 2, 100, taxes("IGST", "0", "18").toString()).toJson()))
                .put("discount", new JSONArray().put(new JSONObject().put("type", 1).put("rate", 10).put("value", 0)))
                .put("tax", taxes("CESS", "0", "5"))
                .put("additional_charges", new JSONObject().put("total", 50))
                .put("roundup", new JSONArray().put(new JSONObject().put("rounded_value", "-0.02")));
        InvoiceDocument document = new InvoiceDocument(bill.toString());
        // 2 x 118 = 236, less 10% = 212.40, 5% tax on that = 10.62, + 50, - 0.02
        assertEquals(273.0, document.calculateTotal(), 1e-9);
        // The stored value of 0 is replaced by the computed 10% of 236.
        assertEquals(23.6, document.getDiscount().getJSONObject(0).getDouble("value"), 1e-9);
        assertEquals("10.62", document.getTax().getJSONObject(0).getString("value"));

        bill.put("discount", new JSONArray().put(new JSONObject().put("type", 2).put("value", 36)));
        document = new InvoiceDocument(bill.toString());
        // A flat 36 off 236 leaves 200; 5% tax on that is 10; adding 50 and taking off 0.02 gives
        // 259.98.
        assertEquals(236 - 36 + 10 + 50 - 0.02, document.calculateTotal(), 1e-9);
        // The flat discount's rate is derived back from 236, which is about 15.25%.
        assertEquals(100.0 * 36 / 236, document.getDiscount().getJSONObject(0).getDouble("rate"), 1e-9);
    }

    @Test
    public void ledgerBalanceFollowsPaymentsEditsAndRefunds() throws Exception {
        PaymentLedger ledger = new PaymentLedger();
        // Index -1 appends a new payment.
        ledger.addPayment("Cash", "2024-01-02 10:00:00", 30, "", false, -1, "0001");
        ledger.addPayment("upi", "2024-01-03 10:00:00", 20, "", false, -1, "0002");
        assertEquals(50.0, ledger.getTotal(), 1e-9);
        // The payment type is stored upper-cased.
        assertEquals("UPI", ledger.getPaymentItems().getJSONObject(1).getString("type"));
        // Index 0 replaces the first payment rather than adding one: 30 becomes 45, so the total
        // is 45 + 20 = 65.
        ledger.addPayment("Cash", "2024-01-02 10:00:00", 45, "", false, 0, "0001");
        assertEquals(65.0, ledger.getTotal(), 1e-9);
        // The negative return amount lowers the total: 65 - 15 = 50.
        ledger.addReturnPayment("Cash", "2024-01-04 10:00:00", -15, "GR", false, -1, "0003", 1);
        assertEquals(50.0, ledger.getTotal(), 1e-9);
        assertEquals(-15.0, ledger.getLastAmount(), 1e-9);
        ledger.removeItem(0);
        // Removing the 45 payment leaves 20 - 15 = 5.
        assertEquals(5.0, ledger.getTotal(), 1e-9);
        // a stored ledger is read back with its total and its last payment
        PaymentLedger stored = new PaymentLedger(new JSONObject(ledger.toJson()));
        assertEquals(5.0, stored.getTotal(), 1e-9);
        assertEquals(-15.0, stored.getLastAmount(), 1e-9);
    }

    @Test
    public void returnsAreKeptPerReturnId() throws Exception {
        LineItem line = line("Rice", 5, 10, null);
        line.updateReturnQty(1, 2);
        line.updateReturnQty(2, 1.5);
        // updateReturnQty sets the quantity for a return id rather than adding to it, so id 1 ends
        // at 3, and the total is 3 + 1.5 = 4.5.
        line.updateReturnQty(1, 3);
        assertEquals(3.0, line.getReturnQty(1), 1e-9);
        assertEquals(4.5, line.getReturnQtyTotal(), 1e-9);
        // Setting zero clears id 2's quantity from the total.
        line.updateReturnQty(2, 0);
        assertEquals(3.0, line.getReturnQtyTotal(), 1e-9);
        InvoiceDocument document = new InvoiceDocument(new JSONObject().put("items", new JSONArray().put(line.toJson())).toString());
        // The next id comes from the document's return records, not from the lines: id 1 is
        // already used on the line, yet 1 is still next.
        assertEquals(1, document.getNextReturnId());
        document.addReturnInfo(1);
        // Adding the same id twice counts it only once, so the next id is 2.
        document.addReturnInfo(1);
        assertEquals(2, document.getNextReturnId());
    }

    /** A GST-exempt (0 %) line keeps the receipt's tax summary a number. */
    @Test
    public void zeroPercentTaxKeepsTheTaxSummaryANumber() throws Exception {
        JSONObject bill = new JSONObject().put("items", new JSONArray()
                .put(line("Rice", 1, 100, taxes("GST", "0", "0").toString()).toJson()));
        HashMap<String, HashMap<Double, AmountAccumulator>> summary = new InvoiceDocument(bill.toString()).getTaxSummaries();
        assertFalse(Double.isNaN(summary.get("N/A").get(0.0).getTotal()));
    }

    /** On the purchase side getPurchaseAfterDiscount takes off the purchase discount, not the sale one. */
    @Test
    public void purchaseAfterDiscountUsesThePurchaseDiscount() {
        LineItem2 item = new LineItem2("1", "Tea", 200d, null, null, null, "t", null, null, false, 100, null, null, false, null, 0, 0, 0);
        item.applyRateDiscount(1, 20);
        item.applyPurchaseDiscount(2, 10);
        // The purchase price of 100 less the flat 10 gives 90; applying the sale's 20% discount
        // instead would have given 80.
        assertEquals(90.0, item.getPurchaseAfterDiscount(), 1e-9);
    }
}
