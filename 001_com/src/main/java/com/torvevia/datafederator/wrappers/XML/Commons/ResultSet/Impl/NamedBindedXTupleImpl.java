/*
 * Holds one row of values with column names, where a name present in the bindings map resolves to
 * that bound variable's value before the row is consulted. Named columns sit from slot 1 of the
 * values array, and slot 0 is reached only by position.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.NamedXTuple;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.BoundVariable;

import java.util.Map;

public class NamedBindedXTupleImpl implements NamedXTuple {

	private Object[] values;
	private String[] names;
	private Map bindings;

	public NamedBindedXTupleImpl(Object[] values, String[] columnNames,
			Map bindings) {
		this.values = values;
		this.names = columnNames;
		this.bindings = bindings;
	}

	/**
	 * Bindings win over a same-named column; with names {a,b} and no binding for b, "b" returns
	 * values[2]. When names repeat, the first match wins, and unknown names give null.
	 */
	public Object getValue(String qualifiedColumnName) {
		
		BoundVariable parameter ;
		if((parameter = (BoundVariable) bindings.get(qualifiedColumnName)) != null){
			 return (Object) parameter.getValue();
		}
		else{
			for (int i = 0; i < names.length; i++) {
				if (qualifiedColumnName.equals(names[i])) {
					return values[i + 1];
				}
			}
		}

		return null;
	}

	public Object getValue(int column) throws WrapperException {

		if (column > 0) {
			// Position n goes through names[n-1] and back through the name lookup, so positional
			// reads also see bindings; with unique names and no binding it lands on values[n].
			return this.getValue(names[--column]);

		}

		// positional access : corresponds to pk value
		return values[column];
	}

	public void setValue(int id, Object value) {
		values[id] = value;
	}

}
