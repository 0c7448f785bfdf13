/*
 * One activation condition: a property name plus literal values and regular expressions, where any
 * single match counts.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.ActivatorReference;

import java.util.List;

public class ActivatorReferenceImpl implements ActivatorReference {

    private String   propertyName;

    private String[] propertyValues;

    private String[] regexpValues;

    public ActivatorReferenceImpl(String name) {
        propertyName = name;
    }

    /**
     * Copies both lists into arrays. Until this runs, both getters return null, and they hand out
     * these same arrays rather than copies.
     */
    public void setValues(List<String> propValues, List<String> regexpValues) {
        propertyValues = propValues.toArray(new String[propValues.size()]);
        this.regexpValues = regexpValues.toArray(new String[regexpValues.size()]);
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public String[] getPropertyValues() {
        return propertyValues;
    }

    @Override
    public String[] getRegexpValues() {
        return regexpValues;
    }

}
