/*
 * Enumerates view definitions; check hasMoreElements before nextElement, which declares
 * NoSuchElementException.
 */
package com.torvevia.datafederator.spi.wrapper;

import java.util.NoSuchElementException;

public interface ViewDefinitionEnumeration {
    public boolean hasMoreElements();
    public ViewDefinition nextElement() throws NoSuchElementException;
}
