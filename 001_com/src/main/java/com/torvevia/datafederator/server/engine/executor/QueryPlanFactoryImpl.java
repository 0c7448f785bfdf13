/*
 * Builds the nodes of executable query plans and of plans meant to be submitted to a source, with
 * one method per operator; each method wraps the child plans and column arrays it receives in a
 * new node. Every node gets an integer id from generateNodeId, which draws on a counter held by
 * this factory, so ids are unique and increasing only among nodes made by the same instance. Every
 * node gets the factory's query context, except the PreparedSubmit, which gets the context its
 * caller passes. Several methods check the child's type before drawing an id, and some choose
 * between two node classes from a flag or the argument values.
 * genExecutablePartialDistinctAndSemiJoin calls two other factory methods in turn.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.analyser.SetOperationNodeImpl;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.expressions.ConstantNode;
import com.torvevia.datafederator.server.engine.executor.parallel.ParallelExecutionParameters;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProceduresRepository;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.legacycore.LeSelectNotImplementedException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.server.metadata.Source;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.ArrayList;
import java.util.List;

/**
 * QueryPlan factory.
 * 
 */
public class QueryPlanFactoryImpl implements QueryPlanFactory {

	/**
	 * context to distribute to the different part
	 */
	private ServerQueryContext ServerQueryContext;

	/**
	 * node id
	 */
	private int nodeId = 0;

	/**
	 * Keeps the context that is handed to the nodes built here, and starts the id counter at 1.
	 * This overrides the field initializer of 0, so the first id generated by this factory is 1.
	 */
	public QueryPlanFactoryImpl(ServerQueryContext ServerQueryContext) {
		this.ServerQueryContext = ServerQueryContext;
		this.nodeId = 1;

	}

	/**
	 * The SubmitableNode check runs before generateNodeId, so a wrong plan type throws without
	 * using up an id. The id is the first constructor argument and the cast of source to
	 * ServerSource comes after it. So a Source that is not a ServerSource fails with
	 * ClassCastException after the id has been drawn, and that id is skipped.
	 */
	public QueryPlan genExecutableSubmit(Source source, QueryPlan p, QueryParameterSet queryParameters,
			int[] paramIndex, int[] columnsToRetain) throws LeSelectException {

		if (!(p instanceof SubmitableNode))
			throw new LeSelectInternalException("Internal Error: waiting for SubmitableNode instead of "
					+ p.getClass().getName());

		return new Submit(generateNodeId(), (ServerSource) source, p, queryParameters, paramIndex, columnsToRetain,
				ServerQueryContext);
	}

	/**
	 * The ServerQueryContext parameter hides the field of the same name, so this PreparedSubmit
	 * gets the caller's context, not the factory's. No type check is needed because the
	 * submittable argument is already declared as SubmitableNode.
	 */
	public PreparedSubmit genExecutablePreparedSubmit(ServerQueryContext ServerQueryContext, Source source,
			SubmitableNode submitable, int[] columnsToRetain) throws LeSelectException {

		PreparedSubmit sp = new PreparedSubmit(generateNodeId(), ServerQueryContext, (ServerSource) source, submitable,
				columnsToRetain);

		return sp;
	}

	/**
	 * Unlike genExecutableSubmit, the plan is not checked for SubmitableNode and no parameter set
	 * or parameter indexes are passed. Only the cast of source to ServerSource can fail here.
	 */
	public QueryPlan genExecutableSubmitUpdate(Source source, QueryPlan p, int[] columnsToRetain)
			throws LeSelectException {

		return new SubmitUpdate(generateNodeId(), (ServerSource) source, p, columnsToRetain, ServerQueryContext);
	}

	/**
	 * Makes the same check and passes the same arguments in the same order as genExecutableSubmit,
	 * but builds an AsyncSubmit instead of a Submit.
	 */
	public QueryPlan genExecutableAsyncSubmit(Source source, QueryPlan p, QueryParameterSet queryParameters,
			int[] paramIndex, int[] columnsToRetain) throws LeSelectException {

		if (!(p instanceof SubmitableNode))
			throw new LeSelectInternalException("Internal Error: waiting for SubmitableNode instead of "
					+ p.getClass().getName());

		return new AsyncSubmit(generateNodeId(), (ServerSource) source, p, queryParameters, paramIndex, columnsToRetain,
				ServerQueryContext);
	}

	/**
	 * Only a plan that is an instance of Submit is accepted; anything else throws before an id is
	 * drawn. The scheduler gets its source from the Submit itself, so this method takes no source
	 * parameter.
	 */
	public QueryPlan genExecutableScheduler(QueryPlan p, int[] columnsToRetain) throws LeSelectException {

		Submit submitPlan = null;

		if (p instanceof Submit) {
			submitPlan = (Submit) p;
		} else
			throw new LeSelectInternalException("Not supported in the first implementation of scheduler operator.");

		return new SchedulerOperator(generateNodeId(), submitPlan.getSource(), submitPlan, columnsToRetain,
				ServerQueryContext);
	}

