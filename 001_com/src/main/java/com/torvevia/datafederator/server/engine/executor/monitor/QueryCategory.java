package com.torvevia.datafederator.server.engine.executor.monitor;

import com.torvevia.datafederator.server.util.monitoring.CategoryDef;
import com.torvevia.datafederator.server.util.monitoring.Level;
import com.torvevia.datafederator.server.util.monitoring.MessageDef;
import com.torvevia.datafederator.server.util.monitoring.MonitorException;
import com.torvevia.datafederator.server.util.monitoring.constant.HasTimestamp;
import com.torvevia.datafederator.server.util.monitoring.constant.ValueType;
import com.sap.tracelog.TraceLog;

/**
 * This Monitor category tracks the execution of queries. <br>
 * It stores the time stamp of the different steps of the query
 * processing: creation, analysis, optimization, start and end of execution, <br>
 * as well as cardinalities, data sizes, concurrency metrics, the SQL query and the exception.
 */
public class QueryCategory extends CategoryDef {

  // single instance of the CategoryDef
  private static final QueryCategory INSTANCE;

  static {
    // initialize the instance of the category for queries
    synchronized (QueryCategory.class) {
      // INSTANCE must exist before the metric static block runs, since createMessageDef registers
      // on it.
      INSTANCE = new QueryCategory();
    }
  }

  public static QueryCategory getInstance() {
    return INSTANCE;
  }

  // a query is identified by its query id
  private static final int ID_LENGTH = 1;

  // counter to get a free id a insertion
  private static int counter = 0;

  // flags identifying if a metric declaration failed
  private static boolean initializationFailed = false;

  // Private constructor: to avoid external instanciation
  // only the static definition will be used by execution component (template)
  private QueryCategory() {
    super(CategoryDeclaration.QUERY.getPublicName());
  }

  // Internal method to initialize metric definition with new free id
  // (counter)
  private static MessageDef createMessageDef(String name, Level level, HasTimestamp hasTimeStamp,
      ValueType valueType) {
    // Each call takes the next id, so inserting or reordering calls shifts the ids of every later
    // metric.
    MessageDef messageDef = new MessageDef((CategoryDef) INSTANCE, counter++, name, level,
        hasTimeStamp, valueType);
    try {
      INSTANCE.addMessageDef(messageDef);
    } catch (MonitorException e) {
      TraceLog.Error(e, "Initialization failed.");
      // The failure is recorded rather than thrown, because static initialization cannot throw a
      // checked MonitorException. ExecutorCategoryDefFactory checks the flag.
      initializationFailed = true;
    }
    return messageDef;
  }

  /*
   * List of the declared metric, per category This will be used by on
   * demand as templates.
   */
  public static final MessageDef OPTIMIZER_CACHE_ID;

  public static final MessageDef CREATION_TIMESTAMP;

  public static final MessageDef ANALYSIS_START_TIMESTAMP;

  public static final MessageDef OPTIMIZATION_START_TIMESTAMP;

  public static final MessageDef ENQUEUE_POSITION;

  public static final MessageDef EXECUTION_START_TIMESTAMP;

  public static final MessageDef EXECUTION_END_TIMESTAMP;

  public static final MessageDef SUB_QUERY_COUNT;

  public static final MessageDef INPUT_CARDINALITY;

  public static final MessageDef OUTPUT_CARDINALITY;

  public static final MessageDef MAX_MEMORY_USAGE;

  public static final MessageDef TOTAL_INPUT_DATA_SIZE;

  public static final MessageDef IO_OPERATOR_COUNT;

  public static final MessageDef IO_OPERATOR_EXECUTION_COUNT;

  public static final MessageDef MAX_CONCURRENT_IO_OPERATOR;

  public static final MessageDef MAX_CONCURRENT_MEMORY_OPERATOR;

  public static final MessageDef SQL_QUERY;

  public static final MessageDef EXCEPTION;

