package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;

/**
 * The abstract class for a distinct node, the node implements all the distinct
 * operations. The contents are copied to the parent output just like Sort
 * algortihm.
 */

public abstract class Distinct extends ExecutableNode {

	public Distinct(int nodeId, ServerQueryContext queryContext) {
		super(nodeId, queryContext);
	}

	/**
	 * Rows are available through getRow and getColumn once execute has run; rewind replays them.
	 */
	public abstract void execute();

	public abstract void rewind();

	public abstract ValueHolder getColumn(int c);

	public abstract ValueHolder[] getRow();

	public abstract int getCardinality();
}
