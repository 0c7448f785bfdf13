/*
 * Wraps one parsed XML schema and answers lookups about its elements and types. The constructor
 * parses the schema text with a GenericSchemaParser and keeps both the raw text and the resulting
 * XSSchema; later calls read from one or the other. Roots come from a fresh XSSchemaReader on each
 * call. Element lookups and virtual nodes wrap XSElement objects in XMLNodeTreeImpl trees named
 * "element:" plus the element name. The name listings rescan the raw text with an XML pull parser
 * instead of using the parsed model, and a static printer dumps a node tree to standard output.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNodeTree;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.MapperException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParser;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl.GenericSchemaParser;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl.XSElementImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class wrapping all logic of manipulating an XML schema
 * 
 */
public class XSSchemaManager {

	/**
	 * The factory is built from the class named by the system property. The constructor turns
	 * namespace awareness off, so tag names reach the scanners with their prefix still attached,
	 * and the scanners strip it by hand.
	 */
	private XmlPullParserFactory factory = XmlPullParserFactory.newInstance(System.getProperty("org.xmlpull.v1.XmlPullParserFactory"),
			null);

	/**
	 * Raw schema text, kept so that getElementNameSet and getDescOfType can rescan it.
	 */
	private String schemaString;

	private XSSchema schema;

	private String[] untreatedSchemaTypes;

	private int id;

	public XSSchemaManager(int pid, String schemaString, NamedNodeMap defintionsAttributes) throws XmlPullParserException,
			MapperException, SAXException, ParserConfigurationException {
		super();
		factory.setNamespaceAware(false);
		this.schemaString = schemaString;

		// The parser is initialised before parsing, and the parsed schema is initialised before
		// the untreated types are read off the parser; getRoots and the lookups below use this
		// parsed schema.
		XSParser xsparser = new GenericSchemaParser(pid, defintionsAttributes);
		xsparser.init();

		StringReader reader = new StringReader(schemaString);
		InputSource is=new InputSource(reader);
		schema = xsparser.parse(is);
		schema.init();
		untreatedSchemaTypes = xsparser.getUntreatedSchemaTypes();
		this.id = pid;
	}

	int getID() {
		return id;
	}

	public List<XMLNodeTreeImpl> getRoots() {

		XSSchemaReader reader = new XSSchemaReader(schema);

		return reader.getRoots();
	}

	void setMultiSchemaManager(XSMultiSchemaManager xsmm) {
		schema.setMultiSchemaManager(xsmm);
	}

	public String[] getUntreatedXMLTypes() {
		return untreatedSchemaTypes;
	}

	public XSType getSchemaType(String typeName) {
		return schema.getLocalBuiltinType(typeName);
	}

	/**
	 * Builds an element that exists only in memory, carrying the name and type attributes a
	 * declaration would have and no parent node, then wraps it with the same true flag used for
	 * every node this class builds.
	 */
	XMLNodeTreeImpl createVirtualNodeOfType(String nodeName, String typeName) {
		Map<String, String> newAtts = new HashMap<String, String>();
		newAtts.put("type", typeName);
		newAtts.put("name", nodeName);
		String qName = "element:" + nodeName;
		XSElementImpl el = new XSElementImpl("element", null, newAtts, schema);
		return new XMLNodeTreeImpl(qName, el, this.schema, true);
	}

	/**
	 * Same as createVirtualNodeOfType but without a type attribute.
	 */
	XMLNodeTreeImpl createVirtualNode(String nodeName) {
		String qName = "element:" + nodeName;
		Map<String, String> newAtts = new HashMap<String, String>();
		newAtts.put("name", nodeName);

		XSElementImpl el = new XSElementImpl("element", null, newAtts, schema);
		return new XMLNodeTreeImpl(qName, el, this.schema, true);
	}

	public String getTargetNamespace() {
		return schema.getTargetNamespace();
	}

	/**
	 * Each global element becomes a node. The LinkedHashSet keeps declaration order and drops a
	 * node that equals an earlier one under XMLNodeTreeImpl equality. A null element array yields
	 * an empty array.
	 */
	XMLNodeTree[] getSchemaElements() throws MapperException {
		XSElement[] elements = schema.getElements();
		Set<XMLNodeTree> elems = new LinkedHashSet<XMLNodeTree>();
		if (elements != null) {
			for (int i = 0; i < elements.length; i++) {
				String qName = "element:" + elements[i].getName();
				XMLNodeTree xn = new XMLNodeTreeImpl(qName, elements[i], this.schema, true);
				elems.add(xn);

			}
		}

		return elems.toArray(new XMLNodeTree[elems.size()]);
	}

