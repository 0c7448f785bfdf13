package com.torvevia.datafederator.server.engine.optimizer;

/** Annotation storing an equiset. */
public class EqualityBasedEquiSetAnnotation extends Annotation {
    /**
     * VariableQuotientSet representing equality conditions between variables on
     * the optimized tree
     */
    private VariableQuotientSet equiSet;

    /**
     * Constructor for the EqualityBasedEquiSetAnnotation Object
     * 
     * @param equiSet equiset
     */
    public EqualityBasedEquiSetAnnotation(VariableQuotientSet equiSet) {
        // annotation kind of the equiset annotation
        super(Annotation.EQBA_EQSET);
        this.equiSet = equiSet;
    }

    /**
     * Gets the equiSet for the EqualityBasedEquiSetAnnotation
     * 
     * @return The equiSet value
     */
    public VariableQuotientSet getEquiSet() {
        return equiSet;
    }

    /** Returns a string representing annotation. */
    public String toString() {
        // A null equiset is allowed and is printed as NONE.
        if (equiSet == null) {
            return "<EQBA: NONE>";
        }
        return "<EQBA> " + equiSet.toString() + "<//EQBA>/n";
    }
}
