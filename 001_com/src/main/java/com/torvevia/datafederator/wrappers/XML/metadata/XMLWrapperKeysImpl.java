/*
 * Iterates a list of XMLWrapperKey objects as a cursor with the same -1 start index and close
 * reset as XMLWrapperForeignKeysImpl; each getter asks the key at the current index.
 */
package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.tracelog.TraceLog;

import java.util.List;

/**
 * 
 * The XMLWrapperKeys implementation
 */
public class XMLWrapperKeysImpl implements XMLWrapperKeys {
	private int index;
	private List keys;
	
	public XMLWrapperKeysImpl(List keys) {
		this.keys = keys;
		this.index = -1;
	}

	public boolean next() throws WrapperException {
		if(index < keys.size() - 1) {
			index ++;
			return true;
		} else {
			return false;
		}	
	}

	public String getName() throws WrapperException {
		return ((XMLWrapperKey)keys.get(index)).getName();
	}

	public boolean isPrimary() throws WrapperException {
		return ((XMLWrapperKey)keys.get(index)).isPrimary();
	}

	public int getColumnCount() throws WrapperException {
		// Writes the column count to the trace log on each call.
		TraceLog.S("Number of keys:"+((XMLWrapperKey)keys.get(index)).getColumnCount());
		return ((XMLWrapperKey)keys.get(index)).getColumnCount();
	}

	public String getColumnName(int columnIndex) throws WrapperException {
		// Callers pass a one-based index, so 1 reads the key's first column name at position 0.
		columnIndex--;
		return ((XMLWrapperKey)keys.get(index)).getColumnName(columnIndex);
	}

	public void close() {
		index = -1;
	}

}
