/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a table column as DatabaseMetaData.getColumns gives it. JDBC has no input columns, so InputColumn is NONE. */
package com.torvevia.connectionserver;

public class ColumnInfo {
    public enum InputColumnType { NONE, MANDATORY, OPTIONAL }

    private final String name;
    private final String description;
    private final SQLType dataType;
    private final String typeName;
    private final long columnSize;
    private final int decimalDigits;
    private final boolean nullable;

    ColumnInfo(String name, String description, SQLType dataType, String typeName, long columnSize, int decimalDigits, boolean nullable) {
        this.name = name;
        this.description = description;
        this.dataType = dataType;
        this.typeName = typeName;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.nullable = nullable;
    }

    public String Name() {
        return name;
    }

    public String Description() {
        return description;
    }

    public SQLType DataType() {
        return dataType;
    }

    public String TypeName() {
        return typeName;
    }

    public long ColumnSize() {
        return columnSize;
    }

    /** JDBC gives no display size: the column size. */
    public long DisplaySize() {
        return columnSize;
    }

    public int DecimalDigits() {
        return decimalDigits;
    }

    public boolean Nullable() {
        return nullable;
    }

    public InputColumnType InputColumn() {
        return InputColumnType.NONE;
    }
}
