package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.api.LSDatabaseMetaData;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSPreparedStatement;
import com.torvevia.datafederator.common.api.LSStatement;
import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.server.core.SessionParameterName;
import com.torvevia.datafederator.server.core.connectionmanager.ConnectionManager;
import com.torvevia.datafederator.server.core.metadatamanager.LSDatabaseMetaDataImpl;
import com.torvevia.datafederator.server.engine.QueryEngine;
import com.torvevia.datafederator.server.engine.parsers.ddl.DDLQueryPkgExceptionHelper;
import com.torvevia.datafederator.server.legacycore.Features;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.legacycore.User;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.security.SecurityManager;
import com.torvevia.datafederator.server.util.collate.CollateExceptionHelper;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.CollationFactory;
import com.torvevia.datafederator.server.util.collate.LeSelectCollateException;
import com.torvevia.datafederator.server.util.jdbc.AbstractConnection;
import com.torvevia.datafederator.server.util.jdbc.JdbcNotImplementedException;
import com.sap.tracelog.TraceLog;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Implementation of a JDBC connection.
 */
public class LSConnection extends AbstractConnection {
  /**
   * Names of the system parameters and collation values used by connections
   */
  public static final String DEFAULT_LOCALE_PARAM = "DEFAULT_LOCALE";
  public static final String DEFAULT_SORT_PARAM = "DEFAULT_SORT";
  public static final String DEFAULT_COMP_PARAM = "DEFAULT_COMP";
  public static final String LINGUISTIC_COLLATION_PARAMETER = "LINGUISTIC";

  /**
   * QueryEngine querying the DDBB
   */
  private QueryEngine queryEngine;

  /**
   * Security manager used to determine permissions
   */
  private SecurityManager securityManager;

  /**
   * List of JDBC statements opened by this connection, for cleanup on close
   */
  private List statements;

  /**
   * State of this connection
   */
  private boolean isClosed = true;

  /**
   * True while we are in the process of closing the connection
   */
  private boolean closing;

  /**
   * User connected
   */
  private User user;

  //
  // connection level restriction applied to queries:
  //
  /**
   * Current Sort collation
   */
  private Collation sessionSortCollation;

  /**
   * Current Comp collation
   */
  private Collation sessionCompCollation;

  /**
   * Current locale
   */
  private Locale sessionLocale;

  /**
   * Current data locale
   */
  private Locale sessionDataLocale;

  /**
   * Url specified to create this connection
   */
  private String url;

  /**
   * Unique identifier of this connection
   */
  private String connectionID;

  /**
   * Internal identifier of the connection
   */
  private int internalID;

  /**
   * Time in which the connection was opened
   */
  private Timestamp loginTime;

  // Along a session, we manage a feature unlocking table.
  private Features features = new Features();

  /**
   * A class to manage the close of statements, to synchronize the connection
   * correctly
   */
  class StatementCloseNotifier implements LSStatementListener {
    /**
     * Connection at which we attach this listener
     */
    private LSConnection c;

    /**
     * Constructor
     * 
     * @param c
     *          Connection to which this listener is attached
     */
    public StatementCloseNotifier(LSConnection c) {
      this.c = c;
    }

    /**
     * Notifies connection about statement closing
     * 
     * @param s
     *          Statement that is closed
     */
    public void closed(final LSStatementImpl s) {
      c.statementClosed(s);
    }
  }

  /**
   * Notifier to use for statements
   */
  private StatementCloseNotifier statementCloseNotifier = new StatementCloseNotifier(
      this);

  /**
   * Mutable context of this connection
   */
  private ConnectionContext connectionContext = new LSConnectionContext(this);

  /**
   * Connection administrator flag
   */
  private boolean adminFlag;

