/*
 * Reads an XML Schema document with SAX and builds a tree of XSObject nodes rooted at a "schema"
 * node. The parse overloads narrow a path down to one input stream: the first stream's parse runs
 * the SAX callbacks, then it resolves outside references through the collected imports and
 * includes. startElement and endElement share the current cursor, pushing a child for each handled
 * tag and returning to its parent on the matching close. The list of solved references is
 * consulted before parsing and handed to imports, so a file already in it is not parsed again.
 * init must run before any parse, because it creates the SAX parser.
 */
package com.torvevia.datafederator.wrappers.XML.xs.parser;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.ConnectionConfig;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.XMLInputStreamListFactory;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This the generic XML Schema parser.
 *
 */

public class XSGenericSchemaParser extends DefaultHandler implements XSParser
{
	/**
	 * Tag-name set chosen by the root element's prefix; every later tag comparison goes through
	 * it, so it must be set before any non-root tag arrives.
	 */
	private XMLSchemaElements schemaElements;
	private XSObject schema;
	/**
	 * Cursor into the tree: startElement moves it down to each new node and endElement moves it
	 * back to the parent.
	 */
	private XSObject current;
	private XMLReader reader;
	private SAXParser sp;
	private SAXParserFactory factory = SAXParserFactory.newInstance();
	private String directoryPath;
	private String filename;
	/**
	 * Set when a tag outside the handled and ignored sets is seen; parse(InputStream) clears it
	 * before each parse and checks it after the externals are resolved.
	 */
	private boolean foundUncovered;
	private List uncoveredTypes;
	/**
	 * Import and include nodes kept in document order, so solveExternals can visit them after SAX
	 * parsing has finished.
	 */
	private List imports = new LinkedList();
	private List includes = new LinkedList();
	/**
	 * Absolute paths of schema files already parsed or being parsed; checked and extended in
	 * parse(String, String) and passed to every import.
	 */
	private List solvedReferences;
	/**
	 * True while inside an annotation, so that its contents add no nodes to the tree and never
	 * move the cursor.
	 */
	private boolean omitElements;
	/**
	 * Prefixed references (prefix:name) gathered from nodes as they are created, to be resolved
	 * against the imports.
	 */
	private List namespaceRefs;
	/**
	 * Unprefixed names that must be found in this schema or pulled in from its includes.
	 */
	private List nonamespaceRefs;
	private ConnectionConfig cc;

	/**
	 * Starts with an empty list of solved references, so this parser has its own record of visited
	 * files.
	 */
	public XSGenericSchemaParser(ConnectionConfig cc)
	{
		solvedReferences = new LinkedList();
		omitElements = false;
		namespaceRefs = new LinkedList();
		nonamespaceRefs = new LinkedList();
		this.cc = cc;
	}

	/**
	 * Uses the caller's list of solved references, so several parsers share one record of visited
	 * files.
	 */
	public XSGenericSchemaParser(ConnectionConfig cc, List ref)
	{
		solvedReferences = ref;
		omitElements = false;
		namespaceRefs = new LinkedList();
		nonamespaceRefs = new LinkedList();
		this.cc = cc;
	}

	/**
	 * Init a <code>Generic Schema Parser<code>
	 *
	 * @throws XMLException
	 * 
	 */
	public void init() throws XMLException
	{
		// The parser created here is the one parse(InputStream) uses; any failure, such as an
		// unsupported feature, is rethrown as a parse error.
		try
		{
			// external entities are not resolved while reading schema documents
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.sp = factory.newSAXParser();
			this.reader = factory.newSAXParser().getXMLReader();
		}
		catch (Exception e)
		{
			throw XMLExceptionFactory.errorXMLParse(e
					.getLocalizedMessage());
		}
	}

