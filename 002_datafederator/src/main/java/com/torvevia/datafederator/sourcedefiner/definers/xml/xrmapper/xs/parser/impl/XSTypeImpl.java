/*
 * Wraps a type's content node together with three flags fixed at construction. getName exposes the
 * name only for global types, and the typed getters cast the content to the kind the simple flag
 * reports. The content-type and particle accessors return null.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexContentType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSComplexType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSObject;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSParticle;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSchema;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleContentType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSSimpleType;
import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.XSType;

/**
 * This defines a {@link XSType}.
 *
 */
public class XSTypeImpl implements XSType {
  /**
   * Public and read directly, so the name stays reachable even when getName returns null for a
   * non-global type.
   */
  public String name;

  private XSSchema schema;

  private XSObject content;

  private boolean isSimple;

  private boolean isBuiltin;

  private boolean isGlobal;

  XSTypeImpl(String name, XSSchema schema, XSObject content, boolean isSimple, boolean isBuiltin, boolean isGlobal) {
    this.schema = schema;
    this.isSimple = isSimple;
    this.isBuiltin = isBuiltin;
    this.isGlobal = isGlobal;
    this.name = name;
    this.content = content;

  }

  /**
   * For example, the anonymous type built by XSSimpleContentTypeImpl.getType is non-global, so
   * this returns null whatever name it was given.
   */
  public String getName() {
    if (this.isGlobal)
      return name;
    return null;
  }

  public boolean isSimple() {
    return this.isSimple;
  }

  public boolean isBuiltin() {
    return this.isBuiltin;
  }

  public boolean isGlobal() {
    return this.isGlobal;
  }

  public XSComplexType getComplexType() {
    // Check isSimple first: if the content is not an XSComplexType, this cast throws
    // ClassCastException.
    return (XSComplexType) this.content;
  }

  public XSSimpleType getSimpleType() {
    return (XSSimpleType) content;
  }

  public boolean hasSimpleContent() {
    // Mirrors the simple flag rather than inspecting the content.
    return this.isSimple;
  }

  public XSSimpleContentType getSimpleContentType() {
    return null;
  }

  public XSComplexContentType getComplexContentType() {
    return null;
  }

  public XSParticle getParticle() {
    return null;
  }
}
/****** EOF *******/
