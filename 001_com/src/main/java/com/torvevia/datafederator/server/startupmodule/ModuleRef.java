package com.torvevia.datafederator.server.startupmodule;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.server.api.LSDriver;
import com.torvevia.datafederator.server.communicationinterface.module.CommModule;
import com.torvevia.datafederator.server.communicationinterface.module.CommModuleException;
import com.torvevia.datafederator.server.communicationinterface.module.ModuleListener;
import com.sap.tracelog.TraceLog;

/**
 * A communication module to be started. 
 */
class ModuleRef 
{
	/**
	 * The thread runs the module itself, so CommModule must be Runnable; it is created up front
	 * but started only after a successful initialize.
	 */
	private Thread mainThread;
	private CommModule module;
	private boolean started;
	
	/**
	 * Creates a new module reference. 
	 * @param module The communication module.
	 */
	ModuleRef(CommModule module)
	{
		this.module = module;
		started = false;
		mainThread = new Thread(this.module);
		// The name keeps the JVM's default thread name as a suffix, which keeps it unique when
		// module names repeat.
		mainThread.setName("Module-" + module.getName() + "-" + mainThread.getName());
		// Daemon, so module threads never keep the JVM alive after the main thread returns.
		mainThread.setDaemon(true);
	}


	/**
	 * Gets the name of the communication module.
	 * @return The name of the communication module.
	 */
	String getName()
	{
		return module.getName();
	}


	/**
	 * Starts the communication module by initializing it and running its "main" thread.
	 * @param driver LeSelect driver.
	 * @param listener Module listener to notified of shutdown requests.
	 * @return true if and only if the module was sucessfully started.
	 */
	boolean start(LSDriver driver, ModuleListener listener)
	{
		try
		{
			// Initialization exceptions are logged and swallowed; started then stays at its
			// previous value, false for a fresh reference.
			started = module.initialize(driver, listener);
		}
		catch (CommModuleException ex)
		{
			TraceLog.Error(ex, "Error while initializing module " + module.getName());
		}
		catch (LSDriverException lsdEx)
		{
			TraceLog.Error(lsdEx, "Error while initializing module " + module.getName());
		}

		if (started)
		{
			// A Thread can be started only once, so calling start again after stop throws
			// IllegalThreadStateException.
			mainThread.start();
		}

		return started;
	}


	/**
	 * @return true if the communication module has been started.
	 */
	boolean isStarted()
	{
		return started;
	}


	/**
	 * Stops communication module.
	 */
	void stop()
	{
		module.stop();
		// Cleared after module.stop returns; the thread itself is not joined.
		started = false;
	}

	
}
