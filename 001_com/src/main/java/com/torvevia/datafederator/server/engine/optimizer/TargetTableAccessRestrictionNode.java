/*
 * Marker interface joining PipeNode and AccessRestrictionNode, with no members of its own.
 */
package com.torvevia.datafederator.server.engine.optimizer;

public interface TargetTableAccessRestrictionNode extends
		PipeNode, AccessRestrictionNode {

}
