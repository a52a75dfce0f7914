/*
 * Produces the SHA-1 digest of a string as lowercase hexadecimal text.
 */
package com.ralvaza.kamapp.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecretGeneratorUtils {

    /**
     * Writes two hex digits per byte, so the 20-byte SHA-1 digest becomes 40 characters; byte 0xAF
     * gives 'a' then 'f', the 0x0F mask keeping a negative byte's sign bits out.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            // high nibble first, then low nibble, as lowercase hex digits
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] textBytes = password.getBytes("iso-8859-1");
        // ISO-8859-1 encodes each char as one byte, so the char count equals the byte count.
        md.update(textBytes, 0, password.length());
        byte[] sha1Hash = md.digest();
        return convertToHex(sha1Hash);
    }

}
