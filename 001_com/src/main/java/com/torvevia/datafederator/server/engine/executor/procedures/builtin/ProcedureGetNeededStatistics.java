/*
 * Analyses and optimizes the SQL text given as the only argument, then returns as rows the
 * statistics that the query context's statistics provider lists as needed; this is the built-in
 * procedure getNeededStatistics. The constructor runs analysis and then plan generation on the
 * caller's query context, reads the needed-statistics iterator from that context's provider, and
 * closes the analysed query in a finally block. No plan is executed here. Each next() advances the
 * iterator and fills eleven holders, where each cardinality and its timestamp are null when the
 * matching value is not available. close and cancel do nothing.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.Query;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.QueryExecutor;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.analyser.AnalysedSQLQueryImpl;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
import com.torvevia.datafederator.server.engine.executor.QueryExecutorImpl;
import com.torvevia.datafederator.server.engine.executor.factory.ExpressionTreeFactoryImpl;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.engine.optimizer.QueryOptimizerImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.StatisticsIterator;
import com.torvevia.datafederator.server.metadata.statistic.QueryServerStatisticProviderCache;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Returns the list of statistics needed for the query to be optimal.
 */
public class ProcedureGetNeededStatistics extends AbstractBuiltInProcedure {

    // region CLASS MEMBERS

    /* ************************************************************************************************************	
      *********** CONSTANTS
      *  ***********************************************************************************************************/
    /**
     * The name of the routine stored procedure.
     */
    public static final String NAME = "getNeededStatistics";

    /**
     * The message key for the routine description.
     */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_NEEDED_STATISTICS";

    /**
     * The name of the columns returned by the procedure.
     */
    private static final String[] COLUMN_NAMES = {
            "CATALOG",
            "SCHEMA",
            "TABLE",
            "COLUMN",
            "CARDINALITY",
            "TIMESTAMP",
            "USER_CARDINALITY",
            "USER_TIMESTAMP",
            "CONNECTOR_CARDINALITY",
            "CONNECTOR_TIMESTAMP",
            "POLICY"};

    /**
     * The types of the columns returned by the procedure.
     */
    private static final int[] COLUMN_TYPES = {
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
            WrapperTypes.STRING};

    /**
     * The signature of the procedure.
     */
    private static final ProcedureSignature MINIMUM_STATISTICS = new ProcedureSignatureImpl(
            NAME,
            new int[] { WrapperTypes.STRING },
            COLUMN_TYPES,
            COLUMN_NAMES);

    /* ************************************************************************************************************
      *                                  Static Methods
      ************************************************************************************************************ */
    /**
     * @return the instance description used to register the routine as a 
     *         stored procedure.
     */
    public static ProcedureEntry getRoutineEntry() {
        // Only one signature is registered, with a single string argument that the constructor
        // reads as SQL text.
        return new ProcedureEntry() {

            /**
             * The signatures of this routine.
             */
            private final ProcedureSignature[] signatures = {MINIMUM_STATISTICS};

            public String getName() {
                return NAME;
            }

            public String getDescription(Locale locale) {
                return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }

            public ProcedureSignature[] getSignatures() {
                return signatures;
            }

            public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException {
                // Analysis and optimization happen inside this constructor call, so errors in the
                // SQL text surface when the instance is created.
                return new ProcedureGetNeededStatistics(signature, arguments, queryContext);
            }
        };
    }

    /* ************************************************************************************************************	
     *********** VARIABLES
     *  ************************************************************************************************************/
    /**
     * The iterator enumerating the needed statistics.
     */
    private StatisticsIterator stats;

    // endregion

    /* ************************************************************************************************************	
    	*********** CONSTRUCTORS
    	*  ************************************************************************************************************/

