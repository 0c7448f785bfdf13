package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.common.Component;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Manage the parameter's values needed for the component installation.
 * The scope of these parameters is installation of a specific component.
 * This scope is different from the one for StartupParameters that deals with
 * starting the JVM.
 * <p>
 * Parameter values can be set:
 * <ol>
 *   <li>Statically in the install bundle of the relevant component.</li>
 *   <li>From the server configuration file</li>
 *   <li>From the system properties.</li>
 * </ol>
 * Get the value of a parameter to determine the value, in the following order:
 * <ol>
 *   <li>System properties value</li>
 *   <li>Server configuration</li>
 *   <li>Static configuration from the install bundle</li>
 * </ol>
 * Only parameters declared in the install bundle are known; asking for
 * any other parameter fails.
 */
public abstract class InstallParameters implements Comparable<InstallParameters> {

  /** Default delimiter used to split list values. */
  public static final String DEFAULT_DELIMITER_FOR_LIST = ";";

  /**
   * List of possible origin's value of parameter.
   */
  public static enum InstallParameterOrigin {
    /** Used to indicate that value is from the default value */
    ORIGIN_DEFAULT,
    /** Used to indicate that value is from the DF server configuration file */
    ORIGIN_SERVER_PROPERTIES,
    /** Used to indicate that value is from the system properties */
    ORIGIN_SYSTEM_PROPERTIES;
  }

  /**
   * The set of all InstallParameters in the JVM, used to handle shutdown
   * of the whole JVM.
   */
  private static SortedSet<InstallParameters> allInstallParameters = Collections
    .synchronizedSortedSet(new TreeSet<InstallParameters>());

  /** The component for which theses parameters are for. */
  private Component component;

  /** Parameters values using defaults for that component */
  private Properties defaultProperties;
  /** Parameters values loaded from the system properties. */
  private Properties systemProperties;
  /** Parameters values loaded from the server configuration. */
  private Properties serverProperties;

  /**
   * Create a new instance for the given component. Loads properties
   * from the relevant files.
   */
  public InstallParameters(Component component) {

    // The component is used later by equals, hashCode and compareTo, so it must not be null.
    this.component = component;

    /*
     * Load default properties
     */
    defaultProperties = new Properties();
    ResourceBundle installBundle = component.getInstallBundle();
    Enumeration<String> enuParams = installBundle.getKeys();
    while (enuParams.hasMoreElements()) {
      String pName = enuParams.nextElement();
      // The install bundle's keys define which parameters exist; the server and system sources
      // below are filtered down to these keys.
      defaultProperties.setProperty(pName, installBundle.getString(pName));
    }

    /*
     * Load server properties
     */
    Properties allServerProperties = new Properties();
    final URL serverURL = StartupParameters.getInstance().getServerConfigURL();
    try {
      final InputStream serverConfigInputStream = serverURL.openStream();
      allServerProperties.load(serverConfigInputStream);
      serverConfigInputStream.close();
    } catch (IOException e) {
      String msg = "Cannot load server configuration using '" + serverURL + "'";
      TraceLog.Error(e, msg);
      // A missing or unreadable server configuration is fatal for the component, unlike an absent
      // key.
      throw new RuntimeException(msg, e);
    }
    this.serverProperties = new Properties();

    /*
     * Load system properties
     */
    systemProperties = new Properties();

    /*
     * Keep only used out parameters for the component the current instance
     * is for.
     */
    for (String propName : getParameterNamesSet()) {
      // Values are captured once here; later changes to system properties or the configuration
      // file are not seen.
      String serverPropVal = allServerProperties.getProperty(propName);
      if (serverPropVal != null) {
        serverProperties.setProperty(propName, serverPropVal);
      }
      String sysPropValue = System.getProperty(propName);
      if (sysPropValue != null) {
        systemProperties.setProperty(propName, sysPropValue);
      }
    }

    // register it in set of all instances
    allInstallParameters.add(this);

    TraceLog.S("Install parameters for component '" + component.getName() + "' loaded");
  }

  /**
   * Get the component of these parameters.
   */
  public Component getComponent() {
    return component;
  }

  /** If defaultProperties is null then the current instance has been shutdown */
  private void checkShutdown() {
    // After shutdown all three property sets are null, so every access path calls this first.
    if (defaultProperties == null) {
      throw new RuntimeException("This instance of install parameters is shutdown and can no more be used.");
    }
  }

