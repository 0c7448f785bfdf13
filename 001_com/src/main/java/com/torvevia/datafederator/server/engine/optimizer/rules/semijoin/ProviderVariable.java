package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;

/**
 * Wrapper for the VariableVDGNode. This class contains additional information that are required to
 * compute the
 * planVariable cardinality in order to find the cardinality of the semi-joins.
 * 
 */
public class ProviderVariable
{

    /**
     * Fields that contains the reference to the variable (wrapped by the ProviderVariable).
     */
    private VariableVDGNode variable;

    /**
     * Lower bound result of the semi-join.
     */
    private long requiredNbDistinct = -1;

    /**
     * Actual cardinality of the variable.
     */
    private long currentNbDistinct = -1;

    /**
     * Package-private, so only code in this package creates provider variables.
     */
    ProviderVariable(VariableVDGNode variable, long requiredNbDistinct, long currentNbDistinct)
    {
        this.variable = variable;
        this.requiredNbDistinct = requiredNbDistinct;
        this.currentNbDistinct = currentNbDistinct;
    }

    /**
     * Display a compact description of the variable and its statistics.
     * 
     */
    @Override
    public String toString()
    {
        return "P:" + this.variable.getPlanVariable().toString() + " D" + this.currentNbDistinct;
    }

    /**
     * Return the cardinality of the variable.
     * 
     * @return the cardinality of the variable.
     */
    public long getCurrentNbDistinct()
    {
        return this.currentNbDistinct;
    }

    /**
     * Change the evaluation of the cardinality of the variable.
     * 
     * @param currentNbDistinct : the new cardinality of the variable
     */
    public void setCurrentNbDistinct(long currentNbDistinct)
    {
        this.currentNbDistinct = currentNbDistinct;
    }

    /**
     * Return the VariableVDGNode instance bound to the ProviderVariable annotation. 
     * 
     * @return the VariableVDGNode field.
     */
    public VariableVDGNode getVariable()
    {
        return this.variable;
    }

    /**
     * Return the reduced cardinality , i.e. the minimal requirement for this variable.
     * 
     * @return the cadinality of the minimal acceptable reducer.
     */
    public long getRequiredNbDistinct()
    {
        return this.requiredNbDistinct;
    }

    /**
     * Test if we have to reduce the cadinality of the variable.
     * 
     * @return true if the cardinality of the variable is acceptable for reduction
     */
    public boolean isSatisfiable()
    {
        // Defaults of -1 and -1 make this true. Equal values also count as satisfiable, for
        // example 100 <= 100.
        return this.currentNbDistinct <= requiredNbDistinct;
    }

    /**
     * Change the reducer bound of the variable.
     * 
     * @param requiredNbDistinct
     */
    public void setRequiredNbDistinct(long requiredNbDistinct)
    {
        this.requiredNbDistinct = requiredNbDistinct;
    }

}
