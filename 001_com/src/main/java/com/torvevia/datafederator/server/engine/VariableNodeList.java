package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.analyser.Node;

public interface VariableNodeList {

    /**
     * Returns the variable at index <i>idx</i> in the variables array.
     * @param idx
     *            position of the variable in the variable array.
     * @return the variable.
     * @see Variable
     */
    public Variable getVariable(int idx);

    /**
     * Use only when isAggregateVariable returns true for the same index.
     */
    public AggregateVariable getAggregateVariable(int idx);
    /**
     * @param idx position of the analytic function in the variable array.
     * @return true if the variable is an analytic function
     */
    public boolean isAnalyticFunction(int idx);

    /**
     * @param index position of the analytic function in the variable array.
     * @return the function.
     */
    public AnalyticFunction getAnalyticFunction(int index);

    /**
     * Each index is expected to be exactly one of simple variable, aggregate or analytic function;
     * check the kind before calling the matching getter.
     */
    public boolean isAggregateVariable(int idx);

    boolean isSimpleVariable(int idx);

    public Node getVariableNode(int idx);

    /**
     * All idx arguments in this interface must be below this count.
     */
    public int getVariablesCount();

    /**
     * A string representation of this object
     */
    public String toString();

}
