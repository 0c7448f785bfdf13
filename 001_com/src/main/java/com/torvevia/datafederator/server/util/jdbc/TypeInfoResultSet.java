/*
 * Builds a fixed result set that lists each supported data type, one row per type, with the 18
 * columns named in columnNames. Size and scale limits are fetched from LSJdbcHelper once, when the
 * class is initialised, and held in static finals. The data table is then built from those limits,
 * with every cell held as a String or null. The constructor hands the static name, type and data
 * arrays to GenericResultSet, so all instances share them.
 */
package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;

import java.sql.Types;

/**
 * Returns informations on the supported data types
 */
public class TypeInfoResultSet extends GenericResultSet {

    /**
     * The order must match columnTypes and each data row, since cell i of a row belongs to the
     * column at index i here.
     */
    private static String[] columnNames = {
        "TYPE_NAME",
        "DATA_TYPE",
        "PRECISION",
        "LITERAL_PREFIX",
        "LITERAL_SUFFIX",
        "CREATE_PARAMS",
        "NULLABLE",
        "CASE_SENSITIVE",
        "SEARCHABLE",
        "UNSIGNED_ATTRIBUTE",
        "FIXED_PREC_SCALE",
        "AUTO_INCREMENT",
        "LOCAL_TYPE_NAME",
        "MINIMUM_SCALE",
        "MAXIMUM_SCALE",
        "SQL_DATA_TYPE",
        "SQL_DATETIME_SUB",
        "NUM_PREC_RADIX"
    };
    
    /**
     * These are the declared column types. The rows in data still hold every value, numbers and
     * booleans included, as text.
     */
    private static int[] columnTypes = {
        Types.VARCHAR, // TYPE_NAME: VARCHAR
        Types.INTEGER, // DATA_TYPE: INTEGER
        Types.INTEGER, // PRECISION: INTEGER
        Types.VARCHAR, // LITERAL_PREFIX: VARCHAR
        Types.VARCHAR, // LITERAL_SUFFIX: VARCHAR
        Types.VARCHAR, // CREATE_PARAMS: VARCHAR
        Types.INTEGER, // NULLABLE: INTEGER
        Types.BIT,     // CASE_SENSITIVE: BIT
        Types.INTEGER, // SEARCHABLE: INTEGER
        Types.BIT,     // UNSIGNED_ATTRIBUTE: BIT
        Types.BIT,     // FIXED_PREC_SCALE: BIT
        Types.BIT,     // AUTO_INCREMENT: BIT
        Types.VARCHAR, // LOCAL_TYPE_NAME: VARCHAR
        Types.INTEGER, // MINIMUM_SCALE: INTEGER
        Types.INTEGER, // MAXIMUM_SCALE: INTEGER
        Types.INTEGER, // SQL_DATA_TYPE: INTEGER
        Types.INTEGER, // SQL_DATETIME_SUB: INTEGER
        Types.INTEGER  // NUM_PREC_RADIX: INTEGER
    };
    
    /**
     * These are blank finals assigned once in the static block below. If any path through the try
     * left one unassigned, the class would not compile.
     */
    private static final int VARCHAR_SIZE;
    private static final int DOUBLE_SIZE;
    private static final int INTEGER_SIZE;
    private static final int BIT_SIZE;
    private static final int LONGVARBINARY_SIZE;
    private static final int BLOB_SIZE;
    private static final int DECIMAL_SIZE;
    private static final int DATE_SIZE;
    private static final int TIME_SIZE;
    private static final int TIMESTAMP_SIZE;
    private static final int TIMESTAMP_MAX_SCALE;
    private static final int NULL_SIZE;
    /**
     * OTHER is the only size not asked of the helper and is fixed at -1.
     */
    private static final int OTHER_SIZE = -1;

    static {
        try {
            // Types with variable length take the helper's maximums: VARCHAR takes the largest
            // string size, LONGVARBINARY and BLOB share the largest binary size, and DECIMAL takes
            // the largest decimal precision.
            VARCHAR_SIZE = LSJdbcHelper.getMaxStringSize();
            // Fixed types pass -1 as the declared size, the same value GenericResultSetMetaData
            // passes when it has no sizes.
            DOUBLE_SIZE = LSJdbcHelper.leSelectTypeColumnSize(Types.DOUBLE, -1);
            INTEGER_SIZE = LSJdbcHelper.leSelectTypeColumnSize(Types.INTEGER, -1);
            BIT_SIZE = LSJdbcHelper.leSelectTypeColumnSize(Types.BIT, -1);
            LONGVARBINARY_SIZE = LSJdbcHelper.getMaxBinarySize();
            BLOB_SIZE = LSJdbcHelper.getMaxBinarySize();
            DECIMAL_SIZE = LSJdbcHelper.getMaxDecimalPrecision();
            DATE_SIZE = LSJdbcHelper.leSelectTypeColumnSize(Types.DATE, -1);
            TIME_SIZE = LSJdbcHelper.leSelectTypeColumnSize(Types.TIME, -1);
            TIMESTAMP_SIZE = LSJdbcHelper.leSelectTypeColumnSize(Types.TIMESTAMP, -1);
            // This is a scale, not a size, and becomes the MAXIMUM_SCALE cell of the TIMESTAMP
            // row.
            TIMESTAMP_MAX_SCALE = LSJdbcHelper.leSelectTypeScale(Types.TIMESTAMP, -1);
            NULL_SIZE = LSJdbcHelper.leSelectTypeColumnSize(Types.NULL, -1);
        } catch(LeSelectException lse) {
            // A static initialiser cannot throw a checked exception, so the failure is rethrown
            // keeping only its message. Class initialisation then fails and TypeInfoResultSet
            // cannot be used.
            throw new LeSelectFatalError(lse.getMessage());
        }
    }
    
