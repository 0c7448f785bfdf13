/*
 * Contract for a queried XML table: init takes a union query and properties, and createResultSet
 * yields the XResultSet to iterate. Column-index methods give types, sizes, counts and XPPRSID
 * positions; EQPredicateImpl uses getPredicateColumnXPPRSID as a tuple array index, with -1
 * meaning no slot. A column can instead carry a system value, checked first through the
 * is...SystemValue methods.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet;

import com.torvevia.datafederator.spi.wrapper.WrapperUnionQuery;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XResultSet;

import java.util.List;
import java.util.Map;

public interface XTable {
	
	void init(WrapperUnionQuery query,Map properties) throws XMLException;
	
	XResultSet createResultSet() throws XMLException;
	
	List getProjectedColumnXPPRSID(int columnIndex) throws XMLException;
	
	int getPredicateColumnXPPRSID(int columnIndex) throws XMLException;
	
	List getXPPKeyIDList();
	
	int getColumnType(int columnIndex) throws XMLException;
	
	int getColumnSize(int columnIndex) throws XMLException;
	
	int getColumnCount() throws XMLException;
	
	boolean isProjectedColumnSystemValue(int columnIndex);
	
	Object getProjectedColumnSystemValue(int columnIndex);

	boolean isPredicateColumnSystemValue(int columnIndex);
	
	Object getPredicateColumnSystemValue(int columnIndex);
	
	void incrementFileID();
	
	void setCurrentStreamName(String name);
    
    boolean satisfyPredicate(Object[] tuple) throws XMLException;
	
	boolean isAggResultSet();
	
	XFunction getAggFunction();
}
