/*
 * Process-wide holder that builds a database metadata manager and a statistics manager over one
 * wrapper manager, registers both as observers of it, and hands out per-session views;
 * createInstance must run before getInstance returns anything but null, and shutdown clears the
 * holder so a later createInstance builds a fresh one.
 */
package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.metadata.database.DatabaseMetaDataDictionaryImpl;
import com.torvevia.datafederator.server.metadata.database.DatabaseMetaDataManager;
import com.torvevia.datafederator.server.metadata.statistic.StatisticsManager;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.sap.tracelog.TraceLog;

/**
 * Manages the database meta data and statistics managers
 * 
 */
public class MetaDataManager
{

  public static MetaDataManager getInstance()
  {
    // Not synchronized and never creates; returns null before createInstance or after shutdown.
    return theInstance;
  }

  public synchronized static MetaDataManager createInstance(WrapperManager wrapperManager)
    throws MetaDataException
  {
    try
    {
      // A second call keeps the first instance and ignores the new wrapper manager, only logging a
      // warning.
      if (theInstance == null)
      {
        theInstance = new MetaDataManager(wrapperManager);
      }
      else
      {
        TraceLog.Warning("MetadataManager already created.");
      }
    }
    catch (Exception e)
    {
      // Any failure, including one thrown by the constructor, is rethrown as
      // INITIALIZATION_FAILURE with the cause's class name and message as arguments.
      throw new MetaDataException(MetaDataException.INITIALIZATION_FAILURE, e, e.getClass().getName(), e.getMessage());
    }

    return theInstance;
  }

  public synchronized void shutdown()
  {
    TraceLog.S("Shutting down");
    dbManager.shutdown();
    statManager.shutdown();
    theInstance = null;
  }

  private MetaDataManager(WrapperManager wrapperManager) throws MetaDataException
  {
    this.wrapperManager = wrapperManager;
    dbManager = new DatabaseMetaDataManager(wrapperManager);

    wrapperManager.addObserver(dbManager);
    
    statManager = new StatisticsManager();
    wrapperManager.addObserver(statManager);
    
  }

  public DatabaseMetaData getDatabaseMetaData(QuerySession session)
  {
    // Same call as getCapabilitiesManagement, so the returned session serves both interfaces.
    return dbManager.getSession(session);
  }

  public DatabaseMetaDataManager getDatabaseMetaDataManager()
  {
    return dbManager;
  }

  public DatabaseMetaDataDictionary getDatabaseMetaDataDictionary(QuerySession session)
  {
    // A new dictionary object is built on every call rather than cached.
    return new DatabaseMetaDataDictionaryImpl(wrapperManager, session);
  }

  public StatisticsManager getStatisticsManager()
  {
    return statManager;
  }

  public StatisticsManagement getStatisticManagement(QuerySession session)
  {
    return statManager.getStatisticManagement(session);
  }

  public void clear() throws MetaDataException
  {
    if (statManager != null)
    {
      statManager.clear();
    }

    if (dbManager != null)
    {
      dbManager.clear();
    }
  }

  public CapabilitiesManagement getCapabilitiesManagement(QuerySession session)
  {
    return dbManager.getSession(session);
  }

  protected WrapperManager wrapperManager = null;
  private static MetaDataManager theInstance;
  private DatabaseMetaDataManager dbManager;
  private StatisticsManager statManager;

}
