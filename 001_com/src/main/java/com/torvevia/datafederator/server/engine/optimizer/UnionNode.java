package com.torvevia.datafederator.server.engine.optimizer;

/**
 * PlanSetNode de type UNION (a ne pas confondre avec UnionDistinctNode)
 * 
 */
public interface UnionNode extends SetNode {}
