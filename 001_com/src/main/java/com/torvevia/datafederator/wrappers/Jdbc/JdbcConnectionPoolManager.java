package com.torvevia.datafederator.wrappers.Jdbc;

import com.sap.tracelog.TraceLog;

import java.sql.Driver;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A class that manages a pool of connection pools (huh ?!?), one pool per
 * credential. It also keeps track of the global number of opened
 * connections and of the pools that are no longer used.
 */
class JdbcConnectionPoolManager
{
  /**
   * This structure associates one JdbcConnectionPool with a counter.
   * <p>
   * The counter is initialized at 1 by default, and is incremented for each
   * acquire() and decremented for each release().
   */
  class PoolEntry
  {
    /**
     * Not referenced by the manager itself, which reads it through getPool() only.
     */
    private JdbcConnectionPool pool;
    /**
     * Starts at 1 because the entry is created inside acquire() on behalf of its first caller. A
     * count of 0 means the entry sits in idleEntries.
     */
    private int count = 1;

    PoolEntry(JdbcConnectionPool pool)
    {
      this.pool = pool;
    }

    JdbcConnectionPool getPool()
    {
      return pool;
    }

    void acquire()
    {
      count++;
    }

    void release()
    {
      count--;
    }

    int getCount()
    {
      return count;
    }

    /**
     * Used for tracing purpose only.
     */
    public String toString()
    {
      return pool.getName() + "(" + count + ")";
    }
  }

  /**
   * Associates the management of one connection pool of known credential.
   * <p>
   * maps JdbcCredential => PoolEntry.
   */
  private Map connectionPools = new HashMap();

  /**
   * This list of pools contains the idle pools only (pools of connections
   * that are not used at all).
   */
  private LinkedList idleEntries = new LinkedList();

  /**
   * Maximum number of pools kept in idleEntries
   */
  private int maxIdlePools;

  /**
   * Maximum number of opened connections, 0 means no upper limit
   */
  private int maxConnections;

  /**
   * Number of connections opened
   */
  private int globalConnectionsCount = 0;

  private Driver driver;
  private JdbcWrapperParameters parameters;
  private String name;

