package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.legacycore.LeSelectBadXMLException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.StringEnumeration;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMLParser is a handy XML parser
 */
class XMLParser extends DefaultHandler
{

  /**
   * A Node represent an XML node: - getName() returns the tag name, -
   * getElements() returns an enumeration of node elements in the order they were
   * found in the document - getAttributes() returns an enumeration of the
   * node's attributes names - getAttributeValue() returns the value of an
   * attribute - toString() returns a pretty printed form of the node
   */
  class Node implements InfoNode
  {

    /** The parent node */
    private Node parent;

    /** The node name */
    private String name;

    /** Some attributes. */
    private AttributesImpl atts;

    /** List of sub nodes */
    private Vector<Node> elements;

    /**
     * Constructs a node. The node is added to its parent list of elements
     * 
     * @param parent
     *          The parent node
     * @param name
     *          The node name
     * @param attributes
     *          Some attributes
     */
    Node(Node parent, String name, Attributes attributes)
    {
      this.parent = parent;
      // Tag names are stored uppercased with the English locale, so lookups and tag filters must
      // use uppercase. The fixed locale stops a locale such as Turkish from changing the letter I.
      this.name = name.toUpperCase(Locale.ENGLISH);

      // Copy uppercase attributes
      this.atts = new AttributesImpl();
      int len = attributes.getLength();
      for (int i = 0; i < len; i++)
      {
        // Attribute names are uppercased like tag names, and the namespace URI is dropped. Values
        // keep their original case.
        this.atts.addAttribute("",
            attributes.getLocalName(i).toUpperCase(Locale.ENGLISH), attributes
            .getQName(i).toUpperCase(Locale.ENGLISH), attributes.getType(i),
            attributes.getValue(i));
      }
      this.elements = new Vector<Node>();

      if (parent != null)
      {
        // Registering with the parent here keeps each child list in document order, because SAX
        // opens tags in that order.
        parent.elements.addElement(this);
      }
    }

