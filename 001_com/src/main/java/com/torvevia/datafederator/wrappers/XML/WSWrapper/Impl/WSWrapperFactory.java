/*
 * Creates web-service wrappers for the framework: each getWrapper call builds a new WSWrapperImpl
 * and initialises it with the info node and bootstrap context before returning it.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperFactory;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.WSWrapper;

import java.util.Properties;

/**
 * This class implements the {@link WrapperFactory} interface to
 * instantiate WSWrapperImpl.
 */

public class WSWrapperFactory implements WrapperFactory {

	/**
	 * The properties argument is not used.
	 */
	public Wrapper getWrapper(InfoNode wrapperInfo, Properties properties,
			BootstrapContext context) throws WrapperException {

		final WSWrapper wrapper = new WSWrapperImpl();

		wrapper.init( wrapperInfo, context );

		return wrapper;
	}

	public String getWrapperInfo() {

		// No descriptive wrapper information is supplied.
		return null;
	}
}
