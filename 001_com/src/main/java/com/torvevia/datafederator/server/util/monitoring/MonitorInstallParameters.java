/*
 * Keeps one lazily built parameter helper for the monitoring component; shutdown drops it, so the
 * next getInstance call builds a fresh one.
 */
package com.torvevia.datafederator.server.util.monitoring;

import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * Configuration helper dedicated to Monitor.
 * 
 */
public class MonitorInstallParameters extends InstallParameters
{
    /**
     * Instance.
     */
    private static MonitorInstallParameters theInstance = null;
    
    /**
     * Private constructor.
     */
    private MonitorInstallParameters()
    {
        // Uses the same component that MonitorExceptionHelper uses to format its messages.
        super(MonitorExceptionHelper.COMPONENT);
    }
    
    /**
     * Getter.
     * @return instance of this class.
     */
    static synchronized public MonitorInstallParameters getInstance()
    {
        // Synchronized, so concurrent first calls create only one instance.
        if ( theInstance == null )
        {
            theInstance = new MonitorInstallParameters();
        }
        return theInstance;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.params.InstallParameters#shutdown()
     */
    @Override
    public void shutdown()
    {
        // Dropping the reference means getInstance never returns a shut-down instance.
        theInstance = null;
        super.shutdown();
    }
}
