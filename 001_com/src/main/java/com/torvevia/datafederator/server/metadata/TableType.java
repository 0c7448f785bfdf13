/*
 * Lists table kinds with int codes 0 to 3 for the known kinds and -1 for UNKNOWN, and converts in
 * both directions.
 */
package com.torvevia.datafederator.server.metadata;

/**
 * Type of table.
 * <p>
 * This enumaration defines all possible types of tables.
 * 
 */
public enum TableType {

    TABLE(IntTableType.TABLE),

    VIEW(IntTableType.VIEW),

    SYSTEM_TABLE(IntTableType.SYSTEM_TABLE),

    ALIAS(IntTableType.ALIAS),
    
    UNKNOWN(IntTableType.UNKNOWN);

    private int intValue;

    private TableType(int value) {
        this.intValue = value;
    }

    public static TableType get(int i) {
        switch (i) {
        case IntTableType.TABLE:
            return TABLE;
        case IntTableType.SYSTEM_TABLE:
            return SYSTEM_TABLE;
        case IntTableType.VIEW:
            return VIEW;
        case IntTableType.ALIAS:
            return ALIAS;
        }
        
        // Any code not matched above maps to UNKNOWN, including -1, so get(toInt()) round-trips
        // every constant. For example, get(-1) and get(7) both give UNKNOWN.
        return UNKNOWN;
    }
    
    public int toInt() {
        return this.intValue;
    }

    private static class IntTableType {
        static final int TABLE = 0;

        /**
         * The codes do not follow declaration order: VIEW is declared before SYSTEM_TABLE but has
         * code 2, so ordinal() cannot replace toInt().
         */
        static final int SYSTEM_TABLE = 1;

        static final int VIEW = 2;

        static final int ALIAS = 3;

        static final int UNKNOWN = -1;
    }
}
