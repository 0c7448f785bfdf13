package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.tracelog.TraceLog;

/**
 * exception constructors (with predefined LeSelect messages).
 * 
 */
public class LeSelectExceptionHelper {

  /** The name of the atom owner for LeSelect messages. */
  protected final static Component COMPONENT = new Component(LeSelectExceptionHelper.class.getPackage(), "core");

  /** Message key of the exception returned by a wrapper. */
  private static final String REPORTED_WRAPPER_EXCEPTION = "REPORTED_WRAPPER_EXCEPTION";

  /** Message key of the exception returned by the LSDriver. */
  private static final String REPORTED_LSDRIVER_EXCEPTION = "REPORTED_LSDRIVER_EXCEPTION";

  /** Message key of the exception returned for a bad wrapper exceptions. */
  private static final String BAD_WRAPPER_EXCEPTION = "BAD_WRAPPER_EXCEPTION";

  /** Message key of the exception for invalid grouping sizes. */
  private static final String INVALID_GROUPING_SIZE = "INVALID_GROUPING_SIZE";

  /** Message key for errors when reading a configuration file. */
  private static final String ERROR_READING_CONFIG_FILE = "ERROR_READING_CONFIG_FILE";

  /** Message key for "file not existing error". */
  private static final String CONFIG_FILE_NOT_EXISTING = "CONFIG_FILE_NOT_EXISTING";

  /** Message key for "invalid configuration attribute". */
  private static final String INVALID_CONFIG_ATTR = "INVALID_CONFIG_ATTR";

  /** Message key for "configuration attribute not found". */
  private static final String CONFIG_ATTR_NOT_FOUND = "CONFIG_ATTR_NOT_FOUND";

  /** Message key for errors when connecting. */
  private static final String HOST_NOT_FOUND = "HOST_NOT_FOUND";
  /**
   * Keys without javadoc follow the same rule: each must exist in the "core" component's message
   * catalogue, because formatting, vendor code and SQLSTATE are looked up by key.
   */
  private static final String INVALID_URL = "INVALID_URL";
  private static final String INVALID_PORT = "INVALID_PORT";
  private static final String INVALID_PROTOCOL = "INVALID_PROTOCOL";
  private static final String INVALID_PATTERN = "INVALID_PATTERN";

  private static final String INVALID_OBJECT_NAME         = "INVALID_OBJECT_NAME";
  private static final String INVALID_COLUMN_NAME         = "INVALID_COLUMN_NAME";
  private static final String INVALID_SCHEMA_NAME         = "INVALID_SCHEMA_NAME";
  private static final String INVALID_TABLE_VIEW_NAME     = "INVALID_TABLE_VIEW_NAME";
  private static final String INVALID_VIEW_NAME           = "INVALID_VIEW_NAME";
  private static final String INVALID_CATALOG_NAME        = "INVALID_CATALOG_NAME";
  private static final String INVALID_PROCEDURE_NAME      = "INVALID_PROCEDURE_NAME";
  private static final String INVALID_TABLE_NAME          = "INVALID_TABLE_NAME";

  /**
   * These keys take the wrapper name and the qualified table name; the column key also takes the
   * column name, in that order.
   */
  private static final String TABLE_NOT_FOUND_IN_WRAPPER  = "TABLE_NOT_FOUND_IN_WRAPPER";
  private static final String COLUMN_NOT_FOUND_IN_WRAPPER = "COLUMN_NOT_FOUND_IN_WRAPPER";
  private static final String UNSUPPORTED_REMOTE_PATTERN  = "UNSUPPORTED_REMOTE_PATTERN";

  /** Message key for the connection limitation. */
  private static final String TOO_MANY_CONNECTIONS = "TOO_MANY_CONNECTIONS";

  /** Message key for not implemented operations. */
  private static final String UNSUPPORTED_OPERATION = "UNSUPPORTED_OPERATION";

  /**
   * ACTION_DENIED takes (action, object); GENERIC_ACTION_DENIED takes no arguments.
   */
  private static final String ACTION_DENIED = "ACTION_DENIED";
  private static final String GENERIC_ACTION_DENIED = "GENERIC_ACTION_DENIED";
  /*
   * Factory methods
   */

  /**
   * Creates a <code>LeSelectException</code> based on a remote
   * wrapper exception.
   * 
   * @param wr
   *          the wrapper
   * @param we
   *          the catched wrapper's exception
   */
  public static LeSelectException createFromWrapper(final WrapperReference wr, final WrapperException we) {
    // Logged here at error level, because the localizable exception built below does no tracing of
    // its own.
    TraceLog.Error(we, "Wrapper Error:");
    // Arguments are (wrapper, exception); the message pattern refers to them by these positions.
    LeSelectException exception = new LeSelectException(COMPONENT,
                                                        REPORTED_WRAPPER_EXCEPTION,
                                                        new Object[] {
                                                            wr, we});
    // The three-argument constructor sets no cause, so calling initCause once here is legal.
    exception.initCause(we);
    return exception;
  }

