/*
 * Picks the command builder for a query server from its version string, through one shared
 * instance created on first use. The leading version number decides: 13 or higher yields an
 * XI4CommandExecutor, and anything lower throws ConnectionException.
 */
package com.torvevia.datafederator.sourcedefiner.commandexecutor;

import com.torvevia.datafederator.sourcedefiner.connection.ConnectionException;

import java.util.ArrayList;
import java.util.List;

public class CommandExecutorFactory {

  /**
   * Singleton instance.
   */
  private static CommandExecutorFactory instance = null;

  /**
   * Lowest major version number served by XI4CommandExecutor.
   */
  private static final int XI4_VERSION = 13;

  /**
   * Private constructor. No factory instantiation will be possible from outside
   * the class.
   */
  private CommandExecutorFactory() {}

  /**
   * Get the singleton instance.
   * 
   * @return The command executor factory.
   */
  public static CommandExecutorFactory getInstance() {
    if (instance == null) {
      instance = new CommandExecutorFactory();
    }
    return instance;
  }

  public ICommandExecutor createCommandExecutor(String version) throws ConnectionException {
    // "14.2.1" parses to [14, 2]; since 14 >= 13, the XI4 builder is returned.
    Integer[] versionNumber = getVersionNumber(version);
    if (versionNumber[0].intValue() >= XI4_VERSION) {
      return new XI4CommandExecutor();
    } else {
      throw ConnectionException.createUnsupportedQueryServerVersion(versionNumber[0]);
    }
  }

  public ICommandExecutor createXI4CommandExecutor() {
    return new XI4CommandExecutor();
  }

  /**
   * Keeps only the segments that are followed by a dot, so the text after the last dot is dropped;
   * a non-numeric segment is rethrown as a RuntimeException.
   */
  private Integer[] getVersionNumber(String version) {
    List<Integer> v = new ArrayList<Integer>();
    String value = version;
    int index = value.indexOf(".");

    while (index != -1) {
      try {
        Integer i = Integer.valueOf(value.substring(0, index));
        v.add(i);
      } catch (NumberFormatException nfe) {
        throw new RuntimeException(nfe);
      }
      value = value.substring(index + 1);
      index = value.indexOf(".");
    }

    return v.toArray(new Integer[0]);
  }


}
