package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.sql.Timestamp;

/**
 * A timestamp constant expression node that should be placed inside expression
 * trees
 */
public class TimestampConstant extends ConstantNode {
	/**
	 * the holder for the value
	 */
	private TimestampHolder holder = new TimestampHolder();

	/**
	 * Constructs an empty timestamp constant with null value (wrong?
	 * potentially, but life goes on)
	 * 
	 * @throws LeSelectException
	 *             if the construction went haywire
	 */
	public TimestampConstant() throws LeSelectException {
		// Type code 6 marks a timestamp constant; the no-argument form is NULL.
		super(WrapperTypes.TIMESTAMP);
		holder.setNull(true);
	}

	/**
	 * Constructs a timestamp constant to be put into an expression tree
	 * 
	 * @param t
	 *            the value
	 * @throws LeSelectException
	 *             if the construction went haywire
	 */
	public TimestampConstant(Timestamp t) throws LeSelectException {
		super(WrapperTypes.TIMESTAMP);
		holder.value = t;
	}

	/**
	 * Access method
	 * 
	 * @return the value holder
	 */
	@Override
	public ValueHolder getValue() {
		return holder;
	}

	@Override
	public String toString(String[] variableNames) {
		if (holder.isNull) {
			return "NULL:" + WrapperTypes.typeName(WrapperTypes.TIMESTAMP);
		} else {
			// A non-NULL value prints in escape syntax, e.g. {ts '2000-01-01 00:00:00.0'}; a null
			// timestamp with the NULL flag clear throws NullPointerException here.
			return "{ts '" + holder.value.toString() + "'}";
		}
	}

	@Override
	public String toString(WrapperExpressionTranslator wrapperTranslator,
			String[] variableNames) throws WrapperException {
		// Value and NULL flag both go to the translator, which decides how a NULL timestamp
		// renders.
		return wrapperTranslator.timestampString(holder.value, holder.isNull);
	}
}
