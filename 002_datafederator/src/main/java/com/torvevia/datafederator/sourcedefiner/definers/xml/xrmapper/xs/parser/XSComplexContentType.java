package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Complex content of a complex type.
 */
public interface XSComplexContentType {
}
