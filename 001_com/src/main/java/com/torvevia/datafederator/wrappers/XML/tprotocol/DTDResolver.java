/*
 * SAX entity resolver that builds an input source from the system ID when it starts with
 * "leselect:", using the text after that prefix, and returns null otherwise so the parser falls
 * back to its default resolution.
 */
package com.torvevia.datafederator.wrappers.XML.tprotocol;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class DTDResolver implements EntityResolver 
{ 
	public InputSource resolveEntity (String publicID, String systemID) 
	throws SAXException, IOException { 
		System.out.println("Resolve entity");	    
		if (systemID.startsWith("leselect:")) {
			return new InputSource(systemID.substring("leselect:".length() + 1));
		}
		else 
			return null; 
	}
}
