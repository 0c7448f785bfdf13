package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.StatisticsIterator;
import com.torvevia.datafederator.server.metadata.StatisticsStreamProvider;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.repository.RStatistics;

/**
 * The statistics stream provider implementation.
 *
 * Provides methods to retrieve statistics streams without having to use
 * fully-qualified names.
 *
 */
public class StatisticsStreamProviderImpl implements StatisticsStreamProvider
{
  /** The StatisticsManager. */
  private StatisticsManager manager;
  /** The QuerySession. */
  private QuerySession session;

  /**
   * The constructor.
   *
   * It will memorize the session and the manager to be able to query them
   * to retrieve statistics.
   *
   * @param manager The StatisticsManager
   * @param session The QuerySession
   */
  public StatisticsStreamProviderImpl(StatisticsManager manager, QuerySession session)
  {
    this.manager = manager;
    this.session = session;
  }

  /**
   * Returns a filtered statistics stream.
   *
   * @param type The type of the statistics to filter
   * @param names The path of the object to filter statistics on
   * @return The filtered stream
   * @throws LeSelectException
   * @throws IllegalArgumentException If the names array is null or its length
   *           do not allow to identify a SQL object
   */
  private StatisticsIterator retrieveStatistics(StatisticsType type, String... names) throws LeSelectException, IllegalArgumentException
  {
    // If the names table is null, something is wrong
    if (names == null)
    {
      // An empty array is not caught here; names[0] below would throw
      // ArrayIndexOutOfBoundsException.
      throw new IllegalArgumentException();
    }
    // The connector key
    String connectorId = this.session.getWrapperSession(names[0]).getID();
    RStatistics input = null;
    StatisticsIterator iterator;
    // The number of names picks the scope: 1 catalog, 2 schema, 3 table, 4 column; any other count
    // is rejected.
    switch (names.length)
    {
      // just a catalog name, we can retrieve all statics and filter on nothing but type
      case 1:
        // Each case asks the manager for a repository through getStatisticsRepository, which
        // builds a new one from the configured factory rather than using the manager's own field.
        input = this.manager.getStatisticsRepository().getConnectorStatistics(connectorId);
        iterator = new StatisticsIteratorImpl(names[0], connectorId, input, type, new StatisticsIteratorImpl.TypeFilter(type));
        break;
      // a catalog and a schema name, we can retrieve all statistics for the tables of the schema and filter on nothing but type
      case 2:
        input = this.manager.getStatisticsRepository().getSchemaStatistics(connectorId, names[1]);
        // The MultiCriteriaFilter here wraps a single type filter, so it filters the same way as a
        // plain TypeFilter.
        StatisticsIteratorImpl.MultiCriteriaFilter filter = new StatisticsIteratorImpl.MultiCriteriaFilter();
        filter.addFilter(new StatisticsIteratorImpl.TypeFilter(type));
        iterator = new StatisticsIteratorImpl(names[0], connectorId, input, type, filter);
        break;
      // a catalog name, a schema name, and a table name, we can retrieve all statistics for the table and filter on nothing but type
      case 3:
        input = this.manager.getStatisticsRepository().getTableStatistics(connectorId, names[1], names[2]);
        iterator = new StatisticsIteratorImpl(names[0], connectorId, input, type, new StatisticsIteratorImpl.TypeFilter(type));
        break;
      // a catalog name, a schema name, a table name, and a column name, we can retrieve all statistics for the table and filter on column name and type
      case 4:
        // A column has no repository query of its own, so the whole table's statistics are read
        // and then narrowed by column name and type.
        input = this.manager.getStatisticsRepository().getTableStatistics(connectorId, names[1], names[2]);
        StatisticsIteratorImpl.MultiCriteriaFilter mcf = new StatisticsIteratorImpl.MultiCriteriaFilter();
        mcf.addFilter(new StatisticsIteratorImpl.ColumnNameFilter(names[3]));
        mcf.addFilter(new StatisticsIteratorImpl.TypeFilter(type));
        iterator = new StatisticsIteratorImpl(names[0], connectorId, input, type, mcf);
        break;
      default:
        // the names do not identify an object
        throw new IllegalArgumentException();
    }
    return iterator;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StatisticsIterator getStatistics(StatisticsType type, String catalogName) throws LeSelectException, IllegalArgumentException
  {
    return this.retrieveStatistics(type, catalogName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StatisticsIterator getStatistics(StatisticsType type, String catalogName, String schemaName) throws LeSelectException, IllegalArgumentException
  {
    return this.retrieveStatistics(type, catalogName, schemaName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StatisticsIterator getStatistics(StatisticsType type, String catalogName, String schemaName, String tableName) throws LeSelectException, IllegalArgumentException
  {
    return this.retrieveStatistics(type, catalogName, schemaName, tableName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StatisticsIterator getStatistics(StatisticsType type, String catalogName, String schemaName, String tableName, String columnName) throws LeSelectException,
      IllegalArgumentException
  {
    return this.retrieveStatistics(type, catalogName, schemaName, tableName, columnName);
  }

}
