/*
 * Declares what the engine reads from an analysed analytic function call: its result type, its
 * input nodes, its partition-by and order-by variables, and a position slot.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;

public interface AnalyticFunction {

	int getResultType();

	String getName();

	int getInputNodeCount();
	AnalysedExpressionNode getInputNode( int pos );

	short getAnalyticFunction();

	/**
	 * The caller stores the position and later reads it back through getPosition.
	 */
	void setPosition( int position );
	int getPosition();

	int getPartitionByAttributesCount();
	Variable getPartitionByVariable( int pos );

	int getAnalyticOrderByAttributesCount();
	Variable getAnalyticOrderByVariable( int pos );
	boolean getAnalyticOrderByAscending( int pos );

	// utility methods
	String toSQLString();

	void autoparametrize( ArrayList parameters )
	    throws LeSelectException, LeSelectConversionException;
}
