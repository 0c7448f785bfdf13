/*
 * Builds one output row per table in the given catalog and schema, reporting the table's
 * CARDINALITY statistic (computed, user and connector values with their timestamps, plus policy)
 * and counting the column NB_DISTINCT_VALUES statistics. The constructor rejects null arguments,
 * then opens a table iterator and loads the statistics list for the same catalog and schema. Each
 * next() advances the table iterator and calls buildOutput. buildOutput pairs statistics with the
 * current table by consuming entries from the head of the list while they match the table's schema
 * and table name. Entries are therefore matched to a table only when they reach the head of the
 * list while that table is current.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.StatisticsStreamProvider;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.TableIterator;
import com.torvevia.datafederator.server.metadata.statistic.CachedStatisticsValueHolder;
import com.torvevia.datafederator.server.metadata.statistic.StatisticsIteratorImpl;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

/**
 * Built-In procedure that allows to get information about statistics for each table.
 */
public class ProcedureGetTableStatisticsInfo extends AbstractBuiltInProcedure
{

  /**
   * The procedure name.
   */
  private static final String NAME = "getTableStatisticsInfo";

  /**
   * The description code for the procedure.
   */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_GET_TABLE_STATISTICS_INFO";

  /**
   * The output columns names.
   */
  private static final String[] COLUMN_NAMES = {"CATALOG", "SCHEMA", "TABLE", "CARDINALITY",
      "TIMESTAMP", "USER_CARDINALITY", "USER_TIMESTAMP", "CONNECTOR_CARDINALITY",
      "CONNECTOR_TIMESTAMP", "POLICY", "COLUMN_CARDINALITY_COUNT",
      "COLUMN_USER_CARDINALITY_COUNT", "COLUMN_CONNECTOR_CARDINALITY_COUNT",
      "COLUMN_USER_CARDINALITY_TIMESTAMPS", "COLUMN_CONNECTOR_CARDINALITY_TIMESTAMPS"};

  /**
   * The output columns types.
   */
  private static final int[] COLUMN_TYPES = {WrapperTypes.STRING, WrapperTypes.STRING, WrapperTypes.STRING,
      WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP, WrapperTypes.DECIMAL, WrapperTypes.TIMESTAMP, WrapperTypes.DECIMAL,
      WrapperTypes.TIMESTAMP, WrapperTypes.STRING, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.INTEGER, WrapperTypes.STRING,
      WrapperTypes.STRING};

  /**
   * The procedure signature (get statistics info).
   */
  private static final ProcedureSignature SCHEMA_TABLES = new ProcedureSignatureImpl(NAME,
      new int[] { WrapperTypes.STRING, WrapperTypes.STRING }, COLUMN_TYPES, COLUMN_NAMES);

  /**
   * The index of the CATALOG input column.
   */
  private static final int CATALOG_INDEX = 0;

  /**
   * The index of the SCHEMA input column.
   */
  private static final int SCHEMA_INDEX = 1;

  /**
   * The list of statistics.
   */
  private List<CachedStatisticsValueHolder> statistics;

  /**
   * The iterator on tables.
   */
  private TableIterator tables;

  /**
   * Set at the start of each buildOutput to the current table's names and compared against the
   * head of the statistics list. Only the schema and table are compared, not the catalog.
   */
  String schemaName;
  String tableName;

  /**
   * @return The built-in procedure entry.
   */
  public static ProcedureEntry getRoutineEntry()
  {
    // The entry exposes a single signature taking two string inputs, catalog and schema, in the
    // order given by CATALOG_INDEX and SCHEMA_INDEX.
    return new ProcedureEntry()
    {

      private final ProcedureSignature[] signatures = { SCHEMA_TABLES };

      public String getName()
      {
        return NAME;
      }

      public String getDescription(Locale locale)
      {
        return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
      }

      public ProcedureSignature[] getSignatures()
      {
        return signatures;
      }

      public ProcedureExecution getInstance(ProcedureSignature signature, ProcedureArgument[] args,
          ServerQueryContext queryContext) throws LeSelectException
      {
        // A fresh instance is built for each execution, so the tables iterator and the consumed
        // statistics list belong to that execution only.
        return new ProcedureGetTableStatisticsInfo(signature, args, queryContext);
      }

    };
  }

