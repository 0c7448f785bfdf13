/* Stand-in for the passport library com.sap.jdsr (not served by any registry): bytes to and from hex text. */
package com.sap.jdsr.util;

public final class ConvertHelper {
    private ConvertHelper() {
    }

    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }

    /** @throws NumberFormatException when the text is not pairs of hex digits */
    public static byte[] hexToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            throw new NumberFormatException("odd length hex text: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
