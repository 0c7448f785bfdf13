package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.util.Map;

/**
 * this interface defines the base class forthe XMLWrapper
 */
public interface XMLWrapper extends Wrapper {

	/**
	 * initialisation method for the wrapper
	 * @param node
	 * @param ctx
	 * @throws WrapperException
	 */
	public void init(InfoNode node, BootstrapContext ctx)
			throws WrapperException;

	/**
	 * Tells whether a schema is set; getSchemaAsString depends on it.
	 */
	public boolean isSchemaConfigured();

	public String getSchemaAsString();

	public Map getMetaData();

	public QueryManager getQueryManager();

	public DataAccessManager getDataAccessManager();

	/**
	 * Tells whether metadata is set; getMetaData depends on it.
	 */
	public boolean isMetadataconfigured();

	public InfoNode getInfoNode();

}
