/*
 * Declares a wrapper principal that also exposes the connection context it is associated with.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;

public interface WrapperProxyPrincipal
  extends WrapperPrincipal
{
  /**
   * Returns associated connection context.
   */
  ConnectionContext getConnectionContext();
}
