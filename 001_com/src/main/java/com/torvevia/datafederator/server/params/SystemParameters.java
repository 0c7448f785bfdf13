/*
 * Holds the one process-wide set of system parameters. Definitions and defaults come from
 * DefaultParameters, while values set by users live in a pluggable ParametersRepository and are
 * cached in currentParams. createInstance must run first: it builds the repository from a factory
 * class named in install parameters and loads the cache, and getInstance then returns that
 * instance until shutdown clears it. Reads check the cache and fall back to the default; writes
 * are validated against the definitions and go to the repository before the cache. A version
 * number taken from the repository is compared with cluster events to reload the cache when a
 * newer version exists.
 */
package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.server.clustermanager.ChangeParametersEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterObserver;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.sap.tracelog.TraceLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SystemParameters extends Parameters implements ClusterObserver
{
  /**
   * Private, so createInstance is the only way in. Any failure to find, cast or instantiate the
   * factory, or to load values, is logged and rethrown as LeSelectFatalError, so no partly built
   * instance is returned.
   */
  private SystemParameters(Properties props) throws LeSelectFatalError
  {
    TraceLog.S("Construct new system parameters");

    startParams = StartupParameters.createInstance(props);
    defaultParams = new DefaultParameters();

    String factoryClassPath =
        ParametersInstallParameters.getInstance().getString(
            P_PARAM_REPO_PROVIDER);
    // Declared outside the try so the instantiation catches can put the loaded class name in their
    // messages.
    Class<ParametersRepositoryFactory> factoryClass = null;
    try {
      // The cast is unchecked, so a class that is not a ParametersRepositoryFactory only surfaces
      // as ClassCastException when its instance is assigned on the next line.
      factoryClass =
          (Class<ParametersRepositoryFactory>) Class.forName(factoryClassPath);
      ParametersRepositoryFactory factory = factoryClass.newInstance();
      repository = factory.getParametersRepository();
    }
    catch (InstantiationException anException) {
      TraceLog.Error(anException, anException.getMessage());
      LeSelectException e =
          ParametersExceptionHelper.couldNotInstantiateClass(factoryClass
              .getName());
      throw new LeSelectFatalError(e.getMessage(), e);
    }
    catch (IllegalAccessException anException) {
      TraceLog.Error(anException, anException.getMessage());
      LeSelectException e =
          ParametersExceptionHelper.illegalAccessInstantiatingClass(factoryClass
              .getName());
      throw new LeSelectFatalError(e.getMessage(), e);
    }
    catch (LeSelectException e) {
      TraceLog.Error(e, e.getMessage());
      throw new LeSelectFatalError(e.getMessage(), e);
    }
    catch (ClassNotFoundException e) {
      TraceLog.Error(e, e.getMessage());
      String msg =
          "Cannot find ParametersRepositoryFactory: " + factoryClassPath;
      throw new LeSelectFatalError(msg, e);
    }
    catch (ClassCastException e) {
      TraceLog.Error(e, e.getMessage());
      String msg =
          "Cannot cast to ParametersRepositoryFactory: " + factoryClassPath;
      throw new LeSelectFatalError(msg, e);
    }

    String msg = "Using system parameters repository: " + factoryClassPath;
    TraceLog.S(msg);

    // Must run after repository is assigned, since loading reads from it.
    try {
      loadFromRepository();
    }
    catch (LeSelectException e) {
      TraceLog.Error(e, e.getMessage());
      throw new LeSelectFatalError("Cannot list parameters values", e);
    }
  }


  // *******************************************************************
  // instance manager

  public static synchronized SystemParameters createInstance(Properties props)
      throws LeSelectFatalError
  {
    TraceLog.S("Creating system parameters instance");

    // A second call fails rather than replacing an instance others may hold; after shutdown the
    // field is null again and a new instance can be created.
    if (theInstance != null) {
      throw new LeSelectFatalError("SystemParameters singleton already instantiated");
    }

    theInstance = new SystemParameters(props);

    return theInstance;
  }


  public static SystemParameters getInstance() throws LeSelectFatalError
  {
    // Fails until createInstance succeeds, and again after shutdown.
    if (theInstance == null) {
      throw new LeSelectFatalError("System parameters not instantiated");
    }

    return theInstance;
  }


  public synchronized void shutdown()
  {
    TraceLog.S("Shutting down");
    startParams.shutdown();
    startParams = null;
    theInstance = null;
  }


  // *******************************************************************
  // set parameter value

  public synchronized long put(String key, String value) throws LeSelectException
  {
    // Permission and type are checked and the value made canonical before anything is written. The
    // cache is updated only after the repository write returns, so a failing write leaves the
    // cache unchanged.
    checkPermissionPut(key);
    defaultParams.checkType(key, value);
    String canonicalValue = defaultParams.getCanonicalParameterValue(key, value);
    if (TraceLog.S.wouldTrace()) {
      String msg =
          "Value of parameter '" + key + "' changed to '" + canonicalValue + "'";
      TraceLog.S(msg);
    }
    // The repository assigns and returns the new version, which is also the method's result.
    version = repository.setValue(key, canonicalValue);
    currentParams.put(key, canonicalValue);
    return version;
  }


  // *******************************************************************
  // get parameter value or definition

  @Override
  protected synchronized String get(String key) throws UnknownParameterException
  {
    // The cache holds only repository values; on a miss the default is used, and that lookup
    // throws UnknownParameterException for a key with no definition.
    String val = currentParams.get(key);
    if (val == null)
      return defaultParams.get(key);
    else
      return val;
  }


  /**
   * The defaultParams.get call is made only so that an undefined key throws before an origin is
   * reported.
   */
  @Override
  public synchronized int getValueOrigin(String key) throws UnknownParameterException
  {
    // check param exists
    defaultParams.get(key);

    // 1: default value, 2: value set in the repository
    if (currentParams.get(key) == null)
      return PARAMETER_ORIGIN_SYSTEM_DEFAULT;
    else
      return PARAMETER_ORIGIN_SYSTEM;
  }


  /**
   * Type, permission, effect policy, category and description come only from the definitions, and
   * these lookups are not synchronized.
   */
  @Override
  public int getType(String key) throws UnknownParameterException
  {
    return defaultParams.getType(key);
  }


  @Override
  public int getPermission(String key) throws UnknownParameterException
  {
    return defaultParams.getPermission(key);
  }


  @Override
  public int getEffectPolicy(String key) throws UnknownParameterException
  {
    return defaultParams.getEffectPolicy(key);
  }


  @Override
  public ParameterCategory getCategory(String paramKey) throws UnknownParameterException
  {
    return defaultParams.getCategory(paramKey);
  }


  @Override
  public String getDescriptionKey(String paramKey) throws UnknownParameterException
  {
    return defaultParams.getDescriptionKey(paramKey);
  }


  /**
   * Listed from the definitions, so every defined parameter appears whether or not a value was
   * set.
   */
  @Override
  public String[] keys()
  {
    return defaultParams.keys();
  }


  // *******************************************************************
  // reset parameters: drop user value from repository

  public synchronized long reset(String key) throws LeSelectException
  {
    TraceLog.S("Reset system parameter: " + key);

    // Removing the cache entry makes get fall back to the default value.
    version = repository.dropParameter(key);
    currentParams.remove(key);

    return version;
  }


  public synchronized long resetAll() throws LeSelectException
  {
    TraceLog.S("Reset all system parameters");

    // Each stored parameter is dropped through reset, so version ends as the one returned by the
    // last drop; with no stored values it stays unchanged. The final clear also empties any cache
    // entries that were not listed.
    Iterator<String[]> iter = repository.listParametersValues();
    while (iter.hasNext()) {
      String[] pInfo = iter.next();
      this.reset(pInfo[0]);
    }
    currentParams.clear();
    
    return version;
  }


  // *******************************************************************
  // misc

  protected void checkPermissionPut(String key) throws LeSelectException
  {
    // permission 2 or effect policy 1 forbid changing the value
    if (getPermission(key) == PARAMETER_PERM_READ_ONLY
        || getEffectPolicy(key) == PARAMETER_EFFECT_NEED_RESTART) {
      throw ParametersExceptionHelper.parameterReadOnly(key);
    }
  }


  /**
   * Ignores any value set in the repository.
   */
  public String getDefaultValue(String key) throws UnknownParameterException
  {
    return defaultParams.get(key);
  }


  /**
   * Maps every defined key to its current value or default; holding the lock keeps put and reset
   * from changing values while the snapshot is built.
   */
  public synchronized Properties toProperties() throws UnknownParameterException
  {
    Properties props = new Properties();
    String[] keys = keys();

    for (int i = 0; i < keys.length; i++) {
      props.put(keys[i], get(keys[i]));
    }

    return props;
  }


  private synchronized void loadFromRepository() throws LeSelectException
  {
    TraceLog.S("load system parameter values from repository");

    // Rows are name, value and version. version is parsed before the checks below, so it ends as
    // the last row's version even if that row is skipped; with no rows it keeps its earlier value.
    Iterator<String[]> iter = repository.listParametersValues();
    currentParams.clear();

    while (iter.hasNext()) {
      String pInfo[] = iter.next();
      String pName = pInfo[0];
      String pVal = pInfo[1];
      version = Long.parseLong(pInfo[2]);

      // check it's a known parameter
      try {
        // Rows for undefined or badly typed parameters are logged and skipped, so their defaults
        // stay in effect.
        defaultParams.get(pName);
      }
      catch (UnknownParameterException e) {
        String msg =
            "Parameter '" + pName + "' is in database but " + "does not exist.";
        TraceLog.Warning(msg);
        continue;
      }

      // check is valid
      try {
        defaultParams.checkType(pName, pVal);
      }
      catch (LeSelectException e) {
        String msg =
            "Parameter '" + pName + "' is in database but "
                + "value type is bad.";
        TraceLog.Warning(msg);
        TraceLog.Warning(e.getMessage());
        continue;
      }

      // set in cache
      currentParams.put(pName, pVal);
    }
  }


  /**
   * Nothing is thrown out of this handler: failures are logged and the cache is left as it was.
   * Event types other than the two below are ignored.
   */
  @Override
  public void update(ClusterEvent event)
  {
    switch (event.getEventType()) {
      case SYNCHRONIZE :
        long repositoryVersion;
        try {
          // The repository is asked for its version, and the cache reloads only if that is newer.
          // For example, local 5 and repository 7 reloads, while 7 and 7 does nothing.
          repositoryVersion = repository.getVersion();
        }
        catch (LeSelectException e) {
          TraceLog.Warning(e, "Exception occurred while processing cluster event");
          break;
        }
        if (version < repositoryVersion) {
          try {
            loadFromRepository();
          }
          catch (LeSelectException e) {
            TraceLog.Warning(e, "Exception occurred while processing cluster event");
          }
        }
        break;
      case CHANGE_PARAMETERS :
        // This event carries the new version itself, so no repository call is needed to decide on
        // a reload.
        ChangeParametersEvent ev = (ChangeParametersEvent)event;
        if (version < ev.getParametersVersion()) {
          try {
            loadFromRepository();
          }
          catch (LeSelectException e) {
            TraceLog.Warning(e, "Exception occurred while processing cluster event");
          }
        }
        break;
    }
  }


  public long getParametersVersion()
  {
    return version;
  }

  private static final String P_PARAM_REPO_PROVIDER =
      "datafederator.parameters_repository_factory";

  /**
   * -1 until a repository row or a write sets it, so the first event carrying a version of 0 or
   * more triggers a reload.
   */
  private long version = -1;

  private StartupParameters startParams;

  private DefaultParameters defaultParams;

  private static SystemParameters theInstance;

  private ParametersRepository repository;

  /**
   * Holds only repository values that passed the definition and type checks; keys absent here use
   * their defaults.
   */
  private Map<String, String> currentParams = new HashMap<String, String>();

}
