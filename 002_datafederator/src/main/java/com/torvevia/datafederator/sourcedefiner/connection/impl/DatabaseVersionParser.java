/*
 * Extracts a version token from a database product version string: the text between the first " -
 * " and the next space.
 */
package com.torvevia.datafederator.sourcedefiner.connection.impl;

public class DatabaseVersionParser {

  public DatabaseVersionParser() {
  }

  public static String parseDatabaseVersion(String dbmsVersion) {

    // Null input, a missing " - ", or no space after the token each throw RuntimeException;
    // "Server - 3.0 build 7" gives "3.0", but "Server - 3.0" throws.
    if(dbmsVersion == null) {
      throw new RuntimeException("No DataFederator Version number found.");
    }

    String version = null;
    int vesionBeginIndex = dbmsVersion.indexOf(" - ");
    if(vesionBeginIndex == -1) {
      throw new RuntimeException("No DataFederator Version number found for : " + dbmsVersion);
    } else {
      //vesionBeginIndex+3 : on dégage le string " - "
      version = dbmsVersion.substring(vesionBeginIndex + 3);
      //On va récupérer le premier espace qui suit le numéro de version.
      int endVersionIndex = version.indexOf(" ");
      if(endVersionIndex == -1) {
        throw new RuntimeException("No DataFederator Version number found for : " + dbmsVersion);
      }
      version = version.substring(0, endVersionIndex);

    }

    return version;
  }

}
