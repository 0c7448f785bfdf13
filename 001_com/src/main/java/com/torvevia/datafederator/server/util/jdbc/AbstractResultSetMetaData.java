/*
 * Maps a column's SQL type code, which a subclass supplies through getColumnType, to the name of
 * the Java class that the column's values are reported as. A concrete metadata class therefore
 * only needs to supply type codes.
 */
package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.JdbcException;

import java.sql.ResultSetMetaData;
import java.sql.Types;

public abstract class AbstractResultSetMetaData implements ResultSetMetaData {

    public String getColumnClassName(int column) throws JdbcException {
        int sqlType = getColumnType(column);
        switch (sqlType) {
            case Types.DECIMAL:
                return "java.math.BigDecimal";
            case Types.VARCHAR:
                return "java.lang.String";
            case Types.LONGVARBINARY:
                return "java.io.InputStream";
            case Types.BIT:
                return "java.lang.Boolean";
            case Types.INTEGER:
                return "java.lang.Integer";
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.DATE:
                return "java.sql.Date";
            case Types.TIME:
                return "java.sql.Time";
            case Types.TIMESTAMP:
                return "java.sql.Timestamp";
            default:
                // Type codes without a case above, such as BIGINT or CHAR, land here and are
                // reported as plain java.lang.Object.
                return "java.lang.Object";
        }
    }


    public abstract int getColumnType(int column) throws JdbcException;

}