  /**
   * Build an empty pool.
   *
   * @param driver The JDBC driver. Used for every pool.
   * @param parameters Some useful parameters gathered into one bean.
   */
  JdbcConnectionPoolManager(
    Driver driver,
    JdbcWrapperParameters parameters)
  {
    this.driver = driver;
    this.parameters = parameters;
    name = "poolManager[" + parameters.getConnectionUrl() + "]";

    maxConnections = parameters.getMaxConnections();
    maxIdlePools = parameters.getMaxIdlePools();
    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S( "Creating poolManager: " + name);
      TraceLog.S( "maxConnections: " + maxConnections);
      TraceLog.S( "maxIdlePools: " + maxIdlePools);
    }
  }

  /**
   * Returns a connection pool for a specific user and password.
   *
   * @param dbUserName The userName to use.
   * @param dbPassword The password to use.
   * @throws JdbcWrapperException Whatever occurs.
   */
  synchronized JdbcConnectionPool acquire(
    String dbUserName,
    String dbPassword)
    throws JdbcWrapperException
  {
    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S( "Acquiring a pool for: " + dbUserName);
    }
    JdbcCredential credential =
      new JdbcCredential(dbUserName, dbPassword);
    // The lookup relies on JdbcCredential equality, so two acquires with the same user name and
    // password share one pool.
    PoolEntry entry =
      (PoolEntry) connectionPools.get(credential);
    JdbcConnectionPool connectionPool;
    if(entry == null)
    {
      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S( "Creating a new pool for: " + dbUserName);
      }
      connectionPool =
        new JdbcConnectionPool(driver, parameters, credential, this);
      entry = new PoolEntry(connectionPool);
      connectionPools.put(credential, entry);
    }
    else
    {
      // A count of 0 means the entry is in idleEntries. It must leave that list before being
      // counted again, or the eviction in release() could close a pool that is in use.
      if(entry.getCount() == 0)
      {
        if (TraceLog.S.wouldTrace())
        {
          TraceLog.S( "Pool was idle. Removing it from idle list");
        }
        // LinkedList.remove(Object) uses equals(), and PoolEntry keeps Object identity, so only
        // this exact entry is removed.
        idleEntries.remove(entry);
      }
      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S( "Returning existing pool for: " + dbUserName);
      }
      entry.acquire();
      connectionPool = entry.getPool();
    }
    return connectionPool;
  }

  /**
   * Releases a connection pool (to save its JdbcConnections).
   *
   * @param connectionPool The connection pool to release.
   */
  synchronized void release(JdbcConnectionPool connectionPool)
  {
    JdbcCredential credential =
      connectionPool.getJdbcCredential();
    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S( "Releasing a pool associated to: "
        + credential.getUserName());
    }
    PoolEntry entry =
      (PoolEntry) connectionPools.get(credential);
    // A pool that was evicted or shut down is no longer in the map, so releasing it only logs a
    // warning and leaves the counters unchanged.
    if(entry == null)
    {
      TraceLog.Warning("Internal Error: Pool not found in the pool manager !");
      return;
    }

    entry.release();
    // The pool stays in connectionPools while idle, so a later acquire with the same credential
    // reuses it instead of building a new one.
    if(entry.getCount() == 0)
    {
      /*
       * Remove the pool from the list and add it to the free list.
       * If there are too many free pools, remove the oldest one.
       */
      if (TraceLog.S.wouldTrace())
      {
        TraceLog.S( "Pool '"
          + connectionPool.getName()
          + "' is no longer used. Adding it to free list.");
        TraceLog.S(  connectionPool.getState());
      }
      if(!connectionPool.isIdle())
      {
        TraceLog.Warning("Sanity check: releasing a pool but it holds "
          + "unreleased connections (internal error)");
        // An idle pool must hold no checked-out connections. It is forced idle before being queued
        // so that eviction or reuse starts from that state.
        connectionPool.forceIdle();
      }
      // Idle entries are appended at the tail, so the head is always the pool that has been idle
      // the longest.
      idleEntries.add(entry);
      // With maxIdlePools set to 0, every pool is closed as soon as its last user releases it.
      if(idleEntries.size() > maxIdlePools)
      {
        PoolEntry first = (PoolEntry) idleEntries.removeFirst();
        // The pool is unmapped before it is closed, so a concurrent acquire under this lock cannot
        // hand out a pool that is being closed.
        connectionPools.remove(first.getPool().getJdbcCredential());
        if (TraceLog.S.wouldTrace())
        {
          TraceLog.S( "Too much entries in the list of idle pools. " +
            "Closing and removing the oldest entry.");
          TraceLog.S( "Oldest is: " + first.getPool().getName());
        }
        first.getPool().close();
      }
    }
  }

  public String getName()
  {
    return name;
  }

  /**
   * returns a string containing the manager's state, for tracing/debugging
   */
  synchronized String getState()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("Pools for " + name + ": ");
    sb.append("connections=" + globalConnectionsCount);
    sb.append(" pools="+ connectionPools);
    sb.append(" idles=" + idleEntries);
    return sb.toString();
  }

  /**
   * Reserve one connection.
   *
   * @return true if it is possible to create a connection,
   *         false otherwise.
   */
  synchronized boolean reserveConnection()
  {
    // With a limit of 3 and 3 connections open, a fourth reservation succeeds only by closing a
    // free connection somewhere else. The total then stays at 3.
    if (maxConnections != 0 && globalConnectionsCount >= maxConnections)
    {
      if (closeOneFreeConnection())
      {
        // A closed connection gives back its slot without passing through returnConnection(), so
        // the count rises again here for the new one.
        globalConnectionsCount++;
        return true;
      }
      return false;
    }
    globalConnectionsCount++;
    return true;
  }

  /**
   * Return one reserved connection.
   */
  synchronized void returnConnection()
  {
    // Every successful reserveConnection() call must be matched by exactly one call here, or the
    // global count drifts.
    globalConnectionsCount--;
  }

  synchronized void shutdown()
  {
    TraceLog.S( "Shutting down pool manager: " + name);
    Iterator it = connectionPools.values().iterator();
    while (it.hasNext())
    {
      PoolEntry entry = (PoolEntry) it.next();
      JdbcConnectionPool pool = entry.getPool();

      pool.close();
    }
    // Pools are closed before the maps are cleared. Any release() that arrives later finds no
    // entry and only logs a warning.
    connectionPools.clear();
    idleEntries.clear();
    TraceLog.S( "Shut down ok");
  }

  /**
   * Try to close one connection. Succeeds only if there is at least one
   * free connection in a pool.
   */
  private boolean closeOneFreeConnection()
  {
    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S( "Trying to close a free connection");
    }
    //first try to close connections in idle pools
    Iterator it = idleEntries.iterator();
    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S( "Trying with idle pools first");
    }

    while (it.hasNext())
    {
      PoolEntry entry = (PoolEntry) it.next();
      JdbcConnectionPool pool = entry.getPool();
      if (pool.closeOneFreeConnection())
      {
        if (TraceLog.S.wouldTrace())
        {
          TraceLog.S( "Close a free connection: success");
        }
        return true;
      }
    }
    it = connectionPools.values().iterator();
    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S( "Trying with active pools now");
    }
    while (it.hasNext())
    {
      PoolEntry entry = (PoolEntry) it.next();
      //check if pool was already tried
      if (entry.getCount() == 0)
      {
        continue;
      }
      JdbcConnectionPool pool = entry.getPool();
      if (pool.closeOneFreeConnection())
      {
        if (TraceLog.S.wouldTrace())
        {
          TraceLog.S( "Close a free connection: success");
        }
        return true;
      }
    }
    if (TraceLog.S.wouldTrace())
    {
      TraceLog.S( "Close a free connection: no idle connection found");
    }
    return false;
  }
}
