package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * List simple type.
 */
public interface XSListType {
}
