/*
 * Built-in procedure that takes one SQL text, analyses and plans it, and reports which table and
 * column statistics that plan needs. The constructor does all the work: it analyses the SQL,
 * builds an initial plan and a CQG from it, and runs the output-variable, projected-variable,
 * domain and statistics annotation passes over the CQG root. It then takes the needed-statistics
 * iterator from the query context's statistic provider cache. Because this happens eagerly, any
 * exception from analysis or planning comes out of the constructor, and so out of getInstance.
 * next() then moves through that iterator, copying each entry into the eleven inherited value
 * holders, one row per statistic. close() and cancel() are empty.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.ExpressionTreeFactory;
import com.torvevia.datafederator.server.engine.Query;
import com.torvevia.datafederator.server.engine.QueryAnalyser;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.analyser.AnalysedSQLQueryImpl;
import com.torvevia.datafederator.server.engine.analyser.QueryAnalyserImpl;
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
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.QueryOptimizerImpl;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsUtility;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.StatisticsIterator;
import com.torvevia.datafederator.server.metadata.statistic.QueryServerStatisticProviderCache;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Get all needed statistics.
 */
public class ProcedureGetAllNeededStatistics extends AbstractBuiltInProcedure
{

    /**
     * Public name under which the procedure is registered; the entry's getName and this class's
     * getName both return it.
     */
    public static final String NAME = "getAllNeededStatistics";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_ALL_NEEDED_STATISTICS";

    /**
     * Eleven result columns, where index i matches COLUMN_TYPES[i] and valueHolders[i] in
     * fillHolders. After the four name columns come three cardinality/timestamp pairs (overall,
     * user, connector) and then the policy, so adding a column means changing both arrays and
     * fillHolders together.
     */
    private static final String[] COLUMN_NAMES =
    { "CATALOG", "SCHEMA", "TABLE", "COLUMN", "CARDINALITY", "TIMESTAMP", "USER_CARDINALITY", "USER_TIMESTAMP", "CONNECTOR_CARDINALITY", "CONNECTOR_TIMESTAMP", "POLICY" };

    /**
     * The casts in fillHolders assume the holder at each index fits this type: STRING to
     * StringHolder, DECIMAL to DecimalHolder, TIMESTAMP to TimestampHolder.
     */
    private static final int[] COLUMN_TYPES =
    { WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP, WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP, WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP, WrapperTypes.STRING };

    /**
     * Only one signature exists, and its single STRING argument carries the SQL text that the
     * constructor reads as arguments[0].
     */
    private static final ProcedureSignature ALL_STATISTICS = new ProcedureSignatureImpl(NAME, // name
            new int[]
            { WrapperTypes.STRING }, // arguments
            COLUMN_TYPES, // result types
            COLUMN_NAMES // column names
    );

    /**
     * Each call returns a new anonymous entry, and each getInstance call on that entry builds a
     * fresh execution, so no analysis state is shared between calls.
     */
    public static ProcedureEntry getRoutineEntry()
    {
        return new ProcedureEntry()
        {
            // One-element array, so the procedure exposes exactly the ALL_STATISTICS signature.
            private final ProcedureSignature[] SIGNATURES =
            { ALL_STATISTICS };

            public String getName()
            {
                return NAME;
            }

            public String getDescription(Locale locale)
            {
                return ProcedureDescriptionHelper.getDescription(
                        DESCRIPTION_KEY,
                        locale);
            }

            public ProcedureSignature[] getSignatures()
            {
                return SIGNATURES;
            }

            // The signature and arguments are passed through unchanged; this method does not check
            // them against SIGNATURES.
            public ProcedureExecution getInstance(
                    ProcedureSignature signature,
                    ProcedureArgument[] arguments,
                    ServerQueryContext queryContext) throws LeSelectException
            {
                return new ProcedureGetAllNeededStatistics(
                        signature,
                        arguments,
                        queryContext);
            }
        };
    }

    // The result iterator.
    private StatisticsIterator stats;