  /**
   * Get a parameter's value, taking into account values coming from system
   * properties, from server configuration then from parameters declaration values.
   *
   * @param paramName name of the parameter
   * @return parameter's value value as a string.
   */
  private String get(String paramName) {
    // Lookup order is system properties, then server configuration, then install bundle. An
    // undeclared name throws even if it exists elsewhere.
    checkShutdown();

    // look in system value
    String val = systemProperties.getProperty(paramName);
    if (val != null) {
      return val;
    }

    // look in server configuration
    val = serverProperties.getProperty(paramName);
    if (val != null) {
      return val;
    }

    // returns default params
    val = defaultProperties.getProperty(paramName);
    if (val == null) {
      throw new RuntimeException("Unknown install parameters '" + paramName
                                 + "' for component '"
                                 + this.component + "'");
    }
    return val;
  }

  /**
   * Get a parameter's value as a string.
   *
   * @param paramName name of the parameter
   * @return parameter's value value as a string.
   */
  public String getString(String paramName) {
    return get(paramName);
  }

  /**
   * Get a parameter's value as an int.
   *
   * @param paramName name of the parameter
   * @return parameter's value value as an int.
   */
  public int getInt(String paramName) {
    try {
      // The string is parsed as is, so surrounding whitespace from the configuration fails with
      // NumberFormatException.
      int result = Integer.parseInt(get(paramName));
      return result;
    } catch (NumberFormatException e) {
      RuntimeException e2 = new RuntimeException("Cannot convert install "
                                               + "parameter value '"
                                               + get(paramName)
                                               + "' for "
                                               + "parameter '"
                                               + paramName
                                               + "' to int");
      e2.initCause(e);
      throw e2;
    }
  }

  /**
   * Get a parameter's value as a long.
   *
   * @param paramName name of the parameter
   * @return parameter's value value as a long.
   */
  public long getLong(String paramName) {
    try {
      return Long.parseLong(get(paramName));
    } catch (NumberFormatException e) {
      RuntimeException e2 = new RuntimeException("Cannot convert install "
                                               + "parameter value '"
                                               + get(paramName)
                                               + "' for "
                                               + "parameter '"
                                               + paramName
                                               + "' to long");
      e2.initCause(e);
      throw e2;
    }
  }

  /**
   * Get a parameter's value as a float.
   *
   * @param paramName name of the parameter
   * @return parameter's value value as a float.
   */
  public float getFloat(String paramName) {
    try {
      return Float.parseFloat(get(paramName));
    } catch (NumberFormatException e) {
      RuntimeException e2 = new RuntimeException("Cannot convert install "
                                               + "parameter value '"
                                               + get(paramName)
                                               + "' for "
                                               + "parameter '"
                                               + paramName
                                               + "' to float");
      e2.initCause(e);
      throw e2;
    }
  }

  /**
   * Get a parameter's value as a double.
   *
   * @param paramName name of the parameter
   * @return parameter's value value as a double.
   */
  public double getDouble(String paramName) {
    try {
      return Double.parseDouble(get(paramName));
    } catch (NumberFormatException e) {
      RuntimeException e2 = new RuntimeException("Cannot convert install "
                                               + "parameter value '"
                                               + get(paramName)
                                               + "' for "
                                               + "parameter '"
                                               + paramName
                                               + "' to double");
      e2.initCause(e);
      throw e2;
    }
  }

  /**
   * Get a parameter's value as a boolean.
   *
   * @param paramName name of the parameter
   * @return parameter's value value as a boolean.
   */
  public boolean getBoolean(String paramName) {
    // Anything other than a case-insensitive "true" reads as false; a bad value is never reported.
    return Boolean.parseBoolean(get(paramName));
  }

  /**
   * Get a parameter's value as a list of string.
   *
   * @param paramName name of the parameter
   * @param delimiter the delimiter used to get a tokenizer
   * @return parameter's value as a list of string.
   */
  public List<String> getListOfString(String paramName, String delimiter) {
    ArrayList<String> result = new ArrayList<String>();
    // Empty tokens are dropped, so "a;;b" gives [a, b] and an all-delimiter value gives an empty
    // list.
    StringTokenizer tokenizer = new StringTokenizer(this.getString(paramName), delimiter);
    while (tokenizer.hasMoreTokens()) {
      result.add(tokenizer.nextToken());
    }
    return result;
  }

