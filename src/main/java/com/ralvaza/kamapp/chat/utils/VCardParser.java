/*
 * Reads contact details from vCard text with the ez-vcard library, looking only at the first card
 * parsed.
 */
package com.ralvaza.kamapp.chat.utils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.util.List;

public class VCardParser {
    public static String getNameFromVCard(String vCardText) {
        VCard vcard = Ezvcard.parse(vCardText).first();
        return vcard.getFormattedName().getValue();
    }

    public static String[] getNameAndFirstPhoneAndFirstEmail(String vCardText, String os) {
        VCard vcard = Ezvcard.parse(vCardText).first();
        if (vcard == null) {
            // Returned when the text yields no card, so in that case callers get empty strings
            // rather than nulls.
            return new String[]{"", "", ""};
        } else {
            // The result order is name, first phone, first email. A missing phone or email stays
            // null, and a card with no formatted name uses the os argument as its name.
            String[] result = new String[3];
            String name;
            if (vcard.getFormattedName() != null) {
                name = vcard.getFormattedName().getValue();
            } else {
                name = os;
            }
            List<Telephone> telephoneList = vcard.getTelephoneNumbers();
            String phone = null;
            if (telephoneList.size() > 0) {
                phone = telephoneList.get(0).getText();
            }

            List<Email> emails = vcard.getEmails();
            String email = null;
            if (emails.size() > 0) {
                email = emails.get(0).getValue();
            }
            result[0] = name;
            result[1] = phone;
            result[2] = email;
            return result;
        }
    }
}
