package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.AbstractQuery;

/**
 * List of system queries that can be run in LeSelect.
 */
public class SystemQuery extends AbstractQuery {

  /**
   * The queries are MessageFormat-style patterns: a doubled quote gives a literal quote and {n} is
   * an argument. For example, ''{0}'' with "a.b" gives 'a.b'. An argument that holds a quote is
   * not escaped.
   */
  public static final SystemQuery VIEW_DEFINITION = new SystemQuery(
    "SELECT VIEW_NAME, VIEW_DESCRIPTION, " +
    "DEFINITION, CATALOG, SCHEMA, " +
    "IS_PARAMETERIZED FROM /leselect/system/views " +
    "WHERE PATTERN = ''{0}'' ");

  /**
   * The three arguments fill positions 0, 1 and 2 in call order.
   */
  public static final SystemQuery VIEW_PARAMETERS =
    new SystemQuery("CALL getViewParameters ''{0}'', ''{1}'', ''{2}''");

  public static final SystemQuery VIEW_BINDING_FUNCTIONS =
    new SystemQuery("CALL getViewBindingFunctions ''{0}'', ''{1}'', ''{2}''");
 
  /**
   * Launch the query asking the refresh of the cardinality of a table
   */
  public static final SystemQuery TRIGGER_ESTIMATED_ROW_COUNT =
    new SystemQuery("CALL refreshTableCardinality ''{0}'', ''{1}'', ''{2}''");
  
  /**
   * Access the estimated row count (a dynamic property).
   */
  public static final SystemQuery ESTIMATED_ROW_COUNT = new SystemQuery(
    " SELECT ESTIMATED_ROW_COUNT FROM /leselect/system/tables " +
    "WHERE PATTERN = ''{0}''");
  
  /**
   * Access the estimated distinct values of a column (a dynamic property).
   */
  public static final SystemQuery ESTIMATED_DISTINCT_VALUES = new SystemQuery(
    " SELECT ESTIMATED_DISTINCT_VALUES FROM /leselect/system/columns " +
    "WHERE PATTERN = ''{0}'' AND COLUMN_NAME = ''{1}''");

  /**
   * Access the list of access patterns (static property).
   */
  public static final SystemQuery ACCESS_PATTERNS = new SystemQuery(
    " SELECT ACCESS_PATTERNS FROM /leselect/system/tables " +
    "WHERE PATTERN = ''{0}''");

  /**
   * Return the list of the columns for the specified pattern(s).
   */
  public static final SystemQuery COLUMNS = new SystemQuery(
    " SELECT     TABLE_NAME, COLUMN_NAME, COLUMN_SIZE,           " +
    "DECIMAL_DIGITS, ORDINAL_POSITION,           " +
    "DATA_TYPE, IS_NULLABLE " +
    " FROM /leselect/system/columns WHERE PATTERN = ''{0}''");

  /**
   * Return the type of a table or view (see SystemTableExpression.TABLE and
   * SystemTableExpression.VIEW).
   */
  public static final SystemQuery OBJECT_TYPE = new SystemQuery(
    " SELECT OBJECT_TYPE FROM /leselect/system/objects " +
    "WHERE PATTERN =''{0}'' " );

  /**
   * Return the LeSelect catalogs corresponding to a data source identified by an URL (same URL
   * may have different catalogs if mapped with a different user).
   */
  public static final SystemQuery CATALOGS = new SystemQuery(
    " SELECT CATALOG FROM /leselect/system/catalogs " +
    "WHERE URL =''{0}'' " );

  /**
   * Query using native syntax and going to a particular catalog.
   */
  public final static SystemQuery NATIVE_UPDATE_OPTREE_QUERY = 
    new SystemQuery("optree(submit_update(\"{0}\", nativeUpdateQuery(\"{1}\")))");
    
  /**
   * {0} is put inside double quotes as a quoted identifier.
   */
  public final static SystemQuery DEFAULT_TABLE_CARDINALITY_QUERY = 
      new SystemQuery("SELECT COUNT(*) FROM \"{0}\"");
  
  /**
   * {1} is put in without quotes, so the caller gives the full select expression.
   */
  public final static SystemQuery DEFAULT_COLUMN_CARDINALITY_QUERY = 
      new SystemQuery("SELECT {1} FROM \"{0}\"");
  
  /**
   * Create a system query with the given query string.
   * @param queryString the query string
   */
  private SystemQuery(String queryString) {
    super(queryString);
  }
}
