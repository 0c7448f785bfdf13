package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Represents the logical OR operator
 * 
 * @see AbstractBinaryNode
 * @see OperatorNode
 */
public class OrNode extends AbstractBinaryNode {
	/**
	 * the result
	 */
	private BooleanHolder value;
	private ValueHolder leftValue;
	private ValueHolder rightValue;

	/**
	 * Contructs an expression tree OR(left, right)<BR>
	 * 
	 * @param left
	 *            the sub expression tree
	 * @param right
	 *            the sub expression tree
	 * @throws LeSelectException
	 *             if an error occurs
	 */
	public OrNode(ExpressionNode left, ExpressionNode right)
			throws LeSelectException {
		super(left, right, WrapperTypes.BOOLEAN);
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
		value = new BooleanHolder();
		return value;
	}

	/**
	 * Computes the sub nodes. Computes itself and puts the result into holder.
	 */
	@Override
	public void compute() throws LeSelectException {
		// Both sides are always computed, with no short-circuit, so each child holder is fresh for
		// this row even when the left alone decides the result.
		left.compute();
		right.compute();
		// Three-valued OR: true wins over NULL, so NULL or true is true, while NULL or false and
		// NULL or NULL stay NULL.
		if (leftValue.isNull && rightValue.isNull) {
			// both are NULL - NULL
			value.isNull = true;
			// NULL results reset the value to false so the holder never keeps a previous row's
			// true.
			value.value = false;
		} else if (leftValue.isNull) {
			// right is not NULL
			if (rightValue.booleanValue()) {
				// right is true - it's all true
				value.isNull = false;
				value.value = true;
			} else {
				// the result is NULL
				value.isNull = true;
				value.value = false;
			}
		} else if (rightValue.isNull) {
			// the left is not NULL
			if (leftValue.booleanValue()) {
				// left is true - it's all true!
				value.isNull = false;
				value.value = true;
			} else {
				// the result is NULL
				value.isNull = true;
				value.value = false;
			}
		} else { // none are NULL
			value.isNull = false;
			// Both sides were already computed above, so this short-circuit only skips a
			// conversion, never a child evaluation.
			value.value = leftValue.booleanValue() || rightValue.booleanValue();
		}
	}

	@Override
	public String toString(String[] variableNames) {
		return "(" + left.toString(variableNames) + " or "
				+ right.toString(variableNames) + ")";
	}

	@Override
	public String toString(WrapperExpressionTranslator wrapperTranslator,
			String[] variableNames) throws WrapperException {
		return wrapperTranslator
				.logicalToString("OR", new String[] {
						left.toString(wrapperTranslator, variableNames),
						right.toString(wrapperTranslator, variableNames) });
	}

	@Override
	public ExpressionNode.ExpressionNodeType getNodeType() {
		return ExpressionNode.ExpressionNodeType.OR;
	}
}
