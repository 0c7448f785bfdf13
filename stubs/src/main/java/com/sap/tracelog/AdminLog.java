/* Stand-in for the logging library com.sap.tracelog (not served by any registry): administrator log, same output
 * and level as TraceLog (see Admin). */
package com.sap.tracelog;

public final class AdminLog {
    public static final EventInfo INFO = new EventInfo(Imp.L, Sev.Info);
    public static final EventInfo WARNING = new EventInfo(Imp.L, Sev.Warning);
    public static final EventInfo ERROR = new EventInfo(Imp.XL, Sev.Error);

    private AdminLog() {
    }

    public static void Info(Object m) { INFO.log(null, null, m, null); }
    public static void Warning(Object m) { WARNING.log(null, null, m, null); }
    public static void Error(Object m) { ERROR.log(null, null, m, null); }
    public static void Error(Throwable t, Object m) { ERROR.log(null, t, m, null); }
    public static void Error(Throwable t, String f, Object... a) { ERROR.log(null, t, f, a); }
}
