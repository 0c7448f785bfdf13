package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.User;
import com.torvevia.datafederator.server.metadata.CatalogIterator;
import com.torvevia.datafederator.server.metadata.DatabaseMetaDataDictionary;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.SchemaIterator;
import com.torvevia.datafederator.server.security.SecurityManager;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.LeSelectCollateException;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

/**
 * Mutable part of a connection object. It is also possible to access
 * information from the context of a connection through methods of the
 * connection itself.
 * 
 */
class LSConnectionContext implements ConnectionContext {
  /**
   * Connection to which this context is related
   */
  private LSConnection connection;

  /**
   * Current catalog
   */
  private String currentCatalog;

  /**
   * Current schema
   */
  private String currentSchema;

  /**
   * Constructor for concrete context
   * 
   * @param x
   *          Connection to which this object is tied
   */
  LSConnectionContext(LSConnection x) {
    this.connection = x;
  }

  /**
   * @return Related connection
   */
  public LSConnection getConnection() {
    return connection;
  }

  /**
   * @return Current catalog
   */
  public String getCatalog() {
    return currentCatalog;
  }

  /**
   * @return Current schema
   */
  public String getSchema() {
    return currentSchema;
  }

  /**
   * Get the session locale.
   * 
   * @return The locale.
   */
  public Locale getLocale() {
    return connection.getLocale();
  }

  /**
   * Get the session data locale.
   * 
   * @return The locale.
   */
  public Locale getDataLocale() {
    return connection.getDataLocale();
  }

  /**
   * Get the session sort collate.
   * 
   * @return The collate.
   */
  public Collation getSortCollation() {
    return connection.getSortCollation();
  }

  /**
   * Get the session comparison collate.
   * 
   * @return The collate.
   * @see com.torvevia.datafederator.server.api.ConnectionContext#getCompCollation()
   */
  public Collation getCompCollation() {
    return connection.getCompCollation();
  }

  /**
   * @return user executing the query
   */
  public User getUser() {
    return connection.getUser();
  }

  /**
   * @return identification of query context (see ConnectionManager)
   */
  public String getID() {
    return connection.getID();
  }

  /**
   * @return Login time of the context
   */
  public Timestamp getLoginTime() {
    return connection.getLoginTime();
  }

  /**
   * @param featureName
   *          Name of the feature to test
   * @return true iff feature has been unlocked
   */
  public boolean isUnlocked(String featureName) {
    return connection.getFeatures().isUnlocked(featureName);
  }

  /**
   * Returns a string description of this ConnectionContext.
   * 
   * @return The ID of the connection, to help diagnosing.
   */
  public String getHumanReadable() {
    return connection.getID();
  }

  /**
   * Two connection context are equal iff it is the very same object.
   */
  public boolean equals(Object obj) {
    // Identity equality: every connection has its own context, so two contexts are equal only when
    // they are the same object, and hashCode stays consistent with it.
    return this == obj;
  }

  /**
   * Delegates for the default implementation.
   * 
   * @return the hash code for this object.
   */
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * Delegates for the default implementation.
   * 
   * @return the string representation of this object.
   */
  public String toString() {
    return super.toString();
  }

  /**
   * @return True if the connection is admin
   */
  public boolean isAdmin() {
    return this.connection.isAdmin();
  }

  /**
   * Check if we are authorized to execute specified action on object whose
   * quid is given.
   * 
   * @param action
   *          Action to check
   * @param objectQuid
   *          Object on which the action must be perform
   * @return True iff we are authorized to execute specified action on object.
   * @throws LeSelectException
   */
  public boolean checkAuthorization(DBAction action, String objectQuid)
      throws LeSelectException {
    // No options and shortCut false; the Boolean variant below passes the caller's shortCut.
    return SecurityManager.getInstance().checkAuthorization(this, action,
        objectQuid, null, false);
  }

  /**
   * @see ConnectionContext#checkAuthorization(DBAction, String, Map)
   */
  public boolean checkAuthorization(final DBAction action,
      final String objectQuid, final Map<String, String> options) throws LeSelectException {
    return SecurityManager.getInstance().checkAuthorization(this, action,
        options, objectQuid);
  }


  /**
   * @see ConnectionContext#checkAuthorization(DBAction, String, boolean)
   */
  public Boolean checkAuthorization(DBAction action, String objectQuid,
      boolean shortCut) throws LeSelectException {
    return SecurityManager.getInstance().checkAuthorization(this, action,
        objectQuid, null, shortCut);
  }

