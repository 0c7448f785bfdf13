package com.torvevia.datafederator.server.engine.optimizer;

/**
 *
 * Evaluated expression
 *   
 *
 */
public interface PlanEvalVariable extends PlanVariable {

    /**
     * Gets the expression.
     *
     * @return Returns a Expression
     */
    public Expression getExpression();

    /**
     * Sets the expression.
     *
     * @param expression
     */
    void setExpression(Expression expression);

    /**
     * Declared again so that implementations give a definition based on their values.
     */
    int hashCode();
    
    boolean equals(Object alter);
} // END : PlanEvalVariable
