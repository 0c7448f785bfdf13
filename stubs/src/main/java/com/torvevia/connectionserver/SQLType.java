/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the SQL types, each with its java.sql.Types code and its default Java type. SQL_Binary and SQL_Unknown hold the JDBC types
   that have no other constant here. */
package com.torvevia.connectionserver;

import java.sql.Types;

public enum SQLType {
    SQL_TinyInt(Types.TINYINT, JAVAType.JAVA_Int), SQL_SmallInt(Types.SMALLINT, JAVAType.JAVA_Int),
    SQL_Integer(Types.INTEGER, JAVAType.JAVA_Int), SQL_BigInt(Types.BIGINT, JAVAType.JAVA_Long),
    SQL_Bit(Types.BIT, JAVAType.JAVA_String), SQL_Real(Types.REAL, JAVAType.JAVA_Double),
    SQL_Float(Types.FLOAT, JAVAType.JAVA_Double), SQL_Double(Types.DOUBLE, JAVAType.JAVA_Double),
    SQL_Decimal(Types.DECIMAL, JAVAType.JAVA_BigDecimal), SQL_Numeric(Types.NUMERIC, JAVAType.JAVA_BigDecimal),
    SQL_Char(Types.CHAR, JAVAType.JAVA_String), SQL_VarChar(Types.VARCHAR, JAVAType.JAVA_String),
    SQL_LongVarChar(Types.LONGVARCHAR, JAVAType.JAVA_String), SQL_Xml(Types.SQLXML, JAVAType.JAVA_String),
    SQL_Date(Types.DATE, JAVAType.JAVA_Date), SQL_Time(Types.TIME, JAVAType.JAVA_Time),
    SQL_TimeStamp(Types.TIMESTAMP, JAVAType.JAVA_Timestamp), SQL_Binary(Types.VARBINARY, JAVAType.JAVA_Binary),
    SQL_Unknown(Types.OTHER, JAVAType.JAVA_String);

    private final int jdbcType;
    private final JAVAType defaultJavaType;

    SQLType(int jdbcType, JAVAType defaultJavaType) {
        this.jdbcType = jdbcType;
        this.defaultJavaType = defaultJavaType;
    }

    public int JDBCType() {
        return jdbcType;
    }

    JAVAType defaultJavaType() {
        return defaultJavaType;
    }

    static SQLType of(int jdbcType) {
        switch (jdbcType) {
        case Types.TINYINT: return SQL_TinyInt;
        case Types.SMALLINT: return SQL_SmallInt;
        case Types.INTEGER: return SQL_Integer;
        case Types.BIGINT: return SQL_BigInt;
        case Types.BIT: case Types.BOOLEAN: return SQL_Bit;
        case Types.REAL: return SQL_Real;
        case Types.FLOAT: return SQL_Float;
        case Types.DOUBLE: return SQL_Double;
        case Types.DECIMAL: return SQL_Decimal;
        case Types.NUMERIC: return SQL_Numeric;
        case Types.CHAR: case Types.NCHAR: return SQL_Char;
        case Types.VARCHAR: case Types.NVARCHAR: return SQL_VarChar;
        case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return SQL_LongVarChar;
        case Types.SQLXML: return SQL_Xml;
        case Types.DATE: return SQL_Date;
        case Types.TIME: case Types.TIME_WITH_TIMEZONE: return SQL_Time;
        case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return SQL_TimeStamp;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return SQL_Binary;
        default: return SQL_Unknown;
        }
    }
}
