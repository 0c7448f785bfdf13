package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Annotation holding an equivalence set of columns built from strict
 * equality predicates (i.e., not "IS NULL").
 */
public class StrictEqualityBasedEquiSetAnnotation extends Annotation {

    /**
     * EquiSet created from strict equality predicates
     */
    private VariableQuotientSet equiSet;

    /**
     * Annotation kind 8; equiSet may be null, and toString prints NONE in that case.
     */
    public StrictEqualityBasedEquiSetAnnotation(VariableQuotientSet equiSet) {
        super(Annotation.STRICT_EQ_EQSET);
        this.equiSet = equiSet;
    }

    public VariableQuotientSet getEquiSet() {
        return equiSet;
    }
    
    @Override
    public String toString() {
        if (equiSet == null) {
            return "<SEQBA: NONE>";
        } else {
            return "<SEQBA> " + equiSet.toString() + "</SEQBA>/n";
        }
    }

}
