package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;

public interface WrapperObserver {

  /**
   * Kinds of change reported to observers; each maps to a version counter or to a lifecycle step
   * of a wrapper.
   */
  enum WrapperEventType {
    CREATED, DEFINITION_ALTERED, PROPERTIES_ALTERED, REFRESHED, RENAMED, DROPPED
  };

  /**
   * Notification of all wrapper events
   * 
   * @param wref - the reference of the wrapper concerned by the event
   * @param type - the kind of event
   * @param context - the {@link ConnectionContext} which originated the change, may be <code>null</code>
   * @param wrapperInfo - information about the wrapper
   */
  void update(WrapperReference wref, WrapperEventType type, ConnectionContext context, WrapperInfo wrapperInfo);

}
