package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class responsible with parsing XML files following SAX approach
 */
public class XMLFileParser extends DefaultHandler {
	private SAXParser parser = null;

	private XMLReader reader = null;

	private String xsdFileName;

	private boolean first;

	/**
	 * default constructor
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public XMLFileParser() throws ParserConfigurationException, SAXException {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		this.parser = factory.newSAXParser();
		this.reader = this.parser.getXMLReader();
		// The parser reports its events to this object, so startElement below is called during
		// parse.
		this.reader.setContentHandler(this);
		this.first = false;
		this.xsdFileName = null;
	}

	/**
	 * parses the given input stream
	 * 
	 * @param is
	 *            the input stream
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parse(InputStream is) throws SAXException, IOException {
		// A parser instance keeps the first flag across calls, so a second parse on the same
		// object never reads the schema location again.
		this.reader.parse(new InputSource(is));
	}

	/**
	 * only attended event - retrieves the location of the schema from the xml
	 * attributes - just of the root element
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		TraceLog.S("Got element:" + qName);
		// Only the first element, the root, is examined; later elements leave the stored location
		// untouched.
		if (!this.first) {
			this.first = true;
			if (attrs.getValue(XMLSchemaElements.NAMESPACESCHEMALOCATION) != null) {
				// location for schema in case of namespace
				final String value = attrs
						.getValue(XMLSchemaElements.NAMESPACESCHEMALOCATION);
				// Keeps the text after the first space, i.e. the schema location in a "namespace
				// location" pair; a value with no space makes indexOf return -1 and substring
				// throw.
				this.xsdFileName = value.substring(value.indexOf(" ")).trim();
			} else if (attrs.getValue(XMLSchemaElements.NONAMESPACESCHEMALOCATION) != null) {
				// location of schema in case of no-namespace
				this.xsdFileName = attrs
						.getValue(XMLSchemaElements.NONAMESPACESCHEMALOCATION);
			}
		}
	}

	public void startDocument() throws SAXException {

	}

	public void endDocument() throws SAXException {

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

	}

	/**
	 * getter for the XSD file name
	 * 
	 * @return
	 */
	public String getSchemaLocation() {
		return this.xsdFileName;
	}
}
