package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Represents one binary plus or one string concatenation
 * 
 * @see AbstractBinaryNode
 * @see OperatorNode
 */
public class PlusNode extends AbstractBinaryNode {
	/**
	 * the value holders for the left and for the right child which will be
	 * 'peeked' to get their values.
	 */
	ValueHolder leftValue;
	ValueHolder rightValue;

	/**
	 * Contructs an expression tree PLUS(left, right)<BR>
	 * 
	 * @param left
	 *            the left sub expression tree
	 * @param right
	 *            the right sub expression tree
	 * @param resultType
	 *            the result type of the expression - Int, Double, String,
	 *            Decimal or Null
	 * @throws LeSelectException
	 *             if something fails
	 */
	public PlusNode(ExpressionNode left, ExpressionNode right, int resultType)
			throws LeSelectException {
		super(left, right, resultType);
	}

	/**
	 * Calls connectOutputHolders FIRST on the subnodes.<BR>
	 * Afterwards it creates the holder(s).<BR>
	 */
	@Override
	public ValueHolder connectOutputHolders(ValueHolder[] variables)
			throws LeSelectException {
		leftValue = left.connectOutputHolders(variables);
		rightValue = right.connectOutputHolders(variables);
		// Result type codes: 1 gives an int holder, 3 double, 4 string, 10 decimal and 9 NULL; any
		// other code is rejected here before compute runs.
		switch (resultType) {
		case WrapperTypes.INTEGER:
			value = new IntHolder();
			break;
		case WrapperTypes.DOUBLE:
			value = new DoubleHolder();
			break;
		case WrapperTypes.STRING:
			value = new StringHolder();
			break;
		case WrapperTypes.DECIMAL:
			value = new DecimalHolder();
			break;
		case WrapperTypes.NULL:
			value = new NullHolder();
			break;
		default:
			throw new LeSelectInternalException("Internal error: type "
					+ resultType);
		}
		return value;
	}

	/**
	 * Returns the size for numeric nodes and the sum of the size of the childs
	 * for strings
	 * 
	 * @throws LeSelectException
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#getOutputSize()
	 */
	@Override
	public int getOutputSize(int[] variableSizes, int[] variableScales)
			throws LeSelectException {
		// A string result is sized as the sum of both sides, e.g. 10 and 5 give 15, enough for any
		// concatenation.
		if (resultType == WrapperTypes.STRING) { // Strings
			int leftStringSize = left.getOutputSize(variableSizes,
					variableScales);
			int rightStringSize = right.getOutputSize(variableSizes,
					variableScales);
			return (leftStringSize + rightStringSize);

		} else if (resultType == WrapperTypes.DECIMAL) {
			// Decimal precision depends on both operands' type, precision and scale, so each child
			// is asked for all three.
			int leftType = left.getOutputType();
			int leftPrecision = left.getOutputSize(variableSizes, variableScales);
			int leftScale = left.getOutputScale(variableSizes, variableScales);

			int rightType = right.getOutputType();
			int rightPrecision = right.getOutputSize(variableSizes, variableScales);
			int rightScale = right.getOutputScale(variableSizes, variableScales);

			return LSJdbcHelper.computePlusMinusDecimalPrecision(leftType,
					leftPrecision, leftScale, rightType, rightPrecision,
					rightScale);

		} else { // Other types : default sizes
			return LSJdbcHelper.wrapperTypeColumnSize(resultType, -1);
		}
	}

	@Override
	public int getOutputScale(int[] variableSizes, int[] variableScales)
			throws LeSelectException {
		if (resultType == WrapperTypes.DECIMAL) {
			// Decimal: specific scale computation
			int leftType = left.getOutputType();
			int leftPrecision = left.getOutputSize(variableSizes, variableScales);
			int leftScale = left.getOutputScale(variableSizes, variableScales);

			int rightType = right.getOutputType();
			int rightPrecision = right.getOutputSize(variableSizes, variableScales);
			int rightScale = right.getOutputScale(variableSizes, variableScales);

			return LSJdbcHelper.computePlusMinusDecimalScale(leftType,
					leftPrecision, leftScale, rightType, rightPrecision,
					rightScale);

		} else { // Other types : default scale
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
		// If either operand is NULL the result is NULL, and the value is reset to 0, 0.0 or null
		// so no stale sum remains.
		if (leftValue.isNull || rightValue.isNull) {
			// one of the values is NULL
			value.isNull = true;
			switch (resultType) {
			case WrapperTypes.INTEGER:
				((IntHolder) value).value = 0;
				break;
			case WrapperTypes.DOUBLE:
				((DoubleHolder) value).value = 0.0;
				break;
			case WrapperTypes.STRING:
				((StringHolder) value).value = null;
				break;
			case WrapperTypes.DECIMAL:
				((DecimalHolder) value).value = null;
				break;
			case WrapperTypes.NULL:
				// nothing to do
				break;
			default:
				throw new LeSelectInternalException("Internal error");
			}
		} else {
			// all values are non-NULL
			value.isNull = false;
			switch (resultType) {
			case WrapperTypes.INTEGER:
				((IntHolder) value).value = leftValue.intValue()
						+ rightValue.intValue();
				break;
			case WrapperTypes.DOUBLE:
				((DoubleHolder) value).value = leftValue.doubleValue()
						+ rightValue.doubleValue();
				break;
			case WrapperTypes.STRING:
				((StringHolder) value).value = leftValue.stringValue()
						+ rightValue.stringValue();
				break;
			case WrapperTypes.DECIMAL:
				((DecimalHolder) value).value = leftValue.decimalValue().add(
						rightValue.decimalValue());
				break;
			// Type 9 is not handled here, so a NULL-typed result with two non-NULL operands
			// throws.
			default:
				throw new LeSelectInternalException("Internal error");
			}
		}
	}

	@Override
	public String toString(String[] variableNames) {
		return "(" + left.toString(variableNames) + " + "
				+ right.toString(variableNames) + ")";
	}

	@Override
	public String toString(WrapperExpressionTranslator wrapperTranslator,
			String[] variableNames) throws WrapperException {
		// Both operand types are passed so the translator can render addition or concatenation to
		// suit them.
		return wrapperTranslator.arithmeticToString("+", new int[] {
				left.getOutputType(), right.getOutputType() },
				new String[] {
						left.toString(wrapperTranslator, variableNames),
						right.toString(wrapperTranslator, variableNames) });
	}

	@Override
	public ExpressionNode.ExpressionNodeType getNodeType() {
		return ExpressionNode.ExpressionNodeType.PLUS;
	}
}
