/*
 * Round-trips a password through the command-line tool's ENCRYPT and DECRYPT actions, and checks
 * that decrypt refuses short or non-encrypted text.
 */
package com.torvevia.datafederator.wrappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class PrintableEncryptTest {

    /** Runs the command-line tool and returns what it printed. */
    private static String main(String action, String value) {
        // System.out is swapped for a buffer and restored in finally, so a throwing main leaves no
        // later output captured.
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            PrintableEncrypt.main(new String[] { action, value });
        } finally {
            System.setOut(saved);
        }
        return buf.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    void encryptThenDecryptGivesThePasswordBack() {
        // Holds a non-ASCII letter, a space and symbols so the round trip covers more than plain
        // letters.
        String password = "s3cr\u00e9t P@ss";
        String out = main("ENCRYPT", password);
        // The encrypted text is whatever follows the fixed prefix in the first call's output.
        String encrypted = out.substring("Encrypted password: ".length());
        assertEquals("Decrypted password: " + password, main("DECRYPT", encrypted));
    }

    @Test
    void decryptRejectsTextThatIsNotAnEncryptedPassword() {
        // Read by the wrappers from their configuration: a clear or damaged value is an error, not a password.
        assertThrows(IllegalArgumentException.class, () -> PrintableEncrypt.decrypt("x"));
        assertThrows(IllegalArgumentException.class, () -> PrintableEncrypt.decrypt("0z"));
    }
}
