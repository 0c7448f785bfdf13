package com.torvevia.datafederator.wrappers.XML.WSWrapper.WSDL;

/**
 * This class defines the different string
 * constants used for WSDL processing
 *
 */
public class WSDLConstants {

	/**
	 * Namespace of WSDL 1.1 elements, used as the default in WSDLNamespaceContext.
	 */
	public static final String WSDL_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/";

	public static final String SOAP_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/soap/";

	/**
	 * Transport URI of SOAP over HTTP, distinct from the SOAP binding namespace above.
	 */
	public static final String SOAP_HTTP_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/http";

}
