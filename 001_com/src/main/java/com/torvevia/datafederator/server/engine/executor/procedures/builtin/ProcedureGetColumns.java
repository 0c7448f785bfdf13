/*
 * Produces the rows of a JDBC-style getColumns result, one for each column matched by four string
 * arguments passed in order as catalog, schema, table and column. The constructor opens a
 * ColumnIterator from the session's metadata dictionary through getColumnsJDBC. Each next()
 * advances the iterator and copies the current column into 31 output holders through fillHolders,
 * and close() releases the iterator. Most values come straight from the iterator and a few are
 * derived by LSJdbcHelper. Some, such as COLUMN_DEF and the SCOPE columns, are always null, and
 * INPUT_STATUS and the SOURCE columns extend the standard JDBC set.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ColumnIterator;
import com.torvevia.datafederator.server.metadata.DataType;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

/**
 * Implementation of GetColumns procedure.
 */
public class ProcedureGetColumns  extends AbstractBuiltInProcedure
{
    private static final String NAME = "getColumns"; //$NON-NLS-1$
    /**
     * Key looked up per locale by ProcedureDescriptionHelper in getDescription.
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_COLUMNS"; //$NON-NLS-1$
    
    /** Input status: none */
    private static final int NONE = 0;
    /** Input status: mandatory */
    private static final int MANDATORY = 1;
    /** Input status: optional */
    private static final int OPTIONAL = 2;
    
    /**
     * The columns of the GetColumns Tabular Function.
     */
    protected final static String[] COLUMN_NAMES = new String[] {
            /* => 1 => */ "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            /* => 5 => */ "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            /* => 12 => */"REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            /* => 19 => */ "SCOPE_CATLOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "INPUT_STATUS", "SOURCE_COLUMN_TYPE", "SOURCE_COLUMN_TYPE_NAME", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
            /* => 26 => */ "SOURCE_COLUMN_SIZE", "SOURCE_DECIMAL_DIGITS", "SOURCE_TABLE_CAT", "SOURCE_TABLE_SCHEM", "SOURCE_TABLE_NAME", "SOURCE_COLUMN_NAME", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    };

    /**
     * The default types of the GetColumns Tabular Function.
     */
    protected final static int[] COLUMN_TYPES = new int[] {
            /* => 1 => */ WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING,
            /* => 5 => */WrapperTypes.INTEGER, WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.INTEGER,
            /* => 12 => */WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.STRING,
            /* => 19 => */WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.STRING,
            /* => 26 => */WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING  
    };

    /**
     * The default signature of the GetColumns Tabular Function.
     */
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(
            NAME,
            new int[]{ WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING },
            COLUMN_TYPES,
            COLUMN_NAMES);

