/*
 * Divides the left child's value by the right's on each evaluation, writing into a holder created
 * for the node's result type, and gets precision and scale for DECIMAL results from LSJdbcHelper.
 * connectOutputHolders must run before compute, since it captures the children's holders and
 * creates the result holder that compute overwrites. Nulls propagate: either operand null makes
 * the result null. Only INTEGER, DOUBLE and DECIMAL results can be computed; other result types
 * fail at compute time.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;

/**
 * Performs a division.
 */
public class DivNode extends AbstractBinaryNode {

    /**
     * Children's output holders, set by connectOutputHolders and read on each compute.
     */
    ValueHolder leftValue;
    ValueHolder rightValue;

    /** Constructor */
    public DivNode(ExpressionNode left, ExpressionNode right, int resultType) throws LeSelectException {
        super(left, right, resultType);
    }

    @Override
    public ValueHolder connectOutputHolders(ValueHolder[] src) throws LeSelectException {
        // Connect the two children
        leftValue = left.connectOutputHolders(src);
        rightValue = right.connectOutputHolders(src);
        // Create a ValueHolder
        value = ValueHolder.createValueHolder(resultType);
        return value;
    }

    @Override
    public int getOutputSize(int[] columnSizes, int[] columnScales) throws LeSelectException {
        // DECIMAL size depends on both operands' types, precisions and scales; other types use the
        // fixed size for the type, with -1 passed as the second argument.
        if (resultType == WrapperTypes.DECIMAL) {
            int size1type = left.getOutputType();
            int size1precision = left.getOutputSize(columnSizes, columnScales);
            int size1scale = left.getOutputScale(columnSizes, columnScales);
            int size2type = right.getOutputType();
            int size2precision = right.getOutputSize(columnSizes, columnScales);
            int size2scale = right.getOutputScale(columnSizes, columnScales);
            return (LSJdbcHelper.computeDivideDecimalPrecision(size1type, size1precision, size1scale, size2type,
                    size2precision, size2scale));
        } else {
            return (LSJdbcHelper.wrapperTypeColumnSize(this.resultType, -1));
        }
    }

    @Override
    public int getOutputScale(int[] columnSizes, int[] columnScales) throws LeSelectException {
        if (resultType == WrapperTypes.DECIMAL) {
            int size1type = left.getOutputType();
            int size1precision = left.getOutputSize(columnSizes, columnScales);
            int size1scale = left.getOutputScale(columnSizes, columnScales);
            int size2type = right.getOutputType();
            int size2precision = right.getOutputSize(columnSizes, columnScales);
            int size2scale = right.getOutputScale(columnSizes, columnScales);
            return (LSJdbcHelper.computeDivideDecimalScale(size1type, size1precision, size1scale, size2type,
                    size2precision, size2scale));
        } else {
            return (LSJdbcHelper.wrapperTypeScale(this.resultType, -1));
        }
    }

    @Override
    public void compute() throws LeSelectException {
        // Evaluate the children
        left.compute();
        right.compute();
        // For a null result the stored value is reset to zero of the holder's type, so no quotient
        // from an earlier evaluation lingers.
        if (leftValue.isNull || rightValue.isNull) {
            value.isNull = true;
            // Reset the value for a NULL result
            switch (value.getType()) {
            case WrapperTypes.INTEGER:
                ((IntHolder) value).value = 0;
                break;
            case WrapperTypes.DOUBLE:
                ((DoubleHolder) value).value = 0.0;
                break;
            case WrapperTypes.DECIMAL:
                ((DecimalHolder) value).value = new BigDecimal(0.0);
                break;
            default:
                // nothing to do
            }
        } else {
            // Divide them
            value.isNull = false;
            switch (value.getType()) {
            case WrapperTypes.INTEGER:
                ((IntHolder) value).value = (leftValue.intValue() / rightValue.intValue());
                break;
            case WrapperTypes.DOUBLE:
                ((DoubleHolder) value).value = (leftValue.doubleValue() / rightValue.doubleValue());
                break;
            case WrapperTypes.DECIMAL:
                BigDecimal leftBD = leftValue.decimalValue();
                int currentScale = leftBD.scale();
                // divide with only a rounding mode keeps the dividend's scale, so the dividend is
                // first widened to the minimum scale, and widening never needs rounding. If that
                // minimum were 4, 2 / 3 would become 2.0000 / 3 and round half-even to 0.6667.
                if (currentScale < LSJdbcHelper.getMinDecimalScale()) { // Rescale to min required precision
                    leftBD = leftBD.setScale(LSJdbcHelper.getMinDecimalScale());
                }
                ((DecimalHolder) value).value = (leftBD.divide(rightValue.decimalValue(), BigDecimal.ROUND_HALF_EVEN));
                break;
            default:
                // Any other result type cannot be divided here.
                throw new LeSelectInternalException("Internal error");
            }
        }
    }

    @Override
    public String toString(String[] argumentValues) {
        // Renders as (a / b) using the children's own renderings.
        return ("(" + left.toString(argumentValues) + " / " + right.toString(argumentValues) + ")");
    }

    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] values) throws WrapperException {
        // Unlike comparisons, no child metadata is passed, only the operator, the operand types
        // and the translated operand strings.
        return wrapperTranslator.arithmeticToString("/",
                new int[] { left.getOutputType(), right.getOutputType() }, new String[] { left.toString(
                        wrapperTranslator, values), right.toString(wrapperTranslator, values), });
    }

    @Override
    public ExpressionNodeType getNodeType() {
        return ExpressionNodeType.DIV;
    }
}
