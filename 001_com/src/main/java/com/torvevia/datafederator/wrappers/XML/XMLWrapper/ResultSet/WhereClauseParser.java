/*
 * Turns where clause text into a WhereClause, using a map of predicate columns; any failure
 * surfaces as XMLException.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet;

import com.torvevia.datafederator.spi.wrapper.WhereClause;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

import java.util.Map;

public interface WhereClauseParser {

	public WhereClause getWhereClause(Map predicateColumnsMap, String whereClauseText)throws XMLException;	
	
}
