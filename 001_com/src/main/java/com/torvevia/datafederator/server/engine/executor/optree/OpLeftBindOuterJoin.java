package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.Source;
import com.sap.tracelog.TraceLog;

/**
 * Outer join that binds values from the left relation into the condition of the right relation.
 * The join runs against a catalog session for the named source.
 */
public class OpLeftBindOuterJoin extends OpNode {

	/**
	 * The type of the projected table resulting from the operation.
	 */
	private OpType projectedType;

	/**
	 * The left child.
	 */
	private OpNode onLeft;

	/**
	 * The right child.
	 */
	private OpNode onRight;

	/**
	 * The server source containing the node.
	 */
	protected Source source;

	/**
	 * Index of the columns from the left relation yielding a value for the
	 * right condition. (each is element is c + integer).
	 */
	private int[] leftKeys;

	/**
	 * The list of columns to output.
	 */
	private int[] columns;

	/**
	 * Constructor.
	 * 
	 * @param session
	 *            the query session that triggered node creation
	 * @param onLeft
	 *            left child
	 * @param source
	 *            source
	 * @param onRight
	 *            right child : relation of the condition to bind with
	 * @param leftKeys
	 *            column indexes of the left relation yielding a value for the
	 *            right condition. (each is element is c + integer).
	 *            Keys present in result
	 * 
	 * @throws LeSelectException
	 *             if there is an error creating the operational type
	 */
	public OpLeftBindOuterJoin(QuerySession session, OpNode onLeft, String source, OpNode onRight, int[] leftKeys, int[] columns) throws LeSelectException {
		// The left child is assigned before the catalog lookup, but the right child is assigned
		// after it. If the lookup throws, the node is never constructed and neither child is
		// closed here.
		TraceLog.S("Creating OpLeftBindOuterJoin");
		this.onLeft = onLeft;
		// get the corresponding catalog
		this.source = MetaDataManager.getInstance().getDatabaseMetaData(session).getCatalogSession(source);
		this.onRight = onRight;
		this.leftKeys = leftKeys;
		this.columns = columns;

		OpType leftType = onLeft.getType();
		OpType rightType = onRight.getType();
		int leftCount = leftType.getColumnCount();
		int rightCount = rightType.getColumnCount();
		// check that keys are within range of the left columns
		for (int i = 0; i < leftKeys.length; i++) {
			// Only the upper bound is checked. A key equal to or above the left column count fails
			// after closing the children.
			if (leftKeys[i] >= leftCount) {
				close();
				throw new OpTreeException("Key out of range: " + "c" + leftKeys[i]);
			}
		}

		// binary (type 5) key columns must not be present in the result
		if (columns == null) {
			for (int i = 0; i < leftCount; i++) {
				int col = i;
				if (leftType.getColumnType(col) == 5) {
					for (int j = 0; j < leftKeys.length; j++) {
						if (leftKeys[j] == col) {
							close();
							throw new OpTreeException(" Binary column " + col + " is a key and is present in result");
						}
					}
				}
			}
		} else {
			for (int i = 0; i < columns.length; i++) {
				int col = columns[i];
				// Indexes at or above leftCount refer to right-side columns. They are skipped
				// because keys only come from the left side.
				if ((col < leftType.getColumnCount()) && (leftType.getColumnType(col) == 5)) {
					for (int j = 0; j < leftKeys.length; j++) {
						if (leftKeys[j] == col) {
							close();
							throw new OpTreeException(" Binary column " + col + " is a key and is present in result");
						}
					}
				}
			}
		}

		// construct the resulting type
		OpType type = new OpType(leftCount + rightCount);
		for (int i = 0; i < leftCount; i++) {
			type.set(i, leftType.getColumnType(i), leftType.getColumnSize(i), leftType.getScale(i), leftType.getColumnTable(i));
		}
		for (int i = 0; i < rightCount; i++) {
			type.set(i + leftCount, rightType.getColumnType(i), rightType.getColumnSize(i), rightType.getScale(i), rightType.getColumnTable(i));
		}
		projectedType = type.createProjectedType(columns);
	} // OpLeftBindOuterJoin constructor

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
	 * Generates the corresponding execution plan.
	 * 
	 * @param qpFactory
	 *            used to create the plan
	 * @return the QueryPlan object
	 * @throws LeSelectException
	 *             if there is an error while creating the plan
	 */
	public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException {
		// get the inner plan
		QueryPlan leftPlan = onLeft.genPlan(qpFactory);
		QueryPlan rightPlan = onRight.genPlan(qpFactory);
		// Only an executable plan is produced. This node has no submitable variant.
		return qpFactory.genExecutableLeftBindOuterJoin(leftPlan, source, rightPlan, leftKeys, columns);
	} // genPlan

	/**
	 * Closes the child nodes.
	 */
	public void close() {
		onLeft.close();
		onRight.close();
	} // close

	/**
	 * String generator. Example: leftbindouterjoin(r0, {c0}, "source", r1)
	 * 
	 * @param sb
	 *            StringBuffer used to append information
	 * @param prefix
	 *            lines prefix dependant to the tree level
	 * @param indentStr
	 *            The string used to indent the tree
	 */
	public void toString(StringBuffer sb, String prefix, String indentStr) {

		String indentedPrefix = prefix + indentStr;

		sb.append(prefix + "leftbindouterjoin(\n");

		onLeft.toString(sb, indentedPrefix, indentStr);
		sb.append(",\n" + indentedPrefix + "{");
		for (int i = 0; i < leftKeys.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append("c" + leftKeys[i]);
		}
		sb.append("},\n");
		// The source is appended through its string form and wrapped in quotes.
		sb.append(indentedPrefix + "\"");
		sb.append(source);
		sb.append("\",\n");

		onRight.toString(sb, indentedPrefix, indentStr);

		appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);

		sb.append("\n" + prefix + ")");
	} // toString

} // class OpLeftBindOuterJoin
