/*
 * Records what a cache visit saw for one proxy connection: the wrapper reference, a reference
 * count and a last-access time. The ID is recomputed on each call from the cached object's
 * reference.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.core.WrapperProxyConnectionInfo;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.legacycore.Cacheable;

class WrapperProxyConnectionInfoImpl implements com.torvevia.datafederator.server.core.WrapperProxyConnectionInfo {

  private Cacheable cacheable;
  private WrapperReference wr;
  /**
   * WrapperProxyConnectionVisitor stores 0 here for inactive entries, and 0 as lastAccessTime for
   * active ones.
   */
  private int referenceCount;
  private long lastAccessTime;

  WrapperProxyConnectionInfoImpl(WrapperReference wr, Cacheable cacheable, int referenceCount, long lastAccessTime) {
    this.wr = wr;
    this.cacheable = cacheable;
    this.referenceCount = referenceCount;
    this.lastAccessTime = lastAccessTime;
  }

  public String getID() {
    return cacheable.getReference().getHumanReadable();
  }
  
  public int getReferenceCount() {
    return referenceCount;
  }

  public long getLastAccessTime() {
    return lastAccessTime;
  }

  public WrapperReference getWrapperReference() {
    return wr;
  }
  
}
