/*
 * Wraps another WrapperStrategies so that each of its calls, close included, runs while holding a
 * monitor supplied by the caller, then forwards to the wrapped object unchanged. Instances built
 * with the same monitor exclude each other and anything else that locks on it.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperStrategies;

public class SynchronizedWrapperStrategies implements WrapperStrategies {
  private WrapperStrategies wrapperStrategies;
  private Object monitor;
  
  public SynchronizedWrapperStrategies(WrapperStrategies wrapperStrategies, Object monitor) {
    this.wrapperStrategies = wrapperStrategies;
    this.monitor = monitor;
  }
  
  @Override
  public void close() {
    synchronized (monitor) { 
      wrapperStrategies.close();
    }
  }
  
  @Override
  public String getStrategyKey() throws WrapperException {
    synchronized (monitor) {
      return wrapperStrategies.getStrategyKey();
    }
  }
  
  @Override
  public String getStrategyName() throws WrapperException {
    synchronized (monitor) {
      return wrapperStrategies.getStrategyName();
    }
  }
  
  @Override
  public String getStrategyType() throws WrapperException {
    synchronized (monitor) {
      return wrapperStrategies.getStrategyType();
    }
  }
  
  @Override
  public boolean isDefaultStrategy() throws WrapperException {
    synchronized (monitor) { 
      return wrapperStrategies.isDefaultStrategy();
    }
  }
  
  @Override
  public boolean next() throws WrapperException {
    // Each call takes the lock on its own, so a next followed by getter calls is not one atomic
    // step.
    synchronized (monitor) {
      return wrapperStrategies.next();
    }
  }
}
