package com.torvevia.datafederator.common;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
* Class containing miscellaneous utility methods ; for instance, for handling arrays, URLs, SHA-1 digests or Java to SQL grammar escape mecanims.
*/
public class Util {

    /**
    * Outputs a array contents to a <code>StringBuffer</code>
    * @param buf String buffer
    * @param array array
     */
    public static void arrayToStringBuffer(StringBuffer buf, Object[] array) {
        // A null array throws NullPointerException, and so does a null element, since toString is
        // called on each; an empty array appends nothing.
        for(int i = 0; i < array.length; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(array[i].toString());
        }
    }

    /**
    * Return a array contents as a String
    * @param array
    * @return a array contents as a String
     */
    public static String arrayToString(Object[] array) {
        StringBuffer buf = new StringBuffer();
        arrayToStringBuffer(buf, array);
        return buf.toString();
    }

    /**
    * Return an URL list from a driver's location
    * @param location driver's location
    * @return an URL list from a driver's location
    */
    public static List getURLs(String location) throws IllegalArgumentException
    {
        // A null or empty location gives an immutable empty list, so callers must not add to the
        // result.
        if (location == null || location.length() == 0) {
            return Collections.EMPTY_LIST;
        }

        List URLs = new ArrayList();

        // Empty segments are skipped by StringTokenizer, so "a::b" yields two URLs, not three.
        StringTokenizer st = new StringTokenizer(location,
                                                 File.pathSeparator);
        while (st.hasMoreTokens())
        {
            String path = st.nextToken();
            try {
                URL url = new File(path).toURI().toURL();
                URLs.add(url);
            } catch (MalformedURLException mue) {
                // Any one bad segment aborts the whole list; no partial result is returned.
                throw new IllegalArgumentException("Invalid driver location: Incorrect path '" + path + "'");
            }
        }
        return URLs;
    }

    /**
    * Return a SHA-1 digest of the plain text passed as argument
    * @param plain plain text
    * @return a SHA-1 digest of the plain text passed as argument
    * @throws UnsupportedOperationException could not make a SHA-1 digest of the plain text passed as argument
    */
    public static String encrypt(String plain) throws UnsupportedOperationException
    {
        MessageDigest encryptor = null;
        try
        {
            encryptor = MessageDigest.getInstance("SHA-1");
            // The digest is taken over the UTF-8 bytes, so the same text always gives the same
            // digest whatever the platform charset; a null plain throws NullPointerException.
            encryptor.update(plain.getBytes("UTF-8"));
            byte raw [] = encryptor.digest();
            return toHexString(raw);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new UnsupportedOperationException(ex.getMessage());
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new UnsupportedOperationException(ex.getMessage());
        }
    }

    /**
    * Split a string on ';' and return an array of string.
    * Elements are not trimmed.
    * @param list string
    * @return an array of string
    */
    public static String[] getArray(String list) {
        if (list == null) {
            return new String[0];
        }
        String separator = ";";
        // Consecutive or trailing ';' produce no empty elements, so "a;;b;" gives {"a","b"}, and
        // "" gives an empty array.
        StringTokenizer st = new StringTokenizer(list, separator);
        int nElements = st.countTokens();
        String[] array = new String[nElements];
        int i=0;
        while(st.hasMoreTokens())
        {
            String element = st.nextToken();
            array[i++] = element;
        }
        return array;
    }