  /**
   * Creates a <code>LeSelectException</code> based on a catched LSDriver
   * exception.
   * 
   * @param lsde
   *          the catched exception
   */
  public static LeSelectException createFromLSDriverException(final LSDriverException lsde) {
    TraceLog.Error(lsde, "LSDriver Error:");
    // The only message argument is the driver exception itself.
    LeSelectException exception = new LeSelectException(COMPONENT, REPORTED_LSDRIVER_EXCEPTION, new Object[] {
      lsde
    });
    exception.initCause(lsde);
    return exception;
  }

  /**
   * Creates a <code>LeSelectException</code> based on a wrapper's exception
   * which is not a <code>WrapperException</code>.
   * 
   * @param wr
   *          the wrapper
   * @param e
   *          the catched wrapper's exception
   */
  public static LeSelectException createFromBadWrapper(final WrapperReference wr, final Exception e) {
    // Passes the class name and message separately because the cause is not a WrapperException and
    // may carry little text. e must be non-null.
    LeSelectException exception = new LeSelectException(COMPONENT,
                                                        BAD_WRAPPER_EXCEPTION,
                                                        new Object[] {
                                                            wr,
                                                            e.getClass().getName(),
                                                            e.getMessage()});
    exception.initCause(e);
    return exception;
  }

  /**
   * Creates a <code>LeSelectException</code> ("denied action").
   * 
   * @param action the denied action
   * @param object the object the action was denied on
   */
  public static LeSelectException actionDenied(String action, String object) {
    // A String[] is accepted where Object[] is expected, which picks the array overload rather
    // than the single-argument one.
    return new LeSelectException(COMPONENT, ACTION_DENIED, new String[]{action, object});
  }

  public static LeSelectException actionDenied() {
    // The message takes no arguments; the catalogue entry must need none.
    return new LeSelectException(COMPONENT, GENERIC_ACTION_DENIED);
  }

  /**
   * Creates a <code>LeSelectException</code> ("invalid grouping size").
   * 
   * @param groupingSize
   *          the invalid grouping size.
   */
  public static LeSelectException invalidGroupingSize(final String groupingSize) {
    return new LeSelectException(COMPONENT, INVALID_GROUPING_SIZE, groupingSize);
  }

  /**
   * Creates a <code>LeSelectException</code> ("error reading a configuration
   * file").
   * 
   * @param fileName
   *          the name of the configuration file.
   * @param reason
   *          the precise error within the file.
   */
  public static LeSelectException errorReadingConfigFile(final String fileName, final Exception reason) {
    // reason is both a message argument and the cause, so its text shows in the message and its
    // trace stays chained.
    return new LeSelectException(COMPONENT, ERROR_READING_CONFIG_FILE, new Object[] {
        fileName,
        reason}, reason);
  }

  /**
   * Creates a <code>LeSelectException</code> ("configuration file not
   * existing").
   * 
   * @param fileName
   *          the name of the configuration file.
   * @param reason
   *          the precise error.
   */
  public static LeSelectException configFileNotExisting(final String fileName, final Exception reason) {
    return new LeSelectException(COMPONENT, CONFIG_FILE_NOT_EXISTING, new Object[] {
        fileName,
        reason}, reason);
  }

  /**
   * Creates a <code>LeSelectException</code> ("invalid configuration
   * attribute").
   * 
   * @param attrName
   *          the name of the invalid attribute.
   * @param expectedType
   *          its expected type.
   * @param cause
   *          the cause of the error.
   */
  public static LeSelectException invalidConfigAttribute(final String attrName,
                                                         final String expectedType,
                                                         final Exception cause) {
    // cause is chained but not formatted; the message shows only the attribute name and expected
    // type.
    return new LeSelectException(COMPONENT, INVALID_CONFIG_ATTR, new Object[] {
        attrName,
        expectedType}, cause);
  }

  /**
   * Creates a <code>LeSelectException</code> ("configuration attribute not
   * found").
   * 
   * @param attrName
   *          the name of the not found attribute.
   */
  public static LeSelectException configAttrNotFound(final String attrName) {
    return new LeSelectException(COMPONENT, CONFIG_ATTR_NOT_FOUND, attrName);
  }

  /**
   * Creates a <code>LeSelectBadURLException</code> ("host not found").
   * 
   * @param host
   *          the host.
   * @param cause
   *          the cause exception.
   */
  public static LeSelectBadURLException hostNotFound(final String host, final Exception cause) {
    // The URL-related factories return the LeSelectBadURLException subtype so callers can catch
    // bad-URL cases on their own.
    return new LeSelectBadURLException(COMPONENT, HOST_NOT_FOUND, host, cause);
  }

  /**
   * Creates a <code>LeSelectBadURLException</code> ("invalid URL").
   * 
   * @param url
   *          the invalid URL.
   * @param cause
   *          the cause exeception.
   */
  public static LeSelectBadURLException invalidUrl(final String url, final Exception cause) {
    return new LeSelectBadURLException(COMPONENT, INVALID_URL, url, cause);
  }

