package com.torvevia.datafederator.server.util;

import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.StringEnumeration;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A utility class.
 */
public class Util {

    // extension for jar files
    private static final String JAR_EXTENSION = ".jar";

    // extension for zip file
    private static final String ZIP_EXTENSION = ".zip";

    /**
     * Copies an array content to the specified <b>StringBuffer</b>.
     * 
     * 
     * @param sb
     *            the destination StringBuffer
     * @param objects
     *            the array to write to string
     */
    public static void arrayToStringBuffer(StringBuffer sb, Object[] objects) {

        // Neither the array nor its elements may be null. {1, "a"} gives "1, a".
        for (int i = 0; i < objects.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(objects[i].toString());
        }
    }

    /**
     * Build a string from a given array
     * 
     * @param objects
     *            the array to write to string
     * @return the built string
     * 
     */
    public static String arrayToString(Object[] objects) {
        StringBuffer sb = new StringBuffer();
        Util.arrayToStringBuffer(sb, objects);
        return sb.toString();
    }

    /**
     * Build a string from a given URL array
     * 
     * @param urls
     *            the array to write to string
     * @return the built string
     */
    public static String urlArrayToString(URL[] urls) {

        StringBuffer sb = new StringBuffer();
        try {
            for (int i = 0; i < urls.length; i++) {
                if (i > 0)
                    sb.append(", ");
                // Decoding shows %20 as a space. UTF-8 is always supported, so the empty catch is
                // not expected to run.
                sb.append(URLDecoder.decode(urls[i].toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
        }

        return sb.toString();
    }

    /**
     * Flat string path that contains several paths separated by the path separator
     * to a List of URL
     * 
     * @param driversDir
     *            base directory for relative paths, or null for the home directory
     * @param location
     *            the paths
     * @return A List of URL
     * 
     */
    public static List<URL> getURLs(String driversDir, String location) throws IllegalArgumentException {
        // Null or empty location gives an immutable empty list.
        if( location==null || location.length()==0)
            return Collections.emptyList();

        File rootDir = getRootDir(driversDir);
        List<URL> urls = new ArrayList<URL>();

        // Splits on the platform path separator. StringTokenizer drops empty entries, so
        // "a.jar::b.jar" gives two URLs on Unix.
        StringTokenizer st = new StringTokenizer(location, File.pathSeparator);
        while (st.hasMoreTokens()) {

            String path = st.nextToken();
            try {
                File fPath = new File(path);

                // A relative entry is resolved against the drivers directory, or against the home
                // directory when driversDir is null.
                if (!fPath.isAbsolute())
                    fPath = new File(rootDir, path);

                URL url = fPath.toURL();
                urls.add(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Invalid driver location: Incorrect path '"+path+"'");
            }

        }
        return urls;
    }
    

    
    
    public static List<URL> getURLs(String driversDir, File folder) throws IllegalArgumentException {

        File rootDir = getRootDir(driversDir);
        // folder's path is always appended to the root directory.
        File jarsDir = new File(rootDir, folder.getPath());

        List<URL> urls = null;

        if (jarsDir.isDirectory()) {
            // Keeps only names ending in ".jar" or ".zip", case-sensitive. Subdirectories are not
            // searched, and the order is whatever listFiles returns.
            File[] jarFiles = jarsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(JAR_EXTENSION) || name.endsWith(ZIP_EXTENSION);
                }
            });

            // listFiles returns null on an I/O error, which is treated as no files.
            if (jarFiles != null) {
                urls = new ArrayList<URL>(jarFiles.length);
                for (int i = 0; i < jarFiles.length; i++) {
                    try {
                        urls.add(jarFiles[i].toURL());
                    } catch (MalformedURLException e) {
                        throw new IllegalArgumentException(
                                "Invalid driver location: Incorrect path '" + jarFiles[i] + "'");
                    }
                }
            } else
                urls = Collections.emptyList();
        } else {
            // A missing directory is only a warning and gives an empty list.
            TraceLog.Warning(jarsDir.getName()+" directory not found");
            urls = Collections.emptyList();
        }
        // Either a mutable ArrayList or an immutable empty list, so callers should not add to it.
        return urls;
    }

    /**
     * Encrypt the plain string password.
     * 
     * @param plaintext
     *            String
     * @return String
     * @throws UnsupportedOperationException
     */
    public static String encrypt(String plaintext) throws UnsupportedOperationException {
        MessageDigest md = null;
        try {
            // SHA-1 over the UTF-8 bytes, so equal inputs give equal results. A null plaintext
            // throws NullPointerException.
            md = MessageDigest.getInstance("SHA-1");
            md.update(plaintext.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }

        byte[] raw = md.digest();
        return toHexString(raw);
    }

    /**
     * @param list
     * @return the array of string obtain by splitting using ; character
     * 
     */
    public static String[] getArray(String list) {
        // Null gives an empty array. Empty items between consecutive ';' are dropped, so "a;;b"
        // gives {"a", "b"}.
        if (list == null)
            return new String[] {};

        StringTokenizer st = new StringTokenizer(list, ";");
        String[] types = new String[st.countTokens()];

        int index = 0;
        while (st.hasMoreTokens()) {
            String type = st.nextToken();
            types[index++] = type;
        }
        return types;
    }

    /**
     * Escapes from <b>toBeEscaped</b> all the characters within <b>input</b> by replacing them with
     * <code>escapeString</code> concatenated with the length of its hexadecimal
     * Unicode value as a decimal number and finally the hexadecimal Unicode value itself.
     * 
     * @param input
     *            the string to be escaped
     * @param toBeEscaped
     *            the characters to be escaped
     * @param escapeString
     *            the escape string
     * @return the escaped string
     */
    public static String doEscapeString(String input, String toBeEscaped, char escapeString) {
        StringBuffer result = new StringBuffer();

        for (int cIndex = 0; cIndex < input.length(); cIndex++) {
            char next = input.charAt(cIndex);

            // Is the current character in the escape list?
            if (toBeEscaped.indexOf(next) != -1) {

                // Escape it like: 'Y' (0x59) -> <escape>259
                String hexaUnicode = Integer.toHexString(next);
                // The length is a single digit, 1 to 4 for a char, which undoEscapeString reads
                // back as one character. A newline (0xa) becomes the escape char followed by "1a".
                int hexaLength = hexaUnicode.length();
                result.append(escapeString).append(hexaLength).append(hexaUnicode);
            } else
                result.append(next);
        }
        return result.toString();

    }

    /**
     * Unescapes from <b>input</b> all characters that were escaped using <b>escapeString</b>
     * 
     * @param input
     *            the string to be unescaped
     * @param separator
     *            the character that separate fields in the input string
     * @param escapeString
     *            the escape string
     * @return an array of three strings that correspond to values before the two first appearance
     *         of the character <b>separator</b> and the rest
     */
    public static String[] undoEscapeString(String input, char separator, char escapeString) {

        // Fields fill from the right: "a|b|c" gives {"a","b","c"}, "a|b" gives {null,"a","b"}, and
        // no separator gives {null,null,input}. At most two unescaped separators are expected.
        String[] results = new String[3];

        StringBuffer result = new StringBuffer();
        int rIndex = 2;

        for (int cIndex = 0; cIndex < input.length(); cIndex++) {
            char next = input.charAt(cIndex);

            if (next == escapeString) {
                // Reads the one-digit length, then that many hex digits, and advances past the
                // whole sequence. Escaped characters are handled before the separator test, so an
                // escaped separator stays inside its field.
                int unicodeLength = input.charAt(cIndex + 1) - '0';
                String unicodeCode = "0x" + input.substring(cIndex + 2, cIndex + 2 + unicodeLength);
                char escapedChar = (char) Integer.decode(unicodeCode).intValue();
                result.append(escapedChar);
                cIndex += 1 + unicodeLength;
            } else if (next == separator) {
                if (rIndex < 2)
                    results[rIndex] = results[rIndex + 1];
                if (rIndex < 2) {
                    results[rIndex + 1] = result.toString();
                } else
                    results[rIndex] = result.toString();
                rIndex--;
                result.delete(0, result.capacity());
            } else
                result.append(next);
        }
        // Shifts the fields so the last one lands in results[2] and missing leading fields stay
        // null.
        for (int i = rIndex; i < 2; i++)
            results[i] = results[i + 1];
        results[2] = result.toString(); // Note that if input == "" then result == ""

        return results;

    }

    /**
     * Escapes a string that could be surrounded by simple quote marks
     * 
     * @param input
     *            to be escaped
     * @return the escaped string
     */
    public static String doEscapeSimpleQuoted(String input) {
        // "'" has no special meaning in a regex, so "it's" becomes "it''s".
        if (input == null)
            return null;
        else
            return input.replaceAll("'", "''");
    }

    /**
     * Unescapes a string that could be surrounded by simple quote marks
     * 
     * @param input
     *            to be unescaped
     * @return the unescaped string
     */
    public static String undoEscapeSimpleQuoted(String input) {
        // Inverse only for text produced by doEscapeSimpleQuoted. Three quotes in a row become
        // two.
        if (input == null)
            return null;
        else
            return input.replaceAll("''", "'");
    }

    /**
     * Escapes a string that could be surrounded by double quote marks
     * 
     * @param input
     *            to be escaped
     * @return the escaped string
     */
    public static String doEscapeDoubleQuoted(String input) {
        // Same doubling as doEscapeSimpleQuoted, for '"'.
        if (input == null)
            return null;
        else
            return input.replaceAll("\"", "\"\"");
    }

    /**
     * Unescapes a string that could be surrounded by double quote marks
     * 
     * @param input
     *            to be unescaped
     * @return the unescaped string
     */
    public static String undoEscapeDoubleQuoted(String input) {
        if (input == null)
            return null;
        else
            return input.replaceAll("\"\"", "\"");
    }

    /**
     * Converts a 'Max Distinct Values' string to its internal representation:
     * a count, or a percentage stored as a negative value.
     * 
     * @param value
     *            the string representation of <b>Distinct Value</b>
     * @return the internal <b>Distinct Value</b> representation
     *  
     * @throws IllegalArgumentException
     *             when <b>value</b> format is not supported
     */
    public static Double convertDistinctValues(String value) throws IllegalArgumentException {
        
        // A trailing '%' stores the percentage negated and capped: "25%" gives -25.0 and "150%"
        // gives -100.0. "-5%" fails. A count must be an integer: "10" gives 10.0 and "10.5" fails.
        try {
            if (value == null || value.length()==0)
                return null;
            if(value.endsWith("%")){
                Double d = new Double("-"+value.substring(0, value.length()-1));
                if(d < -100)
                    return new Double(-100);
                else return d;
            }
            Integer result = new Integer(value);
            return new Double(result.doubleValue());
        } catch (NumberFormatException e) {
                throw new IllegalArgumentException(value);
        }
    }
    

    /**
     * convertDistinctValues. Convert distinct value from internal representation to 'Max Distinct Values'
     * 
     * @param value
     *            internal representation
     * @return String
     * @throws IllegalArgumentException
     */
    public static String convertDistinctValues(Double value) throws IllegalArgumentException {
        
        // Inverse of the String overload. -25.0 gives "25.0%", because String.valueOf keeps the
        // ".0", while 10.0 gives "10" and fractional counts are truncated.
        if (value == null) return null;

        double d = value.doubleValue();
        if(d < 0.0)
            return String.valueOf((-d)) +'%';
        else return String.valueOf(value.intValue());
    }

    /**
     * prettyPrint.
     * 
     * @param infoNode
     *            InfoNode
     * @param indent
     *            int
     * @return String
     */
    public static String prettyPrint(InfoNode infoNode, int indent) {
        // Children are indented 4 more than their parent. A node with no children is closed with
        // "/>".
        StringBuffer sb = new StringBuffer();

        sb.append(whiteSpaces(indent));
        sb.append("<" + infoNode.getName());
        StringEnumeration se = infoNode.getAttributes();
        boolean first = true;
        while (se.hasMoreElements()) {
            if (first)
                first = false;
            else {
                sb.append(Constants.EOL);
                // indent + name length + 1 (for '<') lines each extra attribute's leading space up
                // under the first one. At indent 0, "<node a=..." puts 5 spaces before the next
                // attribute.
                sb.append(whiteSpaces(indent + infoNode.getName().length() + 1));
            }
            String name = se.nextElement();
            String value = infoNode.getAttributeValue(name);
            sb.append(" " + name + "=\"" + value + "\"");
        }

        InfoNodeEnumeration ine = infoNode.getElements();
        if (ine.hasMoreElements()) {
            sb.append(">");
            sb.append(Constants.EOL);
            while (ine.hasMoreElements()) {
                sb.append(Util.prettyPrint(ine.nextElement(), indent + 4));
            }
            sb.append(whiteSpaces(indent));
            sb.append("</" + infoNode.getName() + ">");
            sb.append(Constants.EOL);
        } else {
            sb.append("/>");
            sb.append(Constants.EOL);
        }
        return sb.toString();
    }

    /**
     * Constructor is private.
     * 
     */
    private Util() {
    }

    private static String toHexString(byte[] raw) {
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < raw.length; index++) {
            sb.append(Integer.toHexString(raw[index] & 0xff));
        }
        return sb.toString();
    }

    // Returns a string containing len white spaces
    private static String whiteSpaces(int len) {
        // len must not be negative, or the StringBuffer constructor throws.
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++)
            sb.append(" ");
        return sb.toString();
    }

    /**
     * getRootDir.
     * 
     * @param driversDir
     *            String
     * @return File
     */
    private static File getRootDir(String driversDir) {

        StartupParameters startParams = StartupParameters.getInstance();

        File rootDir;
        // Null driversDir means the directory from getLeSelectHome. Otherwise
        // StartupParameters.getFile resolves the name.
        if (driversDir == null)
            rootDir = startParams.getLeSelectHome();
        else
            rootDir = startParams.getFile(driversDir);
        return rootDir;
    }

}
