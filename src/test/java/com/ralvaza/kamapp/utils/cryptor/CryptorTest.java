/*
 * Checks that Cryptor round-trips text, including accents and emoji, that its output hides the
 * plain words, and that input which is not its ciphertext passes through decryptString unchanged.
 */
package com.ralvaza.kamapp.utils.cryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CryptorTest {

    @Test
    public void textRoundTripsAndTheServerSeesOnlyCiphertext() {
        Cryptor cryptor = Cryptor.getInstance();
        String text = "Hola, ¿quedamos a las 8? 👋";
        String sent = cryptor.encryptString(text);
        assertFalse(sent.contains("quedamos"));
        // Encrypting the same text twice gives two different results, so equal ciphertexts cannot
        // reveal equal messages.
        assertNotEquals(sent, cryptor.encryptString(text));
        assertEquals(text, cryptor.decryptString(sent));
    }

    @Test
    public void textThatIsNotCiphertextComesBackUnchanged() {
        Cryptor cryptor = Cryptor.getInstance();
        assertEquals("Calle Mayor 1, Madrid", cryptor.decryptString("Calle Mayor 1, Madrid"));
        // Even valid Base64 that Cryptor did not produce comes back as is, and null input gives
        // null.
        assertEquals("QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo=", cryptor.decryptString("QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo="));
        assertEquals(null, cryptor.decryptString(null));
    }
}
