package com.torvevia.datafederator.wrappers.XML.Commons.MetaData;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.SOAPHeaderDescriptor;
import com.torvevia.datafederator.wrappers.XML.Commons.Security.XMLCredentials;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSNamespace;

import java.util.Map;

/**
 * Per-table and per-column metadata lookups for the XML wrapper, keyed by table name and column
 * name.
 */
public interface XMLMetaData {

  /**
   * Location of the table's rows in the source document.
   */
  String getTablePath(String tableName);

  XMLCredentials getCredentials(String tableName)
      throws XMLException;

  String getColumnPath(String tableName, String columnName);

  XMLType getColumnType(String tableName, String columnName);

  String getTableOperation(String tableName);

  /**
   * Returns an array, so a table may declare several namespaces.
   */
  String[] getTableNamespace(String tableName);

  WSNamespace getColumnNamespace(String tableName, String columnName);

  /**
   * The raw Map carries no declared key or value types.
   */
  Map getTableColumnPaths(String tableName);

  String getSOAPAction(String tableName);

  /**
   * Whether the column is bound for the table.
   */
  boolean isBound(String tableName, String columnName);

  /**
   * Identifier of the column's position among the parameters.
   */
  String getParameterOrderID(String tableName, String columnName);

  boolean isFileID(String tableName, String columnName);

  String getXMLType(String tableName, String columnName);

  String getXMLName(String tableName, String columnName);

  /**
   * get the XMLTableAttribute value by attribute name
   * 
   * @param tableName
   * @param attributeName
   * @return the attribute Value if find by attribute name, or null if the
   *         attribute Name is not found.
   */
  String getTableAttributeValue(String tableName, String attributeName);

  /**
   * check if the column is a foreign key column
   * 
   * @param tableName
   * @param columnName
   */
  boolean isForeignKeyColumn(String tableName, String columnName);

  /**
   * check if the column is a primary key column
   * 
   * @param tableName
   * @param columnName
   */
  boolean isPrimaryKeyColumn(String tableName, String columnName);

  /**
   * get the name of the table referenced by the column columnName
   * 
   * @param tableName
   * @param columnName
   */
  String getReferencedTableName(String tableName, String columnName);

  SOAPHeaderDescriptor getSOAPHeader(String tableName);

  /**
   * get the primary key path of the above table
   * 
   * @param tableName
   */
  String getPrimaryKeyPath(String tableName);

  /**
   * get the primary key name of the above table
   * 
   * @param tableName
   */
  String getPrimaryKeyName(String tableName);

  /**
   * Return true if namespace qualifiers has to be added to each parameter name
   */
  Boolean addNamespaceInParameter();

  /**
   * Check if namespace qualifiers must be added to a parameter name
   * 
   * @param tableName
   * @param xmlName the parameter name
   * @return true for a qualified parameter which has to be
   *         prefixed by service namespace
   */
  Boolean isXMLQualified(String tableName, String xmlName);

}
