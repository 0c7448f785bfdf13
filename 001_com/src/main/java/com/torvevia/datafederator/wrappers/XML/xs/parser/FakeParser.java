/*
 * Checks an XML document against a fixed list of unprefixed XML Schema element names through SAX
 * callbacks. init creates the reader and must run before any parse, because parse(InputStream)
 * uses it. Both file-based parse methods record a directory, open a stream and delegate to
 * parse(InputStream). That method installs this object as content handler, resets badType, runs
 * the parse and throws if startElement flagged any element. It returns null on success, and I/O or
 * SAX failures become XMLException through XMLExceptionFactory.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FakeParser extends DefaultHandler implements XSParser
{

	/**
	 * The flag lives on the instance and is shared by every parse through it, so parses on one
	 * FakeParser must not overlap.
	 */
	private boolean badType;

	/**
	 * Null until init runs; parse(InputStream) dereferences it.
	 */
	private XMLReader reader;
	private SAXParserFactory factory = SAXParserFactory.newInstance();

	/**
	 * Directory of the last file opened by path; parse(String) keeps the previous value when no
	 * separator follows the first character.
	 */
	private String directoryPath;

	public FakeParser()
	{
		this.badType=false;		
	}

	/**
		 * initializes the underlying SAX parser
		 */
	public void init() throws XMLException
	{
		try
		{
			// external entities and DTDs are never resolved
			this.factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			this.reader = this.factory.newSAXParser().getXMLReader();
		}
		catch (SAXException saxe)
		{
		  // Both configuration failures surface as the same parse error, carrying only the
		  // localized message.
		  throw XMLExceptionFactory.errorXMLParse(saxe.getLocalizedMessage());
		}
		catch (ParserConfigurationException pce)
		{
		  throw XMLExceptionFactory.errorXMLParse(pce.getLocalizedMessage());
		}
	}

	/**
		 * End handler of the SAX parser at the element level
		 */
	public void endElement(String namespaceURI, String localName, String rawName) throws SAXException
	{
		// XMLSchema elements
		if (XMLSchemaComponents.XMLELEMENT.equals(rawName))
		{
			return;
		}
		
		if (XMLSchemaComponents.XMLATTRIBUTE.equals(rawName))
		{
			return;
		}

		if (XMLSchemaComponents.COMPLEXTYPE.equals(rawName))
		{
			return;
		}

		if (XMLSchemaComponents.SIMPLETYPE.equals(rawName))
		{
			return;
		}

		if (XMLSchemaComponents.COMPLEXCONTENT.equals(rawName))
		{
			return;
		}
		
		if (XMLSchemaComponents.SIMPLECONTENT.equals(rawName))
		{
			return;
		}

		if (XMLSchemaComponents.SEQUENCE.equals(rawName))
		{
			return;
		}
		
		if (XMLSchemaComponents.CHOICE.equals(rawName))
		{
			return;
		}

		if (XMLSchemaComponents.ALL.equals(rawName))
		{
			return;
		}
		
		if (XMLSchemaComponents.RESTRICTION.equals(rawName))
		{
			return;
		}
		
		if (XMLSchemaComponents.ATTRIBUTEGROUP.equals(rawName))
		{
			return;
		}
		
		if (XMLSchemaComponents.EXTENSION.equals(rawName))
		{
			return;
		}
		
		if (XMLSchemaComponents.GROUP.equals(rawName))
		{
			return;
		}
		
		if (XMLSchemaComponents.INCLUDE.equals(rawName))
		{
			return;
		}
	}

	/**
	 * flags any element that is not a recognized unprefixed XML Schema component
	 */
	public void startElement(String namespaceURI, String localName, String qname, Attributes attributes) throws SAXException
	{
		// XMLSchema elements
		if (XMLSchemaComponents.XMLSCHEMA.equals(qname))
		{
			return;
		}

		if (XMLSchemaComponents.XMLELEMENT.equals(qname))
		{
			return;
		}
		
		if (XMLSchemaComponents.XMLATTRIBUTE.equals(qname))
		{
			return;
		}

		if (XMLSchemaComponents.COMPLEXTYPE.equals(qname))
		{
			return;
		}

		if (XMLSchemaComponents.SIMPLETYPE.equals(qname))
		{
			return;
		}

		if (XMLSchemaComponents.COMPLEXCONTENT.equals(qname))
		{
			return;
		}
		
		if (XMLSchemaComponents.SIMPLECONTENT.equals(qname))
		{
			return;
		}

		if (XMLSchemaComponents.SEQUENCE.equals(qname))
		{
			return;
		}
		
		if (XMLSchemaComponents.CHOICE.equals(qname))
		{
			return;
		}

		if (XMLSchemaComponents.ALL.equals(qname))
		{
			return;
		}
		
		if (XMLSchemaComponents.RESTRICTION.equals(qname))
		{
			return;
		}
		
		if (XMLSchemaComponents.EXTENSION.equals(qname))
		{
			return;
		}
	
		if (XMLSchemaComponents.ATTRIBUTEGROUP.equals(qname))
		{
			return;
		}
		
		if (XMLSchemaComponents.GROUP.equals(qname))
		{
			return;
		}
		
		if (XMLSchemaComponents.INCLUDE.equals(qname))
		{
			return;
		}
		
		// Reached only when the raw qualified name matches none of the names above, so a prefixed
		// name such as xs:element lands here too; the flag is read after the parse ends.
		this.badType = true;
	}

	/**
	 * parses an XML file given its path
	 */
	public XSObject parse(String filePath) throws XMLException
	{
		// indexOf finds the first separator, so dir/s.xsd gives directoryPath dir, while a path
		// starting with one, such as /a/s.xsd, leaves directoryPath unchanged.
		if (filePath.indexOf(File.separatorChar) > 0)
		{
			this.directoryPath = filePath.substring(0,filePath.lastIndexOf(File.separatorChar));
		}

		try
		{
			// Only the open can throw FileNotFoundException here; it becomes an invalid-path error
			// naming the given path.
			InputStream inputStream = new FileInputStream(filePath);
			return parse(inputStream);
		}
		catch (FileNotFoundException exc)
		{
			throw XMLExceptionFactory.invalidFilePathError(filePath);
		}
	}

	/**
	 * parses an XML file given its directory and file name
	 */
	public XSObject parse(String dictionaryFilePath,
						   String fileName) throws XMLException
	{
		// Unlike parse(String), the directory is stored before the open, even if the file then
		// turns out to be missing.
		this.directoryPath = dictionaryFilePath;
		try
		{
			InputStream inputStream =
				new FileInputStream(new File(dictionaryFilePath, fileName));

			return parse(inputStream);
		}
		catch (FileNotFoundException exc)
		{
			throw XMLExceptionFactory.invalidFilePathError(dictionaryFilePath+ " | " + fileName);
		}
	}

	/**
	 * parses an XML using an InputStream; only checks that every element is a
	 * known XML Schema component and builds no schema object
	 */
	public XSObject parse(InputStream inputStream) throws XMLException
	{
		// Set on each call, so the reader's callbacks always update this object's badType.
		reader.setContentHandler(this);

		// Reset here so a flag left by an earlier bad document does not fail this one.
		this.badType=false;
		try
		{
			reader.parse(new InputSource(inputStream));
		}
		catch (IOException ioexc)
		{		  
		  throw XMLExceptionFactory.inputStreamError(ioexc.getLocalizedMessage());		  
		}
		catch (SAXException saxe)
		{		  
		  throw XMLExceptionFactory.errorXMLParse(saxe.getLocalizedMessage());		  
		}

		// The SAX parse itself succeeded, but at least one element was unrecognized; the error
		// carries no element name.
		if (this.badType) throw XMLExceptionFactory.notRecognizedXSTypeError("");

		// Valid input yields null, so callers learn only pass or exception.
		return null;
	}

	public void setNoNamespaceReferences(List l)
	{
		
	}
}
