package com.torvevia.datafederator.server.engine.common;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.PreparedSubmit;
import com.torvevia.datafederator.server.engine.executor.SubmitableNode;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.List;

/**
 * Builds the operator trees of a query plan. Each operator comes in two forms: an executable form,
 * which runs inside the engine and takes collations and column data types for comparisons, and a
 * submitable form, which describes work sent to a source and carries no collations. The int[]
 * keyColsId arrays map each output column to an input column id, so an output's width equals the
 * array length. Every builder reports failure by throwing LeSelectException rather than by
 * returning null.
 */
public interface QueryPlanFactory {

    /**
     * Creates an executable submit query plan
     *
     * @param src the source to submit the query to
     * @param submittedPlan the submitted plan
     * @param parameters the query parameter set not null
     * @param keyColsId columns to return
     * @param keyColsIdSrc input columns
     * @return an Executable submit query plan
     * @throws LeSelectException if some parameters cannot be used for binding
     */
    QueryPlan genExecutableSubmit(Source src, QueryPlan submittedPlan, QueryParameterSet parameters,
            int[] keyColsId, int[] keyColsIdSrc) throws LeSelectException;

    /**
     * Creates a prepared submit
     *
     * @param context the query context
     * @param src the source to submit the query to
     * @param submittedNode the node to submit
     * @param keyColsId columns to return
     * @return a prepared submit
     * @throws LeSelectException no executor created
     */
    PreparedSubmit genExecutablePreparedSubmit(ServerQueryContext context, Source src, SubmitableNode submittedNode,
            int[] keyColsId) throws LeSelectException;

    /**
     * Creates an executable submit for an update
     *
     * @param src the source to submit the update to
     * @param submittedPlan the submitted plan
     * @param keyColsId columns to return
     * @return an executable submit update plan
     * @throws LeSelectException no executor created
     */
    QueryPlan genExecutableSubmitUpdate(Source src, QueryPlan submittedPlan, int[] keyColsId)
            throws LeSelectException;
    
    /**
     * Creates an asynchronous submit
     * 
     * @param src the source to submit the query to
     * @param submitPlan the plan to submit this source
     * @param parameters the query parameter set 
     * @param keyColsId columns to return
     * @param keyColsIdSrc input columns
     * @return an asynchronous submit
     * @throws LeSelectException if some parameters cannot be used for binding
     */
    QueryPlan genExecutableAsyncSubmit(Source src, QueryPlan submitPlan, QueryParameterSet parameters,
            int[] keyColsId, int[] keyColsIdSrc) throws LeSelectException;

    /**
     * Create a scheduler on the submit plan
     *
     * @param plan the plan to schedule
     * @param cols the columns id to pick up in plan
     * @return a scheduler operator
     * @throws LeSelectException no executor created
     */
    QueryPlan genExecutableScheduler(QueryPlan plan, int[] cols) throws LeSelectException;

    /**
     * Builds an executable selection operator
     *
     * @param plan - the plan to filter
     * @param condition - the condition to use for filtering
     * @param keyColsId - mapping from output columns to input ones
     * @return an executable selection operator
     * @throws LeSelectException no executor created
     */
    QueryPlan genExecutableFilter(QueryPlan plan, ExpressionTree condition, int[] keyColsId)
            throws LeSelectException;

    /**
     * Builds an executable partial selection operator
     *
     * @param plan - the plan to filter
     * @param condition - the condition used to prune tuples
     * @param keyColsId - mapping from output columns to input ones
     * @return an executable prune operator
     * @throws LeSelectException no executor created
     */
    QueryPlan genExecutablePrune(QueryPlan plan, ExpressionTree condition, int[] keyColsId)
            throws LeSelectException;

    /**
     * Builds an executable project operator
     *
     * @param plan - the plan to project
     * @param keyColsId - mapping from output columns to input ones
     * @return an executable projection operator
     * @throws LeSelectException no executor created
     */
    QueryPlan genExecutableProject(QueryPlan plan, int[] keyColsId) throws LeSelectException;

    /**
     * Builds an executable LeEvalOp
     *
     * @param plan the plan to evaluate
     * @param expressions the array of expressions
     * @param keyColsId the columns to return
     * @return the executable container for  the expression list
     * @throws LeSelectException no executor created
     */
    QueryPlan genExecutableEvaluate(QueryPlan plan, ExpressionTree[] expressions, int[] keyColsId)
            throws LeSelectException;

