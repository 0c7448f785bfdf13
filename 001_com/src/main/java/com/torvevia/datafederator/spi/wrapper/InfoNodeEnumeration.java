package com.torvevia.datafederator.spi.wrapper;

/**
 * Enumeration over InfoNode elements.
 */
public interface InfoNodeEnumeration
{
    public boolean hasMoreElements();
    /**
     * Should be called only after hasMoreElements returned true.
     */
    public InfoNode nextElement();
}
