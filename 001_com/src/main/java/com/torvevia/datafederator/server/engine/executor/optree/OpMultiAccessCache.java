package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Node for cache definition (read from input once and keep at least once).
 * Cache.
 * 
 * This node is almost the same as the OpCache node it only uses an integer as a cache identifier, instead of using a string as the OpCache
 */
public class OpMultiAccessCache extends OpNode {
	/**
	 * Cache Relation operational type.
	 */
	private OpType projectedType;

	/**
	 * Node that is cached.
	 */
	private OpNode inputNode;

	/**
	 * Columns to output.
	 */
	private int[] columns;

	/**
	 * id of the cache.
	 */
	private Integer cacheId;

	/**
	 * Constructor.
	 * 
	 * @param on
	 *            the input node
	 * @param columns
	 *            the columns to output
	 * @param id
	 *            The id of the cache
	 * @throws LeSelectException
	 *             if there is an error creating the operational type
	 */
	public OpMultiAccessCache(OpNode on, int[] columns, int id) throws LeSelectException {
		inputNode = on;
		this.columns = columns;
		// The int id is boxed to an Integer. Reference nodes use the same int to find this cache.
		this.cacheId = new Integer(id);
		// The output type is the input type projected onto columns.
		projectedType = inputNode.getType().createProjectedType(columns);
	}

	/**
	 * Returns the operational type corresponding to the table resulting from
	 * the operation.
	 * 
	 * @return The table operation type
	 */
	public OpType getType() {
		return projectedType;
	} // getType

	/**
	 * @see OpNode#genPlan(QueryPlanFactory)
	 */
	public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException {
		// Only an executable plan is produced, and the cache id is passed as an Integer.
		return qpFactory.genExecutableMultiAccessCache(inputNode.genPlan(qpFactory), columns, cacheId);

	} // genPlan

	/**
	 * Closes the input node.
	 */
	public void close() {
		inputNode.close();
	}

	/**
	 * String generator. Returns for the opNode corresponding to the cache
	 * 
	 * <PRE>
	 * cache_id ( inputNode, columns )
	 * </PRE>
	 * 
	 * @param sb
	 *            StringBuffer used to append information
	 * @param prefix
	 *            lines prefix dependent to the tree level
	 * @param indentStr
	 *            The string used to indent the tree
	 */
	public void toString(StringBuffer sb, String prefix, String indentStr) {

		String indentedPrefix = prefix + indentStr;
		sb.append(prefix).append("cache_");
		// The prefix is also written between "cache_" and the id, and again before "(". Both
		// appear inside the header line.
		sb.append(prefix).append(this.cacheId );
		sb.append(prefix).append("(\n");
		inputNode.toString(sb, indentedPrefix, indentStr);
		sb.append(",\n");

		appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);

		sb.append(prefix).append(")");
	} // toString
}
