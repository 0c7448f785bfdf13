/*
 * Shared base for model-group nodes that reads their parsed children and occurrence attributes.
 * Children come from the childNodes map filled by AbstractXSObject.addChild and keyed by component
 * name. Each getter looks up one key and copies that list into a typed array. The has* checks test
 * the same keys, and the getters for sequence, all, choice and group return null when the key is
 * missing.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;

import java.util.List;
import java.util.Map;

public class AbstractModelGroup extends AbstractXSObject {

	AbstractModelGroup(String typeName, XSObject parent,
			Map<String, String> atts, XSSchema schema) {

		super(typeName, parent, atts, schema);

	}

	boolean hasElements() {
		return childNodes.containsKey(XMLSchemaComponents.XML_ELEMENT);
	}

	/**
	 * Copies the list stored under the element key into an array; the cast works because the
	 * parser adds XSElementImpl objects under that key.
	 */
	XSElementImpl[] getElements() {
		List list = childNodes.get(XMLSchemaComponents.XML_ELEMENT);
		return (XSElementImpl[]) list
				.toArray(new XSElementImpl[list.size()]);
	}

	boolean hasSequence() {
		return childNodes.containsKey(XMLSchemaComponents.SEQUENCE);
	}

	XSSequenceImpl[] getSequence() {

		List list = childNodes.get(XMLSchemaComponents.SEQUENCE);
		if (list != null) {

			return (XSSequenceImpl[]) list.toArray(new XSSequenceImpl[list
					.size()]);

		}
		return null;
	}

	boolean hasAll() {
		return childNodes.containsKey(XMLSchemaComponents.ALL);
	}

	XSAllImpl[] getAll() {

		List list = childNodes.get(XMLSchemaComponents.ALL);
		if (list != null) {

			return (XSAllImpl[]) list.toArray(new XSAllImpl[list.size()]);

		}
		return null;

	}

	boolean hasChoices() {
		return childNodes.containsKey(XMLSchemaComponents.CHOICE);
	}

	XSChoiceImpl[] getChoices() {
		List list = childNodes.get(XMLSchemaComponents.CHOICE);
		if (list != null) {

			return (XSChoiceImpl[]) list.toArray(new XSChoiceImpl[list.size()]);

		}
		return null;

	}

	boolean hasGroups() {

		return childNodes.containsKey(XMLSchemaComponents.GROUP);

	}

	XSGroupImpl[] getGroups() {

		List list = childNodes.get(XMLSchemaComponents.GROUP);
		if (list != null) {

			return (XSGroupImpl[]) list.toArray(new XSGroupImpl[list
					.size()]);

		}
		return null;

	}

	// returns -2 when the attribute is absent
	int getMinOccurs() {

		// A present value is parsed as a decimal int, e.g. minOccurs="0" gives 0; a non-numeric
		// value throws NumberFormatException.
		if (atts.containsKey(XSElementAttributes.minOccurs)) {

			return Integer.parseInt(atts.get(XSElementAttributes.minOccurs));
		}
		return -2;

	}

	// returns -1 for "unbounded" and -2 when the attribute is absent
	int getMaxOccurs() {

		if (atts.containsKey(XSElementAttributes.maxOccurs)) {

			String maxOccurs = atts.get(XSElementAttributes.maxOccurs);

			// The unbounded test ignores case, so "UNBOUNDED" also gives -1; any other value is
			// parsed as an int, e.g. "3" gives 3.
			if (maxOccurs.equalsIgnoreCase("unbounded")) {

				return -1;

			} else {

				return Integer.parseInt(atts.get(XSElementAttributes.maxOccurs));

			}
		}
		return -2;

	}

}
