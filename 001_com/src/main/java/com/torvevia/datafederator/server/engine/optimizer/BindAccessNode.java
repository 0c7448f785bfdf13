package com.torvevia.datafederator.server.engine.optimizer;

/**
 * This class represents access of an unprocessable source via bind join.
 */
public interface BindAccessNode extends AccessNode, BindNode
{
}
