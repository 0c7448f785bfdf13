package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Interface for JoinNode that have ordered and equi-join inputs.
 */
public interface OrderBasedEquiJoinNode extends HashJoinNode {
}
