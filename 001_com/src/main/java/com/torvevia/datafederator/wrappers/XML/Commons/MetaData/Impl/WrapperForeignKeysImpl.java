/*
 * Iterates the foreign keys stored under one table InfoNode, taking them from the first
 * FOREIGNKEYDEFINITIONS child and its FOREIGNKEYDEFINITION children. next() must have returned
 * true before any getter is used, since every getter reads currentInfoNode. Column accessors take
 * 1-based indexes and rebuild the COLUMNMAPPING list from currentInfoNode on each call through
 * InfoNodeTools.getInfoNodeListByPath. Catalog and schema names are always null, and key names are
 * composed from the table name, referenced table name and key name.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl;

import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Tools.InfoNodeTools;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is the implementation of the ForeignKeys for the 
 * DataFederator XML wrapper.
 * In the wrapper XML model, a foreign key is under the table.
 */

public class WrapperForeignKeysImpl implements ForeignKeys {

private InfoNode tableInfoNode;
private InfoNode currentInfoNode = null;
private InfoNodeEnumeration currentEnumeration = null;
private boolean finished = false;

public WrapperForeignKeysImpl(InfoNode tin) {
	tableInfoNode = tin;
	currentInfoNode = null;
	finished = false;
}

private boolean isForeignKeyNode(InfoNode node) {
  return "FOREIGNKEYDEFINITION".equals(node.getName());
}


@Override
public boolean next() throws WrapperException {
	// A null currentInfoNode marks the first call or a call after close(), so the enumeration is
	// built afresh from the first FOREIGNKEYDEFINITIONS child only; any further
	// FOREIGNKEYDEFINITIONS children are not visited.
	if (currentInfoNode == null) {
    InfoNodeEnumeration tmpINE = tableInfoNode.getElements("FOREIGNKEYDEFINITIONS");
	  if (tmpINE.hasMoreElements()) {
        currentEnumeration = tmpINE.nextElement().getElements("FOREIGNKEYDEFINITION");
        if(currentEnumeration.hasMoreElements()) {
          currentInfoNode = currentEnumeration.nextElement();
          return true;
        }
	  }
    }
    else if(currentEnumeration.hasMoreElements()){
      currentInfoNode = currentEnumeration.nextElement();
      return true;
	  }
	return false;  
}

@Override
public String getReferencedKeyCatalogName() throws WrapperException {
	return null;
}

@Override
public String getReferencedKeySchemaName() throws WrapperException {
	return null;
}

/**
 * Builds tableName_referencedTableName_fkName, for example table ORDERS, FKTNAME CUSTOMERS and
 * NAME FK1 give ORDERS_CUSTOMERS_FK1; a missing attribute appears as the text null through string
 * concatenation.
 */
@Override
public String getForeignKeyName() throws WrapperException {
  String fkName = currentInfoNode.getAttributeValue("NAME");
  String referencedTableName = currentInfoNode.getAttributeValue("FKTNAME");
  String tableName = tableInfoNode.getAttributeValue("NAME");
  
  return tableName + "_" + referencedTableName + 
          "_" + fkName;
}

@Override
public String getReferencedKeyName() throws WrapperException {
	return currentInfoNode.getAttributeValue("FKKNAME");
}

@Override
public String getReferencedKeyTableName() throws WrapperException {
  return currentInfoNode.getAttributeValue("FKTNAME");
}

@Override
public int getColumnCount() throws WrapperException {
  String[] path = {"FOREIGNKEYDEFINITION", "COLUMNMAPPING"};
  List<InfoNode> result = new LinkedList<InfoNode>();
  // Collects the COLUMNMAPPING nodes of the current key into result, and their number is the
  // column count.
  InfoNodeTools.getInfoNodeListByPath(currentInfoNode, path, 0, result);
  if(result != null) {
    return result.size();
  }
  else {
    return -1;
  } 
}

@Override
public String getForeignKeyColumnName(int index) throws WrapperException {

  String[] path = {"FOREIGNKEYDEFINITION", "COLUMNMAPPING"};
  List<InfoNode> result = new LinkedList<InfoNode>();
  InfoNodeTools.getInfoNodeListByPath(currentInfoNode, path, 0, result);

  // index is 1-based, so index 1 reads get(0); an index above the list size returns null, while 0
  // or below makes get throw IndexOutOfBoundsException.
  if((result != null) && (index <= result.size())) {
    InfoNode in = result.get(index - 1);
    // Only the first FKCOLUMN child of the mapping is read, and a mapping without one yields null.
    InfoNodeEnumeration ine = in.getElements("FKCOLUMN");
    if(ine.hasMoreElements()) {
      InfoNode pkIN = ine.nextElement();
      return pkIN.getAttributeValue("NAME");
    }
  }

  return null;
}

@Override
public String getReferencedKeyColumnName(int index) throws WrapperException {
  String[] path = {"FOREIGNKEYDEFINITION", "COLUMNMAPPING"};
  List<InfoNode> result = new LinkedList<InfoNode>();
  InfoNodeTools.getInfoNodeListByPath(currentInfoNode, path, 0, result);
  if((result != null) && (index <= result.size())) {
    InfoNode in = result.get(index - 1);
    // Same lookup as getForeignKeyColumnName, but reads the NAME of the first PKCOLUMN child
    // instead of FKCOLUMN.
    InfoNodeEnumeration ine = in.getElements("PKCOLUMN");
    if(ine.hasMoreElements()) {
      InfoNode pkIN = ine.nextElement();
      return pkIN.getAttributeValue("NAME");
    }
  }
  return null;
}

/**
 * Returns the NAME attribute of each SPROJECTABLECOLUMN below SPROJECTABLECOLUMNS in list order,
 * or an empty array when none is found.
 */
public String[] getSProjectableColumns() throws WrapperException {
  List<InfoNode> result = new LinkedList<InfoNode>();
  InfoNodeTools.getInfoNodeListByPath(currentInfoNode, 
            new String[]{"FOREIGNKEYDEFINITION",
                         "SPROJECTABLECOLUMNS",
                         "SPROJECTABLECOLUMN"}, 0, result);
  
  String[] names = new String[result.size()];
  for (int i = 0; i < result.size(); i++) {
    names[i] = result.get(i).getAttributeValue("NAME");
  }
  
  return names;
}

@Override
public void close() {
	// Clearing currentInfoNode makes the next call to next() start again from the table's first
	// foreign key.
	currentInfoNode = null;
}
}
