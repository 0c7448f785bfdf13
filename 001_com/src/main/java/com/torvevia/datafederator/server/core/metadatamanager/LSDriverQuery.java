package com.torvevia.datafederator.server.core.metadatamanager;

import com.torvevia.datafederator.common.AbstractQuery;

/**
 * Fixed CALL templates; {n} placeholders are filled in order by AbstractQuery.format with
 * already-quoted arguments.
 */
public class LSDriverQuery extends AbstractQuery {

  private LSDriverQuery( final String aQuery) {
    super( aQuery);
  }

  /**
   * Query used to retreive all catalogs in the database.
   */
  public static final LSDriverQuery GETCATALOGS =
    new LSDriverQuery( "CALL getCatalogs()");

  /**
   * Query used to retreive schemas.
   */
  public static final LSDriverQuery GETSCHEMAS =
    new LSDriverQuery( "CALL getSchemas()");

  /**
   * Query used to retreive tables in the database.
   */
  public static final LSDriverQuery GETTABLES = 
	  new LSDriverQuery( "CALL getTables({0}, {1}, {2}, {3})");

  /**
   * Query used to retreive columns in the database.
   */
  public static final LSDriverQuery GET_COLUMNS = 
	  new LSDriverQuery( "CALL getColumns({0}, {1}, {2}, {3})");

  /**
   * Arguments are catalog, schema and table, in that order.
   */
  public static final LSDriverQuery GET_EXPORTED_KEYS = 
	  new LSDriverQuery( "CALL getExportedKeys({0}, {1}, {2})");

  public static final LSDriverQuery GET_IMPORTED_KEYS = 
	  new LSDriverQuery( "CALL getImportedKeys({0}, {1}, {2})");

  /**
   * Query used to retreive primary keys in the database.
   */
  public static final LSDriverQuery GET_PRIMARY_KEYS = 
	  new LSDriverQuery( "CALL getPrimaryKeys({0}, {1}, {2})");
}
