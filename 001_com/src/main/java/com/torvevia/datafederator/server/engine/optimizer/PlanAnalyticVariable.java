/*
 * Declares an analytic-function plan variable: indexed input variables with per-input
 * internal-evaluation flags, key variables each with an order, a function id, and redeclared
 * hashCode, equals and clone.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import java.util.List;

/**
 * Analytic function variable defined on the plan
 */
public interface PlanAnalyticVariable extends PlanVariable, Cloneable {

    List getVariables();

    int inputVariablesCount();

    boolean isInternalEval(int index);

    int keyVariablesCount();

    int getOrder(int index);

    PlanVariable getKeyVariable(int index);

    short getFunctionId();

    int hashCode();

    boolean equals(Object alter);

    Object clone();

} // END : PlanAnalyticVariable
