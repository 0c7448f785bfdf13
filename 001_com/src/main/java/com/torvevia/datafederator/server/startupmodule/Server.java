package com.torvevia.datafederator.server.startupmodule;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.server.api.LSDriver;
import com.torvevia.datafederator.server.communicationinterface.module.CommModule;
import com.torvevia.datafederator.server.communicationinterface.module.ModuleListener;
import com.torvevia.datafederator.server.legacycore.QSVersion;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.util.SanityChecker;
import com.sap.tracelog.TraceLog;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * The IOLib LeSelect main class. 
 */
public class Server
{
	// The three communication module technologies which can be plugged.
	// Note : You can use "NONE" to deactivate a module.
	private final static String P_CLASS_SIMPLE = "comm.module.Simple";
	/**
	 * Each value is a class name or NONE, compared ignoring case.
	 */
	private final static String P_CLASS_CORBA  = "comm.module.Corba";

   private final static String P_CLASS_HTTP = "comm.module.HTTPServerNew";
   /**
    * When true, a missing HTTP class is skipped instead of failing startup; when false the HTTP
    * module is never loaded at all.
    */
   private final static String P_HTTP_AUTODETECT = "comm.module.HTTPServerNew.autodetect";
   
	/** Module param for disabling a module. */
	public static final String NONE_VALUE_FOR_MODULE = "NONE";
	
	// Modules that will be started.
	private Vector<ModuleRef> modules;
	/**
	 * One listener shared by all modules; any module asking for shutdown stops the whole server.
	 */
	private ModuleListener moduleListener;

	// LeSelect engine driver.
	private LSDriver driver;

	// shuttingDown is set to true on receiving the shutdownRequest()
	// notification. The main task sleeps on the condition
	// until shuttingDown becomes true. This avoids the main task
	// to spin aimlessly until stopped.
	private boolean shuttingDown;
	
	static {
		// Use the en_US locale by default.
		Locale.setDefault(new Locale("en","US"));
	}

	
	/**
	 * Main method starting IOLib as a server from command line. 
	 * 
	 * @param args IOLib arguments not used. 
	 * @throws ServerException in case of severe problem during start-up 
	 */
	public static void main(String args[]) throws ServerException
	{
		// Blocks in serverRun until a shutdown request arrives.
		Server server = new Server();
		server.serverRun();
	}
	
	
	/** 
	 * This is the constructor for Server. It initializes the modules.
	 * @throws ServerException Thrown when a configured module cannot be loaded.
	 */
	public Server() throws ServerException
	{
	   // System parameters must exist before any install parameters are read below.
	   SystemParameters.createInstance(null);

		modules = new Vector<ModuleRef>();
		moduleListener = new ServerModuleListener(this);

		CommModule mod;

		TraceLog.S("Initializing");
		ServerInstallParameters params = ServerInstallParameters.getInstance();

		// Load Corba module
		String corbaClass = params.getString(P_CLASS_CORBA);
		// A missing parameter here would give a null string and a NullPointerException.
		if (corbaClass.equalsIgnoreCase(NONE_VALUE_FOR_MODULE))
		{
			TraceLog.S("Corba module is deactivated");
		}
		else
		{
			mod = loadModule(corbaClass);
			// Modules are started in insertion order: Corba, HTTP, then Simple.
			modules.addElement(new ModuleRef(mod));
		}

      //Load HTTP Module
      String httpClass = params.getString(P_CLASS_HTTP);
      if (httpClass.equalsIgnoreCase(NONE_VALUE_FOR_MODULE))
      {
         TraceLog.S("HTTP module is deactivated");
      }
      else if (params.getBoolean(P_HTTP_AUTODETECT))
      {
         // autodetect the module if needped so that all or nothing is done,
         // and we don't fail half way through
         try
         {
            // Probes the class first so that a missing class is ignored, while loading errors from
            // loadModule still fail startup.
            Class.forName(httpClass);
            // HTTP classes were found, creating the module
            mod = loadModule(httpClass);
            modules.addElement(new ModuleRef(mod));
         }
         catch (ClassNotFoundException e)
         {
            TraceLog.S("HTTP module not found. Ignore it.");
         }
      }
      
		// Load Simple Module
		String simpleClass = params.getString(P_CLASS_SIMPLE);
		if (simpleClass.equalsIgnoreCase(NONE_VALUE_FOR_MODULE))
		{
			TraceLog.S("Simple module is deactivated");
		}
		else
		{
			mod = loadModule(simpleClass);
			modules.addElement(new ModuleRef(mod));
		}

		// Zero modules is allowed; the server then runs only the core.
		if (modules.size() == 0)
		{
			TraceLog.S("No communication module was configured");
		}
		TraceLog.S("Initialization done");
	}


	/** 
	 * Runs the given modules.
	 */
	public synchronized void serverRun() throws ServerException
	{		
      // The core must be started first because modulesStart hands the driver to each module.
      coreStart();
      modulesStart();

		// The main task just sleeps until shutting down.
		shuttingDown = false;
		// Looping on the flag handles spurious wakeups and interrupts; wait releases the lock so
		// shutdownRequest can enter.
		while (!shuttingDown)
		{
			try {
				// shuttingDown is reset above, so a shutdownRequest arriving before serverRun is
				// lost.
				wait();
			}
			catch (InterruptedException ex)
			{
				// First check as part of while condition.
			}
		}

		TraceLog.L("Shutting down DF");

		// Stop the modules and the core engine.
      modulesStop();
      coreStop();
      
      return;
	}


