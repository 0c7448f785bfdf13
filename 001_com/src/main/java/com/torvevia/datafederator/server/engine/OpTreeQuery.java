package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.executor.optree.OpNode;

/**
 * Operator tree query.
 * 
 */
public interface OpTreeQuery extends Query
{
	/**
	 * Get the optree.
	 * @return the optree
	 */
	public OpNode getOpTree();
}
