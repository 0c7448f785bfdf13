package com.torvevia.datafederator.server.core.metadatamanager;

import com.torvevia.datafederator.common.AbstractQuery;
import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.common.Util;
import com.torvevia.datafederator.common.api.LSDatabaseMetaData;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.legacycore.QSVersion;
import com.torvevia.datafederator.server.util.jdbc.AbstractDatabaseMetaData;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Implementation of the DatabaseMetaData API for an LSConnection.
 */
public class LSDatabaseMetaDataImpl extends AbstractDatabaseMetaData
  implements LSDatabaseMetaData {

  /**
   * The connection this metadata is retrieved from.
   */
  private LSConnection connection;

  /**
   * Constructor.
   */
  public LSDatabaseMetaDataImpl(final LSConnection connection) {
    this.connection = connection;
  }

  /*
   * Methods redefined from lib_jdbc AbstractDatabaseMetaData
   * The methods are done in the 2 names pattern getXxx and lsGetXxx to conform with
   * usual jdbc driver architecture.
   */

  /**
   * Method retrieving metadata related to all catalogs in the database.
   *
   * @return the metadata related to all catalogs in the database.
   *
   * @throws LSDriverException Thrown if somethig goes wrong.
   */
  public LSResultSet lsGetCatalogs()
    throws LSDriverException {
    // The catalogs query has no placeholders, so format gets no arguments.
    final String query = AbstractQuery.format( LSDriverQuery.GETCATALOGS);
    return executeQuery( query);
  }

  public ResultSet getCatalogs()
    throws LSDriverException {
    return lsGetCatalogs();
  }

  /**
   * Method retrieving metadata related to table columns that match
   * a given pattern.
   * @param catalog
   *          the catalog from which to retrieve metadata
   * @param schemaPattern
   *          the pattern of schemas from which to retrieve metadata
   * @param tableNamePattern
   *          the pattern of table names from which to retrieve metadata
   * @param columnNamePattern
   *          the pattern of column names to retrieve metadata for
   * @return the table metadata for all tables that match given parameters
   *
   * @throws LSDriverException Thrown if somethig goes wrong.
   */
  public LSResultSet lsGetColumns(String catalog,
                                  String schemaPattern,
                                  String tableNamePattern,
                                  String columnNamePattern)
    throws LSDriverException {
    // A null catalog means the connection's current catalog rather than all catalogs.
    if ( catalog == null) {
      catalog = connection.getCatalog();
    }

    final String query = 
    	AbstractQuery.format( 
    			LSDriverQuery.GET_COLUMNS,
    			buildArg( catalog), buildArg( schemaPattern),
    			buildArg( tableNamePattern),
    			buildArg( columnNamePattern));
    return executeQuery( query);
  }

  public ResultSet getColumns(String catalog,
                              String schemaPattern,
                              String tableNamePattern,
                              String columnNamePattern)
    throws LSDriverException {
    return lsGetColumns( catalog, schemaPattern, tableNamePattern,
                         columnNamePattern);
  }

  public String getDatabaseProductVersion()
    throws LSDriverException {
    return QSVersion.getInstance().getFullComponentName( true);
  }

  public int getDriverMajorVersion() {
    return QSVersion.getInstance().getDatabaseMajorVersion();
  }

  public int getDriverMinorVersion() {
    return QSVersion.getInstance().getDatabaseMinorVersion();
  }

  public String getDriverName()
    throws LSDriverException {
    return QSVersion.getAsDriverName( false);
  }

  public String getDriverVersion()
    throws LSDriverException {
    return QSVersion.getInstance().getProductVersionNumber();
  }

  /**
   * Method retrieving metadata related to primary keys.
   * @param catalog
   *          the catalog from which to retrieve metadata
   * @param schema
   *          the schema from which to retrieve metadata
   * @param table
   *          the table from which to retrieve metadata
   * @return the primary key information for a given table
   *
   * @throws LSDriverException Thrown if somethig goes wrong.
   */
  public LSResultSet lsGetPrimaryKeys( String catalog,
                                       String schema, String table)
    throws LSDriverException {
    if ( catalog == null) {
      catalog = connection.getCatalog();
    }
    // Each argument goes through buildArg so that null becomes a typed SQL null and text becomes a
    // quoted literal.
    final String query = AbstractQuery.format( LSDriverQuery.GET_PRIMARY_KEYS,
                                               buildArg( catalog),
                                               buildArg( schema),
                                               buildArg( table));
    return executeQuery( query);
  }

  public ResultSet getPrimaryKeys( String catalog,
                                   String schema, String table)
    throws LSDriverException {
    return lsGetPrimaryKeys( catalog, schema, table);
  }

  /**
   * Declared with JdbcException while the ls variant throws LSDriverException, so callers of this
   * one see the wider type.
   */
  public ResultSet getExportedKeys( String catalog, String schema,
                                    String table) throws JdbcException {
    return lsGetExportedKeys( catalog, schema, table);
  }

  public LSResultSet lsGetExportedKeys( String catalog,
                                        String schema,
                                        String table)
    throws LSDriverException {
    if ( catalog == null) {
      catalog = connection.getCatalog();
    }

    final String query = 
    	AbstractQuery.format( 
    			LSDriverQuery.GET_EXPORTED_KEYS,
    			buildArg( catalog), buildArg( schema),
    			buildArg( table));
    return executeQuery( query);
  }

  public ResultSet getImportedKeys( String catalog,
                                    String schema, String table)
    throws JdbcException {
    return lsGetImportedKeys( catalog, schema, table);
  }

  public LSResultSet lsGetImportedKeys( String catalog,
                                        String schema,
                                        String table)
    throws LSDriverException {
    if ( catalog == null) {
      catalog = connection.getCatalog();
    }

    final String query = 
    	AbstractQuery.format( 
    			LSDriverQuery.GET_IMPORTED_KEYS,
    			buildArg( catalog),
    			buildArg( schema), buildArg( table));
    return executeQuery( query);
  }

  public LSResultSet lsGetSchemas()
    throws LSDriverException {
    if ( TraceLog.S.wouldTrace()) {
      TraceLog.S( "Getting schemas");
    }

    final String query = AbstractQuery.format( LSDriverQuery.GETSCHEMAS);
    return executeQuery( query);
  }
  public ResultSet getSchemas()
    throws LSDriverException {
      return lsGetSchemas();
  }
  /**
   * Method retrieving metadata related to tables that match
   * given catalog, schema, table and type.
   * @param catalog
   *          the catalog from which to retrieve metadata
   * @param schemaPattern
   *          the pattern of schemas from which to retrieve metadata
   * @param tableNamePattern
   *          the pattern of table names from which to retrieve metadata
   * @param tableTypes
   *          the types of objects from which to retrieve metadata
   * @return the table metadata for all tables that match given parameters
   *
   * @throws LSDriverException Thrown if somethig goes wrong.
   */
  public LSResultSet lsGetTables( String catalog,
                                  String schemaPattern,
                                  String tableNamePattern,
                                  String[] tableTypes) 
    throws LSDriverException
  {
    String cat = catalog;
    if ( cat == null) {
      cat = connection.getCatalog();
    }

    String types = null;
    // Types are joined with semicolons, for example {"TABLE","VIEW"} gives "TABLE;VIEW"; a null
    // array stays null and becomes a SQL null argument.
    if ( tableTypes != null) {
      StringBuffer sbTypes = new StringBuffer();
      for ( int index=0; index < tableTypes.length; index++) {
        if ( index > 0) {
          sbTypes.append( ";");
        }
        sbTypes.append( tableTypes[ index]);
      }
      types = sbTypes.toString();
    }

    final String query = 
    	AbstractQuery.format( LSDriverQuery.GETTABLES,
    			buildArg( cat),
    			buildArg( schemaPattern),
    			buildArg( tableNamePattern),
    			buildArg( types));
    // Every metadata call runs as a CALL query on a new statement of this connection.
    return executeQuery( query);
  }

  public ResultSet getTables( String catalog,
                              String schemaPattern,
                              String tableNamePattern,
                              String[] tableTypes)
    throws LSDriverException {
    return lsGetTables( catalog, schemaPattern, tableNamePattern, tableTypes);
  }

  public String getURL()
    throws LSDriverException {
    return connection.getURL();
  }

  public String getUserName()
    throws LSDriverException {
    return connection.getUserName();
  }

  public Connection getConnection()
    throws LSDriverException {
    return lsGetConnection();
  }

  public LSConnection lsGetConnection()
    throws LSDriverException {
    return connection;
  }

  /**
   * {@inheritDoc}
   * @see com.torvevia.datafederator.common.api.LSDatabaseMetaData#getDatabaseMajorVersion()
   */
  public int getDatabaseMajorVersion()
    throws LSDriverException {
    return QSVersion.getInstance().getDatabaseMajorVersion();
  }

  /**
   * {@inheritDoc}
   * @see com.torvevia.datafederator.common.api.LSDatabaseMetaData#getDatabaseMinorVersion()
   */
  public int getDatabaseMinorVersion()
    throws LSDriverException {
    return QSVersion.getInstance().getDatabaseMinorVersion();
  }

  /*
   * Specific to LeSelect
   */

  private String buildArg( String argument) {
    // Embedded quotes are escaped before wrapping in single quotes so a value like O'Brien stays a
    // single literal.
    if ( argument != null) {
    	return "'" + Util.doEscapeSimpleQuoted(argument) + "'";
    }

    // A typed null rather than a bare NULL, so the called procedure receives a VARCHAR argument.
    return "CAST(null as VARCHAR)";
  }

  /*
   * /Specific to LeSelect
   */

  /**
   * Technical method for executing a query inside an internal statement.
   *
   * @param sql
   *          the query to be executed
   * @return the query result
   *
   * @throws LSDriverException Thrown if somethig goes wrong.
   */
  private LSResultSet executeQuery( final String sql)
    throws LSDriverException {

    // A new statement is created on every call, and the result set is handed to the caller.
    return lsGetConnection().lsCreateStatement().lsExecuteQuery( sql);
  }
  
  /**
   * {@inheritDoc}
   * @see com.torvevia.datafederator.server.util.jdbc.AbstractDatabaseMetaData#getClientInfoProperties()
   */
  public ResultSet getClientInfoProperties()
		throws SQLException {
	// Optional JDBC metadata features below are unsupported and always throw.
	throw new JdbcNotImplementedException( ExceptionHelper.getMethodName());
  }

  /**
   * {@inheritDoc}
   * @see com.torvevia.datafederator.server.util.jdbc.AbstractDatabaseMetaData#getFunctionColumns(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public ResultSet getFunctionColumns(String catalog, String schemaPattern,
			String functionNamePattern, String columnNamePattern)
			throws SQLException {
	throw new JdbcNotImplementedException( ExceptionHelper.getMethodName());
  }

  /**
   * {@inheritDoc}
   * @see com.torvevia.datafederator.server.util.jdbc.AbstractDatabaseMetaData#getFunctions(java.lang.String, java.lang.String, java.lang.String)
   */
  public ResultSet getFunctions(String catalog, String schemaPattern,
			String functionNamePattern) throws SQLException {
	throw new JdbcNotImplementedException( ExceptionHelper.getMethodName());
  }

  /**
   * {@inheritDoc}
   * @see com.torvevia.datafederator.server.util.jdbc.AbstractDatabaseMetaData#getRowIdLifetime()
   */
  public RowIdLifetime getRowIdLifetime() throws SQLException {
	throw new JdbcNotImplementedException( ExceptionHelper.getMethodName());
  }

  /**
   * {@inheritDoc}
   * @see com.torvevia.datafederator.server.util.jdbc.AbstractDatabaseMetaData#getSchemas(java.lang.String, java.lang.String)
   */
  public ResultSet getSchemas(String catalog, String schemaPattern)
			throws SQLException {
	throw new JdbcNotImplementedException( ExceptionHelper.getMethodName());
  }

  /**
   * {@inheritDoc}
   * @see com.torvevia.datafederator.server.util.jdbc.AbstractDatabaseMetaData#autoCommitFailureClosesAllResultSets()
   */
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
	throw new JdbcNotImplementedException( ExceptionHelper.getMethodName());
  }

  /**
   * {@inheritDoc}
   * @see com.torvevia.datafederator.server.util.jdbc.AbstractDatabaseMetaData#supportsStoredFunctionsUsingCallSyntax()
   */
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
	throw new JdbcNotImplementedException( ExceptionHelper.getMethodName());
  }

  /**
   * {@inheritDoc}
   * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw new JdbcNotImplementedException( ExceptionHelper.getMethodName());
  }

  /**
   * {@inheritDoc}
   * @see java.sql.Wrapper#unwrap(java.lang.Class)
   */
  public <T>T unwrap(Class<T> iface) throws SQLException {
    throw new JdbcNotImplementedException( ExceptionHelper.getMethodName());
  }

}
