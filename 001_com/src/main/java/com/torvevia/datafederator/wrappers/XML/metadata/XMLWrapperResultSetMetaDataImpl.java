/*
 * Answers result-set column questions by delegating count, size and type to an XTable, with fixed
 * answers for name and scale.
 */
package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;

public class XMLWrapperResultSetMetaDataImpl implements WrapperResultSetMetaData{
	private XTable table;

	public XMLWrapperResultSetMetaDataImpl(XTable table) {
		this.table = table;
	}

	public int getColumnCount() throws WrapperException {
		return table.getColumnCount();
	}

	/**
	 * Any exception from XTable.getColumnSize, such as one for a bad index, is rethrown as a
	 * WrapperException naming the index, so the initial -1 is either overwritten or never
	 * returned.
	 */
	public int getColumnSize(int columnIndex) throws WrapperException {
		int size=-1;
		try {
			size = table.getColumnSize(columnIndex);
		} catch (Exception ex) {
			throw new WrapperException("Wrong id:"+columnIndex);
		}
		return size;
	}

	public int getColumnType(int columnIndex) throws WrapperException {
		return table.getColumnType(columnIndex);	
	}

	/**
	 * No column names are provided; null comes back for every index.
	 */
	public String getColumnName(int columnIndex) throws WrapperException {
		return null;
	}

	public int getColumnScale(int columnIndex) throws WrapperException {
		return 0;
	}
	
}
