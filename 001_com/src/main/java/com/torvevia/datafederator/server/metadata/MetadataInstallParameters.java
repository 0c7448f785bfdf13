/*
 * Lazily created singleton of install parameters bound to the metadata component; shutdown drops
 * the instance before delegating, so the next getInstance builds a new one.
 */
package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.params.InstallParameters;

public class MetadataInstallParameters extends InstallParameters {

  // the singleton instance
  private static MetadataInstallParameters theInstance;

  private MetadataInstallParameters() {
    super(MetaDataException.COMPONENT);
  }

  public synchronized static MetadataInstallParameters getInstance() {
    if (theInstance == null) {
      theInstance = new MetadataInstallParameters();
    }
    return theInstance;
  }

  @Override
  public void shutdown() {
    theInstance = null;
    super.shutdown();
  }

}
