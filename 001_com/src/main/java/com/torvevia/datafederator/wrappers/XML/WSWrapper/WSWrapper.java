package com.torvevia.datafederator.wrappers.XML.WSWrapper;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData.ServiceMetaData;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.QueryManager;

/**
 * The web service connector: a wrapper configured by the PARAMETERS node of its definition.
 */
public interface WSWrapper extends Wrapper {

	/**
	 * Takes the same kind of node and context as MetaDataManager.init.
	 */
	public void init(InfoNode nodeInfo, BootstrapContext bc) throws WrapperException;

	/**
	 * @return the WSDL of the service and its schemas, or null when no WSDL connection is configured
	 */
	public ServiceMetaData getServiceMetaData() throws XMLException;

	/**
	 * Unlike the getters beside it, its contract gives no null case, so callers here expect a
	 * manager.
	 */
	public MetaDataManager getMetaDataManager();

	/**
	 * @return null when no table is configured
	 */
	public QueryManager getQueryManager();
}
