package com.torvevia.datafederator.server.core.configrepository;

import com.torvevia.datafederator.server.legacycore.LeSelectBadXMLException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.server.wrappermanager.WrapperManagerInstallParameters;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  This class is an extension of SAX DefaultHandler with specific callbacks that 
 *  build an object (containing the information contained in the 
 *  XML file) of class Node.
 */

public class XMLParser extends DefaultHandler {
	
    // XML Validation option
    private static final String P_XML_VALIDATION = "core.xmlValidation";
    
    // Entity Expansion Limit option
    private static final String P_ENTITY_EXPANSION_LIMIT = "leselect.core.entityExpansionLimit";

	/**
	 * Per-parse tree state. Because it lives in fields, one instance can run only one parse at a
	 * time.
	 */
	private Node currentNode;
	private Node rootNode;
	private SAXParser parser;

	/**
	 * Creates an object able to parse an XML InputStream and return it
	 * as a structure of type InfoNode.
	 * @throws LeSelectException if a LeSelect system error occurs.
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNode
	 */
	public XMLParser () throws LeSelectException {
		// Validation mode and entity expansion limit come from the install parameters.
		init(getValidationOption(), getEntityExpansionLimit());
	}
	
	/**
	 * Creates an object able to parse an XML InputStream and return it
	 * as a structure of type InfoNode.
	 * @param enableValidation whether the system tries to enable validation
	 * feature
	 * @throws LeSelectException if a LeSelect system error occurs.
	 * @see com.torvevia.datafederator.spi.wrapper.InfoNode
	 */	
	public XMLParser (boolean enableValidation) throws LeSelectException {
		// A limit of 0 leaves the entityExpansionLimit system property untouched.
		init(enableValidation, 0);
	}

	/**
	 * Parses is and returns an InfoNode containing the information in the XML doc.
	 * @param is The InputStream
	 * @return The information of the XML document as a tree of InfoNode objects.
	 * @throws LeSelectBadXMLException if the XML document in the InputStream is syntactically 
	 *  incorrect.
	 * @throws IOException If a I/O error occurs.
	 */
	public InfoNode parse (InputStream is) throws LeSelectBadXMLException, IOException {
		TraceLog.S ("Calling parse from input stream");
		try {
			// This handler receives content callbacks, entity resolution and error reports.
			parser.parse (new InputSource (is), this);
			TraceLog.S ("Returned from parse");
			return rootNode;
		} catch (SAXException e) {
			// Errors thrown from error, fatalError and resolveEntity all arrive here as
			// SAXException.
			throw new LeSelectBadXMLException (e);
		} finally {
			// Resets the state even on failure, so a partial tree is dropped and the next parse
			// starts empty.
			rootNode = null;
			currentNode = null;
		}
	}

