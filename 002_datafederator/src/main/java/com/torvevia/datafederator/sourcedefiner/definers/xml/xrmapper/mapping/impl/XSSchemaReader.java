/*
 * Finds the root elements of a schema. It walks each global element's complex type through
 * particles, model groups and extension bases, and records in refs every element name it reaches
 * as content. Global elements that are never reached become the roots. Names carry the "element:"
 * prefix, and the lists build up across the walk; XSSchemaManager creates a new reader for each
 * getRoots call. If no complex-typed root is found, the reader falls back to every complex-typed
 * global element, and then to every global element.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSModelGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XSSchemaReader {

	
	/**
	 * Must match the "element:" prefix used by XSSchemaManager so the qualified names compare
	 * equal.
	 */
	private String elementPrefix = "element:";

	private XSSchema schema;

	/**
	 * Global elements keyed by qualified name; only elements whose walk did not throw are stored.
	 */
	private Map<String, XSElement> globalElements;

	/**
	 * Qualified names of elements reached inside some content model. Each name is stored once,
	 * which also ends recursion through self-containing types.
	 */
	private List<String> refs;

	/**
	 * Global names in schema order; after refs are removed, what remains are the roots.
	 */
	private List<String> globalElementNames;

	
	public XSSchemaReader(XSSchema schema) {
		super();
		this.schema = schema;

		refs = new LinkedList<String>();
		globalElementNames = new LinkedList<String>();
		globalElements = new HashMap<String, XSElement>();
	}

	public List<XMLNodeTreeImpl> getRoots() {
		schema.init();

		treatSchema(schema);

		List<String> roots = getSchemaQualifiedRootNodeNameList();

		List<XMLNodeTreeImpl> nodes = new LinkedList<XMLNodeTreeImpl>();

		for (int i = 0; i < roots.size(); i++) {
			XSElement el = globalElements.get(roots.get(i));

			// Only elements with a complex type become roots in this first pass.
			if (el.getType() != null && !el.getType().isSimple()) {
				XMLNodeTreeImpl node = new XMLNodeTreeImpl(roots.get(i), el, schema, false);
				if (!nodes.contains(node)) {
					nodes.add(node);
				}
			}
		}
		// No unreferenced complex root exists, for example when A contains B and B contains A. All
		// complex-typed global elements are then taken, in HashMap order rather than schema order.
		if (nodes.size() == 0) {
			Iterator<XSElement> it = globalElements.values().iterator();
			while (it.hasNext()) {
				XSElement el = it.next();
				if (el.getType() != null && !el.getType().isSimple()) {
					XMLNodeTreeImpl node = new XMLNodeTreeImpl(el.getName(), el, schema, false);
					if (!nodes.contains(node)) {
						nodes.add(node);
					}
				}
			}
		}
		// Last fallback: take every global element, simple ones included.
		if (nodes.size() == 0) {
			Iterator<XSElement> it = globalElements.values().iterator();
			while (it.hasNext()) {
				XSElement el = it.next();
				XMLNodeTreeImpl node = new XMLNodeTreeImpl(el.getName(), el, schema, false);
				if (!nodes.contains(node)) {
					nodes.add(node);
				}
			}
			return nodes;
		}
		return nodes;

	}

	/**
	 * An element whose walk throws NotSupportedBaseTypeException is left out of both the name list
	 * and the map, so it can never be a root. Any refs recorded before the throw remain.
	 */
	private void treatSchema(XSSchema schema) {
		if (schema.hasElements()) {
			XSElement[] globalXSElements = schema.getElements();
			for (int i = 0; i < globalXSElements.length; i++) {
				try {
					String qName = elementPrefix + globalXSElements[i].getName();
					treatSchemaElement(globalXSElements[i]);
					globalElementNames.add(qName);
					globalElements.put(qName, globalXSElements[i]);

				} // Ignore  elements with unsupported base types
				catch (NotSupportedBaseTypeException e) {
					continue;

				}


			}
		}

	}

	/**
	 * Nameless or untyped elements and simple types have no content model to walk.
	 */
	private void treatSchemaElement(XSElement element) throws NotSupportedBaseTypeException {

		String name = element.getName();

		if (name != null) {
			XSType type = element.getType();
			if (type != null) {
				if (!type.isSimple()) {
					treatComplexType(type.getComplexType());
				}

			}
		}

	}

	/**
	 * The name is recorded before descending, so a type that contains itself is walked only once.
	 * References are recorded but not followed, because treatSchema walks the global element they
	 * point to.
	 */
	private void treatParticleElement(XSParticle particle) throws NotSupportedBaseTypeException {
		XSElement element = particle.getElement();

		if (element != null) {

			String name = element.getName();
			if (name != null) {
				String qName = elementPrefix + name;
				if (!refs.contains(qName)) {
					refs.add(qName);

					if (!element.isRef()) {
						XSType type = element.getType();
						if (type != null) {
							if (!type.isSimple()) {
								treatComplexType(type.getComplexType());
							}

						}

					}
				}
			}
		}
	}

	/**
	 * Simple content has no particles, so only complex content is walked.
	 */
	private void treatComplexType(XSComplexType type) throws NotSupportedBaseTypeException {
		if (!type.hasSimpleContent()) {
			treatComplexContentCTD(type, type.getParticle());
		}
	}

	/**
	 * The element's own particle is walked before the extension base, and both add to refs.
	 */
	private void treatComplexContentCTD(XSComplexType cctype, XSParticle particle) throws NotSupportedBaseTypeException {
		if (particle != null) {
			treatParticle(particle);
		}

		// treat base type (base = complex type)
		if (cctype.isExtension()) {
			XSType type = cctype.getExtendedType();
			if (type != null) {
				if (!type.isSimple()) {
					treatComplexType(type.getComplexType());
				}
			}
		}

	}

	private void treatParticle(XSParticle particle) throws NotSupportedBaseTypeException {

		XSParticle.Type type = particle.getType();
		if (type != null) {
			if (type.equals(XSParticle.GROUP)) {
				treatGroup(particle.getGroup());
			} else if (type.equals(XSParticle.ELEMENT)) {
				treatParticleElement(particle);
			}
		}

	}

	/**
	 * getCompositor must return non-null. The three compositors get the same treatment, because
	 * only reachability matters here, not order or choice.
	 */
	private void treatGroup(XSModelGroup group) throws NotSupportedBaseTypeException {
		if (group != null) {
			XSModelGroup.Compositor compositor = group.getCompositor();
			XSParticle[] particles = group.getParticles();
			if (compositor.equals(XSModelGroup.SEQUENCE) || compositor.equals(XSModelGroup.ALL) || compositor.equals(XSModelGroup.CHOICE)) {
				for (int i = 0; i < particles.length; i++) {
					treatParticle(particles[i]);
				}
			}
		}

	}

	/**
	 * Removes referenced names from globalElementNames in place, then returns the first remaining
	 * name, or null.
	 */
	String getSchemaQualifiedRootName() {
		for (int i = 0; i < refs.size(); i++) {
			if (globalElementNames.contains(refs.get(i)))
				globalElementNames.remove(refs.get(i));
		}
		if (globalElementNames.size() > 0)
			return globalElementNames.get(0);
		return null;
	}

	/**
	 * Performs the same removal, then returns the live list itself, so callers share the reader's
	 * state.
	 */
	List<String> getSchemaQualifiedRootNodeNameList() {
		for (int i = 0; i < refs.size(); i++) {
			if (globalElementNames.contains(refs.get(i)))
				globalElementNames.remove(refs.get(i));
		}
		return globalElementNames;
	}

}
