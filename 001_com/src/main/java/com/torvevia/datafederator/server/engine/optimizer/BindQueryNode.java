package com.torvevia.datafederator.server.engine.optimizer;

/**
 * This interface corresponds to the bind query node. In opposite to the bind
 * join, it represents a correlated query.
 */
public interface BindQueryNode extends BindNode, PipeNode, AccessRestrictionNode{

}