    /**
     * Gets the parent node
     * 
     * @return The parent node
     */
    Node getParent()
    {
      return this.parent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.spi.wrapper.InfoNode#getName()
     */
    public String getName()
    {
      return this.name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.spi.wrapper.InfoNode#getAttributes()
     */
    public StringEnumeration getAttributes()
    {
      return new StringEnumerationImpl(this.atts);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.spi.wrapper.InfoNode#getAttributeValue(java.lang
     * .String)
     */
    public String getAttributeValue(String name)
    {
      // The name is uppercased to match the stored keys. An unknown attribute gives null.
      String v = this.atts.getValue(name.toUpperCase(Locale.ENGLISH));
      return v;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.spi.wrapper.InfoNode#getElements()
     */
    public InfoNodeEnumeration getElements()
    {
      // A null tag means no filter, so every child is enumerated.
      return new InfoNodeEnumerationImpl(this.elements, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.spi.wrapper.InfoNode#getElements(java.lang.String)
     */
    public InfoNodeEnumeration getElements(String tag)
    {
      return new InfoNodeEnumerationImpl(this.elements, tag);
    }

    /**
     * @return a pretty string representing this node and its subnodes
     */
    public String toString()
    { // Node and recursive nodes
      return Util.prettyPrint(this, 0);
    }

    public void setAttributeValue(String name,String value)
    {
      // An unknown name makes getIndex return -1, and AttributesImpl.setValue then throws instead
      // of adding the attribute.
      this.atts.setValue(this.atts.getIndex(name.toUpperCase(Locale.ENGLISH)), value);

    }
  }

  /**
   * A StringEnumeration implementation
   */
  class StringEnumerationImpl implements StringEnumeration
  {

    /**
     * The attributes whose local names are enumerated
     */
    private Attributes atts;

    /**
     * An index to current element
     */
    private int i;

    private int length;

    /**
     * Constructs a StringEnumerationImpl
     * 
     * @param atts
     *          The attributes whose local names are enumerated.
     */
    StringEnumerationImpl(Attributes atts)
    {
      this.atts = atts;
      i = 0;
      // The length is captured once, so attributes added after the enumeration is created are not
      // seen.
      length = atts.getLength();
    }

    /**
     * Tests if this enumeration contains more elements
     * 
     * @return true if this enumeration contains more elements; false otherwise.
     */
    public boolean hasMoreElements()
    {
      return i < length;
    }

    /**
     * Returns the next element of this enumeration
     * 
     * @return The next element.
     */
    public String nextElement()
    {
      // getLocalName returns the uppercased local name, not the qualified name.
      return atts.getLocalName(i++);
    }
  }

  /**
   * A InfoNodeEnumeration implementation
   */
  class InfoNodeEnumerationImpl implements InfoNodeEnumeration
  {
    private Enumeration<Node> elements;

    private String tag;

    private Node n;

    /**
     * Constructs a InfoNodeEnumerationImpl
     * 
     * @param elements
     *          The list of nodes to enumerate.
     * @param tag
     *          The tag name the nodes must have, or null for all nodes
     */
    InfoNodeEnumerationImpl(Vector<Node> elements, String tag)
    {
      this.elements = elements.elements();
      this.tag = tag;
      this.n = null;
    }

    /**
     * Tests if this enumeration contains more elements
     * 
     * @return true if this enumeration contains more elements; false otherwise.
     */
    public boolean hasMoreElements()
    {
      // With no filter, this just delegates. With a filter, it scans ahead and caches the next
      // matching node in n, so repeated calls do not skip elements.
      if (tag == null) return elements.hasMoreElements();
      while (elements.hasMoreElements() && n == null)
      {
        n = elements.nextElement();
        // The tag is compared exactly, so callers must pass it in uppercase to match the stored
        // node names.
        if (!n.getName().equals(tag)) n = null;
      }
      return (n != null);
    }

    /**
     * Returns the next element of this enumeration
     * 
     * @return The next element.
     */
    public InfoNode nextElement()
    {
      if (tag == null)
        return (Node) elements.nextElement();
      else
      {
        // nextElement can be called without hasMoreElements first. It then performs the lookahead
        // itself and throws NoSuchElementException when nothing matches.
        if (n == null)
        {
          boolean hasMore = hasMoreElements();
          if (!hasMore) throw new NoSuchElementException();
        }
        InfoNode node = n;
        // The cached node is cleared so the next call moves past it.
        n = null;
        return node;
      }
    }
  }

  /** The current context */
  private Node currentNode;

  /** The parsed XML */
  private Node rootNode;

  /** The SAX parser */
  private SAXParser parser;

  /**
   * name of the parameter activating schema validation
   */
  private static final String P_XML_VALIDATION = "core.xmlValidation";

  /**
   * XML entity expansion limit <= 0 leave it unchanged >0 set this limit to the
   * specified value
   */
  private static final String P_ENTITY_EXPANSION_LIMIT = "leselect.core.entityExpansionLimit";

  /**
   * Constructs a parser. The SAXParser object is built once and reused for
   * later parses. Validation and the XML entity expansion limit are read from
   * the install parameters: - if the limit is >0 it is set accordingly - if
   * <=0 it is left unchanged
   * 
   * @throws LeSelectException
   */
  XMLParser() throws LeSelectException
  {
    // The parameter lookups may throw for an invalid validation value, in which case no parser is
    // built.
    init(getValidationOption(), getEntityExpansionLimit());
  }

  /**
   * Constructs a parser. The SAXParser object is built once and reused for
   * later parses. This constructor leaves the XML entity expansion limit
   * unchanged.
   * 
   * @param enableValidation
   *          define value for XML schema validation
   * @throws LeSelectException
   */
  XMLParser(boolean enableValidation) throws LeSelectException
  {
    // A limit of 0 leaves the JVM-wide entityExpansionLimit property untouched.
    init(enableValidation, 0);
  }

  /**
   * Parses an input stream
   * 
   * @param is
   *          The input stream to parse
   * @exception LeSelectBadXMLException
   *              If the XML syntax was wrong
   */
  InfoNode parse(InputStream is) throws LeSelectBadXMLException, IOException
  {
    TraceLog.S("Calling parse from input stream");
    try
    {
      // This handler instance receives the events, so the parser is not reentrant: one parse at a
      // time per XMLParser.
      parser.parse(new InputSource(is), this);
      TraceLog.S("Returned from parse");
      return this.rootNode;
    }
    catch (SAXException e)
    {
      throw new LeSelectBadXMLException(e);
    }
    finally
    {
      // The state is reset however the parse ends, so the next parse starts a fresh tree.
      this.rootNode = this.currentNode = null;
    }
  }

  /**
   * Parses a string
   * 
   * @param s
   *          The string to parse
   * @exception LeSelectBadXMLException
   *              If the XML syntax was wrong
   */
  InfoNode parse(String s) throws LeSelectBadXMLException, IOException
  {
    TraceLog.S("Calling parse from string");
    try
    {
      parser.parse(new InputSource(new StringReader(s)), this);
      TraceLog.S("Returned from parse");
      return this.rootNode;
    }
    catch (SAXException e)
    {
      throw new LeSelectBadXMLException(e);
    }
    finally
    {
      this.rootNode = this.currentNode = null;
    }
  }

  /* ContentHandler implementation */

  /** Processes an opening tag */
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
  {
    // The new node becomes the current context. The first element opened becomes the root.
    this.currentNode = new Node(this.currentNode, localName, atts);
    if (this.rootNode == null)
    {
      this.rootNode = this.currentNode;
    }
  }

  /** Processes a closing tag */
  public void endElement(String uri, String localName, String qName)
  {
    // Closing a tag moves back up to the parent. After the root closes, currentNode is null again.
    this.currentNode = this.currentNode.getParent();
  }

  /**
   * Add support for "leselect" protocol
   * 
   * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String,
   *      java.lang.String)
   */
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException
  {
    TraceLog.S("resolveEntity: publicId = " + publicId + " systemId = " + systemId);
    URI uri;
    try
    {
      // Only the "leselect" scheme is resolved, from the file the startup parameters map the
      // scheme-specific part to. For example, "leselect:a.dtd" is looked up as "a.dtd".
      uri = new URI(systemId);
      if ("leselect".equals(uri.getScheme()))
      {
        String filename = uri.getSchemeSpecificPart();
        File f = StartupParameters.getInstance().getFile(filename);
        try
        {
          return new InputSource(new FileReader(f));
        }
        catch (FileNotFoundException ex)
        {
          // A missing leselect file fails the parse, unlike other URIs, which resolve silently to
          // empty content.
          throw new SAXException("Can not resolve entity \"" + systemId + "\", file \"" + f
              + "\" not found.");
        }
      }
    }
    catch (URISyntaxException e)
    {
    }
    // not "leselect" protocol or not a valid URI
    // the entity is not loaded and is read as empty content
    TraceLog.S("Entity not resolved, using empty content");
    // An unresolvable or invalid URI yields empty content rather than letting the parser fetch it.
    return new InputSource(new StringReader(""));
  }

  /** Traps parsing warnings. They are logged as warnings. */
  public void warning(SAXParseException ex) throws SAXException
  {
    TraceLog.S("[Warning] " + exceptionToString(ex));
  }

  /**
   * Traps parsing errors. They are thrown as SAXExceptions.
   */
  public void error(SAXParseException ex) throws SAXException
  {
    // Recoverable errors, such as validation failures, are turned into fatal ones, so invalid
    // documents are rejected.
    throw new SAXException(exceptionToString(ex));
  }

  /** Traps parsing errors. They are thrown as SAXExceptions. */
  public void fatalError(SAXParseException ex) throws SAXException
  {
    throw new SAXException(exceptionToString(ex));
  }

  /** Writes an exception into a string. */
  private String exceptionToString(SAXParseException ex)
  {
    StringBuffer sb = new StringBuffer();
    String systemId = ex.getSystemId();
    if (systemId != null)
    {
      // Only the last path segment of the system ID is kept. For example, "/x/y/a.xml" at line 3,
      // column 7 gives "a.xml:3:7: msg".
      int index = systemId.lastIndexOf('/');
      if (index != -1)
        systemId = systemId.substring(index + 1);
      sb.append(systemId);
    }
    sb.append(':');
    sb.append(ex.getLineNumber());
    sb.append(':');
    sb.append(ex.getColumnNumber());
    sb.append(": ");
    sb.append(ex.getMessage());
    return sb.toString();
  }

  /**
   * Creates the SAX parser with the given validation option and, if positive,
   * the given XML entity expansion limit.
   */
  private void init(boolean enableValidation, int entityExpansionLimit) throws LeSelectException
  {

    // If the P_ENTITY_EXPANSION_LIMIT has a positive value we use it instead of
    // JVM default value in order to allow some XML to be used
    if (entityExpansionLimit > 0)
      System.setProperty("entityExpansionLimit", String.valueOf(entityExpansionLimit));

    // Namespace awareness makes startElement receive a local name, which Node uses as the tag
    // name.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);

    // Set xml validation option

    try
    {
      // If the feature cannot be set, parsing still goes ahead, and the failure is only logged.
      factory.setFeature("http://xml.org/sax/features/validation", enableValidation);
    }
    catch (org.xml.sax.SAXException e)
    {
      TraceLog.Warning(e, "Warning: can not activate validation feature");
    }
    catch (javax.xml.parsers.ParserConfigurationException e)
    {
      TraceLog.Warning(e, "Warning: can not activate validation feature");
    }
    try
    {
      parser = factory.newSAXParser();
    }
    catch (org.xml.sax.SAXException e)
    {
      // The underlying exception is not attached to this error.
      throw new LeSelectInternalException("Cannot create XML parser");
    }
    catch (javax.xml.parsers.ParserConfigurationException e)
    {
      throw new LeSelectInternalException("Cannot create XML parser");
    }
    TraceLog.S("Constructed parser");
    this.currentNode = null;
    this.rootNode = null;
  }

  /**
   * Retrieve value of the parameter P_XML_VALIDATION and maps appropriat t
   * boolean value required to activate schema validation. If contains
   * something else than MANDATORY or NONE an exception is thrown. OPTIONAL is
   * obsolete.
   * 
   * @return true if validation is to be activated
   */
  private boolean getValidationOption() throws LeSelectException
  {

    // Matching is case-insensitive. Any value other than the three accepted ones is an error.
    String validation = WrapperManagerInstallParameters.getInstance().getString(
        P_XML_VALIDATION);

    if (validation.equalsIgnoreCase("MANDATORY"))
    {
      return true;
    }
    if (validation.equalsIgnoreCase("NONE"))
    {
      return false;
    }
    // obsolete value, treated as NONE
    if (validation.equalsIgnoreCase("OPTIONAL"))
    {
      // OPTIONAL turns validation off, the same as NONE.
      TraceLog.Warning("Value 'OPTIONAL' for '" + P_XML_VALIDATION + "' is deprecated. Ignoring.");
      return false;
    }

    throw WrapperManagerExceptionHelper.invalidValidationValue(validation);
  }

  /**
   * Retrieve value of the parameter P_ENTITY_EXPANSION_LIMIT
   * 
   * @return the configured XML entity expansion limit
   */
  private int getEntityExpansionLimit() throws LeSelectException
  {

    int entityExpansionLimit = WrapperManagerInstallParameters.getInstance().getInt(
        P_ENTITY_EXPANSION_LIMIT);
    return entityExpansionLimit;
  }

}
