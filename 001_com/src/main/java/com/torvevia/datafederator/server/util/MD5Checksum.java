/*
 * Computes an MD5 hash of bytes supplied through the update methods and returns it as lowercase
 * hex. getValue calls digest(), which also resets the digest, so a second call without new updates
 * hashes empty input.
 */
package com.torvevia.datafederator.server.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes an MD5 checksum as a hexadecimal string.
 */
public class MD5Checksum {

        private MessageDigest digest;

        public MD5Checksum() throws NoSuchAlgorithmException {
                digest = MessageDigest.getInstance("MD5");
        }

        public String getValue() {

                byte[] tb = digest.digest();

                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < tb.length; i++) {

                        // The & 0xff mask maps a signed byte into 0..255. For example, byte -1
                        // gives "ff" and byte 10 gives "a", which is padded to "0a".
                        String hexa = Integer.toHexString(tb[i] & 0xff);
                        if (hexa.length() == 1)
                                hexa = "0" + hexa;
                        sb.append(hexa);
                }

                return sb.toString();
        }

        public void reset() {
                digest.reset();
        }

        public void update(int b) {
                // Only the low 8 bits of b are hashed.
                digest.update((byte) b);
        }

        public void update(byte[] b, int off, int len) {
                digest.update(b, off, len);
        }

}
