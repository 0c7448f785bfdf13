package com.torvevia.datafederator.sourcedefiner.definers.xml;

/**
 * The location of the XML schema
 * 
 */
public enum SchemaLocation {
    /**
     * Constant names are stored verbatim as the schema location property and read back with
     * Enum.valueOf.
     */
    auto, extern; 
}
