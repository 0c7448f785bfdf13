package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Interface for Logical Nested loop Join
 * 
 */
public interface NLJoinNode extends CommonJoinNode
{
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	boolean equals(Object alter);

	/**
	 * @see java.lang.Object#hashCode()
	 */
	int hashCode();

}
