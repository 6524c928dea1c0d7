package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaxItemTest {

    @Test
    public void taxIsRatePercentOfBase() {
        assertEquals(10.0, new TaxItem(5, "-", "Overall Tax", 200).computeTax(), 1e-9);
        assertEquals(0.0, new TaxItem(0.0, "-", "Overall Tax", 150).computeTax(), 1e-9);
    }
}
