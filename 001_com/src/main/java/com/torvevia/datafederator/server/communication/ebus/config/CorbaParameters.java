/*
 * Builds the ORB property set by layering four sources, each overriding the one before: bundled
 * defaults, install parameters, system properties and caller options. The constructor loads the
 * shared defaults once from two classpath resources and clones them. When asked, it maps
 * install-parameter ports and host onto ORB keys and copies system properties whose keys the
 * defaults already define, then applies every option.
 */
package com.torvevia.datafederator.server.communication.ebus.config;

import com.torvevia.datafederator.server.communication.ebus.module.EBUSModuleInstallParameters;
import com.torvevia.datafederator.server.communicationinterface.module.CommFatalError;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class CorbaParameters {

  /**
   * Shared by all instances; its emptiness is what tells initDefault that the resources have not
   * been loaded yet.
   */
  private final static Properties DEFAULT_PROPERTIES = new Properties();
  private static final String DF_CORBA_CONNECTION_PORT_PARAM = "comm.jdbc.connPort";
  private static final String CORBA_OA_PORT_PARAM = "com.sun.corba.ee.ORBServerPort";
  private static final String DF_CORBA_SSL_CONNECTION_PORT_PARAM = "comm.jdbc.SSLconnPort";
  private static final String CORBA_OA_SSL_PORT_PARAM = "OASSLPort";
  private static final String DF_CORBA_CONNECTION_IP_PARAM = "comm.jdbc.connIP";
  private static final String CORBA_OA_IP_PARAM = "com.sun.corba.ee.ORBServerHost";

  private Properties corbaParams;

  public CorbaParameters(final Properties options,
  final boolean overWithSysPropsAndParams) {
    initDefault();
    // Cloning keeps this instance's overrides out of the shared defaults.
    this.corbaParams = (Properties) DEFAULT_PROPERTIES.clone();
    if (overWithSysPropsAndParams) {
      final EBUSModuleInstallParameters instParams =
      EBUSModuleInstallParameters.getInstance();
      final int oaPort = instParams.getInt(DF_CORBA_CONNECTION_PORT_PARAM);
      corbaParams.setProperty(CORBA_OA_PORT_PARAM, String.valueOf(oaPort));
      final int oaSSLPort =
      instParams.getInt(DF_CORBA_SSL_CONNECTION_PORT_PARAM);
      corbaParams.setProperty(CORBA_OA_SSL_PORT_PARAM, String
      .valueOf(oaSSLPort));
      final String connIP =
      instParams.getString(DF_CORBA_CONNECTION_IP_PARAM);
      // A value of none, in any case, leaves the host key as the defaults set it.
      if (!connIP.equalsIgnoreCase("none")) {
        corbaParams.setProperty(CORBA_OA_IP_PARAM, connIP);
      }
      final Properties sysProps = System.getProperties();
      for (final Enumeration enuProps = sysProps.propertyNames(); enuProps.hasMoreElements();) {
        final String pName = (String) enuProps.nextElement();
        // Only keys the defaults define are taken, so unrelated JVM properties stay out; because
        // this runs after the install step, a matching system property overrides the port or host
        // just set.
        if (DEFAULT_PROPERTIES.containsKey(pName)) {
          corbaParams.setProperty(pName, sysProps.getProperty(pName));
        }
      }
    }
    // options are applied last so they take precedence over all other values
    for (final Enumeration enuOpt = options.propertyNames(); enuOpt.hasMoreElements();) {
      final String pName = (String) enuOpt.nextElement();
      corbaParams.setProperty(pName, options.getProperty(pName));
    }
  }

  private synchronized void initDefault() {
    if (DEFAULT_PROPERTIES.isEmpty()) {
      try {
        InputStream in =
        getClass()
        .getResourceAsStream("/properties/ebus.properties");
        // Both files load into one object, so site_params wins for any key also in ebus.
        DEFAULT_PROPERTIES.load(in);
        in =
        getClass().getResourceAsStream(
        "/properties/site_params.properties");
        DEFAULT_PROPERTIES.load(in);
      }
      catch (final IOException e) {
        TraceLog.Error(e, "Can't read configuration files from jar:"); //$NON-NLS-1$
        throw new CommFatalError(e.getMessage(), e);
      }
    }
  }

  public void addPropertiesTo(final Properties properties) {
    properties.putAll(corbaParams);
  }

  public Properties toProperties() {
    // Returns the held object itself, so changes by the caller alter this instance's parameters.
    return corbaParams;
  }
}
