/*
 * Provides a single JDBC driver instance that starts the server's managers on demand and hands out
 * connections over the shared query engine. A static block creates the instance and registers it
 * with DriverManager. `connect` and `lsConnect` reject URLs that don't match, run `init` on first
 * use, then build an `LSConnection`. `init` creates the monitor, connection, wrapper, query
 * engine, security, metadata, server info, cluster and scheduler components and wires up
 * observers; `shutdown` releases them and clears `isInitialized`. While `autoShutdown` is true
 * (the default), everything is torn down when the connection count reaches zero; `setServerMode`
 * turns this off and initializes at once.
 */
package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.server.clustermanager.ClusterManager;
import com.torvevia.datafederator.server.core.connectionmanager.ConnectionManager;
import com.torvevia.datafederator.server.engine.QueryEngine;
import com.torvevia.datafederator.server.engine.executor.parallel.SourceQueryScheduler;
import com.torvevia.datafederator.server.legacycore.ConnectionObserver;
import com.torvevia.datafederator.server.legacycore.DefaultLocaleHelper;
import com.torvevia.datafederator.server.legacycore.LSDriverExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.QSVersion;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.monitoring.ServerInfo;
import com.torvevia.datafederator.server.params.InstallParameters;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.security.SecurityManager;
import com.torvevia.datafederator.server.util.monitoring.MonitorException;
import com.torvevia.datafederator.server.util.monitoring.MonitorInstallParameters;
import com.torvevia.datafederator.server.util.monitoring.MonitorManager;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;
import com.sap.tracelog.TraceLog;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

public class LSDriver implements Driver, ConnectionObserver {
   /**
    * Property keys looked up in MonitorInstallParameters to get the monitor category and monitor
    * declaration resource file names.
    */
   private static final String P_MONITOR_CATEGORY = "leselect.monitor.category_declaration";
   private static final String P_MONITOR_MONITOR = "leselect.monitor.monitor_declaration";
   static {
      // Runs at class load, before DRIVER is built below, and changes the default locale for the
      // whole JVM to en_US.
      Locale.setDefault(new Locale("en", "US"));
   }

   private MonitorManager monitorManager = null;
   private WrapperManager wrapperManager = null;
   private QueryEngine queryEngine = null;
   private SecurityManager securityManager = null;
   private ConnectionManager connectionManager = null;
   private SystemParameters sysParamsManager = null;
   private ClusterManager clusterManager = null;
   private SourceQueryScheduler sourceQueryScheduler = null;
   private ServerInfo serverInfo;
   private MetaDataManager metadataManager;
   /**
    * True means embedded use: system parameters come from the first connection's properties, and
    * the driver shuts down when no connections remain.
    */
   private boolean autoShutdown = true;
   /**
    * Set only after every component in `init` has been created; gates lazy initialization in
    * `lsConnect` and the result of `getMetrics`.
    */
   private boolean isInitialized = false;
   private LSDriverMetrics lsDriverMetrics;

   private static final LSDriver DRIVER;
   static {
      DRIVER = new LSDriver();
      try {
         // A registration failure is swallowed, so the instance is still reachable through
         // `getInstance` even if DriverManager cannot find it.
         DriverManager.registerDriver(DRIVER);
      } catch (SQLException e) {
         // ignored
      }
   }

   private LSDriver() {

   }

   public static LSDriver getInstance() {
      return DRIVER;
   }

   /**
    * Runs `init` with empty properties after clearing `autoShutdown`, so `init` takes the existing
    * SystemParameters instance instead of creating one. Init failures are converted to
    * LSDriverException using the default locale.
    */
   public void setServerMode() throws LSDriverException {
      TraceLog.S("ServerMode (autoShutdown=FALSE, initialization=NOW)");
      this.autoShutdown = false;
      try {
         this.init(new Properties());
      } catch (LeSelectException e) {
         Locale locale = DefaultLocaleHelper.getDefaultLocale();
         throw LSDriverExceptionHelper.create(e, locale);
      } catch (MonitorException e) {
         Locale locale = DefaultLocaleHelper.getDefaultLocale();
         throw ApiExceptionHelper.monitorInitializationFailure(locale, e);
      }
   }

