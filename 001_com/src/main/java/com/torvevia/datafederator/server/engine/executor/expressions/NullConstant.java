package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.executor.holders.NullHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Represents a literal NULL value<BR>
 */
public class NullConstant extends ConstantNode {
	/**
	 * the value holder
	 */
	private NullHolder Value = new NullHolder();

	/**
	 * Constructor for a literal value of type NULL
	 * 
	 * @throws LeSelectException
	 *             if something goes wrong
	 */
	public NullConstant() throws LeSelectException {
		// Type code 9 is also the code used for the NULL result holder in PlusNode and PowNode.
		super(WrapperTypes.NULL);
		// The holder is always NULL, so every consumer sees this constant as NULL whatever its
		// stored value.
		Value.isNull = true;
	}

	/**
	 * Access method
	 * 
	 * @return the null value holder
	 */
	@Override
	public ValueHolder getValue() {
		return Value;
	}

	@Override
	public String toString(String[] variableNames) {
		// The plain form tags the literal with its type name, so it reads differently from a typed
		// NULL string or time constant.
		return "NULL:" + WrapperTypes.typeName(WrapperTypes.NULL);
	}

	@Override
	public String toString(WrapperExpressionTranslator wrapperTranslator,
			String[] variableNames) throws WrapperException {
		return wrapperTranslator.nullToString();
	}
}
