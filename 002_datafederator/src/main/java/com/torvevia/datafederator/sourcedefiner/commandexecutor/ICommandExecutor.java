/*
 * Declares builders of connector command text: each method returns the statement string that
 * creates, alters, renames, drops or pings a named connector, without running it.
 */
package com.torvevia.datafederator.sourcedefiner.commandexecutor;

import java.util.Properties;

public interface ICommandExecutor {

  public String createConnectorCommand(String connectorName, String wdConfiguration, boolean isTemporary, Properties connectorOptions);
  public String alterConnectorCommand(String connectorName, String wdConfiguration);
  public String alterConnectorNameCommand(String oldConnectorName, String newConnectorName);

  public String dropConnectorCommand(String connectorName);

  public String pingInfoCommand(String connectorName);

}