	/**
	 * Set references that are the name attribute value of xs:element or xs:type
	 * elements that appear in a schema document that has no namespace. Therefore,
	 * when this schema is included in another schema having a namespace, you must
	 * ensure that these references are resolved before parsing their parent.
	 * For example: <br>
	 * Document A has no target namespace, and it defines Carrera as element name;
	 * so when referenced from a document B having target namespace NSB (eg. b:Carrera)
	 * these Carrera reference must be solved and added to document B's content before
	 * parsing B. <br> 
	 * 
	 * @param refs a list containing references 
	 */
	public void setNoNamespaceReferences(final List refs)
	{
		// Appends each given name to the unprefixed references, keeping any already collected;
		// they are resolved in solveExternals after the next parse.
		for (int i = 0; i < refs.size(); i++)
		{
			nonamespaceRefs.add(refs.get(i));
			if (TraceLog.S.wouldTrace())
			{
				TraceLog.S("Adding ref:" + (String)refs.get(i));
			}
		}
	}
	
	/**
	 * This method overrides the {@link org.xml.sax.ContentHandler#endElement
	 * 	endElement} method in the <code>DefaultHandler</code>
	 * 
	 * @param uri  The Namespace URI,
	 * @param localName  The local name (without prefix),
	 * @param qName     The qualified name (with prefix).
	 * @throws SAXException if there's an error processing the event.
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		// An annotation close is checked first, so that omitting stops before the cursor logic
		// runs.
		if (this.schemaElements.annotation.equals(qName))
		{
			omitElements = false;
			return;
		}
		// Each name below is one that startElement turns into a node, and every such node moves
		// the cursor down; the two lists must stay the same, or the cursor would drift away from
		// the element actually being closed.
		if (!omitElements)
		{
			if (this.schemaElements.xmlElement.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.xmlAttribute.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.complexType.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.simpleType.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.complexContent.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.simpleContent.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.sequence.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.choice.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.all.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.restriction.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.attributeGroup.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.extension.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.group.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.include.equals(qName))
			{
				this.current = this.current.getParent();
			}
			else if (this.schemaElements.xsimport.equals(qName))
			{
				this.current = this.current.getParent();
			}
		}
	}


	/**
	 * This method overrides the {@link org.xml.sax.ContentHandler#startElement
	 *       	startElement} method in the <code>DefaultHandler</code>. 
	 * it is invoked when the XML parser finds the opening tag of a XML element 
	 * 
	 * @param uri  The Namespace URI,
	 * @param localName  The local name (without prefix),
	 * @param qName     The qualified name (with prefix).
	 *          This is the same as localName; this is because 
	 *          Namespace processing is not being performed. 
	 *          But see SAX2.
	 * @param atts  The attributes from the element 
	 * @throws SAXException if there's an error processing the event.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException
	{
		// Attributes are copied into a map before the root check because the schema node needs
		// them too.
		Map attrs = this.getAttributeMap(atts);
		// The root tag picks the tag-name set: "xsd:schema", "xs:schema" or unprefixed "schema";
		// it also creates a new root node and points the cursor at it.
		if ("xsd:schema".equals(qName))
		{
			schemaElements = new XMLSchemaElementsXSD();
			schema = new XSObjectImpl("schema", null, attrs, null);
			current = schema;
			return;
		}
		else if ("xs:schema".equals(qName))
		{
			schemaElements = new XMLSchemaElementsXS();
			schema = new XSObjectImpl("schema", null, attrs, null);
			current = schema;
			return;
		}
		else if ("schema".equals(qName))
		{
			schemaElements = new XMLSchemaElementsNP();
			schema = new XSObjectImpl("schema", null, attrs, null);
			current = schema;
			return;
		}
		
		// Checked before the omit test, so an annotation always switches omitting on, whatever
		// came before it.
		if (this.schemaElements.annotation.equals(qName))
		{
			omitElements = true;
			return;
		}
		
		if (!omitElements)
		{
			if (this.schemaElements.xmlElement.equals(qName))
			{
				// The node's parent is the cursor, and the node is given the schema root;
				// getExternalRefs fills the two reference lists that solveExternals works through
				// later.
				XSObject el = new XSObjectImpl("element", current, attrs, schema);
				el.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(el);
				current = el;
				return;
			}
			else if (this.schemaElements.xmlAttribute.equals(qName))
			{
				XSObject att = new XSObjectImpl("attribute", current, attrs, schema);
				att.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(att);
				current = att;
				return;
			}
			else if (this.schemaElements.complexType.equals(qName))
			{
				XSObject type = new XSObjectImpl("complexType", current, attrs, schema);
				type.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(type);
				current = type;
				return;
			}
			else if (this.schemaElements.simpleType.equals(qName))
			{
				XSObject type = new XSObjectImpl("simpleType", current, attrs, schema);
				type.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(type);
				current = type;
				return;
			}
			else if (this.schemaElements.complexContent.equals(qName))
			{
				XSObject xscc = new XSObjectImpl("complexContent", current, attrs, schema);
				xscc.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(xscc);
				current = xscc;
				return;
			}
			else if (this.schemaElements.simpleContent.equals(qName))
			{
				XSObject xssc = new XSObjectImpl("simpleContent", current, attrs, schema);
				xssc.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(xssc);
				current = xssc;
				return;
			}
			else if (this.schemaElements.sequence.equals(qName))
			{
				XSObject type = new XSObjectImpl("sequence", current, attrs, schema);
				type.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(type);
				current = type;
				return;
			}
			else if (this.schemaElements.choice.equals(qName))
			{
				XSObject type = new XSObjectImpl("choice", current, attrs, schema);
				type.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(type);
				current = type;
				return;
			}
			else if (this.schemaElements.all.equals(qName))
			{
				XSObject type = new XSObjectImpl("all", current, attrs, schema);
				type.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(type);
				current = type;
				return;
			}
			else if (this.schemaElements.restriction.equals(qName))
			{
				XSObject res = new XSObjectImpl("restriction", current, attrs, schema);
				res.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(res);
				current = res;
				return;
			}
			else if (this.schemaElements.extension.equals(qName))
			{
				XSObject ext = new XSObjectImpl("extension", current, attrs, schema);
				ext.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(ext);
				current = ext;
				return;
			}
			else if (this.schemaElements.attributeGroup.equals(qName))
			{
				XSObject ag = new XSObjectImpl("attributeGroup", current, attrs, schema);
				ag.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(ag);
				current = ag;
				return;
			}
			else if (this.schemaElements.group.equals(qName))
			{
				XSObject g = new XSObjectImpl("group", current, attrs, schema);
				g.getExternalRefs(namespaceRefs, nonamespaceRefs);
				current.addChild(g);
				current = g;
				return;
			}
			else if (this.schemaElements.include.equals(qName))
			{
				// Includes and imports are recorded, not expanded, during parsing; their content
				// is fetched only in solveExternals, after the whole document has been read.
				XSIncludeImpl include = new XSIncludeImpl("include", current, attrs, schema);
				includes.add(include);
				current.addChild(include);
				current = include;
				return;
			}
			else if (this.schemaElements.xsimport.equals(qName))
			{
				XSImportImpl xsimport = new XSImportImpl("import", current, attrs, schema);
				imports.add(xsimport);
				current.addChild(xsimport);
				current = xsimport;
				return;
			}
			else if (this.schemaElements.list.equals(qName)
					|| this.schemaElements.union.equals(qName)
					|| this.schemaElements.length.equals(qName)
					|| this.schemaElements.minLength.equals(qName)
					|| this.schemaElements.maxLength.equals(qName)
					|| this.schemaElements.pattern.equals(qName)
					|| this.schemaElements.enumeration.equals(qName)
					|| this.schemaElements.whiteSpace.equals(qName)
					|| this.schemaElements.maxInclusive.equals(qName)
					|| this.schemaElements.maxExclusive.equals(qName)
					|| this.schemaElements.minExclusive.equals(qName)
					|| this.schemaElements.minInclusive.equals(qName)
					|| this.schemaElements.totalDigits.equals(qName) 
					|| this.schemaElements.fractionDigits.equals(qName)
					|| this.schemaElements.annotation.equals(qName)
					|| this.schemaElements.notation.equals(qName)
					|| this.schemaElements.appinfo.equals(qName)
					|| this.schemaElements.documentation.equals(qName)
					|| this.schemaElements.any.equals(qName)
					|| this.schemaElements.anyAttribute.equals(qName))
			{
				//TODO treat these items
			}
			else
			{
				// The list is created fresh on the first unknown tag of a parse, so names from an
				// earlier parse do not carry over.
				if(!foundUncovered)
				{
					uncoveredTypes = new Vector();
				}
				foundUncovered = true;
				uncoveredTypes.add(qName);
			}
		}
	}

	/**
	 * Keys are qualified attribute names, so "xmlns:b" and "name" are stored as they appear; a
	 * repeated key keeps the last value.
	 */
	private Map getAttributeMap(Attributes atts)
	{
		Map table = new Hashtable();
		for (int i = 0; i < atts.getLength(); i++)
		{
			table.put(atts.getQName(i), atts.getValue(i));
		}
		return table;
	}

