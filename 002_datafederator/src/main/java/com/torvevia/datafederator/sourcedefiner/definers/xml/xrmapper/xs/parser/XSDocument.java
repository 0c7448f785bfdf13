package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Parsed schema document.
 */
public interface XSDocument extends XSObject {
}
