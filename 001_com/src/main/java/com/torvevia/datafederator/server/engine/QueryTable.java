package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.Source;

/**
 * This interface represent a table in a SQL Query with the associated metadata.
 */
public interface QueryTable extends QueryNode {

    @Override
    public boolean equals(Object o);

    /**
     * Table name; getQualifiedName gives the qualified form.
     */
    public String getName();

    public QualifiedName getQualifiedName();

    @Override
    public int hashCode();

    /**
     * @return TableMetaData
     */
    public TableMetaData getTableMetaData();

    /**
     * Source the table comes from.
     */
    public Source getSource();

    /**
     * @return true if this table results from a query
     */
    public boolean isVirtual();
}
