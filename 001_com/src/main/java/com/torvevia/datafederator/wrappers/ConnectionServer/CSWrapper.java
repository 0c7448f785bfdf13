/*
 * Sets up one connection-server environment that all connections from this wrapper share. The
 * constructor builds the parameters from the wrapper info and custom properties, then obtains the
 * environment for the configured implementation. If the container credential carries a serialized
 * session, the environment is switched to CORBA mode with that session. Numeric and decimal SQL
 * types are then bound to BigDecimal. getConnection passes the configuration, environment,
 * principal and bootstrap context to each new connection, and close() releases the shared
 * environment.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.CORBAEnvironment;
import com.torvevia.connectionserver.ConnectionServer;
import com.torvevia.connectionserver.Environment;
import com.torvevia.connectionserver.JAVAType;
import com.torvevia.connectionserver.SQLType;
import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.MultipleThreadsModel;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.spi.wrapper.service.Credential;
import com.torvevia.datafederator.spi.wrapper.service.CredentialServiceException;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.util.Locale;
import java.util.Properties;

public class CSWrapper implements Wrapper, MultipleThreadsModel {
  /**
   * Key of the secondary credential that holds the serialized session; its presence is what turns
   * on CORBA mode.
   */
  static final String SERIALIZED_SESSION = "SERIALIZED_SESSION";
  static final String LOGON_TOKEN = "LOGON_TOKEN";

  private BootstrapContext bootstrapContext;

  private CSWrapperParameters configuration = null;

  private Environment env;

  public CSWrapper(InfoNode wrapperInfo, Properties customProperties, BootstrapContext bootstrapContext) throws WrapperException {
    this.bootstrapContext = bootstrapContext;
    configuration = new CSWrapperParameters(wrapperInfo, customProperties);

    try {
      // The configured implementation selects which connection-server instance is returned; the
      // result is cast to Environment.
      env = (Environment) ConnectionServer.getInstance(configuration.getImplementation());
      String serializedSession = null;
      Credential containerCredential = null;
      // Credential lookup failures are only logged, so the wrapper still starts, just without
      // CORBA mode.
      try {
        containerCredential = bootstrapContext.getCredentialService().getContainerCredential();
      } catch (CredentialServiceException e1) {
        TraceLog.Error(e1, "An exception was raised when trying to obtain the container credential.");
      }
      if (containerCredential != null) {
        try {
          serializedSession = (String)containerCredential.getSecondaryCredential(SERIALIZED_SESSION);
        } catch (CredentialServiceException e) {
          TraceLog.Error(e, "An exception was raised when trying to obtain the credentials from the container credential:");
          TraceLog.Warning("Without container credentials remote ConnectionServers cannot be used.");
        }
      } else {
        TraceLog.Warning("No container credential is available. Without container credentials remote ConnectionServers cannot be used.");
      }
      // With no session, the environment is used as returned and the CORBA cast is never made.
      if (serializedSession != null) {
        TraceLog.S("Enabling CORBA mode for ConnectionServer wrapper.");
        CORBAEnvironment corbaenv = (CORBAEnvironment) env;
        corbaenv.sessionID(serializedSession);
      } else {
        TraceLog.S("CORBA mode for ConnectionServer not used (no serializedSession available)");
      }

      // Both exact numeric SQL types are mapped to BigDecimal on the shared environment, so every
      // connection created from it gets this binding.
      env.SQLBinding(SQLType.SQL_Numeric, JAVAType.JAVA_BigDecimal);
      env.SQLBinding(SQLType.SQL_Decimal, JAVAType.JAVA_BigDecimal);
    } catch (CSException e) {
      // Any connection-server failure during setup is logged and then rethrown in wrapper form.
      TraceLog.S("CSWrapper-->CSException " + e.getMessage());

      throw CSWrapperException.reportedCSException(e);
    }
  }

  public WrapperConnection getConnection(WrapperPrincipal principal) throws WrapperException {
    // Each call creates a new connection; all of them share this wrapper's configuration and
    // environment.
    return new CSWrapperConnection(configuration, env, principal, bootstrapContext);
  }

  public WrapperPropertyInfo[] getWrapperPropertyInfo(Locale locale) throws WrapperException {
    return configuration.createWrapperPropertyInfo(locale);
  }

  public void close() {
    TraceLog.S("CSwrapper-->release environment");
    // Releases the environment that every connection from getConnection was given.
    env.close();
    TraceLog.S("CSwrapper-->release environment complete");
  }
}
