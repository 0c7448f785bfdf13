/*
 * Gathers the optimizer's error texts and the factory methods that turn them into
 * LeSelectException instances tagged with one shared component. Two kinds of strings live here.
 * The NO_BINDING, SJ_UNKNOWN_STRATEGY, UNRESOLVED_INPUT_PARAMETER and CYCLIC_BINDINGS constants
 * are message keys handed to the exception as its key. The IE_ strings are readable texts that
 * callers pass to internalError, which files them all under the single key
 * "OPTIMIZER_INTERNAL-ERROR". isNoBindingException recognises exceptions built by
 * noBindingException by comparing the message key against NO_BINDING.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * All members are static, so the class is used only through its constants and factory methods.
 */
public class NewOptimizerExceptionHelper {
	/**
	 * Built from this class's package and the name "newOptimizer"; every exception created by the
	 * methods below carries this same component.
	 */
	public static final Component COMPONENT = new Component(NewOptimizerExceptionHelper.class.getPackage(),
			"newOptimizer");

	/**
	 * Message key for noBindingException; isNoBindingException relies on exactly this value, so
	 * changing it changes what that check recognises.
	 */
	public static final String NO_BINDING = "NO_BINDING";
	/**
	 * Key for unknownSemiJoinStrategyException; its single argument is the strategy name.
	 */
	public static final String SJ_UNKNOWN_STRATEGY = "SJ_UNKNOWN_STRATEGY";
	/**
	 * Key for unresolvedInputParameterException, whose argument is the parameter name.
	 */
	public static final String UNRESOLVED_INPUT_PARAMETER = "UNRESOLVED_INPUT_PARAMETER";
	/**
	 * Key for cyclicBindingException, which passes no arguments.
	 */
	public static final String CYCLIC_BINDINGS = "CYCLIC_BINDINGS";
	/**
	 * The IE_ texts below are free-form internal messages, not keys; they reach the user only as
	 * the argument of internalError.
	 */
	public static final String IE_ACCESS_NODE_SET_SUBNODE1 = "setSubnode On AccessNode: Access Node cannot have any subnode";
	public static final String IE_ACCESS_NODE_SET_SUBNODE2 = "setIthSubnode On AccessNode: Access Node cannot have any subnode";
	public static final String IE_ACCESS_NODE_PUSH_ORDER = "Order cannot be guarantee  by an access node";
	public static final String IE_SCANACCESS_NODE_SUBMIT = "ScanAccessNode cannot be local";
	public static final String IE_AGG_NODE_PUSH_ORDER = "cannot make ordered  aggregate with more than one distinct variable";
	public static final String IE_AGG_NODE_INPUTAGGVAR_NF = "input aggregate variable not found in sub planoutput vector";
	/**
	 * The text starts with a space and is kept as is, so code that prepends something reads
	 * naturally.
	 */
	public static final String IE_ANA_NODE_FORMULAERROR_NF = " inconsistent partitions/order for analytic functions";
	public static final String IE_ANA_NODE_INPUTORDERVAR_NF = "Order by: key not found in sub plan output vector";
	public static final String IE_ANA_NODE_INPUTPARTITIONVAR_NF = "Partition by: input not found in sub planoutput vector";
	public static final String IE_ANA_NODE_SET_SUBNODE = "setSubnodes: Analytic Partition by requires zero or one subnode";
	public static final String IE_ANA_NODE_PUSH_ORDER = "Order cannot be pushed on Partition";
	public static final String IE_ANA_NODE_NO_CHILDREN = "order on null children";
	public static final String IE_BINDACCESS_NODE_ISLOCAL = "BindAccessNode cannot be local";
	public static final String IE_BINDJOIN_NODE_BOUNDKEYVAR_NF = "Key to access bound table in BJ is unavailable";
	public static final String IE_OUTERBINDJOIN_NODE_BOUNDKEYVAR_NF = "Key to access bound table in OBJ is unavailable";
	public static final String IE_BINDQUERY_NODE_ISLOCAL = "BindQueryNode cannot be local";
	public static final String IE_BINDQUERY_NODE_BOUNDKEYVAR_NF = "Key to access bound query in BQJ is unavailable";
	public static final String IE_BINDQUERYNODE_NODE_PUSH_ORDER = "impossible push order on query Bind node";
	public static final String IE_BINDCOMMONJOIN_NODE_BOUNDKEYVAR_NF = "Key to access bound subnode  is unavailable";
	public static final String IE_CONJ_ANAAGG = "Cannot add a disjunction that doesn't belong to the same analyzed query.";
	public static final String IE_DISTINCT_NODE_KEYVAR_NF = "key not found in distinct node sub plan output vector";
	public static final String IE_DISTINCT_NODE_PUSH_ORDER = "inconsistent push order on distinct node";
	public static final String IE_DISTINCT_NODE_AS_LEAF = "distinct node  on no children";
	public static final String IE_DISTINCT_NODE_WITH_NO_KEY = "distinct with no keys";
	public static final String IE_EVAL_NODE_SET_SUBNODE = "setSubnodes: Evaluate requires zero or one subnode";
	public static final String IE_EVAL_NODE_PUSH_ORDER = "Try to push order on Eval node as leaf";
	public static final String IE_FILTER_NODE_REMOVEDISJ = "disjunction to remove from filter cannot be found";
	public static final String IE_FILTER_NODE_AS_LEAF = "filter on null children";
	/**
	 * Ends with a colon and a space, leaving room for the missing variable to be appended after
	 * it.
	 */
	public static final String IE_GROUPAGG_NODE_AGGVAR_NF = "input aggregate variable not found in sub plan output vector: ";
	public static final String IE_GROUPAGG_NODE_GPVAR_NF = "group by variable not found in sub plan output vector";
	public static final String IE_GROUPAGG_NODE_AS_LEAF = "group by on null chlidren";
	public static final String IE_GROUPAGG_NODE_PUSH_ORDER = "inconsistent push order on group by";
	public static final String IE_GROUPAGG_NODE_WITH_NO_KEY = "group by with no group variables";
	public static final String IE_HASHJOIN_NODE_NSJT = "Not supported Join Type";
	public static final String IE_HASHJOIN_NODE_KEY_SIZE = "Left and right keys vectors' sizes must match";
	/**
	 * Has a trailing space so further detail can follow directly.
	 */
	public static final String IE_HASHJOIN_NODE_NS_ROJ = "Executor doesn't know how to handle executable right outer joins ";
	public static final String IE_HASHJOIN_NODE_LEFTKEY_NF = "Left key not found in build plan output vector";
	public static final String IE_HASHJOIN_NODE_RIGHTKEY_NF = "Right key not found in probe plan output vector";
	public static final String IE_HASHJOIN_NODE_KEYTYPE_ERROR = "HashJoin between variables of incompatible type";
	public static final String IE_HASHJOIN_NODE_PUSH_ORDER = " try do push an order on a subtree which does not support it";
	public static final String IE_HOP_NODE_ORDERKEY_NF = "Ordered Key not found in probe plan for HOP";
	public static final String IE_HOP_NODE_LEFTKEY_NF = "Right key not found in HOP probe plan output vector";
	public static final String IE_HOP_NODE_RIGHTKEY_NF = "Left key not found in HOP build plan output vector";
	public static final String IE_HOP_NODE_KEYTYPE_ERROR = "HOP  between variables of incompatible type";
	public static final String IE_JOIN_NODE_SET_SUBNODE1 = "setSubnodes: JoinNode requires two subnodes";
	public static final String IE_JOIN_NODE_SET_SUBNODE2 = "setIthSubnode: JoinNode has two sub-nodes";
	public static final String IE_JOIN_NODE_PUSH_ORDER = "Order cannot be pushed on joins";
	public static final String IE_JOIN_NODE_VAR_NF = "sub variable of Join node  not Found";
	public static final String IE_ACCESS_NODE_VAR_NF = "sub variable of Access node  not Found";
	/**
	 * Used when capabilities are requested for a site that is treated as having all of them.
	 */
	public static final String IE_CAPABABILITIES_LOCALE_ERROR = "should not ask capabilities for site: Site  has all capabilities!";
	public static final String IE_NLJOIN_NODE_REMOVEDISJ = "disjunction to remove from Nested Loop Join cannot be found";
	public static final String IE_OJOIN_NODE_REMOVEDISJ = "disjunction to remove from Outer Join cannot be found";
	public static final String IE_OJOIN_NODE_NSJT = "Not supported Outer Join Type";
	public static final String IE_OJOIN_NODE_NS_NOJ = "Unknown type of nested loop  Outer join ";
	public static final String IE_MERGEJOIN_NODE_LEFTKEY_NF = "Left key not found in build plan output vector";
	public static final String IE_MERGEJOIN_NODE_RIGHTKEY_NF = "Right key not found in probe plan output vector";
	public static final String IE_MERGEJOIN_NODE_KEYTYPE_ERROR = "HashJoin between variables of incompatible type";
	public static final String IE_ORDERBY_NODE_AS_LEAF = "order node  on no children";
	public static final String IE_ORDERBY_NODE_KEYVAR_NF = "Order by: key not found in sub plan output vector";
	public static final String IE_ORDEREDUNION_NODE_SETVARKEY_NF = "OrdereUnionNode: try to set a key with a none existing set variable";
	public static final String IE_ORDEREDUNION_NODE_SETVAR_NF = "equal Plan Set Variable not found int Union";
	public static final String IE_PIPE_NODE_SET_SUBNODE1 = "setSubnodes: PipeNode requires a single sub-node";
	public static final String IE_PIPE_NODE_SET_SUBNODE2 = "setIthSubnodes: PipeNode requires a single sub-node";
	public static final String IE_BAD_TABLE_PA_DEFINITION = "pattern access are not defined on a table";
	public static final String IE_NODE_ERROR_IN_SUBMIT = "Trying to submit a node to the local site.";
	public static final String IE_NODE_ERROR_IN_TREE_REORG1 = "Subnode Index searching:  Parent doesn't know bout this subnode";
	public static final String IE_NODE_ERROR_IN_TREE_REORG2 = "Parent doesn't know about this subnode!";
	public static final String IE_NODE_VAR_NF1 = "variablesToRetain contains a variable  that is not in output vector ";
	public static final String IE_NODE_VAR_NF2 = "Trying to build an expression tree that needs to access an unavailable variable.";
	public static final String IE_NODE_ERROR_IN_TREE_REORG3 = "Node doesn't belong to the same tree: use the tree to create new nodes.";
	public static final String IE_NODE_PUSH_ORDER = "cannot push order by on source";
	public static final String IE_SET_VAR_TYPE_ERROR = "SETVAR: Type of data of one variable  is incompatible with the type of the other variables.";
	public static final String IE_SET_NODE_SET_SUBNODE1 = "setSubnodes: SetNode requires at least two subnodes";
	/**
	 * This text is identical to IE_UNION_NODE_SET_SUBNODE1, so the message alone does not tell
	 * which of the two checks failed.
	 */
	public static final String IE_SET_NODE_SET_SUBNODE2 = "Union Node: Output vectors don't have the same size!";
	public static final String IE_SET_NODE_SET_SUBNODE3 = "New subnode's output doesn't match the size of the other node's output";
	public static final String IE_UNIONDISTINCT_NODE_PUSH_ORDER = "push order is impossible under union distinct ";
	public static final String IE_UNION_NODE_TYPE_ERROR = "Datatype mismatch in UNION subvars";
	public static final String IE_UNION_NODE_ORDER_VAR_NF = "equal Plan Set Variable not found int Union";
	public static final String IE_UNION_NODE_SET_SUBNODE1 = "Union Node: Output vectors don't have the same size!";
	public static final String IE_STORE_NODE_AS_LEAF = "store node  on no children";
	public static final String IE_FCT_FOR_AGG_WRONG_ID = "function id  unknown";
	public static final String IE_PROJ_NODE_AS_LEAF = "projection on null child";
	/**
	 * Tells the caller that views must be rewritten before the plan factory sees the query.
	 */
	public static final String IE_PLAN_FACTORY_VIEW = "PF: QueryNode is a VIEW which is not supported by the optimizer, please rewrite the query before calling it.";
	public static final String IE_PLAN_FACTORY_MERGE = "PF: MergeEntityNode should not be  found here.";
	public static final String IE_PLAN_FACTORY_WRONG_NODE_TYPE = "PF: QueryNode's type is unknown.";
	public static final String IE_PLAN_FACTORY_WRONG_AGG_ANA = "A Term  with both  aggregates and analytics is not supported yet ";
	public static final String IE_PLAN_FACTORY_WRONG_TREE = "PF: getLeafFromPipeNodeChain: not a pipe node chain";
	public static final String IE_PLAN_FACTORY_WRONG_AGG = "An aggregate  without group by should contain only aggregate or constant ";
	public static final String IE_PLAN_FACTORY_SET_NODE = "minus, intersect   are not  supported yet";
	public static final String IE_PLAN_FACTORY_OUTERJOIN = "OuterJoinNode's type is unknown.";
	public static final String IE_PLAN_FACTORY_MERGEJOIN = "MergeJoinNode is not supported.";
	public static final String IE_PLAN_FACTORY_MERGEJOIN2 = "MergeOuterJoinNode's type is unknown.";
	/**
	 * Generic fallback text for an unrecognised query node type, alongside the more specific PF:
	 * variants above.
	 */
	public static final String IE_PLAN_FACTORY_UNKNOWN_NODE = "QueryNode's type  is unknown.";
	/**
	 * general error of the optimizer
	 */
	public static final String IE_INTERNAL_OPT = "Query cannot be optimized: optimizer exception";

