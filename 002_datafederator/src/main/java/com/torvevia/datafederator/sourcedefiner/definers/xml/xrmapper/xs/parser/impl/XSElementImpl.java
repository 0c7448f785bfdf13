/*
 * Models one XML Schema element declaration over its parsed attribute map and child nodes. Most
 * answers are read straight from the attributes. The element's type and its referenced element are
 * resolved lazily through the schema and cached in two fields, and free() clears both so the next
 * call resolves again. Occurrence bounds come back as parsed integers, with -1 for an unbounded
 * maximum and -2 when the attribute is absent.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSDocumentation;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSElement;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSGroup;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XSElementImpl extends AbstractXSObject implements XSElement {

	/**
	 * Cache for getType; null means not yet resolved.
	 */
	private XSType type;
	/**
	 * Cache for getRefElement, filled only once a schema lookup succeeds.
	 */
	private XSElement refElement;

	public XSElementImpl(String typeName, XSObject parent, Map<String, String> atts, XSSchema schema) {
		super(typeName, parent, atts, schema);
		type = null;
		refElement = null;
	}
	
	/**
	 * Creates an element known only by its name.
	 */
	public XSElementImpl(String name) {
		// Parent and schema are null, and a fresh map is supplied so the name can be put into it.
		super(null, null, new HashMap<String, String>(), null);
		this.atts.put(XSElementAttributes.name, name);
	}
	
	
	public String getName() {
		return atts.get(XSElementAttributes.name);
	}

	public XSType getType() {
		if (type != null) {
			return type;
		}
		
		// Resolution order is an inline simpleType child, then an inline complexType child, then
		// the type attribute. Only the first child of each kind is used.
		List<XSObject> list = childNodes.get("simpleType");
		if (list != null) {
			XSSimpleType xsst = (XSSimpleType) list.get(0);
			type = new XSTypeImpl(xsst.getName(), this.schema, list.get(0), true, true, false);
			return type;
		}
		
		list = childNodes.get("complexType");
		if (list != null) {
			XSComplexType xsct = (XSComplexType) list.get(0);
			type = new XSTypeImpl(xsct.getName(), this.schema, list.get(0), false, true, false);
			return type;
		}
		
		// Example: with type="foo" and no inline type, the schema's builtin type is used if it
		// knows "foo"; otherwise a new XSTypeImpl with a null node is built from the name.
		String typeName = atts.get(XSElementAttributes.type);
		if (typeName != null) {
			XSType localType = schema.getBuiltinType(typeName);
			if (localType != null) {
				type = localType;
				return type;
			} else {
				type = new XSTypeImpl(typeName, this.schema, null, true, true, true);
				return type;
			}
		}
		
		// With no inline type and no type attribute nothing is cached, so every call repeats these
		// checks.
		return null;
	}

	public boolean isNillable() {
		// An explicit nillable attribute overrides minOccurs. Boolean parsing yields true only for
		// "true" in any letter case, so "1" counts as false.
		if (atts.containsKey(XSElementAttributes.nillable)) {
			return new Boolean(atts.get(XSElementAttributes.nillable)).booleanValue();
		} 
		
		// Without nillable, an optional element is also reported nillable: minOccurs="0" gives
		// true and "1" gives false. A non-numeric value throws NumberFormatException.
		if (atts.containsKey(XSElementAttributes.minOccurs)) {
			int minOccurs = Integer.parseInt(atts.get(XSElementAttributes.minOccurs));
			if (minOccurs < 1) {
				return true;
			}
		}
		
		return false;
	}

	public boolean isMultiple() {
		// maxOccurs="5" gives true, "1" gives false, and a missing attribute gives false.
		if (atts.containsKey(XSElementAttributes.maxOccurs)) {
			String value = atts.get(XSElementAttributes.maxOccurs);
			if (value.equals(XSElementAttributeValues.unbound)) {
				return true;
			}

			int maxOccurs = Integer.parseInt(value);
			if (maxOccurs > 1) {
				return true;
			}
		}
		
		return false;
	}
	
	

	
	public int getMinOccurs() {
		if (atts.containsKey(XSElementAttributes.minOccurs)) {
			return Integer.parseInt(atts.get(XSElementAttributes.minOccurs));
		}
		// -2 marks an absent attribute, distinct from any parsed count.
		return -2;
	}

	
	public int getMaxOccurs() {
		if (atts.containsKey(XSElementAttributes.maxOccurs)) {
			String maxOccurs = atts.get(XSElementAttributes.maxOccurs);
			// This comparison ignores letter case and gives -1; a missing attribute falls through
			// to -2.
			if (maxOccurs.equalsIgnoreCase("unbounded")) {
				return -1;
			}
			return Integer.parseInt(atts.get(XSElementAttributes.maxOccurs));
		}
		return -2;
	}

	public boolean isAbstract() {
		return false;
	}

	public boolean isComplex() {
		// Only an inline complexType child counts; a type attribute naming a complex type does
		// not.
		if (childNodes.containsKey("complexType")) {
			return true;
		}

		return false;
	}

	public String getRef() {
		return atts.get(XSElementAttributes.ref);
	}

	public XSElement getRefElement() {
		if (refElement != null) {
			return refElement;
		}

		String ref = this.getRef();  
		// A failed lookup leaves refElement null, so the next call asks the schema again.
		if (ref != null) {
			refElement = schema.getElement(ref);
		}
		return refElement;
	}
	
	   
    public XSComplexType getComplexType() {      
       // Expects a complexType child to exist, as isComplex() reports; only the first one is
       // returned.
       return (XSComplexType) childNodes.get("complexType").get(0);      
    }
    
    public XSSimpleType getSimpleType() {
    	List<XSObject> list = childNodes.get("simpleType");
    	if (list != null) {
    		return (XSSimpleType) list.get(0);
    	} else {
    		return null;
    	}
    }
    
    public boolean isRef() {
    	return atts.containsKey(XSElementAttributes.ref);
    }

	@Override
	public String getFixed() {
		// TODO Implement this
		return null;
	}

	@Override
	public String getDefault() {
		// TODO Implement this
		return null;
	}


	@Override
	public XSGroup getSubstitutionGroup() {
		// TODO Implement this
		return null;
	}


	@Override
	public boolean isBlockedForSubstitution() {
		// TODO Implement this
		return false;
	}
	
	

	/**
	 * Free element's memory.
	 */
	@Override
	public void free() {
		type = null;
		refElement = null;
	}

	@Override
	public String getDocumentation() {
		// Returns the text of the first documentation child of the first annotation child, or null
		// when either is missing.
		if (this.childNodes != null) {
			List<XSObject> annotationObjectList = this.childNodes.get("annotation");
			if (annotationObjectList != null) {
				XSAnnotationImpl annotation = (XSAnnotationImpl) annotationObjectList.get(0);
				List<XSObject> documentationObjectList = annotation.childNodes.get("documentation");
				if (documentationObjectList != null) {
					XSDocumentation documentation = (XSDocumentation) documentationObjectList.get(0);
					return documentation.getText();
				}
			}
		}
		return null;
	}

	@Override
	public boolean isXMLQualified() {
		// Uses the schema-wide default only; no attribute of this element is consulted.
		return schema.areElementsDefaultQualified();
	}
}
