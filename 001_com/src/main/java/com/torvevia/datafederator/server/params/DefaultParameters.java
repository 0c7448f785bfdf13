package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.server.core.configrepository.XMLParser;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An implementation of Parameters which relies on the default
 * parameter file.
 */
class DefaultParameters extends Parameters {

  /** Parameter key prefix for those related to the datafederator server. */
  private static final String
    DATAFEDERATOR_SERVER_PARAMETERS_PREFIX = "com.torvevia.datafederator.server.";

  /** Key to parameter value binding. */
  private Map paramValueMap = new HashMap();

  /** Key to parameter value type binding. */
  private Map paramTypeMap = new HashMap();

  /** Key to parameter permission binding. */
  private Map paramPermMap = new HashMap();

  /** Key to parameter effect policy binding. */
  private Map paramEffectMap = new HashMap();

  /** Key to parameter category binding. */
  private Map<String, ParameterCategory> paramCategoryMap = new HashMap<String, ParameterCategory>();

  /** Prefix describing description keys embedded in the properties resources. */
  private static final String DESCRIPTION_PREFIX = "DESCRIPTION_";

  /**
   * Default parameters constructor. Parse the default paramters file.
   * In addition the code checks if some parameter coming from the
   * system properties or from the server configuration file
   * has to be override.
   *
   * @exception LeSelectFatalError if an error occurs while parsing the
   *            XML file handling default parameters.
   */
  DefaultParameters() throws LeSelectFatalError {
    // Construction fails as a whole; any problem reading the bundled parameter list ends in
    // LeSelectFatalError, so no partially filled instance is ever returned.
    TraceLog.S("construct default parameters");

    try {
      // Import parameters
      URL url = this.getClass().getResource("/properties/params_list.xml");
      // The list is read from the classpath, so a build that leaves it out fails here rather than
      // running with no parameters.
      if (url == null) {
        throw new LeSelectFatalError("No such resource: /properties/params_list.xml");
      } else {
        importParameters(url.toExternalForm());
      }
    } catch (ParserConfigurationException e) {
      TraceLog.Error(e, e.getMessage());
      throw new LeSelectFatalError(e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      TraceLog.Error(e, e.getMessage());
      throw new LeSelectFatalError(e.getMessage(), e);
    } catch (SAXException e) {
      TraceLog.Error(e, e.getMessage());
      throw new LeSelectFatalError(e.getMessage(), e);
    } catch (IOException e) {
      TraceLog.Error(e, e.getMessage());
      throw new LeSelectFatalError(e.getMessage(), e);
    }
  }

  /**
   * Import parameters coming from a given URI.
   *
   * @param uri the <code>URI</code> specifying where the parameter file
   *            is located
   * @exception ParserConfigurationException if a DocumentBuilder cannot be
   *            created which satisfies the configuration requested by the
   *            parser factory
   * @exception SAXException if any parse configuration error occurs
   * @exception IOException if any IO error occurs
   */
  private void importParameters(String uri)
    throws ParserConfigurationException, SAXException, IOException {
    // Initialize dom parser in validating mode.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Validation is on, so entries that break the document's declared grammar stop the parse
    // instead of being read with missing attributes.
    factory.setValidating(true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    try {
      // The same XMLParser object serves as error handler and entity resolver; if it cannot be
      // built, parsing does not start.
      XMLParser xmlParser = new XMLParser(true);
      builder.setErrorHandler(xmlParser);
      builder.setEntityResolver(xmlParser);
    } catch (LeSelectException e) {
      TraceLog.Error(e, e.getMessage());
      throw new LeSelectFatalError(e.getMessage());
    }

    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("Import Parameters from URI - " + uri);
    }
    // Parse parameters file.
    Document doc = builder.parse(uri);

    Element paramsElt = doc.getDocumentElement();

    // Read parameters.
    NodeList entryList = paramsElt.getElementsByTagName("entry");

    // Every "entry" element at any depth under the root is read, in document order.
    for (int i = 0; i < entryList.getLength(); i++) {
      Element entryElt = (Element) entryList.item(i);
      String paramKey = entryElt.getAttribute("key");
      String paramValue = entryElt.getAttribute("default_value");
      // Type, permission and effect are turned into ints here, before the validity check, so
      // unknown names are rejected by these conversions rather than by checkParameterValidity.
      int paramType = Parameters.stringTypeToInt(entryElt.getAttribute("type"));
      int paramPerm = Parameters.stringPermToInt(entryElt.getAttribute("permission"));
      int paramEffect = Parameters.stringEffectToInt(entryElt.getAttribute("effect"));
      String paramCategoryKey = entryElt.getAttribute("category_key");
      // Check validity of information for one parameter.
      checkParameterValidity(paramKey, paramValue, paramType, paramPerm, paramEffect);
      // Check that a parameter is not already registered with the same key.
      if (paramValueMap.get(paramKey) != null) {
        // A duplicate key is fatal rather than last-wins, because the value map is also the
        // registry of known keys.
        throw new LeSelectFatalError("key '" + paramKey + "' more than one time");
      }

      // Get a canonical string representation
      String normParamValue = null;
      // The default is stored in canonical form, so an override that differs only in spelling
      // compares equal to it.
      try {
        // normalize
        normParamValue = getCanonicalParameterValue(paramKey, paramValue);
      } catch (LeSelectException e) {
        String msg = e.getMessage()
                     + " - Parameter '"
                     + paramKey
                     + "' is in parameter list file but value is incorrect.";
        TraceLog.Warning(msg);
        throw new LeSelectFatalError(msg);
      }
      // Put parameter information into parameters memory structure.
      paramValueMap.put(paramKey, normParamValue);
      // The four side maps are filled only after the value is accepted, so every key in
      // paramValueMap also has a type, permission, effect and category.
      Integer type = new Integer(paramType);
      paramTypeMap.put(paramKey, type);
      Integer perm = new Integer(paramPerm);
      paramPermMap.put(paramKey, perm);
      Integer effect = new Integer(paramEffect);
      paramEffectMap.put(paramKey, effect);
      // valueOf throws IllegalArgumentException for an unknown or empty category_key; the
      // constructor turns that into a fatal error.
      Parameters.ParameterCategory category = Parameters.ParameterCategory.valueOf(paramCategoryKey);
      paramCategoryMap.put(paramKey, category);
    }

    // Keys are taken before overrides are applied, so an override can only change a declared
    // parameter and never add one.
    String[] paramKeys = keys();

    // Override parameters with the ones from from the configuration file or
    // from system properties.
    final URL confURL = StartupParameters.getInstance().getServerConfigURL();
    // Unlike a bad override value, an unreadable server configuration file is fatal.
    Properties confProps = new Properties();
    try {
      final InputStream in = confURL.openStream();
      confProps.load(in);
      // The stream is closed only on success; if load throws, it stays open.
      in.close();
    } catch (IOException e) {
      // We should be able to load configuration at that point. Thus
      // we raise a fatal error if this is not the case.
      TraceLog.Error(e, e.getMessage());
      throw new LeSelectFatalError(e.getMessage());
    }
    Properties sysProps = System.getProperties();
    for (int i = 0; i < paramKeys.length; i++) {
      String key = paramKeys[i];
      // Compute parameter key to return system properties.
      final String propName;
      // Keys containing a dot are used as given. Others become a prefixed lower-case name, for
      // example MAX_ROWS becomes com.torvevia.datafederator.server.max_rows.
      if (key.contains(".")) {
        propName = key;
      } else {
        // Locale.ENGLISH keeps lower-casing independent of the default locale, so a key with "I"
        // does not turn into a dotless i.
        propName = DATAFEDERATOR_SERVER_PARAMETERS_PREFIX + key.toLowerCase(Locale.ENGLISH);
      }

      String value;
      final String origin;
      // Look for the parameter value in system properties
      value = sysProps.getProperty(propName);
      // A system property wins over the configuration file, and the configuration file wins over
      // the default from the list file.
      if (value != null) {
        origin = "system properties";
      } else {
        // If we cannot find the parameter value in system properties,
        // look for it in the config file.
        value = confProps.getProperty(propName);
        if (value != null) {
          origin = "configuration file";
        } else {
          origin = "parameter list file";
        }
      }

      // check value type if a value is found
      if (value != null) {
        try {
          // A value of the wrong type is logged and skipped; the default stays, and the server
          // configuration is not checked as a fallback.
          checkType(key, value);
        } catch (LeSelectException e) {
          String msg = e.getMessage()
                       + " - Parameter '"
                       + propName
                       + "' is in "
                       + origin
                       + " but value type is bad";
          TraceLog.Warning(msg);
          // If value type is bad ignore new value.
          continue;
        }

        try {
          final String canonicalValue;
          // normalize value
          canonicalValue = getCanonicalParameterValue(key, value);
          if (TraceLog.S.wouldTrace()) {
            final String msg = "Property defined in "
                               + origin
                               + " overwrites"
                               + " parameter '"
                               + propName
                               + "' with value '"
                               + canonicalValue
                               + "'";
            TraceLog.S(msg);
          }
          // Only a value that passes both the type check and canonicalisation replaces the
          // default; a failure only logs a warning.
          paramValueMap.put(key, canonicalValue);
        } catch (LeSelectException e) {
          String msg = e.getMessage()
                       + " - Parameter '"
                       + propName
                       + "' is in "
                       + origin
                       + " but value is incorrect.";
          TraceLog.Warning(msg);
        }
      }
    }
  }

  /**
   * Check validity of information for one parameter.
   *
   * @param key the key used to register the parameter.
   * @param value the value currently associated to the parameter.
   * @param type the type of the parameter value.
   * @param perm the permission of the parameter.
   * @param effect the effect policy of the parameter.
   * @exception LeSelectFatalError if informations are not valid.
   */
  private void
    checkParameterValidity(String key, String value, int type, int perm, int effect)
      throws LeSelectFatalError {

    if (key == null) {
      throw new LeSelectFatalError("Parameter key cannot be null");
    }

    // Keys are upper-case words joined by single underscores, such as MAX_ROWS. Keys that fail
    // this, like MAX__ROWS or _X, are fatal.
    final String regex = "[A-Z]+(_[A-Z]+)*";
    if (!key.matches(regex)) {
      throw new LeSelectFatalError(
        "Parameter key must contain only uppercase letters and single underscores between the letters");
    }
    // An empty default is refused, so every registered parameter has a non-empty value.
    if (value == null || value.length() == 0) {
      throw new LeSelectFatalError("Parameter value can not be null or empty");
    }
  }

  /**
   * {@inheritDoc}
   */
  protected String get(String key) throws UnknownParameterException {
    // A null from the map means the key was never declared, because stored values are never null.
    String value = (String) paramValueMap.get(key);
    if (value == null) {
      throw new UnknownParameterException(key);
    }
    return value;
  }

  /**
   * {@inheritDoc}
   */
  public int getType(String key) throws UnknownParameterException {
    Integer value = (Integer) paramTypeMap.get(key);
    if (value == null) {
      throw new UnknownParameterException(key);
    }
    return value.intValue();
  }

  /**
   * {@inheritDoc}
   */
  public int getValueOrigin(String key) {
    // all values come from the default parameter file
    return PARAMETER_ORIGIN_SYSTEM_DEFAULT;
  }

  /**
   * {@inheritDoc}
   */
  public int getPermission(String key) throws UnknownParameterException {
    Integer value = (Integer) paramPermMap.get(key);
    if (value == null) {
      throw new UnknownParameterException(key);
    }
    return value.intValue();
  }

  /**
   * {@inheritDoc}
   */
  public int getEffectPolicy(String key) throws UnknownParameterException {
    Integer value = (Integer) paramEffectMap.get(key);
    if (value == null) {
      throw new UnknownParameterException(key);
    }
    return value.intValue();
  }

  /**
   * {@inheritDoc}
   */
  public
    com.torvevia.datafederator.server.params.Parameters.ParameterCategory
    getCategory(String paramKey) throws UnknownParameterException {
    com.torvevia.datafederator.server.params.Parameters.ParameterCategory value = paramCategoryMap
      .get(paramKey);
    if (value == null) {
      throw new UnknownParameterException(paramKey);
    }
    return value;
  }

  /**
   * {@inheritDoc}
   */
  public String getDescriptionKey(String paramKey) throws UnknownParameterException {
    // Only the key's existence is checked; the description key is built as DESCRIPTION_ plus the
    // parameter key.
    if (!paramValueMap.containsKey(paramKey)) {
      throw new UnknownParameterException(paramKey);
    }
    return DESCRIPTION_PREFIX + paramKey;
  }

  /**
   * {@inheritDoc}
   */
  public String[] keys() {
    // Returns a new sorted array on each call, so callers may change it without affecting this
    // object.
    List list = new ArrayList(paramValueMap.keySet());
    Collections.sort(list);
    return (String[]) list.toArray(new String[0]);
  }
}
