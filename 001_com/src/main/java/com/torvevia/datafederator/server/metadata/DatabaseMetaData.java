/*
 * Declares the name-based lookups of catalog sessions, tables, columns, keys and foreign keys,
 * each addressed by catalog, schema and table names and failing with MetaDataException;
 * MetaDataManager hands out an implementation per query session.
 */
package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.database.CatalogSession;

public interface DatabaseMetaData
{
  CatalogSession getCatalogSession(String catalogName) throws MetaDataException;

  TableMetaData getTable(String catalogName, String schemaName, String tableName) throws MetaDataException;

  public TableMetaData checkTable(String catalogName, String schemaName, String tableName)
    throws MetaDataException;

  ColumnMetaData getColumn(String catalogName, String schemaName, String tableName, String columnName)
    throws MetaDataException;

  public ColumnMetaData checkColumn(String catalogName, String schemaName, String tableName, String columnName)
      throws MetaDataException;

  KeyMetaData[] getKeys(String catalogName, String schemaName, String tableName) throws MetaDataException;

  ForeignKeyMetaData[] getForeignKeys(String catalogName, String schemaName, String tableName)
    throws MetaDataException;

  /**
   * Unlike the other lookups this one declares no checked exception and also takes a session name.
   */
  QualifiedName getQualifiedTableName(String catalogName, String schemaName, String tableName, String sessionName);

  /**
   * Declares LeSelectException, the supertype of MetaDataException.
   */
  public boolean isCatalogExist(String catalogName) throws LeSelectException;

}