    /**
     * Runs the full analyse, plan and annotate chain up front, so by the time next() is first
     * called the needed statistics are already collected in the provider cache.
     */
    public ProcedureGetAllNeededStatistics(ProcedureSignature signature, ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
    {

        super(signature, arguments, queryContext);

        // Analyse the query and create sql query object
        Query query = null;
        QueryAnalyser queryAnalyser = new QueryAnalyserImpl();
        String sql = new String();
        sql = arguments[0].stringValue();
        // The cast requires the analyser to return an AnalysedSQLQueryImpl; any other
        // implementation would raise ClassCastException here.
        query = (AnalysedSQLQueryImpl) queryAnalyser.analyse(sql, queryContext);

        // Create the Optimizer and Query tree
        QueryOptimizerImpl queryOptimizer = new QueryOptimizerImpl();
        ExpressionTreeFactory etf = new ExpressionTreeFactoryImpl(queryContext);
        // The expression tree factory is bound to the same query context as the analysis, so the
        // plan resolves names in that session.
        PlanNode initialPlan = queryOptimizer.generateInitialPlan((AnalysedSQLQuery) query, queryContext, etf);

        // The CQG is built
        CQG cqg = AQGFactory.buildCQG(initialPlan);

        // Computation of all the annotations.
        // OutputVar computer
        BottomUpAnnotationComputer<OutputVarAnnotation> outputVarcomputer = new OutputVarComputer();
        // Each builder wraps the computer for one annotation kind; the builders are only created
        // here, and the annotations are computed by the build calls further down, in a fixed
        // order.
        BottomUpAnnotationBuilder<OutputVarAnnotation> outputVarbuilder = new BottomUpAnnotationBuilder<OutputVarAnnotation>(outputVarcomputer);

        // Domain computer
        BottomUpAnnotationComputer<DomainAnnotation<PlanVariable>> domainComputer = new DomainComputer();
        BottomUpAnnotationBuilder<DomainAnnotation<PlanVariable>> domainVarbuilder = new BottomUpAnnotationBuilder<DomainAnnotation<PlanVariable>>(domainComputer);

        // ProjectedVar computer
        TopDownAnnotationComputer<ProjectedVarAnnotation> proVarcomputer = new ProjectedVarComputer();
        // The projected-variable pass is top-down, so unlike the other two it is started from the
        // root with an explicit set of variables.
        TopDownAnnotationBuilder<ProjectedVarAnnotation> proVarbuilder = new TopDownAnnotationBuilder<ProjectedVarAnnotation>(proVarcomputer);

        // Compute the annotations and store the statistics
        // recursively for the entire query

        // The outputVar annotation is computed
        outputVarbuilder.buildAnnotationFor(cqg.getRoot());

        // The ProjectedVar annotation is computed
        proVarbuilder.buildAnnotationFrom(cqg.getRoot(), cqg.getRoot().getOutputVariables());

        // The Domain annotation is computed
        domainVarbuilder.buildAnnotationFor(cqg.getRoot());

        // The Statistic annotation is computed and statistics are stored
        StatisticsUtility su = new StatisticsUtility();
        // Must run after the three annotation passes above, and before the provider cache is read,
        // since the needed statistics are read from the cache only after this call returns.
        su.computeStatistics(cqg.getRoot(), cqg.getRoot().getOutputVariables());

        // Collects the missing statistics
        QueryServerStatisticProviderCache qsc = (QueryServerStatisticProviderCache) queryContext.getStatisticsProvider();
        // Requires the context's statistics provider to be a QueryServerStatisticProviderCache,
        // otherwise ClassCastException. The returned iterator is kept in stats and read row by row
        // by next().
        stats = qsc.getNeededStatistics();

    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#next()
     * @throws LeSelectException
     */
    public boolean next() throws LeSelectException
    {
        // Each true return leaves the holders set to the current statistic; on false the holders
        // keep the last row's values and are not cleared.
        if (stats.next())
        {
            // Holders are filled only after a successful advance, so the getters always read a
            // valid current entry.
            fillHolders();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Fill the holders from the stats.
     */
    private void fillHolders() throws LeSelectException
    {
        // The holders are inherited from the base class, so they can be accessed directly.
        // The value are, of course, different for each indice...
        ((StringHolder) valueHolders[0]).isNull = false;
        ((StringHolder) valueHolders[0]).value = stats.getCatalogName();

        ((StringHolder) valueHolders[1]).isNull = false;
        ((StringHolder) valueHolders[1]).value = stats.getSchemaName();

        // get the table and column names
        ((StringHolder) valueHolders[2]).isNull = false;
        ((StringHolder) valueHolders[2]).value = stats.getTableName();

        // Only the column name is checked for null. A null name becomes SQL NULL in COLUMN, while
        // catalog, schema and table are always marked non-null even if their getter returns null.
        if (stats.getColumnName() != null)
        {
            ((StringHolder) valueHolders[3]).isNull = false;
            ((StringHolder) valueHolders[3]).value = stats.getColumnName();
        }
        else
        {
            ((StringHolder) valueHolders[3]).isNull = true;
        }

        // CARDINALITY and TIMESTAMP share one availability flag, so they are null or non-null
        // together; the cardinality is converted with BigDecimal.valueOf.
        if (stats.isValueAvailable())
        {
            ((DecimalHolder) valueHolders[4]).isNull = false;
            ((DecimalHolder) valueHolders[4]).value = java.math.BigDecimal.valueOf(stats.getValue());
        }
        else
        {
            ((DecimalHolder) valueHolders[4]).isNull = true;
        }

        // The last update time is passed to the Timestamp(long) constructor, which reads it as
        // milliseconds since the epoch.
        if (stats.isValueAvailable())
        {
            ((TimestampHolder) valueHolders[5]).isNull = false;
            ((TimestampHolder) valueHolders[5]).value = new Timestamp(stats.getLastUpdateTime());
        }
        else
        {
            ((TimestampHolder) valueHolders[5]).isNull = true;
        }

        // The USER_ pair is gated by isUserValueAvailable and filled from the user getters,
        // independent of the overall value.
        if (stats.isUserValueAvailable())
        {
            ((DecimalHolder) valueHolders[6]).isNull = false;
            ((DecimalHolder) valueHolders[6]).value = java.math.BigDecimal.valueOf(stats.getUserValue());
        }
        else
        {
            ((DecimalHolder) valueHolders[6]).isNull = true;
        }

        // Same millisecond conversion as above, applied to the user update time.
        if (stats.isUserValueAvailable())
        {
            ((TimestampHolder) valueHolders[7]).isNull = false;
            ((TimestampHolder) valueHolders[7]).value = new Timestamp(stats.getUserLastUpdateTime());
        }
        else
        {
            ((TimestampHolder) valueHolders[7]).isNull = true;
        }

        // The CONNECTOR_ columns are filled from the source getters and gated by
        // isSourceValueAvailable.
        if (stats.isSourceValueAvailable())
        {
            ((DecimalHolder) valueHolders[8]).isNull = false;
            ((DecimalHolder) valueHolders[8]).value = java.math.BigDecimal.valueOf(stats.getSourceValue());
        }
        else
        {
            ((DecimalHolder) valueHolders[8]).isNull = true;
        }

        // A missing source value nulls both CONNECTOR_CARDINALITY and CONNECTOR_TIMESTAMP
        // together.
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

    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#close()
     */
    public void close()
    {
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#cancel()
     */
    public void cancel()
    {
    }

    /**
     * @see com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution#getName()
     */
    public String getName()
    {
        return NAME;
    }
}
