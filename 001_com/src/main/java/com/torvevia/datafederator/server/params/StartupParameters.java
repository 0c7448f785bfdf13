package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.common.logging.RedirectTraceLogEventListener;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.sap.tracelog.Admin;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The basic startup parameters required by LeSelect such as where to find the home directory, server configuration and TraceLog configuration.
 * The API is aimed at easing access to these paths without continuously parsing and checking system properties from different places.
 * 
 */
public class StartupParameters
{
   /**
    * LeSelect home, where configuration resources should be looked for.
    */
   public static final String LESELECT_HOME_PARAMETER = "com.torvevia.datafederator.server.home";

   /** Server configuration file parameter name. */
   public static final String SERVERCONFIG_FILE_PARAMETER =
         "com.torvevia.datafederator.server.configuration";

   /**
    * Default server configuration relative to LeSelect home.
    */
   private static final String SERVERCONFIG_FILE_DEFAULT = "conf/server.properties";

   /**
    * TraceLog configuration file parameter name.
    */
   public static final String TRACELOG_CONF_PARAMETER = "tracelog.configfile";

   /** Default TraceLog configuration file. */
   private static final String TRACELOG_CONF_DEFAULT = "conf/tracelog.ini";

   /** Filepath of tracelog config file to output warnings only and ignore 
    * other types of messages.
    */
   private static final String TRACELOG_WARNING_FILE_PATH = 
      "conf/tracelog_warnings.ini";

   /**
    * These keys locate the configuration itself, so they are stripped from the server config file
    * and from connection properties and come only from system properties.
    */
   public static final List<String> LESELECT_STARTUP_PARAMETERS1 =
         Arrays.asList(new String[]
            { LESELECT_HOME_PARAMETER, SERVERCONFIG_FILE_PARAMETER });

   /**
    * The TraceLog config key may come from the config file, system properties or connection
    * properties.
    */
   public static final List<String> LESELECT_STARTUP_PARAMETERS2 =
      Arrays.asList(new String[]
         { TRACELOG_CONF_PARAMETER });

   /** Default SAP server configuration relative to the installed package. */
   private static final String SERVERCONFIG_SAP_RESOURCE_DEFAULT =
      "/com/sap/datafederator/properties/server.properties";

   /** Default BO server configuration relative to the installed package. */
   private static final String SERVERCONFIG_BO_RESOURCE_DEFAULT =
      "/com/torvevia/datafederator/properties/server.properties";

   /** Configured LeSelect home directory. */
   private File leselectHome = null;

   /** Configured path to tracelog configuration file */
   private File tracelogConfigFile = null;

   /** Configured path to server config file */
   private URL serverConfigURL = null;

   /** instance */
   private static StartupParameters theInstance = null;

