package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.QueryParameter;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Represents a parameter - that is a value set by the client side.<BR>
 * It's useful for building an absract tree for a statement, seperated from the
 * parameters. <BR>
 * A common use is for prepared statements where if using parameters we can send
 * a lot of prepared statements for processing to LeSelect and then call the
 * handle function with all the parameters set.<BR>
 * a free, placable slot
 * 
 */
public class ParameterNode extends ConstantNode implements Comparable,
		QueryParameter {
	ValueHolder parameterHolder = null;
	private int index = -1;
	private int type = -1;
	private boolean isAuto;
	private boolean hasNoValue = true;

	/**
	 * Creates an untyped ParameterNode
	 * 
	 * @param index
	 *            the index of the parameter
	 * @throws LeSelectException
	 *             if something goes wrong
	 */
	public ParameterNode(int index) throws LeSelectException {
		// An untyped parameter is given type code 4 and a string holder holding "?" until a value
		// is bound.
		super(WrapperTypes.STRING);
		this.index = index;
		parameterHolder = new StringHolder();
		// by default, production will be based on the
		// init value but when called with preparedStmt.bind, the appropriate
		// type and value-holder will be used
		((StringHolder) parameterHolder).value = "?";
		isAuto = false;
	}

	/**
	 * Creates a ParameterNode of some type
	 * 
	 * @param type
	 *            the type of the parameter
	 * @param index
	 *            the index of the parameter
	 * @throws LeSelectException
	 *             if something goes wrong
	 */
	public ParameterNode(int index, int type) throws LeSelectException {
		this(index, type, false);
	}

	/**
	 * Creates a ParameterNode of some type
	 * 
	 * @param type
	 *            the type of the parameter
	 * @param index
	 *            the index of the parameter
	 * @param isAuto
	 *            whether the parameter was created automatically
	 * @throws LeSelectException
	 *             if something goes wrong
	 */
	public ParameterNode(int index, int type, boolean isAuto)
			throws LeSelectException {
		super(type);
		this.type = type;
		this.index = index;
		this.isAuto = isAuto;

		if (this.type != -1) {
			// A typed parameter gets a holder matching its type; setValue replaces a non-string
			// holder with a StringHolder before storing the value.
			parameterHolder = ValueHolder.createValueHolder(type);
		} else {
			parameterHolder = new StringHolder();
			// by default, production will be based on the
			// init value but when called with preparedStmt.bind, the appropriate
			// type and value-holder will be used
			((StringHolder) parameterHolder).value = "?";
		}
	}

	/**
	 * Access method
	 * 
	 * @return the parameter holder value
	 */
	@Override
	public ValueHolder getValue() {
		return parameterHolder;
	}

	/**
	 * Access method
	 * 
	 * @return the index of this parameter
	 */
	@Override
	public int getIndex() {
		return index;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#toString(java.lang.String[])
	 */
	@Override
	public String toString(String[] variableNames) {
		// Typed, non-automatic parameters print as p followed by the index; untyped or automatic
		// ones print the index in quotes after a dollar sign.
		if (this.type != -1 && !this.isAuto) { // print the expression
			// without '$1'
			return "p" + index;
		}

		return "$\'" + index + "\'";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#toString(com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator,
	 *      java.lang.String[])
	 */
	@Override
	public String toString(WrapperExpressionTranslator wrapperTranslator,
			String[] variableNames) throws WrapperException {
		// Once a typed parameter has been bound, the translator receives the bound value as a
		// quoted, escaped literal instead of a placeholder; a bound NULL prints as the
		// translator's null literal.
		if (this.type != -1 && !this.hasNoValue) {
			try {
				// returns the instance value after bind
				String str = parameterHolder.stringValue();
				if (str == null || parameterHolder.isNull) {
					return wrapperTranslator.nullToString();
				}
				return "\'" + Util.doEscapeSimpleQuoted(str) + "\'";
			} catch (LeSelectConversionException e) {
				// A conversion failure yields null rather than an exception.
				return null;
			}
		} else {
			return wrapperTranslator.parameterToString();
		}
	}

	/**
	 * Two parameters are equal when they have the same index
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof ParameterNode) {
			ParameterNode alter = (ParameterNode) other;
			// Equality, hashCode and compareTo all use only the index, so two parameters with the
			// same index but different types or values count as equal.
			return index == alter.index;
		}

		return false;
	}

	/**
	 * Conform to equals()
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return index;
	}

	/**
	 * Compare functions - compares the indexes
	 * 
	 * @param o
	 *            the other ParameterNode
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		// Any argument that is not a ParameterNode throws ClassCastException.
		ParameterNode alter = (ParameterNode) o;
		if (index < alter.index) {
			return -1;
		} else if (index > alter.index) {
			return 1;
		}

		return 0;
	}

	/**
	 * Returns the value as a string, or null if it can not be converted
	 */
	@Override
	public String getStringValue() {
		try {
			return this.getValue().stringValue();
		} catch (LeSelectConversionException e) {
			return null;
		}
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.QueryParameter#setValue(int,
	 *      java.lang.String)
	 */
	@Override
	public void setValue(int type, String value) {
		// Setting a value marks the parameter bound and adopts the given type; clear resets only
		// the type, so hasNoValue stays false afterwards.
		this.hasNoValue = false;
		if (!(parameterHolder instanceof StringHolder)) {
			parameterHolder = new StringHolder();
		}
		((StringHolder) parameterHolder).value = value;
		parameterHolder.isNull = (value == null);
		this.type = type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.QueryParameter#getParameterType()
	 */
	@Override
	public int getParameterType() {
		return this.type;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.QueryParameter#isSet()
	 */
	@Override
	public boolean isSet() {
		// A parameter counts as set whenever it has a type, even if no value was ever bound.
		return this.type != -1;
	}

	/**
	 * @see com.torvevia.datafederator.server.engine.QueryParameter#clear()
	 */
	@Override
	public void clear() {
		this.type = -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.ExpressionNode#getNodeType()
	 */
	@Override
	public ExpressionNode.ExpressionNodeType getNodeType() {
		return ExpressionNode.ExpressionNodeType.PARAMETER;
	}

	@Override
	public String getOpTreeStringValue() {
		return null;
	}
}