    /**
     * This must stay below the static block: static initialisers run in textual order, and reading
     * the blank finals before they are assigned is a compile-time error. Each cell is built by
     * string concatenation, for example "" + 0 gives "0" and "" + true gives "true", and null
     * marks a column with no value. There are twelve rows, from VARCHAR to OTHER, and each fills
     * TYPE_NAME and LOCAL_TYPE_NAME from LeSelectTypes.typeName.
     */
    private static String[][] data = new String[][] {
        {LeSelectTypes.typeName(Types.VARCHAR),
         "" + Types.VARCHAR,
         "" + VARCHAR_SIZE,
         "'",
         "'",
         null,
         "2",
         "" + true,
         "3",
         "" + true, // unsigned
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.VARCHAR),
         null,
         null,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.DOUBLE),
         "" + Types.DOUBLE,
         "" + DOUBLE_SIZE,
         null,
         null,
         null,
         "2",
         "" + true, // always true
         "3",
         "" + false, // always false
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.DOUBLE),
         null,
         null,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.DECIMAL),
         "" + Types.DECIMAL,
         "" + DECIMAL_SIZE,
         null,
         null,
         null,
         "2",
         "" + true, // always true
         "3",
         "" + false, // signed
         "" + true, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.DECIMAL),
         "" + 0,
         "" + LSJdbcHelper.getMaxDecimalPrecision(),
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.INTEGER),
         "" + Types.INTEGER,
         "" + INTEGER_SIZE,
         null,
         null,
         null,
         "2",
         "" + true, // always true
         "3",
         "" + false, // signed
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.INTEGER),
         "" + 0,
         "" + 0,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.BIT),
         "" + Types.BIT,
         "" + BIT_SIZE,
         null,
         null,
         null,
         "2",
         "" + true, // always true
         "3",
         "" + true, // unsigned
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.BIT),
         null,
         null,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.DATE),
         "" + Types.DATE,
         "" + DATE_SIZE,
         "'", // always "'"
         "'", // always "'"
         null,
         "2",
         "" + true, // always true
         "3",
         "" + true, // unsigned
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.DATE),
         null,
         null,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.TIME),
         "" + Types.TIME,
         "" + TIME_SIZE,
         "'", // always "'"
         "'", // always "'"
         null,
         "2",
         "" + true, // always true
         "3",
         "" + true, // unsigned
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.TIME),
         "" + 0,
         "" + 0,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.TIMESTAMP),
         "" + Types.TIMESTAMP,
         "" + TIMESTAMP_SIZE,
         "'", // always "'"
         "'", // always "'"
         null,
         "2",
         "" + true, // always true
         "3",
         "" + true, // unsigned
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.TIMESTAMP),
         "" + 0,
         "" + TIMESTAMP_MAX_SCALE,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.LONGVARBINARY),
         "" + Types.LONGVARBINARY,
         "" + LONGVARBINARY_SIZE,
         null,
         null,
         null,
         "2",
         "" + true, // always true
         "3",
         "" + true, // unsigned
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.LONGVARBINARY),
         null,
         null,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.BLOB),
         "" + Types.BLOB,
         "" + BLOB_SIZE,
         null, // no prefix
         null, // no suffix
         null,
         "2",
         "" + true, // always true
         "3",
         "" + true, // unsigned
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.BLOB),
         null,
         null,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.NULL),
         "" + Types.NULL,
         "" + NULL_SIZE,
         null, // no prefix
         null, // no suffix
         null,
         "2",
         "" + true, // always true
         "3",
         "" + true, // unsigned
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.NULL),
         null,
         null,
         null,
         null,
         "10" // always 10
        },
        {LeSelectTypes.typeName(Types.OTHER),
         "" + Types.OTHER,
         "" + OTHER_SIZE,
         null, // no prefix
         null, // no suffix
         null,
         "2",
         "" + true, // always true
         "3",
         "" + true, // unsigned
         "" + false, // money
         "" + false, // autoinc.
         LeSelectTypes.typeName(Types.OTHER),
         null,
         null,
         null,
         null,
         "10" // always 10
        }
    };

    
    /**
     * The three static arrays are passed by reference, so altering them would change what every
     * instance returns.
     */
    public TypeInfoResultSet() {
        super(columnNames, columnTypes, data);
    }

}