  /**
   * Creates a <code>LeSelectBadURLException</code> ("invalid protocol").
   * 
   * @param protocol
   *          the invalid protocol
   * @param cause
   *          the cause exception.
   */
  public static LeSelectBadURLException invalidProtocol(final String protocol, final Exception cause) {
    return new LeSelectBadURLException(COMPONENT, INVALID_PROTOCOL, protocol, cause);
  }

  /**
   * Creates a <code>LeSelectBadURLException</code> ("invalid port").
   * 
   * @param port
   *          the invalid port
   * @param cause
   *          the cause exception.
   */
  public static LeSelectBadURLException invalidPort(final String port, final Exception cause) {
    return new LeSelectBadURLException(COMPONENT, INVALID_PORT, port, cause);
  }

  /**
   * Creates a <code>LeSelectBadURLException</code> ("invalid pattern").
   * 
   * @param pattern
   *          the invalid pattern
   * @param cause
   *          the cause exception.
   */
  public static LeSelectBadURLException invalidPattern(final String pattern, final Exception cause) {
    return new LeSelectBadURLException(COMPONENT, INVALID_PATTERN, pattern, cause);
  }

  /**
   * Creates a <code>LeSelectException</code> ("unsupported remote pattern").
   */
  public static LeSelectException unsupportedRemotePattern() {
    return new LeSelectException(COMPONENT, UNSUPPORTED_REMOTE_PATTERN);
  }

  /**
   * Name validation failures use InvalidDBObjectException with the offending name as the single
   * argument.
   */
  public static InvalidDBObjectException invalidTableName(final String tableName) {
    return new InvalidDBObjectException(COMPONENT, INVALID_TABLE_NAME, tableName);
  }
  
  public static InvalidDBObjectException invalidCatalogName(final String catalogName) {
    return new InvalidDBObjectException(COMPONENT, INVALID_CATALOG_NAME, catalogName);
  }

  public static InvalidDBObjectException invalidViewName(final String viewName) {
    return new InvalidDBObjectException(COMPONENT, INVALID_VIEW_NAME, viewName);
  }
  
  public static InvalidDBObjectException invalidTableViewName(final String name) {
    return new InvalidDBObjectException(COMPONENT, INVALID_TABLE_VIEW_NAME, name);
  }

  public static InvalidDBObjectException invalidSchemaName(final String schemaName) {
    return new InvalidDBObjectException(COMPONENT, INVALID_SCHEMA_NAME, schemaName);
  }

  public static InvalidDBObjectException invalidColumnName(final String columnName) {
    return new InvalidDBObjectException(COMPONENT, INVALID_COLUMN_NAME, columnName);
  }
  
  public static InvalidDBObjectException invalidProcedureName(final String procedureName) {
    return new InvalidDBObjectException(COMPONENT, INVALID_PROCEDURE_NAME, procedureName);
  }
  
  public static InvalidDBObjectException invalidObjectName(final String objectName) {
    return new InvalidDBObjectException(COMPONENT, INVALID_OBJECT_NAME, objectName);
  }

  /**
   * Creates an {@link InvalidDBObjectException} ("table not found in wrapper").
   * @param wa the wrapper to search
   * @param tableName the qualified name of the table ('x.y.z')
   * @return an {@link InvalidDBObjectException}
   */
  public static InvalidDBObjectException tableNotFound(String wa, String tableName) {
    return new InvalidDBObjectException(COMPONENT, TABLE_NOT_FOUND_IN_WRAPPER, new Object[]{wa, tableName});
  }

  /**
   * Creates an {@link InvalidDBObjectException} ("column not found in wrapper").
   * @param wa the wrapper to search
   * @param tableName the qualified name of the table ('x.y.z')
   * @param columnName the name of the wanted column
   * @return an {@link InvalidDBObjectException}
   */
  public static InvalidDBObjectException columnNotFound(String wa, String tableName, String columnName) {
    return new InvalidDBObjectException(COMPONENT, COLUMN_NOT_FOUND_IN_WRAPPER, new Object[] {wa, tableName, columnName});
  }

  /**
   * Creates a <code>LeSelectException</code> ("too many connections").
   * 
   * @param maxConnections
   *          the limitation
   */
  public static LeSelectException tooManyConnections(final int maxConnections) {
    // The int is boxed because message arguments are objects.
    return new LeSelectException(COMPONENT, TOO_MANY_CONNECTIONS, new Object[] {
      new Integer(maxConnections)});
  }

  /**
   * Creates a <code>LeSelectException</code> ("not implemented operations").
   * 
   * @param operationName
   *          name of the operation that is not implemented
   */
  public static LeSelectException unsupportedOperation(final String operationName) {
    return new LeSelectException(COMPONENT, UNSUPPORTED_OPERATION, new Object[] {
      operationName});
  }

}
