package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.common.Intervals;

/**
 * One predicate inside a Condition, with its left and right sides and a kind test for each
 * predicate form.
 */
public interface ConditionalNode {

    public VariableNodeList getVariablesLeft();

    public VariableNodeList getVariablesRight();

    public boolean isEquality();

    public boolean isSelection();

    /**
     * The kind tests are separate, so a node can answer true to more than one of them; isEquality
     * and isSimpleEquiJoin are one such pair.
     */
    public boolean isSimpleEquiJoin();

    public boolean isSimpleVariableLeft();

    public boolean isConstant();

    public AnalysedExpressionNode getRightExpression();

    public boolean isSimpleVariableRight();

    public AnalysedExpressionNode getLeftExpression();

    // Comparison/binary operator node
    public boolean invertLeftRightExpressions();

    // if node is a logical operator, negate its children, and then negate
    // itself if is a constant predicate, inverse constant from TRUE to FALSE or
    // FALSE to TRUE
    // may be negate = logical negation of this
    public boolean negateCondition();

    /**
     * The copy can be negated or have its sides swapped without changing this node.
     */
    public ConditionalNode duplicate();

    /**
     * Value ranges derived from the predicate.
     */
    public Intervals getIntervals();

    public AnalysedExpressionNode getAnalysedExpressionNode();

    public boolean isIsNull();

    public boolean isIsNotNull();

    public boolean isIn();

    public boolean isNotIn();

    public boolean isLike();

    public boolean isNotLike();

    public boolean isInequality();

    public boolean isStrictInequality();

    public boolean isStrictNotEqual();

    public boolean isBetween();

    public boolean isStrictBetween();

    public boolean isStrictNotBetween();

    /**
     * closes the structure definitively Should only be called when connection
     * is closed or when we know the structure will never be used again
     */
    public void close();
}
