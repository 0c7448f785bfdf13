/*
 * Collects SQLSTATE codes as public string constants, so code that builds or inspects SQL warnings
 * and errors can name a condition instead of writing a literal. Every value has five characters: a
 * two-character class followed by a three-character subclass, where subclass "000" stands for the
 * class as a whole. The constants form two blocks: an X/Open block, and an SQL99 block whose S0
 * and S1 prefixes pair with the 42S and HY codes of the same name. The class holds no state and
 * declares no methods.
 */
package com.torvevia.datafederator.common;

/**
 * Callers reach every member statically, for example SQLStates.XOPEN_GENERAL_ERROR, so no instance
 * is involved.
 */
public class SQLStates
{
    

    // X/Open General
    public static final String XOPEN_GENERAL_WARNING = "01000";
    /**
     * Class 01 codes are warnings, not errors. The letter S in subclasses 01S00 to 01S09 sets them
     * apart from the plain numeric series, so code that only needs the class should compare just
     * the first two characters.
     */
    public static final String XOPEN_CURSOR_OPERATION_CONFLICT = "01001";
    public static final String XOPEN_DISCONNECT_ERROR = "01002";
    public static final String XOPEN_SET_FUNCTION_NULL = "01003";
    public static final String XOPEN_DATA_TRUNCATED = "01004";
    public static final String XOPEN_PRIV_NOT_REVOKED = "01006";
    public static final String XOPEN_PRIV_NOT_GRANTED = "01007";
    public static final String XOPEN_INVALID_CONN_STR_ATTR = "01S00";
    public static final String XOPEN_ERROR_IN_ROW = "01S01";
    public static final String XOPEN_OPTION_VALUE_CHANGED = "01S02";
    public static final String XOPEN_NO_ROWS_UPD_OR_DEL = "01S03";
    public static final String XOPEN_MULTI_ROWS_UPD_OR_DEL = "01S04";
    public static final String XOPEN_FETCH_BEFORE_FIRST_ROWSET = "01S06";
    public static final String XOPEN_FRACTIONAL_TRUNCATION = "01S07";
    public static final String XOPEN_ERROR_SAVING_FILE_DSN = "01S08";
    public static final String XOPEN_INVALID_KEYWORD = "01S09";
    /**
     * Class 07 covers dynamic SQL problems: parameter counts, descriptors and cursors on prepared
     * statements. For example, 07009 reports a descriptor index out of range.
     */
    public static final String XOPEN_WRONG_NO_OF_PARAMS = "07001";
    public static final String XOPEN_WRONG_COUNT_FIELD = "07002";
    public static final String XOPEN_PREPARED_STATEMENT_HAS_NO_CURSOR = "07005";
    public static final String XOPEN_DATA_TYPE_ATTR_VIOL = "07006";
    public static final String XOPEN_INVALID_DESCRIPTOR_INDEX = "07009";
    public static final String XOPEN_INVALID_USE_OF_DEFAULT_PARAMETER = "07S01";
    /**
     * Class 08 groups connection failures. A test such as code.startsWith("08") catches every code
     * from 08001 through 08S01, including the lettered communication link failure.
     */
    public static final String XOPEN_UNABLE_TO_CONNECT = "08001";
    public static final String XOPEN_CONNECTION_NAME_IN_USE = "08002";
    public static final String XOPEN_CONNECTION_NOT_OPEN = "08003";
    public static final String XOPEN_REJECTED_CONNECTION = "08004";
    public static final String XOPEN_CONN_FAIL_IN_TRANS = "08007";
    public static final String XOPEN_COMM_LINK_FAILURE = "08S01";
    /**
     * Class 21 is cardinality violation. Both 21S codes mean a column list whose length differs
     * from the value list or derived table it is paired with.
     */
    public static final String XOPEN_INSERT_VALUE_LIST_MISMATCH_COLUMN_LIST = "21S01";
    public static final String XOPEN_DERIVED_TABLE_MISMATCH_COLUMN_LIST = "21S02";
    /**
     * Class 22 is data exception: truncation, range, cast, escape and datetime problems found
     * while converting a value. The divide-by-zero code 22012 also belongs here.
     */
    public static final String XOPEN_STRING_RIGHT_TRUNC = "22001";
    public static final String XOPEN_REQUIRED_INDICATOR_VARIABLE_NOT_SUPPLIED = "22002";
    public static final String XOPEN_NUMERIC_VALUE_OUT_OF_RNG = "22003";
    public static final String XOPEN_ERROR_IN_ASSIGNMENT = "22005";
    public static final String XOPEN_INVALID_DATETIME_FORMAT = "22007";
    public static final String XOPEN_DATETIME_FLD_OVERFLOW = "22008";
    public static final String XOPEN_DIVIDE_BY_ZERO = "22012";
    public static final String XOPEN_INTERVAL_FIELD_OVERFLOW= "22015";
    public static final String XOPEN_INVALID_CAST = "22018";
    public static final String XOPEN_INVALID_ESC_CHAR = "22019";
    public static final String XOPEN_INVALID_ESC_SEQUENCE = "22025";
    public static final String XOPEN_STR_DATA_LENGTH_MISMATCH = "22026";
    /**
     * Classes 23, 24 and 25 cover integrity constraints, cursor state and transaction state. The
     * three 25S codes narrow 25000 to a transaction that is still active or was rolled back.
     */
    public static final String XOPEN_INTEGRITY_CONSTRAINT_VIOL = "23000";
    public static final String XOPEN_INVALID_CURSOR_STATE = "24000";
    public static final String XOPEN_INVALID_TRANS_STATE = "25000";
    public static final String XOPEN_TRANSACTION_STATE = "25S01";
    public static final String XOPEN_TRANSACTION_STILL_ACTIVE = "25S02";
    public static final String XOPEN_TRANSACTION_ROLLED_BACK = "25S03";
    /**
     * 28000 is for a refused user name or password. It is distinct from 08004, where the server
     * rejects the connection itself.
     */
    public static final String XOPEN_INVALID_AUTHORIZATION_SPEC = "28000";
    public static final String XOPEN_INVALID_CURSOR_NAME = "34000";
    /**
     * 37000 carries the same meaning as 42000 below, so code that recognizes syntax or access
     * errors by state has to accept both values.
     */
    public static final String XOPEN_SYNTAX_ERROR_OR_ACCESS_VIOL2= "37000";
    /**
     * 3C000, 3D000 and 3F000 have a letter inside the class, so these codes must be handled as
     * strings, never parsed as numbers.
     */
    public static final String XOPEN_DUPLICATE_CURSOR_NAME = "3C000";
    public static final String XOPEN_INVALID_CATALOG_NAME = "3D000";
    public static final String XOPEN_INVALID_SCHEMA_NAME = "3F000";
    /**
     * Class 40 codes report a rolled-back transaction: 40001 after a serialization failure, and
     * 40003 when it is unknown whether the statement completed.
     */
    public static final String XOPEN_SERIALIZATION_FAILURE = "40001";
    public static final String XOPEN_STATEMENT_COMPLETION_UNKNOWN = "40003";
    /**
     * Class 42 holds syntax and access errors. The 42S codes split out existence checks: a
     * subclass ending in 1 means "already exists" and one ending in 2 means "not found", so
     * 42S01/42S02 apply to tables, 42S11/42S12 to indexes and 42S21/42S22 to columns.
     */
    public static final String XOPEN_SYNTAX_ERROR_OR_ACCESS_VIOL= "42000";
    public static final String XOPEN_TABLE_OR_VIEW_ALREADY_EXIST = "42S01";
    public static final String XOPEN_TABLE_OR_VIEW_NOT_FOUND = "42S02";
    public static final String XOPEN_INDEX_ALREADY_EXIST = "42S11";
    public static final String XOPEN_INDEX_NOT_FOUND = "42S12";
    public static final String XOPEN_COLUMN_ALREADY_EXIST = "42S21";
    public static final String XOPEN_COLUMN_NOT_FOUND = "42S22";
    public static final String XOPEN_NO_DEFAULT_FOR_COLUMN = "42S23";
    public static final String XOPEN_WITH_CHECK_OPTION_VIOLATION = "44000";
    /**
     * 70100 sits outside the lettered classes and is matched by its full value.
     */
    public static final String XOPEN_OPERATION_ABORTED = "70100";
    /**
     * Class IM codes come from the layer that loads drivers and data sources, not from a database.
     * For example, IM002 is raised when no data source is found.
     */
    public static final String XOPEN_UNSUPPORTED_FUNCTION = "IM001";
    public static final String XOPEN_NO_DATA_SOURCE = "IM002";
    public static final String XOPEN_DRIVER_LOAD_ERROR = "IM003";
    public static final String XOPEN_SQLALLOCENV_FAILED = "IM004";
    public static final String XOPEN_SQLALLOCCONNECT_FAILED = "IM005";
    public static final String XOPEN_SQLSETCONNECTOPTION_FAILED = "IM006";
    public static final String XOPEN_NO_DATA_SOURCE_DLG_PROHIB = "IM007";
    public static final String XOPEN_DIALOG_FAILED = "IM008";
    public static final String XOPEN_UNABLE_TO_LOAD_TRANSLATION_DLL = "IM009";
    public static final String XOPEN_DATA_SOURCE_NAME_TOO_LONG = "IM010";
    public static final String XOPEN_DRIVER_NAME_TOO_LONG = "IM011";
    public static final String XOPEN_DRIVER_KEYWORD_SYNTAX_ERROR = "IM012";
    public static final String XOPEN_TRACE_FILE_ERROR = "IM013";
    public static final String XOPEN_INVALID_DSN_FILE_NAME = "IM014";
    public static final String XOPEN_CORRUPT_FILE_DATA_SOURCE = "IM015";
    /**
     * Class HY holds general and call-level errors, most of them an argument, option or type code
     * that is out of range. HY000 is the catch-all when no narrower state fits.
     */
    public static final String XOPEN_GENERAL_ERROR = "HY000";
    public static final String XOPEN_MEMORY_ALLOCATION_FAILURE = "HY001";
    public static final String XOPEN_INVALID_COLUMN_NUMBER = "HY002";
    public static final String XOPEN_PROGRAM_TYPE_OUT_OF_RANGE = "HY003";
    public static final String XOPEN_SQL_DATA_TYPE_OUT_OF_RANGE = "HY004";
    public static final String XOPEN_ASSOCIATED_STATEMENT_NOT_PREPARED = "HY007";
    public static final String XOPEN_OPERATION_CANCELLED = "HY008";
    public static final String XOPEN_INVALID_ARGUMENT_VALUE = "HY009";
    public static final String XOPEN_FUNCTION_SEQUENCE_ERROR = "HY010";
    public static final String XOPEN_OPERATION_INVALID_AT_THIS_TIME = "HY011";
    public static final String XOPEN_INVALID_TRANS_OPERATION_CODE = "HY012";
    public static final String XOPEN_MEMORY_MANAGEMENT_ERROR = "HY013";
    public static final String XOPEN_MAX_HANDLES_NUMBER_EXCEEDED = "HY014";
    public static final String XOPEN_NO_CURSOR_NAME_AVAIL = "HY015";
    public static final String XOPEN_CANNOT_MODIFY_IMPLEMENTATION_ROW_DESCRIPTOR = "HY016";
    public static final String XOPEN_INVALID_USE_ALLOCATED_DESCRIPTOR_HANDLE = "HY017";
    public static final String XOPEN_SERVER_DECLINED_CANCEL_REQUEST = "HY018";
    public static final String XOPEN_NON_CHAR_OR_BIN_DATA_IN_PIECES = "HY019";
    public static final String XOPEN_CONCATENATION_WITH_NULL = "HY020";
    public static final String XOPEN_INCONSISTENT_DESCRIPTOR_INFORMATION = "HY021";
    public static final String XOPEN_INVALID_ATTRIBUTE_VALUE = "HY024";
    /**
     * From HY090 onward, each code names the one argument or option kind whose value was rejected,
     * such as a buffer length, parameter number, scale or precision.
     */
    public static final String XOPEN_INVALID_STR_OR_BUF_LEN= "HY090";
    public static final String XOPEN_DESCRIPTOR_TYPE_OUT_OF_RANGE= "HY091";
    public static final String XOPEN_OPTION_TYPE_OUT_OF_RANGE= "HY092";
    public static final String XOPEN_INVALID_PARAM_NO= "HY093";
    public static final String XOPEN_INVALID_SCALE_VALUE= "HY094";
    public static final String XOPEN_FUNCTION_TYPE_OUT_OF_RANGE= "HY095";
    public static final String XOPEN_INF_TYPE_OUT_OF_RANGE= "HY096";
    public static final String XOPEN_COLUMN_TYPE_OUT_OF_RANGE= "HY097";
    public static final String XOPEN_SCOPE_TYPE_OUT_OF_RANGE= "HY098";
    public static final String XOPEN_NULLABLE_TYPE_OUT_OF_RANGE= "HY099";
    public static final String XOPEN_UNIQUENESS_OPTION_TYPE_OUT_OF_RANGE= "HY100";
    public static final String XOPEN_ACCURACY_OPTION_TYPE_OUT_OF_RANGE= "HY101";
    public static final String XOPEN_DIRECTION_OPTION_OUT_OF_RANGE= "HY103";
    public static final String XOPEN_INVALID_PRECISION_VALUE= "HY104";
    public static final String XOPEN_INVALID_PARAM_TYPE= "HY105";
    public static final String XOPEN_FETCH_TYPE_OUT_OF_RANGE= "HY106";
    public static final String XOPEN_ROW_VALUE_OUT_OF_RANGE= "HY107";
    public static final String XOPEN_CONCURRENCY_OPTION_OUT_OF_RANGE= "HY108";
    public static final String XOPEN_INVALID_CURSOR_POSITION= "HY109";
    public static final String XOPEN_INVALID_DRIVER_COMPLETION= "HY110";
    public static final String XOPEN_INVALID_BOOKMARK_VALUE= "HY111";
    public static final String XOPEN_DRIVER_NOT_CAPABLE = "HYC00";
    /**
     * HYT00 covers a statement timeout and HYT01 a connection timeout; only HYT00 has a twin in
     * the SQL99 block.
     */
    public static final String XOPEN_TIMEOUT_EXPIRED = "HYT00";
    public static final String XOPEN_CONNECTION_TIMEOUT_EXPIRED = "HYT01";
    