	/**
	 * Returns a node for the first global element with a matching name, or null when nothing
	 * matches or the schema has no elements. elementName must not be null, since equals is called
	 * on it.
	 */
	XMLNodeTreeImpl getSchemaElement(String elementName) {
		XSElement[] elements = schema.getElements();
		if (elements == null)
			return null;
		for (int i = 0; i < elements.length; i++) {
			if (elementName.equals(elements[i].getName())) {
				String qName = "element:" + elements[i].getName();
				return new XMLNodeTreeImpl(qName, elements[i], this.schema, true);
			}
		}
		return null;
	}

	/**
	 * Initialises the node before reading its children, then counts matches at every depth: each
	 * child adds one if its name matches, plus the count of its own subtree. Example: a root with
	 * children A and B, where B also holds an A, gives 2 for "A". The root must be an
	 * XMLNodeTreeImpl or the cast fails.
	 */
	int getElementOccurences(XMLNodeTree root, String elementName) throws NotSupportedBaseTypeException {
		((XMLNodeTreeImpl) root).init();
		XMLNodeTree[] childNodes = root.getChildNodes();
		int occurences = 0;
		for (int i = 0; i < childNodes.length; i++) {
			if (childNodes[i].getName().equals(elementName)) {
				occurences++;

			}
			occurences += getElementOccurences(childNodes[i], elementName);
		}
		return occurences;
	}

	/**
	 * Scans the raw text, so it finds element declarations at any depth, local ones included. The
	 * part up to the first colon is dropped, so "xs:element" becomes "element" while a name with
	 * no colon stays whole, and the match ignores case. Each name appears once, in first-seen
	 * order.
	 */
	String[] getElementNameSet() throws XmlPullParserException, IOException {
		XmlPullParser xpp = factory.newPullParser();

		int eventType = xpp.getEventType();
		Set<String> elementNames = new LinkedHashSet<String>();
		xpp.setInput(new StringReader(schemaString));
		do {

			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				name = name.substring(name.indexOf(':') + 1);
				if ("element".equalsIgnoreCase(name)) {
					String elName = xpp.getAttributeValue(null, "name");
					if (elName != null) {
						elementNames.add(elName);
					}
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		return elementNames.toArray(new String[elementNames.size()]);
	}

	String[] getTypeNames() {
		return null;
	}

	/**
	 * Uses the same scan as getElementNameSet but collects the name attribute of complexType tags,
	 * in first-seen order and without repeats.
	 */
	String[] getDescOfType(String typeName) throws XmlPullParserException, IOException {
		XmlPullParser xpp = factory.newPullParser();

		int eventType = xpp.getEventType();
		Set<String> elementNames = new LinkedHashSet<String>();
		xpp.setInput(new StringReader(schemaString));
		do {

			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				name = name.substring(name.indexOf(':') + 1);
				if ("complexType".equalsIgnoreCase(name)) {
					String elName = xpp.getAttributeValue(null, "name");
					if (elName != null) {
						elementNames.add(elName);
					}
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		return elementNames.toArray(new String[elementNames.size()]);
	}

	/**
	 * Like getSchemaElement, but returns the parsed XSElement itself instead of a node wrapping
	 * it.
	 */
	XSElement getXSElement(String elementName) {
		XSElement[] elements = schema.getElements();
		if (elements == null)
			return null;
		for (int i = 0; i < elements.length; i++) {
			if (elementName.equals(elements[i].getName())) {

				return elements[i];

			}
		}
		return null;

	}

	/**
	 * The counter is shared by every call of printXMLNodeTree and is not reset here, so numbering
	 * carries on from one printout to the next.
	 */
	static int nodeNumber = 0;

	/**
	 * Prints the node, returns at attributes before the counter moves, then lists attribute names
	 * and recurses into children. The passed list holds child names already visited, so each name
	 * is expanded once per printout even if it recurs or the tree loops back. A null list starts a
	 * new one.
	 */
	static void printXMLNodeTree(XMLNodeTree root, List<String> passed) throws NotSupportedBaseTypeException {
		System.out.println(" Node " + nodeNumber + ':' + root.getName());

		if (root.isAttribute()) {
			return;
		}
		nodeNumber++;
		if (passed == null)
			passed = new LinkedList<String>();
		XMLNodeTree[] atts = root.getAttributes();
		if (atts != null) {
			System.out.println("      Attributes:");
			for (int i = 0; i < atts.length; i++) {
				System.out.println("                att:" + atts[i].getName());

			}
		}

		XMLNodeTree[] descs = root.getChildNodes();

		if (descs != null) {
			System.out.println("      <descendants name=\"" + root.getName() + "\">");
			for (int i = 0; i < descs.length; i++) {
				if (!passed.contains(descs[i].getName())) {
					passed.add(descs[i].getName());
					printXMLNodeTree(descs[i], passed);
				}
			}
			System.out.println("      </descendants name=\"" + root.getName() + "\">");
		} else {
			return;
		}

	}

	

}
