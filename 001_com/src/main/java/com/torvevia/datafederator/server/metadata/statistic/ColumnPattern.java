/*
 * Narrows the table-level match to one column: a StatisticID matches only when the inherited check
 * passes and its column name equals the given one.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.metadata.MetaDataException;

public class ColumnPattern extends TablePattern {

    protected String columnName;

    /**
     *
     * @param catalogName
     *            The name of the catalog to retrieve the ID
     */
    public ColumnPattern(QuerySession session, String catalogName,
            String schemaName, String tableName, String columnName)
            throws MetaDataException {
        super(session, catalogName, schemaName, tableName);
        this.columnName = columnName;
    }

    public boolean matches(StatisticID id) {
        if (!super.matches(id)) {
            return false;
        }

        // columnName must be non-null. The secondary column name is not compared, so statistics on
        // any secondary column of this column also match.
        if (!columnName.equals(id.getColumnName())) {
            return false;
        }

        return true;
    }

}
