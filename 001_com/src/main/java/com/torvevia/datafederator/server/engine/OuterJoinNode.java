package com.torvevia.datafederator.server.engine;

/**
 * Outer join node.
 *
 */
public interface OuterJoinNode extends QueryNode
{
	/** Flag for no outer join. */
	public static final int NO_OUTER_JOIN				= 5;
	/** Flag for full outer join. */
	public static final int FULL_OUTER_JOIN				= 12;
	/** Flag for left outer join. */
	public static final int LEFT_OUTER_JOIN				= 10;
	/** Flag for right outer join. */
	public static final int RIGHT_OUTER_JOIN			= 11;
	/**
	 * Get the left operations
	 * @return the left operations
	 */
	public QueryNode getLeftOperations();
	
	/**
	 * Set the left operations.
	 * @param node the left operations
	 */
	public void setLeftOperations( QueryNode node );
	
	/**
	 * Get the right operations.
	 * @return the right operations
	 */
	public QueryNode getRightOperations();
	
	/**
	 * Set the right operations.
	 * @param node the right operations
	 */
	public void setRightOperations( QueryNode node );
	
	/**
	 * Get the variable list.
	 * @return the variable list
	 */
	public VariableNodeList getProjectVariablesList();
	
	/**
	 * Get the join condition.
	 * @return the condition
	 */
	public Condition getCondition();
	
	/**
	 * Get outer join type.
	 * @return the join type. Note: use constants defined in this interface to get the join type.
	 */
	public int getOuterJoinType();
}
