/*
 * Turns a location string into a URI: a path naming an existing local file becomes a file URI, and
 * anything else is parsed as a URI string or reported as an invalid resource identifier.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Resource;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class FileLocator {
 
	
	public static URI getFileURI(String locationDescriptor) throws XMLException{
		URI uri=null;
		File f = new File(locationDescriptor);
		if (f.exists()) {
			// detects local file
			uri = f.toURI();

		} else {
			// detect URL/URI string
			try {
				// The string is not checked for existence here, so a relative string such as a
				// missing file path still parses as a relative URI.
				uri = new URI(locationDescriptor);

			} catch (URISyntaxException se) {
				throw XMLExceptionFactory.invalidResourceIdentifierException(locationDescriptor);
			}
		}

		return uri;
	}

}
