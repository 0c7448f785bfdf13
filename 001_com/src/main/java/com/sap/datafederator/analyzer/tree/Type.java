/*
 * Maps analyzer column types to and from java.sql.Types codes. get reverses getTypeAsInt for every
 * constant, and any code not listed falls back to OTHER.
 */
package com.sap.datafederator.analyzer.tree;

import java.sql.Types;

public enum Type {

    /**
     * Each constant wraps its java.sql.Types code.
     */
    STRING(Types.VARCHAR), INTEGER(Types.INTEGER), DOUBLE(Types.DOUBLE), DECIMAL(Types.DECIMAL), DATE(Types.DATE), TIME(
            Types.TIME), TIMESTAMP(Types.TIMESTAMP), BLOB(Types.BLOB), NULL(Types.NULL), BOOLEAN(Types.BIT), OTHER(Types.OTHER);

    private final int leSelectType;

    private Type(int type) {
        this.leSelectType = type;
    }

    public int getTypeAsInt() {
        return leSelectType;
    }

    /**
     * Never returns null. For example, Types.CHAR gives OTHER, and so does Types.BOOLEAN, because
     * BOOLEAN is keyed on Types.BIT.
     */
    public static Type get(int value) {
        switch (value) {
        case Types.VARCHAR:
            return STRING;
        case Types.INTEGER:
            return INTEGER;
        case Types.DOUBLE:
            return DOUBLE;
        case Types.DECIMAL:
            return DECIMAL;
        case Types.TIME:
            return TIME;
        case Types.DATE:
            return DATE;
        case Types.TIMESTAMP:
            return TIMESTAMP;
        case Types.BLOB:
            return BLOB;
        case Types.NULL:
            return NULL;
        case Types.BIT:
            return BOOLEAN;
        default:
            return OTHER;
        }
    }

    /**
     * Returns the declared constant name, such as STRING, not the SQL code.
     */
    public String getName() {
        return this.name();
    }

}
