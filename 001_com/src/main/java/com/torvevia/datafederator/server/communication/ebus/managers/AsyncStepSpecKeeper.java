package com.torvevia.datafederator.server.communication.ebus.managers;

import com.sap.tracelog.Context;

/**
 * This interface is implemented by all classes which have an asynchronous step
 * specification.
 */
public interface AsyncStepSpecKeeper {

  /**
   * Gets the asynchronous step spec.
   * @return the asynchronous step spec.
   */
  public Context.AsyncStepSpec getAsyncStepSpec();

}