	/**
	 * Resolves outside references in two stages: prefixed ones against each import, then
	 * unprefixed ones against each include. It runs only after the whole document has been read,
	 * because it depends on the reference lists and on the full set of imports and includes.
	 */
	private void solveExternals()
			throws XMLException
	{
		if(TraceLog.S.wouldTrace())
		{
			TraceLog.S("Imports size:" + imports.size());
			TraceLog.S("Includes size:" + includes.size());
			TraceLog.S("Schema size:" + this.schema.getChildren().size());
			if(this.namespaceRefs != null)
			{
				TraceLog.S("Namespace Refs size:" + this.namespaceRefs.size());
			}
		}
		
		for (int i = 0; i < imports.size(); i++)
		{
			XSImportImpl importObj = (XSImportImpl) imports.get(i);
			// Each import is set up with this parser's directory and the shared solved references,
			// so files reached through it are not parsed twice.
			importObj.init(directoryPath, this.cc, solvedReferences);
			List namespaceRefsToRemove = new LinkedList();
			for (int j = 0; j < namespaceRefs.size(); j++)
			{
				if(TraceLog.S.wouldTrace())
				{
					TraceLog.S("Solving namespace ref:"+(String)namespaceRefs.get(j));
				}
				// Each prefixed reference is expected to have the form prefix:name; for example
				// "b:Carrera" splits into prefix "b" and name "Carrera", and "b" is looked up
				// among the root's namespace declarations.
				String prefix = ((String)namespaceRefs.get(j)).substring(0,((String)namespaceRefs.get(j)).indexOf(":"));
				String refName = ((String)namespaceRefs.get(j)).substring(((String)namespaceRefs.get(j)).indexOf(":")+1);
				String namespace = this.schema.getNamespaceForPrefix(prefix);
				if(namespace != null)
				{
					// A reference is extracted only from the import whose namespace matches, and
					// it is then marked as resolved.
					if(importObj.getNamespace().equals(namespace))
					{
						if(TraceLog.S.wouldTrace())
						{
							TraceLog.S("Found namespace:"+namespace);
						}
						importObj.extractRef(prefix, refName);
						namespaceRefsToRemove.add(namespaceRefs.get(j));
					}
				}
				else
				{
					if(TraceLog.S.wouldTrace())
					{
						TraceLog.S("Searching wihtout namespace");
					}
					// When the prefix has no declared namespace, every import is asked for the
					// reference, and it is never marked as resolved.
					importObj.extractRef(prefix, refName);
				}
			}
			// Removal waits until the scan for this import is over, so removing entries does not
			// shift the indices the loop above still uses.
			for(int k = 0; k < namespaceRefsToRemove.size(); k++)
			{
				namespaceRefs.remove(namespaceRefsToRemove.get(k));
			}
			importObj.free();
		}
		
		// Drops unprefixed references that the schema already defines as direct children; i--
		// undoes the index shift after a removal. For example, with [A, B] and A defined, A is
		// removed, i goes back to 0, and B is checked next.
		for(int i = 0; i < nonamespaceRefs.size(); i++)
		{
			if(this.schema.hasChild((String)nonamespaceRefs.get(i)))
			{
				nonamespaceRefs.remove(i);
				i--;
			}
		}
		
		// Includes are opened only when some unprefixed reference is still unresolved.
		if(nonamespaceRefs.size()>0)
		{
			for (int i = 0; i < includes.size(); i++)
			{
				XSIncludeImpl include = (XSIncludeImpl) includes.get(i);
				// The remaining references are handed to the include before init, and the include
				// is freed after its extractions, before the next one is opened.
				include.addRefs(nonamespaceRefs);
				include.init(directoryPath, this.cc);
				if(TraceLog.S.wouldTrace())
				{
					TraceLog.S("Treating include:"+include.getSchemaLocation());
				}
				for(int j = 0; j < nonamespaceRefs.size(); j++)
				{
					String refName = (String)nonamespaceRefs.get(j);
					if(TraceLog.S.wouldTrace())
					{
						TraceLog.S("Solving NO Namespace Ref:"+refName);
					}
					// The check is repeated for each include, so a name that is by now a child of
					// the schema is not extracted again.
					if(!this.schema.hasChild(refName))
					{
						include.extractRef(refName);
					}
				}
				include.free();
			}
		}
		TraceLog.S("Finished includes");
	}

