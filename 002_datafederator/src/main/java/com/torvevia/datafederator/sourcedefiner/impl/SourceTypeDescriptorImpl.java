/*
 * Holds the provider, source type and network layer that describe a source type; the constructor
 * is package-private, so only classes in this package create descriptors, and each getter returns
 * its stored string unchanged.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.SourceTypeDescriptor;

public class SourceTypeDescriptorImpl implements SourceTypeDescriptor
{
  private String provider;
  private String sourceType;
  private String networkLayer;

  SourceTypeDescriptorImpl(String provider, String sourceType, String networkLayer)
  {
    this.provider = provider;
    this.sourceType = sourceType;
    this.networkLayer = networkLayer;
  }


  /**
   *
   * {@inheritDoc}
   */
  public String getNetworkLayer()
  {
    return networkLayer;
  }

  /**
   *
   * {@inheritDoc}
   */
  public String getProvider()
  {
    return provider;
  }

  /**
   *
   * {@inheritDoc}
   */
  public String getSourceType()
  {
    return sourceType;
  }


}
