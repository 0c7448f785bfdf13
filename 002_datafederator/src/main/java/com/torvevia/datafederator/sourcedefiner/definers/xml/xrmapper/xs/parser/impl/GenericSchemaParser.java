/*
 * SAX handler that turns an XML Schema document into a tree of XS objects rooted at an
 * XSSchemaImpl. startElement strips the prefix from each element name, builds the matching node,
 * adds it to current and descends into it; endElement climbs back to the parent for the same
 * names, so current tracks the innermost recognized open component. Names with no branch are only
 * recorded in uncoveredTypes and never become current, so their recognized descendants attach to
 * the nearest recognized ancestor. init must run before any parse, since it creates the reader;
 * each parse resets the uncovered flag and returns the schema field.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.MapperException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.MapperExceptionHelper;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl.XSMultiSchemaManager;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAnnotation;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttributeGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSDocumentation;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParser;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSRestriction;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.NamedNodeMap;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GenericSchemaParser extends DefaultHandler implements XSParser {

	/**
	 * Root of the tree built by the last parse; it is kept between parses.
	 */
	private XSSchema schema;

	/**
	 * Innermost open recognized component; null until the schema root starts.
	 */
	private XSObject current;

	private XMLReader reader;

	/**
	 * Shared factory: the constructor and init configure it, and init builds the reader from it.
	 */
	private SAXParserFactory factory = SAXParserFactory.newInstance();

	private String directoryPath;

	/**
	 * True once the current parse meets an element name with no branch; parse resets it, and
	 * startElement uses it to start a fresh set.
	 */
	private boolean foundUncovered;
	
	private Set<String> uncoveredTypes;

	private NamedNodeMap additionalAttributes;

	private XSMultiSchemaManager mmanager;

	/**
	 * Node whose text is being gathered in textBuffer; when text arrives for another node the
	 * buffer is cleared.
	 */
	private XSObject textOwner;

	private StringBuilder textBuffer = new StringBuilder();

	/**
	 * Passed to each XSSchemaImpl this parser creates.
	 */
	int id;

	/**
	 * Namespace awareness is off, so SAX reports raw qualified names such as xs:element, which is
	 * why every name goes through normalizeQName.
	 */
	public GenericSchemaParser(int pid, NamedNodeMap pAdditionalAttributes) {

		factory.setNamespaceAware(false);
		this.additionalAttributes = pAdditionalAttributes;
		this.id = pid;
	}

	/**
	 * Must be called before parse, which uses the reader created here; the features are set first
	 * so the reader is built with them.
	 */
	public void init() throws SAXException, ParserConfigurationException {

		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader = factory.newSAXParser().getXMLReader();

	}

	// strips the namespace prefix, if any
	private String normalizeQName(String qName) {
		// The > 0 test leaves a name with a leading colon unchanged; otherwise everything after
		// the first colon is kept, e.g. xs:element gives element and a:b:c gives b:c.
		if (qName.indexOf(":") > 0) {
			return qName.substring(qName.indexOf(":") + 1);
		}
		return qName;

	}

	/**
	 * Each recognized component name moves current to its parent, mirroring the push in
	 * startElement; schema and unrecognized names fall through without moving it, which keeps
	 * pushes and pops balanced.
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		qName = normalizeQName(qName);

		if (XMLSchemaComponents.XML_ELEMENT.equals(qName)) {

			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.XML_ATTRIBUTE.equals(qName)) {
			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.COMPLEX_TYPE.equals(qName)) {

			current = current.getParent();

			return;
		}

		if (XMLSchemaComponents.SIMPLE_TYPE.equals(qName)) {

			current = current.getParent();

			return;
		}

		if (XMLSchemaComponents.COMPLEX_CONTENT.equals(qName)) {

			current = current.getParent();

			return;
		}
		if (XMLSchemaComponents.SIMPLE_CONTENT.equals(qName)) {

			current = current.getParent();

			return;
		}
		if (XMLSchemaComponents.SEQUENCE.equals(qName)) {
			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.CHOICE.equals(qName)) {
			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.ALL.equals(qName)) {
			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.RESTRICTION.equals(qName)) {
			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.ATTRIBUTE_GROUP.equals(qName)) {
			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.EXTENSION.equals(qName)) {
			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.GROUP.equals(qName)) {
			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.ANNOTATION.equals(qName)) {
			current = current.getParent();
			return;
		}

		if (XMLSchemaComponents.DOCUMENTATION.equals(qName)) {
			current = current.getParent();
			return;
		}

	}

	/**
	 * SAX may deliver one text node in several chunks. Chunks for the same node are joined before
	 * the text is set, and text that is whitespace only is not set.
	 */
	public void characters(char[] ch, int start, int length) {

		// Text that arrives before the schema root starts is dropped.
		if (current != null) {
			// The buffer is cleared only when text arrives for a different node, e.g. chunks "ab"
			// and "c " for one documentation node give the text abc.
			if (current != textOwner) {
				textOwner = current;
				textBuffer.setLength(0);
			}
			textBuffer.append(ch, start, length);
			String s = textBuffer.toString();

			// Each chunk sets the trimmed text gathered so far, so after the last chunk the node
			// holds the full value; whitespace-only input leaves any earlier text in place.
			if (s.trim().length() > 0) {

				current.setText(s.trim());

			}

		}

	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

		qName = normalizeQName(qName);

		Map<String,String> attrs = getAttributeMap(atts);

		// A schema root replaces the schema field and becomes current; the tree built under it is
		// what parse returns.
		if (XMLSchemaComponents.XML_SCHEMA.equals(qName)) {
			schema = new XSSchemaImpl(id, XMLSchemaComponents.XML_SCHEMA,
					attrs, additionalAttributes);

			current = schema;
			return;

		}

		// Each recognized branch follows the same pattern: build the node with current as parent
		// and the shared schema, add it under current, then make it current so its children nest
		// inside it.
		if (XMLSchemaComponents.XML_ELEMENT.equals(qName)) {
			XSElementImpl el = new XSElementImpl(
					XMLSchemaComponents.XML_ELEMENT, current, attrs, schema);
			current.addChild(el);
			current = el;
			return;

		}

		if (XMLSchemaComponents.XML_ATTRIBUTE.equals(qName)) {
			XSAttributeImpl att = new XSAttributeImpl(
					XMLSchemaComponents.XML_ATTRIBUTE, current, attrs, schema);
			current.addChild(att);
			current = att;

			return;

		}
		if (XMLSchemaComponents.COMPLEX_TYPE.equals(qName)) {
			XSComplexTypeImpl type = new XSComplexTypeImpl(
					XMLSchemaComponents.COMPLEX_TYPE, current, attrs, schema);
			current.addChild(type);
			current = type;

			return;

		}

		if (XMLSchemaComponents.SIMPLE_TYPE.equals(qName)) {

			XSSimpleTypeImpl type = new XSSimpleTypeImpl(
					XMLSchemaComponents.SIMPLE_TYPE, current, attrs, schema);
			current.addChild(type);
			current = type;

			return;

		}

		if (XMLSchemaComponents.COMPLEX_CONTENT.equals(qName)) {

			XSComplexContentTypeImpl xscc = new XSComplexContentTypeImpl(
					XMLSchemaComponents.COMPLEX_CONTENT, current, attrs, schema);

			current.addChild(xscc);

			current = xscc;

			return;
		}

		if (XMLSchemaComponents.SIMPLE_CONTENT.equals(qName)) {
			XSSimpleContentTypeImpl xssc = new XSSimpleContentTypeImpl(
					XMLSchemaComponents.SIMPLE_CONTENT, current, attrs, schema);
			current.addChild(xssc);
			current = xssc;

			return;
		}

		if (XMLSchemaComponents.SEQUENCE.equals(qName)) {

			XSSequenceImpl type = new XSSequenceImpl(
					XMLSchemaComponents.SEQUENCE, current, attrs, schema);
			current.addChild(type);

			current = type;
			return;

		}

		if (XMLSchemaComponents.CHOICE.equals(qName)) {
			XSChoiceImpl type = new XSChoiceImpl(XMLSchemaComponents.CHOICE,
					current, attrs, schema);
			current.addChild(type);
			current = type;
			return;

		}

		if (XMLSchemaComponents.ALL.equals(qName)) {
			XSAllImpl type = new XSAllImpl(XMLSchemaComponents.ALL, current,
					attrs, schema);
			current.addChild(type);
			current = type;
			return;

		}

		if (XMLSchemaComponents.RESTRICTION.equals(qName)) {
			XSRestriction res = new XSRestrictionImpl(
					XMLSchemaComponents.RESTRICTION, current, attrs, schema);
			current.addChild(res);
			current = res;
			return;

		}

		if (XMLSchemaComponents.EXTENSION.equals(qName)) {
			XSExtensionImpl res = new XSExtensionImpl(
					XMLSchemaComponents.EXTENSION, current, attrs, schema);
			current.addChild(res);
			current = res;
			return;
		}

		if (XMLSchemaComponents.ATTRIBUTE_GROUP.equals(qName)) {
			XSAttributeGroup ag = new XSAttributeGroupImpl(
					XMLSchemaComponents.ATTRIBUTE_GROUP, current, attrs, schema);
			current.addChild(ag);
			current = ag;
			return;

		}

		if (XMLSchemaComponents.GROUP.equals(qName)) {
			XSGroup g = new XSGroupImpl(XMLSchemaComponents.GROUP, current,
					attrs, schema);
			current.addChild(g);
			current = g;
			return;

		}

		if (XMLSchemaComponents.ANNOTATION.equals(qName)) {

			XSAnnotation g = new XSAnnotationImpl(
					XMLSchemaComponents.ANNOTATION, current, attrs, schema);
			current.addChild(g);
			current = g;
			return;
		}

		if (XMLSchemaComponents.DOCUMENTATION.equals(qName)) {

			XSDocumentation g = new XSDocumentationImpl(
					XMLSchemaComponents.DOCUMENTATION, current, attrs, schema);
			current.addChild(g);
			current = g;
			return;
		}

		// Unrecognized names, such as import or unique, are collected but not pushed; the set is
		// created for the first one in each parse because parse resets foundUncovered.
		if (!foundUncovered) {
			uncoveredTypes = new HashSet<String>();
		}
		foundUncovered = true;
		uncoveredTypes.add(qName);
	}

	// "type" and "name" values are stored without namespace prefix
	Map<String,String> getAttributeMap(Attributes atts) {
		Map<String,String> table = new Hashtable<String,String>();
		// Every attribute is copied by qualified name; only type and name values lose their
		// prefix, e.g. type="xs:string" is stored as string while ref keeps its prefix.
		for (int i = 0; i < atts.getLength(); i++) {
			if ("type".equals(atts.getQName(i))
					|| "name".equals(atts.getQName(i))) {

				table.put(atts.getQName(i),
						normalizeQName(atts.getValue(i)));

			} else {
				table.put(atts.getQName(i), atts.getValue(i));
			}
		}
		return table;
	}

	public XSSchema parse(String fileName) throws MapperException {

		// directoryPath changes only when a separator appears after the first character; otherwise
		// the value from an earlier call stays.
		if (fileName.indexOf(File.separatorChar) > 0) {

			directoryPath = fileName.substring(0, fileName
					.lastIndexOf(File.separatorChar));
		}

		try {
			// A missing file becomes a MapperException naming the file.
			return parse(new FileInputStream(fileName));

		} catch (FileNotFoundException e) {
			throw MapperExceptionHelper.createMapperException(
					GenericSchemaParser.class,
					"The File was not found :" + fileName);
		}

	}

	public XSSchema parse(InputStream is) throws MapperException {

		// The handler is set on every call, and foundUncovered is reset so getUntreatedSchemaTypes
		// reports only this parse.
		this.reader.setContentHandler(this);

		this.foundUncovered = false;
		
		try {
			this.reader.parse(new InputSource(is));
		} catch (IOException e) {

			throw MapperExceptionHelper.createMapperException(
					GenericSchemaParser.class, " I/O Exception");

		} catch (SAXException e) {
			// The SAX error is printed to stderr, and the thrown MapperException carries only a
			// fixed message.
			e.printStackTrace();
			throw MapperExceptionHelper.createMapperException(
					GenericSchemaParser.class, " SAX parse Exception");
		}

		if (foundUncovered) {

			StringBuffer types = new StringBuffer();

			for (Iterator<String> it = this.uncoveredTypes.iterator(); it.hasNext();) {
				types.append(it.next() + "; ");

			}

		}

		// If the document had no schema root, this is whatever schema the field held from an
		// earlier parse, or null on a new parser.
		return this.schema;

	}

	/**
	 * Same flow as the InputStream overload, with the caller's InputSource passed to the reader as
	 * is.
	 */
	public XSSchema parse(InputSource is) throws MapperException {
		this.reader.setContentHandler(this);

		this.foundUncovered = false;
		
		try {
			this.reader.parse(is);
		} catch (IOException e) {

			throw MapperExceptionHelper.createMapperException(
					GenericSchemaParser.class, " I/O Exception");

		} catch (SAXException e) {
			e.printStackTrace();
			throw MapperExceptionHelper.createMapperException(
					GenericSchemaParser.class, " SAX parse Exception");
		}

		if (foundUncovered) {

			StringBuffer types = new StringBuffer();

			for (Iterator<String> it = this.uncoveredTypes.iterator(); it.hasNext();) {
				types.append(it.next() + "; ");

			}

		}

		return this.schema;

	}
	
	/**
	 * Returns the unrecognized names from the last parse, each once and in HashSet order, or null
	 * when there were none.
	 */
	public String[] getUntreatedSchemaTypes(){
		
		if (foundUncovered) {
			
			return this.uncoveredTypes.toArray(new String[this.uncoveredTypes.size()]);
			
		}
		return null;
		
	}

}
