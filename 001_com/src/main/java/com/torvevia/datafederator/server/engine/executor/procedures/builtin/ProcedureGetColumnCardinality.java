/*
 * Lists the distinct-value statistics (StatisticsType.NB_DISTINCT_VALUES) of every column in a
 * catalog, schema, table or single column. It gives one row per column with the current, user and
 * connector values, their timestamps and the usage policy. The constructor picks both the column
 * metadata iterator and the statistics list by argument count, from one to four. Each next()
 * advances the column iterator; on entering a new schema and table it moves that table's
 * statistics from the head of the list into a map keyed by column name, then takes the current
 * column's entry out of the map to fill the row. A table's statistics are found only if they sit
 * at the head of the list when the iterator reaches that table, so both sources must yield tables
 * in the same order.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ColumnIterator;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.StatisticsStreamProvider;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.statistic.CachedStatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.statistic.StatisticsIteratorImpl;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *  ProcedureGetColumnCardinality output statistics for a column.
 */
public class ProcedureGetColumnCardinality extends AbstractBuiltInProcedure
{
    private static final String NAME = "getColumnCardinality"; //$NON-NLS-1$
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_COLUMN_CARDINALITY"; //$NON-NLS-1$
    /**
     * Output column names, index for index in step with COLUMN_TYPES and with the holder positions
     * written in buildOutput. The first four also name the arguments in error messages, since
     * argument i has the same meaning as output column i.
     */
    private static final String[] COLUMN_NAMES =
    {
        "CATALOG", //$NON-NLS-1$
        "SCHEMA", //$NON-NLS-1$
        "TABLE", //$NON-NLS-1$
        "COLUMN", //$NON-NLS-1$
        "CARDINALITY", //$NON-NLS-1$
        "TIMESTAMP", //$NON-NLS-1$
        "USER_CARDINALITY", //$NON-NLS-1$
        "USER_TIMESTAMP", //$NON-NLS-1$
        "CONNECTOR_CARDINALITY", //$NON-NLS-1$
        "CONNECTOR_TIMESTAMP", //$NON-NLS-1$
        "POLICY", //$NON-NLS-1$
    };
    /**
     * Output types, parallel to COLUMN_NAMES. Each entry fixes the holder class buildOutput casts
     * to at that index: STRING to StringHolder, DECIMAL to DecimalHolder and TIMESTAMP to
     * TimestampHolder. Changing one here means changing the matching cast there.
     */
    private static final int[] COLUMN_TYPES =
    {
        WrapperTypes.STRING,
        WrapperTypes.STRING,
        WrapperTypes.STRING,
        WrapperTypes.STRING,
        WrapperTypes.DECIMAL,
        WrapperTypes.TIMESTAMP,
        WrapperTypes.DECIMAL,
        WrapperTypes.TIMESTAMP,
        WrapperTypes.DECIMAL,
        WrapperTypes.TIMESTAMP,
        WrapperTypes.STRING,
    };
    /**
     * The four signatures share the same output layout and differ only in how many leading scope
     * arguments they take; this one takes all four and narrows the result to a single column.
     */
    private static final ProcedureSignature EXPLICIT_COLUMN = new ProcedureSignatureImpl(
        NAME,
        new int[]
        {
            WrapperTypes.STRING, // CATALOG
            WrapperTypes.STRING, // SCHEMA
            WrapperTypes.STRING, // TABLE
            WrapperTypes.STRING, // COLUMN
        },
        COLUMN_TYPES,
        COLUMN_NAMES);
    /**
     * Three arguments: every column of one table.
     */
    private static final ProcedureSignature TABLE_COLUMNS = new ProcedureSignatureImpl(
        NAME,
        new int[]
        {
            WrapperTypes.STRING, // CATALOG
            WrapperTypes.STRING, // SCHEMA
            WrapperTypes.STRING, // TABLE
        },
        COLUMN_TYPES,
        COLUMN_NAMES);
    /**
     * Two arguments: every column in one schema.
     */
    private static final ProcedureSignature SCHEMA_COLUMNS = new ProcedureSignatureImpl(
        NAME,
        new int[]
        {
            WrapperTypes.STRING, // CATALOG
            WrapperTypes.STRING, // SCHEMA
        },
        COLUMN_TYPES,
        COLUMN_NAMES);
    /**
     * One argument: every column in one catalog.
     */
    private static final ProcedureSignature CATALOG_COLUMNS = new ProcedureSignatureImpl(
        NAME,
        new int[]
        {
            WrapperTypes.STRING, // CATALOG
        },
        COLUMN_TYPES,
        COLUMN_NAMES);

