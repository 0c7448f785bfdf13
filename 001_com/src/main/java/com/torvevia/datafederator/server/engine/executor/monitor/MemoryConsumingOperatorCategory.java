package com.torvevia.datafederator.server.engine.executor.monitor;

import com.torvevia.datafederator.server.util.monitoring.CategoryDef;
import com.torvevia.datafederator.server.util.monitoring.Level;
import com.torvevia.datafederator.server.util.monitoring.MessageDef;
import com.torvevia.datafederator.server.util.monitoring.MonitorException;
import com.torvevia.datafederator.server.util.monitoring.constant.HasTimestamp;
import com.torvevia.datafederator.server.util.monitoring.constant.ValueType;
import com.sap.tracelog.TraceLog;

/**
 * This category is instanciated for each Buffering operator of the query execution plan.<br>
 * It stores time stamp metrics to track duration of different steps of the operator execution:
 * buffer requests and release, first row, end of execution, as well as input/output cardinalities
 * and data sizes.
 */
public class MemoryConsumingOperatorCategory extends CategoryDef {

  public static final MessageDef NAME;

  public static final MessageDef FAMILY;
  public static final MessageDef BINDING_PARAMETERS;

  // timestamps for different operator steps
  public static final MessageDef EXECUTION_START_TIMESTAMP;
  public static final MessageDef FIRST_BUFFER_REQUEST_TIMESTAMP;
  public static final MessageDef MAX_BUFFER_ACQUIRED;
  public static final MessageDef BUFFER_REQUEST_FAILURE_TIMESTAMP;
  public static final MessageDef BUFFER_RELEASE_TIMESTAMP;
  public static final MessageDef FIRST_ROW_TIMESTAMP;
  public static final MessageDef EXECUTION_END_TIMESTAMP;
  //input/Ouput cardinalities
  public static final MessageDef INPUT_CARDINALITIES;
  public static final MessageDef OUTPUT_CARDINALITY;
  public static final MessageDef INPUT_ROW_SIZES;
  public static final MessageDef TOTAL_INPUT_DATA_SIZE;
  public static final MessageDef IO_NUMBER;

  private static final MemoryConsumingOperatorCategory INSTANCE;

  static {
    // initialize the instance of the category for operators
    synchronized (MemoryConsumingOperatorCategory.class) {
      // INSTANCE is created here, before the static block that defines the messages, because
      // createMessageDef registers every definition on INSTANCE.
      INSTANCE = new MemoryConsumingOperatorCategory();
    }
  }

  public static MemoryConsumingOperatorCategory getInstance() {
    return INSTANCE;
  }

  // 3 metrics are identifying an operator execution: query, operator & execution ordinal
  private static final int ID_LENGTH = 3;

  /**
   * This counter is initialized textually before the message static block. Moving it after that
   * block would reset the ids to 0 after the definitions were numbered.
   */
  private static int counter = 0;

  private static boolean initializationFailed = false;

  private MemoryConsumingOperatorCategory() {
    super(CategoryDeclaration.MEMORY_CONSUMING_OPERATOR.getPublicName());
  }

  private static MessageDef createMessageDef(String name, Level level, HasTimestamp hasTimeStamp,
      ValueType valueType) {
    // Ids follow creation order in the static block, not field order. For example,
    // FIRST_ROW_TIMESTAMP gets id 5, before BUFFER_REQUEST_FAILURE_TIMESTAMP. Reordering the calls
    // changes the ids.
    MessageDef messageDef = new MessageDef((CategoryDef) INSTANCE, counter++, name, level,
        hasTimeStamp, valueType);
    try {
      INSTANCE.addMessageDef(messageDef);
    } catch (MonitorException e) {
      TraceLog.Error(e, "Initialization failed.");
      // A failure is only logged and flagged here. The MessageDef is still returned and assigned,
      // and the factory raises the error later.
      initializationFailed = true;
    }
    return messageDef;
  }

  static {

    // Static definition of the Category that will be used
    // as template by monitor.createCategory()

    NAME = createMessageDef("NAME", Level.L4, HasTimestamp.FALSE, ValueType.INT);

    // NAME and FAMILY are the two messages CategoryFactory adds when it creates the category.
    FAMILY = createMessageDef("FAMILY", Level.L4, HasTimestamp.FALSE, ValueType.INT);

    BINDING_PARAMETERS = createMessageDef("BINDING_PARAMETERS", Level.L4, HasTimestamp.FALSE,
        ValueType.STRING);

    // The timestamp messages carry no value (VOID); only their timestamp matters.
    EXECUTION_START_TIMESTAMP = createMessageDef("EXECUTION_START_TIMESTAMP", Level.L4,
        HasTimestamp.TRUE, ValueType.VOID);

    FIRST_BUFFER_REQUEST_TIMESTAMP = createMessageDef("FIRST_BUFFER_REQUEST_TIMESTAMP", Level.L4,
        HasTimestamp.TRUE, ValueType.VOID);

    // Unlike the other timestamp entries, this one carries an INT value as well as a timestamp.
    MAX_BUFFER_ACQUIRED = createMessageDef("MAX_BUFFER_ACQUIRED", Level.L4, HasTimestamp.TRUE,
        ValueType.INT);

    FIRST_ROW_TIMESTAMP = createMessageDef("FIRST_ROW_TIMESTAMP", Level.L4, HasTimestamp.TRUE,
        ValueType.VOID);

    BUFFER_REQUEST_FAILURE_TIMESTAMP = createMessageDef("BUFFER_REQUEST_FAILURE_TIMESTAMP",
        Level.L4, HasTimestamp.TRUE, ValueType.VOID);

    BUFFER_RELEASE_TIMESTAMP = createMessageDef("BUFFER_RELEASE_TIMESTAMP", Level.L4,
        HasTimestamp.TRUE, ValueType.VOID);

    EXECUTION_END_TIMESTAMP = createMessageDef("EXECUTION_END_TIMESTAMP", Level.L4,
        HasTimestamp.TRUE, ValueType.VOID);
    // Multi-valued inputs are stored as STRING values.
    INPUT_CARDINALITIES = createMessageDef("INPUT_CARDINALITIES", Level.L4, HasTimestamp.FALSE,
        ValueType.STRING);

    OUTPUT_CARDINALITY = createMessageDef("OUTPUT_CARDINALITY", Level.L4, HasTimestamp.FALSE,
        ValueType.LONG);

    INPUT_ROW_SIZES = createMessageDef("INPUT_ROW_SIZES", Level.L4, HasTimestamp.FALSE,
        ValueType.STRING);

    TOTAL_INPUT_DATA_SIZE = createMessageDef("TOTAL_INPUT_DATA_SIZE", Level.L4,
        HasTimestamp.FALSE, ValueType.LONG);

    IO_NUMBER = createMessageDef("IO_NUMBER", Level.L4, HasTimestamp.FALSE, ValueType.LONG);
  }

  @Override
  public int getIdLength() {
    // This value must match the three id elements CategoryFactory fills for this category.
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
