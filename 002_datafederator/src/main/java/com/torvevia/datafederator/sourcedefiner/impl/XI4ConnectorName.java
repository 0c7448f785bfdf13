package com.torvevia.datafederator.sourcedefiner.impl;

/**
 *
 * This class is an implementation of {@link WrapperAddress} for the XI4 server.
 *
 */
public class XI4ConnectorName implements WrapperAddress
{

  /**
   * The name of the connector.
   */
  private String connectorName=null;

  /**
   *
   * Create the class with the given name.
   * @param connectorName the name of the conector.
   */
  public XI4ConnectorName(String connectorName)
  {
    this.connectorName=connectorName;

  }
  /**
   *
   * {@inheritDoc}
   */
  public String getCatalog()
  {
    // The catalog is reported as the connector name itself, so both getters return the same value.
    return connectorName;
  }

  /**
   *
   * {@inheritDoc}
   */
  public String getConnectorName()
  {
    return connectorName;
  }

  /**
   *
   * {@inheritDoc}
   */
  public String getSchema()
  {
    // there is no schema on an XI4 so we return an empty String
    return ""; //$NON-NLS-1$
  }

}