   /**
    * Private constructor.
    */
   private StartupParameters(Properties driverParams)
   {
      /*
       * Below we validate all the provided parameters are correctly set. If not, we throw fatal errors as it should be investigated by the adminstrator.
       */
      Properties systemProps = System.getProperties();

      String leselectHomePath = systemProps.getProperty(LESELECT_HOME_PARAMETER);

      if (leselectHomePath == null)
      {
         // Without the home property, the process working directory becomes LeSelect home.
         leselectHomePath = systemProps.getProperty("user.dir");
      }
      // The home must be an existing, readable directory; each failure stops startup with a fatal
      // error.
      this.leselectHome = new File(leselectHomePath);

      if (!this.leselectHome.exists())
      {
         throw new LeSelectFatalError("LeSelect home path '" + this.leselectHome + "' does not exist.");
      }

      if (!this.leselectHome.canRead())
      {
         throw new LeSelectFatalError("Can not read LeSelect home path '" + this.leselectHome + "'.");
      }

      if (!this.leselectHome.isDirectory())
      {
         throw new LeSelectFatalError("LeSelect home path '" + this.leselectHome + "' is not a directory.");
      }

      String serverConfigPath = systemProps.getProperty(SERVERCONFIG_FILE_PARAMETER);

      if (serverConfigPath == null)
      {
         // The SAP-packaged resource is tried before the BO one, so the SAP one wins when both are
         // on the classpath.
         URL url = 
            this.getClass().getResource(SERVERCONFIG_SAP_RESOURCE_DEFAULT);
         if (url == null)
         {
            url = 
               this.getClass().getResource(SERVERCONFIG_BO_RESOURCE_DEFAULT);
         }

         if (url == null)
         {
            // couldn't find config in resources either, so go with default,
            // hoping for the best
            serverConfigPath = SERVERCONFIG_FILE_DEFAULT;
         }
         else
         {
            serverConfigPath = url.toExternalForm();
         }
      }
      else
      {
         // Gives a first chance in case the parameter has been set to a file path
         File file = new File(serverConfigPath);
         // Turning a plain file path into a file URI keeps getURL from misreading Windows drive
         // letters or spaces; relative paths are resolved against the working directory here, not
         // LeSelect home.
         serverConfigPath = file.toURI().toString();
      }

      try
      {
         this.serverConfigURL = getURL(serverConfigPath);
      }
      catch (MalformedURLException e)
      {
         // not having a valid server config is fatal
         throw new LeSelectFatalError("Server config '" + this.serverConfigURL + "' does not exist.", e);
      }
      catch (URISyntaxException e)
      {
         // not having a valid server config is fatal
         throw new LeSelectFatalError("Server config '" + this.serverConfigURL + "' does not exist.", e);
      }

      Properties parameters = new Properties();

      try
      {
         Properties prop = new Properties();
         // An unreadable config is only a warning; parameters then holds only the system
         // properties and the connection properties, if any, added below.
         InputStream is = this.serverConfigURL.openStream();
         prop.load(is);

         // Only home and config keys are stripped; the TraceLog key may stay in the file.
         for (int i = 0; i < LESELECT_STARTUP_PARAMETERS1.size(); i++)
         {
            String param = LESELECT_STARTUP_PARAMETERS1.get(i);

            if (prop.containsKey(param))
            {
               // remove forbidden property from configuration
               prop.remove(param);

               TraceLog.Warning("Server config file '" + this.serverConfigURL + "' cannot contain value for startup parameter '" + param
                     + "'. Value has been ignored.");
            }
         }

         parameters.putAll(prop);

         // Not reached if load throws, so the stream is left open on that path.
         is.close();
      }
      catch (IOException ioe)
      {
         TraceLog.Warning(ioe, "Cannot read properties in server config path:" + this.serverConfigURL);
      }
      // Added after the file so system properties override file values of the same key.
      parameters.putAll(systemProps);

      // Connection properties are applied last and override both file and system values; the
      // caller's object is modified by the removals below.
      if (driverParams != null)
      {
         for (int i = 0; i < LESELECT_STARTUP_PARAMETERS1.size(); i++)
         {
            String param = LESELECT_STARTUP_PARAMETERS1.get(i);

            if (driverParams.containsKey(param))
            {
               // remove forbidden property from configuration
               driverParams.remove(param);

               TraceLog.Warning("Connection properties can not contains value for"
                     + "startup parameter '" + param + "'. Value have been"
                     + "ignored.");
            }
         }

         parameters.putAll(driverParams);
      }

      String serverConfig = parameters.getProperty(TRACELOG_CONF_PARAMETER);

      if (serverConfig == null)
      {
         serverConfig = TRACELOG_CONF_DEFAULT;
      }

      // Relative paths resolve against the working directory, not LeSelect home.
      this.tracelogConfigFile = new File(serverConfig);

      // Logged only; startup continues with an unreadable TraceLog file.
      if (!this.tracelogConfigFile.canRead())
      {
         TraceLog.Error("Cannot read TraceLog configuration file '" + serverConfig + "'.");
      }

      // Compared with the merged value, because TraceLog reads the system property, so a different
      // file named by the config or connection would be ignored silently.
      String s = System.getProperty(TRACELOG_CONF_PARAMETER);
      Admin.MutableDeviceAdmin admin = Admin.MutableDevice.main.deviceAdmin();

      if (s == null)
      {
         // Warning message the system property is null
         System.err.println("Warning: System property '" + TRACELOG_CONF_PARAMETER + "' is not set.");
      }
      else if (serverConfig.equals(TRACELOG_WARNING_FILE_PATH))
      {
         /* Warnings-only configuration: redirect trace events to standard output */
         admin.addAfterFilteringListener(new RedirectTraceLogEventListener(System.out));
      }
      // check that both system and driver param values are same
      else if (!s.equals(serverConfig))
      {
         // File entry different from the system property file entry: error
         final String message = 
            "System property '" + TRACELOG_CONF_PARAMETER
               + "' and LSDriver property have different values ("
               + s + " vs. " + serverConfig + ")."
               + " Please remove the system property";
         throw new LeSelectFatalError(message);
      }
   }

