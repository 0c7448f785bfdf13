package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * A constant boolean, or a typed boolean NULL when built with no argument.
 */
public class BooleanConstant extends ConstantNode
{
	/**
	 * The same holder is returned by every getValue call, so changes made through it alter the
	 * constant.
	 */
	private BooleanHolder Value=new BooleanHolder();

	/**
	 * Creates a new NULL BooleanConstant
	 */
	public BooleanConstant() throws  LeSelectException {
		// type 2: boolean
		super(WrapperTypes.BOOLEAN);
		// The no-argument form produces NULL. The value field is left at its default.
		Value.setNull(true);
	}


	/**
	 * Creates a new BooleanConstant object.
	 *
	 * @param value the boolean not null value
	 * */
	public BooleanConstant(boolean value) throws  LeSelectException{
		super(WrapperTypes.BOOLEAN);
		Value.value=value;	 
	}

	/**
	 * Get the contained value
	 * 
	 * @return the contained value
	 * @see com.torvevia.datafederator.server.engine.executor.expressions.ConstantNode#getValue()
	 */
	public ValueHolder getValue()
	{
		return Value;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#toString(java.lang.String[])
	 */
	public String toString(String []columnNames){
		// A null constant prints with its type name, so it can be told apart from other typed
		// NULLs.
		if (Value.isNull)return "NULL:"+WrapperTypes.typeName(WrapperTypes.BOOLEAN);
		else if (Value.value) return "true";
		else return "false";
	}

	/**
	 * Translates this constant with the given wrapper translator.
	 */
	public String toString(WrapperExpressionTranslator wrapperTranslator, String []columnNames) throws  WrapperException{
		// Both the value and the null flag are passed on, and the translator decides how NULL is
		// rendered.
		return wrapperTranslator.booleanToString(Value.value,Value.isNull);
	}
}
