/*
 * Bundles a wrapper's ID, name and definition, properties and refresh versions, set once by a
 * protected constructor and read through getters.
 */
package com.torvevia.datafederator.server.wrappermanager;

/**
 * An immutable snapshot of key information about a wrapper configuration.
 */
public class WrapperInfo {

  private String wrapperID;
  private String wrapperName;
  /**
   * Versions are stored as primitive copies, so later changes to the source configuration do not
   * show up in this object.
   */
  private long definitionVersion;
  private long propertiesVersion;
  private long refreshVersion;
  
  protected WrapperInfo(String wrapperID, String wrapperName, long definitionVersion,
      long propertiesVersion, long refreshVersion) {
    this.wrapperID = wrapperID;
    this.wrapperName = wrapperName;
    this.definitionVersion = definitionVersion;
    this.propertiesVersion = propertiesVersion;
    this.refreshVersion = refreshVersion;
  }
  
  public String getName() {
    return wrapperName;
  }

  public String getID() {
    return wrapperID;
  }

  public long getDefinitionVersion() {
    return definitionVersion;
  }

  public long getPropertiesVersion() {
    return propertiesVersion;
  }

  public long getRefreshVersion() {
    return refreshVersion;
  }
}
