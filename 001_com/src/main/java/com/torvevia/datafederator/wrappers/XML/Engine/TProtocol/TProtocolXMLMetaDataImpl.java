/*
 * Answers XML metadata questions from four caller-supplied maps and gives constant empty answers
 * for keys, types, credentials, SOAP headers and namespaces. Table paths and per-table column path
 * maps are looked up by table name. Column paths, namespace, operation, SOAP action and other
 * attributes ignore the table, so every table shares them. All four maps are held by reference, as
 * passed to the constructor.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.TProtocol;

import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.SOAPHeaderDescriptor;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLType;
import com.torvevia.datafederator.wrappers.XML.Commons.Security.XMLCredentials;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSNamespace;

import java.util.Map;

public class TProtocolXMLMetaDataImpl implements XMLMetaData {


	/**
	 * Holds attributes that do not depend on the table; the namespace entry must be stored as a
	 * String[] and the others as String, or the casts in the getters throw ClassCastException.
	 */
	public Map<String, Object> values;
	
	public static final String TABLENAMESPACEKEY = "tablenamespacekey";
	public static final String TABLEOPERATIONKEY = "tableoperationkey";
	public static final String TABLESOAPACTIONKEY = "tablesoapactionkey";
	public static final String TABLEPATHKEY = "tablepathkey";
	public static final String TABLECOLUMNPATHSKEY = "tablecolumnpathskey";
	public static final String SOAPXMLOPERATIONNAMEKEY = "SOAPXMLOPERATIONNAME";
	
	/**
	 * constants for properties of interest in ws_binding
	 */
	public static final String TABLEBINDINGUSE = "BINDINGUSE";
	/**
	 * Usable as a key into values through getTableAttributeValue, which looks attribute names up
	 * directly.
	 */
	public static final String TABLEBINDINGSTYLE = "BINDINGSTYLE";
	public static final String TABLEISWRAPPED = "ISWRAPPED";
	
	/**
	 * constants for properties of interest in namespace_properties
	 */
	public static final String TABLENAMESPACEURI = "namespaceURI";
	
	/**
	 * constants for properties of interest in parameter_properties
	 */
	public static final String COLUMNNAMESPACEURI = "namespaceURI";

	/**
	 * Matches the element names A and B used in TProtocolXMLData.
	 */
	public static final String [] TABLENAMES = new String [] {
		"A",
		"B",
	};
	public Map tablePaths;
	/**
	 * Keyed by column name alone, so a column name used in two tables resolves to one path.
	 */
	public Map columnPaths;
	/**
	 * Maps each table name to its own map of column paths.
	 */
	public Map tablecolumnPaths;
	
	

	/**
	 * Constructor that initialize the meta data with specified values for:
	 * @param vals - the simple attributes of the class
	 * @param tablePaths - the table paths, keyed by table name
	 * @param columnPaths - the column paths, keyed by column name
	 * @param tableColumnPaths - the column path maps, keyed by table name
	 */
	public TProtocolXMLMetaDataImpl(Map vals, Map tablePaths, Map columnPaths, Map tableColumnPaths) {
		this.values = vals;
		this.tablePaths = tablePaths;
		this.columnPaths = columnPaths;
		this.tablecolumnPaths = tableColumnPaths;
	}
	
	/**
	 * tableName is ignored; for example, column A1 of table A and column A1 of table B both return
	 * the entry stored under A1.
	 */
	public String getColumnPath(String tableName, String columnName) {
		return (String)columnPaths.get(columnName);
	}

	/**
	 * Returns the same array for every table name; callers such as SQLAnalyserImpl read element 0.
	 */
	public String[] getTableNamespace(String tableName) {
		return (String[])values.get(TABLENAMESPACEKEY);
	}
	public String getTableOperation(String tableName) {
		return (String)values.get(TABLEOPERATIONKEY);
	}

	public Map getTableColumnPaths(String tableName) {
		return (Map)tablecolumnPaths.get(tableName);
	}

	public String getTablePath(String tableName) {
		return(String)tablePaths.get(tableName);
	}

	public String getSOAPAction(String tableName) {
		return (String)values.get(TABLESOAPACTIONKEY);
	}

	/**
	 * No types, keys, order IDs, SOAP headers or foreign keys are described; from here down, these
	 * lookups return null or false for every input.
	 */
	public XMLType getColumnType(String tableName, String columnName) {
		return null;
	}

	public String getPrimaryKeyPath(String tableName) {
		return null;
	}

	public String getPrimaryKeyName(String tableName) {
		return null;
	}

	public String getParameterOrderID(String tableName, String columnName) {
		return null;
	}

	public SOAPHeaderDescriptor getSOAPHeader(String tableName) {
		return null;
	}

	public String getReferencedTableName(String tableName, String foreignKeyName) {
		return null;
	}
	
	public boolean isForeignKeyColumn(String tableName, String columnName) {
		return false;
	}

	public boolean isPrimaryKeyColumn(String tableName, String columnName) {
		return false;
	}

    public boolean isFileID(String table, String columnName) {
        return false;
    }

    public boolean isBound(String table, String columnName) {
        return false;
    }
    
    public XMLCredentials getCredentials(String table) {
        return null;
    }

	public String getXMLName(String tableName, String columnName) {
		return null;
	}

	public String getXMLType(String tableName, String columnName) {
		return null;
	}
	
	/**
	 * The attribute name is used directly as the key, so the table name has no effect and any key
	 * in values, including TABLEBINDINGSTYLE or TABLEISWRAPPED, can be read.
	 */
	public String getTableAttributeValue(String tableName,
			String attributeName) {
		return (String)values.get(attributeName);
	}

	public WSNamespace getColumnNamespace(String tableName, String attName) {
		return null;
	}

	/**
	 * A new Boolean is made on each call, so compare results with equals or booleanValue, not with
	 * ==.
	 */
	public Boolean isXMLQualified(String tableName, String attName) {
		return new Boolean(Boolean.FALSE.booleanValue());
	}

	public Boolean addNamespaceInParameter() {
    	return new Boolean(Boolean.FALSE.booleanValue());
	}

	
}
