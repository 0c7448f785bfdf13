package com.torvevia.datafederator.spi.wrapper;

/**
 * Enumeration over String elements.
 */
public interface StringEnumeration
{
    /**
     * Should be called only after hasMoreElements returned true.
     */
    public boolean hasMoreElements();
    public String nextElement();
}
