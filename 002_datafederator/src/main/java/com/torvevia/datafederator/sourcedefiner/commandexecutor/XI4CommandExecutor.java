/*
 * Builds the XI4 connector statements as plain strings for the caller to run. Connector names go
 * inside double quotes and values inside single quotes, with any embedded quote of that kind
 * doubled.
 */
package com.torvevia.datafederator.sourcedefiner.commandexecutor;

import java.util.Enumeration;
import java.util.Properties;

public class XI4CommandExecutor implements ICommandExecutor {

  /**
   * Package-private, so instances come from CommandExecutorFactory.
   */
  XI4CommandExecutor() {

  }

  public String createConnectorCommand(String connectorName, String wdConfiguration, boolean isTemporary,
      Properties options) {
    StringBuffer command = new StringBuffer();
    command.append("CREATE ");
    if (isTemporary) {
      command.append("TEMPORARY ");
    }
    command.append("CONNECTOR \"");
    command.append(getEscapedConnectorName(connectorName));
    command.append("\" CONFIGURATION = '");
    command.append(getEscapedStringLiteral(wdConfiguration));
    command.append("'");
    // Example: temporary "src" with configuration a'b and option k=v gives CREATE TEMPORARY
    // CONNECTOR "src" CONFIGURATION = 'a''b' option k='v'.
    if (options != null) {
      command.append(" ");
      command.append(getConnectorOptions(options));
    }
    return command.toString();
  }

  public String alterConnectorCommand(String connectorName, String wdConfiguration) {
    StringBuffer command = new StringBuffer();
    command.append("ALTER CONNECTOR \"");
    command.append(getEscapedConnectorName(connectorName));
    command.append("\" SET CONFIGURATION = '");
    command.append(getEscapedStringLiteral(wdConfiguration));
    command.append("'");
    return command.toString();
  }

  public String dropConnectorCommand(String connectorName) {
    return getDropConnectorCommand(connectorName);
  }

  private String getDropConnectorCommand(String connectorName) {
    StringBuffer command = new StringBuffer();
    command.append("DROP CONNECTOR IF EXISTS \"");
    command.append(getEscapedConnectorName(connectorName));
    command.append("\"");
    return command.toString();
  }

  /**
   * Joins entries as option key='value', separated by commas, in the order the Properties keys are
   * enumerated; keys are cast to String and appended as given, and only the values are escaped.
   */
  private String getConnectorOptions(Properties properties) {
    StringBuffer option = new StringBuffer();
    String key = null;
    Enumeration<Object> e = properties.keys();
    while (e.hasMoreElements()) {
      key = (String) e.nextElement();
      option.append("option ");
      option.append(key);
      option.append("='");
      option.append(getEscapedStringLiteral(properties.getProperty(key)));
      option.append("'");
      // Checked after the current key has been consumed, so no comma follows the last entry.
      if (e.hasMoreElements()) {
        option.append(", ");
      }
    }
    return option.toString();
  }

  public String pingInfoCommand(String connectorName) {
    StringBuffer command = new StringBuffer();
    // Unlike the other commands, this one passes the connector name as a single-quoted literal
    // rather than a quoted identifier.
    command.append("CALL pingConnector '");
    command.append(getEscapedStringLiteral(connectorName));
    command.append("'");
    return command.toString();
  }

  public String alterConnectorNameCommand(String oldConnectorName, String newConnectorName) {
    StringBuffer buffer = new StringBuffer("ALTER CONNECTOR \"");
    buffer.append(getEscapedConnectorName(oldConnectorName));
    buffer.append("\" RENAME TO \"");
    buffer.append(getEscapedConnectorName(newConnectorName));
    buffer.append("\"");
    return buffer.toString();
  }

  private String getEscapedConnectorName(String connectorName) {
    // Example: my"conn becomes my""conn inside the quoted identifier.
    return connectorName.replaceAll("\"", "\"\"");
  }

  /* Escapes a value placed inside a single-quoted string literal. */
  private String getEscapedStringLiteral(String value) {
    return value.replaceAll("'", "''");
  }

}
