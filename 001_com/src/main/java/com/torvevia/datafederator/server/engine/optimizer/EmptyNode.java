package com.torvevia.datafederator.server.engine.optimizer;

import java.util.List;

/**
 * EmptyNode.
 *  
 */
public interface EmptyNode extends PipeNode {

    /**
     * Gets the list of used variables.
     */
    public List getUsedVariables();

    /**
     * compares the receiver with a candidate object.
     */
    public boolean equals(Object candidate);

    /**
     * Computes the hashcode of the current object.
     */
    public int hashCode();
  }