    // region CONSTRUCTORS
    /**
     * Creates an instance of the procedure.
     * 
     * @param signature the procedure signature.
     * @param arguments the procedure arguments.
     * @param queryContext the query context.
     * @throws LeSelectException if anything goes wrong.
     */
    public ProcedureGetNeededStatistics(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException {
        super(signature, arguments, queryContext);

        // Extract the needed statistics from optimizing the query
        String sql = arguments[0].stringValue();

        // Declared outside the try so the finally block can close it; it stays null if analysis
        // throws, and then nothing is closed.
        Query query = null;

        try {
            // The context is switched to analysis before the analyser runs and to optimization
            // before the optimizer runs; both steps use this same context, which is also where the
            // statistics provider is read later.
            queryContext.startAnalyzing();

            QueryAnalyser queryAnalyser = new QueryAnalyserImpl();
            // The executor runs nothing here; it only supplies the plan factory that
            // generateBestPlan needs.
            QueryExecutor queryExecutor = new QueryExecutorImpl();
            // The result is cast to AnalysedSQLQueryImpl, so an analyser returning another Query
            // type fails with ClassCastException; holding it as a Query lets the finally block
            // close it.
            query = (AnalysedSQLQueryImpl) queryAnalyser.analyse(sql, queryContext);

            queryContext.startOptimizing();

            QueryOptimizerImpl queryOptimizer = new QueryOptimizerImpl();
            // The expression tree factory is bound to the same query context used for analysis.
            ExpressionTreeFactory expressionTreefactory = new ExpressionTreeFactoryImpl(queryContext);

            // Any result of this call is not kept; afterwards the procedure reads only the needed
            // statistics that the context's statistics provider reports.
            queryOptimizer.generateBestPlan((AnalysedSQLQuery) query, queryContext, expressionTreefactory,
                  queryExecutor.getPlanFactory(queryContext));

            /*
             * Retrieve and use the statistics provider to display the retrieved statistics
             */
            QueryServerStatisticProviderCache statisticsProviderCache = (QueryServerStatisticProviderCache) queryContext.getStatisticsProvider();
            // The provider must be a QueryServerStatisticProviderCache or the cast throws; its
            // needed-statistics iterator is the only row source for next().
            stats = statisticsProviderCache.getNeededStatistics();
        }

        finally {
            // The analysed query is closed whether optimization succeeded or threw, after the
            // statistics iterator has been taken; any exception still propagates out of the
            // constructor.
            if (query != null)
                query.close();
        }
    }

    // endregion

    /* ************************************************************************************************************	
    	*********** PROCEDURE EXECUTION IMPL
    	*  ************************************************************************************************************/

    // region PROCEDURE EXECUTION IMPL
    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#getName()
     */
    public String getName() {
        return NAME;
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#next()
     */
    public boolean next() throws LeSelectException {
        // Advances the statistics iterator one statistic; when it reports no more, false is
        // returned and the holders keep the previous row's values.
        if (stats.next()) {
            // fillHolders always marks catalog, schema, table and policy non-null, and nulls the
            // column holder when the statistic has no column. Each cardinality goes through
            // BigDecimal.valueOf and is tied to a timestamp built as epoch milliseconds from the
            // same availability flag. For example, a statistic with a user value but no connector
            // value fills USER_CARDINALITY and USER_TIMESTAMP and nulls CONNECTOR_CARDINALITY and
            // CONNECTOR_TIMESTAMP. The policy is written with toString, so getPolicy must return a
            // non-null value.
            fillHolders();
            return true;
        }
        return false;
    }

    /**
     * Fills the holders from the current statistic of the iterator.
     * 
     * @throws LeSelectException
     */
    private void fillHolders() throws LeSelectException {
        // Catalog
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = stats.getCatalogName();

        // Schema
        ((StringHolder) valueHolders[1]).isNull = false;
        ((StringHolder) valueHolders[1]).value = stats.getSchemaName();

        // Table
        ((StringHolder) valueHolders[2]).isNull = false;
        ((StringHolder) valueHolders[2]).value = stats.getTableName();

        // Column
        if (stats.getColumnName() != null) {
            ((StringHolder) valueHolders[3]).isNull = false;
            ((StringHolder) valueHolders[3]).value = stats.getColumnName();
        }
        else {
            ((StringHolder) valueHolders[3]).isNull = true;
        }

        // Cardinality
        if (stats.isValueAvailable()) {
            ((DecimalHolder) valueHolders[4]).isNull = false;
            ((DecimalHolder) valueHolders[4]).value = BigDecimal.valueOf(stats.getValue());
        }
        else {
            ((DecimalHolder) valueHolders[4]).isNull = true;
        }

        // Cardinality timestamp
        if (stats.isValueAvailable()) {
            ((TimestampHolder) valueHolders[5]).isNull = false;
            ((TimestampHolder) valueHolders[5]).value = new Timestamp(stats.getLastUpdateTime());
        }
        else {
            ((TimestampHolder) valueHolders[5]).isNull = true;
        }

        // User cardinality
        if (stats.isUserValueAvailable()) {
            ((DecimalHolder) valueHolders[6]).isNull = false;
            ((DecimalHolder) valueHolders[6]).value = BigDecimal.valueOf(stats.getUserValue());
        }
        else {
            ((DecimalHolder) valueHolders[6]).isNull = true;
        }

        // User cardinality timestamp
        if (stats.isUserValueAvailable()) {
            ((TimestampHolder) valueHolders[7]).isNull = false;
            ((TimestampHolder) valueHolders[7]).value = new Timestamp(stats.getUserLastUpdateTime());
        }
        else {
            ((TimestampHolder) valueHolders[7]).isNull = true;
        }

        // Connector cardinality
        if (stats.isSourceValueAvailable()) {
            ((DecimalHolder) valueHolders[8]).isNull = false;
            ((DecimalHolder) valueHolders[8]).value = BigDecimal.valueOf(stats.getSourceValue());
        }
        else {
            ((DecimalHolder) valueHolders[8]).isNull = true;
        }

        // Connector cardinality timestamp
        if (stats.isSourceValueAvailable()) {
            ((TimestampHolder) valueHolders[9]).isNull = false;
            ((TimestampHolder) valueHolders[9]).value = new Timestamp(stats.getSourceLastUpdateTime());
        }
        else {
            ((TimestampHolder) valueHolders[9]).isNull = true;
        }

        // Policy
        ((StringHolder) valueHolders[10]).isNull = false;
        ((StringHolder) valueHolders[10]).value = stats.getPolicy().toString();
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#close()
     */
    public void close() {
        // nop
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.builtin.AbstractBuiltInProcedure#cancel()
     */
    public void cancel() {
        // nop
    }

    // endregion

}
