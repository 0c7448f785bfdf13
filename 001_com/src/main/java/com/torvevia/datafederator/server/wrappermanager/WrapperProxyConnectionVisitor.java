/*
 * Gathers info objects for one wrapper's proxy connections as the cache calls back for each entry,
 * then returns them through buildInfo. Active entries keep their reference count with last access
 * 0; inactive ones keep their last access time with count 0.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.core.WrapperProxyConnectionInfo;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.legacycore.Cacheable;
import com.torvevia.datafederator.server.legacycore.CacheableVisitor;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class WrapperProxyConnectionVisitor implements CacheableVisitor {

  private WrapperReference wr;
  private List<WrapperProxyConnectionInfo> active = new LinkedList<>();
  private List<WrapperProxyConnectionInfo> inactive = new LinkedList<>();

  WrapperProxyConnectionVisitor(WrapperReference wr) {
    this.wr = wr;
  }

  public void visitActive(Cacheable cacheable, int referenceCount) {
    active.add(new WrapperProxyConnectionInfoImpl(wr, cacheable, referenceCount, 0));
  }

  /**
   * Deprecated entries count as an internal error here, so the cache walk stops with an exception
   * instead of listing them.
   */
  public void visitDeprecated(Cacheable cacheable, int referenceCount) throws LeSelectException {
    throw new LeSelectInternalException("Visiting a deprecated wrapper proxy connection !");
  }

  public void visitInactive(Cacheable cacheable, long lastAccessTime) {
    inactive.add(new WrapperProxyConnectionInfoImpl(wr, cacheable, 0, lastAccessTime));
  }

  List buildInfo() {
    // Active connections first, then inactive ones; the visitor is reset afterwards.
    List results = new ArrayList(active.size() + inactive.size());
    results.addAll(active);
    results.addAll(inactive);
    // Clearing after copying lets the same visitor serve the next getInfo without carrying over
    // old entries.
    active.clear();
    inactive.clear();
    return results;
  }
}
