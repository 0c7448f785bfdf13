package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.executor.holders.TimeHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.Time;

/**
 * An time constant expression node that should be placed inside expression trees
 * 
 */
public class TimeConstant extends ConstantNode {
	private TimeHolder holder = new TimeHolder();

	/**
	 * Constructs an empty time constant with null value (wrong? potentially,
	 * but life goes on)
	 * 
	 * @throws LeSelectException
	 *             if something goes wrong
	 */
	public TimeConstant() throws LeSelectException {
		// Type code 7 marks a time constant; the no-argument form is NULL.
		super(WrapperTypes.TIME);
		holder.setNull(true);
	}

	/**
	 * Constructs a time constant to be put into an expression tree
	 * 
	 * @param t
	 *            the value
	 * @throws LeSelectException
	 *             if something goes wrong
	 */
	public TimeConstant(Time t) throws LeSelectException {
		super(WrapperTypes.TIME);
		holder.value = t;
	}

	/**
	 * Access method
	 * 
	 * @return the time value holder
	 */
	@Override
	public ValueHolder getValue() {
		return holder;
	}

	@Override
	public String toString(String[] variableNames) {
		if (holder.isNull) {
			return "NULL:" + WrapperTypes.typeName(WrapperTypes.TIME);
		} else {
			// A non-NULL value prints in escape syntax, e.g. {t '13:45:00'}; a null time with the
			// NULL flag clear throws NullPointerException here.
			return "{t '" + holder.value.toString() + "'}";
		}
	}

	@Override
	public String toString(WrapperExpressionTranslator wrapperTranslator,
			String[] variableNames) throws WrapperException {
		// Value and NULL flag both go to the translator, which decides how NULL renders.
		return wrapperTranslator.timeToString(holder.value, holder.isNull);
	}
}
