package com.torvevia.datafederator.server.util.monitoring;

import java.util.Arrays;

/**
 * Identifier of a category instance: the ordered values of its id elements (e.g. a query id and
 * an operator id). Equal element lists make equal ids.
 */
public class CategoryId {

    private final Object[] elements;

    public CategoryId(Object[] elements) {
        // Copied, so later changes to the caller's array cannot change equals or hashCode. Null is
        // the same as an empty array.
        this.elements = elements == null ? new Object[0] : elements.clone();
    }

    public int getLength() {
        return elements.length;
    }

    public Object getElement(int index) {
        return elements[index];
    }

    public boolean equals(Object obj) {
        // Elements are compared with equals, so an array element matches only the same array
        // object.
        return obj instanceof CategoryId && Arrays.equals(elements, ((CategoryId) obj).elements);
    }

    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    public String toString() {
        return Arrays.toString(elements);
    }
}
