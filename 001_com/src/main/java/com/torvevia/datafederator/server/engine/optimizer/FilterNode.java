package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * Filter is a conjunction on PipeNode (term or filter)
 */

public interface FilterNode extends PipeNode, ConjunctionHolder{
    
    /**
     * Variables the filter reads; element type is not fixed by this interface.
     */
    public abstract List getUsedVariables(); 
    
    /**
     * Redeclared so implementations must supply value equality consistent with hashCode.
     */
    public abstract boolean equals(java.lang.Object aTerm);
    public abstract int hashCode();
    
    /** return true if the filter is not a feature node */
    public boolean isSimpleFilter ();
    
    /** returns a list of disjunctions, where each disjunction implies
     * the present term. It is calculated on restrictions of the
     * present. This list can be used to call for extended selection in
     * view which cover all behaviour of the filter */
    public List /*Disjunction*/getExtendedSelections() throws LeSelectException;

    /** send to all terms an end to richTerm from the disjunction. */
    public void markAppliedExtendedSelection(Disjunction disjunction);
    
    /**
     * True when some expression in the filter holds native text that is passed on rather than
     * analysed.
     */
    public boolean containsNativeExpression();

}
