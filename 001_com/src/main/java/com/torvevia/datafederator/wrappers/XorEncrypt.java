/*
 * Obscures a password by XOR-ing each character with the repeating key string; applying the same
 * operation again restores the text, so decrypt simply calls encrypt.
 */
package com.torvevia.datafederator.wrappers;

public class XorEncrypt
{
    private static final String KEY = "LeSelect";

    public static synchronized String encrypt(String passwd)
    {
        StringBuffer sb = new StringBuffer();
        int j = 0;
        for (int i = 0; i < passwd.length(); i++)
        {
            j = i % KEY.length();
            sb.append((char) (passwd.charAt(i) ^ KEY.charAt(j)));
        }
        return sb.toString();
    }

    public static synchronized String decrypt(String passwd)
    {
        return encrypt(passwd);
    }
}