  /**
   * Create a new instance.
   * 
   * @param signature
   *          the procedure signature
   * @param args
   *          the argument(s)
   * @param queryContext
   *          the server-side query context on which this procedure is executed
   * @throws LeSelectException
   *           if an error occurs
   */
  public ProcedureGetTableStatisticsInfo(ProcedureSignature signature, ProcedureArgument[] args,
      ServerQueryContext queryContext) throws LeSelectException
  {
    super(signature, args, queryContext);
    // Any null argument fails before metadata is touched. COLUMN_NAMES[i] supplies the reported
    // name, so a null at index 0 reports "CATALOG" and one at index 1 reports "SCHEMA".
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].isNull())
      {
        throw ProcedureExceptionHelper.invalidArgumentValue(COLUMN_NAMES[i], args[i].stringValue());
      }
    }

    MetaDataManager metadataManager = MetaDataManager.getInstance();
    DatabaseMetaDataDictionary metadata = metadataManager
        .getDatabaseMetaDataDictionary(queryContext.getQuerySession());

    StatisticsStreamProvider statisticsProvider = MetaDataManager.getInstance()
        .getStatisticsManager().getStreamProvider(queryContext.getQuerySession());
    // The table iterator and the statistics request use the same catalog and schema strings, so
    // both cover the same set of tables.
    this.tables = metadata.getTables(args[CATALOG_INDEX].stringValue(), args[SCHEMA_INDEX]
        .stringValue());
    // The cast to StatisticsIteratorImpl gives access to the whole list at once, which buildOutput
    // shrinks from the front. A provider returning another iterator type would make this cast
    // throw ClassCastException.
    this.statistics = ((StatisticsIteratorImpl) statisticsProvider.getStatistics(null,
        args[CATALOG_INDEX].stringValue(), args[SCHEMA_INDEX].stringValue())).getList();
  }

  /**
   * {@inheritDoc}
   */
  public final boolean next() throws MetaDataException
  {
    // Each true return leaves the value holders filled for exactly one table; false means the
    // table iterator is exhausted.
    if (tables.next())
    {
      buildOutput();
      return true;
    }
    else
      return false;
  }

  /**
   * {@inheritDoc}
   */
  public void close()
  {
    // Nothing to do

  }

  /**
   * {@inheritDoc}
   */
  public String getName()
  {
    return NAME;
  }

  /**
   * {@inheritDoc}
   */
  public void cancel()
  {
    // Nothing to do

  }

  /**
   * Consumes the statistics entries at the head of the list that belong to the current table. It
   * then writes all fifteen holders in COLUMN_NAMES order, using holderIndex as a running
   * position.
   */
  private void buildOutput()
  {
    // index of the output holder
    int holderIndex = 0;
    // Per-table tallies of column distinct-value statistics. They stay at zero when the table has
    // none.
    int columnCardinalityCount = 0;
    int columnSourceCardinalityCount = 0;
    int columnUserCardinalityCount = 0;
    String sourceTimeStamps = "";
    String userTimeStamps = "";

    CachedStatisticsValueHolder currentTableStatistics = null;

    schemaName = tables.getSchemaName();
    tableName = tables.getTableName();

    // Stops at an empty list or at the first entry for another schema or table. For example, with
    // the list [S.T1 CARDINALITY, S.T1 NB_DISTINCT_VALUES, S.T2 CARDINALITY] and current table
    // S.T1, the loop removes the first two entries and leaves the S.T2 entry for the next call.
    while (!statistics.isEmpty() && statistics.get(0).getSchemaName().equals(schemaName)
        && statistics.get(0).getTableName().equals(tableName))
    {
      // If several CARDINALITY entries match the table, the last one seen wins. Matching entries
      // of other statistics types are removed without affecting the output.
      if (statistics.get(0).getStatisticsType() == StatisticsType.CARDINALITY)
      {
        currentTableStatistics = statistics.get(0);
      }
      else if (statistics.get(0).getStatisticsType() == StatisticsType.NB_DISTINCT_VALUES)
      {
        if (statistics.get(0).isValueAvailable())
        {
          columnCardinalityCount++;
        }
        if (statistics.get(0).isSourceValueAvailable())
        {
          columnSourceCardinalityCount++;
          // Each available timestamp is appended with a trailing ";" separator. The final
          // separator is stripped when the column is written.
          sourceTimeStamps += new Timestamp(statistics.get(0).getSourceTime()) + ";";
        }
        if (statistics.get(0).isUserValueAvailable())
        {
          columnUserCardinalityCount++;
          userTimeStamps += new Timestamp(statistics.get(0).getUserTime()) + ";";
        }
      }
      // Removing the consumed head entry is what advances the merge. Without it the loop would
      // never end on a matching entry.
      statistics.remove(0);
    }

    // Catalog
    ((StringHolder)valueHolders[holderIndex]).isNull = false;
    ((StringHolder)valueHolders[holderIndex]).value = tables.getCatalogName();
    // holderIndex must advance once per column in COLUMN_NAMES order. Adding or reordering an
    // output column requires moving the matching block here as well.
    holderIndex++;

    // Schema
    ((StringHolder)valueHolders[holderIndex]).isNull = false;
    ((StringHolder)valueHolders[holderIndex]).value = tables.getSchemaName();
    holderIndex++;

    // Table
    ((StringHolder)valueHolders[holderIndex]).isNull = false;
    ((StringHolder)valueHolders[holderIndex]).value = tables.getTableName();
    // The next six columns are null when no CARDINALITY entry matched. Otherwise each pair follows
    // its own availability flag: CARDINALITY and TIMESTAMP use isValueAvailable, the USER pair
    // uses isUserValueAvailable, and the CONNECTOR pair uses isSourceValueAvailable.
    holderIndex++;

    // Cardinality
    if (currentTableStatistics != null && currentTableStatistics.isValueAvailable())
    {
      ((DecimalHolder)valueHolders[holderIndex]).isNull = false;
      ((DecimalHolder)valueHolders[holderIndex]).value = BigDecimal.valueOf(currentTableStatistics
          .getValue());
    }
    else
      ((DecimalHolder)valueHolders[holderIndex]).isNull = true;
    holderIndex++;

    // Timestamp
    if (currentTableStatistics != null && currentTableStatistics.isValueAvailable())
    {
      ((TimestampHolder)valueHolders[holderIndex]).isNull = false;
      ((TimestampHolder)valueHolders[holderIndex]).value = new Timestamp(currentTableStatistics
          .getTime());
    }
    else
      ((TimestampHolder)valueHolders[holderIndex]).isNull = true;
    holderIndex++;

    // User cardinality
    if (currentTableStatistics != null && currentTableStatistics.isUserValueAvailable())
    {
      ((DecimalHolder)valueHolders[holderIndex]).isNull = false;
      ((DecimalHolder)valueHolders[holderIndex]).value = BigDecimal
          .valueOf(currentTableStatistics.getUserValue());
    }
    else
      ((DecimalHolder)valueHolders[holderIndex]).isNull = true;
    holderIndex++;

    // User timestamp
    if (currentTableStatistics != null && currentTableStatistics.isUserValueAvailable())
    {
      ((TimestampHolder)valueHolders[holderIndex]).isNull = false;
      ((TimestampHolder)valueHolders[holderIndex]).value = new Timestamp(currentTableStatistics
          .getUserTime());
    }
    else
      ((TimestampHolder)valueHolders[holderIndex]).isNull = true;
    holderIndex++;

    // Connector cardinality
    if (currentTableStatistics != null && currentTableStatistics.isSourceValueAvailable())
    {
      ((DecimalHolder)valueHolders[holderIndex]).isNull = false;
      ((DecimalHolder)valueHolders[holderIndex]).value = BigDecimal
          .valueOf(currentTableStatistics.getSourceValue());
    }
    else
      ((DecimalHolder)valueHolders[holderIndex]).isNull = true;
    holderIndex++;

    // Connector timestamp
    if (currentTableStatistics != null && currentTableStatistics.isSourceValueAvailable())
    {
      ((TimestampHolder)valueHolders[holderIndex]).isNull = false;
      ((TimestampHolder)valueHolders[holderIndex]).value = new Timestamp(currentTableStatistics
          .getSourceTime());
    }
    else
      ((TimestampHolder)valueHolders[holderIndex]).isNull = true;
    // POLICY depends only on whether a CARDINALITY entry was found, not on any availability flag.
    // So it can be non-null while all six cardinality columns are null.
    holderIndex++;

    // Policy
    if (currentTableStatistics == null)
      ((StringHolder)valueHolders[holderIndex]).isNull = true;
    else
    {
      ((StringHolder)valueHolders[holderIndex]).isNull = false;
      ((StringHolder)valueHolders[holderIndex]).value = currentTableStatistics.getPolicy()
          .toString();
    }
    // The three count columns are never null; a table with no column statistics reports 0 in each.
    // User is written before connector to match the order in COLUMN_NAMES.
    holderIndex++;

    // Column cardinality count
    ((IntHolder)valueHolders[holderIndex]).isNull = false;
    ((IntHolder)valueHolders[holderIndex]).value = columnCardinalityCount;
    holderIndex++;

    // Column user cardinality count
    ((IntHolder)valueHolders[holderIndex]).isNull = false;
    ((IntHolder)valueHolders[holderIndex]).value = columnUserCardinalityCount;
    holderIndex++;

    // Column source cardinality count
    ((IntHolder)valueHolders[holderIndex]).isNull = false;
    ((IntHolder)valueHolders[holderIndex]).value = columnSourceCardinalityCount;
    // Both timestamp-list columns are null when no entry contributed. Otherwise the trailing
    // separator is cut, so "t1;t2;" becomes "t1;t2".
    holderIndex++;

    // Column user cardinality timestamps
    if (userTimeStamps.equals(""))
      ((StringHolder)valueHolders[holderIndex]).isNull = true;
    else
    {
      ((StringHolder)valueHolders[holderIndex]).isNull = false;
      ((StringHolder)valueHolders[holderIndex]).value = userTimeStamps.substring(0, userTimeStamps
          .length() - 1);
    }
    // The connector timestamp list is the last column, so holderIndex is not advanced afterwards.
    holderIndex++;

    // Column source cardinality timestamps
    if (sourceTimeStamps.equals(""))
      ((StringHolder)valueHolders[holderIndex]).isNull = true;
    else
    {
      ((StringHolder)valueHolders[holderIndex]).isNull = false;
      ((StringHolder)valueHolders[holderIndex]).value = sourceTimeStamps.substring(0,
          sourceTimeStamps.length() - 1);
    }
  }
}