	/**
	 * Parse the input XML Schema.
	 *
	 * @throws XMLException
	 *        if there's an error processing the event.
	 */
	public XSObject parse(String urlStr) throws XMLException
	{
		// The parent directory becomes the base for relative locations in imports and includes; a
		// bare name such as "a.xsd" has no parent and is rejected.
		File f = new File(urlStr);
		if(f==null)
		{
			throw XMLExceptionFactory.invalidFilePathError(urlStr);
		}
		if(f.getParentFile() != null)
		{
			directoryPath = f.getParentFile().getAbsolutePath();
		}
		else
		{
			throw XMLExceptionFactory.invalidFilePathError(f.getAbsolutePath());
		}
		
		return this.parse(directoryPath,f.getName());
	}

	public XSObject parse(String filepath, String filename) throws XMLException
	{
		if(TraceLog.S.wouldTrace())
		{
			TraceLog.S("Parsing:"+filepath+"#"+filename);
		}
		
		// The connection config decides the absolute path used as the key in solvedReferences.
		String refPath= cc.getAbsolutePath(filepath,filename);
		
		if (!solvedReferences.contains(refPath))
		{
			if(TraceLog.S.wouldTrace())
			{
				TraceLog.S("Added to solvedReferences:"+refPath);
			}
			// The path is recorded before parsing starts, so a schema that reaches itself again
			// through imports gets null back instead of recursing.
			solvedReferences.add(refPath);
			
			directoryPath = filepath;
			this.filename = filename;
			InputStreamList isl = XMLInputStreamListFactory	.
				createInputStreamList(filepath,filename,this.cc);
			isl.open();	
			// Only the first stream of the list is parsed; a list with no streams raises the
			// invalid-access error.
			if(isl.hasMoreStreams())
			{
				if(TraceLog.S.wouldTrace())
				{
					TraceLog.S("XMLWrapper/GenericSchemaParser:"+filepath+"#"+filename);
				}
				return parse(isl.getNextStream());
			}
			throw XMLExceptionFactory.errorINVALIDFILEACCESSPARAMETERSERROR(filepath,filename);
		}
		else
		{
			if(TraceLog.S.wouldTrace())
			{
				TraceLog.S("Already in solvedReferences:"+refPath);
			}
			// null means the file was already handled; callers have to allow for it.
			return null;
		}
	}

	public XSObject parse(InputStream is) throws XMLException
	{
		foundUncovered = false;
		try 
		{
			sp.parse(new InputSource(is),this);
		}
		catch(IOException e)
		{
			throw XMLExceptionFactory.inputStreamError(e.getLocalizedMessage());
		}
		catch(SAXException e)
		{
			throw XMLExceptionFactory.errorXMLParse(e.getLocalizedMessage());
		}
		
		// Externals are resolved before unknown tags are reported, so an unknown tag fails the
		// call only after the imports and includes have been processed.
		solveExternals();
		if(foundUncovered)
		{
			// Builds the message from every unknown tag name in the order met, each followed by ";
			// ", for example "xs:key; xs:unique; ".
			StringBuffer types = new StringBuffer();
			for(int i = 0; i < uncoveredTypes.size(); i++)
			{
				types.append((String)uncoveredTypes.get(i)+"; ");
			}
			throw XMLExceptionFactory.notRecognizedXSTypeError(types.toString());
		}
		
		// Returns the root node of the tree built by the SAX callbacks during this parse.
		return this.schema;
	}
}
