package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Union simple type.
 */
public interface XSUnionType {
}
