/*
 * Narrows a schema-level statistics match to one table: a StatisticID matches only if the
 * inherited catalog and schema checks pass and its table name equals this one.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.metadata.MetaDataException;

/**
 * Matches the statistics of a given table
 */
public class TablePattern extends SchemaPattern
{
  protected String tableName;

  public TablePattern(QuerySession session, String catalogName, String schemaName, String tableName) throws MetaDataException
  {
    super(session, catalogName, schemaName);
    this.tableName = tableName;
  }

  @Override
  public boolean matches(StatisticID two)
  {
    if (!super.matches(two))
    {
      return false;
    }
    // Exact, case-sensitive String.equals comparison.
    if (!tableName.equals(two.getTableName()))
    {
      return false;
    }
    return true;
  }

}
