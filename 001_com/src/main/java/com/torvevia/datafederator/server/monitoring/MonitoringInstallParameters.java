/*
 * Gives lazily created, synchronized singleton access to the install parameters of the monitoring
 * component, built on InstallParameters with a fixed Component. It also parses a delimited
 * parameter into longs. Shutdown clears the singleton, so a later getInstance call builds a fresh
 * instance.
 */
package com.torvevia.datafederator.server.monitoring;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.params.InstallParameters;

/**
 * Monitoring installation parameters.
 * 
 */
public class MonitoringInstallParameters extends InstallParameters{
    private static MonitoringInstallParameters theInstance;

    public static final Component COMPONENT = new Component(
            MonitoringInstallParameters.class.getPackage(), "monitoring");

    private MonitoringInstallParameters() {
        super(COMPONENT);
    }

    /**
     * Singleton entry point.
     * 
     * @return The installation parameter instance.
     */
   public synchronized static MonitoringInstallParameters getInstance() {
        if (theInstance == null) {
            theInstance = new MonitoringInstallParameters();
        }
        return theInstance;
    }

    @Override
    public void shutdown() {
        theInstance = null;
        super.shutdown();
    }

    /**
     * Splits the parameter value with the given delimiter and parses each part as a long.
     */
    public long[] getListOfValues(String paramName, String delimiter) {
        // split takes a regular expression, so special characters in the delimiter must be
        // escaped. For example, "10,20,30" with "," gives [10, 20, 30]. A non-numeric part throws
        // NumberFormatException.
        String[] values = getString(paramName).split(delimiter);
        long[] results= new long[values.length];
        for (int i = 0; i < values.length; i++) {
            results[i] = Long.parseLong(values[i]);         
        } 
        return results; 
    }



}