    // SQL99
    public static final String SQL99_TABLE_OR_VIEW_ALREADY_EXISTS = "S0001";
    /**
     * S00 replaces the 42S prefix of the matching X/Open code, so S0002 pairs with 42S02 (table
     * not found) and S0001 with 42S01.
     */
    public static final String SQL99_TABLE_NOT_FOUND = "S0002";
    public static final String SQL99_INDEX_ALREADY_EXISTS = "S0011";
    public static final String SQL99_INDEX_NOT_FOUND = "S0012";
    public static final String SQL99_COLUMN_ALREADY_EXISTS = "S0021";
    public static final String SQL99_COLUMN_NOT_FOUND = "S0022";
    public static final String SQL99_NO_DEFAULT_FOR_COLUMN = "S0023";
    /**
     * S1 replaces HY in the same way, so S1000 pairs with HY000 and S1C00 with HYC00. HY007,
     * HY013, HY014, HY016 to HY021, HY024 and HYT01 have no S1 counterpart, so any translation
     * between the blocks has to treat those codes on their own.
     */
    public static final String SQL99_GENERAL_ERROR = "S1000";
    public static final String SQL99_MEMORY_ALLOCATION_FAILURE = "S1001";
    public static final String SQL99_INVALID_COLUMN_NUMBER = "S1002";
    public static final String SQL99_PROGRAM_TYPE_OUT_OF_RANGE = "S1003";
    public static final String SQL99_SQL_DATA_TYPE_OUT_OF_RANGE = "S1004";
    public static final String SQL99_OPERATION_CANCELLED = "S1008";
    public static final String SQL99_INVALID_ARGUMENT_VALUE = "S1009";
    public static final String SQL99_FUNCTION_SEQUENCE_ERROR = "S1010";
    public static final String SQL99_OPERATION_INVALID_AT_THIS_TIME = "S1011";
    public static final String SQL99_INVALID_TRANS_OPERATION_CODE = "S1012";
    public static final String SQL99_NO_CURSOR_NAME_AVAIL = "S1015";
    public static final String SQL99_INVALID_STR_OR_BUF_LEN= "S1090";
    public static final String SQL99_DESCRIPTOR_TYPE_OUT_OF_RANGE= "S1091";
    public static final String SQL99_OPTION_TYPE_OUT_OF_RANGE= "S1092";
    public static final String SQL99_INVALID_PARAM_NO= "S1093";
    public static final String SQL99_INVALID_SCALE_VALUE= "S1094";
    public static final String SQL99_FUNCTION_TYPE_OUT_OF_RANGE= "S1095";
    public static final String SQL99_INF_TYPE_OUT_OF_RANGE= "S1096";
    public static final String SQL99_COLUMN_TYPE_OUT_OF_RANGE= "S1097";
    public static final String SQL99_SCOPE_TYPE_OUT_OF_RANGE= "S1098";
    public static final String SQL99_NULLABLE_TYPE_OUT_OF_RANGE= "S1099";
    public static final String SQL99_UNIQUENESS_OPTION_TYPE_OUT_OF_RANGE= "S1100";
    public static final String SQL99_ACCURACY_OPTION_TYPE_OUT_OF_RANGE= "S1101";
    public static final String SQL99_DIRECTION_OPTION_OUT_OF_RANGE= "S1103";
    public static final String SQL99_INVALID_PRECISION_VALUE= "S1104";
    public static final String SQL99_INVALID_PARAM_TYPE= "S1105";
    public static final String SQL99_FETCH_TYPE_OUT_OF_RANGE= "S1106";
    public static final String SQL99_ROW_VALUE_OUT_OF_RANGE= "S1107";
    public static final String SQL99_CONCURRENCY_OPTION_OUT_OF_RANGE= "S1108";
    public static final String SQL99_INVALID_CURSOR_POSITION= "S1109";
    public static final String SQL99_INVALID_DRIVER_COMPLETION= "S1110";
    public static final String SQL99_INVALID_BOOKMARK_VALUE= "S1111";
    public static final String SQL99_DRIVER_NOT_CAPABLE = "S1C00";
    /**
     * Each value in both blocks keeps the five-character class-plus-subclass form that prefix
     * tests such as startsWith("S1") depend on.
     */
    public static final String SQL99_TIMEOUT_EXPIRED = "S1T00";
    

}