	/**
	 * A child that is not an ExecutableNode is rejected before an id is used. The expression tree
	 * and retained columns are passed through untouched.
	 */
	public QueryPlan genExecutableFilter(QueryPlan p, ExpressionTree eTree, int[] columnsToRetain)
			throws LeSelectException {

		if (!(p instanceof ExecutableNode))
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of "
					+ p.getClass().getName());

		return new Filter(generateNodeId(), p, eTree, columnsToRetain, ServerQueryContext);
	}

	/**
	 * Unlike genExecutableFilter, the child is not checked for ExecutableNode, so any QueryPlan is
	 * accepted here.
	 */
	public QueryPlan genExecutablePrune(QueryPlan p, ExpressionTree eTree, int[] columnsToRetain)
			throws LeSelectException {

		return new PruneNode(generateNodeId(), p, eTree, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableDistinct(QueryPlan bp, int[] keysIndex, int[] conversionTypes, Collation[] collations,
			int[] columnsToRetain) throws LeSelectException {

		// The key, conversion type and collation arrays are handed on as received. Their lengths
		// are not checked against each other here.
		if (!(bp instanceof ExecutableNode))
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of "
					+ bp.getClass().getName());

		return new HashDistinct(generateNodeId(), bp, keysIndex, conversionTypes, collations, columnsToRetain,
				ServerQueryContext);
	}

	public QueryPlan genExecutableOrderBy(QueryPlan bp, int[] keysIndex, boolean[] keysOrder, int[] conversionTypes,
			Collation[] collations, int[] columnsToRetain) throws LeSelectException {

		// Checks the type of the child only; the key index, order, conversion and collation arrays
		// go to OrderBy in the order received.
		if (!(bp instanceof ExecutableNode))
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of "
					+ bp.getClass().getName());

		return new OrderBy(generateNodeId(), bp, keysIndex, keysOrder, conversionTypes, collations, columnsToRetain,
				ServerQueryContext);
	}

	public QueryPlan genExecutableAggregate(QueryPlan qp, int[] columnsIndex, int[] aggregateFunctions,
			boolean[] distinctClauses, int[] conversionTypes, Collation[] collations, int[] columnsToRetain)
			throws LeSelectException {

		// Plain aggregate without grouping. The distinct flags are passed through and do not
		// change the node class, unlike genExecutableGroupByAggregate.
		if (!(qp instanceof ExecutableNode))
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of "
					+ qp.getClass().getName());

		return new Aggregate(generateNodeId(), qp, columnsIndex, aggregateFunctions, distinctClauses, conversionTypes,
				collations, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableOrderedAggregate(QueryPlan qp, int[] columnsIndex, int[] aggregateFunctions,
			boolean[] distinctClauses, int[] conversionTypes, Collation[] collations, int[] columnsToRetain)
			throws LeSelectException {
		// Same check and arguments as genExecutableAggregate, but builds an OrderedAggregate.
		if (!(qp instanceof ExecutableNode))
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of "
					+ qp.getClass().getName());

		return new OrderedAggregate(generateNodeId(), qp, columnsIndex, aggregateFunctions, distinctClauses,
				conversionTypes, collations, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableGroupByAggregate(QueryPlan qp, int[] columnsIndex, int[] aggregateFunctions,
			boolean[] distinctClauses, Collation[] aggregateCollations, int[] groupByIndices,
			Collation[] groupByCollations, int[] conversionTypes, int[] columnsToRetain) throws LeSelectException {

		// The braces make no difference; this is the same ExecutableNode check as in the other
		// executable methods, done before any id is drawn.
		if (!(qp instanceof ExecutableNode)) {
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of " + qp.getClass().getName());
		}

		// any distinct aggregate requires the order based implementation
		for (int i = 0; i < distinctClauses.length; i++) {
			// The first true entry ends the scan and builds an OrderBasedGroupByAggregate at once.
			// For example, {false, true} stops at index 1 and builds the order based node, while
			// {false, false} or an empty array falls through to the merge based node. A null
			// distinctClauses throws NullPointerException when the loop reads its length.
			if (distinctClauses[i]) {
				return new OrderBasedGroupByAggregate(generateNodeId(), qp, columnsIndex, aggregateFunctions, distinctClauses, aggregateCollations, groupByIndices,
						groupByCollations, conversionTypes, columnsToRetain, ServerQueryContext);
			}
		}

		// Reached only when no aggregate is marked distinct. It receives exactly the same
		// arguments as the order based variant.
		return new MergeBasedGroupByAggregate(generateNodeId(), qp, columnsIndex, aggregateFunctions, distinctClauses, aggregateCollations, groupByIndices,
				groupByCollations, conversionTypes, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableOrderedGroupByAggregate(QueryPlan qp, int[] columnsIndex, int[] aggregateFunctions,
			boolean[] distinctClauses, Collation[] aggregateCollations, int[] groupByIndices,
			Collation[] groupByCollations, int[] conversionTypes, int[] columnsToRetain) throws LeSelectException {

		if (!(qp instanceof ExecutableNode))
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of "
					+ qp.getClass().getName());

		// No distinct scan is done here: the ordered group-by node is always used, whatever the
		// distinct flags are.
		return new OrderedGroupByAggregate(generateNodeId(), qp, columnsIndex, aggregateFunctions, distinctClauses,
				aggregateCollations, groupByIndices, groupByCollations, conversionTypes, columnsToRetain,
				ServerQueryContext);
	}

	public QueryPlan genExecutableProject(QueryPlan p, int[] columnsToRetain) throws LeSelectException {

		// Rejects a child that is not an ExecutableNode before building the projection over
		// columnsToRetain.
		if (!(p instanceof ExecutableNode))
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of "
					+ p.getClass().getName());

		return new Project(generateNodeId(), p, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableEvaluate(QueryPlan p, ExpressionTree[] eTree, int[] columnsToRetain)
			throws LeSelectException {

		// A null child is let through, so Evaluate can be built with no input plan. A non-null
		// child must still be an ExecutableNode.
		if (p != null && !(p instanceof ExecutableNode))
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of "
					+ p.getClass().getName());

		return new Evaluate(generateNodeId(), p, eTree, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableUnion(QueryPlan[] qpv, boolean isParallel, int[] resultTypes, int[] columnsToRetain)
			throws LeSelectException {

		// the multithreaded union is used only when parallelism is requested
		// and the parallel execution framework is disabled
		if (isParallel && !ParallelExecutionParameters.isParallelExecutionEnabled()) {
			return new MultiThreadedUnion(generateNodeId(), qpv, resultTypes, columnsToRetain, ServerQueryContext);
		} else {
			return new SequentialUnion(generateNodeId(), qpv, resultTypes, columnsToRetain, ServerQueryContext);
		}

	}

	public QueryPlan genExecutableOrderedSet(int type, QueryPlan[] qpv, int[] columnsIndex, boolean[] columnsOrder,
			int[] conversionTypes, Collation[] collations, int[] columnsToRetain) throws LeSelectException {
		// Only UNION_ALL and UNION_DISTINCT are handled. Both build an OrderedUnion, and the only
		// difference is the boolean after columnsOrder: false for UNION_ALL, true for
		// UNION_DISTINCT.
		switch (type) {
		case SetOperationNode.UNION_ALL:
			return new OrderedUnion(generateNodeId(), qpv, columnsIndex, columnsOrder, false, conversionTypes,
					collations, columnsToRetain, ServerQueryContext);
		case SetOperationNode.UNION_DISTINCT:
			return new OrderedUnion(generateNodeId(), qpv, columnsIndex, columnsOrder, true, conversionTypes,
					collations, columnsToRetain, ServerQueryContext);
		default:
			// Any other set type throws the exception built by ExecutorExceptionHelper, and no id
			// is drawn, because generateNodeId is called only in the two union branches.
			throw ExecutorExceptionHelper.unsupportedExecutableNode("ORDERED "
					+ SetOperationNodeImpl.getOperationString(type));
		}
	}

	public QueryPlan genExecutableBindJoin(QueryPlan leftPlan, Source source, QueryPlan rightPlan, int[] leftKeys,
			int[] columnsToRetain) throws LeSelectException {

		// Draws two ids. Java evaluates arguments left to right, so if the counter stands at 7,
		// the first argument gets 7, the second gets 8 and the next node gets 9. The false flag is
		// the only difference from genExecutableLeftBindOuterJoin, which passes true.
		return new NewBindJoin(generateNodeId(), generateNodeId(), leftPlan, (ServerSource) source, rightPlan,
				leftKeys, columnsToRetain, false, ServerQueryContext);
	}

	public QueryPlan genExecutableHashJoin(QueryPlan bp, QueryPlan pp, int[] keysIndex1, int[] keysIndex2,
			int[] conversionTypes, Collation[] collations, int[] columnsToRetain) throws LeSelectException {
		// Unlike most executable methods, neither child is checked for ExecutableNode.
		return new NewHashJoin(generateNodeId(), bp, pp, keysIndex1, keysIndex2, conversionTypes, collations,
				columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableMergeJoin(QueryPlan bp, QueryPlan pp, int[] keysIndex1, int[] keysIndex2,
			boolean[] order, int[] conversionTypes, Collation[] collations, int[] columnsToRetain, int ojType,
			boolean isOnKey) throws LeSelectException {
		// if join is on key generate an optimized implementation
		if (isOnKey) {
			return new KeyMergeJoin(generateNodeId(), bp, pp, keysIndex1, keysIndex2, order, conversionTypes,
					collations, columnsToRetain, ojType, ServerQueryContext);
		} else {
			return new MergeJoin(generateNodeId(), bp, pp, keysIndex1, keysIndex2, order, conversionTypes, collations,
					columnsToRetain, ojType, ServerQueryContext);
		}
	}

	@SuppressWarnings("javadoc")
	public QueryPlan genExecutableStore(QueryPlan bp, int[] ctr, boolean isVirtual, boolean isSynchronized)
			throws LeSelectException {
		// The isVirtual flag picks the node class. VirtualStoreNode is not passed isSynchronized,
		// so that flag has no effect on the virtual branch.
		if (isVirtual)
			return new VirtualStoreNode(generateNodeId(), bp, ctr, ServerQueryContext);
		else
			return new StoreNode(generateNodeId(), bp, ctr, isSynchronized, ServerQueryContext);
	}

	@SuppressWarnings("javadoc")
	public QueryPlan genExecutableCache(QueryPlan bp, int[] ctr, boolean isSynchronized) throws LeSelectException {
		// The isSynchronized flag is passed through to CacheNode as received.
		return new CacheNode(generateNodeId(), bp, ctr, isSynchronized, ServerQueryContext);
	}

	@SuppressWarnings("javadoc")
	public QueryPlan genExecutableEmpty(QueryPlan bp, int[] ctr) throws LeSelectException {
		return new EmptyNode(generateNodeId(), bp, ctr, ServerQueryContext);
	}

	@SuppressWarnings("javadoc")
	public QueryPlan genExecutableHashOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, int[] leftIndex,
			int[] rightIndex, int[] conversionTypes, Collation[] collations, int[] columnsToRetain)
			throws LeSelectException {
		// Builds the same node as genExecutableHashFullOuterJoin with startLeftSide set to true.
		// Both create a HashFullOuterJoin with true in that argument position.
		return new HashFullOuterJoin(generateNodeId(), leftPlan, rightPlan, leftIndex, rightIndex, conversionTypes,
				collations, columnsToRetain, true, ServerQueryContext);
	}

	public QueryPlan genExecutableLeftBindOuterJoin(QueryPlan leftPlan, Source source, QueryPlan rightPlan,
			int[] leftIndex, int[] columnsToRetain) throws LeSelectException {

		// Same construction as genExecutableBindJoin, also drawing two consecutive ids, but with
		// the final flag set to true.
		return new NewBindJoin(generateNodeId(), generateNodeId(), leftPlan, (ServerSource) source, rightPlan,
				leftIndex, columnsToRetain, true, ServerQueryContext);
	}

	public QueryPlan genExecutableNestedLoopJoin(QueryPlan leftPlan, QueryPlan rightPlan, boolean storeLeft,
			ExpressionTree eTree, int[] columnsToRetain) throws LeSelectException {

		// The two booleans after storeLeft are false, false here. The left, right and full outer
		// methods below pass true, false; false, true; and true, true. These flags are the only
		// thing that differs among the four nested loop methods.
		return new NestedLoopJoinFamily(generateNodeId(), leftPlan, rightPlan, storeLeft, false, false, eTree,
				columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableLeftOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, boolean storeLeft,
			ExpressionTree eTree, int[] columnsToRetain) throws LeSelectException {

		// Left variant: the first of the two flags is true and the second is false.
		return new NestedLoopJoinFamily(generateNodeId(), leftPlan, rightPlan, storeLeft, true, false, eTree,
				columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableRightOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, boolean storeLeft,
			ExpressionTree eTree, int[] columnsToRetain) throws LeSelectException {
		// Right variant: the first flag is false and the second is true.
		return new NestedLoopJoinFamily(generateNodeId(), leftPlan, rightPlan, storeLeft, false, true, eTree,
				columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableFullOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, boolean storeLeftPlan,
			ExpressionTree eTree, int[] columnsToRetain) throws LeSelectException {
		// Full variant: both flags are true.
		return new NestedLoopJoinFamily(generateNodeId(), leftPlan, rightPlan, storeLeftPlan, true, true, eTree,
				columnsToRetain, ServerQueryContext);

	}

	@SuppressWarnings("javadoc")
	public QueryPlan genExecutablePartialDistinct(QueryPlan bp, int[] keysIndex, int[] conversionTypes, Collation[] collation,
			int[] columnsToRetain, int maxCard) throws LeSelectException {
		// The arguments are reordered for PartialDistinct: collations come before conversion
		// types, and maxCard comes after the context.
		if (!(bp instanceof ExecutableNode))
			throw new LeSelectInternalException("Internal Error: waiting for ExecutableNode instead of "+ bp.getClass().getName());

		return new PartialDistinct(generateNodeId(), bp, keysIndex, collation, conversionTypes,columnsToRetain, ServerQueryContext, maxCard);
	}

	@SuppressWarnings("javadoc")
	public QueryPlan genExecutablePartialSemiJoin(QueryPlan fact, QueryPlan[] dims, int[][] keyIndexesInFact, int[][] keyIndexesInDim, Collation collation,
			SemiJoinStrategy[] strategies, int maxQueryCount, int maxValuePerBinding, int[] columnsToRetain) throws LeSelectException {
		
		// Each dim must be a BlockingNode and fact must be a Submit. Otherwise the casts throw
		// ClassCastException before the SemiJoin is built. Only the array of dims is copied; their
		// elements are cast, not copied.
		BlockingNode[] distincts = new BlockingNode[dims.length];
		for (int i=0; i<dims.length; i++)
		{
			distincts[i] = (BlockingNode) dims[i];
		}
		
		// Passes this factory itself to the SemiJoin, together with the single collation and the
		// strategies and limits, all unchanged.
		return new SemiJoin(this, generateNodeId(), ServerQueryContext, (Submit) fact, distincts, keyIndexesInFact, keyIndexesInDim, collation, columnsToRetain, strategies, maxQueryCount, maxValuePerBinding);
	}
	@SuppressWarnings("javadoc")
	public QueryPlan genExecutablePartialDistinctAndSemiJoin(QueryPlan fact, QueryPlan[] dims, int[][] keyIndexesInFact, int[][] keyIndexesInDim, Collation collation, SemiJoinStrategy[] strategies, int maxQueryCount, int maxValuePerBinding, int[] maxValuePerDistinct, int[] columnsToRetain) throws LeSelectException {
		
		// generate the PartialDistinct nodes...
		ExecutableNode execFact = (ExecutableNode) fact;
		// There is one row per dim key list. Each row holds the positions of the keys inside the
		// output of its PartialDistinct, not inside the original dim.
		int[][] keyIndexesInPDistintDim = new int[keyIndexesInDim.length][];
		
		// PartialDistinct are the first blocking node below a Submit
		QueryPlan[] pDistincts = new PartialDistinct[dims.length];
		for (int i=0; i<dims.length; i++)
		{
			// The key count of dim i sets the size of the type array, the collation array and the
			// row of new key positions. keyIndexesInDim and maxValuePerDistinct must have at least
			// dims.length entries, or an ArrayIndexOutOfBoundsException is thrown.
			int nbOfKey = keyIndexesInDim[i].length;
			// generate information for genExecutablePartialDistinct call.
			int[] types = new int[nbOfKey];
			Collation[] collations = new Collation[nbOfKey];
			keyIndexesInPDistintDim[i] = new int[nbOfKey];
			for (int k=0; k<nbOfKey; k++)
			{
				// For example, with keys {3, 5} in dim i, types becomes the output types of
				// columns 3 and 5 of that dim, the new positions become {0, 1}, and both
				// collations are the shared collation. dims[i] must be an ExecutableNode, or this
				// cast throws.
				types[k] = ((ExecutableNode)dims[i]).getOutputType(keyIndexesInDim[i][k]);
				keyIndexesInPDistintDim[i][k] = k; // as the pDistinct node has only the keys columns.
				collations[k] = collation;
			}
			// columnsToRetain is null, and maxValuePerDistinct[i] becomes that node's maxCard.
			// Each call draws an id, so every PartialDistinct gets a lower id than the SemiJoin
			// built afterwards. The array's runtime type is PartialDistinct[], so storing any
			// other node type would throw ArrayStoreException.
			pDistincts[i] = this.genExecutablePartialDistinct(dims[i], keyIndexesInDim[i], types, collations, null, maxValuePerDistinct[i]);
		}
		
		// genExecutablePartialSemiJoin casts each PartialDistinct to BlockingNode and the fact to
		// Submit. So the fact given here must be a Submit, even though it was only cast to
		// ExecutableNode above.
		return genExecutablePartialSemiJoin(execFact, pDistincts, 
				keyIndexesInFact, keyIndexesInPDistintDim, collation, 
				strategies, maxQueryCount, maxValuePerBinding, 
				columnsToRetain);
	}
	
	// --- Subplans ----------------------------------------------------

	public QueryPlan genSubmitableScan(TableMetaData tmd, String[] columnNames, int[] columnTypes, int[] columnSizes,
			int[] columnScales, int[] columnsToRetain) throws LeSelectException {
		// Describes a source table by its metadata plus parallel arrays of column names, types,
		// sizes and scales, which are passed as received.
		return new Scan(generateNodeId(), tmd, columnNames, columnTypes, columnSizes, columnScales, columnsToRetain,
				ServerQueryContext);
	}

	public QueryPlan genSubmitableProject(QueryPlan qp, int[] columnsToRetain) throws LeSelectException {
		// Submittable constructors are called without any child type check. Only the id and the
		// context are added to the arguments.
		return new SubmitableProject(generateNodeId(), qp, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableDistinct(QueryPlan bp, int[] keysIndex, int[] columnsToRetain)
			throws LeSelectException {
		return new SubmitableDistinct(generateNodeId(), bp, keysIndex, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableOrderBy(QueryPlan bp, int[] keysIndex, boolean[] keysOrder, int[] columnsToRetain)
			throws LeSelectException {
		return new SubmitableOrderBy(generateNodeId(), bp, keysIndex, keysOrder, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableAggregate(QueryPlan qp, int[] columnsIndex, int[] aggregateFunctions,
			boolean[] distinctClauses, int[] columnsToRetain, boolean isOrdered) throws LeSelectException {
		// Passes null in the argument slot right after distinctClauses. isOrdered is handed
		// through instead of choosing a node class, unlike the executable aggregates.
		return new SubmitableAggregate(generateNodeId(), qp, columnsIndex, aggregateFunctions, distinctClauses, null,
				columnsToRetain, isOrdered, ServerQueryContext);
	}

	public QueryPlan genSubmitableGroupByAggregate(QueryPlan qp, int[] columnsIndex, int[] aggregateFunctions,
			boolean[] distinctClauses, int[] groupByIndices, int[] columnsToRetain, boolean isOrdered)
			throws LeSelectException {
		// Like genSubmitableAggregate, passes null in the slot right after groupByIndices, and
		// passes isOrdered through.
		return new SubmitableAggregateGroupBy(generateNodeId(), qp, columnsIndex, aggregateFunctions, distinctClauses,
				groupByIndices, null, columnsToRetain, isOrdered, ServerQueryContext);
	}

	public QueryPlan genSubmitableFilter(QueryPlan p, ExpressionTree eTree, int[] columnsToRetain, boolean isHaving)
			throws LeSelectException {
		// isHaving is passed on to the node, so the same class serves both filter cases.
		return new SubmitableFilter(generateNodeId(), p, eTree, columnsToRetain, isHaving, ServerQueryContext);
	}

	public QueryPlan genSubmitableEvaluate(QueryPlan p, ExpressionTree[] eTree, int[] columnsToRetain)
			throws LeSelectException {
		return new SubmitableEvaluate(generateNodeId(), p, eTree, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableSetOperator(QueryPlan[] qpv, int setType, boolean isParallel, int[] columnsToRetain)
			throws LeSelectException {
		// Uses the unordered constructor of SubmitableSetOperator. genSubmitableOrderedSetOperator
		// uses another constructor that takes key indexes and orders instead of isParallel.
		return new SubmitableSetOperator(generateNodeId(), qpv, setType, isParallel, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableHashJoin(QueryPlan bp, QueryPlan pp, int[] keysIndex1, int[] keysIndex2,
			int[] columnsToRetain) throws LeSelectException {
		return new SubmitableHashJoin(generateNodeId(), bp, pp, keysIndex1, keysIndex2, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableMergeJoin(QueryPlan bp, QueryPlan pp, int[] keysIndex1, int[] keysIndex2,
			boolean[] order, int[] columnsToRetain, int ojType, boolean isOnKey) throws LeSelectException {
		// Unlike genExecutableMergeJoin, isOnKey does not choose a class here. It is handed to the
		// single SubmitableMergeJoin node.
		return new SubmitableMergeJoin(generateNodeId(), bp, pp, keysIndex1, keysIndex2, order, columnsToRetain, ojType, isOnKey,
				ServerQueryContext);
	}

	public QueryPlan genSubmitableStore(QueryPlan bp, int[] ctr) throws LeSelectException {
		return new SubmitableStore(generateNodeId(), bp, ctr, ServerQueryContext);
	}

	public QueryPlan genSubmitableEmpty(QueryPlan bp, int[] ctr) throws LeSelectException {
		return new SubmitableEmpty(generateNodeId(), bp, ctr, ServerQueryContext);
	}

	public QueryPlan genSubmitableBindAccess(QueryPlan plan, int[] bindings, int[] columnsToRetain)
			throws LeSelectException {
		// bindings are passed through as given, after the child plan.
		return new SubmitableBindAccess(generateNodeId(), plan, bindings, columnsToRetain, ServerQueryContext);
	}

	@SuppressWarnings("javadoc")
	public QueryPlan genSubmitableHashOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, int[] leftIndex,
			int[] rightIndex, int[] columnsToRetain) throws LeSelectException {
		// Builds the same node as genSubmitableHashFullOuterJoin with startLeftSide set to true.
		// Both pass true and the code 12.
		return new SubmitableHashOuterJoin(generateNodeId(), leftPlan, rightPlan, leftIndex, rightIndex, true, columnsToRetain,
				12, ServerQueryContext);
	}

	public QueryPlan genSubmitableLeftBindOuterJoin(QueryPlan leftPlan, Source source, QueryPlan rightPlan,
			int[] leftIndex, int[] columnsToRetain) throws LeSelectException {
		// The source is cast to ServerSource after the id is drawn, so a different Source type
		// skips an id.
		return new SubmitableLeftBindOuterJoin(generateNodeId(), leftPlan, (ServerSource) source, rightPlan, leftIndex,
				columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableNestedLoopJoin(QueryPlan op, QueryPlan ip, boolean storeLeft, ExpressionTree eTree,
			int[] columnsToRetain) throws LeSelectException {
		// Passes code 5. The left, right and full variants below pass 10, 11 and 12. The
		// submittable hash outer join methods pass the same 10, 11 and 12 for their left, right
		// and full cases.
		return new SubmitableNestedLoopJoinFamily(generateNodeId(), op, ip, storeLeft, eTree, columnsToRetain,
				5, ServerQueryContext);
	}

	public QueryPlan genSubmitableLeftOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, boolean storeLeft,
			ExpressionTree eTree, int[] columnsToRetain) throws LeSelectException {
		return new SubmitableNestedLoopJoinFamily(generateNodeId(), leftPlan, rightPlan, storeLeft, eTree, columnsToRetain,
				10, ServerQueryContext);
	}

	public QueryPlan genSubmitableRightOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, boolean storeLeft,
			ExpressionTree eTree, int[] columnsToRetain) throws LeSelectException {
		return new SubmitableNestedLoopJoinFamily(generateNodeId(), leftPlan, rightPlan, storeLeft, eTree, columnsToRetain,
				11, ServerQueryContext);
	}

	public QueryPlan genSubmitableFullOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, boolean storeLeft,
			ExpressionTree eTree, int[] columnsToRetain) throws LeSelectException {
		return new SubmitableNestedLoopJoinFamily(generateNodeId(), leftPlan, rightPlan, storeLeft, eTree, columnsToRetain,
				12, ServerQueryContext);
	}

	public QueryPlan genExecutableHashFullOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, int[] leftIndex,
			int[] rightIndex, boolean startLeftSide, int[] conversionTypes, Collation[] collations,
			int[] columnsToRetain) throws LeSelectException {
		// startLeftSide is passed through here, where genExecutableHashOuterJoin always passes
		// true in its place.
		return new HashFullOuterJoin(generateNodeId(), leftPlan, rightPlan, leftIndex, rightIndex, conversionTypes,
				collations, columnsToRetain, startLeftSide, ServerQueryContext);
	}

	public QueryPlan genExecutableHashLeftOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, int[] leftIndex,
			int[] rightIndex, boolean startLeftSide, int[] conversionTypes, Collation[] collations,
			int[] columnsToRetain) throws LeSelectException {
		// HashSideOuterJoin serves both sides. The flag before startLeftSide is true for this left
		// variant and false for the right variant below.
		return new HashSideOuterJoin(generateNodeId(), leftPlan, rightPlan, leftIndex, rightIndex, conversionTypes,
				collations, columnsToRetain, true, startLeftSide, ServerQueryContext);
	}

	public QueryPlan genExecutableHashRightOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, int[] leftIndex,
			int[] rightIndex, boolean startLeftSide, int[] conversionTypes, Collation[] collations,
			int[] columnsToRetain) throws LeSelectException {
		// Same node class and arguments as the left variant, except that the side flag is false.
		return new HashSideOuterJoin(generateNodeId(), leftPlan, rightPlan, leftIndex, rightIndex, conversionTypes,
				collations, columnsToRetain, false, startLeftSide, ServerQueryContext);
	}

	public QueryPlan genSubmitableHashFullOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, int[] leftIndex,
			int[] rightIndex, boolean startLeftSide, int[] conversionTypes, int[] columnsToRetain)
			throws LeSelectException {
		// conversionTypes is accepted but not passed on. The node gets startLeftSide as given and
		// the code 12.
		return new SubmitableHashOuterJoin(generateNodeId(), leftPlan, rightPlan, leftIndex, rightIndex, startLeftSide,
				columnsToRetain, 12, ServerQueryContext);
	}

	public QueryPlan genSubmitableHashLeftOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, int[] leftIndex,
			int[] rightIndex, boolean startLeftSide, int[] conversionTypes, int[] columnsToRetain)
			throws LeSelectException {
		// Same as the full variant, but with code 10.
		return new SubmitableHashOuterJoin(generateNodeId(), leftPlan, rightPlan, leftIndex, rightIndex, startLeftSide,
				columnsToRetain, 10, ServerQueryContext);
	}

	public QueryPlan genSubmitableHashRightOuterJoin(QueryPlan leftPlan, QueryPlan rightPlan, int[] leftIndex,
			int[] rightIndex, boolean startLeftSide, int[] conversionTypes, int[] columnsToRetain)
			throws LeSelectException {
		// Same as the full variant, but with code 11.
		return new SubmitableHashOuterJoin(generateNodeId(), leftPlan, rightPlan, leftIndex, rightIndex, startLeftSide,
				columnsToRetain, 11, ServerQueryContext);
	}

	public QueryPlan genSubmitableOrderedSetOperator(QueryPlan[] qpv, int setType, int[] cIndex, boolean[] cOrder,
			int[] columnsToRetain) throws LeSelectException {
		// Uses the ordered constructor of SubmitableSetOperator, with no isParallel argument.
		return new SubmitableSetOperator(generateNodeId(), qpv, setType, cIndex, cOrder, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableOrderedGroupByAggregate(QueryPlan qp, int[] columnsIndex, int[] aggregateFunctions,
			boolean[] distinctClauses, int[] groupByIndices, int[] conversionTypes, int[] columnsToRetain)
			throws LeSelectException {

		throw new LeSelectNotImplementedException("submittable ORdered Group by   aggregate is not yet implemented");
	}

	public QueryPlan genExecutableAnalyticPartitionBy(QueryPlan inputPlan, short[] functionIds, Collation[] functionCollations,
			int[][] columnIndexes, int[][] partitionIndexes, Collation[][] partitionCollations, int[][] orderByIndexes,
			boolean[][] orderByOrder, Collation[][] orderByCollations, int[] columnsToRetain) throws LeSelectException {
		// Passes the per-function column, partition and order-by index arrays, along with their
		// collation and order arrays, in the order received.
		return new AnalyticPartitionBy(generateNodeId(), inputPlan, functionIds, functionCollations, columnIndexes, partitionIndexes, partitionCollations,
				orderByIndexes, orderByOrder, orderByCollations, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableAnalyticPartitionBy(QueryPlan inputPlan, short[] functionIds, int[][] columnIndexes,
			int[][] partitionIndexes, int[][] orderByIndexes, boolean[][] orderByOrder, int[] columnsToRetain)
			throws LeSelectException {
		// The submittable form takes no collations, so only the index and order arrays are passed
		// on.
		return new SubmitableAnalyticPartitionBy(generateNodeId(), inputPlan, functionIds, columnIndexes,
				partitionIndexes, orderByIndexes, orderByOrder, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableHashJoinOrderPreserving(QueryPlan leftPlan, QueryPlan rightPlan,
			boolean rOJ, int[] leftIndex, int[] rightIndex, int[] orderByIndecesOnRight, boolean[] orderByRightOrder,
			int[] conversionTypes, Collation[] collations, Collation[] orderByRightCollations, int[] columnsToRetain) throws LeSelectException {
		// rOJ is passed right after the two child plans, before the join key indexes.
		return new HashJoinOrderPreserving(generateNodeId(), leftPlan, rightPlan, rOJ, leftIndex, rightIndex,
				orderByIndecesOnRight, orderByRightOrder, conversionTypes, collations, orderByRightCollations, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableHashJoinOrderPreserving(QueryPlan leftPlan, QueryPlan rightPlan, boolean isOJ,
			int[] leftIndex, int[] rightIndex, int[] orderByIndecesOnRight, boolean[] orderByRightOrder,
			int[] columnsToRetain) throws LeSelectException {
		// The argument order differs from the executable variant: isOJ is passed after the key
		// indexes instead of before them.
		return new SubmitableHashJoinOrderPreserving(generateNodeId(), leftPlan, rightPlan, leftIndex, rightIndex, isOJ,
				orderByIndecesOnRight, orderByRightOrder, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableNativeUpdateQuery(String nativeQuery, String[] columnNames, int[] columnTypes,
			int[] columnsToRetain) throws LeSelectException {
		// The native query text and its column names and types are passed as given; there are no
		// bindings in this form.
		return new SubmitableNativeUpdateQuery(generateNodeId(), nativeQuery, columnNames, columnTypes, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genSubmitableNativeSelectQuery(String nativeQuery, List<ExpressionNode> bindingParameters,
			String[] columnNames, int[] columnTypes, int[] columnSizes, int[] columnScales, int[] columnsToRetain) throws LeSelectException {

		/*
		 * Bindings
		 */
		List<ConstantNode> executorParameters = null;
		// A null or empty binding list leaves executorParameters null, so the node never gets an
		// empty list.
		if (bindingParameters != null && bindingParameters.size() > 0) {
			executorParameters = new ArrayList<ConstantNode>(bindingParameters.size());
			for (int i = 0; i < bindingParameters.size(); i++) {
				// Every binding must be a ConstantNode, or the cast throws ClassCastException
				// before an id is drawn. The list order is kept, so the i-th binding stays i-th.
				ConstantNode constant = (ConstantNode) bindingParameters.get(i);
				executorParameters.add(constant);
			}
		}

		return new SubmitableNativeSelectQuery(generateNodeId(), nativeQuery, executorParameters, columnNames, columnTypes, columnSizes, columnScales,
				columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableMultiAccessCache(QueryPlan bp, int[] columnsToRetain, Integer cacheId) throws LeSelectException {
		// Passes this factory to the cache node, along with the child plan and cacheId, which may
		// be null as an Integer.
		return new MultiAccessCache(this, generateNodeId(), bp, columnsToRetain, cacheId, ServerQueryContext);
	}

	public QueryPlan genExecutableMultiAccessReference(QueryPlan cache, int[] columnsToRetain) throws LeSelectException {
		// This overload refers to an existing cache plan node.
		return new MultiAccessCacheNodeReference(generateNodeId(), cache, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan genExecutableMultiAccessReference(int cacheId, int[] inputSizes, int[] inputTypes, int[] inputScales, int[] columnsToRetain)
			throws LeSelectException {
		// This overload names the cache by id and describes its input columns with sizes, types
		// and scales instead of a plan.
		return new MultiAccessCacheNodeReference(generateNodeId(), cacheId, inputSizes, inputTypes, inputScales, columnsToRetain, ServerQueryContext);
	}

	public QueryPlan getExecutableProcedure(ProcedureSignature signature, ProcedureArgument... arguments)
			throws LeSelectException {
		// The procedure execution is built before an id is drawn. If generateProcedure throws, the
		// counter is left unchanged.
		ProcedureExecution procExec = ProceduresRepository.generateProcedure(signature, arguments, ServerQueryContext);
		QueryPlan plan = new ProcedureNode(generateNodeId(), ServerQueryContext, procExec);

		return plan;
	}

	/**
	 * Return a unique node id.
	 * 
	 * @return a unique number
	 */
	protected int generateNodeId() {
		// Returns the current value and then increments it. Starting from 1, three calls return 1,
		// 2 and 3 and leave the counter at 4. An id drawn for a node whose constructor then throws
		// is never reused.
		int id = this.nodeId;
		this.nodeId++;

		return id;
	}

}
