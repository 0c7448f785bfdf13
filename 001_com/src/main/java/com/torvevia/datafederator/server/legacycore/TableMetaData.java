package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.metadata.ForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.KeyMetaData;

/**
 * <code>TableMetaData</code> provides the interface for doors on tables.
 */
public interface TableMetaData extends CommonMetaData {

  /** Returns a non-qualified name of the table */
  String getName();

  /** Returns the qualified name of this object.  */
  QualifiedName getQualifiedTableName();

  /**
   * Returns table's name as declared in the remote wrapper, using
   * <code>getSourceName()</code> method when qualifying name parts. Unlike
   * <code>getTableName()</code>, this is not something expression appropriate,
   * since it doesn't provide information enough in case <code>_SCHEMA</code>
   * qualifier is defined.
   * 
   * @return <source parent>"."<source name>
   */
  String getSourceQualifiedTableName();

  /**
   * Returns column's name (qualified according to its definition in the
   * containing table metadata) as declared in the remote wrapper, using
   * <code>getSourceName()</code> method when qualifying name parts. This is
   * different from <code>getColumn(index).getSourceQualifiedName()</code>, in
   * a case the schema is defined on some level lower then table.
   * 
   * @return <source parent>"."<source name>
   */
  String getSourceQualifiedColumnName(int index);

  /**
   * These lookups may fail, so each declares LeSelectException.
   */
  ForeignKeyMetaData[] getForeignKeysMetaData() throws LeSelectException;

  KeyMetaData[] getKeysMetaData() throws LeSelectException;

  /**
   * Returns a single KeyMetaData for the primary key, unlike the array returned by
   * getKeysMetaData.
   */
  KeyMetaData getPrimaryKeysMetaData() throws LeSelectException;
}