    /**
     * Get routine entry.
     * @return routine entry
     */
    public static ProcedureEntry getRoutineEntry()
    {
        // Registers the procedure with a single signature of four string arguments and 31 outputs.
        // getInstance creates a new execution, and with it a new column iterator, for each call.
        return new ProcedureEntry()
        {
            // With only this signature, every execution receives exactly four arguments, which
            // lets the constructor read positions 0 to 3 without checking the count.
            private final ProcedureSignature[] signatures = { SIGNATURE };

            /**
             * {@inheritDoc}
             */
            @Override
            public String getName()
            {
                return NAME;
            }

            @Override
            public String getDescription(Locale locale)
            {
                // The description text is looked up by key for the caller's locale rather than
                // stored here.
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public ProcedureSignature[] getSignatures()
            {
                return signatures;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
            {
                // Each call gets its own execution, so two queries never share one iterator.
                return new ProcedureGetColumns(signature, arguments, queryContext);
            }
        };
    }

    /**
     * Iterator over the requested columns.
     */
    protected ColumnIterator columns;

    /** Constructor */
    public ProcedureGetColumns(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
    {
        // The base class takes the signature, arguments and context first and supplies the
        // valueHolders array that fillHolders writes.
        super(signature, arguments, queryContext);

        MetaDataManager metadataManager = MetaDataManager.getInstance();
        // The dictionary is obtained for the query session, so the columns listed are those
        // visible in that session.
        DatabaseMetaDataDictionary metadata = metadataManager.getDatabaseMetaDataDictionary(queryContext.getQuerySession());
        // Arguments map by position to catalog, schema, table and column. The iterator is opened
        // here, before the first next(), and stays open until close().
        columns = metadata.getColumnsJDBC(arguments[0].stringValue(), arguments[1].stringValue(), arguments[2].stringValue(), arguments[3].stringValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // Releases the iterator opened in the constructor; next() never closes it, even after the
        // last row.
        columns.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() throws LeSelectException
    {
        // Each true return has rewritten the null flag of all 31 holders in fillHolders, so no
        // value from the previous column can carry over into the current row.
        if (columns.next())
        {
            // BUFFER_LENGTH and DECIMAL_DIGITS are computed by LSJdbcHelper from the wrapper type
            // of the column's data type. A negative scale result such as -1 becomes NULL with
            // value 0. NUM_PREC_RADIX is always 10, and NULLABLE (1 or 0) and IS_NULLABLE (YES or
            // NO) both come from the same isNullable flag.
            fillHolders();
            return true;
        }

        // At the end the holders are not cleared and keep the last row's values.
        return false;
    }

    /**
     * Fill output holders with column information
     */
    protected void fillHolders()
    {
        // TABLE_CAT
        ((StringHolder)valueHolders[0]).isNull = false;
        ((StringHolder)valueHolders[0]).value = columns.getCatalogName();

        // TABLE_SCHEM
        ((StringHolder)valueHolders[1]).isNull = false;
        ((StringHolder)valueHolders[1]).value = columns.getSchemaName();

        // TABLE_NAME
        ((StringHolder)valueHolders[2]).isNull = false;
        ((StringHolder)valueHolders[2]).value = columns.getTableName();

        // COLUMN_NAME
        ((StringHolder)valueHolders[3]).isNull = false;
        ((StringHolder)valueHolders[3]).value = columns.getColumnName();

        // DATA_TYPE
        ((IntHolder)valueHolders[4]).isNull = false;
        ((IntHolder)valueHolders[4]).value = columns.getDataType().toInt();

        // TYPE_NAME
        ((StringHolder)valueHolders[5]).isNull = false;
        ((StringHolder)valueHolders[5]).value = columns.getDataType().name();

        // COLUMN_SIZE
        ((IntHolder)valueHolders[6]).isNull = false;
        ((IntHolder)valueHolders[6]).value = columns.getSize();

        // BUFFER_LENGTH
        ((IntHolder)valueHolders[7]).isNull = false;
        ((IntHolder)valueHolders[7]).value = LSJdbcHelper.wrapperTypeBufferSize(DataType.toWrapperType(columns.getDataType()), columns.getSize());

        // DECIMAL_DIGITS
        int value = LSJdbcHelper.wrapperTypeScale(DataType.toWrapperType(columns.getDataType()), columns.getScale());
        ((IntHolder)valueHolders[8]).isNull = value < 0;
        ((IntHolder)valueHolders[8]).value = value >= 0 ? value : 0;

        // NUM_PREC_RADIX
        ((IntHolder)valueHolders[9]).isNull = false;
        ((IntHolder)valueHolders[9]).value = 10;

        // NULLABLE
        ((IntHolder)valueHolders[10]).isNull = false;
        ((IntHolder)valueHolders[10]).value = columns.isNullable() ? 1 : 0;

        // REMARKS
        if (columns.getDescription() == null)
        {
            ((StringHolder)valueHolders[11]).isNull = true;
        }
        else
        {
            ((StringHolder)valueHolders[11]).isNull = false;
            ((StringHolder)valueHolders[11]).value = columns.getDescription();
        }

        // COLUMN_DEF
        ((StringHolder)valueHolders[12]).isNull = true;

        // SQL_DATA_TYPE
        ((IntHolder)valueHolders[13]).isNull = false;
        ((IntHolder)valueHolders[13]).value = 0;

        // SQL_DATETIME_SUB
        ((IntHolder)valueHolders[14]).isNull = false;
        ((IntHolder)valueHolders[14]).value = 0;

        // CHAR_OCTET_LENGTH
        ((IntHolder)valueHolders[15]).isNull = false;
        ((IntHolder)valueHolders[15]).value = 0;

        // ORDINAL_POSITION
        ((IntHolder)valueHolders[16]).isNull = false;
        ((IntHolder)valueHolders[16]).value = columns.getOrdinalPosition();

        // IS_NULLABLE
        ((StringHolder)valueHolders[17]).isNull = false;
        ((StringHolder)valueHolders[17]).value = columns.isNullable() ? "YES" : "NO"; //$NON-NLS-1$ //$NON-NLS-2$

        // SCOPE_CATLOG
        ((StringHolder)valueHolders[18]).isNull = true;

        // SCOPE_SCHEMA
        ((StringHolder)valueHolders[19]).isNull = true;
        
        // SCOPE_TABLE
        ((StringHolder)valueHolders[20]).isNull = true;
        
        // SOURCE_DATA_TYPE
        ((IntHolder)valueHolders[21]).isNull = true;

        // INPUT_STATUS
        ((IntHolder)valueHolders[22]).isNull = false;
        // Maps the iterator's input status onto the three codes the result defines. 1 (MANDATORY)
        // and 2 (OPTIONAL) pass through, and any other code, such as 7 or -1, is reported as 0
        // (NONE).
        int inputStatus = NONE;
        switch (columns.getInputStatus())
        {
        case MANDATORY:
            inputStatus = MANDATORY;
            break;
        case OPTIONAL:
            inputStatus = OPTIONAL;
            break;
        case NONE:
        default:
            inputStatus = NONE;
            break;
        }
        ((IntHolder)valueHolders[22]).value = inputStatus;

        // SOURCE_COLUMN_TYPE
        ((IntHolder)valueHolders[23]).isNull = false;
        ((IntHolder)valueHolders[23]).value = columns.getSourceColumnType();

        // SOURCE_COLUMN_TYPE_NAME
        if (columns.getSouceColumnTypeName() == null)
        {
            ((StringHolder)valueHolders[24]).isNull = true;
        }
        else
        {
            ((StringHolder)valueHolders[24]).isNull = false;
            ((StringHolder)valueHolders[24]).value = columns.getSouceColumnTypeName();
        }

        // SOURCE_COLUMN_SIZE
        ((IntHolder)valueHolders[25]).isNull = false;
        ((IntHolder)valueHolders[25]).value = columns.getSourceColumnSize();

        // SOURCE_DECIMAL_DIGITS
        ((IntHolder)valueHolders[26]).isNull = false;
        ((IntHolder)valueHolders[26]).value = columns.getSourceColumnScale();

        // SOURCE_TABLE_CAT
        String sourceCatalogName = columns.getSourceCatalogName();
        // Source locations are optional, so a null name becomes SQL NULL instead of being copied.
        // Each getter is called once and its result kept in a local for the test and the copy.
        if (sourceCatalogName == null)
        {
            ((StringHolder)valueHolders[27]).isNull = true;
        }
        else
        {
            ((StringHolder)valueHolders[27]).isNull = false;
            ((StringHolder)valueHolders[27]).value = sourceCatalogName;
        }

        // SOURCE_TABLE_SCHEM
        String sourceSchemaName = columns.getSourceSchemaName();
        // Same null handling for the source schema.
        if (sourceSchemaName == null)
        {
            ((StringHolder)valueHolders[28]).isNull = true;
        }
        else
        {
            ((StringHolder)valueHolders[28]).isNull = false;
            ((StringHolder)valueHolders[28]).value = sourceSchemaName;
        }

        // SOURCE_TABLE_NAME
        String sourceTableName = columns.getSourceTableName();
        // Same null handling for the source table.
        if (sourceTableName == null)
        {
            ((StringHolder)valueHolders[29]).isNull = true;
        }
        else
        {
            ((StringHolder)valueHolders[29]).isNull = false;
            ((StringHolder)valueHolders[29]).value = sourceTableName;
        }

        // SOURCE_COLUMN_NAME
        String sourceColumnName = columns.getSourceColumnName();
        // Same null handling for the source column, the last holder (index 30).
        if (sourceColumnName == null)
        {
            ((StringHolder)valueHolders[30]).isNull = true;
        }
        else
        {
            ((StringHolder)valueHolders[30]).isNull = false;
            ((StringHolder)valueHolders[30]).value = sourceColumnName;
        }
    }
}
