package com.torvevia.datafederator.wrappers.XML.Commons.ResultSet;

import com.torvevia.datafederator.wrappers.XML.xpath.resultset.WritableXTuple;

/**
 * Interface qui définit un accés par label au valeur d'un tuple.
 *
 */
public interface NamedXTuple extends WritableXTuple{
	
	/**
	 * Returns null when the label is not a column of the tuple.
	 */
	public Object getValue(String qualifiedColumnName);
}
