/*
 * Declares no methods; XMLTypeFactory.createXMLType uses it as its return type.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.MetaData;

public interface XMLType {

}
