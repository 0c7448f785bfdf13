package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.clustermanager.ChangeStatisticsEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterObserver;
import com.torvevia.datafederator.server.clustermanager.DropConnectorEvent;
import com.torvevia.datafederator.server.clustermanager.DropStatisticsEvent;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetadataInstallParameters;
import com.torvevia.datafederator.server.metadata.StatisticsManagement;
import com.torvevia.datafederator.server.metadata.StatisticsStreamProvider;
import com.torvevia.datafederator.server.metadata.cache.Cache;
import com.torvevia.datafederator.server.metadata.cache.UsagePreservingCache;
import com.torvevia.datafederator.server.metadata.repository.RStatisticsConnectors;
import com.torvevia.datafederator.server.metadata.repository.StatisticsRepository;
import com.torvevia.datafederator.server.metadata.repository.StatisticsRepositoryException;
import com.torvevia.datafederator.server.metadata.repository.StatisticsRepositoryFactory;
import com.torvevia.datafederator.server.wrappermanager.WrapperInfo;
import com.torvevia.datafederator.server.wrappermanager.WrapperObserver;
import com.sap.tracelog.TraceLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps the statistics cache in step with the repository: cluster events and wrapper drops
 * invalidate cache entries per connector, and a per-connector version map decides when a
 * synchronize must invalidate.
 */
public class StatisticsManager implements ClusterObserver, WrapperObserver
{
  /**
   * Configuration key whose value is the fully qualified name of the StatisticsRepositoryFactory
   * class loaded by getStatisticsRepository.
   */
  private static final String P_STATISTICS_REPOSITORY_PROVIDER = "managers.statistics.repository.provider";
  /** Statistics 'value holder' repository cache. */
  protected UsagePreservingCache<StatisticID, CachedStatisticsValueHolder> statCache;
  /** The lock for the statistics repository. */
  protected ReadWriteLock                                                  statLock            = null;
  /** The statistics repository itself. */
  protected StatisticsRepository                                           statRepository      = null;
  /** The statistics version holder per connector. */
  protected Map<String, Long>                                              versions;

  /**
   * Statistics Manager constructor It opens the Statistics Repository and
   * creates the statistics cache.
   *
   * @throws MetaDataException
   */
  public StatisticsManager() throws MetaDataException
  {
    // Create the version holder
    versions = new HashMap<String, Long>();
    // init the lock
    statLock = new ReentrantReadWriteLock();
    // Load the Statistics Repository
    statRepository = getStatisticsRepository();
    // Create the Statistics cache and the listener
    statCache = new UsagePreservingCache<StatisticID, CachedStatisticsValueHolder>(new StatisticLoader(statRepository));
  }

  /** {@inheritDoc} */
  @Override
  public void update(ClusterEvent event)
  {
    try
    {
      // Only SYNCHRONIZE, CHANGE_STATISTICS, DROP_CONNECTOR and DROP_STATISTICS are handled; any
      // other event type falls through without effect.
      switch (event.getEventType())
      {
        case SYNCHRONIZE:
          synchronize();
          break;
        // A statistics change keeps dirty entries (invalidateValue) but records the new version,
        // so a later synchronize with the same remote version does nothing for this connector.
        case CHANGE_STATISTICS:
          ChangeStatisticsEvent changeEvent = (ChangeStatisticsEvent)event;
          // Invalidate the cache (all non-dirty entries) of the given connector
          statCache.invalidateValue(new CatalogPattern(changeEvent.getConnectorID()));
          // Update the db version
          setVersion(changeEvent.getConnectorID(), changeEvent.getStatisticsVersion());
          break;
        // Dropping a connector also discards dirty entries and forgets the version, so synchronize
        // skips this connector until a new version is set.
        case DROP_CONNECTOR:
          DropConnectorEvent dropConnectorEvent = (DropConnectorEvent)event;
          // Invalidate all cache entries (dirty or not)
          statCache.invalidateAll(new CatalogPattern(dropConnectorEvent.getConnectorID()));
          // Remove the version
          removeVersion(dropConnectorEvent.getConnectorID());
          break;
        case DROP_STATISTICS:
          DropStatisticsEvent dropStatisticsEvent = (DropStatisticsEvent)event;
          // Invalidate all cache entries (dirty or not)
          statCache.invalidateAll(new CatalogPattern(dropStatisticsEvent.getConnectorID()));
          // Remove the version
          removeVersion(dropStatisticsEvent.getConnectorID());
          break;
      }
    }
    catch (MetaDataException e)
    {
      // Failures are logged and swallowed so one bad event does not stop the observer from
      // receiving later events.
      TraceLog.Error(e, "Error when processing the cluster event");
    }
  }

  /** {@inheritDoc} */
  @Override
  public void update(WrapperReference wrapperReference, WrapperEventType event, ConnectionContext connectionContext, WrapperInfo wrapperInfo)
  {
    switch (event)
    {
      // Only DROPPED is handled; the repository rows are deleted before the cache is cleared, so a
      // reload between the two steps cannot refill the cache from deleted rows.
      case DROPPED:
        try
        {
          // delete the connector's statistics
          dropStatistics(wrapperInfo.getID());
        }
        catch (LeSelectException e)
        {
          // LeSelectException is caught here because dropStatistics throws MetaDataException;
          // failures are only logged.
          TraceLog.Warning(e, "Exception occurred while processing wrapper event");
        }
        break;
    }
  }

