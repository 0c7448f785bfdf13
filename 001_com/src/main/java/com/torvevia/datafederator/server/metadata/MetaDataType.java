package com.torvevia.datafederator.server.metadata;

/**
 * Allows to differentiate which meta data is represented by a meta data object
 * 
 */
public enum MetaDataType
{
  /**
   * PRIMARY_KEY has no ID class among these; the others match CatalogID, SchemaID, TableID and
   * ColumnID.
   */
  CATALOG, SCHEMA, TABLE, COLUMN, PRIMARY_KEY
}