	/**
	 * general error of the optimizer
	 */
	public static final String IE_INTERNAL_ERROR = "Query cannot be optimized: Internal exception";
	/**
	 * Ends with a colon so the list of remaining nested-loop joins can follow.
	 */
	public static final String IE_PUSH_JOIN_WRAPPER_RL_ERROR = "PUSHJOINWRAPPER: PushJoinOnWrappers: remaining NL Joins:";
	/**
	 * Meant for a system parameter whose value the join-ordering rule cannot use.
	 */
	public static final String IE_ORDER_JOIN_RULE_RL_ERROR = "ORDERJOIN: Wrong system parameter value";

	public static final String IE_REMOVE_PROJ_RL_ERROR = "REMOVEPROJ: projection variable is not found";

	public static final String IE_SELECTIONTOBINDJOIN_RL_ERROR = "SELECTIONTOBINDJOIN: cannot apply correctly: dependent variable is not found!";

	public static final String IE_CACHE_REFERENCE_INDEX_NF = "reference variable of  dimension cache variable not Found ";

	/**
	 * Creates exception for an internal optimizer error.
	 * 
	 * @param internalMessage
	 *            message describing the problem
	 * @return a new exception, correctly initialized
	 */
	public static LeSelectException internalError(String internalMessage) {
		// Every internal error shares the same key, so callers cannot tell them apart by key; only
		// the message text, passed as the parameter, differs.
		return new LeSelectException(COMPONENT, "OPTIMIZER_INTERNAL-ERROR", internalMessage);
	}

