/*
 * Supplies a table's cardinality, or the distinct-value count of one of its columns, addressed by
 * qualified table name.
 */
package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.engine.QualifiedName;

/**
 * The interface to provide access to statistics.
 * 
 */
public interface StatisticsProvider {
    public StatisticsValueHolder getCardinality(QualifiedName tableName) throws MetaDataException;

    public StatisticsValueHolder getNbDistinctValues(QualifiedName tableName, String columnName) throws MetaDataException;
}
