/*
 * Declares the builder for ExpressionNode trees: leaves for column variables, typed constants,
 * typed nulls and query parameters, and inner nodes for binary and general operators, IN lists,
 * NOT, intervals, named functions and native expression text. Nodes are built bottom-up, because
 * each inner-node method takes child nodes that are already built. genExpressionTree then wraps a
 * chosen root in an ExpressionTree. Every builder may throw LeSelectException, and the factory
 * also hands out the query's parameter set and its comparison collation.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Factory for building operators and functions computing locally (ie. HiGate)
 */
public interface ExpressionFactory {

    public int binaryTypeConversion(ExpressionNode left,
            ExpressionNode.ExpressionNodeType opType, ExpressionNode right)
            throws LeSelectException;

    public ExpressionNode genBinaryOperator(ExpressionNode left,
            ExpressionNode.ExpressionNodeType opType, ExpressionNode right,
            int requiredOutputType) throws LeSelectException;

    /**
     * The variable is located by a table reference index and a column index, not by a name.
     */
    public ExpressionNode genVariable(int tabRefIdx, int colIdx)
            throws LeSelectException;

    public ExpressionNode genConstant(String value) throws LeSelectException;

    public ExpressionNode genConstant(int value) throws LeSelectException;

    public ExpressionNode genConstant(double value) throws LeSelectException;

    public ExpressionNode genConstant(BigDecimal value)
            throws LeSelectException;

    public ExpressionNode genConstant(boolean value) throws LeSelectException;

    public ExpressionNode genConstant(Date value) throws LeSelectException;

    public ExpressionNode genConstant(Time value) throws LeSelectException;

    public ExpressionNode genConstant(Timestamp value) throws LeSelectException;

    /**
     * A null has no value to carry a type, so the type code is passed in explicitly.
     */
    public ExpressionNode genNullConstant(int type) throws LeSelectException;

    public ExpressionNode genParameter(int paramIndex, int paramType,
            boolean nullable) throws LeSelectException;

    public ExpressionNode genInterval(ExpressionNode numExpr,
            ExpressionNode expr, int exprType) throws LeSelectException;

    public ExpressionNode genOperator(ExpressionNode.ExpressionNodeType type,
            ExpressionNode[] inputs, int requiredOutputType)
            throws LeSelectException;

    public ExpressionNode genInNode(boolean argsArray, int nodeType,
            ExpressionNode left, ExpressionNode[] right)
            throws LeSelectException;

    public ExpressionNode genNotNode(ExpressionNode input)
            throws LeSelectException;

    public ExpressionNode genFunction(String fName, int requiredOutputType,
            ExpressionNode[] inputs) throws LeSelectException;

    /**
     * Same as the overload above, plus an explicit Collation for the function.
     */
    public ExpressionNode genFunction(String fName, int requiredOutputType,
            Collation coll, ExpressionNode[] inputs) throws LeSelectException;

    /**
     * Wraps a node built by this factory as the root of an ExpressionTree.
     */
    public ExpressionTree genExpressionTree(ExpressionNode rootNode)
            throws LeSelectException;

    public ExpressionNode genNativeExpression(String nExpr,
            int requiredOutputType, ExpressionNode[] args)
            throws LeSelectException;

    /**
     * return the parameters of the query
     */
    public QueryParameterSet getParameterSet();

    /**
     * @return a collation of the general collation level
     */
    public Collation getCompCollation();
}
