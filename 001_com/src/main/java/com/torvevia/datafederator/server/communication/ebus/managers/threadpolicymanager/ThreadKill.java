package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

/**
 * ThreadDeath subclass used to stop a thread.
 *
 */
class ThreadKill extends ThreadDeath {
	
    /**
     * Being a ThreadDeath, it is normally not caught by handlers for Exception.
     */
    public ThreadKill() {
        super();
    }

}
