/*
 * Holds fixed strings: a capabilities XML fragment enabling projection, and a readable wrapper
 * description.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

public abstract class XMLWrapperProperties
{
 
  public static final String CAPABILITY = 
             "<Capabilities project=\"true\"/>";
    
    
  public static final String DESCRIPTION =
             "Data Federator Wrapper for accessing XML files v0.1";
}