    /**
     * Argument positions used by the constructor switch; each also indexes COLUMN_NAMES for the
     * output column with the same meaning.
     */
    private static final int CATALOG_INDEX = 0;
    private static final int SCHEMA_INDEX = 1;
    private static final int TABLE_INDEX = 2;
    private static final int COLUMN_INDEX = 3;

    /**
     * Registers the procedure under NAME with its localized description and the four signatures.
     * getInstance builds a fresh execution for every call, so no iteration state is shared between
     * calls.
     */
    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            private final ProcedureSignature[] signatures =
            {
                EXPLICIT_COLUMN,
                TABLE_COLUMNS,
                SCHEMA_COLUMNS,
                CATALOG_COLUMNS,
            };

            @Override
            public String getName()
            {
                return NAME;
            }

            @Override
            public String getDescription(Locale locale)
            {
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }


            @Override
            public ProcedureSignature[] getSignatures()
            {
                return signatures;
            }

            @Override
            public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
            {
                return new ProcedureGetColumnCardinality(signature, arguments, queryContext);
            }
        };
    }

    /**
     * Drives the output: one row is produced for each column this iterator yields.
     */
    private ColumnIterator metadatas;
    /**
     * Statistics for the requested scope, consumed from the front by next(). Entries are removed
     * as they are moved into statisticsMap, so the list shrinks as the iteration goes from table
     * to table.
     */
    private List<CachedStatisticsValueHolder> statistics;
    /**
     * Schema and table whose statistics currently sit in statisticsMap. Both start null, so the
     * first next() always loads a table.
     */
    String schemaName;
    String tableName;
    /**
     * Maps column name to statistic for the current table only. It is cleared on each table
     * change, and each entry is removed once matched.
     */
    Map<String, CachedStatisticsValueHolder> statisticsMap = new HashMap<String, CachedStatisticsValueHolder>();

    /**
     * Constructor
     * @param signature Signature
     * @param arguments Arguments
     * @param queryContext Context
     * @throws LeSelectException In case of error
     */
    public ProcedureGetColumnCardinality(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
    {
        super(signature, arguments, queryContext);

        // Any null argument is rejected before metadata is read. The error names the output column
        // at the same position; for example, a null third argument is reported as TABLE.
        for (int i = 0; i < arguments.length; i++)
        {
            if (arguments[i].isNull())
            {
                throw ProcedureExceptionHelper.invalidArgumentValue(COLUMN_NAMES[i], arguments[i].stringValue());
            }
        }

        // Both the column dictionary and the statistics provider are taken for the query session,
        // so the rows reflect what that session sees.
        MetaDataManager metadataManager = MetaDataManager.getInstance();
        DatabaseMetaDataDictionary metadata = metadataManager.getDatabaseMetaDataDictionary(queryContext.getQuerySession());
        StatisticsStreamProvider statisticsProvider = MetaDataManager.getInstance().getStatisticsManager().getStreamProvider(queryContext.getQuerySession());
        
        
        // Argument count selects the scope, matching the four signatures: 1 is a whole catalog, 2
        // a schema, 3 a table and 4 a single column. The same arguments go to both the column
        // lookup and the statistics lookup, so the two scopes agree.
        switch (arguments.length)
        {
        case 1:
            metadatas = metadata.getColumns(arguments[CATALOG_INDEX].stringValue());
            // The provider result is cast to StatisticsIteratorImpl to reach its list, which
            // next() then edits in place.
            statistics = ((StatisticsIteratorImpl)statisticsProvider.getStatistics(StatisticsType.NB_DISTINCT_VALUES, arguments[CATALOG_INDEX].stringValue())).getList();
            break;
        case 2:
            metadatas = metadata.getColumns(arguments[CATALOG_INDEX].stringValue(), arguments[SCHEMA_INDEX].stringValue());
            statistics = ((StatisticsIteratorImpl)statisticsProvider.getStatistics(StatisticsType.NB_DISTINCT_VALUES, arguments[CATALOG_INDEX].stringValue(), arguments[SCHEMA_INDEX].stringValue())).getList();
            break;
        case 3:
            metadatas = metadata.getColumns(arguments[CATALOG_INDEX].stringValue(), arguments[SCHEMA_INDEX].stringValue(), arguments[TABLE_INDEX].stringValue());
            statistics = ((StatisticsIteratorImpl)statisticsProvider.getStatistics(StatisticsType.NB_DISTINCT_VALUES, arguments[CATALOG_INDEX].stringValue(), arguments[SCHEMA_INDEX].stringValue(), arguments[TABLE_INDEX].stringValue())).getList();
            break;
        case 4:
            metadatas = metadata.getColumns(
                    arguments[CATALOG_INDEX].stringValue(),
                    arguments[SCHEMA_INDEX].stringValue(),
                    arguments[TABLE_INDEX].stringValue(),
                    arguments[COLUMN_INDEX].stringValue());
            statistics = ((StatisticsIteratorImpl)statisticsProvider.getStatistics(
            		StatisticsType.NB_DISTINCT_VALUES,
            		arguments[CATALOG_INDEX].stringValue(),
                    arguments[SCHEMA_INDEX].stringValue(),
                    arguments[TABLE_INDEX].stringValue(),
                    arguments[COLUMN_INDEX].stringValue())).getList();
            break;
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean next() throws MetaDataException
    {
        // When the columns run out the rows end; any statistics still left in the list or map are
        // not reported.
        if (!metadatas.next())
        {
            return false;
        }
        // Both names are compared because the same table name can occur in different schemas.
        // Comparing only the table would let one schema's statistics be used for another.
        if (!metadatas.getTableName().equals(tableName) || !metadatas.getSchemaName().equals(schemaName))
        {
            // Fill the hashmap with stats for the table
            schemaName = metadatas.getSchemaName();
            tableName = metadatas.getTableName();
            statisticsMap.clear();
            // Drains the head of the list while it belongs to the current table. For example, with
            // the list [S.T.a, S.T.b, S.U.c] and the iterator entering S.T, the map gets a and b
            // and the list is left as [S.U.c], ready for S.U.
            while (!statistics.isEmpty() && statistics.get(0).getSchemaName().equals(schemaName) && statistics.get(0).getTableName().equals(tableName))
            {
                statisticsMap.put(statistics.get(0).getColumnName(), statistics.get(0));
                statistics.remove(0);
            }
        }
        // Removing rather than getting means each statistic is used at most once. A column with no
        // statistic yields null, which buildOutput turns into a row of nulls with the DEFAULT
        // policy.
        CachedStatisticsValueHolder match = statisticsMap.remove(metadatas.getColumnName());
        buildOutput(match);
        
        return true;
    }
    
    /**
     * Writes one output row into the inherited valueHolders array at the positions of
     * COLUMN_NAMES. The four name columns are always non-null and come from the column iterator,
     * not from the statistic.
     */
    private void buildOutput(CachedStatisticsValueHolder match)
    {
        ((StringHolder)valueHolders[0]).isNull = false;
        ((StringHolder)valueHolders[0]).value = metadatas.getCatalogName();
        ((StringHolder)valueHolders[1]).isNull = false;
        ((StringHolder)valueHolders[1]).value = metadatas.getSchemaName();
        ((StringHolder)valueHolders[2]).isNull = false;
        ((StringHolder)valueHolders[2]).value = metadatas.getTableName();
        ((StringHolder)valueHolders[3]).isNull = false;
        ((StringHolder)valueHolders[3]).value = metadatas.getColumnName();

        // Without a matching statistic, all six value and timestamp columns are null, and POLICY
        // still reports StatisticsUsagePolicyType.DEFAULT, so every row carries a policy.
        if (match != null)
        {

	        // The current value and its timestamp share one availability flag, so they are always
	        // set together or null together.
	        if (match.isValueAvailable())
	        {
	            ((DecimalHolder)valueHolders[4]).isNull = false;
	            ((DecimalHolder)valueHolders[4]).value = BigDecimal.valueOf(match.getValue());
	        }
	        else
	        {
	            ((DecimalHolder)valueHolders[4]).isNull = true;
	        }
	        
	        if (match.isValueAvailable())
	        {
	            ((TimestampHolder)valueHolders[5]).isNull = false;
	            ((TimestampHolder)valueHolders[5]).value = new Timestamp(match.getTime());
	        }
	        else
	        {
	            ((TimestampHolder)valueHolders[5]).isNull = true;
	        }
	
	        // User-set value and time are also paired under one flag.
	        if (match.isUserValueAvailable())
	        {
	            ((DecimalHolder)valueHolders[6]).isNull = false;
	            ((DecimalHolder)valueHolders[6]).value = BigDecimal.valueOf(match.getUserValue());
	        }
	        else
	        {
	            ((DecimalHolder)valueHolders[6]).isNull = true;
	        }
	        
	        if (match.isUserValueAvailable())
	        {
	            ((TimestampHolder)valueHolders[7]).isNull = false;
	            ((TimestampHolder)valueHolders[7]).value = new Timestamp(match.getUserTime());
	        }
	        else
	        {
	            ((TimestampHolder)valueHolders[7]).isNull = true;
	        }
	
	        // The connector columns read the source getters of the statistic, with value and time
	        // paired under isSourceValueAvailable.
	        if (match.isSourceValueAvailable())
	        {
	            ((DecimalHolder)valueHolders[8]).isNull = false;
	            ((DecimalHolder)valueHolders[8]).value = BigDecimal.valueOf(match.getSourceValue());
	        }
	        else
	        {
	            ((DecimalHolder)valueHolders[8]).isNull = true;
	        }
	        
	        if (match.isSourceValueAvailable())
	        {
	            ((TimestampHolder)valueHolders[9]).isNull = false;
	            ((TimestampHolder)valueHolders[9]).value = new Timestamp(match.getSourceTime());
	        }
	        else
	        {
	            ((TimestampHolder)valueHolders[9]).isNull = true;
	        }
	        
	        ((StringHolder)valueHolders[10]).isNull = false;
	        ((StringHolder)valueHolders[10]).value = match.getPolicy().toString();
        }
        else
        {
            ((DecimalHolder)valueHolders[4]).isNull = true;
            ((TimestampHolder)valueHolders[5]).isNull = true;
            ((DecimalHolder)valueHolders[6]).isNull = true;
            ((TimestampHolder)valueHolders[7]).isNull = true;
            ((DecimalHolder)valueHolders[8]).isNull = true;
            ((TimestampHolder)valueHolders[9]).isNull = true;
            ((StringHolder)valueHolders[10]).isNull = false;
            ((StringHolder)valueHolders[10]).value = StatisticsUsagePolicyType.DEFAULT.toString();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // Same name the entry registers, so the entry and each execution report alike.
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        // Nothing to do
    }
}