    /**
     * Builds an executable distinct operator
     *
     * @param plan the plan to filter
     * @param keyColsId columns to return
     * @param keyColsIdSrc input columns used by distinct
     * @param collations collations to apply on input columns
     * @param columnTypes the data types of the input columns
     * @return the executable distinct plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableDistinct(QueryPlan plan, int[] keyColsId, int[] keyColsIdSrc, Collation[] collations, int[] columnTypes)
            throws LeSelectException;

    /**
     * Builds an executable orderby operator
     *
     * @param plan plan to sort
     * @param keyColsId columns to return
     * @param ascending desc/asc flag for each keyColId input column
     * @param keyColsIdSrc input columns used by order by to sort
     * @param collations collations to apply on each column (may be null)
     * @param columnTypes the data types of the input columns
     * @return the executable orderby plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableOrderBy(QueryPlan plan, int[] keyColsId, boolean[] ascending, int[] keyColsIdSrc, Collation[] collations, int[] columnTypes)
            throws LeSelectException;

    /**
     * builds an executable aggregate operator
     *
     * @param plan the plan to aggregate
     * @param keyColsId columns to return
     * @param keyColsIdSrc the columns to aggregate
     * @param keyColsIdDist the columns to distinct for aggregation
     * @param aggrFcts Specifies which function will be used for the aggregation (See
     *            com.torvevia.datafederator.orb.db.commun.dux.jdbc.agg.Agg*Function )
     * @param collations collations to apply on input columns
     * @param columnTypes the data types of the input columns
     * @return the executable aggregate plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableAggregate(QueryPlan plan, int[] keyColsId, int[] keyColsIdSrc,
            boolean[] keyColsIdDist, int[] aggrFcts,
            Collation[] collations, int[] columnTypes) throws LeSelectException;

    /**
     * Builds an executable orderedaggregate operator
     *
     * @param plan the plan to aggregate
     * @param keyColsId columns to return
     * @param keyColsIdSrc the columns to aggregate
     * @param keyColsIdDist the columns to distinct for aggregation
     * @param aggrFcts Specifies which function will be used for the aggregation (See
     *            com.torvevia.datafederator.orb.db.commun.dux.jdbc.agg.Agg*Function )
     * @param collations collations to apply on each input column
     * @param columnTypes the data types of the result columns
     * @return the executable aggregate plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableOrderedAggregate(QueryPlan plan, int[] keyColsId, int[] keyColsIdSrc,
                                            boolean[] keyColsIdDist, int[] aggrFcts,
            Collation[] collations, int[] columnTypes) throws LeSelectException;

    /**
     * Builds an executable groupbyaggregate operator
     *
     * @param plan the plan to aggregate
     * @param keyColsId columns to return
     * @param keyColsIdSrc the columns used to sort the plan to aggregate
     * @param keyColsIdDist the columns to distinct for aggregation
     * @param keyColsIdSpecialFlag the columns for which special aggregation methods are required
     * @param collations collations to apply on input columns
     * @param specialCollations collations to apply on special input columns
     * @param groupColsSort the group columns sort
     * @param columnTypes the data types of the input columns
     * @return the executable groupbyaggregate plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableGroupByAggregate(QueryPlan plan, int[] keyColsId, int[] keyColsIdSrc,
            boolean[] keyColsIdDist, Collation[] collations, int[] keyColsIdSpecialFlag,
            Collation[] specialCollations, int[] groupColsSort, int[] columnTypes) throws LeSelectException;

    /**
     * Builds an executable ordered groupbyaggregate operator
     *
     * @param plan the plan to aggregate
     * @param keyColsId columns to return
     * @param keyColsIdSrc the columns used to sort the plan to aggregate
     * @param keyColsIdDist the columns to distinct for aggregation
     * @param keyColsIdSpecialFlag the columns for which special aggregation methods are required
     * @param collations collations to apply on each input column
     * @param specialCollations collations to apply on special input columns
     * @param groupColsSort the group columns sort
     * @param columnTypes the data types of the result columns
     * @return the executable groupbyaggregate plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableOrderedGroupByAggregate(QueryPlan plan, int[] keyColsId,
                                                   int[] keyColsIdSrc, boolean[] keyColsIdDist,
                                                   Collation[] collations,
            int[] keyColsIdSpecialFlag, Collation[] specialCollations, int[] groupColsSort,
            int[] columnTypes) throws LeSelectException;

    /**
     * builds an executable analyticpartitionby operator
     *
     * @param plan the plan calculate analytic on
     * @param functionKinds the list of functions
     * @param collations collations to apply on each input column
     * @param partitionByKeyIds the list of columns id for partition part (per function)
     * @param orderByKeyIds the list of columns id for orderBy part (per function)
     * @param partitionByCollations the list of partitionBy collations
     * @param orderByKeyTypes the list of orderBy datatypes
     * @param orderByKeyOrders  the list of orderBy orders (ASC or DESC)
     * @param orderByKeyCollations the list of orderBy collations
     * @param columnTypes the data types of the result columns
     * @return the executable analticpartitionby plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableAnalyticPartitionBy(QueryPlan plan, short[] functionKinds,
                                               Collation[] collations,
                                               int[][] partitionByKeyIds, int[][] orderByKeyIds,
                                               Collation[][] partitionByCollations,
                                               int[][] orderByKeyTypes, boolean[][] orderByKeyOrders,
                                               Collation[][] orderByKeyCollations,
                                               int[] columnTypes) throws LeSelectException;

    /**
     * Builds an executable union operator
     *
     * @param plans the list of plans to union
     * @param isDistinct implies an out of plans distinct
     * @param keyColsId columns to return
     * @param columnTypes the data types of the result columns
     * @return the executable union
     */
    QueryPlan genExecutableUnion(QueryPlan[] plans, boolean isDistinct, int[] keyColsId, int[] columnTypes)
            throws LeSelectException;

