package com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData;

/**
 * Description of the web service of a connector: its WSDL and the schemas it uses.
 */
public interface ServiceMetaData {

	public WSDLDescriptor getWSDLDescriptor();
}
