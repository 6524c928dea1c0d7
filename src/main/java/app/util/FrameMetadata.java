/*
 * Turns an amount string into English words. It parses the text and rounds it to whole cents, then
 * spells the whole part three digits at a time with thousand, million and larger group names. The
 * cents are added as a fraction before a closing "Only".
 */
package app.util;

/** Spells an amount in English words for the "amount in words" line of a receipt. */
public class FrameMetadata {
    private static final String[] ONES = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight",
            "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen",
            "Eighteen", "Nineteen"};
    private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy",
            "Eighty", "Ninety"};
    private static final String[] GROUPS = {"", " Thousand", " Million", " Billion", " Trillion", " Quadrillion"};

    /** "1234.50" gives "One Thousand Two Hundred Thirty Four and 50/100 Only"; text that is no number comes back as it is. */
    public static String amountToWords(String amount) {
        long cents;
        try {
            // A parse failure, a null amount or a value too large for a long after scaling all
            // throw, and the input comes back unchanged. The sign is dropped and rounding is half
            // up, so "2000015.005" becomes 200001501 cents.
            cents = new java.math.BigDecimal(amount.trim()).abs().movePointRight(2)
                    .setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
        } catch (RuntimeException e) {
            return amount;
        }
        long whole = cents / 100;
        StringBuilder words = new StringBuilder();
        // Each pass takes the lowest three digits as group g. For 2000015 the first pass gives
        // "Fifteen", the thousands group is 0 and skipped, and the third pass inserts "Two Million
        // " in front. The range of a long keeps g at 5 or below, within GROUPS.
        for (int g = 0; whole > 0; g++, whole /= 1000) {
            int part = (int) (whole % 1000);
            if (part > 0) words.insert(0, hundreds(part) + GROUPS[g] + (words.length() > 0 ? " " : ""));
        }
        if (words.length() == 0) words.append("Zero");
        // The 1 cent left over from the example above becomes " and 01/100".
        if (cents % 100 > 0) words.append(String.format(java.util.Locale.US, " and %02d/100", cents % 100));
        return words.append(" Only").toString();
    }

    /**
     * n runs from 1 to 999: 305 gives "Three Hundred Five", 40 gives "Forty", and 100 gives "One
     * Hundred" with nothing after.
     */
    private static String hundreds(int n) {
        String s = n >= 100 ? ONES[n / 100] + " Hundred" : "";
        n %= 100;
        String rest = n < 20 ? ONES[n] : TENS[n / 10] + (n % 10 > 0 ? " " + ONES[n % 10] : "");
        return rest.isEmpty() ? s : (s.isEmpty() ? rest : s + " " + rest);
    }
}