  /**
   * Creates a new connection
   * 
   * @param url
   *          URL used to open the connections (= DriverManager.getConnection
   *          param)
   * @param connectionProps
   *          List of properties: username, password, locale, etc, in
   *          unspecified order
   * 
   * @throws LeSelectException
   *           if an error occurs while connection is opened
   */
  LSConnection(final String url, final Properties connectionProps,
      QueryEngine queryEngine) throws LeSelectException {
    try {

      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("New connection with url: " + url);
      }

      // Fetch back a populated system parameter object
      SystemParameters sysParams = SystemParameters.getInstance();

      this.queryEngine = queryEngine;

      this.securityManager = SecurityManager.getInstance();
      user = this.securityManager.getUser(connectionProps);
      this.adminFlag = this.securityManager.isAdmin(user);

      // Drops the leading "jdbc:" prefix and keeps the rest; a url shorter than five characters
      // makes substring throw, and that RuntimeException goes to the close() path below.
      this.url = url.substring("jdbc:".length());

      String catalog = connectionProps.getProperty(SessionParameterName.CATALOG
          .toString());
      // The catalog is set through the context so that it is checked against the metadata; an
      // unknown name throws and aborts the connection.
      if (catalog != null) {
        this.connectionContext.setCatalog(catalog);
      }

      // The schema is applied only after the catalog, because setSchema rejects a name while no
      // catalog is current.
      String schema = connectionProps.getProperty(SessionParameterName.SCHEMA
          .toString());
      if (schema != null) {
        this.connectionContext.setSchema(schema);
      }

      // Synchronized because statements register and unregister themselves through the close
      // notifier, possibly from other threads than the one closing the connection.
      statements = Collections.synchronizedList(new ArrayList());
      String sortParam, compParam, localeCode;

      // Get default parameters
      try {
        sortParam = sysParams.getString(LSConnection.DEFAULT_SORT_PARAM);
        compParam = sysParams.getString(LSConnection.DEFAULT_COMP_PARAM);
        localeCode = sysParams.getString(LSConnection.DEFAULT_LOCALE_PARAM);
      } catch (LeSelectException e) {
        // Missing defaults are treated as a server misconfiguration, not as a client error, so
        // they become a fatal error.
        throw new LeSelectFatalError(e);
      }

      // now update whith session parameters:
      sessionSortCollation = CollationFactory.getCollation(sortParam);
      // A SORT property from the client overrides the server default; without it the default
      // collation stays in force.
      String sortProp = connectionProps
          .getProperty(SessionParameterName.SORT + "");
      if (sortProp != null) {
        sessionSortCollation = CollationFactory.getCollation(sortProp);
      }

      // When the server default is LINGUISTIC, sessionCompCollation is left null; getCompCollation
      // then answers with the sort collation.
      if (!compParam.equalsIgnoreCase(LSConnection.LINGUISTIC_COLLATION_PARAMETER)) {
        sessionCompCollation = CollationFactory.getCollation(compParam);
      }
      // linguistic for session means no comp for session.
      // So sessionCompCollation remains null
      String compProp = connectionProps.getProperty(SessionParameterName.COMP
          + "");
      // A client COMP property overrides the default in both directions: LINGUISTIC clears any
      // default comparison collation, any other code replaces it.
      if (compProp != null) {
        if (compProp
            .equalsIgnoreCase(LSConnection.LINGUISTIC_COLLATION_PARAMETER)) {
          sessionCompCollation = null;
        } else {
          sessionCompCollation = CollationFactory.getCollation(compProp);
        }
      }

      // Now update the locale if it is specified
      String localeCValue;

      String localeProp = connectionProps.getProperty(SessionParameterName.LOCALE
              + "");
      if (localeProp != null) {
        // The client locale is normalised against the DEFAULT_LOCALE parameter's accepted values;
        // a null result means the value is not one of them and the connection is refused.
        localeCValue = sysParams.getCanonicalParameterValue(LSConnection.DEFAULT_LOCALE_PARAM, localeProp);
        if (localeCValue == null) {
          throw DDLQueryPkgExceptionHelper.invalidArgumentValue(
                  LSConnection.DEFAULT_LOCALE_PARAM, localeProp);
        }
        else {
          localeCode = localeCValue;
        }
      }

      // Get the locale according to locale code
      sessionLocale = LocaleHelper.getLocale(localeCode);

      // The connection gets its ID only after every parameter has been validated, so a failed
      // setup never holds a slot it has not been given.
      loginTime = new Timestamp(System.currentTimeMillis());
      internalID = ConnectionManager.getInstance().addConnection(this);
      connectionID = "#" + internalID;

      // Tell we can close
      isClosed = false;
      closing = false;
    }
    // In case of failure, this connection has to remove itself from
    // connection manager. So just close gracefully
    catch(LeSelectException e) {
      // close() is a no-op here because isClosed is still true, so the connection never reached
      // the manager; the original exception is rethrown unchanged.
      close();
      throw e;
    }
    catch (Error e) {
      close();
      throw e;
    }
    catch (RuntimeException e) {
      close();
      throw e;
    }
  }

  /**
   * Creates a new statement registered on this connection.
   * 
   * @return The associated LSStatement object.
   * 
   * @throws LSDriverException
   *           If the connection is closed.
   */
  public LSStatement lsCreateStatement() throws LSDriverException {
    if (isClosed) {
      throw new LSDriverException("Connection is closed");
    }
    // The statement receives the close notifier so that closing it later removes it from the
    // statements list.
    LSStatement s = new LSStatementImpl(queryEngine, statementCloseNotifier,
        this);
    TraceLog.S("Adding statement: " + s);
    // Registered so lsClose can close every statement still open on this connection.
    statements.add(s);
    TraceLog.S(statements.size() + " registered statements");
    return s;
  }

  // @see java.sql.Connection
  public Statement createStatement() throws LSDriverException {
    return lsCreateStatement();
  }

  // @see java.sql.Connection
  public LSPreparedStatement lsPrepareStatement(final String sql)
      throws LSDriverException {
    if (isClosed) {
      throw new LSDriverException("Connection is closed");
    }
    // Prepared statements are registered the same way as plain ones and are closed with the
    // connection.
    LSPreparedStatement s = new LSPreparedStatementImpl(queryEngine,
        statementCloseNotifier, sql, this);
    statements.add(s);
    return s;
  }

  // @see java.sql.Connection
  public PreparedStatement prepareStatement(final String sql)
      throws LSDriverException {
    return lsPrepareStatement(sql);
  }

  /**
   * Closes the connection. Also closes all existing statements associated to
   * this connection.
   */
  public void lsClose() {
    // Makes close idempotent; finalize may call this again after an explicit close.
    if (isClosed) {
      // already closed
      return;
    }

    // While closing is set, statementClosed ignores callbacks, so statements closing themselves
    // below do not remove entries from the list being iterated, which would break the iterator.
    closing = true;

    // Close registered statements
    TraceLog.S("Closing " + statements.size() + " registered statements");
    // Iterating a synchronized list is not itself atomic; a statement added by another thread
    // during this loop is not guarded against.
    for (Iterator it = statements.iterator(); it.hasNext();) {
      LSStatement s = (LSStatement) it.next();
      TraceLog.S("Closing statement: " + s);
      s.lsClose();
    }

    // Remove connection from connection manager
    try {
      // A failure to unregister is only logged so that the user and state are still cleaned up.
      ConnectionManager.getInstance().removeConnection(this);
    } catch (LeSelectException e) {
      TraceLog.Warning(
          e,
          "An error occurred while asking for connection removal from the connection manager: "
              + e.getMessage());
    }

    this.user.close();

    closing = false;
    isClosed = true;
    // Nulling the list also makes later statementClosed calls return early.
    this.statements = null; // Allow the GC to dispose of list elements (far
    // better than assigning them to null singly)
  }

  public void close() {
    lsClose();
  }

  /**
   * Safety net for connections never closed by the client; it runs lsClose, which does nothing if
   * the connection is already closed.
   */
  protected void finalize() throws Throwable {
    try {
      lsClose();
    } finally {
      super.finalize();
    }
  }

  // @See java.sql.Connection
  public boolean isClosed() {
    return isClosed;
  }

  /**
   * Returns the meta-data object to get access to catalogs, schemas and tables.
   * 
   * @return The database meta-data object.
   * 
   * @throws LSDriverException
   *           If the connection was already closed.
   */
  public LSDatabaseMetaData lsGetMetaData() throws LSDriverException {
    if (isClosed) {
      // The message says statement although it is the connection that is closed; callers matching
      // on the text see this wording.
      throw new LSDriverException("The statement is closed");
    }
    return new LSDatabaseMetaDataImpl(this);
  }

  // @see java.sql.Connection
  public DatabaseMetaData getMetaData() throws LSDriverException {
    return lsGetMetaData();
  }

  // @see java.sql.Connection
  public void setCatalog(final String catalog) throws LSDriverException {
    try {
      // An invalid catalog is only logged, so the JDBC caller gets no error and the previous
      // catalog stays current.
      connectionContext.setCatalog(catalog);
    } catch (LeSelectException e) {
      TraceLog.Warning(e, "An error occurred while asking for set catalog " + e.getMessage());
    }
  }

  /**
   * Modifies the session collation.
   * 
   * @param sortCollationCode
   *          The new collation.
   * @exception LeSelectCollateException
   *              Raised if sortCollationCode is not a valid sort collation
   *              code.
   */
  void setSortCollation(String sortCollationCode)
      throws LeSelectCollateException {
    // A null code is rejected explicitly, as is any code CollationFactory does not accept.
    if (sortCollationCode == null) {
      throw CollateExceptionHelper.invalidCollationParameter(sortCollationCode);
    }
    sessionSortCollation = CollationFactory.getCollation(sortCollationCode);
  }

  /**
   * Update the comparison collation
   * 
   * @param compCollationCode
   *          The new collation.
   * @exception LeSelectCollateException
   *              Raised if compCollationCode is not a valid comparison
   *              collation code.
   */
  void setCompCollation(String compCollationCode)
      throws LeSelectCollateException {
    if (compCollationCode == null) {
      throw CollateExceptionHelper.invalidCollationParameter(compCollationCode);
    }
    // LINGUISTIC is matched case-insensitively and stored as null, meaning the comparison
    // collation follows the sort collation.
    if (compCollationCode
        .equalsIgnoreCase(LSConnection.LINGUISTIC_COLLATION_PARAMETER)) {
      sessionCompCollation = null;
    } else {
      sessionCompCollation = CollationFactory.getCollation(compCollationCode);
    }
  }

  /**
   * Update the locale
   * 
   * @param localeCode
   *          The new locale.
   * @exception LeSelectException
   *              Raised if localeCode is not a valid locale identifier.
   */
  void setLocale(String localeCode) throws LeSelectException {
    // Any code LocaleHelper cannot map yields null and is reported as an invalid LOCALE argument.
    Locale locale = LocaleHelper.getLocale(localeCode);
    if (locale == null) {
      throw DDLQueryPkgExceptionHelper.invalidArgumentValue(
          SessionParameterName.LOCALE.toString(), localeCode);
    }
    sessionLocale = locale;
  }

  /**
   * Update the data locale
   * 
   * @param dataLocaleCode
   *          The new locale.
   * @exception LeSelectException
   *              Raised if dataLocaleCode is not a valid locale identifier.
   */
  void setDataLocale(String dataLocaleCode) throws LeSelectException {
    Locale dataLocale = LocaleHelper.getLocale(dataLocaleCode);
    if (dataLocale == null) {
      // The error names the LOCALE parameter even though this is the data locale.
      throw DDLQueryPkgExceptionHelper.invalidArgumentValue(
          SessionParameterName.LOCALE.toString(), dataLocaleCode);
    }
    sessionDataLocale = dataLocale;
  }

  /** Returns the URL of this connection */
  public String getURL() {
    return url;
  }

  /** Returns the username used to connect to the server */
  public String getUserName() {
    return user.getName();
  }

  /** Tell connection of the closing of a statement */
  public void statementClosed(final LSStatement s) {
    // Skips removal after close, where the list is null, and during close, while lsClose is
    // iterating the list.
    if ((statements == null) || closing) {
      return;
    }
    TraceLog.S("Removing closed statement: " + s);
    statements.remove(s);
  }

  /**
   * Public getters
   */

  /**
   * Current catalog
   */
  public String getCatalog() {
    return connectionContext.getCatalog();
  }

  /**
   * Current schema
   */
  public String getSchema() {
    return connectionContext.getSchema();
  }

  /**
   * Returns the current connection locale
   */
  public Locale getLocale() {
    return sessionLocale;
  }

  /**
   * Returns the current connection data locale
   */
  public Locale getDataLocale() {
    return sessionDataLocale;
  }

  /**
   * Returns the current connection sort collation
   */
  public Collation getSortCollation() {
    return sessionSortCollation;
  }

  public Collation getCompCollation() {
    // Null stands for linguistic comparison, so comparisons use the same collation as sorting.
    if (sessionCompCollation == null) {
      // linguistic comparison: just send sort collation
      return sessionSortCollation;
    } else {
      return sessionCompCollation;
    }
  }

  /**
   * Returns the user attached to this connection
   */
  public User getUser() {
    return user;
  }

  /**
   * Get this connection context
   * 
   * @return Current context of this connection
   * 
   */
  public ConnectionContext getConnectionContext() {
    return connectionContext;
  }

  /**
   * Get the ID of this connection
   * 
   * @return This connection ID
   * 
   */
  public String getID() {
    return connectionID;
  }

  /**
   * Get the Internal ID of this connection
   * 
   * @return This connection Internal ID
   * 
   */
  public int getInternalID() {
    return internalID;
  }

  /**
   * Get the login time of this connection
   * 
   * @return login time of this connection
   * 
   */
  public Timestamp getLoginTime() {
    return loginTime;
  }

  /**
   * Get the features manager used by this session.
   * 
   * @return The features of Dbo server
   */
  public Features getFeatures() {
    return features;
  }

  /**
   * @return True if the connection admin flag is set to true
   */
  public boolean isAdmin() {
    return adminFlag;
  }

  @Override
  public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  @Override
  public Blob createBlob() throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  @Override
  public Clob createClob() throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  @Override
  public NClob createNClob() throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  @Override
  public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  @Override
  public String getClientInfo(String arg0) throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  @Override
  public boolean isValid(int arg0) throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  /**
   * Accepted and discarded so that clients setting client info do not fail.
   */
  @Override
  public void setClientInfo(Properties arg0) throws SQLClientInfoException {
    // client info is ignored
  }

  /**
   * Accepted and discarded, like the Properties variant.
   */
  @Override
  public void setClientInfo(String arg0, String arg1)
      throws SQLClientInfoException {
    // client info is ignored
  }

  @Override
  public boolean isWrapperFor(Class<?> arg0) throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

  @Override
  public <T> T unwrap(Class<T> arg0) throws SQLException {
    throw new JdbcNotImplementedException(ExceptionHelper.getMethodName());
  }

}
