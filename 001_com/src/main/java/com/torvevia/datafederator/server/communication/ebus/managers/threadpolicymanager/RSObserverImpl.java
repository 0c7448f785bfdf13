/*
 * Base for QueryMaster that reacts to a result set notification by making the query's pending
 * re-execute command runnable again. Subclasses supply the query through getQueryMaster.
 */
package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.RSObserver;
import com.torvevia.datafederator.server.communication.ebus.managers.querymanager.AbstractMaster;

/**
 * Result set observer that marks the query's re-execute command as executable.
 *
 */
abstract class RSObserverImpl extends AbstractMaster implements RSObserver {

		
    // Implements RSObserver
	////////////////////////////////////    
    public void update(LSResultSet resultSet) {
     	// The open and closed states lead to the same call, and the query must hold a re-execute
     	// command whenever update is called.
     	if (resultSet.isOpened()) {
    		getQueryMaster().getReexecuteCommand().setAsExecutable();
    	}
    	else {
    		getQueryMaster().getReexecuteCommand().setAsExecutable();
    	}
    }
    
    /**
     * QueryMaster returns itself here, so the observer and the query are the same object.
     */
    protected abstract QueryMaster getQueryMaster();
}
