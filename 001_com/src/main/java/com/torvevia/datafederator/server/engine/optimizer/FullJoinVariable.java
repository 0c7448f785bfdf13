/*
 * Holds one plan variable together with whether it can be filtered at its source and how many
 * sources it is bound to, a count that starts at one.
 */
package com.torvevia.datafederator.server.engine.optimizer;

public class FullJoinVariable {
	private PlanVariable variable;
	private boolean canBeFilteredOnSource;
	private long nbOfBoundSources = 1;//at least bound with itself 

    public boolean canBeFilteredOnSource() {
        return canBeFilteredOnSource;
    }

    public PlanVariable getVariable() {
        return variable;
    }
    
    public long getNbOfBoundSources() {
        return nbOfBoundSources;
    }
    
    /**
     * Leaves the bound-source count at its default of one.
     */
    public FullJoinVariable(PlanVariable variable, boolean comesFromSource) {
		this.variable = variable;
		this.canBeFilteredOnSource = comesFromSource;
	}
    
    public FullJoinVariable(PlanVariable variable, boolean comesFromSource, long nbOfBoundSources) {
        this.variable = variable;
        this.canBeFilteredOnSource = comesFromSource;
        this.nbOfBoundSources = nbOfBoundSources;
    }
}
