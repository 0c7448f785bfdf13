/*
 * Holds an InfoNodeEnumeration and steps through it for subclasses. Each next() that finds another
 * element stores it in currentInfoNode and returns true. When none is left it returns false and
 * keeps the last node, and close() does nothing.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

public abstract class AbstractMetaDataImpl {
private InfoNodeEnumeration ine;
protected InfoNode currentInfoNode;

public AbstractMetaDataImpl(InfoNodeEnumeration pine) {
  ine = pine;
}

public boolean next() throws WrapperException{
	if (ine.hasMoreElements()) {
		currentInfoNode = ine.nextElement();
		return true;
	}
	else return false;
}

public void close() {      
}
}
