/*
 * Defines a fixed set of plan node kinds as shared singleton instances, each labelled with a
 * display name. The private constructor means no instances beyond the static constants can exist.
 * Since equals is not overridden, two NodeType values match only when they are the same constant,
 * so == and equals give the same result. getName and toString both return the label, which is what
 * plan dumps and messages show.
 */
package com.torvevia.datafederator.server.engine.optimizer;

public class NodeType {

	public static final NodeType ACCESS = new NodeType("Access");

	public static final NodeType PROJECTION = new NodeType("Projection");

	public static final NodeType FILTER = new NodeType("Filter");

	public static final NodeType NL_JOIN = new NodeType("NLJoin");

	public static final NodeType HASH_JOIN = new NodeType("HashJoin");

	public static final NodeType UNION = new NodeType("Union");

	public static final NodeType ORDERED_UNION = new NodeType("Ordered_Union");

	public static final NodeType UNION_DISTINCT = new NodeType("UnionDistinct");

	public static final NodeType BIND_JOIN = new NodeType("BindJoin");

	public static final NodeType BIND_ACCESS = new NodeType("BindAccess");

	public static final NodeType BIND_QUERY = new NodeType("BindQuery");

	public static final NodeType EVALUATION = new NodeType("Evaluation");

	public static final NodeType OUTER_JOIN = new NodeType("OuterJoin");

	public static final NodeType MERGE_OUTER_JOIN = new NodeType("MergeOuterJoin");

	public static final NodeType DISTINCT = new NodeType("Distinct");

	public static final NodeType ORDER_BY = new NodeType("OrderBy");

	public static final NodeType AGGREGATE = new NodeType("Aggregate");

	public static final NodeType GROUP_BY_AGGREGATE = new NodeType("GroupByAggregate");

	public static final NodeType ORDERED_GROUP_BY_AGGREGATE = new NodeType("OrderedGroupByAggregate");

	public static final NodeType STORE = new NodeType("Store");

	public static final NodeType ANALYTIC_PARTITION_BY = new NodeType("AnalyticPartitionBy");

	public static final NodeType ORDERBASED_EQUI_JOIN = new NodeType("OrderBasedEquiJoin");

	/**
	 * The label is the abbreviation HOP, not a spelled-out form of the constant name, matching the
	 * HOP wording used in optimizer error texts.
	 */
	public static final NodeType ORDER_PRESERVING_HASH_JOIN = new NodeType("HOP");

	public static final NodeType EMPTY_NODE = new NodeType("Empty");

	public static final NodeType BINDING_PARAMETER = new NodeType("BindingParameter");

	public static final NodeType BINDING_FUNCTION = new NodeType("BindingFunction");

	public static final NodeType CACHE_NODE = new NodeType("Cache");

	public static final NodeType CACHE_REFERENCE_NODE = new NodeType("CacheReference");

	public static final NodeType TARGET_TABLE_ACCESS_RESTRICTION_NODE = new NodeType("TargetTableAccessRestriction");

	public static final NodeType STAR_SEMI_JOIN_NODE = new NodeType("StarSemiJoin");

	public static final NodeType CQG_ROOT_WRAPPER = new NodeType("CQGRootWrapper");

	/**
	 * Set once in the constructor and never modified by any method of this class.
	 */
	private String name;

	/**
	 * Private, so the constants declared here are the only instances there will ever be.
	 */
	private NodeType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the same label as getName, so string concatenation prints the short name.
	 */
	public String toString() {
		return name;
	}
}
