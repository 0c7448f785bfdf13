/*
 * Renders arithmetic operators as Oracle SQL text on top of the generic JDBC expression
 * translator, which is registered under the name "Oracle". Power and modulo become function calls,
 * and "//" goes to the base class as "/". A "+" between two strings becomes a NULL-guarded CONCAT,
 * and any other operator falls through to the base class.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Databases.JdbcExpressionTranslator;
import com.torvevia.datafederator.wrappers.Common.Translator;

class Oracle8Capabilities extends JdbcExpressionTranslator
{
	Oracle8Capabilities(TranslationContext translationContext, Translator functionTranslator) throws WrapperException
	{
		super(translationContext, "Oracle", functionTranslator);
	}

	@SuppressWarnings("boxing")
	public String arithmeticToString(String op, int[] argumentTypes, String[] arguments) throws WrapperException
	{
		if (op.equals("^"))
			return "POWER(" + arguments[0] + ", " + arguments[1] + ")";
		if (op.equals("%"))
			return "MOD(" + arguments[0] + ", " + arguments[1] + ")";
		if (op.equals("//"))
			return super.arithmeticToString("/", argumentTypes, arguments);
		// string concatenation: NULL if either operand is NULL
		if (op.equals("+") && argumentTypes[0] == WrapperTypes.STRING && argumentTypes[1] == WrapperTypes.STRING)
			return "CASE WHEN " + arguments[0] + " IS NULL OR " + arguments[1] + " IS NULL THEN NULL ELSE CONCAT("
					+ arguments[0] + "," + arguments[1] + ") END";
		return super.arithmeticToString(op, argumentTypes, arguments);
	}
}
