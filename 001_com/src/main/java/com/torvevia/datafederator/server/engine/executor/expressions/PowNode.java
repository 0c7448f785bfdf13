/*
 * Evaluates a base raised to an exponent as one node of an expression tree. connectOutputHolders
 * must run before compute: it wires the children's result holders into leftValue and rightValue
 * and allocates this node's own result holder for resultType. compute then evaluates both children
 * and writes either a NULL or a Math.pow result into that same holder, which is reused for every
 * evaluation. For DECIMAL results, size and scale come from LSJdbcHelper using both children's
 * type, precision and scale; other result types use default sizes. The two toString forms render
 * the operator as "**" for display and as "^" for a wrapper translator.
 */
package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;

/**
 * Represents the power (^) operator
 */
public class PowNode extends AbstractBinaryNode {

    /**
     * the value holders for the left and for the right child which will be 'peeked' to get their values.
     */
    private ValueHolder leftValue, rightValue;

    /**
     * Contructs an expression tree left^right
     *
     * @param leftChild
     *            the base
     * @param rightChild
     *            the exponent
     * @param resultType
     *            the result type of the expression - Int, Double, Decimal or Null
     * @throws LeSelectException
     *             if something fails
     */
    public PowNode(ExpressionNode leftChild, ExpressionNode rightChild, int resultType) throws LeSelectException {
        super(leftChild, rightChild, resultType);
    }

    /**
     * Calls connectOutputHolders FIRST on the subnodes.<BR>
     * Afterwards it creates the holder(s).
     */
    @Override
    public ValueHolder connectOutputHolders(ValueHolder[] variables) throws LeSelectException {
        // Children are connected first so their holders exist before this node keeps references to
        // them; compute reads those same holder objects after each child computes.
        leftValue = left.connectOutputHolders(variables);
        rightValue = right.connectOutputHolders(variables);
        // Only INTEGER, DOUBLE, DECIMAL and NULL are accepted; any other result type, STRING
        // included, fails here at connect time rather than during compute.
        switch (resultType) {
        case WrapperTypes.INTEGER: value = new IntHolder();
                            break;
        case WrapperTypes.DOUBLE: value = new DoubleHolder();
                           break;
        case WrapperTypes.DECIMAL: value = new DecimalHolder();
                                     break;
        case WrapperTypes.NULL: value = new NullHolder();
                         break;
        default: throw new LeSelectInternalException("Internal error: type " + resultType);
        }
        return value;
    }

    /**
     * Returns the computed precision for decimal results and the default size for other types
     *
     * @throws LeSelectException
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getOutputSize()
     */
    @Override
    public int getOutputSize(int[] variableSizes, int[] variableScales) throws LeSelectException {
        // For DECIMAL, precision is derived from both operands' type, precision and scale, so each
        // child is asked for its own size and scale first.
        if (resultType == WrapperTypes.DECIMAL) {
            // Decimal: specific precision computation
            int leftType = left.getOutputType();
            int leftPrecision = left.getOutputSize(variableSizes, variableScales);
            int leftScale = left.getOutputScale(variableSizes, variableScales);

            int rightType = right.getOutputType();
            int rightPrecision = right.getOutputSize(variableSizes, variableScales);
            int rightScale = right.getOutputScale(variableSizes, variableScales);

            return LSJdbcHelper.computePowerDecimalPrecision(leftType, leftPrecision, leftScale, rightType, rightPrecision,
                rightScale);

        } else {
            // Other types : default sizes
            return LSJdbcHelper.wrapperTypeColumnSize(resultType, -1);
        }

    }

    @Override
    public int getOutputScale(int[] variableSizes, int[] variableScales) throws LeSelectException {
        // Mirrors getOutputSize: the same six operand values are gathered, but the scale rule is
        // applied to them instead of the precision rule.
        if (resultType == WrapperTypes.DECIMAL) {
            // Decimal: specific scale computation
            int leftType = left.getOutputType();
            int leftPrecision = left.getOutputSize(variableSizes, variableScales);
            int leftScale = left.getOutputScale(variableSizes, variableScales);

            int rightType = right.getOutputType();
            int rightPrecision = right.getOutputSize(variableSizes, variableScales);
            int rightScale = right.getOutputScale(variableSizes, variableScales);

            return LSJdbcHelper.computePowerDecimalScale(leftType, leftPrecision, leftScale, rightType, rightPrecision,
                rightScale);

        } else {
            // Other types : default scale
            return LSJdbcHelper.wrapperTypeScale(resultType, -1);
        }
    }

    /**
     * Computes the sub nodes. Computes itself and puts the result into holder.
     */
    @Override
    public void compute() throws LeSelectException {
        left.compute();
        right.compute();
        // If either operand is NULL, the result is NULL. The payload is also reset, so a value
        // from an earlier evaluation is not left behind in the reused holder.
        if (leftValue.isNull || rightValue.isNull) {
        // one of the values is NULL
            value.isNull = true;
            switch (resultType) {
            case WrapperTypes.INTEGER: ((IntHolder) value).value = 0;
                                break;
            case WrapperTypes.DOUBLE: ((DoubleHolder) value).value = 0.0;
                               break;
                case WrapperTypes.DECIMAL: ((DecimalHolder) value).value = null;
                                break;
            case WrapperTypes.NULL: // nothing to do
                             break;
            default: throw new LeSelectInternalException("Internal error");
            }
        } else {
            // all values are non-NULL
            value.isNull = false;

            switch (resultType) {
            case WrapperTypes.INTEGER:
                // The power is computed in double and then cast, which truncates toward zero and
                // clamps to the int range: 2^-1 gives 0.5 and stores 0, while 2^31 gives
                // 2147483648.0 and stores 2147483647.
                int iResult = (int) (Math.pow(leftValue.intValue(), rightValue.intValue()));

                ((IntHolder) value).value = iResult;
                break;

            case WrapperTypes.DOUBLE:
                ((DoubleHolder) value).value = Math.pow(leftValue.doubleValue(), rightValue.doubleValue());
                break;

            case WrapperTypes.DECIMAL:
                // The decimal result also goes through double arithmetic, so it has only double
                // precision. NaN and infinite results are rejected because BigDecimal cannot
                // represent them; (-8)^0.5 raises the not-a-number error.
                double dResult = Math.pow(leftValue.doubleValue(), rightValue.doubleValue());
                if (Double.isNaN(dResult) || Double.isInfinite(dResult)) {
                    throw ExecutorExceptionHelper.notANumber(getNodeType().name());
                }
                ((DecimalHolder) value).value = new BigDecimal(Double.toString(dResult));
                break;

            default: throw new LeSelectInternalException("Internal error");
          }
        }
    }

    @Override
    public String toString(String[] variableNames) {
        // The display form uses "**" even though the translator form below passes "^".
        return "(" + left.toString(variableNames) + " ** " + right.toString(variableNames) + ")";
    }

    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException {
        // Both operand output types are passed along with the rendered operands, so the translator
        // can choose a rendering that depends on the operand types.
        return wrapperTranslator.arithmeticToString("^", new int[] { left.getOutputType(), right.getOutputType()}, new String[] { left.toString(wrapperTranslator, variableNames), right.toString(wrapperTranslator, variableNames) });
    }

    @Override
    public ExpressionNode.ExpressionNodeType getNodeType() {
        return ExpressionNode.ExpressionNodeType.POWER;
    }
}
