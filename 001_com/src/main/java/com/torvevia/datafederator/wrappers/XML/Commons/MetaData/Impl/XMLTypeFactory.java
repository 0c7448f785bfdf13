package com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl;

import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLType;

/**
 * Factory for XMLType instances; no type is created at present.
 */
public class XMLTypeFactory {
  
  /**
   * Always returns null, whatever the name.
   */
  public static XMLType createXMLType(String typeName) {
    return null;
  }
  
  
}
