package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;

import java.util.Locale;

/**
 * <p>
 * The abstract factory for the creation of a definer instances
 * </p>
 **/

public abstract class SourceDefinerAbstractFactory {
    /**
     * Factory method used to create the source definer
     * 
     * @return
     */
    public abstract DataFederatorSourceDefiner createSourceDefiner();

    /**
     * Factory method used to create the source definer for a locale
     * 
     * @param locale
     *            the locale in which the definer is to be displayed
     * 
     * @return
     */
    public abstract DataFederatorSourceDefiner createSourceDefiner(Locale locale);
}
