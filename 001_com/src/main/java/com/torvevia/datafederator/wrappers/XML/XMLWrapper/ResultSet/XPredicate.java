/*
 * A yes-or-no test over one tuple of cell objects, which may fail with XMLException.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;

public interface XPredicate {
	
	boolean isTrue(Object[] tuple) throws XMLException;

}