	public static LeSelectException internalError(String internalMessage, Exception cause) {
		// Builds the exception through the one-argument form, then attaches the cause so the
		// underlying failure stays in the chain.
		LeSelectException e = internalError(internalMessage);
		e.initCause(cause);
		return e;
	}

	/**
	 * Creates exception for the case where at least one variable does not have a suitable binder table.
	 * 
	 * @param qualifiedColumns
	 *            list of qualified columns which cannot be resolved.
	 * @param outerColumnList
	 *            list of qualified columns from the outer composite query.
	 * @return new exception, correctly initialized
	 */
	public static LeSelectException noBindingException(List<QualifiedColumnName> qualifiedColumns,
			List<List<QualifiedColumnName>> outerColumnList) {
		// Left empty for zero or one column, so the count only appears in the message when several
		// columns are unresolved; for three columns it becomes "3 ", trailing space included.
		String nbColumns = "";
		if (qualifiedColumns.size() > 1) {
			nbColumns = Integer.toString(qualifiedColumns.size()) + " ";
		}
		// Argument order matters to the message template: count text, then the unresolved columns,
		// then the outer query's columns.
		return new LeSelectException(COMPONENT, NO_BINDING, new Object[] { nbColumns, qualifiedColumns,
				outerColumnList });
	}

	/**
	 * Creates an exception to be thrown when an unknown semi-join optimization strategy is specified.
	 * 
	 * @return a new LeSelectException
	 */
	public static LeSelectException unknownSemiJoinStrategyException(String strategyName) {
		// Wraps the strategy name in a one-element array as the message arguments.
		return new LeSelectException(COMPONENT, SJ_UNKNOWN_STRATEGY, new Object[] { strategyName });
	}

	public static LeSelectException unresolvedInputParameterException(String inputParameterName) {
		// The parameter name is passed directly rather than in an array.
		return new LeSelectException(COMPONENT, UNRESOLVED_INPUT_PARAMETER, inputParameterName);
	}

	/**
	 * Creates a CQG exception used when a query has cyclic binding dependencies.
	 * 
	 * @return a new LeSelectException
	 */
	static LeSelectException cyclicBindingException() {
		// Package-private, as is the check below, so only optimizer classes can create or test
		// these.
		return new LeSelectException(COMPONENT, CYCLIC_BINDINGS);
	}

	static boolean isNoBindingException(LeSelectException e) {
		// Compares the key, not the message text; a null key yields false rather than an
		// exception, but a null exception argument is dereferenced.
		return NO_BINDING.equals(e.getMessageKey());
	}
}
