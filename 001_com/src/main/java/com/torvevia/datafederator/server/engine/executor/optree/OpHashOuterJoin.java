package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.sap.tracelog.TraceLog;

/**
 * This class contains the necessary functionalities for the Hash Outer Join
 * operation. Left Outer Join, Right Outer Join and Full outer Join have in
 * common one operator : the on condition.<br>
 * The right column in which the operand comes from is :
 * <ul>
 * <li>right if it is a Left Outer Join,</li>
 * <li>left if it is a Right Outer Join,</li>
 * <li>depend of the on operand in a Full Outer Join.</li>
 * </ul>
 * 
 */

public class OpHashOuterJoin extends OpNode {

	/**
	 * The Outer Join operational type.
	 */
	private int opType;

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
	 * Column indexes corresponding to the left operand of each Equal of the on
	 * condition.
	 */
	private int[] keysIndexLeft;

	/**
	 * Column indexes corresponding to the right operand of each Equal of the on
	 * condition.
	 */
	private int[] keysIndexRight;

	/**
	 * Tells if it is a Submitable operation or not.
	 */
	private boolean isSubmitable;

	/**
	 * The columns to output.
	 */
	private int[] columns;

	/**
	 * The conversion types for BD Keys.
	 */
	private int[] conversionTypes;

	/**
	 * The collations for keys.
	 */
	private Collation[] collations;

	/**
	 * Left is the big table.
	 */
	private boolean startWithLeft = false;

	/**
	 * Constructor.
	 * 
	 * @param opType
	 *            the Outer Join operational type
	 * @param onLeft
	 *            left child
	 * @param onRight
	 *            right child
	 * @param keysIndexLeft
	 *            the index of each operand of each Equal on the left side
	 * @param keysIndexRight
	 *            the index of each operand of each Equal on the right side
	 * @param isSubmitable
	 *            tells if it is a Submitable node
	 * @param columns
	 *            the columns to output
	 * @param startWithLeft
	 *            Left is the big table
	 * 
	 * @throws LeSelectException
	 *             if there is an error creating the operational type
	 */
	public OpHashOuterJoin(int opType, OpNode onLeft, OpNode onRight, int[] keysIndexLeft, int[] keysIndexRight, Collation[] collations, boolean isSubmitable, int[] columns, boolean startWithLeft)
			throws LeSelectException {

		// Children are stored before any validation, so close() can release both of them when a
		// check fails.
		TraceLog.S("Creating OpHashOuterJoin");
		this.opType = opType;
		this.onLeft = onLeft;
		this.onRight = onRight;

		// Check that there are as many keys on each side
		if (keysIndexLeft.length != keysIndexRight.length) {
			close();
			throw new LeSelectException("Number of columns does not match in" + "Hash Outer" + " Join condition");
		}

		// There is one conversion type per key pair, and each is filled in by the loop below.
		conversionTypes = new int[keysIndexLeft.length];
		this.collations = collations;
		// For each key for the equijoin
		for (int i = 0; i < keysIndexLeft.length; i++) {
			// Retrieve column indexes
			int colLeft = keysIndexLeft[i];
			int colRight = keysIndexRight[i];

			// Check index valid
			if (colLeft >= onLeft.getType().getColumnCount()) {
				close();
				// The error names columns as r0.cN for the left side and r1.cN for the right side.
				// toString uses the same naming.
				throw new LeSelectException("Invalid column " + "r0" + ".c" + colLeft + " in " + "Hash Outer" + " Join condition");
			}
			if (colRight >= onRight.getType().getColumnCount()) {
				close();
				throw new LeSelectException("Invalid column " + "r1" + ".c" + colRight + " in " + "Hash Outer" + " Join condition");
			}

			// Check that the key types can be compared
			conversionTypes[i] = TypeCheck.binaryTypeConversion(onLeft.getType().getColumnType(colLeft), ExpressionNode.ExpressionNodeType.EQUAL, onRight.getType().getColumnType(colRight));
			if (conversionTypes[i] == -1) {
				close();

				throw new LeSelectException("Datatype mismatch in " + "" + "Hash Outer" + " Join condition" + ", " + "r0" + ".c" + colLeft + " and " + "r1" + ".c" + colRight);
			}
		}
		// The key arrays are kept only after every pair has passed validation.
		this.keysIndexLeft = keysIndexLeft;
		this.keysIndexRight = keysIndexRight;

		this.columns = columns;
		this.isSubmitable = isSubmitable;
		this.startWithLeft = startWithLeft;

		int leftLength = onLeft.getType().getColumnCount();
		int rightLength = onRight.getType().getColumnCount();

		// The unprojected row is all left columns followed by all right columns. For example, with
		// 3 left columns and 2 right columns, right column 1 lands at index 4. The indexes in
		// columns refer to this combined row.
		OpType type = new OpType(leftLength + rightLength);
		OpType onLeftType = onLeft.getType();
		OpType onRightType = onRight.getType();
		for (int i = 0; i < leftLength; i++) {
			type.set(i, onLeftType.getColumnType(i), onLeftType.getColumnSize(i), onLeftType.getScale(i), onLeftType.getColumnTable(i));
		}
		for (int i = 0; i < rightLength; i++) {
			type.set(i + leftLength, onRightType.getColumnType(i), onRightType.getColumnSize(i), onRightType.getScale(i), onRightType.getColumnTable(i));
		}
		projectedType = type.createProjectedType(columns);
	} // OpHashOuterJoin constructor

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

