/*
 * Lists system parameters one per row, taking the parameter names once at construction and looking
 * up the default value, type, effect and permission of the current name on demand. next() advances
 * a row index into that name array. getString maps the column index to the matching lookup and
 * turns the numeric type, effect and permission codes into text through Parameters. Only string
 * columns exist, so every other typed getter keeps the base failure.
 */
package com.torvevia.datafederator.server.core.systemtables;

import com.torvevia.datafederator.server.params.Parameters;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.params.UnknownParameterException;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;
import com.sap.tracelog.TraceLog;

/**
 * Result set for dumping system parameter data (name, default value, type, effect, permission).
 *
 */
class SystemListParametersResultSet
        extends AbstractSystemTableResultSet {
    private static final int COLUMNS_COUNT = 5;    

    //Column numbers
    private static final int NAME_INDEX = 1;
    private static final int DEFAULT_VALUE_INDEX = 2;
    private static final int TYPE_INDEX = 3;
    private static final int EFFECT_INDEX = 4;
    private static final int PERMISSION_INDEX = 5;
    
    /**
     * Index into paramsKeys; it is -1 before the first next(), so getString is only valid after
     * next() has returned true.
     */
    private int currentRow;

    private SystemParameters sysParams;
    private String[] paramsKeys;

    SystemListParametersResultSet(
            WrapperQueryContext wrapperQueryContext)
    throws SystemTablesException {
        super(COLUMNS_COUNT);
        sysParams = SystemParameters.getInstance();
        
        
        // This array fixes the row count: the rows are paramsKeys[0] through paramsKeys[length -
        // 1].
        paramsKeys = sysParams.keys();
        this.currentRow = -1;
    }

    //
    // Overrides AbstractSystemTableResultSet
    //
    public boolean next() throws SystemTablesException {
         if (this.isClosed) {
            throw new SystemTablesException("WrapperResultSet is closed");
        }
        // Increments before the bound check, so from -1 a three-name array gives true, true, true,
        // then false at index 3. Later calls keep incrementing and keep returning false.
        this.currentRow++;
        
        if (this.currentRow >= paramsKeys.length)
            return false;

        return true;
    }

    public boolean wasNull() throws SystemTablesException {
        // Reports false whatever value was read last.
        return false;
    }

    public String getString(int columnIndex)
            throws SystemTablesException {
        if (this.isClosed) {
            throw new SystemTablesException("WrapperResultSet is closed");
        }

        switch (columnIndex) {
            case NAME_INDEX:
                return paramsKeys[this.currentRow];

            case DEFAULT_VALUE_INDEX:
                try {
                    return sysParams.getDefaultValue(paramsKeys[this.currentRow]);
                } catch (UnknownParameterException e) {
                    // A lookup failure is logged with the original exception, then rethrown
                    // carrying only its message; the type, effect and permission columns repeat
                    // this handling.
                    TraceLog.Error(e, e.getMessage());
                    throw new SystemTablesException(e.getMessage());
                }

            case TYPE_INDEX:
                try {
                    return Parameters.intTypeToString(sysParams.getType(paramsKeys[this.currentRow]));
                } catch (UnknownParameterException e) {
                    TraceLog.Error(e, e.getMessage());
                    throw new SystemTablesException(e.getMessage());
                }

            case EFFECT_INDEX:
                try {
                    return Parameters.intEffectToString(sysParams.getEffectPolicy(paramsKeys[this.currentRow]));
                } catch (UnknownParameterException e) {
                    TraceLog.Error(e, e.getMessage());
                    throw new SystemTablesException(e.getMessage());
                }

            case PERMISSION_INDEX:
                try {
                    return Parameters.intPermToString(sysParams.getPermission(paramsKeys[this.currentRow]));
                } catch (UnknownParameterException e) {
                    TraceLog.Error(e, e.getMessage());
                    throw new SystemTablesException(e.getMessage());
                }

            default:
                // Any index outside 1..5 reaches getError, which reports it as out of range
                // because columnsCount is 5.
                throw this.getError(columnIndex,WrapperTypes.STRING);
        }
    }

    public WrapperWarning getWarnings() throws SystemTablesException {
        return null;
    }

}
