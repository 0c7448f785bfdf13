/*
 * Wraps a simpleType node: its name comes from the name attribute and its base type from the first
 * restriction child. It reports no atomic, union or list form, yet getAtomicType still builds an
 * atomic view from the same attributes.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception.NotSupportedBaseTypeException;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSAtomicType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSListType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSUnionType;

import java.util.List;
import java.util.Map;

/**
 * This type respects XML Schema simpleType definition.
 */
public class XSSimpleTypeImpl extends AbstractXSObject implements XSSimpleType {

  XSSimpleTypeImpl(String typeName, XSObject current, Map<String, String> attrs, XSSchema schema) {
    super(typeName, current, attrs, schema);
  }

  public String getName() {
    return this.atts.get(XSElementAttributes.name);
  }

  @SuppressWarnings("unchecked")
  public boolean isRestriction() {
    return this.childNodes.containsKey("restriction");
  }

  @SuppressWarnings("unchecked")
  public XSType getRestrictedType() throws NotSupportedBaseTypeException
  {
    // Precondition: isRestriction must be true; only the first restriction child is used.
    XSRestrictionImpl restriction = (XSRestrictionImpl) this.childNodes.get("restriction").get(0);
    if (restriction != null) {
      return restriction.getRestrictedType();
    }
    return null;
  }

  public boolean isAtomic() {
    return false;
  }

  public boolean isUnion() {
    return false;
  }

  public boolean isList() {
    return false;
  }

  public XSUnionType getUnionType() {
    return null;
  }

  public XSListType getListType() {
    return null;
  }

  public XSAtomicType getAtomicType() {
    // Returns a new object on each call, built from this node's attributes.
    return new XSAtomicTypeImpl(this.atts);
  }

}

/****** EOF *******/
