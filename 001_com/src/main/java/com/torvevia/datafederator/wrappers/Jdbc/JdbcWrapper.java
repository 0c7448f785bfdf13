/*
 * Loads a JDBC driver through its own class loader built from the configured driver locations and
 * records whether the driver really came from those locations or from the parent class path. The
 * constructor does all loading and creates the connection pool manager; getConnection then builds
 * per-principal connections that share these parameters and this wrapper. close shuts down the
 * pool manager and unloads the driver only when the dedicated loader defined it.
 * configureStatement applies the configured fetch direction and fetch size to statements.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.server.util.DriverLoader;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.MultipleThreadsModel;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.sap.tracelog.TraceLog;

import java.net.URL;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class JdbcWrapper implements Wrapper, MultipleThreadsModel
{
  /*****************************************************************
   *
   * Implementation class of the DriverLoader, loaded through the
   * JdbcClassLoader.
   *
   *****************************************************************/
   private static final String
        DRIVER_LOADER_IMPLEMENTATION = "com.torvevia.datafederator.ext.DriverLoaderImpl";

  /**
   * Must be defined by jdbcClassLoader itself; the constructor fails otherwise.
   */
  private DriverLoader driverLoader;

  /*
   * The loaded JDBC driver.
   */
  private Driver driver = null;

  private JdbcDriverInfo driverInfo;

  /*
   * Indicates whether we use a driver loaded through the application
   * classpath (true) or the driver-classpath parameter (false).
   */
  private boolean driverInSystemClasspath;

  /*
   * Allocates connection pools.
   */
  private JdbcConnectionPoolManager jdbcConnectionPoolManager;

  /**
   * Also consulted in close to decide whether the driver can be unloaded.
   */
  JdbcClassLoader jdbcClassLoader;

  BootstrapContext bootstrapContext;

  JdbcWrapperParameters parameters;

  public JdbcWrapper(JdbcWrapperParameters parameters, BootstrapContext bootstrapContext)
    throws JdbcWrapperException
  {
     this.bootstrapContext = bootstrapContext;
     this.parameters = parameters;

     /*
      * Gets from the wrapper parameters the driver class name and connection url.
      */
     String driverClassName = parameters.getDriverClassName();
     String connectionUrl = parameters.getConnectionUrl();

     // Used for the class loader, error messages and driverInfo; an empty array means no locations
     // were configured.
     URL[] urls = parameters.getDriverLocations();

     jdbcClassLoader = new JdbcClassLoader(urls);

     // The loader class is resolved by name through jdbcClassLoader and initialized there.
     Class driverLoaderClass;
     try
     {
        // use the JdbcClassLoader as the default classloader
        driverLoaderClass = Class.forName(DRIVER_LOADER_IMPLEMENTATION, true, jdbcClassLoader);
     }
     catch(ClassNotFoundException e)
     {
         throw JdbcWrapperExceptionHelper.driverLoaderNotFound(DRIVER_LOADER_IMPLEMENTATION, jdbcClassLoader.getDriverLoaderURL().toString());
     }

     try
     {
        // Needs an accessible no-argument constructor; the two caught exceptions are turned into
        // wrapper exceptions naming the driver class.
        driverLoader = (DriverLoader) driverLoaderClass.newInstance();
     }
     catch (IllegalAccessException e)
     {
        throw JdbcWrapperExceptionHelper.couldNotLoadClass(driverClassName, e.getMessage());
     }
     catch(InstantiationException e)
     {
         throw JdbcWrapperExceptionHelper.couldNotInstantiateClass(driverClassName, e.getMessage());
     }

     if(TraceLog.S.wouldTrace()) TraceLog.S("DriverLoader loaded by classloader: " + driverLoader.getClass().getClassLoader());

     // Compares loader identity: if the implementation came from any other loader, construction
     // stops here.
     if(driverLoader.getClass().getClassLoader() != jdbcClassLoader)
     {
         // the DriverLoader has been loaded with the classloader parent of
         // JdbcClassLoader => unloading of the driver is not possible
         throw JdbcWrapperExceptionHelper.internalError("DriverLoader loaded with parent of JdbcClassloader !");
     }

     try
     {
        // A missing driver class is reported with the searched locations, and an SQLException is
        // reported as an invalid connection URL.
        driver = driverLoader.load(driverClassName, connectionUrl);
     }
     catch (ClassNotFoundException e)
     {
        throw JdbcWrapperExceptionHelper.couldNotFindClass(driverClassName, Util.urlArrayToString(urls));
     }
     catch (SQLException e)
     {
        throw JdbcWrapperExceptionHelper.invalidUrl(connectionUrl);
     }

     // The driver's defining loader decides driverInSystemClasspath: jdbcClassLoader means it came
     // from the configured locations.
     if (driver.getClass().getClassLoader() == jdbcClassLoader)
     {
        driverInSystemClasspath = false;
        TraceLog.S("JDBC Driver " + driver + " has been found at the specified location");
     }
     else
     {
        driverInSystemClasspath = true;
        // With no configured locations, finding the driver in the system class path is expected;
        // otherwise the locations were ignored, so a warning is logged.
        if (urls.length == 0)
        {
           TraceLog.S("JDBC driver " + driver + " has been found in the system classpath");
        }
        else
        {
          TraceLog.Warning("CAUTION: JDBC driver " + driver + " has been found in the system classpath."
            + " Ignoring user specified driver location: " + Util.urlArrayToString(urls));
        }
     }

     driverInfo = new JdbcDriverInfo(driver, urls, driverInSystemClasspath);
     if (TraceLog.S.wouldTrace()) TraceLog.S(driverInfo);

     // Created last, once the driver is loaded, so that pools can open connections with it.
     jdbcConnectionPoolManager = new JdbcConnectionPoolManager(driver, parameters);
  }

  public WrapperConnection getConnection(WrapperPrincipal principal)
                                         throws WrapperException
  {
     // Each call returns a new connection object that holds this wrapper and the shared
     // parameters.
     return new JdbcWrapperConnection(parameters, this, principal, bootstrapContext);
  }

   public WrapperPropertyInfo[] getWrapperPropertyInfo(Locale locale)
         throws WrapperException
   {
       return parameters.createWrapperPropertyInfo(locale);
   }

   /*****************************************************************
    *
    * Destroys the resources held by the Wrapper instance. It also
    * call resources releasing method of DriverLoader.
    *
    *****************************************************************/
   public void close()
   {
     TraceLog.S("Closing JdbcWrapper");

    /*
     * Shutdown the connection pool so that no more connections will be
     * allocated.
     */
     jdbcConnectionPoolManager.shutdown();

    /*
     * Unloading driver only if we use the URL-driver-classpath
     */
    if (driver.getClass().getClassLoader() == jdbcClassLoader)
    {
        // Uses the same loader test as the constructor; an unload failure is only logged, so close
        // always finishes.
        if (TraceLog.S.wouldTrace()) TraceLog.S("Unloading driver: " + driver.toString());
        try
        {
          driverLoader.unload(driver);
        }
        catch (SQLException e)
        {
          TraceLog.Warning(e, "Could not unload jdbc driver: " + driver);
        }
    }
    else
    {
      if (TraceLog.S.wouldTrace()) TraceLog.S("Unloading disabled for driver: " + driver.toString() + " (it has been loaded by the system classloader)");
    }
    TraceLog.S("JdbcWrapper closed");
   }

   JdbcConnectionPoolManager getConnectionPoolManager()
   {
      return jdbcConnectionPoolManager;
   }

   /**
    * Applies the fetch settings from the parameters to a statement before use.
    */
   void configureStatement(Statement statement) throws SQLException
   {
      // Optionally forces forward-only fetching.
      if (parameters.getSetFetchForwardDirection())
         statement.setFetchDirection(ResultSet.FETCH_FORWARD);

      // Zero or a negative value leaves the driver's own fetch size; for example 500 leads to
      // setFetchSize(500).
      int defaultFetchSize = parameters.getDefaultFetchSize();
      if (defaultFetchSize > 0)
      {
        if (TraceLog.S.wouldTrace()) 
        {
           // The initial size is read only for tracing and does not affect the value that is set.
           int initialFetchSize = statement.getFetchSize();
           TraceLog.S("Initial fetch size: " + initialFetchSize);
           TraceLog.S("Setting default fetch size: " + defaultFetchSize);
	}

        statement.setFetchSize(defaultFetchSize);
      }
   }

   JdbcDriverInfo getDriverInfo()
   {
      return driverInfo;
   }
}
