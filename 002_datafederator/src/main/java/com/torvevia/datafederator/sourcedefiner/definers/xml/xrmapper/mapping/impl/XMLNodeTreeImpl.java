package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.designer.old.xml.InfoNodeEnumeration;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNodeTree;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup.Compositor;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle.Type;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl.XSAttributeImpl;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl.XSElementImpl;
import com.torvevia.datafederator.sourcedefiner.impl.AbstractExportableImportableImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class XMLNodeTreeImpl.
 */
public class XMLNodeTreeImpl extends AbstractExportableImportableImpl
		implements XMLNodeTree 
	{
    /** The Constant ELEMENT_NODE. */
    public static final String ELEMENT_NODE = "XMLNODE";

    /** The Constant ELEMENT_PROJECTABLE_COLUMN. */
    private static final String ELEMENT_PROJECTABLE_COLUMN = "PROJECTABLECOL";

    /** The Constant ATTRIBUTE_IS_COMPLEX. */
    private static final String ATTRIBUTE_IS_COMPLEX = "isComplex";

    /** The Constant ATTRIBUTE_IS_ATTRIBUTE. */
    private static final String ATTRIBUTE_IS_ATTRIBUTE = "isAttribute";

    /** The Constant ATTRIBUTE_PCDATA. */
    private static final String ATTRIBUTE_PCDATA = "hasPCDATA";

    /** The Constant ATTRIBUTE_IS_SELECTED. */
    private static final String ATTRIBUTE_IS_SELECTED = "isSelected";

    /** The Constant ATTRIBUTE_IS_PCDATA_SELECTED. */
    private static final String ATTRIBUTE_IS_PCDATA_SELECTED = "isPCDATASelected";

    /** The descendants. */
    private Map<String, XMLNodeTreeImpl> descendants;

    /** The attributes. */
    private Map<String, XMLNodeTreeImpl> attributes;

    /** The qualified name. */
    private String qualifiedName;

    /** The is nullable. */
    private boolean isNullable;

    /** The has pcdata. */
    private boolean hasPCDATA;

    /** The schema. */
    private XSSchema schema;

    /** The element. */
    private XSElement element;

    /** The attribute. */
    private XSAttribute attribute;

    /** The node type. */
    private XSType nodeType;

    /** The element prefix. */
    private String elementPrefix = "element:";

    /** The attribute prefix. */
    private String attributePrefix = "attribute:";

    /** The node type is complex. */
    private boolean nodeTypeIsComplex;

    /** The is selectable. */
    private boolean isSelectable;

    /** The is pathable. */
    private boolean isPathable;

    /** The s projetable columns. */
    private List<String> sProjetableColumns;

    /** The soap path prefix. */
    private String soapPathPrefix;

    /** The is selected. */
    private boolean isSelected = false;

    /** The is pcadta selected. */
    private boolean isPCADTASelected = false;

    /** The parent. */
    XMLNodeTreeImpl parent;

    /** The Constant PCDATA. */
    public static final String PCDATA = "##PCDATA##";

    /**
     * Instantiates a new xML node tree impl.
     *
     * @param pqualifiedName the pqualified name
     * @param pelement the pelement
     * @param pschema the pschema
     * @param isNullable the is nullable
     */
    public XMLNodeTreeImpl(String pqualifiedName, XSElement pelement,
	    XSSchema pschema, boolean isNullable) {
	// Builds a node for an element; its type is resolved at once so isComplex() is right before
	// init() runs.
	this.qualifiedName = pqualifiedName;
	this.descendants = null;
	this.attributes = null;
	this.isNullable = false;
	this.hasPCDATA = false;
	this.element = pelement;
	this.attribute = null;
	this.schema = pschema;
	this.nodeTypeIsComplex = false;
	this.isNullable = isNullable;
	this.isPathable = true;
	this.isSelectable = true;
	initType();

    }

    /**
     * Instantiates a new xML node tree impl.
     *
     * @param pqualifiedName the pqualified name
     * @param pattribute the pattribute
     * @param pschema the pschema
     * @param isNullable the is nullable
     */
    public XMLNodeTreeImpl(String pqualifiedName, XSAttribute pattribute,
	    XSSchema pschema, boolean isNullable) {
	// Builds a node for an attribute; descendants and attributes stay null until init() creates
	// them.
	this.qualifiedName = pqualifiedName;
	this.descendants = null;
	this.attributes = null;
	this.isNullable = false;
	this.hasPCDATA = false;
	this.attribute = pattribute;
	this.element = null;
	this.schema = pschema;
	this.nodeTypeIsComplex = false;
	this.isNullable = isNullable;
	this.isPathable = true;
	this.isSelectable = true;
	initType();

    }

    /**
     * Instantiates a new xML node tree impl.
     */
    public XMLNodeTreeImpl() {

    }

    /**
     * Appends to any columns already held, so calling twice keeps both lists; a null list argument
     * throws.
     */
    public void addSProjectableColumns(List<String> projetableColumns)
	    {

	if (this.sProjetableColumns == null) {
	    this.sProjetableColumns = new LinkedList<String>();

	}

	for (int i = 0; i < projetableColumns.size(); i++) {
	    this.sProjetableColumns.add(projetableColumns.get(i));

	}

    }

    /**
     * An empty array stands for no columns, so callers never get null.
     */
    public String[] getSProjectableColumns() {
	if (this.sProjetableColumns == null) {
	    return new String[0];
	} else {

	    return this.sProjetableColumns
		    .toArray(new String[this.sProjetableColumns.size()]);
	}

    }

    /**
     * Inits the type.
     */
    void initType() {
	// nodetype can be retrieved whether from an element or from an
	// attribute
	if (element != null) {
	    // Exactly one of element and attribute is set by the constructors; if both are null this
	    // throws.
	    XSType type = element.getType();
	    nodeType = type;
	} else {

	    XSType type = attribute.getType();
	    nodeType = type;
	}

	// A null type counts as simple, so such a node is only complex once it has element children.
	if (nodeType != null && !nodeType.isSimple()) {
	    nodeTypeIsComplex = true;

	}

    }

    /**
     * Inits the.
     *
     * @throws NotSupportedBaseTypeException the not supported base type exception
     */
    void init() throws NotSupportedBaseTypeException
    {

	// runs only once: an initialized node already has its descendants map
	if (this.descendants != null) {
	    return;
	}

	// linked hash maps keep the declaration order of the children
	this.descendants = new LinkedHashMap<String, XMLNodeTreeImpl>();

	// The attributes map may already exist, so it is kept rather than replaced.
	if (this.attributes == null) {
	    this.attributes = new LinkedHashMap<String, XMLNodeTreeImpl>();

	}

	// retrieves the complex type
	if (element != null) {
	    XSType type = element.getType();
	    this.nodeType = type;
	} else {

	    XSType type = attribute.getType();
	    this.nodeType = type;

	}

	// A simple type means the node holds only text; a complex type is expanded into child and
	// attribute nodes.
	if (this.nodeType != null) {

	    if (this.nodeType.isSimple()) {
		this.hasPCDATA = true;
	    } else {

		this.nodeTypeIsComplex = true;

		XSComplexType ctd = this.nodeType.getComplexType();
		treatComplexType(ctd);
	    }
	}

	
	
	// Every direct child element learns this node's attribute names as columns it can project, on
	// top of the columns given when it was created.
	XMLNodeTree[] atts = getXMLAttributesChildNodes();
	List<String> toAdd = new LinkedList<String>();
	for (int i = 0; i < atts.length; i++) {
	    toAdd.add(atts[i].getName());
	}

	Iterator<XMLNodeTreeImpl> it = this.descendants.values().iterator();

	while (it.hasNext()) {
	    XMLNodeTreeImpl next = it.next();

	    next.addSProjectableColumns(toAdd);
	    next.setSOAPPathPrefix(soapPathPrefix);

	}

    }

    /**
     * Inits the tree.
     *
     * @param nodesByName the nodes by name
     * @throws NotSupportedBaseTypeException the not supported base type exception
     */
    public void initTree(Map<String,List<XMLNodeTreeImpl>> nodesByName) throws NotSupportedBaseTypeException
    {
	// initializer for the full tree, registering every node by its name

	init();
	// Nodes are grouped by local name, so several nodes with one name share one list.
	List<XMLNodeTreeImpl> value = nodesByName.get(getName());
	if(value== null){
	    value = new ArrayList<XMLNodeTreeImpl>();
	    nodesByName.put(getName(), value);
	}
	value.add(this);
	
	
	// Only complex children come back here; calling it runs init() on every child before the
	// recursion.
	XMLNodeTreeImpl[] childs = getChildNodes();

	if (childs != null) {
	    for (int i = 0; i < childs.length; i++) {
		XMLNodeTreeImpl child = childs[i];		
			// The child is set up before its parent link is set, so paths built during its own
			// initTree lack the parent.
			child.initTree(nodesByName);
			child.setParent(this);

		}
	    

	}

	// Simple children and attributes are registered as well, so every node of the tree ends up in
	// nodesByName.
	childs = getAttributes();

	if (childs != null) {

	    for (int i = 0; i < childs.length; i++) {
		XMLNodeTreeImpl child = childs[i];

			child.initTree(nodesByName);
			child.setParent(this);

	    }

	}

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNodeTree#getUnderlyingElement()
     */
    public XSElement getUnderlyingElement() {
	return element;
    }

    /**
     * Gets the qualified name.
     *
     * @return the qualified name
     */
    String getQualifiedName() {
	return qualifiedName;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {

	if (element != null) {
	    return element.getName();
	} else if (attribute != null) {
	    if (attribute.getName() != null) {
		return attribute.getName();
	    } else if (attribute.getRef() != null) {
		return attribute.getRef();
	    }
	}

	// Without an element or attribute, the part after the first colon is used, so "element:foo"
	// gives "foo".
	return qualifiedName.substring(qualifiedName.indexOf(":") + 1);

    }

    /**
     * Checks if is complex.
     *
     * @return true, if is complex
     */
    public boolean isComplex() {

	// A node is complex if its type is complex or it has element children.
	if (this.nodeTypeIsComplex) {
	    return true;
	} else if (this.descendants != null && this.descendants.size() > 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Checks if is attribute.
     *
     * @return true, if is attribute
     */
    public boolean isAttribute() {
	if (attribute != null) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Checks for pcdata.
     *
     * @return true, if successful
     */
    public boolean hasPCDATA() {
	return hasPCDATA;
    }

    /**
     * Gets the xML element child nodes.
     *
     * @return the xML element child nodes
     */
    public XMLNodeTreeImpl[] getXMLElementChildNodes() {
	// Throws if init() has not run, because descendants is still null.
	return descendants.values().toArray(
		new XMLNodeTreeImpl[descendants.size()]);
    }

    /**
     * Gets the xML attributes child nodes.
     *
     * @return the xML attributes child nodes
     */
    public XMLNodeTreeImpl[] getXMLAttributesChildNodes() {
	return attributes.values().toArray(
		new XMLNodeTreeImpl[attributes.size()]);
    }

    /**
     * Gets the child nodes.
     *
     * @return the child nodes
     * @throws NotSupportedBaseTypeException the not supported base type exception
     */
    public XMLNodeTreeImpl[] getChildNodes() throws NotSupportedBaseTypeException
 {
	// Children are re-keyed by local name, so two children with the same local name keep only the
	// later one.
	Map<String, XMLNodeTreeImpl> complexChildNodes = new LinkedHashMap<String, XMLNodeTreeImpl>();

	XMLNodeTreeImpl temp;

	if (this.descendants != null) {
	    Iterator<String> it = descendants.keySet().iterator();

	    while (it.hasNext()) {

		temp = descendants.get(it.next());
		temp.init();

		if (temp.isComplex()) {
		    complexChildNodes.put(temp.getName(), temp);
		}

	    }

	    return complexChildNodes.values().toArray(
		    new XMLNodeTreeImpl[complexChildNodes.size()]);
	} else {
	    return null;
	}

    }

    /**
     * Gets the attributes.
     *
     * @return the attributes
     */
    public XMLNodeTreeImpl[] getAttributes() {

	// Attributes come first, then simple child elements, in declaration order; a child with an
	// attribute's name replaces it.
	Map<String, XMLNodeTreeImpl> simpleChildNodes = new LinkedHashMap<String, XMLNodeTreeImpl>();
	if (this.attributes != null)
	    simpleChildNodes.putAll(attributes);

	XMLNodeTreeImpl temp;

	if (this.descendants != null) {
	    Iterator<String> it = descendants.keySet().iterator();

	    while (it.hasNext()) {

		temp = descendants.get(it.next());

		if (!temp.isComplex()) {
		    simpleChildNodes.put(temp.getName(), temp);
		}

	    }

	}
	return simpleChildNodes.values().toArray(
		new XMLNodeTreeImpl[simpleChildNodes.size()]);
    }

    /**
     * Treat complex type.
     *
     * @param type the type
     * @throws NotSupportedBaseTypeException the not supported base type exception
     */
    private void treatComplexType(XSComplexType type) throws NotSupportedBaseTypeException
{
	// recursive way to retreive all composite particles from the current
	// context
	if (type.isMixed() || type.hasSimpleContent()) {
	    // A mixed type keeps text alongside its children, and a simple content type holds text, so
	    // it has PCDATA.
	    hasPCDATA = true;

	} else {

	    hasPCDATA = false;
	}

	if (type.hasSimpleContent()) {
	    treatSimpleContentCTD(type);
	} else {
	    XSParticle particle = type.getParticle();
	    treatComplexContentCTD(type, particle);
	}

    }

    /**
     * Treat simple content ctd.
     *
     * @param sctype the sctype
     */
    private void treatSimpleContentCTD(XSComplexType sctype) {

	if (sctype.isExtension()) {
	    XSAttribute[] atts = sctype.getAttributes();
	    if (atts != null) {
		for (int i = 0; i < atts.length; i++) {
		    treatAttribute(atts[i]);

		}
	    }
	}

    }

    /**
     * Treat complex content ctd.
     *
     * @param cctype the cctype
     * @param particle the particle
     * @throws NotSupportedBaseTypeException the not supported base type exception
     */
    private void treatComplexContentCTD(XSComplexType cctype,
	    XSParticle particle) throws NotSupportedBaseTypeException
 {

	if (particle != null) {
	    List<Compositor> compositorPath = new LinkedList<Compositor>();

	    treatParticle(particle, compositorPath);
	}

	XSAttribute[] atts = cctype.getAttributes();
	if (atts != null) {
	    for (int i = 0; i < atts.length; i++) {
		treatAttribute(atts[i]);

	    }
	}

	// Base types are walked after the local particle and attributes, so local children keep their
	// place and names already added are skipped.
	if (cctype.isExtension()) {
	    XSType type = cctype.getExtendedType();

	    if (type != null && !type.isSimple()) {
		treatComplexType(type.getComplexType());
	    }

	} else if (cctype.isRestriction()) {
	    XSType type = cctype.getRestrictedType();

	    if (type != null && !type.isSimple()) {
		treatComplexType(type.getComplexType());
	    }

	}

    }

    /**
     * Treat particle.
     *
     * @param particle the particle
     * @param compositorPath the compositor path
     */
    private void treatParticle(XSParticle particle,
	    List<Compositor> compositorPath) {

	Type type = particle.getType();
	if (type != null) {

	    // Particles that are neither a group nor an element are ignored.
	    if (type.equals(XSParticle.GROUP)) {
		treatGroup(particle.getGroup(), compositorPath);

	    } else if (type.equals(XSParticle.ELEMENT)) {
		treatParticleElement(particle, compositorPath);
	    }

	}

    }

    /**
     * Treat particle element.
     *
     * @param particle the particle
     * @param compositorPath the compositor path
     */
    private void treatParticleElement(XSParticle particle,
	    List<Compositor> compositorPath) {

	XSElement localElement = particle.getElement();

	if (localElement != null) {
	    String name = localElement.getName();
	    if (name != null) {

		String qName = elementPrefix + name;
		// The first declaration of a name wins; later ones with the same name are dropped.
		if (!this.descendants.containsKey(qName)) {

		    // An element is nullable if any enclosing compositor is a choice or all, or if
		    // minOccurs is 0.
		    if (compositorPathIsNullable(compositorPath)) {
			// elements under a choice or all compositor are nullable
			XMLNodeTreeImpl newNode = new XMLNodeTreeImpl(qName,
				localElement, schema, true);

			// The new child is given the attributes and simple children known so far, so elements
			// found later are missing from its list.
			newNode
				.addSProjectableColumns(computeSProjectableColumns());

			this.descendants.put(qName, newNode);

		    } else if (particle.getMinOccurs() == 0) {
			XMLNodeTreeImpl newNode = new XMLNodeTreeImpl(qName,
				localElement, schema, true);

			newNode
				.addSProjectableColumns(computeSProjectableColumns());

			this.descendants.put(qName, newNode);

		    } else {
			XMLNodeTreeImpl newNode = new XMLNodeTreeImpl(qName,
				localElement, schema, false);

			newNode
				.addSProjectableColumns(computeSProjectableColumns());

			this.descendants.put(qName, newNode);

		    }

		}
	    }
	}

    }

    /**
     * Compute s projectable columns.
     *
     * @return the list
     */
    private List<String> computeSProjectableColumns() {
	// Uses getAttributes(), so each simple child's isComplex() is read as it stands at this
	// moment.
	XMLNodeTree[] sDescs = getAttributes();

	List<String> sProjCols = new LinkedList<String>();

	for (int i = 0; i < sDescs.length; i++) {

	    sProjCols.add(sDescs[i].getName());
	}

	return sProjCols;
    }

    /**
     * Compositor path is nullable.
     *
     * @param path the path
     * @return true, if successful
     */
    private boolean compositorPathIsNullable(List<Compositor> path) {
	Compositor compositor;
	for (int i = 0; i < path.size(); i++) {
	    compositor = path.get(i);
	    if (compositor.equals(XSModelGroup.CHOICE)
		    || compositor.equals(XSModelGroup.ALL)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Gets the global attribute.
     *
     * @param ref the ref
     * @return the global attribute
     */
    private XSAttribute getGlobalAttribute(String ref) {
	XSAttribute[] atts = this.schema.getAttributes();
	if (atts != null) {
	    for (int i = 0; i < atts.length; i++) {
		// Compares by plain name; a global attribute with a null name throws here.
		if (atts[i].getName().equals(ref)) {
		    return atts[i];
		}
	    }
	    return null;

	} else {
	    return null;
	}

    }

    /**
     * Treat group.
     *
     * @param group the group
     * @param compositorPath the compositor path
     */
    private void treatGroup(XSModelGroup group, List<Compositor> compositorPath) {

	if (group != null) {
	    Compositor compositor = group.getCompositor();
	    XSParticle[] particles = group.getParticles();
	    // The compositor is removed once its particles are handled, so it only applies to elements
	    // inside this group.
	    compositorPath.add(compositor);

	    if (compositor.equals(XSModelGroup.SEQUENCE)
		    || compositor.equals(XSModelGroup.ALL)
		    || compositor.equals(XSModelGroup.CHOICE)) {
		for (int i = 0; i < particles.length; i++) {
		    treatParticle(particles[i], compositorPath);
		}

	    }
	    compositorPath.remove(compositorPath.size() - 1);

	}

    }

    /**
     * Treat attribute.
     *
     * @param att the att
     */
    private void treatAttribute(XSAttribute att) {
	String ref = null;
	// A ref is swapped for the global attribute it names.
	if (att.isRef()) {
	    ref = att.getRef();
	    att = getGlobalAttribute(ref);
	}

	String qName = null;

	if (att != null) {
	    qName = attributePrefix + att.getName();
	}

	else {
	    // the referenced attribute is not a global attribute of the
	    // schema: create a placeholder attribute named after the ref
	    qName = attributePrefix + ref;

	    Map<String, String> attrs = new HashMap<String, String>();
	    attrs.put("name", ref);
	    att = new XSAttributeImpl("attribute", null, attrs, schema);
	}

	if (!attributes.containsKey(qName)) {
	    attributes.put(qName, new XMLNodeTreeImpl(qName, att, schema,
		    false));
	}
    }

    /**
     * Checks if is selectable.
     *
     * @return true, if is selectable
     */
    public boolean isSelectable() {
	return isSelectable;
    }

    /**
     * Checks if is pathable.
     *
     * @return true, if is pathable
     */
    public boolean isPathable() {
	return isPathable;
    }

    /**
     * Sets the pathable.
     *
     * @param pisPathable the new pathable
     */
    public void setPathable(boolean pisPathable) {
	isPathable = pisPathable;
    }

    /**
     * Gets the simple type.
     *
     * @return the simple type
     * @throws NotSupportedBaseTypeException the not supported base type exception
     */
    public String getSimpleType() throws NotSupportedBaseTypeException
    {
	String name = null;
	if (element != null) {

	    XSType type = element.getType();
	    if (type != null) {

		name = type.getName();
		// Drops the namespace prefix, so "xs:int" becomes "int".
		if (name != null && name.indexOf(":") > 0) {
		    name = name.substring(name.lastIndexOf(":") + 1);
		}

		if (name != null && isStandardSimpleType(name)) {
		    return name;
		}

		else {

		    // Goes only one restriction step back to a built-in type; deeper chains and attributes
		    // fall back to "string".
		    if (type.isSimple()) {
			XSSimpleType st = type.getSimpleType();
			if (st != null && st.isRestriction()) {
			    type = st.getRestrictedType();
			    name = type.getName();
			    if (name != null && name.indexOf(":") > 0) {
				name = name.substring(name.lastIndexOf(":") + 1);
			    }

			    if (name != null && isStandardSimpleType(name)) {
				return name;
			    }

			}
		    }

		}

	    }

	}

	return "string";
    }

    /**
     * Checks if is standard simple type.
     *
     * @param name the name
     * @return true, if is standard simple type
     */
    private boolean isStandardSimpleType(String name) {
	// Case is ignored, so "INT" also matches.
	if (name.equalsIgnoreCase("boolean")
		|| name.equalsIgnoreCase("decimal")
		|| name.equalsIgnoreCase("double")
		|| name.equalsIgnoreCase("int")
		|| name.equalsIgnoreCase("float")
		|| name.equalsIgnoreCase("integer")
		|| name.equalsIgnoreCase("short")
		|| name.equalsIgnoreCase("date")
		|| name.equalsIgnoreCase("time")
		|| name.equalsIgnoreCase("positiveInteger")
		|| name.equalsIgnoreCase("byte")) {
	    return true;
	} else {
	    return false;
	}

    }

    /**
     * Sets the soap path prefix.
     *
     * @param pPathPrefix the new soap path prefix
     */
    void setSOAPPathPrefix(String pPathPrefix) {
	soapPathPrefix = pPathPrefix;
    }

    /**
     * Gets the soap path prefix.
     *
     * @return the soap path prefix
     */
    String getSOAPPathPrefix() {
	return soapPathPrefix;
    }

    /**
     * Gets the documentation.
     *
     * @return the documentation
     */
    public String getDocumentation() {
	if (element != null) {
	    return element.getDocumentation();
	} else if (attribute != null) {
	    return attribute.getDocumentation();
	} else
	    return null;
    }

    /**
     * Checks if is XML qualified.
     *
     * @return true, if is XML qualified
     */
    boolean isXMLQualified() {
	if (attribute != null) {
	    return attribute.isXMLQualified();
	} else if (element != null) {
	    return element.isXMLQualified();
	} else
	    return false;
    }

    public void setSelected(boolean selected) {
	this.isSelected = selected;

    }

    public void setPCDATASelected(boolean selected) {
	this.isPCADTASelected = selected;

    }

    public boolean isSelected() {
	return isSelected;
    }

    public boolean isPCDATASelected() {
	return isPCADTASelected;
    }

    void setParent(XMLNodeTreeImpl parent) {
	this.parent = parent;

    }

    public XMLNodeTreeImpl getParent() {
	return this.parent;

    }

    public String getAbsolutePath() {
	XMLNodeTreeImpl parent = getParent();

	StringBuffer sb = new StringBuffer();
	// reverse construction
	while (parent != null) {
	    StringBuffer sbi = new StringBuffer();
	    sbi.append("/");
	    sbi.append(parent.getName());
	    sbi.append(sb);
	    sb = sbi;
	    parent = parent.getParent();

	}
	sb.append("/");
	sb.append(getName());
	return sb.toString();
    }

    public String getPCDATAPath() {
	// Attributes never have a text path, even when hasPCDATA is set.
	if (hasPCDATA && attribute == null) {
	    return getPath() + "/" + PCDATA;
	} else {
	    return null;
	}
    }

    public String getPath() {
	if (getParent() == null) {
	    return getName();
	}

	String prefix = getParent().getPath() + "/";
	// Simple nodes get an "@" before their name, so a simple child element looks the same as an
	// attribute in the path.
	if (!isComplex())
	    prefix = prefix + "@";

	return prefix + getName();
    }
    
    
    
    @Override
	public void exportToDom(Document doc, Element element) 
	{
		Element node = doc.createElement(ELEMENT_NODE);
		element.appendChild(node);

		node.setAttribute(ATTRIBUTE_IS_COMPLEX, String.valueOf(this.nodeTypeIsComplex));

		// Only attribute nodes write isAttribute; import treats any value of it as an attribute.
		if (this.attribute != null) 
		{

			node.setAttribute(ATTRIBUTE_IS_ATTRIBUTE, String
					.valueOf(isAttribute()));

		
			node.setAttribute("name", attribute.getName());
		}
		if (this.element != null)
		{
		    node.setAttribute("name", this.element.getName());

		}

		node.setAttribute(ATTRIBUTE_PCDATA, String.valueOf(this.hasPCDATA));

		node.setAttribute(ATTRIBUTE_IS_SELECTED, String
				.valueOf(this.isSelected));

		node.setAttribute(ATTRIBUTE_IS_PCDATA_SELECTED, String
				.valueOf(isPCDATASelected()));

		if (this.sProjetableColumns != null)
		{
			Iterator<String> projectables = this.sProjetableColumns.iterator();

			while (projectables.hasNext())
			{
				String pCol = projectables.next();

				Element projCol = doc.createElement(ELEMENT_PROJECTABLE_COLUMN);
				projCol.setAttribute("name", pCol);

				node.appendChild(projCol);
			}

		}

		// Element children are written before attributes; import tells them apart only by
		// isAttribute.
		if (this.descendants != null) {
			Iterator<XMLNodeTreeImpl> descs = this.descendants.values()
					.iterator();

			while (descs.hasNext()) {
				XMLNodeTreeImpl xmlNode = descs.next();

				xmlNode.exportToDom(doc, node);

			}

		}

		if (this.attributes != null) {
			Iterator<XMLNodeTreeImpl> atts = this.attributes.values()
					.iterator();

			while (atts.hasNext()) {
				XMLNodeTreeImpl xmlNode = atts.next();

				xmlNode.exportToDom(doc, node);

			}

		}

	}

	@Override
	public void importInfoNode(InfoNode info)
	{
		String name = info.getAttributeValue("name");
		String att = info.getAttributeValue(ATTRIBUTE_IS_ATTRIBUTE);
		if (att != null)
		{
			// Imported nodes keep only the name, not the type or schema, so init() on them cannot
			// work out types again.
			this.attribute = new XSAttributeImpl(name);
		}
		else
		{
			this.element = new XSElementImpl(name);
		}

		this.hasPCDATA = Boolean.parseBoolean(info
				.getAttributeValue(ATTRIBUTE_PCDATA));

		this.isSelected = Boolean.parseBoolean(info
				.getAttributeValue(ATTRIBUTE_IS_SELECTED));

		this.nodeTypeIsComplex = Boolean.parseBoolean(info
				.getAttributeValue(ATTRIBUTE_IS_COMPLEX));

		this.isPCADTASelected = Boolean.parseBoolean(info
				.getAttributeValue(ATTRIBUTE_IS_PCDATA_SELECTED));

		InfoNodeEnumeration ts = info.getElements(ELEMENT_PROJECTABLE_COLUMN);

		while (ts.hasMoreElements())
		{
			InfoNode nodeInfo = ts.nextElement();

			if (this.sProjetableColumns == null)
			{
				this.sProjetableColumns = new ArrayList<String>();
			}

			this.sProjetableColumns.add(nodeInfo
					.getAttributeValue("name"));

		}

		ts = info.getElements(ELEMENT_NODE);

		while (ts.hasMoreElements())
		{

			InfoNode nodeInfo = ts.nextElement();

			// The parent is set first, so the child is already linked while it imports its own
			// subtree.
			XMLNodeTreeImpl node = new XMLNodeTreeImpl();

			node.setParent(this);

			node.importInfoNode(nodeInfo);

			if (node.isAttribute())
			{
				if (this.attributes == null)
				{
					// Import uses plain hash maps, so child order is lost and children are keyed
					// by local name rather than with the element: or attribute: prefix.
					this.attributes = new HashMap<String, XMLNodeTreeImpl>();

				}

				this.attributes.put(node.getName(), node);
			}

			else
			{

				if (this.descendants == null)
				{
					this.descendants = new HashMap<String, XMLNodeTreeImpl>();

				}

				this.descendants.put(node.getName(), node);
			}
		}
	}

}
