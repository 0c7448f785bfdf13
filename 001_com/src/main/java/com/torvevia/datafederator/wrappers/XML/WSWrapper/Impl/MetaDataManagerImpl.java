/*
 * Keeps the PARAMETERS node and bootstrap context given to init and builds metadata objects from
 * them on request. init must run first for getXMLMetaData to see a node; getWrapperMetaData
 * returns empty metadata while the node is null instead of a WSWrapperMetaDataImpl.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData.WSXMLMetaDataImpl;
import com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaDataManager;
import com.torvevia.datafederator.wrappers.XML.metadata.EmptyWrapperMetaData;

/**
 * Metadata over the PARAMETERS node given to init; before init (no table configured) the wrapper
 * metadata is empty.
 */
public class MetaDataManagerImpl implements MetaDataManager {

	private InfoNode in;

	private BootstrapContext bc;

	public void init(InfoNode params, BootstrapContext bc) throws WrapperException {
		this.in = params;
		this.bc = bc;
	}

	public XMLMetaData getXMLMetaData(WrapperPrincipal principal) {
		// A new WSXMLMetaDataImpl on each call, tied to the caller's principal; nothing is cached.
		return new WSXMLMetaDataImpl(in, bc, principal);
	}

	public WrapperMetaData getWrapperMetaData() throws WrapperException {
		if (in == null) {
			return new EmptyWrapperMetaData();
		}
		return new WSWrapperMetaDataImpl(in);
	}
}
