/*
 * Gives global access to one shared SourceDefinitionLoaderService.
 */
package com.torvevia.datafederator.sourcedefiner;

import com.torvevia.datafederator.sourcedefiner.impl.SourceDefinitionLoaderServiceImpl;

public class SourceDefinitionLoaderSingleton {
	
	private static SourceDefinitionLoaderService instance = null;
	
	/**
	 * Creates the SourceDefinitionLoaderServiceImpl on the first call and returns that same
	 * instance on every later call.
	 */
	private static SourceDefinitionLoaderService getInstance() {
		if (instance == null) {
			instance = new SourceDefinitionLoaderServiceImpl();
		}
		return instance;
	}
	public static SourceDefinitionLoaderService getSourceDefinitionLoader() {
		return getInstance();
	}
	
}