   private void init(Properties info) throws LeSelectException, MonitorException {
      TraceLog.S("Initializing");
      // A null properties object is treated as empty so `SystemParameters.createInstance` always
      // receives one.
      if (info == null) {
         info = new Properties();
      }
      if (this.autoShutdown) { // $codepro.audit.disable questionableExpression
         this.sysParamsManager = SystemParameters.createInstance(info);
      } else {
         this.sysParamsManager = SystemParameters.getInstance();
      }

      try {
         // The resource file names must be set before `MonitorManager.createInstance` on the next
         // lines.
         MonitorManager.setCategoryDeclarationResourceFileName(MonitorInstallParameters
               .getInstance().getString(P_MONITOR_CATEGORY));
         MonitorManager.setMonitorDeclarationResourceFileName(MonitorInstallParameters
               .getInstance().getString(P_MONITOR_MONITOR));
         this.monitorManager = MonitorManager.createInstance();

         this.connectionManager = ConnectionManager.createInstance();
         this.wrapperManager = WrapperManager.createInstance();
         this.queryEngine = QueryEngine.createInstance();

         // Security and metadata take the wrapper and connection managers as arguments, so those
         // must be created first.
         this.securityManager = SecurityManager.createInstance(this.wrapperManager,
               this.connectionManager);
         this.metadataManager = MetaDataManager.createInstance(this.wrapperManager);
         this.serverInfo = ServerInfo.createInstance();
         // Makes the connection manager call `update` on this driver, which drives the
         // auto-shutdown check.
         this.connectionManager.addObserver(this);

         this.clusterManager = ClusterManager.createInstance();
         // create the scheduler
         this.sourceQueryScheduler = SourceQueryScheduler.createInstance();

         this.clusterManager.addObserver(this.wrapperManager);
         this.clusterManager.addObserver(this.sysParamsManager);
         this.clusterManager.addObserver(this.metadataManager.getDatabaseMetaDataManager());
         this.clusterManager.addObserver(this.metadataManager.getStatisticsManager());
      } catch (MonitorException e) {
         // Any failure tears down whatever was already created (`shutdown` skips null fields) and
         // rethrows. `isInitialized` stays false, so the next connection attempt retries `init`.
         this.shutdown();
         throw e;
      } catch (LeSelectException e) {
         this.shutdown();
         throw e;
      } catch (RuntimeException e) {
         this.shutdown();
         throw e;
      }

      // Reached only when every component above was created; only then do the metrics become
      // available.
      this.lsDriverMetrics = new LSDriverMetricsImpl();
      this.isInitialized = true;

      TraceLog.M("Using " + QSVersion.getAsDriverName(true));
   }

   public LSDriverMetrics getMetrics() {
      // Returns null before the first successful `init` and again after any `shutdown`.
      if (!this.isInitialized) {
         TraceLog.Warning("LSDriver not initialized");
         return null;
      }
      return this.lsDriverMetrics;
   }

