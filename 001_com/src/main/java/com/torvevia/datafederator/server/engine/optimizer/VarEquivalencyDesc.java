/*
 * Pairs a plan variable with an upper variable, and reports whether the two are equal under the
 * variables' own equals method.
 */
package com.torvevia.datafederator.server.engine.optimizer;

public class VarEquivalencyDesc {
    private PlanVariable var;
    private PlanVariable upperVar;

    public VarEquivalencyDesc(PlanVariable var,
                              PlanVariable upperVar) {
        this.var = var;
        this.upperVar = upperVar;
    }

    public PlanVariable getVariable() {
        return var;
    }

    public PlanVariable getUpperVariable() {
        return upperVar;
    }

    public boolean areSameVariables() {
        return (var.equals(upperVar));
    }
}
