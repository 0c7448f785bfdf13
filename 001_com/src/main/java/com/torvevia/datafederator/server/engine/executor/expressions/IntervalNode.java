/*
 * Pairs a lower and an upper bound expression for BETWEEN-style tests: it connects and evaluates
 * both children but produces no value of its own, and the parent reads the two bound holders
 * through getInfValue and getSupValue after compute. The factory builds it in genInterval and in
 * the INTERVAL case of genBinaryOperator. Text output joins the two bounds with "and", and
 * separate methods give each bound on its own, both plain and through a translator.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

/**
 * An expression node for the INTERVAL operation.
 */
public class IntervalNode extends AbstractBinaryNode {

    private ValueHolder infValue;

    private ValueHolder supValue;

    public IntervalNode(ExpressionNode lower, ExpressionNode upper, int resultType) throws LeSelectException {
        super(lower, upper, resultType);
    }

    public ValueHolder connectOutputHolders(ValueHolder[] inputValueHolders) throws LeSelectException {
        this.infValue = left.connectOutputHolders(inputValueHolders);
        this.supValue = right.connectOutputHolders(inputValueHolders);
        // No output holder of its own: a caller that takes the return value as a result gets null,
        // so the bounds must be read through the getters.
        return null;
    }

    /**
     * Set by connectOutputHolders and null before it runs; supValue follows the same rule.
     */
    public ValueHolder getInfValue() {
        return infValue;
    }

    public ValueHolder getSupValue() {
        return supValue;
    }

    /**
     * Evaluate both children
     */
    public void compute() throws LeSelectException {
        // Only refreshes the two bound holders; no comparison happens here.
        left.compute();
        right.compute();
    }

    public String toString(String[] inputNames) {
        // For bounds 1 and 10 this gives "1 and 10", with no surrounding parentheses.
        return left.toString(inputNames) + " and " + right.toString(inputNames);
    }

    public String toStringInf(String[] inputNames) {
        return left.toString(inputNames);
    }

    public String toStringSup(String[] inputNames) {
        return right.toString(inputNames);
    }

    public String toString(WrapperExpressionTranslator translator, String[] inputNames)
            throws WrapperException {
        return left.toString(translator, inputNames) + " and " + right.toString(translator, inputNames);
    }

    public String toStringInf(WrapperExpressionTranslator translator, String[] inputNames)
            throws WrapperException {
        return left.toString(translator, inputNames);
    }

    public String toStringSup(WrapperExpressionTranslator translator, String[] inputNames)
            throws WrapperException {
        return right.toString(translator, inputNames);
    }

    public ExpressionNode.ExpressionNodeType getNodeType() {
        return ExpressionNode.ExpressionNodeType.INTERVAL;
    }

}
