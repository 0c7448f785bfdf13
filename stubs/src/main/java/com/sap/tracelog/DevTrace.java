/* Stand-in for the logging library com.sap.tracelog (not served by any registry): debug trace (lowest importance),
 * same output and level as TraceLog (see Admin). */
package com.sap.tracelog;

public final class DevTrace {
    public static final EventInfo DEBUG = new EventInfo(Imp.XS, Sev.Info);

    private DevTrace() {
    }

    public static void Debug(Object m) { DEBUG.log(null, null, m, null); }
}
