/*
 * Exposes the connection-info and data-info node paths as string arrays.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper;

public interface WDAccessConstants
{
    public String[] getConnectionInfoNodePathAsStringArray();

    public String[] getDataInfoNodePathAsStringArray();
   
}
