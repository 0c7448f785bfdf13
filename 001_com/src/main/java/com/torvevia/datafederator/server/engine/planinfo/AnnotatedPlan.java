package com.torvevia.datafederator.server.engine.planinfo;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.planinfo.operator.AbstractOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.AggregationOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.CacheOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.CacheReferenceOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.CalculationOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.FullOuterJoinOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.GenericOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.GroupByAggregationOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.OrderByOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.SourceQueryOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.StarSemiJoinOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.UnionOp;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Annotated description of a query plan.
 * It is built from CQGNode tree
 */
public class AnnotatedPlan {

	/**
	 * Root of the tree.
	 */
	private AbstractOp root;

	/**
	 * Operators indexed by engine node ID
	 */
	private Map<Integer, AbstractOp> operatorMap = new HashMap<Integer, AbstractOp>();

	/**
	 * List of all the possible postProcessing to be performed on the plan.
	 */
	private List<PostProcessing> postProcessingList = new ArrayList<PostProcessing>();

	/**
	 * Type of data transfer
	 */
	private DataTransferProfil dataTransferProfil;

	/**
	 * Optimization strategy.
	 */
	private OptimizationStrategy optimizationStrategy;

	/**
	 * Number of memory consuming operation in the query plan.
	 */
	private int maxConcurrentMemOp;

	/**
	 * Expected memory to use to execute the query.
	 * This is an estimation of the maximal use of memory.
	 */
	private long expectedMemorySize;

	/**
	 * Sum of all the column sizes
	 */
	private long schemaSize;

	/**
	 * Maximal cardinality from a source.
	 */
	private long maxSourceQueryCardinality;

	/**
	 * Create a new plan information for the given engine plan.
	 * @param cqg the input engine plan
	 * @param queryContext the query context
	 */
	public AnnotatedPlan(CQG cqg, ServerQueryContext queryContext) throws LeSelectException {

		// The counters must be set before the operator tree is built, since operator constructors
		// feed them through increaseSchemaSize and updateMaxSourceQueryCardinality.
		maxConcurrentMemOp = queryContext.getMaxConcurrentMemOp();
		// -1 marks that no source query reported a cardinality; computeExpectedMemorySize then
		// reports -1 instead of an estimate.
		maxSourceQueryCardinality = -1;
		schemaSize = 0;

		// Building the tree registers post processings as a side effect, so it must run before the
		// loop below.
		root = this.createOperator(cqg.getRoot(), queryContext);

		// Post processings run only after the whole tree and operatorMap exist, so they may look
		// up any operator by node ID.
		for (PostProcessing pp : postProcessingList) {
			pp.process();
		}

		// computing memorySize
		this.computeExpectedMemorySize();
	}

	public AbstractOp getRoot() {
		return this.root;
	}

	public void setRoot(AbstractOp root) {
		this.root = root;
	}

	public DataTransferProfil getDataTransferProfil() {
		return this.dataTransferProfil;
	}

	public void setDataTransferProfil(DataTransferProfil dataTransferProfil) {
		this.dataTransferProfil = dataTransferProfil;
	}

	public OptimizationStrategy getOptimizationStrategy() {
		return this.optimizationStrategy;
	}

	public void setOptimizationStrategy(OptimizationStrategy optimizationStrategy) {
		this.optimizationStrategy = optimizationStrategy;
	}

	public int getParallelOpNumber() {
		return this.maxConcurrentMemOp;
	}

	public void setParallelOpNumber(int parallelOpNumber) {
		this.maxConcurrentMemOp = parallelOpNumber;
	}

	public long getMemoryUsed() {
		return this.expectedMemorySize;
	}

	/**
	 * Add the size of a column to the schema's size
	 * in order to estimate the row's size
	 * @param size
	 */
	public void increaseSchemaSize(long size) {
		this.schemaSize += size;
	}

	/**
	 * Update the maximal cardinality for a source query.
	 * @param cardinality
	 */
	public void updateMaxSourceQueryCardinality(long cardinality) {
		// Keeps the largest value seen; smaller or equal cardinalities are ignored.
		if (this.maxSourceQueryCardinality < cardinality) {
			this.maxSourceQueryCardinality = cardinality;
		}
	}

	/**
	 * Compute the estimated memory used by the query.
	 * @return the expected memory size
	 */
	private long computeExpectedMemorySize() {
		// No source query was seen, so no estimate can be made; -1 is stored and returned.
		if (this.maxSourceQueryCardinality < 0) {
			this.expectedMemorySize = -1;
			return -1;
		}
		// Worst case of every concurrent memory operation holding the largest source result, e.g.
		// 1000 rows * 200 bytes * 3 ops = 600000. The long product can overflow for very large
		// inputs.
		this.expectedMemorySize = this.maxSourceQueryCardinality * this.schemaSize * this.maxConcurrentMemOp;
		return this.expectedMemorySize;
	}

