/*
 * Checks the Validators string rules by example: 11-digit phone numbers starting with 1, 4-digit
 * PIN codes, e-mail addresses, and masking of a phone's middle four digits.
 */
package com.lorsalix.uslink.ui2;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    @Test
    public void checksPhonesAndPinCodes() {
        assertTrue(Validators.isPhoneNumber("13812345678"));
        // These fail in turn on a leading 2, on having ten digits, and on a letter.
        for (String bad : new String[] {"23812345678", "1381234567", "1381234567a"}) {
            assertFalse(bad, Validators.isPhoneNumber(bad));
        }
        assertTrue(Validators.isPinCode("0123"));
        for (String bad : new String[] {"123", "12345", "12a4"}) {
            assertFalse(bad, Validators.isPinCode(bad));
        }
    }

    @Test
    public void checksEmailAddresses() {
        for (String ok : new String[] {"user_1@gmail.com", "a-b@sina.cn", "x@mail.info", "me@mail.example.org"}) {
            assertTrue(ok, Validators.isEmail(ok));
        }
        // Rejected for a domain without a dot, an empty local part, a space, a trailing dot, and
        // no @.
        for (String bad : new String[] {"a@bcd", "a@b", "@b.com", "a b@c.com", "a@b.com.", "a.b.com"}) {
            assertFalse(bad, Validators.isEmail(bad));
        }
    }

    @Test
    public void masksElevenDigitPhonesOnly() {
        assertEquals("138****5678", Validators.maskPhone("13812345678"));
        // Only 11-character input is masked; other lengths come back unchanged, and null stays
        // null.
        assertEquals("12345", Validators.maskPhone("12345"));
        assertNull(Validators.maskPhone(null));
    }
}