    /**
     * Builds an executable set operator
     *
     * @param operator bof operator id as defined in bofConstant (for example
     *            BofDqlConst.INTERSECT_OPERATOR)
     * @param plans The two plans to merge
     * @param keyColsId columns to return
     * @param ascending order for each column
     * @param keyColsIdSrc the columns to aggregate
     * @param collations collations to apply on each input column
     * @param columnTypes the data types of the result columns
     * @return the executable ordered set
     * @throws LeSelectException of executable cannot be created
     */
    QueryPlan genExecutableOrderedSet(int operator, QueryPlan[] plans, int[] keyColsId,
                                      boolean[] ascending, int[] keyColsIdSrc,
                                      Collation[] collations, int[] columnTypes)
        throws LeSelectException;

    /**
     * builds an executable NestedLoopJoin operator
     *
     * @param left : plan to join
     * @param right : plan to join
     * @param noEmptySet : one side may be returned if opposite side is empty
     * @param condition : filter on cartesian product (may be null)
     * @param keyColsId : columns to return
     * @return the executable NestedLoopJoin
     * @throws LeSelectException on failure
     */
    QueryPlan genExecutableNestedLoopJoin(QueryPlan left, QueryPlan right, boolean noEmptySet,
                                          ExpressionTree condition, int[] keyColsId)
        throws LeSelectException;

    /**
     * builds an executable bindjoin operator
     *
     * @param left the top plan
     * @param rightSource the source to be bindjoin
     * @param right the query to be send to rightSource
     * @param bindColsIdLeft the array of columns to bind from the left plan
     * @param keyColsId the columns to return
     * @return the executable BindJoin plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableBindJoin(QueryPlan left, Source rightSource, QueryPlan right,
            int[] bindColsIdLeft, int[] keyColsId) throws LeSelectException;

    /**
     * builds an executable hashjoin operator
     *
     * @param left the top plan
     * @param right the side used to build the hash table
     * @param equiJoinKeysLeft the key columns id for the left plan
     * @param equiJoinKeysRight the key columns id for the right plan
     * @param keyColsId the columns to return
     * @param collations collations to apply on each input column
     * @param columnTypes the data types of the result columns
     * @return the executable HashJoin plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableHashJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
            int[] equiJoinKeysRight, int[] keyColsId, Collation[] collations, int[] columnTypes)
            throws LeSelectException;

    /**
     * builds an executable mergejoin operator
     *
     * @param left the top plan
     * @param right the right plan
     * @param equiJoinKeysLeft the key columns id for the left plan
     * @param equiJoinKeysRight the key columns id for the right plan
     * @param ascending
     * @param keyColsId the columns to return
     * @param collations collations to apply on each input column
     * @param columnTypes the data types of the result columns
     * @param sortLimit
     * @param outer If need to produce an outer join
     * @return the executable MergeJoin plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableMergeJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
                                     int[] equiJoinKeysRight, boolean[] ascending, int[] keyColsId,
                                     Collation[] collations, int[] columnTypes,
                                     int sortLimit, boolean outer)
        throws LeSelectException;


    /**
     * builds an executable fullouterjoin operator
     *
     * @param left the left plan
     * @param right the right plan
     * @param noEmptySet
     * @param condition on join equivalent to JoinOp
     * @param keyColsId
     * @return the executable FullOuterJoin plan
     */
    QueryPlan genExecutableFullOuterJoin(QueryPlan left, QueryPlan right, boolean noEmptySet,
                                         ExpressionTree condition, int[] keyColsId)
        throws LeSelectException;


