package com.torvevia.datafederator.sourcedefiner.impl;

/**
 *
 * This represents an address of the wrapper instance.
 *
 */
public interface WrapperAddress
{
  /**
   *
   * @return the name of the connector.
   */
  public String getConnectorName();

  /**
   *
   * @return the name of the catalog of the source.
   */
  public String getCatalog();

  /**
   *
   * @return the name of the schema of the source.
   */
  public String getSchema();

}
