/*
 * Builds a flat map of XMLNode objects from a parsed XML Schema, keyed by names with an "element:"
 * or "attribute:" prefix, and picks out root candidates among the global elements. init walks each
 * global element, then recurses through complex types, model groups and particles, and attaches
 * attribute nodes. Parents record children only by key through addDesc, so one node is shared by
 * every parent that uses the same name. Global element names are kept as root candidates until
 * they turn up as a particle somewhere. The getters reflect only what init has built, so init must
 * run first.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNode;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XRMapper;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup.Compositor;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class XRMapperImpl implements XRMapper {
	private XSSchema xmlSchema;

	// algorithm params
	private String elementPrefix = "element:";
	/**
	 * The two prefixes keep an element and an attribute with the same local name apart in one map,
	 * e.g. "element:id" and "attribute:id".
	 */
	private String attributePrefix = "attribute:";

	/**
	 * Prefixed name to its single node; the keys are also the names stored as descendants.
	 */
	private Map<String, XMLNode> nodes;
	/**
	 * Prefixed names of elements met as particles, without duplicates; used to prune root
	 * candidates.
	 */
	private List<String> refs;
	/**
	 * Global elements not yet seen as a particle; root candidates, pruned as references are met.
	 */
	private List<String> globalElementNames;

	/**
	 * Only stores the schema; no traversal happens until init.
	 */
	XRMapperImpl(XSSchema schema) {
		this.xmlSchema = schema;

		// initialize
		this.nodes = new Hashtable<String, XMLNode>();
		this.refs = new LinkedList<String>();
		this.globalElementNames = new LinkedList<String>();
	}

	/**
	 * A second call adds nothing for global elements already in the map, because treatSchema skips
	 * names that are already present.
	 */
	public void init() throws NotSupportedBaseTypeException {
		this.treatSchema(this.xmlSchema);
	}

	//
	// SCHEMA TREATMENT
	//
	private void treatSchema(XSSchema schema)
			throws NotSupportedBaseTypeException {
		if (schema.hasElements()) {
			XSElement[] globalElements = schema.getElements();

			for (int i = 0; i < globalElements.length; i++) {
				// A global element whose name was already created as a nested particle is skipped:
				// it is neither a root candidate nor walked again.
				if (!this.nodes.containsKey(this.elementPrefix + globalElements[i].getName())) {
					this.globalElementNames.add(this.elementPrefix + globalElements[i].getName());
					treatSchemaElement(globalElements[i]);
				}
			}
		}
	}

	private void treatSchemaElement(XSElement element)
			throws NotSupportedBaseTypeException {
		String name = element.getName();
		XMLNode node;

		// Reuses an existing node so flags set earlier are kept; nullable is only ever set, never
		// cleared.
		if (this.nodes.containsKey(this.elementPrefix + name))
			node = this.nodes.get(this.elementPrefix + name);
		else
			node = new XMLNodeImpl(this.elementPrefix + name);

		if (element.isNillable())
			node.setNullable();

		this.nodes.put(this.elementPrefix + name, node);

		XSType type = element.getType();

		if (type.isSimple())
			treatSimpleType(type.getSimpleType(), node);
		else
			treatComplexType(type.getComplexType(), node);
	}

	//
	// CTD treatement
	//
	private boolean compositorPathIsNullable(List<Compositor> path) {
        // True as soon as any enclosing group is choice or all, since a child there may be absent;
        // e.g. [SEQUENCE, CHOICE] gives true, [SEQUENCE] gives false.
        for (int i = 0; i < path.size(); i++) {
            Compositor compositor = path.get(i);
            if (compositor.equals(XSModelGroup.CHOICE)
                    || compositor.equals(XSModelGroup.ALL)) {
                    return true;
            }
        }
        return false;
	}
	
	private void treatParticleElement(XSParticle particle, XMLNode parent, List<Compositor> compositorPath)
			throws NotSupportedBaseTypeException {
		XSElement element = particle.getElement();
		if (element != null) {
			String name = element.getName();
			// Occurrence bounds are overwritten, so the last particle referencing a name wins. Its
			// type is not walked again, which also stops recursive types from looping.
			if (this.nodes.containsKey(elementPrefix + name)) {
				// Case : the element node already exists, it is referenced again
				parent.addDesc(elementPrefix + name);
				((XMLNodeImpl) this.nodes.get(elementPrefix + name)).setMaxOccurs(particle.getMaxOccurs());
				((XMLNodeImpl) this.nodes.get(elementPrefix + name)).setMinOccurs(particle.getMinOccurs());
				
				if (compositorPathIsNullable(compositorPath))
					((XMLNodeImpl) this.nodes.get(elementPrefix + name)).setNullable();
				
				/*
				 * We must remove this node from the unclassified global elements list
				 * but only if it is in it
				 */
				if (this.globalElementNames.contains(this.elementPrefix + name))
					this.globalElementNames.remove(this.elementPrefix + name);
				
				if (!this.refs.contains(this.elementPrefix + name))
					this.refs.add(this.elementPrefix + name);
			} else {
				XMLNodeImpl node = new XMLNodeImpl(this.elementPrefix + name);
	
				node.setMaxOccurs(particle.getMaxOccurs());
				node.setMinOccurs(particle.getMinOccurs());
				
				if (compositorPathIsNullable(compositorPath))
					node.setNullable();
				
				// The node is registered before its type is walked, so a recursive reference to
				// the same name hits the existing-node branch above.
				nodes.put(this.elementPrefix + name, node);
	
				parent.addDesc(this.elementPrefix + name);
	
				/*
				 * Same thing as in preceding case but the node in not yet in the
				 * referenced list
				 */
				if (this.globalElementNames.contains(this.elementPrefix + name))
					this.globalElementNames.remove(this.elementPrefix + name);
	
				if (!this.refs.contains(this.elementPrefix + name))
					this.refs.add(this.elementPrefix + name);
	
				// A ref element gets a node here but no type information.
				if (element.isRef()) {
					treatNoSchemaRefElement(element);
				} else {
					XSType type = element.getType();
	
					if (type != null) {
						if (type.isSimple())
							treatSimpleType(type.getSimpleType(), node);
						else
							treatComplexType(type.getComplexType(), node);
					}
				}
			}
		}
	}

	private void treatNoSchemaRefElement(XSElement element) {
		// element references are not resolved
	}

	/**
	 * Mixed content marks the parent as holding text as well as children.
	 */
	private void treatComplexType(XSComplexType type, XMLNode parent)
			throws NotSupportedBaseTypeException {
		// PCDATA
		if (type.isMixed())
			parent.setPCDATA();

		if (type.hasSimpleContent())
			this.treatSimpleContentCTD(type, parent);
		else {
			this.treatComplexContentCTD(type, type.getParticle(), parent);
		}

	}

	private void treatSimpleType(XSSimpleType type, XMLNode parent) {
	}

	/**
	 * Only extensions contribute; a restriction with simple content adds no attribute nodes.
	 */
	private void treatSimpleContentCTD(XSComplexType sctype, XMLNode parent) {
		if (sctype.isExtension()) {
			XSAttribute[] atts = sctype.getAttributes();

			if (atts == null)
				return;

			for (int i = 0; i < atts.length; i++)
				treatAttribute(atts[i], parent);

		}
	}

	/**
	 * Particles are walked with a fresh empty compositor path, then attributes are added. Then the
	 * extended base type is walked into the same parent, so inherited children and attributes
	 * attach to the derived node.
	 */
	private void treatComplexContentCTD(XSComplexType cctype,
			XSParticle particle, XMLNode parent)
			throws NotSupportedBaseTypeException {
		if (particle != null)
			treatParticle(particle, parent, new LinkedList<Compositor>());

		XSAttribute[] atts = cctype.getAttributes();

		if (atts != null) {
			for (int i = 0; i < atts.length; i++)
				treatAttribute(atts[i], parent);
		}

		if (cctype.isExtension()) {
			XSType type = cctype.getExtendedType();

			if (type != null) {
				if (type.isSimple())
					treatSimpleType(type.getSimpleType(), parent);
				else
					treatComplexType(type.getComplexType(), parent);
			}
		}
	}

	/**
	 * Dispatches on particle kind; wildcard particles produce no nodes.
	 */
	private void treatParticle(XSParticle particle, XMLNode parent, List<Compositor> compositorPath)
			throws NotSupportedBaseTypeException {
		XSParticle.Type type = particle.getType();

		if (type.equals(XSParticle.GROUP))
			treatGroup(particle.getGroup(), parent, compositorPath);
		else if (type.equals(XSParticle.ELEMENT))
			treatParticleElement(particle, parent, compositorPath);
		else if (type.equals(XSParticle.WILDCARD)) {
			// wildcards are ignored
		}
	}

	/**
	 * The compositor is pushed while its particles are processed and popped afterwards, so the
	 * path mirrors the group nesting. The three branches do the same thing; the compositor matters
	 * only through the path. A null group returns before touching the path.
	 */
	private void treatGroup(XSModelGroup group, XMLNode parent, List<Compositor> compositorPath)
			throws NotSupportedBaseTypeException {

		if (group == null)
			return;

		Compositor compositor = group.getCompositor();
		XSParticle[] particles = group.getParticles();
		
		compositorPath.add(compositor);

		if (compositor.equals(XSModelGroup.SEQUENCE)) {
			for (int i = 0; i < particles.length; i++)
				treatParticle(particles[i], parent, compositorPath);
		} else if (compositor.equals(XSModelGroup.ALL)) {
			for (int i = 0; i < particles.length; i++)
				treatParticle(particles[i], parent, compositorPath);
		} else if (compositor.equals(XSModelGroup.CHOICE)) {
			for (int i = 0; i < particles.length; i++)
				treatParticle(particles[i], parent, compositorPath);
		}

		compositorPath.remove(compositorPath.size() - 1);
	}

	/**
	 * A reference is resolved by name against the schema's top-level attributes; an unresolved one
	 * comes back null and is skipped without error.
	 */
	private void treatAttribute(XSAttribute att, XMLNode parent) {
		if (att.isRef())
			att = this.getGlobalAttribute(att.getRef());

		if (att != null) {
			XMLNode node;

			/*
			 * An attribute node is created only the first time its name is met;
			 * the parent always gets it as a descendant.
			 */
			if (!this.nodes.containsKey(this.attributePrefix + att.getName())) {
				// Optional flag comes from the first occurrence only, since later parents reuse
				// this node.
				node = new XMLNodeImpl(this.attributePrefix + att.getName());

				node.setAttribute();

				if (att.isOptional())
					node.setNullable();

				this.nodes.put(this.attributePrefix + att.getName(), node);
			}

			parent.addDesc(this.attributePrefix + att.getName());
		}
	}

	//
	// Auxiliary methods
	//

	private XSAttribute getGlobalAttribute(String ref) {
		// Linear scan, first name match wins; null when the schema has no top-level attributes.
		XSAttribute[] atts = this.xmlSchema.getAttributes();

		if (atts == null)
			return null;

		for (int i = 0; i < atts.length; i++)
			if (atts[i].getName().equals(ref))
				return atts[i];

		return null;
	}

	/**
	 * Returns the list of the nodes found in the xml schema.
	 */
	public List<XMLNode> getXMLNodeSet() {
		// Copies the values into a new list; order follows Hashtable iteration, which is
		// unspecified.
		List<XMLNode> l = new Vector<XMLNode>();

		for (Iterator<XMLNode> it = nodes.values().iterator(); it.hasNext();)
			l.add(it.next());

		return l;
	}

	public void printNodeMap() {
		for (Iterator<String> qNames = this.nodes.keySet().iterator(); qNames.hasNext();)
			this.nodes.get(qNames.next()).print();
	}

	/**
	 * Any IOException is rethrown unchecked.
	 */
	void printNodeMap(String filename) {
		try {  
    		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
    		
    		for (Iterator<String> qNames = this.nodes.keySet().iterator(); qNames.hasNext();)
    			out.write(this.nodes.get(qNames.next()).serialize());
    		
    		out.close();
    	} catch (IOException e) {
    		throw new RuntimeException(e);
    	}
	}
	
	/**
	 * Returns the live map; changes made by the caller affect this mapper.
	 */
	public Map<String, XMLNode> getNodeMap() {
		return nodes;
	}

	/**
	 * Example: candidates [element:a, element:b] with refs [element:b] prune to [element:a], so
	 * "element:a" is returned. The pruning changes the stored list, and the result is null when
	 * every global element is referenced.
	 */
	public String getSchemaQualifiedRootName() {
		for (int i = 0; i < this.refs.size(); i++) {
			if (this.globalElementNames.contains(this.refs.get(i)))
				this.globalElementNames.remove(this.refs.get(i));
		}

		if (this.globalElementNames.size() > 0)
			return this.globalElementNames.get(0).toString();
		else
			return null;
	}

	/**
	 * Returns the internal list itself after pruning, not a copy.
	 */
	public List<String> getSchemaQualifiedRootNodeNameList() {
		for (int i = 0; i < this.refs.size(); i++) {
			if (this.globalElementNames.contains(this.refs.get(i)))
				this.globalElementNames.remove(this.refs.get(i));
		}

		return this.globalElementNames;
	}

	/**
	 * Expects the prefixed key, e.g. "element:order"; null when absent.
	 */
	public XMLNode getNodeByQualifiedName(String qualifiedName) {
		return this.nodes.get(qualifiedName);
	}
}
