/*
 * Checks an 18-character ID number in stages: the format, then the two-digit region prefix against
 * a fixed list, then a strictly parsed birth date, then the weighted check digit. It returns false
 * at the first stage that fails.
 */
package com.valvobex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Validates 18-character Chinese resident ID numbers: province, birth date and check digit.
 */
public class IdcardNoValidateUtil {

    private static final List<String> PROVINCES = Arrays.asList("11", "12", "13", "14", "15", "21", "22", "23",
            "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54",
            "61", "62", "63", "64", "65", "71", "81", "82", "91");
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    public static boolean is18ByteIdCardComplex(String idNo) {
        // Null input fails here, and so does anything other than 17 digits followed by a digit or
        // X/x. This means the substring and charAt calls below always have 18 characters to work
        // on.
        if (idNo == null || !idNo.matches("^\\d{17}[\\dXx]$")) return false;
        if (!PROVINCES.contains(idNo.substring(0, 2))) return false;
        // The birth date must be a real date, from 1900 on and not in the future.
        String birth = idNo.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing rejects dates such as 20230230 instead of rolling them over into
        // March.
        format.setLenient(false);
        try {
            Date date = format.parse(birth);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            if (calendar.get(Calendar.YEAR) < 1900 || date.after(new Date())) return false;
        } catch (ParseException e) {
            return false;
        }
        // ISO 7064 MOD 11-2 check digit.
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // The regex already limits the first 17 characters to 0-9, so each term is one digit
            // times its weight.
            sum += (idNo.charAt(i) - '0') * WEIGHTS[i];
        }
        // If the sum is 24, then 24 % 11 = 2 and CHECK_CHARS.charAt(2) is 'X'. A lowercase x at
        // the end is upper-cased so that it matches too.
        return CHECK_CHARS.charAt(sum % 11) == Character.toUpperCase(idNo.charAt(17));
    }
}
