/*
 * Stands for one loaded wrapper: it holds the wrapper and its configuration, and hands out one
 * WrapperProxyConnectionImpl per connection context from an ExpiryCache built with the configured
 * grace period. getConnection reuses the entry cached for the context or creates and adds one, and
 * releaseConnection checks it back in. The proxy registers with ConnectionManager at construction
 * and drops a context's entry when told its server connection was removed. removed shuts the cache
 * down, closes the wrapper and unregisters. The version and ID getters read the configuration.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.core.WrapperConfiguration;
import com.torvevia.datafederator.server.core.WrapperProxy;
import com.torvevia.datafederator.server.core.WrapperProxyConnection;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.connectionmanager.ConnectionManager;
import com.torvevia.datafederator.server.legacycore.CacheObserver;
import com.torvevia.datafederator.server.legacycore.Cacheable;
import com.torvevia.datafederator.server.legacycore.ConnectionObserver;
import com.torvevia.datafederator.server.legacycore.ExpiryCache;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.legacycore.Reference;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.sap.tracelog.TraceLog;

import java.util.List;
import java.util.Locale;

public class WrapperProxyImpl implements WrapperProxy, CacheObserver, ConnectionObserver {
  
  private static final String CONNECTOR_CONNECTION_GRACE_PERIOD = "com.torvevia.datafederator.server.wrappermanager.connector_connection_grace_period";

  /**
   * Read once when the class is initialised; changing the parameter afterwards does not affect
   * this value.
   */
  private static final long GRACE_WRAPPER_CONNECTION_PERIOD =
      WrapperManagerInstallParameters.getInstance().getLong(CONNECTOR_CONNECTION_GRACE_PERIOD);
  
  protected Wrapper wrapper;
  protected WrapperReference wr;
  private WrapperConfiguration wc;
  /**
   * Each checkout, add, check-in, remove and shutdown in this class holds the lock on this cache
   * object.
   */
  private ExpiryCache proxyConnectionsCache;
  /**
   * One visitor is reused by every getInfo call; buildInfo empties it each time.
   */
  private WrapperProxyConnectionVisitor visitor;

  WrapperProxyImpl(Wrapper w, WrapperReference wr, WrapperConfiguration wc) {
    this.wrapper = w;
    this.wr = wr;
    this.wc = wc;

    // Set up connections cache
    this.proxyConnectionsCache =
        new ExpiryCache("wrapperProxyConnectionsCache(" + wr + ")", GRACE_WRAPPER_CONNECTION_PERIOD, this);
    this.visitor = new WrapperProxyConnectionVisitor(wr);

    // Be notified when LS connections are removed
    ConnectionManager.getInstance().addObserver(this);
  }

  public WrapperReference getWrapperReference() {
    return this.wr;
  }

  public Reference getReference() {
    return this.wr;
  }

  public WrapperProxyConnection getConnection(ConnectionContext connectionContext) throws LeSelectException {
    synchronized(proxyConnectionsCache) {
      // checkOut returns the connection cached for this context, or null if there is none. Doing
      // the checkout and the add under one lock keeps two threads with the same context from both
      // creating a connection.
      WrapperProxyConnection proxyConnection = (WrapperProxyConnection)proxyConnectionsCache.checkOut(connectionContext);
      if (proxyConnection == null) {
        TraceLog.S("Creating a new wrapper proxy connection");
        // If construction throws, nothing is added to the cache and the LeSelectException reaches
        // the caller.
        proxyConnection = new WrapperProxyConnectionImpl(wrapper, wr, connectionContext, this);
        proxyConnectionsCache.add(proxyConnection);
      } else {
        TraceLog.S("Found an existing wrapper proxy connection");
      }
      return proxyConnection;
    }
  }
  
  public void releaseConnection(WrapperProxyConnection wrapperProxyConnection) {
    // A null argument is ignored, so releasing after a failed getConnection is harmless.
    if (wrapperProxyConnection == null) {
      return;
    }
    synchronized(proxyConnectionsCache) {
      proxyConnectionsCache.checkIn(wrapperProxyConnection);
    }
  }

  public List getInfo() throws LeSelectException {
    this.proxyConnectionsCache.accept(visitor);
    return visitor.buildInfo();
  }

  public WrapperPropertyInfo[] getWrapperPropertyInfo(Locale locale) throws LeSelectException {
    try {
      return wrapper.getWrapperPropertyInfo(locale);
    } catch (WrapperException we) {
      // Only WrapperException is converted, tagged with the wrapper reference; other exceptions
      // pass through.
      throw LeSelectExceptionHelper.createFromWrapper(wr, we);
    }
  }

  public void passivate() {
  }
  
  public void activate() {
  }
  
  public void removed() {
    // wrapper is set to null at the end, so a later call returns here without closing the wrapper
    // again.
    if (this.wrapper == null) {
      // already removed
      return;
    }
    TraceLog.S("Removing wrapper proxy: " + this.wr);
    synchronized(proxyConnectionsCache) {
      this.proxyConnectionsCache.shutdown();
    }
    // Close the associated wrapper
    TraceLog.S("Closing associated wrapper");
    this.wrapper.close();
    this.wrapper = null;
    // Unregistering ends removal notifications to this proxy.
    ConnectionManager.getInstance().deleteObserver(this);
  }
  
  public String toString() {
    return this.wr.toString();
  }

  // -- CacheObserver stuff
  public void update(Cacheable object, int event) {
    // Ignore
  }
  
  // -- ConnectionObserver stuff
  public void update(LSConnection connection, int event) throws LeSelectException {
    // event 1: the LS connection has been removed
    if (event == ConnectionObserver.REMOVED) {
      // wouldTrace avoids building the message when tracing is off.
      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("WrapperProxy '" + this.wr + "' received notification " +
            "of LSConnection removal for: " + connection.getID());
      }
      
      boolean ok;
      synchronized(proxyConnectionsCache) {
        // Connections were cached per context, so removing by this connection's context drops its
        // proxy connection; ok is false if none was cached.
        ok = proxyConnectionsCache.remove(connection.getConnectionContext());
      }
      if (TraceLog.S.wouldTrace()) {
        if (ok) {
          TraceLog.S("wrapper proxy connection removed");
        } else {
          TraceLog.S("no wrapper proxy connection found");
        }
      }
    }
  }

  // Versions and id, delegated to the wrapper configuration
  public long getDefinitionVersion() {
    // Read from the configuration on each call, so a TemporaryWrapperConfiguration altered twice
    // after this proxy was built reports definition version 2 here.
    return this.wc.getDefinitionVersion();
  }

  public long getPropertiesVersion() {
    return this.wc.getPropertiesVersion();
  }

  public String getID() {
    return this.wc.getID();
  }

  public long getRefreshVersion() { 
    return this.wc.getRefreshVersion();
  }

}
