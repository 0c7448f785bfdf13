/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the Java types a column can be fetched as; each picks the java.sql.ResultSet getter. */
package com.torvevia.connectionserver;

import java.sql.SQLException;

public enum JAVAType {
    JAVA_String, JAVA_Binary, JAVA_Byte, JAVA_Short, JAVA_Int, JAVA_Long, JAVA_BigDecimal, JAVA_Float, JAVA_Double,
    JAVA_Date, JAVA_Time, JAVA_Timestamp;

    Object read(java.sql.ResultSet rs, int column) throws SQLException {
        switch (this) {
        case JAVA_String: return rs.getString(column);
        case JAVA_Binary: return rs.getBytes(column);
        case JAVA_Byte: return Byte.valueOf(rs.getByte(column));
        case JAVA_Short: return Short.valueOf(rs.getShort(column));
        case JAVA_Int: return Integer.valueOf(rs.getInt(column));
        case JAVA_Long: return Long.valueOf(rs.getLong(column));
        case JAVA_BigDecimal: return rs.getBigDecimal(column);
        case JAVA_Float: return Float.valueOf(rs.getFloat(column));
        case JAVA_Double: return Double.valueOf(rs.getDouble(column));
        case JAVA_Date: return rs.getDate(column);
        case JAVA_Time: return rs.getTime(column);
        default: return rs.getTimestamp(column);
        }
    }
}