    /**
     * builds an executable hashleftouterjoin operator
     *
     * @param left the left plan
     * @param right the right plan
     * @param equiJoinKeysLeft equi to be used to build the hash table
     * @param equiJoinKeysRight
     * @param keyColsId
     * @param collations collations to apply on each input column
     * @param columnTypes the data types of the result columns
     * @return the executable HashLeftOuterJoin plan
     */
    QueryPlan genExecutableHashOuterJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
                                         int[] equiJoinKeysRight, int[] keyColsId, Collation[] collations,
                                         int[] columnTypes)
        throws LeSelectException;

    /**
     * builds an executable store operator
     *
     * @param plan the plan to materialize
     * @param keyColsId columns to return
     * @param fullSorted if final result must be sorted on all columns
     * @param fullDistinct if final result must be globally distinct
     * @return the executable store plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableStore(QueryPlan plan, int[] keyColsId, boolean fullSorted,
                                 boolean fullDistinct)
        throws LeSelectException;

    /**
     * builds an executable cache operator
     *
     * @param plan the plan to cache
     * @param keyColsId columns to return
     * @param doRegister true if cache must be registered for parallel exec protocole
     * @return the executable cache plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableCache(QueryPlan plan, int[] keyColsId, boolean doRegister)
            throws LeSelectException;


    /**
     * builds an executable cache operator
     *
     * @param plan
     * @param keyColsId columns to return
     * @param nbRefMax nb time the cache may be accessed by executeBCP
     * @return the executable cache plan
     * @throws LeSelectException cache cannot be created
     */
    QueryPlan genExecutableMultiAccessCache(QueryPlan plan, int[] keyColsId, Integer nbRefMax)
            throws LeSelectException;

    /**
     * builds an reference operator on an underlying multi access cache
     *
     * @param plan the executable cache
     * @param keyColsId columns to return
     * @return the executable cache plan
     * @throws LeSelectException reference cannot be created
     */
    QueryPlan genExecutableMultiAccessReference(QueryPlan plan, int[] keyColsId)
            throws LeSelectException;

    /**
     * builds an folding operator on an underlying multi access cache
     *
     * @param directFoldingId ID of the direct multi access cache (the one to bind to the operator)
     * @param keyColsId columns to return
     * @param keyColsFunction column containing condition to fold on
     * @param keyTypes column kept for key
     * @param valueTypes column kept for value
     * @return the executable cache plan
     * @throws LeSelectException reference cannot be created
     */
    QueryPlan genExecutableMultiAccessReference(int directFoldingId, int[] keyColsId,
            int[] keyColsFunction, int[] keyTypes, int[] valueTypes) throws LeSelectException;

    /**
     * builds an executable empty operator
     *
     * @param plan the plan to empty
     * @param keyColsId the columns keys of the plan
     * @return an empty plan
     * @throws LeSelectException no executable created
     */
    QueryPlan genExecutableEmpty(QueryPlan plan, int[] keyColsId) throws LeSelectException;

    /**
     * Left outer join by binding. Each row of the left plan supplies values for bindColsIdLeft,
     * and those values are sent with the right query to rightSource. Left rows that find no match
     * are still emitted. The parameters follow genExecutableBindJoin.
     */
    QueryPlan genExecutableLeftBindOuterJoin(QueryPlan left, Source rightSource, QueryPlan right,
                                             int[] bindColsIdLeft, int[] keyColsId)
        throws LeSelectException;

    /**
     * Executable left outer join over a condition, with the same parameters as
     * genExecutableNestedLoopJoin. The condition filters the cartesian product, and noEmptySet
     * decides whether one side may still be returned when the opposite side is empty.
     */
    QueryPlan genExecutableLeftOuterJoin(QueryPlan left, QueryPlan right, boolean noEmptySet,
                                         ExpressionTree condition, int[] keyColsId)
        throws LeSelectException;

    /**
     * Mirror of genExecutableLeftOuterJoin in which the right side is the preserved one. The
     * parameter order stays left then right, so callers must not swap the plans to get a right
     * join.
     */
    QueryPlan genExecutableRightOuterJoin(QueryPlan left, QueryPlan right, boolean noEmptySet,
                                          ExpressionTree condition, int[] keyColsId)
        throws LeSelectException;

    /**
     * Distinct that removes duplicates only up to limit, instead of producing a globally distinct
     * output. Duplicates may therefore remain in the result, so callers needing full distinctness
     * must still apply genExecutableDistinct or a store with fullDistinct.
     */
    QueryPlan genExecutablePartialDistinct(QueryPlan plan, int[] keyColsId, int[] keyColsIdSrc,
                                           Collation[] collations, int[] columnTypes,
                                           int limit)
        throws LeSelectException;

    /**
     * Reduces left by semi-joining it against each plan in rights. Index i of rights,
     * equiJoinKeysLeft, equiJoinKeysRight and semiJoinStrategy all describe the same right plan,
     * so the four arrays must have the same length. One collation applies to every key. The int
     * values cardinal and firstSourceCost are handed to the operator as they are.
     */
    QueryPlan genExecutablePartialSemiJoin(QueryPlan left, QueryPlan[] rights,
                                           int[][] equiJoinKeysLeft,
                                           int[][] equiJoinKeysRight, Collation collation,
                                           SemiJoinStrategy[] semiJoinStrategy,
                                           int cardinal, int firstSourceCost,
                                           int[] keyColsId) throws LeSelectException;

    /**
     * Same inputs as genExecutablePartialSemiJoin, plus keyColsIdSrc, the input columns used for
     * the partial distinct that is combined with the semi-join.
     */
    QueryPlan genExecutablePartialDistinctAndSemiJoin(QueryPlan left, QueryPlan[] rights,
                                                      int[][] equiJoinKeysLeft,
                                                      int[][] equiJoinKeysRight,
                                                      Collation collation,
                                                      SemiJoinStrategy[] semiJoinChoice,
                                                      int cardinal, int firstSourceCost,
                                                      int[] keyColsId, int[] keyColsIdSrc)
        throws LeSelectException;

    /**
     * Creates a submitable scan
     *
     * @param table table to scan
     * @param columnNames list of column names
     * @param columnIds list of column id to return
     * @param datatypes list of data types
     * @param keyColsId list of primary key column ids
     * @param cellKeys keys for each column id (may be null)
     * @return the submitable scan
     * @throws LeSelectException
     */
	QueryPlan genSubmitableScan(TableMetaData table, String[] columnNames, int[] columnIds, int[] datatypes, int[] keyColsId, int[] cellKeys)
			throws LeSelectException;

    /**
	 * Create a natively submitable query (update).
	 * Input columns map produced output columns. Therefore, the plan's output contains as many columns as mapped input ones. 
	 * 
	 * @param nativeQuery The native query in its source specific dialect.
	 * @param columnNames array of column names
	 * @param columnTypes array of column types
	 * @param columnScales array of column scales
	 * @return a native {@link QueryPlan}
	 * @throws LeSelectException in case of error
	 */
	QueryPlan genSubmitableNativeUpdateQuery(String nativeQuery, String[] columnNames, int[] columnTypes, int[] columnScales) throws LeSelectException;

	/**
	 * Create a natively submitable query (select).
	 * Input columns map produced output columns. Therefore, the plan's output contains as many columns as mapped input ones. 
	 * 
	 * @param nativeQuery The native query in its source specific dialect.
     * @param columns all undefined column
	 * @param columnNames array of column names
	 * @param columnTypes array of column types
	 * @param columnScales array of column scales
	 * @param pkColumnIds list of primary key column ids
	 * @param mappedInputColumnIds mapping from result columns to input ones
	 * @return a native {@link QueryPlan}
	 * @throws LeSelectException in case of error
	 */
	QueryPlan genSubmitableNativeSelectQuery(String nativeQuery, List<ExpressionNode> columns, String[] columnNames, int[] columnTypes, int[] columnScales, int[] pkColumnIds, int[] mappedInputColumnIds) throws LeSelectException;
	
	/**
	 * Creates a submitable project. This op is not intended for executable query
	 * plans, please use the corresponding ExecutableOperator.
	 *
	 * @param inputPlan input plan
     * @param keyColsId mapping from output columns to input ones
	 * @return the submitable project
	 * @throws LeSelectException in case of failure
	 */
	QueryPlan genSubmitableProject(QueryPlan inputPlan, int[] keyColsId) throws LeSelectException;

	/**
	 * Creates a submitable distinct. This op is not intended for executable query
	 * plans, please use the corresponding ExecutableOperator.
	 *
	 * @param inputPlan input plan
     * @param keyColsId output column keys
	 * @param keyColsIdSrc key columns to use for data source
	 * @return the submitable distinct operator
	 * @throws LeSelectException in case of failure
	 */
    QueryPlan genSubmitableDistinct(QueryPlan inputPlan, int[] keyColsId, int[] keyColsIdSrc) throws LeSelectException;

    /**
     * Creates a submitable OrderBy operator. This op is not intended for executable query
     * plans, please use the corresponding ExecutableOperator.
     *
     * @param inputPlan input plan
     * @param keyColsId output column keys
     * @param ascending ascending flag for each column
     * @param keyColsIdSrc key columns to use for data source
     * @return the submitable OrterBy operator
     * @throws LeSelectException in case of failure
     */
    QueryPlan genSubmitableOrderBy(QueryPlan inputPlan, int[] keyColsId, boolean[] ascending, int[] keyColsIdSrc) throws LeSelectException;

    /**
	 * Creates a submitable Aggregate operator. This op is not intended for executable query
	 * plans, please use the corresponding ExecutableOperator.
	 *
	 * @param inputPlan input plan
	 * @param keyColsId out key columns
	 * @param aggrColsId aggregate input columns
	 * @param keyColsIdDist distinct flags (used for aggregate)
	 * @param aggrFcts aggregate to apply to the input cols
     * @param multiplePlans true mean that the input plan will be combined with others
	 * @return the submitable plan
	 * @throws LeSelectException in case of failure
	 */
    QueryPlan genSubmitableAggregate(QueryPlan inputPlan, int[] keyColsId, int[] aggrColsId, boolean[] keyColsIdDist, int[] aggrFcts, boolean multiplePlans) throws LeSelectException;
    
    /**
	 * Creates a submitable GroupBy_Aggregate operator. This op is not intended for executable query
	 * plans, please use the corresponding ExecutableOperator.
	 *
	 * @param inputPlan input plan
	 * @param ordColsId order column ids (aggregation group by)
	 * @param aggrColsSrcId columns to aggregate
	 * @param aggrDistFlags distinct flags (used for aggregate)
	 * @param aggrFcts aggregate functions to apply to the input cols
	 * @param outColsId pass through columns 
	 * @param multiplePlans true mean that the input plan will be combined with others
	 * @return the submitable plan
	 * @throws LeSelectException in case of failure
	 */
    QueryPlan genSubmitableGroupByAggregate(QueryPlan inputPlan, int[] ordColsId, int[] aggrColsSrcId, boolean[] aggrDistFlags, int[] aggrFcts, int[] outColsId, boolean multiplePlans) throws LeSelectException;
    
    /**
     * Creates a submitable AnalyticPartitionBy. This op is not intended for executable query
     * plans, please use the corresponding ExecutableOperator.
     * 
     * @param inputPlan input plan.
     * @param functionIds the functions ids like ROW , RANK, SUM,....see LeAnalyticPartitionByOp
     * @param partitionKeyIds A partitionby clause is an array key columns ids
     * @param orderByKeyIds A orderby clause is an array of key ids (array is ordered by columns)
     * @param orderByKeyTypes A orderby clause is an array of key data types (array is ordered by columns)
     * @param orderByKeyOrders A orderby clause is an array of key orders (ascending) (array is ordered by columns)
     * @param datatypes result columns data types
     * @return the submitable plan
     * @throws LeSelectException
     */
    QueryPlan genSubmitableAnalyticPartitionBy(QueryPlan inputPlan, short[] functionIds,
                                               int[][] partitionKeyIds, int[][] orderByKeyIds,
                                               int[][] orderByKeyTypes, boolean[][] orderByKeyOrders,
                                               int[] datatypes)
        throws LeSelectException;
    
    /**
	 * Creates a submitable filter. This op is not intended for executable query
	 * plans, please use the corresponding ExecutableOperator.
	 *
	 * @param plan input plan
	 * @param cond the expression tree
	 * @param keySrcCols mapping between the output columns and input ones
	 * @return the submitable filter plan
	 * @throws LeSelectException in case of failure
	 */
    QueryPlan genSubmitableFilter(QueryPlan plan, ExpressionTree cond, int[] keySrcCols, boolean positiveSide) throws LeSelectException;
    
    /**
	 * Creates a submitable evaluation operator. This op is not intended for executable query
	 * plans, please use the corresponding ExecutableOperator.
	 *
	 * @param plan
	 * @param expressions array of expression trees
	 * @param keySrcCols mapping between the output columns and input ones
	 * @return the submitable plan
	 * @throws LeSelectException in case of failure
	 */
    QueryPlan genSubmitableEvaluate(QueryPlan plan, ExpressionTree[] expressions, int[] keySrcCols) throws LeSelectException;

    /**
     * Creates a submitable set operator. This op is not intended for executable query
     * plans, please use the corresponding ExecutableOperator.
     * 
     * @param plans the list of input plans
     * @param operatorId id according to operator: set matopt-sqlalgebre ( LeQueryConst.UNION_OPERATOR,
     * LeQueryConst.UNION_ALL_OPERATOR, LeQueryConst.INTERSECT_OPERATOR, LeQueryConst.MINUS_OPERATOR , LeQueryConst. EXCEPT_OPERATOR)
     * @param distinctFlag if must be distinct
     * @param keySrcCols mapping between the output columns and input ones
     * @return the submitable SetOperator
     * @throws LeSelectException in case of failure
     */
    QueryPlan genSubmitableSetOperator(QueryPlan[] plans, final int operatorId,
                                       boolean distinctFlag, int[] keySrcCols)
        throws LeSelectException;
    
    /**
     * Creates a submitable Hash join operator.
     * 
     * @param left plan
     * @param right plan
     * @param equiJoinKeysLeft equijoin key column ids from left plan 
     * @param equiJoinKeysRight equijoin key column ids from right plan
     * @param keyColsId mapping between the output columns with the input ones (from left and right plans)
     * @return the submitable Hash Join
     * @throws LeSelectException
     */
    QueryPlan genSubmitableHashJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft, int[] equiJoinKeysRight,
            int[] keyColsId)
        throws LeSelectException;
    
    /**
     * Creates a submitable nested loop join operator.
     * 
     * @param left plan
     * @param right plan
     * @param noEmptySet
     * @param condition
     * @param keyColsId mapping between the output columns and the input ones
     * @return the submitable Nested Loop Join
     * @throws LeSelectException
     */
    QueryPlan genSubmitableNestedLoopJoin(QueryPlan left, QueryPlan right,
				   boolean noEmptySet,
                                   ExpressionTree condition,
				   int[] keyColsId)
    throws LeSelectException;
    
    /**
     * Creates a submitable Merge join operator.
     * 
     * @param left plan
     * @param right plan
     * @param equiJoinKeysLeft equijoin key column ids from left plan 
     * @param equiJoinKeysRight equijoin key column ids from right plan
     * @param ascending order for each column
     * @param keyColsId mapping between the output columns with the input ones (from left and right plans)
     * @param outer If need to build an outer join
     * @param sortLimit
     * @return the submitable Merge Join
     * @throws LeSelectException
     */
    QueryPlan genSubmitableMergeJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft, int[] equiJoinKeysRight,
                                     boolean[] ascending, int[] keyColsId, int sortLimit, boolean outer)
        throws LeSelectException;

    /**
     * Creates a submitable Store(spool)
     * 
     * @param plan plan to materialize
     * @param keyColsId mapping between the outputs of original and materialized plans
     * @return a plan composed by one single, submitable [materialize] operator
     * @throws LeSelectException
     */
    QueryPlan genSubmitableStore(QueryPlan plan, int[] keyColsId) throws LeSelectException;

	/**
	 * Creates a Submitable Empty operator.
	 * @param origin From which this plan is derived
	 * @param keyColsId the output columns
	 * @return an usable queryPlan
	 */
	QueryPlan genSubmitableEmpty(QueryPlan origin, int[] keyColsId) throws LeSelectException;

    /**
     * Creates a submitable bind scan operator
     *
     *
     * @param plan the plan to filter
     * @param keyColsId the columns to return
     * @param keyColsIdSrc input column
     * @return an submitable bind scan
     * @throws LeSelectException
     */
    QueryPlan genSubmitableBindAccess(QueryPlan plan, int[] keyColsId, int[] keyColsIdSrc)
        throws LeSelectException;

    /**
     * Creates an submitable left outer HashJoin operator
     *
     *
     * @param left plan to join
     * @param right plan to join
     * @param equiJoinKeysLeft
     * @param equiJoinKeysRight
     * @param keyColsId the columns key of the result plan
     * @return a submitable left outer HashJoin
     * @throws LeSelectException
     */
    QueryPlan genSubmitableHashOuterJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
                                         int[] equiJoinKeysRight, int[] keyColsId)
        throws LeSelectException;

    /**
     * create an submitable left bind outer join operator
     *
     *
     * @param left left query part
     * @param rightSource the source to be bindjoin
     * @param right right query part
     * @param bindColsIdLeft the array of columns to bind from the left plan
     * @param keyColsId outgoing keys
     * @return a submitable left bind outer join
     * @throws LeSelectException when the submitable cannot be created
     */
    QueryPlan genSubmitableLeftBindOuterJoin(QueryPlan left, Source rightSource, QueryPlan right,
                                             int[] bindColsIdLeft, int[] keyColsId)
        throws LeSelectException;

    /**
     * Creates and execute a procedure on a source
     *
     * @param signature Signature of the procedure on the source
     * @param arguments Arguments of the procedure (with values)
     * @return a LeMaterializeOp generated via LeAnnotateEngine and LeSqlAstGenerator, where
     * rows contain the output parameters
     */
    QueryPlan getExecutableProcedure(ProcedureSignature signature, ProcedureArgument ... arguments) throws LeSelectException;

    /**
     * Submitable counterpart of genExecutableLeftOuterJoin. It takes the same arguments, because a
     * condition join needs no collation or column types.
     */
    QueryPlan genSubmitableLeftOuterJoin(QueryPlan left, QueryPlan right, boolean noEmptySet,
                                         ExpressionTree condition, int[] keyColsId)
            throws LeSelectException;

    /**
     * Submitable counterpart of genExecutableRightOuterJoin. As there, the plans are still passed
     * as left then right.
     */
    QueryPlan genSubmitableRightOuterJoin(QueryPlan left, QueryPlan right, boolean noEmptySet,
                                          ExpressionTree condition, int[] keyColsId)
            throws LeSelectException;

    /**
     * Submitable counterpart of genExecutableFullOuterJoin. Rows from both sides are kept when
     * they have no match.
     */
    QueryPlan genSubmitableFullOuterJoin(QueryPlan left, QueryPlan right, boolean noEmptySet,
                                         ExpressionTree condition, int[] keyColsId)
            throws LeSelectException;

    /**
     * Hash-based full outer join on equi-join keys. equiJoinKeysLeft[i] is compared with
     * equiJoinKeysRight[i], so the two arrays must have equal length. noEmptySet has the same
     * meaning as in the nested loop variants.
     */
    QueryPlan genExecutableHashFullOuterJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
                                             int[] equiJoinKeysRight, boolean noEmptySet, int[] keyColsId,
                                             Collation[] collations, int[] columnTypes)
            throws LeSelectException;

    /**
     * Hash left outer join that adds noEmptySet to what genExecutableHashOuterJoin takes. The key
     * arrays pair up by index, as in the full outer variant.
     */
    QueryPlan genExecutableHashLeftOuterJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
                                             int[] equiJoinKeysRight, boolean noEmptySet, int[] keyColsId,
                                             Collation[] collations, int[] columnTypes)
            throws LeSelectException;

    /**
     * Hash right outer join. Its parameter layout is identical to the left and full variants, and
     * only which side is preserved changes.
     */
    QueryPlan genExecutableHashRightOuterJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
                                              int[] equiJoinKeysRight, boolean noEmptySet, int[] keyColsId,
                                              Collation[] collations, int[] columnTypes)
            throws LeSelectException;

    /**
     * Submitable hash full outer join. Unlike the executable form it takes no collations, but it
     * still takes column types.
     */
    QueryPlan genSubmitableHashFullOuterJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
                                             int[] equiJoinKeysRight, boolean noEmptySet, int[] keyColsId,
                                             int[] columnTypes)
            throws LeSelectException;

    QueryPlan genSubmitableHashLeftOuterJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
                                             int[] equiJoinKeysRight, boolean noEmptySet, int[] keyColsId,
                                             int[] columnTypes)
            throws LeSelectException;

    QueryPlan genSubmitableHashRightOuterJoin(QueryPlan left, QueryPlan right, int[] equiJoinKeysLeft,
                                              int[] equiJoinKeysRight, boolean noEmptySet, int[] keyColsId,
                                              int[] columnTypes)
            throws LeSelectException;

    /**
     * Hash join whose output keeps the sort order of one input: the left plan when
     * preserveFromLeft is true, otherwise the right. Sort direction per column is given by
     * ascending, and mergeMap relates the output columns to that order. Ascending and descending
     * keys each get their own collation array.
     */
    QueryPlan genExecutableHashJoinOrderPreserving(QueryPlan left, QueryPlan right,
                                                   boolean preserveFromLeft,
                                                   int[] equiJoinKeysLeft, int[] equiJoinKeysRight,
                                                   int[] keyColsId,
                                                   boolean[] ascending, int[] mergeMap,
                                                   Collation[] ascendingCollation,
                                                   Collation[] descendingCollation,
                                                   int[] columnTypes)
            throws LeSelectException;

    /**
     * Submitable form of genExecutableHashJoinOrderPreserving, taking the same order arguments but
     * no collations or column types.
     */
    QueryPlan genSubmitableHashJoinOrderPreserving(QueryPlan left, QueryPlan right,
                                                   boolean preserveFromLeft,
                                                   int[] equiJoinKeysLeft, int[] equiJoinKeysRight,
                                                   int[] keyColsId,
                                                   boolean[] ascending, int[] mergeMap)
            throws LeSelectException;

    /**
     * Submitable set operator whose inputs are ordered on orderIndexes. ascendingFlags[i] gives
     * the direction for orderIndexes[i], so the two arrays must have equal length. operatorId
     * takes the same ids as genSubmitableSetOperator.
     */
    QueryPlan genSubmitableOrderedSetOperator(QueryPlan[] plans, final int operatorId,
                                              final int[] orderIndexes, final boolean[] ascendingFlags,
                                              final int[] keyColsId)
            throws LeSelectException;

    /**
     * Submitable group-by aggregate over input that is already sorted on orderIndexesSource.
     * hdistinctFlag[i] and hfuncs[i] describe the aggregate applied to measureIndexes[i], so these
     * three arrays must line up by index.
     */
    QueryPlan genSubmitableOrderedGroupByAggregate(QueryPlan plan, int[] orderIndexesSource,
                                                   int[] measureIndexes, boolean[] hdistinctFlag, int[] hfuncs,
                                                   int[] keyColsId, int[] columnTypes)
            throws LeSelectException;
}
