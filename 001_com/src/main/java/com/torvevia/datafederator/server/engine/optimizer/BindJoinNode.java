package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * This node represents a BindJoin.
 */
public interface BindJoinNode
    extends JoinNode
{
    boolean equals(Object other);

    int hashCode();

    /**
     * @return  the key variables belonging to the left sub node
     */
    public List getLeftKeyVariables();


	/**
	 * Takes a disjunction for the left subnode and returns a Disjunction; may throw
	 * LeSelectException.
	 */
	Disjunction pushOnLeftSubnode(Disjunction disjunction) throws LeSelectException;


	boolean isOuter();

}
