/* Stand-in for the logging library com.sap.tracelog (not served by any registry): a kind of trace event (importance,
 * severity) and its printer. An event is written when it passes the level (see Admin). */
package com.sap.tracelog;

import com.sap.tracelog.util.CallPoint;

import java.util.IllegalFormatException;

public class EventInfo {
    private final Imp importance;
    private final Sev severity;

    EventInfo(Imp importance, Sev severity) {
        this.importance = importance;
        this.severity = severity;
    }

    public Imp importance() {
        return importance;
    }

    public Sev severity() {
        return severity;
    }

    /** Whether an event of this kind passes the configured level. */
    public boolean wouldTrace() {
        return Admin.passes(this);
    }

    public EventInfo fromCaller() {
        return this;
    }

    public void printf(String format, Object... args) {
        log(null, null, format, args);
    }

    public void printf(Throwable t, String format, Object... args) {
        log(null, t, format, args);
    }

    public void printf(CallPoint callPoint, String format, Object... args) {
        log(callPoint, null, format, args);
    }

    /** Starts, in this thread, a step that resumes the context captured by spec. */
    public Scope.Step asyncStep(Context.AsyncStepSpec spec, String component, String name) {
        return new Scope.Step(this, spec, component + "/" + name);
    }

    /** Formats with String.format when there are arguments; a trailing Throwable argument is traced with the event. */
    void log(CallPoint callPoint, Throwable t, Object message, Object[] args) {
        if (!wouldTrace()) {
            return;
        }
        String text = String.valueOf(message);
        if (args != null && args.length > 0) {
            if (t == null && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            try {
                text = String.format(text, args);
            } catch (IllegalFormatException e) {
                text = text + " " + java.util.Arrays.toString(args);
            }
        }
        Admin.MutableDevice.main.emit(new Admin.TraceEvent(this, text, t, callPoint != null));
    }
}
