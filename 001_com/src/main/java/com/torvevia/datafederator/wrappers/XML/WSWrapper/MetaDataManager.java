package com.torvevia.datafederator.wrappers.XML.WSWrapper;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;

/**
 * Gives the metadata of the tables of an XML or web service connector definition.
 */
public interface MetaDataManager {

	/**
	 * @param params the PARAMETERS node of the connector definition
	 */
	public void init(InfoNode params, BootstrapContext bc) throws WrapperException;

	/**
	 * @return the table and column mapping seen by the given user (credentials depend on it)
	 */
	public XMLMetaData getXMLMetaData(WrapperPrincipal principal);

	/**
	 * Unlike getXMLMetaData this takes no principal, so its result cannot depend on the user.
	 */
	public WrapperMetaData getWrapperMetaData() throws WrapperException;
}
