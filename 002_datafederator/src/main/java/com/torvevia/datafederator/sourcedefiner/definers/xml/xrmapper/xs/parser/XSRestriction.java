package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Restriction of a base type.
 */
public interface XSRestriction extends XSObject {
}
