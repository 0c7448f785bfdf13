package com.torvevia.datafederator.server.engine.optimizer;

import java.util.List;

public interface EvaluationNode extends PipeNode {

    /**
     * Gets the variable for the EvaluateNode
     * 
     * @return The variable value
     */
    public abstract PlanEvalVariable getVariable();

    /**
     * Gets the expression for the EvaluateNode
     * 
     * @return The expression value
     */
    public abstract Expression getExpression();

    /**
     * Sets the expression for the EvaluateNode
     * 
     * @param x
     *            The new expression value
     */
    public abstract void setExpression(Expression x);

    /**
     * Returns the variables that expression of this evaluate node uses.
     * 
     * @return A List<PlanVariable> containing the used variables for this
     *         Evaluate node.
     */
    public abstract List getUsedVariables();

    /**
     * Equality and hashing are redeclared here so that implementations define them on the
     * evaluated variable and the node.
     */
    public abstract boolean equals(Object alter);

    /**
     * 
     * @see PlanNode#hashCode()
     */
    public abstract int hashCode();

}