  /**
   * Remove all statistics for a given connector
   *
   * @param connectorId
   * @throws MetaDataException
   */
  private void dropStatistics(String connectorId) throws MetaDataException
  {
    // remove the statistics in the repository
    statRepository.dropConnector(connectorId);
    // invalidate the cache, including dirty entries
    statCache.invalidateAll(new CatalogPattern(connectorId));
  }

  /**
   * Check statistics versions, invalidate cache entries
   *
   * @throws MetaDataException
   */
  private void synchronize() throws MetaDataException
  {
    // lets compare all DB versions with local local versions
    RStatisticsConnectors remoteVersions;
    remoteVersions = statRepository.getConnectorStatisticsVersionNumber();
    while (remoteVersions.next())
    {
      String connectorID = remoteVersions.getConnectorId();
      Long remoteVersion = remoteVersions.getStatisticsVersionNumber();
      Long localVersion = getVersion(connectorID);

      // Invalidation happens only when both versions are known and the remote one is strictly
      // newer, e.g. local 3 and remote 4; a connector with no local version is never invalidated
      // or recorded here.
      if ((remoteVersion != null) && (localVersion != null) && (remoteVersion > localVersion))
      { // statistics have been reloaded, invalidate the cache
        statCache.invalidateValue(new CatalogPattern(connectorID));
        // update the version
        setVersion(connectorID, remoteVersion);
      }
    }
  }

  /**
   * Clears the repository- and cache content
   *
   * @throws MetaDataException In case of problems
   */
  public void clear() throws MetaDataException
  {
    // Does nothing after shutdown, since shutdown sets statRepository to null.
    if (statRepository != null)
    {
      // take the write lock
      statLock.writeLock().lock();
      try
      {
        // clear the repository
        statRepository.clear();
        // clear the cache
        statCache.clear();
      }
      finally
      {
        // free the write lock
        statLock.writeLock().unlock();
      }
    }
  }

  /**
   * Return the <code>StatisticsManagement</code> API implementation
   *
   * @param session
   * @return
   */
  public StatisticsManagement getStatisticManagement(QuerySession session)
  {
    // A new API object is built on every call; it shares this manager's repository and cache.
    return new StatisticsManagementImpl(session, this);
  }

  /**
   * Shuts down the repository and releases the cache and the lock.
   */
  public void shutdown()
  {
    // A second shutdown only logs a warning and returns instead of touching null fields.
    if (statRepository == null)
    {
      TraceLog.Warning("Statistics Manager has already been shutdown");
      return;
    }
    try
    {
      statRepository.shutdown();
    }
    catch (StatisticsRepositoryException e)
    {
      TraceLog.Warning(e, "Could not shut down the statistics repository!");
    }
    // The fields are cleared even when the repository failed to shut down, so the manager cannot
    // be used afterwards either way.
    statRepository = null;
    statCache = null;
    statLock = null;
  }

  /**
   * Loads and returns the statistics repository using the Factory provided by
   * the configuration.
   *
   * @return The statistics repository
   * @throws MetaDataException If a problem occurs while creating the
   *           repository
   */
  public StatisticsRepository getStatisticsRepository() throws MetaDataException
  {
    String theClassName = MetadataInstallParameters.getInstance().getString(P_STATISTICS_REPOSITORY_PROVIDER);
    try
    {
      // The provider class needs a public no-argument constructor; each call creates a new factory
      // and asks it for a repository.
      StatisticsRepositoryFactory factory = (StatisticsRepositoryFactory)Class.forName(theClassName).newInstance();
      return factory.getStatisticsRepository();
    }
    catch (ClassNotFoundException anException)
    {
      throw new MetaDataException("PROVIDER_NOT_FOUND", anException, new Object[]
      {
        theClassName
      });
    }
    catch (InstantiationException anException)
    {
      throw new MetaDataException("COULD_NOT_INSTANTIATE_CLASS", anException, new Object[]
      {
        theClassName
      });
    }
    catch (IllegalAccessException anException)
    {
      throw new MetaDataException("ILLEGAL_ACCESS_INSTANTIATING_CLASS", anException, new Object[]
      {
        theClassName
      });
    }
  }

  /**
   * @return the cache of Statistics
   */
  public Cache<StatisticID, CachedStatisticsValueHolder> getCache()
  {
    return statCache;
  }

  /**
   * Returns the version number related to a connector
   *
   * @param connectorID
   * @return version number of the local statistics of a connector
   */
  public Long getVersion(String connectorID)
  {
    // Returns null for a connector with no recorded version; synchronize relies on that null to
    // skip the connector.
    return versions.get(connectorID);
  }

  /**
   * Sets the version number of a connector
   *
   * @param connectorId the connector id
   * @param version the version number
   */
  public void setVersion(String connectorId, Long version)
  {
    versions.put(connectorId, version);
  }

  /**
   * Removes the version number of a connector from the version holder
   *
   * @param connectorID the connector id
   * @return the version number removed, null otherwise
   */
  public Long removeVersion(String connectorID)
  {
    return versions.remove(connectorID);
  }

  /**
   * Returns a stream provider for a session
   * @param session
   * @return
   */
  public StatisticsStreamProvider getStreamProvider(QuerySession session)
  {
    // A new provider is built per call, bound to the given session.
    return new StatisticsStreamProviderImpl(this, session);
  }
}
