/*
 * Presents one table node as a single-row cursor: next returns true once when the node exists and
 * false after that, and the getters read its NAME and DESCRIPTION attributes.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * Table metadata over a single table node; next() yields it at most once.
 */
public class WSWrapperTableMetaDataImpl implements TablesMetaData{

	private InfoNode in;
	protected InfoNode currentInfoNode;
	private boolean first = false;
	
	public WSWrapperTableMetaDataImpl(InfoNode in) throws WrapperException{
		this.in = in;
		// Example: a found table gives next() true and then false; a null node gives false at
		// once.
		if(in==null)
			first = false;
		else
			first = true;
	}
	
	public String getTableDescription() throws WrapperException {
		return in.getAttributeValue("DESCRIPTION");
	}

	public String getCatalog() throws WrapperException {
		return null;
	}

	public String getSchema() throws WrapperException {
		return null;
	}

	public String getTable() throws WrapperException {
		return in.getAttributeValue("NAME");
		}
	public boolean next() throws WrapperException {
		if(first){
			first = false;
			return true;
		}
		return false;
	}
	public void close() {
	}

	public String getTableType() throws WrapperException {
		return null;
	}
}
