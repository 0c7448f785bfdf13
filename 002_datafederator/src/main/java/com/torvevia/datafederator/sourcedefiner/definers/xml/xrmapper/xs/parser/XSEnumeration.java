package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Enumeration facet of a simple type.
 */
public interface XSEnumeration extends XSObject {
}
