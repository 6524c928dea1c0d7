/*
 * Normalises phone numbers between forms. It can reduce a number to its last ten digits, turn it
 * into a "+CC-national" string with libphonenumber, read a "+91-…" string back to ten digits, and
 * check whether text contains the "+CC-digits" pattern. toE164 produces the form that
 * parseIndianNumber and isInternationalFormat read.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public abstract class PhoneUtils {
    /**
     * Drops every non-digit first, so "+91 98765 43210" becomes "919876543210" and then
     * "9876543210"; null input or fewer than ten digits gives null.
     */
    public static String toLastTenDigits(String number) {
        String phoneNumber = null;

        if (number != null) {
            String digits = number.replaceAll("[^0-9]+", "");

            if (digits.length() < 10) {
                if (AppUtils.debugMode)
                    Log.d("TelephoneParser", "Number is too short: " + number + "=>" + digits);

                return null;
            }
            else {
                // Strip the country code and accept the last 10 digits
                phoneNumber = digits.substring(digits.length() - 10, digits.length());
            }
        }
        return phoneNumber;
    }

    public static String toE164(String number, Context context) {
        String str = null;

        if (number != null) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();

            // The region used for parsing comes from the app's stored country code, or from the
            // device locale if none is stored.
            String countryCode = AppUtils.getCountryCode(context, null);

            if (countryCode == null)
                countryCode = context.getResources().getConfiguration().locale.getCountry();

            try {
                PhoneNumber telephone = util.parse(number, countryCode);

                int codeValue = telephone.getCountryCode();
                long phoneValue = telephone.getNationalNumber();

                // Produces text such as "+91-9876543210", and null when parsing fails or either
                // part is zero.
                if (codeValue != 0 && phoneValue != 0)
                    str = "+" + codeValue + "-" + phoneValue;
            }
            catch (NumberParseException exception) {
                if (AppUtils.debugMode)
                    exception.printStackTrace();
            }
        }

        return str;
    }

    /**
     * Only a "+91" prefix gives a result, so "+91-9876543210" returns "9876543210". Another
     * prefix, no dash or an empty side gives null.
     */
    public static String parseIndianNumber(String input) {
        String[] parts = input.split("-");
        String number = "";
        String value = "";

        if (parts.length > 1) {
            number = parts[0];
            value = parts[1];
        }

        String str = null;
        if (!number.isEmpty() && !value.isEmpty()) {
            if (number.equals("+91"))
                str = toLastTenDigits(value);
        }
        return str;
    }

    public static boolean isInternationalFormat(String input) {
        try {
            // find() matches anywhere in the text, and the trailing digits may be absent, so both
            // "tel +1-555" and "+1-" count as matches; null input is caught, logged and reported
            // as false.
            Pattern pattern = Pattern.compile("[+]{1}[0-9]{1,4}[-]{1}[0-9]*");
            Matcher matcher = pattern.matcher(input);

            if (matcher.find())
                return true;

        } catch (Exception exception) {
            Log.e("TelephoneParser", "number format is not correct: " + input);
        }

        return false;
    }
}
