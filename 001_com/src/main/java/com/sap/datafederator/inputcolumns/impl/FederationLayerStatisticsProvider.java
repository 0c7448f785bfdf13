/*
 * Supplies no statistics: cardinality and distinct-value lookups both return null for any name or
 * column, and neither throws the declared MetaDataException.
 */
package com.sap.datafederator.inputcolumns.impl;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsProvider;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;

public class FederationLayerStatisticsProvider implements StatisticsProvider
{

	@Override
	public StatisticsValueHolder getCardinality(final QualifiedName qualifiedName)
			throws MetaDataException {
		return null;
	}

	/**
	 * columnName is not read, so even an unknown column gives null.
	 */
	@Override
	public StatisticsValueHolder getNbDistinctValues(final QualifiedName qualifiedName,
			final String columnName) throws MetaDataException {
		return null;
	}

}