   /**
    * Shuts down each component only if it is non-null and then nulls it, so it is safe after a
    * partial `init` or a repeated call. The install parameters are always shut down.
    */
   public synchronized void shutdown() {
      TraceLog.S("Shutting down");
      if (this.clusterManager != null) {
         this.clusterManager.shutdown();
         this.clusterManager = null;
      }
      if (this.metadataManager != null) {
         this.metadataManager.shutdown();
         this.metadataManager = null;
      }
      if (this.securityManager != null) {
         this.securityManager.shutdown();
         this.securityManager = null;
      }
      if (this.queryEngine != null) {
         this.queryEngine.shutdown();
         this.queryEngine = null;
      }
      if (this.wrapperManager != null) {
         this.wrapperManager.shutdown();
         this.wrapperManager = null;
      }
      if (this.connectionManager != null) {
         this.connectionManager.shutdown();
         this.connectionManager = null;
      }
      if (this.sourceQueryScheduler != null) {
         this.sourceQueryScheduler.shutdown();
         this.sourceQueryScheduler = null;
      }

      if (this.monitorManager != null) {
         this.monitorManager.shutdown();
         this.monitorManager = null;
      }

      if (this.sysParamsManager != null) {
         this.sysParamsManager.shutdown();
         this.sysParamsManager = null;
      }
      if (this.serverInfo != null) {
         this.serverInfo.shutdown();
         this.serverInfo = null;
      }
      InstallParameters.shutdownAllInstallParameters();

      // Cleared last so the next `lsConnect` runs `init` again from scratch.
      this.isInitialized = false;

   }

   @Override
   public Connection connect(String url, Properties info) throws LSDriverException {
      return this.lsConnect(url, info);
   }

   /**
    * Establishs a connection to the database.
    * 
    * @param url The url identifying the database
    * @param info Connection properties
    * @return The new connection or null if the url is not accepted
    * @exception LSDriverException If a connexion error occurs (see exception message)
    * @see java.sql.Connection
    */
   public synchronized LSConnection lsConnect(String url, Properties info)
         throws LSDriverException {
      // Returning null for a foreign URL follows the JDBC contract, letting DriverManager try
      // other drivers.
      if (this.acceptsURL(url) == false) {
         return null;
      }

      // The first connection's properties feed `init`; in embedded mode they become the system
      // parameters.
      if (!this.isInitialized) {
         TraceLog.S("Initializing on first connection");
         try {
            this.init(info);
         } catch (LeSelectException e) {
            Locale locale = DefaultLocaleHelper.getDefaultLocale();
            throw LSDriverExceptionHelper.create(e, locale);
         } catch (MonitorException e) {
            Locale locale = DefaultLocaleHelper.getDefaultLocale();
            throw ApiExceptionHelper.monitorInitializationFailure(locale, e);
         }
      }
      LSConnection c = null;
      try {
         c = new LSConnection(url, info, this.queryEngine);
      } catch (LeSelectException e) {
         // If this was the first connection and it failed, nothing remains open. Tearing down lets
         // the next attempt reinitialize with its own properties.
         if (this.autoShutdown && (this.connectionManager.getConnectionsCount() == 0)) {
            TraceLog.S("Shutting down because first connection failed");
            this.shutdown();
         }
         throw LSDriverExceptionHelper.create(e, DefaultLocaleHelper.getDefaultLocale());
      }

      return c;
   }

   /**
    * Ignores both the connection and the event code; every notification simply rechecks whether
    * any connections remain.
    */
   public synchronized void update(LSConnection c, int event) {
      if (this.autoShutdown && (this.connectionManager.getConnectionsCount() == 0)) {
         TraceLog.S("Shutting down on last connection");
         this.shutdown();
      }
   }

   public final boolean acceptsURL(String url) throws LSDriverException {
      return (url.startsWith("jdbc:datafederator:") || url.startsWith("jdbc:leselect:"))
            && !url.startsWith("jdbc:datafederator://") && !url.startsWith("jdbc:leselect://");
   }

   @Override
   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
         throws LSDriverException {
      // TO DO: add driver specific properties informations
      return null;
   }

   @Override
   public int getMajorVersion() {
      // Both version numbers are read from QSVersion rather than stored in the driver.
      return QSVersion.getInstance().getDriverMajorVersion();
   }

   @Override
   public int getMinorVersion() {
      return QSVersion.getInstance().getDriverMinorVersion();
   }

   @Override
   public boolean jdbcCompliant() {
      return false;
   }


   /**
    * The driver logs through TraceLog, not java.util.logging (JDBC 4.1).
    */
   public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
      throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
   }

}
