/*
 * Presents two named tuples as one row: each lookup, by column name or by position, returns the
 * first tuple's value unless it is null, in which case the second tuple's value is returned.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.ResultSet;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

// this class does not support modifying methods
public class ComposedNamedXTuple implements NamedXTuple {
	
	private NamedXTuple[] comp;
	
	public ComposedNamedXTuple(NamedXTuple arg1, NamedXTuple arg2) {
		super();
		this.comp=new NamedXTuple[2];
		comp[0] = arg1;
		comp[1] = arg2;
		
	}

	/**
	 * The first tuple is queried twice on a hit, so its lookup must not depend on call count; a
	 * stored null in the first tuple falls through to the second.
	 */
	public Object getValue(String qualifiedColumnName) {
		if (comp[0].getValue(qualifiedColumnName)!=null)
			return comp[0].getValue(qualifiedColumnName);
		else
			return comp[1].getValue(qualifiedColumnName);
	}
	

	public Object getValue(int column) throws WrapperException {
		if (comp[0].getValue(column)!=null)
			return comp[0].getValue(column);
		else
			return comp[1].getValue(column);
	}

	public void setValue(int id, Object value) {
	}

}
