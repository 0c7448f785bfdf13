/*
 * Exposes the key of one table InfoNode through the Keys interface. next() yields the first
 * PRIMARYKEYDEFINITION child once, then returns false until close() clears currentInfoNode, and
 * the getters read that node. Each getter branches on whether currentInfoNode is named
 * PRIMARYKEYDEFINITION. It reads PKCOLUMN nodes for a primary key and otherwise the first FKCOLUMN
 * of each COLUMNMAPPING, with 1-based column indexes.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.Keys;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Tools.InfoNodeTools;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is the implementation of the Keys for the 
 * DataFederator XML wrapper.
 * In the wrapper XML model, a key is under the table.
 */

public class WrapperKeysImpl implements Keys {
	
private InfoNode tableInfoNode;
private InfoNode currentInfoNode = null;
private InfoNodeEnumeration currentEnumeration = null;
private boolean finished = false;

public WrapperKeysImpl(InfoNode tin) {
	tableInfoNode = tin;
	currentInfoNode = null;
	finished = false;
}

@Override
public boolean next() throws WrapperException {
	// Only the first call after construction or close() can succeed; later calls return false
	// because currentInfoNode is already set.
	if (currentInfoNode == null) {
      InfoNodeEnumeration pkINE = tableInfoNode.getElements("PRIMARYKEYDEFINITION");
	  if((pkINE != null) && (pkINE.hasMoreElements())) {
		currentInfoNode = pkINE.nextElement();
        return true;
      }
	}
  return false;
}

private String getNodeName(InfoNode node) {
  return node.getAttributeValue("NAME");
}

private boolean isPrimaryKeyNode(InfoNode node) {
  return "PRIMARYKEYDEFINITION".equals(node.getName());
}

// If it is a primary key the primary key name is returned
// If it is a foreign key the foreign key name is returned
@Override
public String getName() throws WrapperException {
  if(isPrimaryKeyNode(currentInfoNode)) {
    return currentInfoNode.getAttributeValue("NAME");
  }
  else {
    //The name is not a constant value but a calculated one
    //The name is tablename_reftablename_FKname    
    String fkName = currentInfoNode.getAttributeValue("NAME");
    String referencedTableName = currentInfoNode.getAttributeValue("FKTNAME");
    String tableName = tableInfoNode.getAttributeValue("NAME");
    
    // For example table ORDERS, FKTNAME CUSTOMERS and NAME FK1 give ORDERS_CUSTOMERS_FK1.
    return tableName + "_" + referencedTableName + 
            "_" + fkName;
  }
}

@Override
public boolean isPrimary() throws WrapperException {
	return isPrimaryKeyNode(currentInfoNode);
}

@Override
public int getColumnCount() throws WrapperException {
  // A primary key counts its PKCOLUMN nodes below PKCOLUMNS, and any other node counts its
  // COLUMNMAPPING children.
  if(isPrimaryKeyNode(currentInfoNode)) {
    String[] path = {"PRIMARYKEYDEFINITION", "PKCOLUMNS", "PKCOLUMN"};
    List<InfoNode> result = new LinkedList<InfoNode>();
    InfoNodeTools.getInfoNodeListByPath(currentInfoNode, path, 0, result);
    if(result != null) {
      return result.size();
    }
    else {
      return -1;
    } 
  }
  else {
    String[] path = {"FOREIGNKEYDEFINITION", "COLUMNMAPPING"};
    List<InfoNode> result = new LinkedList<InfoNode>();
    InfoNodeTools.getInfoNodeListByPath(currentInfoNode, path, 0, result);
    if(result != null) {
      return result.size();
    }
    else {
      return -1;
    } 
  }
}

@Override
public String getColumnName(int index) throws WrapperException {
	if(isPrimaryKeyNode(currentInfoNode)) {
    	String[] path = {"PRIMARYKEYDEFINITION", "PKCOLUMNS", "PKCOLUMN"};
      List<InfoNode> result = new LinkedList<InfoNode>();
      InfoNodeTools.getInfoNodeListByPath(currentInfoNode, path, 0, result);
      // index is 1-based, so 1 maps to get(0); an index above the list size returns null, while 0
      // or less makes get throw.
      if((result != null) && (index <= result.size())) {
        InfoNode in = result.get(index - 1);
        return getNodeName(in);
      }
      else return null;  
    }
    else { // foreign key
        String[] path = {"FOREIGNKEYDEFINITION", "COLUMNMAPPING"};
        List<InfoNode> result = new LinkedList<InfoNode>();
        InfoNodeTools.getInfoNodeListByPath(currentInfoNode, path, 0, result);
    
        if((result != null) && (index <= result.size())) {
          InfoNode in = result.get(index - 1);
        
          // Only the NAME of the first FKCOLUMN child is used for each mapping.
          InfoNodeEnumeration ine = in.getElements("FKCOLUMN");
          if(ine.hasMoreElements()) {
            InfoNode pkIN = ine.nextElement();
            return pkIN.getAttributeValue("NAME");
          }
        }

        return null;
    }
}

@Override
public void close() {
	// Resetting currentInfoNode lets the next call to next() return the primary key again.
	currentInfoNode = null;
}
}
