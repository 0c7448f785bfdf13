package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.xs.parser;

/**
 * Wildcard particle.
 */
public interface XSAny {
}
