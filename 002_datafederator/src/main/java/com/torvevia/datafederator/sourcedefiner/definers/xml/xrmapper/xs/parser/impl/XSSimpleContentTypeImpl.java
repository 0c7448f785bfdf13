/*
 * Wraps a simpleContent node and exposes its extension or restriction child, in each case the
 * first child of that kind. getType rebuilds the node as an anonymous complex type, but only when
 * its parent is a complexType node.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAttribute;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleContentType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

import java.util.List;
import java.util.Map;

/**
 * This type respects XML Schema simpleContent definition.
 */

public class XSSimpleContentTypeImpl extends AbstractXSObject implements
    XSSimpleContentType {

  XSSimpleContentTypeImpl(String typeName, XSObject parent, Map<String, String> attrs, XSSchema schema) {
    super(typeName, parent, attrs, schema);
  }

  public XSType getType()
  {
    // Builds a fresh complex type on every call from this node's parent, attributes and schema,
    // holding only the first extension child. The result is a non-simple, built-in, non-global
    // type whose getName is null. Any other parent yields null.
    if (super.getParent().getComponentName().equals("complexType")) {
      XSComplexTypeImpl xsct = new XSComplexTypeImpl("complexType", this.parent, this.atts, this.schema);
      List l = this.childNodes.get("extension");
      if (l != null) {
	xsct.addChild((XSObject) l.get(0));
      }
      return new XSTypeImpl(null, this.schema, xsct, false, true, false);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public boolean hasExtension() {
    return this.childNodes.containsKey("extension");
  }

  /**
   * Precondition: hasExtension must be true. getExtendedType and getExtensionAttributes call this
   * method, so the same precondition holds for them.
   */
  @SuppressWarnings("unchecked")
  public XSExtensionImpl getExtension() {
    return (XSExtensionImpl) this.childNodes.get("extension").get(0);
  }

  @SuppressWarnings("unchecked")
  public XSType getRestrictedType() throws NotSupportedBaseTypeException {
    XSRestrictionImpl restriction = getRestriction();
    if(restriction!=null)
      return restriction.getRestrictedType();
    return null;
  }

  public XSType getExtendedType()
    throws NotSupportedBaseTypeException {
    XSExtensionImpl extension =getExtension();
    if(extension!=null)
      return extension.getExtendedType();
    return null;
  }

  @SuppressWarnings("unchecked")
  public boolean hasRestriction() {
    return this.childNodes.containsKey("restriction");
  }

  @SuppressWarnings("unchecked")
  public XSRestrictionImpl getRestriction() {
    return (XSRestrictionImpl) this.childNodes.get("restriction").get(0);
  }

  public XSAttribute[] getExtensionAttributes() {
    return this.getExtension().getAttributes();
  }
}
/****** EOF *******/
