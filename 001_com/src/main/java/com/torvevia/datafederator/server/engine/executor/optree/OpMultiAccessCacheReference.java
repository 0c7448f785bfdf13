package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Cache Consumer.
 */
public class OpMultiAccessCacheReference extends OpNode {
	/**
	 * Cache Relation operational type.
	 */
	private OpType projectedType;

	/**
	 * Columns to output.
	 */
	private int[] columns;

	/**
	 * id of the cache.
	 */
	private Integer cacheId;

	/**
	 * Master Cache operational type.
	 */
	private int[] inputTypes;

	/**
	 * Master Cache operational sizes.
	 */
	private int[] inputSizes;

	/**
	 * Master Cache operational scales.
	 */
	private int[] inputScales;

	/**
	 * Constructor.
	 * 
	 * @param cacheId
	 *            the id of the referenced cache
	 * @param opType
	 *            the operational type of the referenced cache
	 * @param columns
	 *            the columns to output
	 * @throws LeSelectException
	 *             if there is an error creating the operational type
	 */
	public OpMultiAccessCacheReference (int cacheId, OpType opType, int[] columns)
			throws LeSelectException {
		this.columns = columns;
		// The id is boxed here and unboxed again in genPlan.
		this.cacheId = new Integer(cacheId);

		// The type, size and scale of every column of the referenced cache are copied, not just
		// the output columns, because the executable reference receives the full layout.
		this.inputTypes = new int[opType.getColumnCount()];
		this.inputSizes = new int[opType.getColumnCount()];
		this.inputScales = new int[opType.getColumnCount()];
		for (int i = 0; i < opType.getColumnCount(); i++) {
			this.inputTypes[i] = opType.getColumnType(i);
			this.inputSizes[i] = opType.getColumnSize(i);
			this.inputScales[i] = opType.getScale(i);
		}
		// The projected type is derived from the full cache type, so the indexes in columns refer
		// to the cache's own columns.
		this.projectedType = opType.createProjectedType(columns);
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
	public QueryPlan genPlan(QueryPlanFactory qpFactory)
			throws LeSelectException {
		// There is no child plan to generate. The reference is built only from the id and the
		// copied layout.
		return qpFactory.genExecutableMultiAccessReference(this.cacheId.intValue(),
				this.inputTypes, inputSizes, inputScales, this.columns);
	} // genPlan

	/**
	 * Nothing to close.
	 */
	public void close() {
	}

	public void toString(StringBuffer sb, String prefix, String indentStr) {

		String indentedPrefix = prefix + indentStr;
		sb.append(prefix).append("ref(");
		sb.append(prefix).append("(\n");
		sb.append(prefix).append(indentedPrefix).append(
				"cache_" + this.cacheId + ", \n");
		sb.append(",\n");
		sb.append(prefix).append(indentedPrefix).append("{");
		// Each column prints as a brace group holding type, size and scale, and the prefixes are
		// repeated before every part.
		for (int i = 0; i < this.inputTypes.length; i++) {
			sb.append(prefix).append(indentedPrefix).append("{");
			sb.append(prefix).append(indentedPrefix).append(this.inputTypes[i]);
			sb.append(prefix).append(indentedPrefix).append(",");
			sb.append(prefix).append(indentedPrefix).append(this.inputSizes[i]);
			sb.append(prefix).append(indentedPrefix).append(",");
			sb.append(prefix).append(indentedPrefix)
					.append(this.inputScales[i]);
			sb.append(prefix).append(indentedPrefix).append("}");
		}
		sb.append(prefix).append(indentedPrefix).append("}");

		appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);

		sb.append(prefix).append(")");
	} // toString

} // class OpMultiAccessCacheReference
