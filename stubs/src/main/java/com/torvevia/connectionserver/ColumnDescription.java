/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   one column of a described statement: name, SQL type, the Java type it is fetched as (settable before Execute), buffer size,
   precision and scale from java.sql.ResultSetMetaData. */
package com.torvevia.connectionserver;

public class ColumnDescription {
    private final String name;
    private final SQLType dataType;
    private JAVAType javaType;
    private int size;
    private final long columnSize;
    private final int decimalDigits;

    ColumnDescription(String name, SQLType dataType, JAVAType javaType, int size, long columnSize, int decimalDigits) {
        this.name = name;
        this.dataType = dataType;
        this.javaType = javaType;
        this.size = size;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
    }

    public String Name() {
        return name;
    }

    public SQLType DataType() {
        return dataType;
    }

    public JAVAType JAVADataType() {
        return javaType;
    }

    public void JAVADataType(JAVAType javaType) {
        this.javaType = javaType;
    }

    public int Size() {
        return size;
    }

    /** Fetched strings are cut to this many characters. */
    public void Size(int size) {
        this.size = size;
    }

    public long ColumnSize() {
        return columnSize;
    }

    public int DecimalDigits() {
        return decimalDigits;
    }
}
