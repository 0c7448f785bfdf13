/*
 * Binds one client connection context to a wrapper connection that the constructor opens on the
 * wrapper, under a principal named after the context's user. Statement, command, metadata and
 * translator calls go straight to that wrapper connection, and named cookies are kept in a
 * synchronized map for this object's life. WrapperProxyImpl caches these objects per context;
 * close is a no-op, and only removed closes the wrapper connection, logging rather than throwing
 * any close error.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperCookie;
import com.torvevia.datafederator.server.core.WrapperProxy;
import com.torvevia.datafederator.server.core.WrapperProxyConnection;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.legacycore.Reference;
import com.torvevia.datafederator.server.legacycore.WrapperProxyPrincipal;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.sap.tracelog.TraceLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class WrapperProxyConnectionImpl implements com.torvevia.datafederator.server.core.WrapperProxyConnection {

  protected WrapperReference wr;
  protected ConnectionContext connectionContext;
  private WrapperProxyImpl wrapperProxy;
  private WrapperConnection wrapperConnection;
  /**
   * Collections.synchronizedMap makes each get and put thread-safe; because it is backed by a
   * HashMap, it accepts null names and cookies, and put replaces any cookie stored under the same
   * name.
   */
  private Map<String, WrapperCookie> cookies = Collections.synchronizedMap(new HashMap<String, WrapperCookie>());

  WrapperProxyConnectionImpl(
      Wrapper wrapper, 
      WrapperReference wr,
      ConnectionContext connectioncontext, 
      WrapperProxyImpl wrapperProxy) throws LeSelectException {

    this.wr = wr;
    this.connectionContext = connectioncontext;
    this.wrapperProxy = wrapperProxy;

    WrapperPrincipal principal = createWrapperPrincipal(connectioncontext);
    // Null before the attempt, so if getConnection throws, silentClose sees no connection and
    // returns at once.
    this.wrapperConnection = null;
    try {
      this.wrapperConnection = wrapper.getConnection(principal);
    } catch (WrapperException e) {
      silentClose();
      throw LeSelectExceptionHelper.createFromWrapper(wr, e);
    } catch (Exception e) {
      silentClose();
      throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
    }
  }

  public ConnectionContext getConnectionContext() {
    return this.connectionContext;
  }
  
  public WrapperProxy getWrapperProxy() {
    return this.wrapperProxy;
  }

  private WrapperProxyPrincipal createWrapperPrincipal(final ConnectionContext connectionContext) {
    // getName reads the context's user on every call rather than once, and throws
    // NullPointerException if the context or its user is null.
    WrapperProxyPrincipal wrapperPrincipal = new WrapperProxyPrincipal() {
      @Override
      public ConnectionContext getConnectionContext() {
        return connectionContext;
      }

      @Override
      public String getName() {
        return connectionContext.getUser().getName();
      }
    };
    return wrapperPrincipal;
  }

  /**
   * Close the connection silently.
   */
  private void silentClose() {
    // Covers the failed-constructor path, where no wrapper connection was opened.
    if (this.wrapperConnection == null) {
      return;
    }
    try {
      this.wrapperConnection.close();
    } catch (WrapperException e) {
      TraceLog.S(e, "An error occurred while trying to close a wrapper connection: " + e.getMessage());
    } catch (Exception e) {
      TraceLog.S(e, "An error occurred while trying to close a wrapper connection: " + e.getMessage());
    }
  }

  /**
   * The context itself serves as this object's Reference; WrapperProxyImpl passes a context to its
   * cache's checkOut and remove.
   */
  public Reference getReference() {
    return connectionContext;
  }

  public String getID() {
    return connectionContext.getID();
  }

  /**
   * passivate and activate do nothing, so the wrapper connection stays open across them.
   */
  public void passivate() {}

  public void activate() throws LeSelectException {}

  public void removed() {
    silentClose();
  }
  
  public void close() throws WrapperException {
    // Close is ignored on this connection; the wrapper connection is closed when removed.
  }

  /**
   * These delegates add no locking or conversion: WrapperExceptions from the wrapper connection
   * reach the caller unchanged.
   */
  public WrapperStatement createStatement() throws WrapperException {
    return wrapperConnection.createStatement();
  }

  public String[] executeCommand(String command) throws WrapperException {
    return wrapperConnection.executeCommand(command);
  }

  public WrapperExpressionTranslator getExpressionTranslator(TranslationContext context) throws WrapperException {
    return wrapperConnection.getExpressionTranslator(context);
  }

  public WrapperMetaData getMetaData() throws WrapperException {
    return wrapperConnection.getMetaData();
  }

  public WrapperPreparedStatement prepareStatement(WrapperQuery wrapperquery, WrapperQueryContext context)
      throws WrapperException {
    return wrapperConnection.prepareStatement(wrapperquery, context);
  }

  public boolean supportsPreparedStatements() throws WrapperException {
    return wrapperConnection.supportsPreparedStatements();
  }

  // --- Wrapper cookie stuff
  public WrapperCookie getWrapperCookie(String cookieName) {
    // Returns null when nothing is stored under the name.
    return cookies.get(cookieName);
  }

  public void setWrapperCookie(String cookieName, WrapperCookie wrapperCookie) {
    cookies.put(cookieName, wrapperCookie);
  }

}