    /**
    * Escape special characters (separator and escapeString) into the sequence :  escapeString+length+HexaUnicode
    * <br/>e.g.(with ':' for separator and '@' for escapeString)
    * <br/>ABC:DEF would output ABC@23aDEF
    * @param str the string to escape containing special characters
    * @param separator the special character used as separator
    * @param escapeString the special character used for escaping the string
    * @return the escaped string
    */
    public static String doEscapeString(String str, String separator, char escapeString) {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            // Every character of separator counts as special, not the string as a whole.
            int index = separator.indexOf(c);
            if (index == -1)
            {
                buf.append(c);
            }
            else
            {
                // The length is written as decimal digits, but undoEscapeString reads a single
                // character for it, so only codes of 1 to 9 hex digits round-trip; any char gives
                // at most 4.
                String code = Integer.toHexString(c);
                int codeLength = code.length();
                buf.append(escapeString);
                buf.append(codeLength);
                buf.append(code);
            }
        }
        return buf.toString();
    }

    /**
    * Resolve the string path name: representation of path:column_name
    * @param str : The path:column_name name
    * @param separator : The path delimiter '.' for instance
    * @param escapeString: The escape character '@' for instance
    * @return the path name exploded. The maximun capacity of the array is 3. Most often, it will be (null, null, column_name)
    */
    public static String[] undoEscapeString(String str, char separator, char escapeString) {
        String[] status = new String[3];
        StringBuffer buf = new StringBuffer();
        int statusIndex = status.length - 1;
        for(int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c == escapeString)
            {
                // The character after the escape is the hex length, e.g. "@23a" reads length 2 and
                // code "3a", giving ':'; a trailing escape throws StringIndexOutOfBoundsException.
                int codeLength = (int)(str.charAt(i + 1)) - (int)('0');
                String code =  "0x" + str.substring(i + 2, i + 2 + codeLength);
                char map = (char)(Integer.decode(code).intValue());
                buf.append(map);
                // Skips the length digit and the hex digits; the loop increment then skips the
                // escape character itself.
                i += 1 + codeLength;
            }
            else if (c == separator)
            {
                // Segments fill the array from the right, and each new one shifts the previous
                // ones left.
                if (statusIndex < status.length -1) {
                    // Shift values to the left
                    status[statusIndex] = status[statusIndex +1];
                    status[statusIndex +1] = buf.toString();
                } else {
                    status[statusIndex] = buf.toString();
                }
                statusIndex--;
                // Clears the whole buffer, since capacity is never less than the length.
                buf.delete(0, buf.capacity());
            }
            else
            {
                buf.append(c);
            }
        }
        // Closes the gap left by the last decrement so the final segment lands in the last slot;
        // with no separator the result is (null, null, str).
        for (int i=statusIndex; i<status.length -1; i++) {
            status[i] = status[i +1];
        }
        status[status.length-1] = buf.toString();
        return status;
    }

    /**
    * Escape single-quoted string: convert ' to ''
    * @param str : String j
    * @return Word j escaped to be included in a SQL Select statement
    */
    public static String doEscapeSimpleQuoted(String str)
    {
        // replaceAll takes a regex, but a quote has no special meaning there, so this is a literal
        // replacement.
        return str.replaceAll("'", "''");
    }

    /**
    * Replace doubled simple quotes by a simple one: convert '' to '
    * @param str : String j
    * @return Word j stripped
    */
    public static String undoEscapeSimpleQuoted(String str) {
        return str.replaceAll("''", "'");
    }

    /**
    * Escape double-quoted  string: convert " to ""
    * @param str : String j
    * @return Word j escaped to be included in a SQL Select statement
    */
    public static String doEscapeDoubleQuoted(String str)
    {
        return str.replaceAll("\"", "\"\"");
    }

    /**
    * Replace double-quotes by a simple one: convert "" to "
    * @param str : String j
    * @return Word j stripped
    */
    public static String undoEscapeDoubleQuoted(String str)
    {
        return str.replaceAll("\"\"", "\"");
    }

    /**
    * Converts a percentage e.g 27% into a number e.g. -27d
    * @param str String
    * @return a number corresponding to the percentage
    */
    public static Double convertDistinctValues(String str) throws IllegalArgumentException {
        if (str == null || str.length() == 0) {
            return null;
        }
        try {
            if (str.endsWith("%")) {
                // A percentage is stored as a negative number so it can be told apart from an
                // absolute count, e.g. "27%" gives -27.0, and "150%" is clamped to -100.0.
                Double d = new Double("-" + str.substring(0, str.length()-1));
                if (d.doubleValue() < -100) {
                    return new Double( -100 );
                } else {
                    return d;
                }
            } else {
                // Without '%', only an integer is accepted, e.g. "12" gives 12.0, while "12.5"
                // throws IllegalArgumentException.
                return new Double(new Integer(str).doubleValue());
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(str);
        }
    }

    /**
    * Converts a number e.g. -27d into a percentage e.g. 27%
    * @param val number
    * @return a string in form of a percentage corresponding to the number
    */
    public static String convertDistinctValues(Double val) throws IllegalArgumentException {
        if (val == null) {
            return null;
        }
        double d = val.doubleValue();
        if (d < 0) {
            // Inverse of the parser: -27.0 gives "27.0%", and 12.0 gives "12", which it reads back.
            return String.valueOf(-d) + "%";
        } else {
            return String.valueOf(val.intValue());
        }
    }

    /**
    * Default constructor
    */
    private Util() {};

    /**
    * Hexadecimal digits of each byte, without zero padding
    */
    private static String toHexString(byte b[]) {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < b.length; i++)
            buf.append(Integer.toHexString(b[i] & 0xff));

        return buf.toString();
    }

    private static String whiteSpaces(int number) {
        StringBuffer buf = new StringBuffer(number);
        for (int i=0; i<number; i++ ) {
            buf.append(" ");
        }
        return buf.toString();
    }

}
