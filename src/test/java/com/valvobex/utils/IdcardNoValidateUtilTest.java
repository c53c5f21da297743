/*
 * Checks that is18ByteIdCardComplex accepts a known region with a real past birth date, and
 * refuses an unknown region, 30 February and tomorrow. id() gives each number a correct check
 * digit, so only the part under test can fail.
 */
package com.valvobex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The 18-character ID check's region and birth-date rules (the check digit is refused in BindRealNameTest). */
public class IdcardNoValidateUtilTest {

    @Test
    public void regionAndBirthDateMustBeReal() {
        assertTrue(IdcardNoValidateUtil.is18ByteIdCardComplex(id("110101", "19900101")));
        assertFalse(IdcardNoValidateUtil.is18ByteIdCardComplex(id("000101", "19900101")));
        assertFalse(IdcardNoValidateUtil.is18ByteIdCardComplex(id("110101", "19900230")));
        // BASIC_ISO_DATE formats as yyyyMMdd, the eight digits that id() places after the six
        // region digits.
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertFalse(IdcardNoValidateUtil.is18ByteIdCardComplex(id("110101", tomorrow)));
    }

    /** An ID number with a correct check digit. */
    private static String id(String region, String birth) {
        String s = region + birth + "001";
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (s.charAt(i) - '0') * w[i];
        }
        // The weighted sum modulo 11 indexes the check character; for example, remainder 2 gives
        // 'X'.
        return s + "10X98765432".charAt(sum % 11);
    }
}
