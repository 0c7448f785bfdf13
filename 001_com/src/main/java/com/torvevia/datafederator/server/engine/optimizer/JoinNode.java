/*
 * Join plan node with left and right subnodes, its used variables and a per-side store check.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

public interface JoinNode extends PlanNode {
	PlanNode getLeftSubnode();

	PlanNode getRightSubnode();

	List getUsedVariables() throws LeSelectException;

	boolean hasStore(int side);
}
