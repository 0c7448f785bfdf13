package com.torvevia.datafederator.server.engine.optimizer;

import java.util.List;

/**
 * Node corresponding to a multi-column user function (stored procedure)
 */
public interface BindingFunctionNode extends PipeNode, ConjunctionHolder {
    /** @return unordered list of variables of this node. (without duplicates). 
     *  Redefined to add variables defined as output for this box.
     */
    public List getUsedVariables();

    /**
     * Declared so that implementations compare nodes by content; equals and hashCode must stay
     * consistent.
     */
    public boolean equals(Object alter);
    public int hashCode();
}
