/*
 * Lists the tables a connection-server dictionary returns for an optional catalog, schema and
 * table name, limited to the configured allowed table types. The constructor runs the dictionary
 * query once. Each next() moves to the following table, and the getters read its name, type,
 * description, catalog and schema. Reaching the end closes the table set and the dictionary, and
 * close() does the same if the caller stops early.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.Dictionary;
import com.torvevia.connectionserver.OwnerType;
import com.torvevia.connectionserver.QualifierType;
import com.torvevia.connectionserver.Table;
import com.torvevia.connectionserver.TableSet;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.util.Iterator;
import java.util.Set;

class CSTablesMetaData implements TablesMetaData {
  private Dictionary dictionary;

  TableSet tables;
  private Iterator<Table> tableIter;
  private Table currentTable;
  private Set<String> tableTypes;

  String qualifier;
  String owner;

  public CSTablesMetaData(Dictionary dictionary, CSWrapperParameters configuration,
                          String qualifier, String owner, String table) throws WrapperException {
    this.dictionary = dictionary;
    this.tableTypes = configuration.getAllowedTableTypes();
    this.qualifier = qualifier;
    this.owner = owner;
    try {
      QualifierType csQualifier;
      // A null qualifier or owner is passed on as null, which leaves that level unrestricted in
      // the query.
      if (qualifier != null) {
        csQualifier = QualifierType.getInstance(qualifier);
      } else {
        csQualifier = null;
      }

      OwnerType csOwner;
      if (owner != null) {
        csOwner = OwnerType.getInstance(owner);
      } else {
        csOwner = null;
      }
      tables = dictionary.Tables(csQualifier, csOwner, table, tableTypes);
      tableIter = tables.iterator();
    } catch (CSException e) {
      TraceLog.S(e, "CSException");

      throw CSWrapperException.reportedCSException(e);
    }
  }

  // TablesMetaData implementation
  public boolean next() throws WrapperException {
    // Every getter reads currentTable, so the getters are valid only after next() has returned
    // true.
    boolean hasNext = tableIter.hasNext();

    if (hasNext) {
      currentTable = tableIter.next();
    } else {
      // Resources are released as soon as the last table has been passed; a later close() then
      // only drops the iterator.
      internalClose();
    }

    return hasNext;
  }

  public String getTableDescription() throws WrapperException {
    return currentTable.Description();
  }

  private void internalClose() {
    if (dictionary != null) {
      try {
        if (tables != null) {
          tables.close();
        }
      } catch (CSException e) {
      }

      dictionary.close();
      tables = null;
      dictionary = null;
    }
  }

  public void close() {
    internalClose();

    tableIter = null;
  }

  public String getCatalog() throws WrapperException {
    // The catalog is reported only when the query was restricted by a qualifier; otherwise the
    // result is null.
    return (qualifier != null) ? currentTable.Qualifier().toString() : null;
  }

  public String getSchema() throws WrapperException {
    // Same rule as getCatalog: the schema is returned only when an owner was given to the query.
    return (owner != null) ? currentTable.Owner().toString() : null;
  }

  public String getTable() throws WrapperException {
    return currentTable.Name().toString();
  }

  public String getTableType() throws WrapperException {
    return currentTable.Type();
  }
}
