package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface for providing the compatible collations to an expression translator
 * Expression translator can use this interface for align the values inset
 * in data source
 */
public interface TranslationContext  {


    /**
     * Comparison and sort collations are supplied separately because a source may support one but
     * not the other.
     */
    public String getCompCollation();
    public String getSortCollation();

}
