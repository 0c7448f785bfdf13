package com.torvevia.datafederator.wrappers.XML.WSWrapper.WSDL;

import java.io.InputStream;

import org.w3c.dom.Node;

/**
 * this interface defines how wsdls are parsed inside the XML Wrapper
 * 
 */
public interface WSDLParser {

	/**
	 * parsing method
	 * 
	 * @param in the input stream for the wsdl to parse
	 * 
	 * @return a node of the parsed wsdl document
	 */
	public Node parse(InputStream in);

}