   /**
    * Creates the singleton instance
    * 
    * @param driverParams
    *           The connection properties to get startup parameters from
    * @return The singleton instance
    * @throws LeSelectFatalError
    */
   public static synchronized StartupParameters createInstance(Properties driverParams)
         throws LeSelectFatalError
   {
      TraceLog.S("Creating StartupParameters instance");

      // Only one instance may exist until shutdown clears it; a second call fails instead of
      // reloading the configuration.
      if (theInstance != null)
      {
         throw new LeSelectFatalError("StartupParameters singleton already instantiated");
      }

      theInstance = new StartupParameters(driverParams);

      return theInstance;
   }

   /**
    * @return The currently loaded instance.
    * @throws com.torvevia.datafederator.server.legacycore.LeSelectFatalError
    */
   public static StartupParameters getInstance() throws LeSelectFatalError
   {
      // Not synchronized, unlike createInstance; it reads the field without taking the class lock.
      if (theInstance == null)
      {
         throw new LeSelectFatalError("StartupParameters not instantiated");
      }

      return theInstance;
   }

   /**
    * Clears state
    */
   public synchronized void shutdown()
   {
      TraceLog.S("Shutting down");

      // make sure to clear instance
      theInstance = null;
   }

   /**
    * @return The configured leselect home.
    */
   public File getLeSelectHome()
   {
      return this.leselectHome;
   }

   /**
    * @return The configured server config URL
    */
   public URL getServerConfigURL()
   {
      return this.serverConfigURL;
   }

   /**
    * @return The configured tracelog config file.
    */
   public File getTraceLogConfigurationFile()
   {
      return this.tracelogConfigFile;
   }

   /**
    * Generates a file according to the provided resource path
    * 
    * @param resourcePath
    * @return The specified resource
    */
   public File getFile(String resourcePath)
   {
      File file = new File(resourcePath);

      // Relative paths resolve against LeSelect home, unlike the TraceLog file in the constructor.
      if (!file.isAbsolute())
      {
         file = new File(this.leselectHome, resourcePath);
      }
      return file;
   }

   /**
    * Generates a URL according to the provided resource path. If the provided resource path contains absolute element such as drive letter under
    * windows, then process it and provide an URL. Otherwise, it builds an URL using the leSelect home to provide an absolute URL.
    * 
    * @param resourcePath
    * @return The specified resource URL
    * @throws URISyntaxException
    * @throws MalformedURLException
    * 
    */
   public URL getURL(String resourcePath) throws URISyntaxException, MalformedURLException
   {
      URI baseDirURI = this.leselectHome.toURI().normalize();

      // Absolute URIs such as "file:/x" or "jar:..." pass through unchanged; relative ones, e.g.
      // "conf/server.properties" with home "/opt/ls/", become
      // "file:/opt/ls/conf/server.properties".
      URI resourceURI = baseDirURI.resolve(resourcePath);

      if (TraceLog.S.wouldTrace())
      {
         TraceLog.S("homeURI - " + baseDirURI.toString());
         TraceLog.S("resourceURI - " + resourceURI.toString());
      }

      // toURL throws MalformedURLException when the resolved URI is still relative or has an
      // unknown scheme.
      URL url = resourceURI.toURL();

      return url;
   }

   /**
    * @return The startup parameters with their configured values
    */
   public Properties listStartupParameters()
   {
      Properties problems = new Properties();

      // The "" + concatenation turns an unset value into the text "null" rather than a null
      // property, which Properties would reject.
      problems.setProperty(LESELECT_HOME_PARAMETER, "" + this.getLeSelectHome());
      problems.setProperty(SERVERCONFIG_FILE_PARAMETER, "" + this.getServerConfigURL());
      problems.setProperty(TRACELOG_CONF_PARAMETER, "" + this.tracelogConfigFile);

      return problems;
   }
}
