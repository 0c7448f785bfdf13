package com.torvevia.datafederator.server.engine.common;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.metadata.MetadataProvider;
import com.torvevia.datafederator.server.metadata.StatisticsProvider;

/**
 *  Abstraction for all query context information. This class provides abstractions for
 *  all query context related information. Placing related information in a single context
 *  reduces the parameter explosion and allows frequently needed objects to be hung on this
 *  context object for easy access.
 */
public interface QueryContext {

  /*
   * Provide query timestamp information.
   */
  public long getTimestamp();

  public String getQueryID();

  /**
   * @return the connection context associated with the query.
   */
  public ConnectionContext getConnectionContext();

  /**
   * @return the metadata provider associated with the query.
   */
  public MetadataProvider getMetadataProvider();

  /**
   * @return the statistics provider associated with the query.
   */
  public StatisticsProvider getStatisticsProvider();
}
