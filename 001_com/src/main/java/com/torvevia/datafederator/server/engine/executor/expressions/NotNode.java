package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * The logical NOT operator. <BR>
 * The result is boolean and so is the operand value type. <BR>
 * A NULL operand gives a NULL result.
 * 
 * @see AbstractUnaryNode
 * @see OperatorNode
 */
public class NotNode extends AbstractUnaryNode {
	/**
	 * the result and the 1 operand holder
	 */
	private BooleanHolder value;
	private ValueHolder inputValue;

	/**
	 * Contructs an expression tree NOT(input)
	 * 
	 * @param input
	 *            the expression tree
	 * @throws LeSelectException
	 *             if something goes wrong, or if the operand can not be
	 *             converted to boolean
	 */
	public NotNode(ExpressionNode input) throws LeSelectException {
		// Type code 2 is the result type passed up, the same one OrNode uses for its boolean
		// result.
		super(input, WrapperTypes.BOOLEAN);
	}

	/**
	 * Calls connectOutputHolders FIRST on the subnodes.<BR>
	 * Afterwards it creates the holder(s).<BR>
	 */
	@Override
	public ValueHolder connectOutputHolders(ValueHolder[] variables)
			throws LeSelectException {
		// The operand holder must be connected first; compute reads inputValue, so calling compute
		// before this method would fail on a null holder.
		inputValue = input.connectOutputHolders(variables);
		value = new BooleanHolder();
		return value;
	}

	/**
	 * Computes the sub nodes. Computes itself and puts the result into holder.
	 */
	@Override
	public void compute() throws LeSelectException {
		// The operand must be evaluated before its holder is read, since inputValue is the
		// operand's own output holder and only refreshes when the operand computes.
		input.compute();
		if (inputValue.isNull) {
			// the operand is NULL
			value.isNull = true;
			// The value is reset to false so a NULL result never carries a stale true from an
			// earlier row.
			value.value = false;
		} else { // the operand is not
			value.isNull = false;
			value.value = !inputValue.booleanValue();
		}
	}

	@Override
	public String toString(String[] variableNames) {
		return "(not" + input.toString(variableNames) + ")";
	}

	@Override
	public String toString(WrapperExpressionTranslator wrapperTranslator,
			String[] variableNames) throws WrapperException {
		return wrapperTranslator.logicalToString("NOT", new String[] { input
				.toString(wrapperTranslator, variableNames) });
	}

	@Override
	public ExpressionNode.ExpressionNodeType getNodeType() {
		return ExpressionNode.ExpressionNodeType.NOT;
	}
}
