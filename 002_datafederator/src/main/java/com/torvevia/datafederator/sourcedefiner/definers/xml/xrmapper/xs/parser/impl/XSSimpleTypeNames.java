/*
 * Holds qualified names for five built-in types in the XML Schema namespace. QName.equals ignores
 * the prefix, so each constant equals any QName with the same URI and local part.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser.impl;

import javax.xml.namespace.QName;

/**
 * This is a constant class.
 *
 */
public class XSSimpleTypeNames {
  static final String XS_URI = "http://www.w3.org/2001/XMLSchema";

  static final QName XS_BOOLEAN = new QName(XS_URI, "boolean", "test");

  static final QName XS_STRING = new QName(XS_URI, "string", "test");

  static final QName XS_INT = new QName(XS_URI, "int", "test");

  static final QName XS_DOUBLE = new QName(XS_URI, "double", "test");

  static final QName XS_BASE64BINARY = new QName(XS_URI, "base64Binary", "test");

}
/****** EOF *******/
