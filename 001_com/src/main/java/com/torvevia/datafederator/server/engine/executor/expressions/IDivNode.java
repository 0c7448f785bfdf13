/*
 * Integer division node for the "//" operator: connectOutputHolders binds the two child result
 * holders and picks an output holder from the result type, then compute evaluates both children
 * and writes either the quotient or a null into that holder. The same expression can also be
 * rendered as text or passed to a wrapper translator as an arithmetic "//" call.
 * connectOutputHolders must run before compute, because compute reads the holders it stores.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * An expression node for the <code>//</code> integer division operator.
 */
public class IDivNode extends AbstractBinaryNode {

    /**
     * Holders returned by the children's connectOutputHolders; compute reads its operands from
     * them after evaluating the children.
     */
    private ValueHolder leftValue, rightValue;

    public IDivNode(ExpressionNode node1, ExpressionNode node2, int convertType) throws LeSelectException {
        super(node1, node2, convertType);
    }

    public ValueHolder connectOutputHolders(ValueHolder[] inputValues) throws LeSelectException {
        leftValue = left.connectOutputHolders(inputValues);
        rightValue = right.connectOutputHolders(inputValues);
        // Only INTEGER and NULL result types get a holder, so any other type fails at connect time
        // rather than during evaluation.
        switch (resultType) {
            case WrapperTypes.INTEGER:
                value = new IntHolder();
                break;
            case WrapperTypes.NULL:
                value = new NullHolder();
                break;
            default:
                throw new LeSelectInternalException("Internal error: type " + resultType);
        }
        return value;
    }

    public void compute() throws LeSelectException {
        left.compute();
        right.compute();
        // if one of the args is null the result is null
        if (leftValue.isNull || rightValue.isNull) {
            value.isNull = true;
            switch (resultType) {
                case WrapperTypes.INTEGER:
                    ((IntHolder) value).value = 0;
                    break;
                case WrapperTypes.NULL:
                    break;
                default:
                    throw new LeSelectInternalException("Internal error");
            }
            return;
        }
        value.isNull = false;
        switch (resultType) {
            case WrapperTypes.INTEGER:
                ((IntHolder) value).value = leftValue.intValue() / rightValue.intValue();
                break;
            default:
                throw new LeSelectInternalException("Internal error");
        }
    }

    /**
     * Returns the node as a string. The operator '//' is used for integer divide.
     */
    public String toString(String inputNames[]) {
        return "(" + left.toString(inputNames) + " // " + right.toString(inputNames) + ")";
    }

    public String toString(WrapperExpressionTranslator translator, String inputNames[]) throws WrapperException {
        return translator.arithmeticToString("//",
                new int[]{left.getOutputType(), right.getOutputType()},
                new String[]{left.toString(translator, inputNames), right.toString(translator, inputNames)});
    }

    public ExpressionNode.ExpressionNodeType getNodeType() {
        return ExpressionNode.ExpressionNodeType.INT_DIV;
    }
}
