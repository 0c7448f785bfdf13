package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;
import java.util.Vector;

/**
 * An AggregateNode that does a real GroupBy.
 */
public interface GroupByAggregateNode extends AggregateNode {
	
	/**
	 * Gets the group by variables, i.e. the variables of the GROUP BY clause.
	 */
	public List getGroupByVariables();
	
	
	/**
	 * Sets the group by variables
	 */
	public void setGroupByVariables(Vector groupByVariables);

	
	/**
	 * Marks this node as ordered.
	 */
	@Override
	public void setOrdered() throws LeSelectException;
	
	/**
	 * @return true if should not be written
	 */
	public boolean isArtificial();

}
