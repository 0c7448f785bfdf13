/*
 * Lists every TABLE child of the given node as cursor rows, handing that enumeration to
 * AbstractMetaDataImpl.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.TablesMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.AbstractMetaDataImpl;

public class WSWrapperTablesMetaDataImpl extends AbstractMetaDataImpl
	implements TablesMetaData
{
	public WSWrapperTablesMetaDataImpl(InfoNode in){
		// The node must not be null, since its TABLE elements are requested here.
		super(in.getElements("TABLE"));
	}
	public String getTableDescription() throws WrapperException {
		// Description and name both come from attributes of the inherited currentInfoNode.
		return this.currentInfoNode.getAttributeValue("DESCRIPTION");
	}
	public String getCatalog() throws WrapperException {
		return null;
	}
	public String getSchema() throws WrapperException {
		return null;
	}
	public String getTable() throws WrapperException {
		return this.currentInfoNode.getAttributeValue("NAME");
	}
	public String getTableType() throws WrapperException {
		return null;
	}
}
