package com.torvevia.datafederator.sourcedefiner.updater;

import com.torvevia.datafederator.sourcedefiner.updater.impl.DFSourceDefinitionUpdaterImpl;

/**
 * Provides {@link DFSourceDefinitionUpdater} instances to update an existing source definition.
 */
public class DFSourceDefinitionFactory {
	
	/**
	 * The lazy initialization is not synchronized, so concurrent first calls may create separate
	 * instances. No state depends on it.
	 */
	private static DFSourceDefinitionFactory instance = null;
	
	public static DFSourceDefinitionFactory getInstance() {
		if(instance==null) {
			instance = new DFSourceDefinitionFactory();
		}
		return instance;
	}
	
    /**
     * Provides a <i>DFSourceDefinitionUpdaterImpl</i> object implementing
     * <i>DFSourceDefinitionUpdater</i> interface.
     *
     * @return a <i>DFSourceDefinitionUpdater</i> object.
     */
	public static DFSourceDefinitionUpdater createDFSourceDefinitionUpdater() {
		// Static and returns a new updater on each call. It does not need getInstance().
		return new DFSourceDefinitionUpdaterImpl();
	}

}