		if (isSubmitable) {

			switch (opType) {

			// Value 10 selects left outer join and 11 selects right outer join. Any other value,
			// including an unexpected one, falls through to full outer join.
			case OuterJoinNode.LEFT_OUTER_JOIN:
				// generating a submitable Left outer join
				return qpFactory.genSubmitableHashLeftOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory), keysIndexLeft, keysIndexRight, startWithLeft, conversionTypes, columns);
			case OuterJoinNode.RIGHT_OUTER_JOIN:
				// generating a submitable Right outer join
				return qpFactory.genSubmitableHashRightOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory), keysIndexLeft, keysIndexRight, startWithLeft, conversionTypes, columns);

			default:

				// generating a submitable Full outer join
				return qpFactory.genSubmitableHashFullOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory), keysIndexLeft, keysIndexRight, startWithLeft, conversionTypes, columns);
			} //switch
		} else {

			switch (opType) {

			case OuterJoinNode.LEFT_OUTER_JOIN:
				// generating an executable Left outer join
				return qpFactory.genExecutableHashLeftOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory), keysIndexLeft, keysIndexRight, startWithLeft, conversionTypes, collations, columns);
			case OuterJoinNode.RIGHT_OUTER_JOIN:
				// generating an executable Right outer join
				return qpFactory.genExecutableHashRightOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory), keysIndexLeft, keysIndexRight, startWithLeft, conversionTypes, collations, columns);

			default:

				// generating an executable Full outer join
				return qpFactory.genExecutableHashFullOuterJoin(onLeft.genPlan(qpFactory), onRight.genPlan(qpFactory), keysIndexLeft, keysIndexRight, startWithLeft, conversionTypes, collations, columns);
			}
		}

	} // genPlan

	/**
	 * Closes the child nodes.
	 */
	public void close() {
		// This is called on validation failure from the constructor, so both children must already
		// be set.
		onLeft.close();
		onRight.close();
	} // close

	/**
	 * Appends the key columns as {cA, cB, ...}.
	 */
	private void appendKeysIndex(StringBuffer sb, int[] keysIndex) {
		// This helper is private and is not called within this class.
		sb.append("{");
		for (int i = 0; i < keysIndex.length; i++) {
			sb.append("c");
			sb.append(keysIndex[i]);
			if (i < keysIndex.length - 1)
				sb.append(", ");
		}
		sb.append("}");
	}

	/**
	 * String generator.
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

		// The same 10/11/default mapping as in genPlan is used, so an unknown type prints as a
		// full outer join.
		switch (opType) {

		case OuterJoinNode.LEFT_OUTER_JOIN:
			sb.append(prefix).append("hashleftouterjoin(\n");
			break;
		case OuterJoinNode.RIGHT_OUTER_JOIN:
			sb.append(prefix).append("hashrightouterjoin(\n");
			break;
		default:
			sb.append(prefix).append("hashfullouterjoin(\n");
		}

		onLeft.toString(sb, indentedPrefix, indentStr);
		sb.append(",\n");

		onRight.toString(sb, indentedPrefix, indentStr);
		sb.append(",\n");

		sb.append(indentedPrefix);

		for (int i = 0; i < keysIndexLeft.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append("r0.c" + keysIndexLeft[i]);
			sb.append(" = ");
			sb.append("r1.c" + keysIndexRight[i]);
		}

		sb.append(",\n");
		// The startWithLeft flag is printed as true or false.
		sb.append(indentedPrefix + this.startWithLeft);

		appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);

		sb.append("\n");
		sb.append(prefix).append(")");
	} // toString

} // class OpHashOuterJoin
