package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.engine.commands.Visitable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * one node of an expression tree, provides a wrapper specific expression with
 * table name and columns resolved
 */
public interface ExpressionNode extends Visitable {

    public ExpressionNodeType getNodeType();

    public ExpressionNode[] getInputExpressionNodes();

    public int getOutputType();

    /**
     * argTypes and argSizes describe the inputs of the node, in the order of
     * getInputExpressionNodes.
     */
    public int getOutputSize(int[] argTypes, int[] argSizes)
            throws LeSelectException;

    public int getOutputScale(int[] argTypes, int[] argSizes)
            throws LeSelectException;

    /**
     * varNames is used to print variables.
     */
    public String toString(String[] varNames);

    // special diagnostic method for debugging
    public String toString();

    /**
     * The kind of a node. Operators, predicates, functions and leaves share this one enum.
     */
    enum ExpressionNodeType {
        PLUS, MINUS, MULT, DIV, INT_DIV, MODULUS, POWER, EQUAL, NOT_EQUAL, GREATER_THAN, LESS_THAN, GREATER_EQUAL, LESS_EQUAL, BETWEEN, NOT_BETWEEN, INTERVAL, AND, OR, NOT, IS_NULL, IS_NOT_NULL, LIKE, NOT_LIKE, LIKE_PARAM, IN, NOT_IN, FUNCT, PARAMETER, CONSTANT, VARIABLE, NATIVE_EXPRESSION, OTHER
    };

}
