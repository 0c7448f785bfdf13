package com.torvevia.datafederator.sourcedefiner.definers.xml;

/**
 * The different modes of generation
 * 
 */
public enum GenerationMode {
    /**
     * Constant names are stored verbatim in the configuration, so renaming one breaks parsing of
     * saved values.
     */
    normalized, notNormalized;
}
