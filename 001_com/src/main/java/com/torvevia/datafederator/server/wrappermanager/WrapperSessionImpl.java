package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperCookie;
import com.torvevia.datafederator.server.core.WrapperProxy;
import com.torvevia.datafederator.server.core.WrapperProxyConnection;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;

/**
 * Implementation of WrapperSession. Gots info and references for WrapperProxy
 * and WrapperProxyConnection
 */
class WrapperSessionImpl implements WrapperSession
{

  /** The WrapperManager which has created this session */
  private final WrapperManager wrapperManager;

  /** The connection context of this session */
  private ConnectionContext connectionContext;

  /** The wrapper proxy of this session */
  private WrapperProxy wrapperProxy;

  /** The wrapper proxy connection used by this session */
  private WrapperProxyConnection wrapperProxyConnection;

  /**
   * Is the session closed ?
   */
  private boolean isClosed = false;

  /**
   * The wrapper reference.
   */
  private WrapperReference wrapperReference;


  /**
   * Constructor.
   * 
   * @param wrapperManager
   *          the wrappermanager
   * @param wr
   *          the reference to the wrapper
   * @param context
   *         the connection context for the connection
   * @throws LeSelectException
   *           on if the connexion failed.
   */
  WrapperSessionImpl(WrapperManager wrapperManager, WrapperReference wr, ConnectionContext context)
      throws LeSelectException
  {
    // The manager is assigned before the proxy is requested, because the next step calls through
    // this field.
    this.wrapperManager = wrapperManager;
    this.connectionContext = context;
    // The proxy is obtained here, so a failure in getWrapperProxy throws out of the constructor
    // and no session exists to close.
    this.wrapperProxy = this.wrapperManager.getWrapperProxy(wr, context);
    this.wrapperReference = wr;
  }

  /**
   * Close. Synch because of critical section on isClosed attribute.
   */
  public synchronized void close()
  {
    // The flag makes close idempotent: a second call neither releases the connection nor returns
    // the proxy to the manager again.
    if (!this.isClosed)
    {
      // close wrapper connection
      if (this.wrapperProxyConnection != null)
      {
        // The connection is released before the proxy goes back to the manager, because the
        // release goes through the proxy itself.
        this.wrapperProxy.releaseConnection(this.wrapperProxyConnection);
      }
      // close wrapper proxy
      this.wrapperManager.releaseWrapperProxy(this.wrapperProxy);
      // The connection field is left set after close, so a later getConnection returns that same,
      // already released connection instead of opening a new one.
      this.isClosed = true;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.torvevia.datafederator.server.core.WrapperSession#getConnection()
   */
  public synchronized WrapperConnection getConnection() throws LeSelectException
  {
    // The connection is opened lazily on first use and then reused for the rest of the session. A
    // closed session does not reopen one.
    if (this.wrapperProxyConnection == null)
    {
      this.wrapperProxyConnection = this.wrapperProxy.getConnection(this.connectionContext);
    }
    return this.wrapperProxyConnection;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.server.core.WrapperSession#getConnectionCookie(java
   * .lang.String)
   */
  public synchronized WrapperCookie getConnectionCookie(String cookieName)
      throws LeSelectException
  {
    // This uses the same lazy opening as getConnection, so reading a cookie can be what opens the
    // connection.
    if (this.wrapperProxyConnection == null)
    {
      this.wrapperProxyConnection = this.wrapperProxy.getConnection(this.connectionContext);
    }
    return this.wrapperProxyConnection.getWrapperCookie(cookieName);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.server.core.WrapperSession#setConnectionCookie(java
   * .lang.String,
   * com.torvevia.datafederator.server.core.WrapperCookie)
   */
  public void setConnectionCookie(String cookieName, WrapperCookie cookie)
      throws LeSelectException
  {
    // This method is not synchronized, unlike getConnection and getConnectionCookie. Two threads
    // racing here can each open a connection, and only the last one is kept.
    if (this.wrapperProxyConnection == null)
    {
      this.wrapperProxyConnection = this.wrapperProxy.getConnection(this.connectionContext);
    }
    this.wrapperProxyConnection.setWrapperCookie(cookieName, cookie);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.torvevia.datafederator.server.core.WrapperSession#getID()
   */
  public String getID()
  {
    // The ID and the version getters below all come from the shared proxy, not from this session.
    return this.wrapperProxy.getID();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.server.core.WrapperSession#getDefinitionVersion()
   */
  public long getDefinitionVersion()
  {
    return this.wrapperProxy.getDefinitionVersion();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.server.core.WrapperSession#getPropertiesVersion()
   */
  public long getPropertiesVersion()
  {
    return this.wrapperProxy.getPropertiesVersion();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.torvevia.datafederator.server.core.WrapperSession#getRefreshVersion()
   */
  public long getRefreshVersion()
  {
    return this.wrapperProxy.getRefreshVersion();
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.torvevia.datafederator.server.core.WrapperSession#getWrapperReference()
   */
  public WrapperReference getWrapperReference()
  {    
    return this.wrapperReference;
  }

}
