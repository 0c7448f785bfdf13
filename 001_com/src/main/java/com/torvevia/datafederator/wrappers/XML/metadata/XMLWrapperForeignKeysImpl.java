/*
 * Iterates a list of RColumn objects, each one a foreign-key column, as a cursor; each getter
 * reads the column at the current index, and a key always has exactly one column.
 */
package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.datamodel.RColumn;

import java.util.List;

public class XMLWrapperForeignKeysImpl implements XMLWrapperForeignKeys {
	/**
	 * Starts at -1, before the first key. With two keys, next moves to 0, then 1, then returns
	 * false; with an empty list the first call returns false.
	 */
	private int index;
	private List fkeys;
	
	public XMLWrapperForeignKeysImpl(List keys) {
		fkeys = keys;
		index = -1;
	}

	public boolean next() throws WrapperException {
		if(index < fkeys.size() - 1) {
			index ++;
			return true;
		} else {
			return false;
		}		
	}

	public String getReferencedKeyCatalogName() throws WrapperException {
		return null;
	}

	public String getReferencedKeySchemaName() throws WrapperException {
		return null;
	}

	/**
	 * The name of the current foreign key column
	 */
	public String getForeignKeyName() throws WrapperException {
		return ((RColumn)fkeys.get(index)).getName();
	}

	public String getReferencedKeyName() throws WrapperException {
		return ((RColumn)fkeys.get(index)).getFKColumnName();
	}

	public String getReferencedKeyTableName() throws WrapperException {
		return ((RColumn)fkeys.get(index)).getFKTableName();
	}

	public int getColumnCount() throws WrapperException {
		return 1;
	}

	// each foreign key has a single column, the current one
	public String getForeignKeyColumnName(int columnIndex) throws WrapperException {
		return ((RColumn)fkeys.get(index)).getName();
	}

	/**
	 * columnIndex is not read; the referenced column of the current key is returned.
	 */
	public String getReferencedKeyColumnName(int columnIndex) throws WrapperException {
		return ((RColumn)fkeys.get(index)).getFKColumnName();
	}

	/**
	 * Putting the index back to -1 lets the same list be walked again from the start.
	 */
	public void close() {		
		index = -1;
	}

}
