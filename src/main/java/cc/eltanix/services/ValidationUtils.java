/*
 * Stateless static checks and conversions for user input. They cover mobile-number and ID-number
 * format checks, a keyword filter, parsing that falls back to zero, and half-up rounding. The ID
 * check depends on the two lookup tables declared at the top staying in step with its loop.
 */
package cc.eltanix.services;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Basic class of validation service
 */
public class ValidationUtils {

    private static final int[] CHECK_CODES = {0x31, 0x30, 0x58, 0x39, 0x38, 0x37, 0x36, 0x35, 0x34, 0x33, 0x32};
    private static final int[] CHECK_WEIGHTS = {0x7, 0x9, 0xa, 0x5, 0x8, 0x4, 0x2, 0x1, 0x6, 0x3, 0x7, 0x9, 0xa, 0x5, 0x8, 0x4, 0x2};

    public static boolean isPhoneNumber(String number) {
        if (number == null) return false;
        // Accepts exactly 11 digits whose first two are 13, 15, 17 or 18. For example,
        // "13812345678" passes, while "16812345678" and "1381234567" fail.
        Pattern p = Pattern.compile("^(13|15|17|18)\\d{9}$");
        Matcher m = p.matcher(number);
        return m.matches();
    }

    public static boolean isFourChars(String str) {
        if (str == null) return false;

        return str != null && str.length() == 4;
    }

    /**
     * Needs exactly 18 characters, of which the first 17 must be the characters '0' to '9'. Their
     * digit values are multiplied by CHECK_WEIGHTS position by position and summed. The sum modulo
     * 11 selects an entry of CHECK_CODES, which must equal the code of the 18th character.
     */
    public static boolean isValidIdCard(String idno) {
        if (idno == null || idno.length() != 18) {
            return false;
        }

        // Upper-casing first means a lower-case letter in the last position is compared as its
        // upper-case form.
        char[] idNoArray = idno.toUpperCase().toCharArray();

        int sum = 0;
        int v;

        for (int i = 0; i < 17; i++) {
            v = 0;
            if (idNoArray[i] >= 0x30 && idNoArray[i] <= 0x39) {

                v = idNoArray[i] - 0x30;
            } else {
                return false;
            }
            sum += v * CHECK_WEIGHTS[i];
        }

        // The remainder is always 0 to 10, which matches the 11 entries of CHECK_CODES, so the
        // lookup cannot go out of range.
        int remainder = sum % 11;
        int checkCode = CHECK_CODES[remainder];

        return (idNoArray[17] == checkCode);
    }

    public static boolean matchesPattern(String pattern, String input) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(input);
        return m.matches();
    }

    /**
     * Case-insensitive and spanning newlines, this returns false if "select", "drop" or "delete"
     * is followed by whitespace anywhere in the input. So "SELECT x" gives false, but "selection"
     * gives true.
     */
    public static boolean isNotSqlInjection(String input) {
        String pattern = "(?is)^.*(select\\s|drop\\s|delete\\s).*$";
        return !matchesPattern(pattern, input);
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range input, so "12a" and "0" both give 0.
     * Callers cannot tell a failed parse from a real zero.
     */
    public static int parseIntOrZero(String num) {
        int ret = 0;
        if (num == null || num.equals("")) {
            return ret;
        }

        try {
            ret = Integer.valueOf(num);
        } catch (NumberFormatException ex) {

        }

        return ret;
    }

    public static long parseLongOrZero(String num) {
        long ret = 0;
        if (num == null || num.equals("")) {
            return ret;
        }

        try {
            ret = Long.valueOf(num);
        } catch (NumberFormatException ex) {

        }

        return ret;
    }

    /**
     * Goes through BigDecimal and HALF_UP, so roundDouble(1.25, 1) gives 1.3 and
     * roundDouble(-1.25, 1) gives -1.3.
     */
    public static double roundDouble(double num, int decimalPlaces) {
        BigDecimal b = new BigDecimal(num);
        b = b.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
        return b.doubleValue();
    }
}