  /**
   * Get a parameter's value as a list of string, with ';' as delimiter.
   *
   * @param paramName name of the parameter
   * @return parameter's value value as a List of String.
   */
  public List<String> getListOfString(String paramName) {
    return getListOfString(paramName, DEFAULT_DELIMITER_FOR_LIST);
  }

  /**
   * Get default parameter value.
   *
   * @param paramName name of the parameter.
   * @return default value.
   */
  public String getDefaultValue(String paramName) {
    checkShutdown();
    // Returns null for an undeclared name instead of throwing, unlike get.
    return defaultProperties.getProperty(paramName);
  }

  /**
   * Get the origin of parameter value.
   *
   * @param paramName name of the parameter.
   * @return origin of parameter value.
   */
  public InstallParameterOrigin getValueOrigin(String paramName) {
    checkShutdown();
    if (systemProperties.getProperty(paramName) != null) {
      return InstallParameterOrigin.ORIGIN_SYSTEM_PROPERTIES;
    } else if (serverProperties.getProperty(paramName) != null) {
      return InstallParameterOrigin.ORIGIN_SERVER_PROPERTIES;
    } else {
      // ORIGIN_DEFAULT is also returned for names that are not declared at all.
      return InstallParameterOrigin.ORIGIN_DEFAULT;
    }
  }

  /**
   * List all parameter names available.
   *
   * @return iterator to run through available parameter names.
   */
  public Iterator<String> listParameterNames() {
    checkShutdown();
    return getParameterNamesSet().iterator();
  }

  /**
   * List all parameter names available.
   *
   * @return sorted set of available parameter names.
   */
  private TreeSet<String> getParameterNamesSet() {
    TreeSet<String> result = new TreeSet<String>();
    // Reads defaultProperties without calling checkShutdown, so calling it after shutdown throws
    // NullPointerException.
    Enumeration<String> enumProps = (Enumeration<String>) this.defaultProperties.propertyNames();
    while (enumProps.hasMoreElements()) {
      result.add(enumProps.nextElement());
    }
    return result;
  }

  /**
   * Shuwdown an instance of InstallParameter. The instance
   * does not change the file state, but cannot be used any more.
   */
  public void shutdown() {
    // It is removed from the registry before the fields are cleared; a second call does nothing
    // harmful except that later access throws.
    allInstallParameters.remove(this);
    defaultProperties = null;
    systemProperties = null;
    serverProperties = null;
  }

  /**
   * Compute equality only from the component.
   */
  public boolean equals(Object obj) {

    if (!(obj instanceof InstallParameters)) {
      return false;
    }
    InstallParameters otherParams = (InstallParameters) obj;

    // Equality, hash and ordering all follow only the component, matching the sorted set's use of
    // compareTo.
    return this.component.equals(otherParams.component);
  }

  /**
   * Hash code of this is the hash code of the component.
   */
  public int hashCode() {
    return this.component.hashCode();
  }

  /**
   * Order by component.
   */
  public int compareTo(InstallParameters otherParams) {
    if (otherParams == null) {
      throw new NullPointerException();
    }
    return this.component.compareTo(otherParams.component);
  }

  /**
   * Get an iterator on all InstallParameters.
   *
   * @return an iterator on all InstallParameters.
   */
  public static Iterator<InstallParameters> getAllInstallParameters() {
    synchronized (allInstallParameters) {
      // The copy is made under the set's lock, so callers iterate a snapshot without holding it.
      Iterator iterator = (new LinkedList<InstallParameters>(allInstallParameters)).iterator();
      return iterator;
    }
  }

  /**
   * Shutdown all InstallParameters of the JVM.
   */
  public static void shutdownAllInstallParameters() {
    synchronized (allInstallParameters) {
      // The loop works on a copy because shutdown removes each entry from the set being walked.
      Iterator<InstallParameters> iter = new LinkedList<InstallParameters>(
                                                                          allInstallParameters)
                                                                                               .iterator();
      while (iter.hasNext()) {
        InstallParameters param = iter.next();
        param.shutdown();
      }
      // Reports only the first entry still registered, for example one whose equality no longer
      // matches its stored position.
      if (allInstallParameters.size() > 0) {
        TraceLog.Warning("Some InstallParameters are not shutdown: "
                         + allInstallParameters.first().getClass());
      }
    }
  }
}
