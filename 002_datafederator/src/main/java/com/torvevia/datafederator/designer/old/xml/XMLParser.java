package com.torvevia.datafederator.designer.old.xml;

import com.torvevia.datafederator.sourcedefiner.ParsingConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML Parser
 * 
 */
public class XMLParser extends DefaultHandler {

	private Node currentNode;

	private Node rootNode;

	private SAXParser parser;

	/**
	 * Constructor
	 * 
	 * @throws ParsingConfigurationException
	 */
	public XMLParser() throws ParsingConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = factory.newSAXParser();
		} catch (SAXException saxExp) {
			throw ParsingConfigurationException.createConfigurationException(saxExp);
		} catch (ParserConfigurationException parsExp) {
			throw ParsingConfigurationException.createConfigurationException(parsExp);
		}
		currentNode = null;
		rootNode = null;
	}

	/**
	 * Parse a file
	 * 
	 * @param fileName The name of the file to parse
	 * @return The root of the InfoNode tree
	 * @throws IOException
	 * @throws SAXException
	 */
	public InfoNode parse(String fileName) throws IOException, SAXException {
		Node n;
		try (FileInputStream fis = new FileInputStream(fileName)) {
			parser.parse(new InputSource(fis), this);
		} finally {
			// State is cleared after each parse, even a failed one, so the next parse starts a
			// new tree.
			n = rootNode;
			rootNode = null;
			currentNode = null;
		}
		return n;
	}

	/**
	 * Parse a file
	 * 
	 * @param file The file to parse
	 * @return The root of the InfoNode tree
	 * @throws IOException
	 * @throws SAXException
	 */
	public InfoNode parse(File file) throws IOException, SAXException {
		Node n;
		try (FileInputStream fis = new FileInputStream(file)) {
			parser.parse(new InputSource(fis), this);
		} finally {
			n = rootNode;
			rootNode = null;
			currentNode = null;
		}
		return n;
	}

	/**
	 * Parse from a stream
	 * 
	 * @param is The input stream to parse
	 * @return The root of the InfoNode tree
	 * @throws IOException
	 * @throws SAXException
	 */
	public InfoNode parse(InputStream is) throws IOException, SAXException {
		// The caller keeps ownership of the stream; unlike the file variants, it is not closed
		// here.
		Node n;
		try {
			parser.parse(new InputSource(is), this);
		} finally {
			n = rootNode;
			rootNode = null;
			currentNode = null;
		}
		return n;
	}

	/**
	 * Parse from a reader
	 * 
	 * @param reader The reader to parse from
	 * @return The root of the InfoNode tree
	 * @throws IOException
	 * @throws SAXException
	 */
	public synchronized InfoNode parse(Reader reader) throws IOException, SAXException {
		// Only this overload is synchronized; the others share the same parser and node fields
		// without locking.
		Node n;
		try {
			parser.parse(new InputSource(reader), this);
		} finally {
			n = rootNode;
			rootNode = null;
			currentNode = null;
		}
		return n;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		// Nodes are named by qName, so prefixes stay part of the name; the first element opened
		// becomes the root.
		currentNode = new Node(currentNode, qName, atts);
		if (rootNode == null) {
			rootNode = currentNode;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Climbing back to the parent keeps currentNode at the innermost open element.
		currentNode = currentNode.getParent();
	}

}
