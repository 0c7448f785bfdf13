/*
 * Reports recorded statistics from the session's statistics management as a built-in procedure
 * with five call forms: no arguments, or one to four strings that narrow the scope. The
 * constructor picks the matching getRecordedStatistics overload by argument count and keeps the
 * returned iterator. next() advances that iterator, and fillHolders copies the current record into
 * fourteen holders. Each cardinality value is paired with its own timestamp, and both are set to
 * null together when that value is not available. close() and cancel() do nothing.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.RecordedStatisticsIterator;
import com.torvevia.datafederator.server.metadata.StatisticsManagement;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;

public class ProcedureGetRecordedStatistics extends AbstractBuiltInProcedure
{
    private static final String NAME = "getRecordedStatistics";
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_RECORDED_STATISTICS";

    /**
     * Fourteen result columns, where position i matches COLUMN_TYPES[i] and holder i in
     * fillHolders. Columns 4-5, 6-7 and 8-9 are value/timestamp pairs fed by the iterator's value,
     * user value and source value respectively.
     */
    private static final String[] COLUMN_NAMES = {"CATALOG", "SCHEMA", "TABLE", "COLUMN",
                                                  "CARDINALITY", "TIMESTAMP",
                                                  "USER_CARDINALITY", "USER_TIMESTAMP",
                                                  "CONNECTOR_CARDINALITY", "CONNECTOR_TIMESTAMP",
                                                  "POLICY", "USAGE_WEIGHT", "LAST_TIME_REQUESTED",
                                                  "NUMBER_OF_REQUESTS"};
    /**
     * The casts in fillHolders assume DecimalHolder for DECIMAL, TimestampHolder for TIMESTAMP and
     * DoubleHolder for the single DOUBLE column, so edits here must be mirrored there.
     */
    private static final int[] COLUMN_TYPES = {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING,
                                               WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP,
                                               WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP,
                                               WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP,
                                               WrapperTypes.STRING, WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP,
                                               WrapperTypes.DOUBLE};

    /**
     * Matches a call with no arguments. It reaches the default branch of the constructor's switch,
     * which calls the no-argument getRecordedStatistics.
     */
    private static final ProcedureSignature DEFAULT_SIGNATURE = new ProcedureSignatureImpl(NAME,
                                                                          new int[0],
                                                                          COLUMN_TYPES, COLUMN_NAMES);
    /**
     * Four strings, the longest form. Every variant shares the same output columns, so only the
     * argument count tells them apart in the constructor.
     */
    private static final ProcedureSignature RECORDED_COLUMN = new ProcedureSignatureImpl(NAME,
                                                                                         new int[] {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING},
                                                                                         COLUMN_TYPES, COLUMN_NAMES);

    private static final ProcedureSignature RECORDED_TABLE = new ProcedureSignatureImpl(NAME,
                                                                                        new int[] {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING},
                                                                                        COLUMN_TYPES, COLUMN_NAMES);

    private static final ProcedureSignature RECORDED_SCHEMA = new ProcedureSignatureImpl(NAME,
                                                                                         new int[] {WrapperTypes.STRING, WrapperTypes.STRING},
                                                                                         COLUMN_TYPES, COLUMN_NAMES);

    /**
     * One string, dispatched to the single-argument overload; by column order this first value is
     * the catalog.
     */
    private static final ProcedureSignature RECORDED_CATALOG = new ProcedureSignatureImpl(NAME,
                                                                                          new int[] {WrapperTypes.STRING},
                                                                                          COLUMN_TYPES, COLUMN_NAMES);

    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            // All five forms are offered. They differ only in input arity (0 to 4), which is what
            // lets the constructor switch on arguments.length.
            private final ProcedureSignature[] signatures = new ProcedureSignature[] {DEFAULT_SIGNATURE,
                                                                                      RECORDED_COLUMN,
                                                                                      RECORDED_TABLE,
                                                                                      RECORDED_SCHEMA,
                                                                                      RECORDED_CATALOG};

            @Override
            public String getName()
            {
                return NAME;
            }

            @Override
            public String getDescription(Locale language)
            {
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, language);
            }

            @Override
            public ProcedureSignature[] getSignatures()
            {
                return signatures;
            }

            @Override
            public ProcedureExecution getInstance(ProcedureSignature signature,
                                                  ProcedureArgument[] arguments,
                                                  ServerQueryContext context) throws LeSelectException
            {
                // Creating the execution performs the statistics lookup at once, because the
                // constructor calls getRecordedStatistics.
                return new ProcedureGetRecordedStatistics(signature, arguments, context);
            }
        };
    }

    /**
     * Cursor over the selected records. It is assigned in the constructor for every argument count
     * and read by next() and fillHolders.
     */
    private RecordedStatisticsIterator stats;
    /**
     * Statistics service for the query's session, obtained from the metadata manager.
     */
    private StatisticsManagement statisticsManager;

    /**
     * Construct a new procedure to get the list of recorded statistics.
     * @param signature signature which has matched this procedure during expand phase.
     * @param arguments arguments given to the procedure.
     */
    public ProcedureGetRecordedStatistics(ProcedureSignature signature,
                                          ProcedureArgument[] arguments,
                                          ServerQueryContext queryContext) throws LeSelectException
    {
        super(signature, arguments, queryContext);

        MetaDataManager metadataManager = MetaDataManager.getInstance();
        statisticsManager = metadataManager.getStatisticManagement(queryContext.getQuerySession());

        // Chooses the overload by arity; for example, two arguments call
        // getRecordedStatistics(arg0, arg1). Any count outside 1 to 4, including the 0 of
        // DEFAULT_SIGNATURE, goes to the no-argument overload.
        switch (arguments.length)
        {
        case 1:
            stats = statisticsManager.getRecordedStatistics(arguments[0].stringValue());
            break;

        case 2:
            stats = statisticsManager.getRecordedStatistics(arguments[0].stringValue(),
                                                            arguments[1].stringValue());
            break;

        case 3:
            stats = statisticsManager.getRecordedStatistics(arguments[0].stringValue(),
                                                            arguments[1].stringValue(),
                                                            arguments[2].stringValue());
            break;

        case 4:
            stats = statisticsManager.getRecordedStatistics(arguments[0].stringValue(),
                                                            arguments[1].stringValue(),
                                                            arguments[2].stringValue(),
                                                            arguments[3].stringValue());
            break;

        default:
            stats = statisticsManager.getRecordedStatistics();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean next() throws LeSelectException
    {
        // On false the holders are left as the previous row set them.
        if (stats.next())
        {
            fillHolders();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Copies the current record. Columns 0-2 are always flagged non-null, and column 3 depends on
     * a column name being present. LAST_TIME_REQUESTED multiplies a minute count by 60000, so 3
     * gives a Timestamp 180000 ms after the epoch. USAGE_WEIGHT becomes a BigDecimal, and
     * NUMBER_OF_REQUESTS goes to a double holder.
     */
    private void fillHolders() throws LeSelectException
    {
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = stats.getCatalogName();

        ((StringHolder) valueHolders[1]).isNull = false;
        ((StringHolder) valueHolders[1]).value = stats.getSchemaName();

        ((StringHolder) valueHolders[2]).isNull = false;
        ((StringHolder) valueHolders[2]).value = stats.getTableName();

        // A null column name gives a NULL column rather than a null value flagged as present.
        if (stats.getColumnName() != null)
        {
            ((StringHolder) valueHolders[3]).isNull = false;
            ((StringHolder) valueHolders[3]).value = stats.getColumnName();
        }
        else
        {
            ((StringHolder)valueHolders[3]).isNull = true;
        }

        // The value and its timestamp both depend on isValueAvailable, so CARDINALITY and
        // TIMESTAMP are null together.
        if (stats.isValueAvailable())
        {
            ((DecimalHolder) valueHolders[4]).isNull = false;
            ((DecimalHolder) valueHolders[4]).value = BigDecimal.valueOf(stats.getValue());
        }
        else
        {
            ((DecimalHolder) valueHolders[4]).isNull = true;
        }


        // getLastUpdateTime is passed straight to the Timestamp constructor, so it is taken as
        // milliseconds since the epoch, unlike the minute-based request time.
        if (stats.isValueAvailable())
        {
            ((TimestampHolder) valueHolders[5]).isNull = false;
            ((TimestampHolder) valueHolders[5]).value = new Timestamp(stats.getLastUpdateTime());
        }
        else
        {
            ((TimestampHolder) valueHolders[5]).isNull = true;
        }

        // User columns 6 and 7 follow the same paired rule using isUserValueAvailable.
        if (stats.isUserValueAvailable())
        {
            ((DecimalHolder) valueHolders[6]).isNull = false;
            ((DecimalHolder) valueHolders[6]).value = BigDecimal.valueOf(stats.getUserValue());
        }
        else
        {
            ((DecimalHolder) valueHolders[6]).isNull = true;
        }

        if (stats.isUserValueAvailable())
        {
            ((TimestampHolder) valueHolders[7]).isNull = false;
            ((TimestampHolder) valueHolders[7]).value = new Timestamp(stats.getUserLastUpdateTime());
        }
        else
        {
            ((TimestampHolder) valueHolders[7]).isNull = true;
        }

        // Connector columns 8 and 9 are filled from the source value and the source update time
        // under isSourceValueAvailable.
        if (stats.isSourceValueAvailable())
        {
            ((DecimalHolder) valueHolders[8]).isNull = false;
            ((DecimalHolder) valueHolders[8]).value = BigDecimal.valueOf(stats.getSourceValue());
        }
        else
        {
            ((DecimalHolder) valueHolders[8]).isNull = true;
        }

        if (stats.isSourceValueAvailable())
        {
            ((TimestampHolder) valueHolders[9]).isNull = false;
            ((TimestampHolder) valueHolders[9]).value = new Timestamp(stats.getSourceLastUpdateTime());
        }
        else
        {
            ((TimestampHolder) valueHolders[9]).isNull = true;
        }

        ((StringHolder) valueHolders[10]).isNull = false;
        ((StringHolder) valueHolders[10]).value = stats.getPolicy().toString();

        ((DecimalHolder) valueHolders[11]).isNull = false;
        ((DecimalHolder) valueHolders[11]).value = BigDecimal.valueOf(stats.getUsageWeight());

        // scaled from minutes to milliseconds
        ((TimestampHolder) valueHolders[12]).isNull = false;
        ((TimestampHolder) valueHolders[12]).value = new Timestamp(stats.getLastRequestTime() * 60000L);

        ((DoubleHolder) valueHolders[13]).isNull = false;
        ((DoubleHolder) valueHolders[13]).value = stats.getNumberOfRequests();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#close()
     */
    public void close()
    {
        // noop
    }

    /**
     * Returns the same name that the routine entry publishes.
     */
    public String getName()
    {
        return NAME;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#cancel()
     */
    public void cancel()
    {
        // noop
    }

}
