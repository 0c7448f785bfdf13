/*
 * Inherits the XML wrapper properties and adds one fixed capability string declaring projection
 * and full SQL.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.Impl;

import com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl.XMLWrapperProperties;

/**
 * WSWrapper Properties
 */
public class WSWrapperProperties 
	extends XMLWrapperProperties
{
  public static final String CAPABILITY =
    "<Capabilities project=\"true\" fullSQL=\"true\" />";
}
