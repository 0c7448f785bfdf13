package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;

/**
 * This class represents an aggregate.
 */
public interface AggregateVariable {

	/**
	 * Return the type of the result.
	 * @return The SQL type of the result.
	 */
	int getResultType();

	/**
	 * Return the input node of an AggregateVariable defined by this operator.
	 * @return The input node of this aggregate.
	 */
	AnalysedExpressionNode getInputNode();

	/**
	 * Return the aggregation function type of this aggregate.
	 * @return the aggregation function type of this aggregate
	 * @see AggregateFunction
	 */
	int getAggregateFunction();

	/**
	 * Return if the aggregate has distinct value.
	 * @return if the aggregate has distinct value.
	 */
	boolean isDistinct();

	/**
	 * This value is used to store the position of the Aggregate variable in the Aggregate operator.
	 * @see getPosition
	 */
	void setPosition( int position );

	/**
	 * Retrieves the ordinal position of the variable 
	 * in its aggregate operator.
	 * @return The ordinal position of this variable.
	 * @see setPosition
	 */
	int getPosition();

	/**
	 * Return the formated SQL text of the AggregateVariable.
	 * @return The SQL text of the AggregateVariable.
	 */
	String toSQLString();

	/**
	 * Adds this aggregate's constants to the given parameter list; the exceptions come from
	 * analysis or from converting a value.
	 */
	void autoparametrize( ArrayList parameters )
	    throws LeSelectException, LeSelectConversionException;
}
