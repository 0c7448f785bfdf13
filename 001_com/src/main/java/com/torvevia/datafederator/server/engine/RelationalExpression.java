package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This interface defines a condition.
 * X operator Y.
 */
public interface RelationalExpression {
    /** Get the relational operator */
    public int getOperator();

    /** returns true if the operator is "=" */
    public boolean isEqualOperator();

    /** get the left side of the relational expression */
    public ArithmeticExpression getLeftExpression();

    /** get the right side of the relational expression */
    public ArithmeticExpression getRightExpression();

    /**
     * Return the expression tree of the left side of the relational expression.
     * @param indexes the map of full query node columns -> this new on duplication tree
     * @return a new expression tree
     */
    public ExpressionTree genLeftExpressionTree(int[] indexes) throws LeSelectException;

    /**
     * Return the expression tree of the right side of the relational expression.
     * @param indexes the map of full query node columns -> this new on duplication tree
     * @return a new expression tree
     */
    public ExpressionTree genRightExpressionTree(int[] indexes) throws LeSelectException;

    /**
     * will duplicate the RelationalExpression
     * @param leftIndexes the column map for the left side
     * @param rightIndexes the column map for the right side
     */
    public ExpressionTree genExpressionTree(int[] leftIndexes, int[] rightIndexes) throws LeSelectException;
}
