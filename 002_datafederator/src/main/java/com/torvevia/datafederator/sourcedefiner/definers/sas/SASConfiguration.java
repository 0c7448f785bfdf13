package com.torvevia.datafederator.sourcedefiner.definers.sas;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.RDBMSConfiguration;

/**
 * Interface for the configuration of SAS sources. It gives general informations to connect to the
 * server. <br>
 * <ul>
 * <li>Host</li>
 * <li>Port</li>
 * <li>Schema</li>
 * <li>Whether DataSets are used</li>
 * <li>Map between library names and librefs locations on disk</li>
 * </ul>
 *
 */
public interface SASConfiguration extends RDBMSConfiguration {
  /**
   * Assign librefs.
   * @param names Array of names
   * @param locations Array of locations
   * @throws CheckerException if one of the library name or location is not valid
   */
  void setLibRefs(String[] names, String[] locations) throws CheckerException;

  /**
   * Gets the librefs.
   * @return LibRefs
   */
  LibRef[] getLibRefs();

  /**
   * Remove a particular libref.
   * @param libName Name
   * @param libLocation Location
   * @throws CheckerException if the libref cannot be removed
   */
  void deleteLibRef(String libName, String libLocation) throws CheckerException;

  /**
   * Assign the hostname.
   * @param host Hostname
   * @throws CheckerException if the hostname is not valid
   */
  void setHost(String host) throws CheckerException;

  /**
   * Get the name of the host to use.
   * @return Hostname
   */
  String getHost();

  /**
   * Sets whether the source definer uses SAS DataSets.
   * @param isUsingDataSets Using DataSets
   * @throws CheckerException if the value is not valid
   */
  void setUseDataSets(boolean isUsingDataSets) throws CheckerException;

  /**
   * Check if the source definer use Librefs SAS or files.
   *
   * @return Using DataSets
   */
  boolean useDataSets();
  
  /**
   * Gets the SAS server port to use to connect to the host.
   * @return The host port
   */
  String getPort();  

  /**
   * Sets the SAS server port to use to connect to the host.
   * @param port The host port
   * @throws CheckerException if the port is not valid
   */
  void setPort(String port) throws CheckerException;

  /**
   * Gets the Schema prefixed to tables.
   * @return The schema
   */
  String getSchema();  

  /**
   * Sets the Schema prefixed to tables.
   * @param schema The schema
   * @throws CheckerException if the schema is not valid
   */
  void setSchema(String schema) throws CheckerException;
  
  /**
   * Validates the library name.
   * @param name Library name
   * @throws CheckerException if an error occurs
   */
  void validateLibraryName(String name) throws CheckerException;

  /**
   * Validates the library location.
   * @param location Library location
   * @throws CheckerException if an error occurs
   */
  void validateLibraryLocation(String location) throws CheckerException;
}
