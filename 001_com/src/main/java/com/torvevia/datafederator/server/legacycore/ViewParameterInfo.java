package com.torvevia.datafederator.server.legacycore;

/**
 * Represents a single view parameter information.
 */
public interface ViewParameterInfo {
  
  /**
   * Returns the parameter name.
   * 
   * @return the parameter name
   */
  String getName();
  
  /**
   * Returns the parameter data type.
   * 
   * @return the parameter data type
   */
  int getType();
  
}
