package com.torvevia.datafederator.server.communicationinterface.module;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.server.api.LSDriver;

/**
 * Extends Runnable, so a module can be handed straight to a Thread once initialize has returned
 * true.
 */
public interface CommModule extends Runnable {

	/**
	 * Runs the communication module.
	 */
	public void run();

	/**
	 * Initialize the module.
	 * 
	 * @param ls
	 *            the LSDriver reference
	 * @param listener
	 *            the {@link ModuleListener} object
	 * @return false if there is nothing to do
	 */
	public boolean initialize(LSDriver ls, ModuleListener listener)
			throws CommModuleException, LSDriverException;

	/**
	 * Stop the Communication module
	 */
	public void stop();

	/**
	 * returns the name of a communication module
	 * 
	 * @return the module name
	 */
	public String getName();
}
