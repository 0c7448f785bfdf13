package com.torvevia.datafederator.server.util.monitoring.format;

import java.sql.Timestamp;

/**
 * Text helpers of the monitoring formatters.
 */
public abstract class Utils implements SpecialCharacter {

    /** The JDBC escape text of a timestamp, yyyy-mm-dd hh:mm:ss.fffffffff. */
    public static String getTimestampJDBCString(long timestamp) {
        // Uses the default time zone. Trailing zeros of the fraction are trimmed, leaving at least
        // one digit, as in 12:00:05.0.
        return new Timestamp(timestamp).toString();
    }

    /** The text between double quotes, its double quotes doubled (CSV rule). */
    public static String getCsvQuotedString(String value) {
        // The value must not be null. For example a"b becomes "a""b".
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append(QUOTE);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == QUOTE) sb.append(QUOTE);
            sb.append(c);
        }
        sb.append(QUOTE);
        return sb.toString();
    }

    /**
     * The text with the separator and the escape character preceded by the escape character, so
     * that a reader can split the line on unescaped separators. Line breaks and tabs become
     * escape sequences (\n, \r, \t) unless keepLineBreaks is true.
     */
    public static String getNormalizedString(String value, char separator, char escape,
            boolean keepLineBreaks) {
        // Separator and escape are checked first, even if one of them is a line break. With ';'
        // and '\' the text a;b and a line break, then c, becomes a\;b\nc.
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == separator || c == escape) {
                sb.append(escape).append(c);
            } else if (!keepLineBreaks && (c == LF || c == CR || c == HTAB)) {
                sb.append(escape).append(c == LF ? 'n' : c == CR ? 'r' : 't');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