  /**
   * Set the current catalog of the connection context
   * 
   * @param catalogName
   *          Catalog name to set
   * 
   * @exception LeSelectException
   *              Raised if the supplied catalog name is invalid (does not refer
   *              to any catalog of the database)
   */
  public void setCatalog(String catalogName) throws LeSelectException {

    // Check catalog name : it can be null
    if (catalogName == null) {
      // A null catalog is always accepted without a metadata lookup.
      currentCatalog = null;
      // If we set a new catalog, forget current schema
      currentSchema = null;
      return;
    }

    // Now just try to get this catalog object and trap exception if any
    MetaDataManager metadataManager = MetaDataManager.getInstance();

    // The session is opened with this context so the metadata lookup runs with this connection's
    // user and settings; it is closed in the finally block.
    QuerySession query = new QuerySession(this);
    try {
      DatabaseMetaDataDictionary metadata = metadataManager
          .getDatabaseMetaDataDictionary(query);

      CatalogIterator catalogs = null;
      catalogs = metadata.getCatalogs();
      // Test whether current catalog name is one of them
      while (catalogs.next()) {
        String name = catalogs.getCatalogName();
        // An exact, case-sensitive match against the catalog names the metadata reports.
        if (name.equals(catalogName)) {
          currentCatalog = catalogName;
          // If we set a new catalog, forget current schema
          currentSchema = null;
          // The iterator is closed before return here and before the throw below; an exception
          // thrown by next() would leave it open.
          catalogs.close();
          return;
        }
      }
      // If we reach this point it means we didn't find any catalog with
      // the specified name
      catalogs.close();
      // Reached only when no catalog name matched; currentCatalog and currentSchema remain
      // unchanged.
      throw LSExceptionHelper.invalidCatalogName(catalogName);
    } finally {
      query.close();
    }
  }

  /**
   * Set the current schema of the connection context
   * 
   * @param schemaName
   *          Schema name to set
   * 
   * @exception LeSelectException
   *              Raised if the supplied schema name is invalid (does not refer
   *              to any existing schema in the current catalog) or current
   *              catalog is null (no catalog selected so schema is meaningless)
   */
  public void setSchema(String schemaName) throws LeSelectException {
    // Can set schema only when current catalog is set
    if (schemaName == null) {
      // A null schema is allowed even without a current catalog.
      currentSchema = null;
    } else {
      // A schema is checked only within the current catalog, so one must be selected first.
      if (currentCatalog == null) {
        throw LSExceptionHelper.cannotSetSchemaCatalogNull();
      }

      // Now just try to get this schema object and trap exception if any
      QuerySession q = new QuerySession(this);

      try {
        MetaDataManager metadataManager = MetaDataManager.getInstance();
        DatabaseMetaDataDictionary metadata = metadataManager
            .getDatabaseMetaDataDictionary(q);

        SchemaIterator schemas = null;
        schemas = metadata.getSchemas(currentCatalog);
        boolean found = false;
        // Test whether the schema name is one of them
        while (schemas.next()) {
          String name = schemas.getSchemaName();
          // Case-sensitive comparison, as for catalog names.
          if (name.equals(schemaName)) {
            currentSchema = schemaName;
            found = true;
            break;
          }
        }
        schemas.close();

        // If we reach this point it means we didn't find any schema with
        // the specified name
        if (!found) {
          throw LSExceptionHelper.invalidSchemaNameForCurrentCatalog(
              currentCatalog, schemaName);
        }
      } finally {
        q.close();
      }

    }
  }

  /**
   * Modifies the session locale.
   * 
   * @param localeCode
   *          The locale identification string locncod2.
   * @exception LeSelectException
   *              Raised if localeCode is not a valid locale identifier.
   */
  public void setLocale(String localeCode) throws LeSelectException {
    connection.setLocale(localeCode);
  }

  /**
   * Modifies the session data locale.
   * 
   * @param dataLocaleCode
   *          The locale identification string locncod2.
   * @exception LeSelectException
   *              Raised if dataLocaleCode is not a valid locale identifier.
   */
  public void setDataLocale(String dataLocaleCode) throws LeSelectException {
    connection.setDataLocale(dataLocaleCode);
  }

  /**
   * Forwards to the connection, which stores LINGUISTIC as null and rejects null codes.
   */
  public void setCompCollation(String compCollationCode)
      throws LeSelectCollateException {
    connection.setCompCollation(compCollationCode);
  }

  /**
   * Forwards to the connection, which rejects null and unknown codes.
   */
  public void setSortCollation(String sortCollationCode)
      throws LeSelectCollateException {
    connection.setSortCollation(sortCollationCode);
  }
}
