package com.torvevia.datafederator.server.engine.executor.optree;

import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

/**
 * Hash join that also carries order keys for the right side, so the plan it generates can keep
 * rows in that order. Join keys, conversion types and collations come from OpHashJoin.
 */
public class OpHashJoinOrderPreserving extends OpHashJoin {

	/**
	 * Keys on which to order on the right (for order preserving). Starts at 0.
	 */
	int[] orderKeys = null;

	/**
	 * Collations of the order keys.
	 */
	Collation[] orderCollations = null;

	/**
	 * Direction of keys.
	 */
	boolean[] orderKeysOrder = null;

	/**
	 * Indicate whether the outer join comes from the instantiation of a left
	 * relation.
	 */
	boolean rOJ = false;
	
	/**
	 * HashJoin order preserving constructor.
	 * 
	 * @param onBuild
	 *            build node
	 * @param onProbe
	 *            probe node
	 * @param keysIndex1
	 *            columns used for join, order preserving side on build node (0 to n - 1)
	 * @param keysIndex2
	 *            columns used for join, order preserving side on probe node (0
	 *            to n - 1)
	 * @param orderKeysOnRight
	 *            columns used for order on the right (for order preserving).
	 *            0-> n - 1
	 * @param orderKeysOnRightOrder
	 *            direction of keys on the right (for order preserving) for
	 *            outer join
	 * @throws LeSelectException
	 *             if there is an error creating the operational type
	 */
	public OpHashJoinOrderPreserving(	OpNode onBuild, 
	                                  OpNode onProbe, 
	                                  boolean isOJ, 
	                                  int[] keysIndex1, 
	                                  int[] keysIndex2, 
	                                  Collation[] collations, 
	                                  int[] orderKeysOnRight, 
	                                  Collation[] orderKeysCollations, 
	                                  boolean[] orderKeysOnRightOrder,
	                                  boolean isSubmitable,
	                                  int[] columns) throws LeSelectException {
		// The superclass validates the join keys and builds the output type. The order-key fields
		// are set afterwards and are not checked here against any column count.
		super(onBuild, onProbe, keysIndex1, keysIndex2, collations, isSubmitable, columns);
		
		rOJ = isOJ;
		// The order arrays are stored as given. orderKeys and orderKeysOrder are read by index
		// together in toString, so they must be the same length. orderKeys must not be null, since
		// toString reads its length.
		orderKeys = orderKeysOnRight;
		orderCollations = orderKeysCollations;
		orderKeysOrder = orderKeysOnRightOrder;
	} // OpHashJoinOrderPreserving constructor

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
		// Submitable plans get no conversion types or collations, while executable plans receive
		// both the key collations and the order collations.
		if (isSubmitable) {
			//generating a submitable node : call genSubmitableHashJoinOrderPreserving
			return qpFactory.genSubmitableHashJoinOrderPreserving(	onBuild.genPlan(qpFactory), 
	                                                              onProbe.genPlan(qpFactory), 
	                                                              rOJ, 
	                                                              keysIndex1, 
	                                                              keysIndex2, 
	                                                              orderKeys, 
	                                                              orderKeysOrder, 
	                                                              columns);				
		}
		else {
			//generating an executable node : call genExecutableHashJoinOrderPreserving
			return qpFactory.genExecutableHashJoinOrderPreserving(onBuild.genPlan(qpFactory), 
					onProbe.genPlan(qpFactory), 
					rOJ, 
					keysIndex1, keysIndex2,
					orderKeys, 
					orderKeysOrder, 
					conversionTypes,
					collations,
					orderCollations,
					columns);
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
		sb.append("hashjoin_orderpreserving(");
		sb.append("\n");

		onBuild.toString(sb, indentedPrefix, indentStr);
		sb.append(",\n");

		onProbe.toString(sb, indentedPrefix, indentStr);
		sb.append(",\n");

		sb.append(indentedPrefix);
		appendKeysIndex(sb, keysIndex1);
		sb.append(" == ");
		appendKeysIndex(sb, keysIndex2);

		// The prefix is written before the comma, so the order keys that follow start on a new
		// line with no indentation.
		sb.append(indentedPrefix);
		sb.append(",\n");
		
		// Each key prints as cN followed by ASC when its flag is true and DESC otherwise. For
		// example, orderKeys {2,0} with flags {true,false} prints "c2 ASC AND c0 DESC".
		for (int i = 0; i < orderKeys.length; i++) {
			sb.append("c");
			sb.append(orderKeys[i]);
			if (orderKeysOrder[i]) {
				sb.append(" ASC");
			} else
			{
				sb.append(" DESC");
			}
			if (i < orderKeys.length - 1)
				sb.append(" AND ");
		}

		sb.append(",\n");
		// The outer-join flag is printed bare as true or false, with no prefix.
		sb.append(rOJ);

		appendColumnsToRetain(sb, ",\n" + indentedPrefix, columns); 

		sb.append("\n");
		sb.append(prefix + ")");
	} // toString
} // class OpHashJoinOrderPreserving
