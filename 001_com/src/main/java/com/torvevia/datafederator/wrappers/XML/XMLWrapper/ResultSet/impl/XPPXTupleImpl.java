/*
 * Represents one row read from XML streams. It holds the raw per-stream values and resolves query
 * column numbers to them through the owning table's column-to-stream mapping and system values.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.util.List;

public class XPPXTupleImpl  implements XTuple{

	private XTable table;
	private Object[] values;
	
	
	public XPPXTupleImpl(Object[] tuple, XTable table){
		values=tuple;
		this.table=table;
	}
	
	/**
	 * @see com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple#getValue(int)
	 */
	public Object getValue(int column) throws WrapperException {
		
		// System columns are answered by the table before values is consulted, so they work even
		// when values is null.
		if ((table != null) && (table.isProjectedColumnSystemValue(column))) //System value
			return table.getProjectedColumnSystemValue(column);
		if (values != null) { //not system value
			if (table == null)
				return values[column];
			List ids=table.getProjectedColumnXPPRSID(column);
			if (ids != null) {
				// A column maps to several IDs when a key has alternative paths. The first
				// non-null value in list order wins: IDs [2, 3] with values[2] null return
				// values[3]. If all are null, control falls through to null.
				if (ids.size() > 1){
					for (int i=0; i< ids.size(); i++){
						int id=((Integer)ids.get(i)).intValue();
						if (values[id] != null)
							return values[id];
					}
				}
				else if (ids.size()>0) {
					return values[((Integer) ids.get(0)).intValue()];
				}
			}
		}
		return null;
	}

}
