package com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService;

import com.torvevia.datafederator.wrappers.XML.Commons.Stream.BoundVariable;

/**
 * A bound input column of a web service table, sent as a parameter of the SOAP request. It is also
 * the bound variable whose value the result rows give for that column (the scan reads the same
 * bindings map). Parameters sort by their numeric PARAMETERORDERID; those without one come last.
 */
public class WSParameter extends BoundVariable implements Comparable<WSParameter> {

	private String tableName;
	private String path;
	private String xmlType;
	private String xmlName;
	private String parameterOrderID;
	private WSNamespace namespace;

	public WSParameter(String name, String tableName, String path, String value, String xmlType,
			String xmlName, String parameterOrderID, WSNamespace namespace) {
		super(name);
		setValue(value);
		this.tableName = tableName;
		this.path = path;
		this.xmlType = xmlType;
		this.xmlName = xmlName;
		this.parameterOrderID = parameterOrderID;
		this.namespace = namespace;
	}

	public String getTableName() {
		return tableName;
	}

	public String getPath() {
		return path;
	}

	public String getXMLType() {
		return xmlType;
	}

	public String getXMLName() {
		return xmlName;
	}

	public WSNamespace getNamespace() {
		return namespace;
	}

	/**
	 * A missing or blank order id sorts last. A non-numeric id throws NumberFormatException from
	 * compareTo.
	 */
	private static int order(String id) {
		if (id == null || id.trim().length() == 0)
			return Integer.MAX_VALUE;
		return Integer.parseInt(id.trim());
	}

	/**
	 * Ids compare as numbers, so "2" sorts before "10". Explicit comparison avoids the overflow a
	 * subtraction would hit with MAX_VALUE.
	 */
	public int compareTo(WSParameter other) {
		int o1 = order(parameterOrderID);
		int o2 = order(other.parameterOrderID);
		return (o1 < o2) ? -1 : ((o1 == o2) ? 0 : 1);
	}
}
