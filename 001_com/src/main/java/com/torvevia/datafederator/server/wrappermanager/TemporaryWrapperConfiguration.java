/*
 * Keeps an in-memory wrapper configuration whose ID is the reference's string form and whose
 * definition text can be replaced in place; properties are null.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.core.WrapperConfiguration;
import com.torvevia.datafederator.server.core.WrapperReference;

import java.util.Properties;

/**
 * Temporary wrapper configuration, built from a definition. Only the definition
 * version is tracked, the other versions are always 0.
 */
class TemporaryWrapperConfiguration implements WrapperConfiguration {
  private String id;
  private String definition;
  private long definitionVersion;
  
  TemporaryWrapperConfiguration(WrapperReference wr, String definition) {
    this.id = wr.toString();
    this.definition = definition;
    this.definitionVersion = 0;
  }
  
  public String getDefinition() {
    return definition;
  }

  public long getDefinitionVersion() {
    return definitionVersion;
  }

  public String getID() {
    return id;
  }

  public Properties getProperties() {
    return null;
  }

  public long getPropertiesVersion() {
    return 0;
  }

  public long getRefreshVersion() {
    return 0;
  }

  /**
   * Text and version change together, so anything comparing versions sees the edit; the version
   * starts at 0, so two calls take it to 2.
   */
  void alterDefinition(String newDefinition) {
    this.definition = newDefinition;
    this.definitionVersion +=1;
  }
}
