/*
 * Turns a password into a printable hex string and back again. encrypt maps each char to an int,
 * scramble adds a running offset, and toHexString writes each value as a hex length digit followed
 * by its hex digits, behind a one-character prefix. decrypt runs toIntArray, which skips that
 * prefix, and then unscramble, which undoes the offsets in the same order. Both directions must
 * keep the same offset rule and the same length-prefix layout.
 */
package com.torvevia.datafederator.wrappers;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the methods to convert a clear text password into an encrypted
 * string that is printable, and back.
 */
public class PrintableEncrypt {

    /**
     * Encrypt a password (clear text) to a printable
     * encrypted password
     * @param passwd the password in clear text
     * @return a printable encrypted password
     */
    public static synchronized String encrypt(String passwd) {
        int raw[] = new int[passwd.length()];
        for (int i = 0; i < passwd.length(); i++) {
            raw[i] = (int) passwd.charAt(i);
        }
        // For "AB", the values [65,66] become [67,133]: the offset starts at the length 2 and then
        // grows by each original value (2+65=67, and 66+67=133).
        scramble(raw);
        return toHexString(raw);
    }

    /**
     * Decrypt a printable encrypted password
     * @param encryptedPassword the printable encrypted password
     * @return the clear password
     */
    public static synchronized String decrypt(String encryptedPassword) 
      throws IllegalArgumentException {
        StringBuffer sb = new StringBuffer();
        int[] raw = toIntArray(encryptedPassword);
        unscramble(raw);
        for (int i = 0; i < raw.length; i++) {
            sb.append((char) raw[i]);
        }
        return sb.toString();
    }
    
    /**
     * A simple encrypt / decrypt tool in command line.
     */ 
    public static void main(String[] args)
    {
        String action = args[0];
        String password = args[1];
        // Any action other than ENCRYPT or DECRYPT prints nothing.
        if ( action.equalsIgnoreCase("ENCRYPT"))
        {
            System.out.println("Encrypted password: "+encrypt(password));
        }
        else if ( action.equalsIgnoreCase("DECRYPT"))
        {
            System.out.println("Decrypted password: "+decrypt(password));
        }
    }

    private static String toHexString(int[] raw) {
        StringBuffer body = new StringBuffer();
        for (int index=0; index < raw.length; index++) {
            String hex = toHex(raw[index]);
            // The length is appended in decimal, but a non-negative int has at most 8 hex digits,
            // so it stays one character that fromHex(char) can read back.
            body.append(hex.length());
            body.append(hex);
        }
        String result = body.toString();
        // For [67,133] the body is "243285"; its middle char '2' (code 50) mod 16 gives the prefix
        // "2", so the result is "2243285".
        return generateGarbageString(result)+result;
    }

    private static int[] toIntArray(String hexaString) 
      throws IllegalArgumentException {
        List elements = new ArrayList();

        // skip garbage string		
        int pos = 1;
        if (pos >= hexaString.length())
            throw new IllegalArgumentException("Invalid encrypted password");
 		
        while (pos < hexaString.length()) {
            // A single hex digit gives the length of the next value, so each value has 0 to 15
            // digits.
            int length = fromHex(hexaString.charAt(pos));
            pos++;
            if (pos+length > hexaString.length())
                throw new IllegalArgumentException("Invalid encrypted password");
			
            String value = hexaString.substring(pos,pos+length);
			
            Integer decodedValue = fromHex(value);
            elements.add(decodedValue);

            pos+= length;
        }
		
        int[] raw = new int[elements.size()];
        for (int index=0; index < raw.length; index++) {
            raw[index] = ((Integer)elements.get(index)).intValue();
        }
		
        return raw;
    }

    private static void scramble(int[] raw) {
        int offset = raw.length;
        for (int index=0; index < raw.length; index++) {
            int newValue = raw[index] + offset;
            offset+=raw[index];
            raw[index] = newValue;
        }
    }
    private static void unscramble(int[] raw) {
        // This mirrors scramble: the offset starts at the array length and grows by each recovered
        // original value, so [67,133] becomes [65,66].
        int offset = raw.length;
        for (int index=0; index < raw.length; index++) {
            int newValue = raw[index] - offset;
            raw[index] = newValue;
            offset+=raw[index];
        }
    }
    private static String toHex(int value) {
        return Integer.toHexString(value);
    }
    private static Integer fromHex(String hex) throws IllegalArgumentException {
        try {
            return Integer.decode("0x"+hex);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid encrypted password");
        }
    }
    private static int fromHex(char hex) throws IllegalArgumentException {
        try {
            return Integer.decode("0x"+hex).intValue();
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid encrypted password");
        }
    }
    private static String generateGarbageString(String body) {
        int pos = body.length()/2;
        // The value is below 16, so this yields exactly one hex digit, and the digit carries no
        // data.
        return toHex(body.charAt(pos) % 16);
    }	
}
