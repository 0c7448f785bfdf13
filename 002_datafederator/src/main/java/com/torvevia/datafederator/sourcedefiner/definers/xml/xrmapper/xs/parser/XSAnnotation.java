package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Annotation of a schema component.
 */
public interface XSAnnotation extends XSObject {
}