	/**
	 * Starts the LeSelect server. 
	 * 
	 * @param startModules If true, the modules are started (Corba, HTTP, Simple). If false, only the core is started.
	 */
	public void serverStart(boolean startModules) throws ServerException
	{
		// Unlike serverRun, this returns at once without waiting for shutdown.
		coreStart();

		if (startModules)
		{
			modulesStart();
		}
		else if (modules.size() != 0)
		{
			TraceLog.Warning("Server access modules are configured and initialised but they won't be started.");
		}
	}


	/**
	 * Stop the LeSelect server. 
	 */
	public void serverStop() throws ServerException
	{
		TraceLog.L("Stopping DF.");

		// Module may have been initialized but not started.
		if (modules.size() != 0)
		{
			TraceLog.L("Server access modules are configured and initialised. Stopping those that are started.");
 			// Only modules whose isStarted is true are stopped.
 			modulesStop();
		}

		coreStop();
		
		// Wakes a thread waiting in serverRun; it would then stop modules and the core a second
		// time.
		shutdownRequest();
	}


	/**
	 * Returns the LeSelect driver. This call is used for GUI purpose.
	 * The GUI can be seen as an access module system as the access module (Corba, HTTP, ...).
	 * 
	 * @return The LeSelect driver or null if LeselectDriver is not launched.
	 */
	public LSDriver getDriver()
	{
		return driver;
	}

	
	/**
	 * Handles shutdown request from a module. A request from any module
	 * shuts down the whole server.
	 */
	public synchronized void shutdownRequest()
	{
		shuttingDown = true;
		// notify wakes a single waiter, and only serverRun waits on this object.
		notify();
	}


   /**
    * Asks each communication module to start the server.
    */
	private void modulesStart()
	{		
		// Failures of single modules do not stop the others from starting.
		int startedModules = 0;
		Enumeration<ModuleRef> e = modules.elements();
		while (e.hasMoreElements())
		{
			ModuleRef mr = e.nextElement();
			boolean started = mr.start(driver, moduleListener);
			
			if (started)
			{
				TraceLog.L("Started module " + mr.getName());
				startedModules++;
			}
			else
			{				
				TraceLog.Warning("Did not start module " + mr.getName());
			}
		}

		// Only logged; startup is not aborted when every module fails.
		if (startedModules == 0)
		{
			TraceLog.S("No internal modules started.");
		}
		else
		{
		   TraceLog.S("Finished starting modules");
		}
	}


   /**
    * Ask modules to stop the server.
    */
	private void modulesStop()
	{
		// Stop the modules.
		Enumeration e = modules.elements();
		while (e.hasMoreElements())
		{
			ModuleRef mr = (ModuleRef)e.nextElement();
			if (mr.isStarted())
			{
			   TraceLog.L("Stopping module " + mr.getName());
				mr.stop();
				TraceLog.L("Module " + mr.getName() + " stopped");
			}
		}
	}


   /**
    * Start the LeSelect engine. 
    *
    * @throws ServerException If the engine start raises an exception.
    */
	private void coreStart() throws ServerException
	{
		// Starts LS Core.
		String version = QSVersion.getInstance().getFullComponentName(true);
		TraceLog.L("Starting " + version);

		// Test-only hooks enabled by a JVM system property, not by install parameters.
		if(Boolean.getBoolean("leselect.tests.regression_running")){
			SanityChecker.getInstance().init();
        }

		// The driver is null before this point, which is why getDriver may return null.
		driver = LSDriver.getInstance();
		
		try
 		{
			driver.setServerMode();
		}
		catch (LSDriverException e)
 		{
			ServerException se = new ServerException(e.getMessage());
			// Keeps the driver exception as cause, since ServerException has only a message
			// constructor.
			se.initCause(e);
			throw se;
		}
   }


   /**
    * Stop the LeSelect engine. 
    */
   private void coreStop()
   {
   	// Called after modulesStop so modules never use a driver that has been shut down.
   	driver.shutdown();
   	
   	if(Boolean.getBoolean("leselect.tests.regression_running")){
   		SanityChecker.getInstance().doShutdownSanityCheck();
        }

   	TraceLog.L("Finished stopping DF core.");
   }


   /**
    * Loads a module.
    *
    * @param m Class name of the module to load.
    * @throws ServerException If the module could not be loaded.
    */
   private CommModule loadModule(String m) throws ServerException
   {
      Class c = null;
      try
      {
         // The cast is unchecked and never fails here; a wrong type surfaces as ClassCastException
         // at the cast below.
         c = (Class<CommModule>) Class.forName(m);
      }
      catch (ClassNotFoundException e)
      {
         throw new ServerException("Can't find class " + m);
      }

      try
      {
         return (CommModule)c.newInstance();
      }
      catch (InstantiationException e)
      {
         throw new ServerException("Can't instanciate " + m + ": " + e.toString());
      }
      catch (IllegalAccessException e)
      {
         throw new ServerException("Can't instanciate " + m + ": " + e.toString());
      }
      catch (ClassCastException e)
      {
         // Raised by the CommModule cast when the class loads and instantiates but is of another
         // type.
         throw new ServerException(m + " does not implement CommModule interface");
      }
   }
}
