/*
 * Holds one row as a values array plus column names, with named columns stored from slot 1 and
 * slot 0 reachable only by position.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.NamedXTuple;

public class NamedXTupleImpl implements NamedXTuple {

	private Object[] values;
	private String[] names;

	public NamedXTupleImpl(Object[] values, String[] columnNames) {
		this.values = values;
		this.names = columnNames;
	}

	/**
	 * Name i maps to values[i+1]; names {a,b} make "b" return values[2]. When names repeat, the
	 * first match wins, and unknown names give null.
	 */
	public Object getValue(String qualifiedColumnName) {
		for (int i = 0; i < names.length; i++) {	
			if (qualifiedColumnName.equals(names[i]))
				return values[i + 1];
		}

		return null;
	}

	/**
	 * Unlike the name lookup, positions index the array directly, so position 0 is slot 0 and
	 * position 1 is the first named column.
	 */
	public Object getValue(int column) throws WrapperException {

		// positional access
		return values[column];
	}

	public void setValue(int id, Object value) {
		values[id] = value;
	}

}
