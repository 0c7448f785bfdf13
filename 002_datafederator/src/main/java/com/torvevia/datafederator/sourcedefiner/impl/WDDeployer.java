package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDeployer;
import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;

import java.util.Properties;

/**
 * Adds a deploy step that writes the WD file and the XML config from the source definer data.
 */
public interface WDDeployer extends DataFederatorSourceDeployer
{

  /**
   * Deploy the comp data into the XML config file and the WD file.
   * @param wdLocation is the complete file path of the wd file to create.
   * @param catalogFilePath is the complete file path of the catalog file
   * if its provided, a mapping from _NS1 to //NS1 will be added.
   * @param useInternal indicates if the procedures have to deploy parameter used
   * only internally because set as the contractor
   * @param connectionInformation the connection properties
   * @throws ConnectionException if unable to contact the Query Server.
   */
   public void deploy(String wdLocation, String catalogFilePath, boolean useInternal,
                           Properties connectionInformation) throws ConnectionException;
}
