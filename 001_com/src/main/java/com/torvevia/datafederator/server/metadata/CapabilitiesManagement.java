package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.legacycore.Capabilities;

/**
 * Give access to the capabilities management
 */
public interface CapabilitiesManagement {

	/**
	 * Gets the capabilities
	 * 
	 * @param catalog
	 *            the catalog to get capabilities for
	 * @return the capabilities
	 * @throws MetaDataException
	 *             in case of any error
	 */
	public Capabilities getCapabilities(Source catalog)
			throws MetaDataException;

}
