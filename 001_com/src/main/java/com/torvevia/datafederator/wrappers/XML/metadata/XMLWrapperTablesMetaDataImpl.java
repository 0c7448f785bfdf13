/*
 * Forward-only cursor over an array of RTable objects that gives each table's name and
 * description; catalog, schema and table type are always null.
 */
package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.datamodel.RTable;

public class XMLWrapperTablesMetaDataImpl implements XMLWrapperTables{
	private RTable[] tables;
	/**
	 * Cursor position, -1 before the first next(); getTable and getTableDescription need next() to
	 * have returned true first.
	 */
	private int i;

	public XMLWrapperTablesMetaDataImpl(RTable[] tables) {
		this.tables = tables;
		i=-1;
	}

	/**
	 * Resets to before the first table, so the same array can be walked again.
	 */
	public void close() {
		i=-1;
	}

	public String getTableDescription() throws WrapperException {
		return tables[i].getDescription();
	}

	public boolean next() throws WrapperException {
		i++;
		return i<tables.length;
	}

	public String getCatalog() throws WrapperException {
		return null;
	}

	public String getSchema() throws WrapperException {
		return null;
	}

	public String getTable() throws WrapperException {
		return tables[i].getName();
	}

	public String getTableType() throws WrapperException {
		return null;
	}
	
}
