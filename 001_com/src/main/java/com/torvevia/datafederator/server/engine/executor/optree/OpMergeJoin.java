package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

/**
 * Merge join that reuses OpHashJoin for key validation and the output type. It adds per-key sort
 * direction, an outer-join type and an on-key flag.
 */
public class OpMergeJoin extends OpHashJoin {

	/**
	 * This value selects the toString label: 5 is an inner join, 10 is left, 11 is right and 12 is
	 * full. Any other value prints no operator name.
	 */
	int ojType = -1;

	/**
	 * There is one direction per join key, with true meaning ASC. toString indexes this array with
	 * the join-key index, so it must be at least as long as keysIndex1.
	 */
	boolean[] order = null;

	boolean isOnKey = false;

	/**
	 * Merge join constructor.
	 * 
	 * @param onBuild
	 *            build child
	 * @param onProbe
	 *            probe child
	 * @param keysIndex1
	 *            columns used for join on build node (0 to n - 1)
	 * @param keysIndex2
	 *            columns used for join on probe node (0 to n - 1)
	 * @param order
	 *            the order of the keys (ASC/DESC)
	 * @param ojType
	 *            the type of outer join if merge outer join
	 * @param isOnKey
	 *            for OJ for merge join on keys
	 * @throws LeSelectException
	 *             if there is an error creating the operational type
	 */
	public OpMergeJoin(OpNode onBuild, OpNode onProbe, int[] keysIndex1, int[] keysIndex2, Collation[] collations, boolean[] order, boolean isSubmitable, int[] columns, int ojType, boolean isOnKey)
			throws LeSelectException {
		super(onBuild, onProbe, keysIndex1, keysIndex2, collations , isSubmitable, columns);

		// These values are stored without validation.
		this.order = order;
		this.ojType = ojType;
		this.isOnKey = isOnKey;
	} // OpMergeJoin constructor

	/**
	 * @see OpNode#genPlan(QueryPlanFactory)
	 */
	public QueryPlan genPlan(QueryPlanFactory qpFactory) throws LeSelectException {
		// Submitable plans get neither conversion types nor collations.
		if (isSubmitable) {
			//generating a submitable node : call genSubmitableMergeJoin
			
			return qpFactory.genSubmitableMergeJoin(	onBuild.genPlan(qpFactory), 
			                                        onProbe.genPlan(qpFactory), 
			                                        keysIndex1, 
			                                        keysIndex2, 
			                                        order, 
			                                        columns, 
			                                        ojType, 
			                                        isOnKey);
		}
		else {
			//generating an executable node : call genExecutableMergeJoin
			return qpFactory.genExecutableMergeJoin(onBuild.genPlan(qpFactory), 
					onProbe.genPlan(qpFactory), 
					keysIndex1, 
					keysIndex2,
					order,
					conversionTypes,
					collations,
					columns,
					ojType, 
					isOnKey);
		}
	} // genPlan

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
		sb.append(prefix);
		// The "key" prefix is added directly in front of the operator name, giving for example
		// "keymergejoin(".
		if (isOnKey)
			sb.append("key");
		switch (ojType) {
		case OuterJoinNode.NO_OUTER_JOIN:
			sb.append("mergejoin(");
			break;
		case OuterJoinNode.LEFT_OUTER_JOIN:
			sb.append("merge_leftouterjoin(");
			break;
		case OuterJoinNode.RIGHT_OUTER_JOIN:
			sb.append("merge_rightouterjoin(");
			break;
		case OuterJoinNode.FULL_OUTER_JOIN:
			sb.append("merge_fullouterjoin(");
			break;
		}
		sb.append("\n");

		onBuild.toString(sb, indentedPrefix, indentStr);
		sb.append(",\n");

		onProbe.toString(sb, indentedPrefix, indentStr);
		sb.append(",\n");

		sb.append(indentedPrefix);

		for (int i = 0; i < keysIndex1.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append("r0" + ".c" + keysIndex1[i]);
			sb.append(" = ");
			sb.append("r1" + ".c" + keysIndex2[i]);
			sb.append(" ");
			// Each key pair is followed by its sort direction. For example, "r0.c1 = r1.c3 ASC".
			if (order[i]) {
				sb.append("ASC");
			}
			else
			{
				sb.append("DESC");
			}
		}
		// Unlike the other operators, no comma is written after the key list apart from the one
		// added by appendColumnsToRetain.
		appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns);

		sb.append("\n");
		sb.append(prefix + ")");
	} // toString
} // class OpMergeJoin
