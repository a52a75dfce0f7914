/*
 * Checks two static helpers with fixed inputs. parseNumber formats a phone-book number in E.164
 * using a default region and returns the string "-1" when it cannot. getShortCountryNameFromCode
 * maps a calling code to a region code, and a non-empty second argument wins over the code.
 */
package com.ralvaza.kamapp.contacts;

import static org.junit.Assert.assertEquals;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactUtilsTest {

    @Test
    public void phoneBookNumbersBecomeE164OrMinusOne() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        assertEquals("+34612345678", ContactUtils.parseNumber("612 34 56 78", "ES", util));
        // The explicit +34 prefix takes precedence over the default region GB.
        assertEquals("+34612345678", ContactUtils.parseNumber("+34 612-345-678", "GB", util));
        assertEquals("-1", ContactUtils.parseNumber("12", "ES", util));
        assertEquals("-1", ContactUtils.parseNumber("not a number", "ES", util));
    }

    @Test
    public void countryFromCallingCode() {
        assertEquals("ES", ContactUtils.getShortCountryNameFromCode("+34", ""));
        // The leading plus is optional, and null is handled like an empty string.
        assertEquals("GB", ContactUtils.getShortCountryNameFromCode("44", null));
        assertEquals("FR", ContactUtils.getShortCountryNameFromCode("+34", "FR"));
        // A calling code followed by extra digits maps to no region, giving an empty string.
        assertEquals("", ContactUtils.getShortCountryNameFromCode("+34 612", ""));
    }
}
