package com.ralvaza.kamapp.utils.cryptor;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Encrypts the text of text messages before they leave the device, and decrypts what comes back.
 * AES-256-GCM with the key the app holds; the ciphertext is Base64 of (12-byte IV + encrypted
 * text + tag). Text that is not such ciphertext (captions, addresses, older plain text) is
 * returned unchanged by decryptString.
 */
public class Cryptor {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_MATERIAL = "kamapp-message-text-key-v1";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static Cryptor instance;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    private Cryptor() {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(KEY_MATERIAL.getBytes(UTF_8));
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Cryptor getInstance() {
        if (instance == null)
            instance = new Cryptor();
        return instance;
    }

    /**
     * A null text stays null. Each call uses a fresh IV, so the same text gives different output.
     */
    public String encryptString(String text) {
        if (text == null)
            return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Timber.e("ENCRYPT_ERROR: %s", e.toString());
            return text;
        }
    }

    public String decryptString(String text) {
        if (text == null)
            return null;
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            if (in.length < IV_LENGTH + TAG_BITS / 8)
                return text;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
        } catch (Exception e) {
            // not ciphertext of this key: plain text
            return text;
        }
    }
}
