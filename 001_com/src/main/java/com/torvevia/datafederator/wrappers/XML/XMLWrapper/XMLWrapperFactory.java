/*
 * Creates XML wrappers for the wrapper SPI. Each getWrapper call builds a new XMLWrapperImpl and
 * initialises it with the given info node and bootstrap context before returning it.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperFactory;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl.XMLWrapperImpl;

import java.util.Properties;

/**
 * The XMLWrapperFactory class is responsible with creating instances of
 * XMLWrapper Objects
 */
public class XMLWrapperFactory implements WrapperFactory {

	public Wrapper getWrapper(final InfoNode node, final Properties prop,
			final BootstrapContext ctx) throws WrapperException {
		final XMLWrapper w = new XMLWrapperImpl();

		// Initialisation happens before the wrapper is handed out, so a WrapperException from init
		// reaches the caller instead of a half-built wrapper.
		w.init(node, ctx);

		return w;
	}

	public String getWrapperInfo() {
		return null;
	}

}
