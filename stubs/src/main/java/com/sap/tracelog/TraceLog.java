/* Stand-in for the logging library com.sap.tracelog (not served by any registry): developer trace. Each field is an
 * event kind (importance XS..XL, or severity Warning/Error; P is for timings); the same-named method writes a message
 * of that kind: (message), (throwable, message), (throwable, format, args) or (format, args) as String.format. Output and level: see Admin. */
package com.sap.tracelog;

public final class TraceLog {
    public static final EventInfo XS = new EventInfo(Imp.XS, Sev.Info);
    public static final EventInfo S = new EventInfo(Imp.S, Sev.Info);
    public static final EventInfo M = new EventInfo(Imp.M, Sev.Info);
    public static final EventInfo L = new EventInfo(Imp.L, Sev.Info);
    public static final EventInfo P = new EventInfo(Imp.M, Sev.Info);
    public static final EventInfo Warning = new EventInfo(Imp.L, Sev.Warning);
    public static final EventInfo Error = new EventInfo(Imp.XL, Sev.Error);

    private TraceLog() {
    }

    public static void XS(Object m) { XS.log(null, null, m, null); }
    public static void XS(Throwable t, Object m) { XS.log(null, t, m, null); }
    public static void S(Object m) { S.log(null, null, m, null); }
    public static void S(Throwable t, Object m) { S.log(null, t, m, null); }
    public static void M(Object m) { M.log(null, null, m, null); }
    public static void M(Throwable t, Object m) { M.log(null, t, m, null); }
    public static void M(String f, Object... a) { M.log(null, null, f, a); }
    public static void L(Object m) { L.log(null, null, m, null); }
    public static void P(Object m) { P.log(null, null, m, null); }
    public static void Warning(Object m) { Warning.log(null, null, m, null); }
    public static void Warning(Throwable t, Object m) { Warning.log(null, t, m, null); }
    public static void Warning(Throwable t, String f, Object... a) { Warning.log(null, t, f, a); }
    public static void Warning(String f, Object... a) { Warning.log(null, null, f, a); }
    public static void Error(Object m) { Error.log(null, null, m, null); }
    public static void Error(Throwable t, Object m) { Error.log(null, t, m, null); }
    public static void Error(Throwable t, String f, Object... a) { Error.log(null, t, f, a); }
    public static void Error(String f, Object... a) { Error.log(null, null, f, a); }
}