  /**
   * Initialize the category metrics
   */
  static {

    // Static definition of the category
    OPTIMIZER_CACHE_ID = createMessageDef("OPTIMIZER_CACHE_ID", Level.L1, HasTimestamp.FALSE,
        ValueType.LONG);

    // Levels range from L1, the base query facts, to L3, the resource and concurrency metrics.
    CREATION_TIMESTAMP = createMessageDef("CREATION_TIMESTAMP", Level.L1, HasTimestamp.TRUE,
        ValueType.VOID);

    ANALYSIS_START_TIMESTAMP = createMessageDef("ANALYSIS_START_TIMESTAMP", Level.L2,
        HasTimestamp.TRUE, ValueType.VOID);

    OPTIMIZATION_START_TIMESTAMP = createMessageDef("OPTIMIZATION_START_TIMESTAMP", Level.L2,
        HasTimestamp.TRUE, ValueType.VOID);

    ENQUEUE_POSITION = createMessageDef("ENQUEUE_POSITION", Level.L2, HasTimestamp.TRUE,
        ValueType.INT);

    EXECUTION_START_TIMESTAMP = createMessageDef("EXECUTION_START_TIMESTAMP", Level.L2,
        HasTimestamp.TRUE, ValueType.VOID);

    EXECUTION_END_TIMESTAMP = createMessageDef("EXECUTION_END_TIMESTAMP", Level.L1,
        HasTimestamp.TRUE, ValueType.VOID);

    SUB_QUERY_COUNT = createMessageDef("SUB_QUERY_COUNT", Level.L1, HasTimestamp.FALSE,
        ValueType.INT);

    INPUT_CARDINALITY = createMessageDef("INPUT_CARDINALITY", Level.L2, HasTimestamp.FALSE,
        ValueType.LONG);

    OUTPUT_CARDINALITY = createMessageDef("OUTPUT_CARDINALITY", Level.L1, HasTimestamp.FALSE,
        ValueType.LONG);

    // This field is registered under the name "MAX_BUFFER_USAGE", so lookups by name use that
    // string, not the field name.
    MAX_MEMORY_USAGE = createMessageDef("MAX_BUFFER_USAGE", Level.L3, HasTimestamp.FALSE,
        ValueType.INT);

    TOTAL_INPUT_DATA_SIZE = createMessageDef("TOTAL_INPUT_DATA_SIZE", Level.L3, HasTimestamp.FALSE,
        ValueType.LONG);

    IO_OPERATOR_COUNT = createMessageDef("IO_OPERATOR_COUNT", Level.L3, HasTimestamp.FALSE,
        ValueType.INT);

    IO_OPERATOR_EXECUTION_COUNT = createMessageDef("IO_OPERATOR_EXECUTION_COUNT", Level.L3,
        HasTimestamp.FALSE, ValueType.INT);

    MAX_CONCURRENT_IO_OPERATOR = createMessageDef("MAX_CONCURRENT_IO_OPERATOR", Level.L3,
        HasTimestamp.FALSE, ValueType.INT);

    MAX_CONCURRENT_MEMORY_OPERATOR = createMessageDef("MAX_CONCURRENT_MEMORY_OPERATOR", Level.L3,
        HasTimestamp.FALSE, ValueType.INT);

    // Long texts such as the SQL and the exception use the TEXT type rather than STRING.
    SQL_QUERY = createMessageDef("SQL_QUERY", Level.L1, HasTimestamp.FALSE, ValueType.TEXT);

    EXCEPTION = createMessageDef("EXCEPTION", Level.L1, HasTimestamp.FALSE, ValueType.TEXT);

  }

  @Override
  public int getIdLength() {
    // A single element, the query id, as filled by CategoryFactory.createQueryCategory.
    return ID_LENGTH;
  }

  /**
   * Indicates if the category initialization failed (some MessageDef definitions could not be
   * registered)
   */
  public boolean initializationFailed() {
    return initializationFailed;
  }
}