	/************* Implementation of SAX DefaultHandler callbacks. ***************/

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		// localName is filled because the factory is namespace aware, so prefixes are dropped. The
		// Node constructor attaches the node to its parent.
		currentNode = new Node (currentNode, localName, atts);
		// The first element started becomes the root.
		if (rootNode == null) {
			rootNode = currentNode;
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName) {
		// After the root closes, currentNode becomes null again.
		currentNode = currentNode.getParent ();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String, java.lang.String)
	 */
	public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {
		
		TraceLog.S("resolveEntity: publicId = " + publicId + " systemId = " + systemId);
        
		try {
            // A malformed systemId raises URISyntaxException, which is ignored, so the entity
            // resolves to empty content.
            URI uri = new URI(systemId);
            // Only the leselect scheme is loaded. Every other entity, including http ones, is
            // replaced by empty content.
            if ("leselect".equals(uri.getScheme())) {
                String filename = uri.getSchemeSpecificPart();
                // For example, "leselect:conf/a.dtd" gives "conf/a.dtd", which StartupParameters
                // maps to a file.
                File f = StartupParameters.getInstance().getFile(filename);
                try {
                    // FileReader decodes with the platform default charset.
                    return new InputSource(new FileReader(f));
                } catch (FileNotFoundException notFound) {
                    // A missing leselect file fails the whole parse instead of falling back to
                    // empty content.
                    throw new SAXException(
                        "Can not resolve entity \""
                            + systemId
                            + "\", file \""
                            + f
                            + "\" not found.");
                }
            }
        } catch (URISyntaxException e) {
            // Ignore exception.
        }        
        TraceLog.S("Entity not in leselect scheme, resolved as empty content");
		return new InputSource(new StringReader(""));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
	 */
	public void warning (SAXParseException ex) throws SAXException {
		// Warnings are only logged and parsing continues.
		TraceLog.S ("[Warning] "+exceptionToString (ex));
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
	 */
	public void error (SAXParseException ex) throws SAXException {
		// Recoverable errors, including validation errors, are made fatal by throwing.
		throw new SAXException (exceptionToString (ex));
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError (SAXParseException ex) throws SAXException {
		throw new SAXException (exceptionToString (ex));
	}
	
	protected String exceptionToString (SAXParseException ex) {
		StringBuffer sb = new StringBuffer ();
		String systemId = ex.getSystemId ();
		if (systemId != null) {
			int index = systemId.lastIndexOf ('/');
			if (index != -1) 
				systemId = systemId.substring (index + 1);
			sb.append (systemId);
		}
		sb.append (':');
		sb.append (ex.getLineNumber ());
		sb.append (':');
		sb.append (ex.getColumnNumber ());
		sb.append (": ");
		sb.append (ex.getMessage ());
		return sb.toString ();
	}

	/***************** End of implementation of SAX DefaultHandler callbacks ****************/

	/********************** Other methods *****************************/

    private void init(boolean enableValidation, int entityExpansionLimit)
        throws LeSelectException {
        if (entityExpansionLimit > 0) {
            // This sets a process-wide property that is not restored here, so it also affects
            // other XML parsing in the JVM.
            System.setProperty("entityExpansionLimit", String.valueOf(entityExpansionLimit));
        }
		SAXParserFactory factory = SAXParserFactory.newInstance ();
		// Required so startElement receives a non-empty localName.
		factory.setNamespaceAware (true);
		try {
			// If the feature cannot be set, the failure is only logged and the parser is still
			// built.
			factory.setFeature("http://xml.org/sax/features/validation", enableValidation);
		} catch (SAXException e) {
			TraceLog.Warning (e, "Warning: can not activate validation feature");
		} catch (ParserConfigurationException pce) {
			TraceLog.Warning (pce, "Warning: can not activate validation feature");
		}
		try {
			parser = factory.newSAXParser ();
		} catch (SAXException e) {
			throw new LeSelectInternalException ("Can not create XML parser");
		} catch (ParserConfigurationException pce) {
			throw new LeSelectInternalException ("Can not create XML parser");
		}
		TraceLog.S ("Constructed parser");
		currentNode = null;
		rootNode = null;
    }
    
	private boolean getValidationOption() throws LeSelectException {
        String validation = WrapperManagerInstallParameters.getInstance().getString(P_XML_VALIDATION);
		// Matching is case-insensitive. OPTIONAL behaves like NONE, and any other value throws.
		if (validation.equalsIgnoreCase("MANDATORY"))
			return true;
		if (validation.equalsIgnoreCase("NONE"))
			return false;
		if (validation.equalsIgnoreCase("OPTIONAL")) {
			TraceLog.Warning("Value 'OPTIONAL' for '" + P_XML_VALIDATION + "' is deprecated. Ignoring.");
			return false;
		}
		throw new LeSelectInternalException ("Invalid value for parameter'"
				+P_XML_VALIDATION+"': "+validation);
	}
    
    private int getEntityExpansionLimit() throws LeSelectException {
        // A value of 0 or less leaves the JVM default limit in place.
        return WrapperManagerInstallParameters.getInstance().getInt(P_ENTITY_EXPANSION_LIMIT);
    }
}
