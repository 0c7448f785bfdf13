package com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.SOAP;

/**
 * @brief Class defining various constants for the SOAP request creation.
 */
public class SOAPConstants
{
	/** URI of the SOAP namespace */
	public static final String SOAP_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/envelope/";
}