	/**
	 * Generate the ID of an operator.
	 * @param node the engine node
	 * @return the corresponding operator ID
	 */
	public final static String generateOperatorId(CQGNode node) {
		// A cache node gets the ID of its CacheNode, not of the graph node, so it matches the ID a
		// cache reference computes from the same CacheNode.
		CQGNodeType type = CQGNodeType.getType(node);
		if (type == CQGNodeType.CACHE) {
			return generateOperatorId((CacheNode)((PlanNodeCQGNodeImpl) node).getPlanNode());
		} else {
			return CQGNodeType.getType(node).name() + "_" + node.getID();
		}
	}

	/**
	 * Generate the ID of an operator.
	 * @param cacheNode the engine node
	 * @return the corresponding operator ID
	 */
	public final static String generateOperatorId(CacheNode cacheNode) {
		// Shared by cache and cache reference operators so both resolve to one identifier, e.g.
		// "CACHE_7".
		return CQGNodeType.CACHE.name() + "_" + cacheNode.getId();
	}

	/**
	 * Create an operator from an engine node.
	 * This method is recursive in order to create the operands.
	 * @param node the source engine node
	 * @param queryContext the query context
	 * @return the corresponding operator
	 * @throws LeSelectException
	 */
	private AbstractOp createOperator(CQGNode node, ServerQueryContext queryContext) throws LeSelectException {

		/*
		 * Creating the operator.
		 */
		AbstractOp operator = null;
		// A non-local node and its whole subtree run at the source as one query, so a single
		// SourceQueryOp stands for all of them and no children are built.
		if (!node.getLocalization().isLocal()) {
			operator = new SourceQueryOp(this, node, queryContext);

			/*
			 * Operator's Map updating.
			 */
			List<CQGNode> subnodes = new ArrayList<CQGNode>();
			subnodes.add(node);
			// Breadth-first walk mapping every node ID in the pushed-down subtree to the same
			// operator, so a lookup by any of those IDs finds the source query.
			while (!subnodes.isEmpty()) {
				CQGNode tmp = subnodes.remove(0);
				this.operatorMap.put(tmp.getID(), operator);
				subnodes.addAll(tmp.getSubNodes());
			}

			return operator;
		}

		CQGNodeType type = CQGNodeType.getType(node);

		switch (type) {
			case PROJECTION:				
			case STORE:
            case EMPTY:
            case OTHER:
			        operator = new GenericOp(this, node);
			    break;
			case CACHE:
				operator = new CacheOp(this, (PlanNodeCQGNodeImpl) node);
				break;
			case CACHE_REFERENCE: {
				PlanNodeCQGNodeImpl planCQGNode = (PlanNodeCQGNodeImpl) node;
				PlanNode planNode = planCQGNode.getPlanNode();
				CacheReferenceNodeImpl crNode = (CacheReferenceNodeImpl) planNode;
				// The reference carries the ID of the cache it reads, linking it to the CacheOp
				// built for that cache.
				operator = new CacheReferenceOp(this, (PlanNodeCQGNodeImpl) node, generateOperatorId(crNode.getCacheNode()));
				break;
			}
			case AQG:{
				operator = new CalculationOp(this, (AQGCQGNodeImpl) node);
				break;
			}
		   case UNION:{
               operator = new UnionOp(this, (PlanNodeCQGNodeImpl) node);
               break;
			 }
		   case GROUP_BY:{
				operator = new GroupByAggregationOp(this, (PlanNodeCQGNodeImpl) node);
				 break;
			}
		   case AGGREGATION:{
				operator = new AggregationOp(this, (PlanNodeCQGNodeImpl) node);
				break;
			 }
			case ORDER_BY:{
				operator = new OrderByOp(this, (PlanNodeCQGNodeImpl) node);
				break;
			}
			case STAR_SEMI_JOIN:{
				operator = new StarSemiJoinOp(this, (PlanNodeCQGNodeImpl) node);
				/*
				 * A star semi join is expected to have a single child
				 */
				List<CQGNode> children = node.getSubNodes();				
				assert children.size() == 1;
				break;
			}
			case FULL_OUTER_JOIN:{
				operator = new FullOuterJoinOp(this, (PlanNodeCQGNodeImpl) node);
			     break;
		    }
			// Any node type not listed here is rejected rather than silently dropped from the
			// plan.
			default:
				throw new AssertionError("Unexpected node: " + node);
		}

		/*
		 * Create the children operators
		 */
		List<CQGNode> children = node.getSubNodes();
		// Children are built depth first and added in sub-node order, so operand order follows the
		// engine plan.
		for (CQGNode child : children) {
			operator.addOperand(this.createOperator(child, queryContext));
		}

		/*
		 * Put in the map
		 */
		this.operatorMap.put(node.getID(), operator);

		return operator;
	}

	/**
	 * Gets the operator referenced by an ID
	 * @return the map <ID, Operator>
	 */
	public Map<Integer, AbstractOp> getOperatorMap() {
		return this.operatorMap;
	}

	/**
	 * Register the post processing
	 * @param pp the post processing
	 */
	public void registerPostProcessing(PostProcessing pp) {
		// Inserted at the front, so post processings run in reverse order of registration;
		// children register before their parents finish, so parents' processing runs first.
		this.postProcessingList.add(0, pp);
	}

}
