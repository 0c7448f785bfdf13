package com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Tools.InfoNodeTools;

/**
 * Lookups in the METADATA section of a connector definition:
 * PARAMETERS/METADATA/TABLES/TABLE[NAME]/COLUMN[NAME].
 */
public abstract class AbstractMetaData {

	private static final String[] TABLES_PATH = { "PARAMETERS", "METADATA", "TABLES" };

	private static final String[] TABLE_PATH = { "PARAMETERS", "METADATA", "TABLES", "TABLE" };

	/**
	 * The column and service-parameter paths start with TABLE because they are looked up from a
	 * TABLE node.
	 */
	private static final String[] COLUMN_PATH = { "TABLE", "COLUMN" };

	private static final String[] SERVICE_PARAMETERS_PATH = { "TABLE", "SERVICEPARAMETERS" };

	/** The PARAMETERS node of the definition; may be null. */
	protected InfoNode in;

	public AbstractMetaData(InfoNode in) {
		this.in = in;
	}

	public InfoNode getTablesInfoNode() {
		if (in == null) {
			return null;
		}
		return InfoNodeTools.getInfoNodeByPath(in, TABLES_PATH);
	}

	/**
	 * @return the TABLE node with this NAME, or null
	 */
	public InfoNode getTableInfoNode(String tableName) {
		if (in == null || tableName == null) {
			return null;
		}
		return InfoNodeTools.getInfoNodeByAttributeValue(in, TABLE_PATH, "NAME", tableName);
	}

	/**
	 * @return the COLUMN node with this NAME in the table, or null
	 */
	public InfoNode getColumnInfoNode(String tableName, String columnName) {
		InfoNode tableNode = getTableInfoNode(tableName);
		if (tableNode == null || columnName == null) {
			return null;
		}
		return InfoNodeTools.getInfoNodeByAttributeValue(tableNode, COLUMN_PATH, "NAME", columnName);
	}

	/**
	 * @return the attribute of the TABLE node, else the one of its SERVICEPARAMETERS node, or null
	 */
	public String getTableParameter(String tableName, String attributeName) {
		// An attribute on the TABLE node wins over the same attribute on its SERVICEPARAMETERS
		// node.
		InfoNode tableNode = getTableInfoNode(tableName);
		if (tableNode == null) {
			return null;
		}
		String value = tableNode.getAttributeValue(attributeName);
		if (value == null) {
			InfoNode serviceParameters = InfoNodeTools.getInfoNodeByPath(tableNode, SERVICE_PARAMETERS_PATH);
			if (serviceParameters != null) {
				value = serviceParameters.getAttributeValue(attributeName);
			}
		}
		return value;
	}
}
