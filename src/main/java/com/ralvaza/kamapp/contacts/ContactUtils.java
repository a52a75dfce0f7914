/*
 * Phone-number helpers built on Google's libphonenumber: normalizing a number to E.164 and turning
 * a country calling code into a region code.
 */
package com.ralvaza.kamapp.contacts;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class ContactUtils {
    /**
     * A number without a + prefix is read as local to countryCode. The result is E.164, or "-1"
     * when parsing fails or the number is invalid.
     */
    public static String parseNumber(String phoneNumber, String countryCode, PhoneNumberUtil phoneNumberUtil) {
        try {
            Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(phoneNumber, countryCode);
            if (phoneNumberUtil.isValidNumber(phone)) {
                return phoneNumberUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
            } else {
                return "-1";
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
            return "-1";
        }
    }

    public static String getShortCountryNameFromCode(String fullPhoneNumber, String shortVersionOfCountry) {
        String result = "";
        if (!TextUtils.isEmpty(shortVersionOfCountry)) {
            result = shortVersionOfCountry;
        } else {
            try {
                if (!TextUtils.isEmpty(fullPhoneNumber)) {
                    if (fullPhoneNumber.startsWith("+")) {
                        // The whole string must be a calling code, such as "+34" or "34", both of
                        // which give "ES". An unknown code gives "ZZ", and text that is not an int
                        // leaves the result as "".
                        result = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(fullPhoneNumber.substring(1)));
                    } else {
                        result = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(fullPhoneNumber));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
