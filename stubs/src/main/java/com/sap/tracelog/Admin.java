/* Stand-in for the logging library com.sap.tracelog (not served by any registry): the output device. Configuration
 * by system properties: tracelog.level (XS, S, M, L or XL: the lowest importance written; unset: warnings and errors
 * only) and tracelog.file (file appended to; unset: standard error). Listeners get the events that pass the level. */
package com.sap.tracelog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Admin {
    private Admin() {
    }

    static boolean passes(EventInfo info) {
        if (info.severity().compareTo(Sev.Warning) >= 0) {
            return true;
        }
        String level = System.getProperty("tracelog.level");
        if (level == null) {
            return false;
        }
        try {
            return info.importance().compareTo(Imp.valueOf(level.trim().toUpperCase())) >= 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public interface TraceEventListener {
        void onTraceEvent(TraceEvent event);
    }

    public static final class TraceEvent {
        private final EventInfo info;
        private final String message;
        private final Throwable thrown;
        private final StackWalker.StackFrame origin;

        TraceEvent(EventInfo info, String message, Throwable thrown, boolean callerOfCaller) {
            this.info = info;
            this.message = message;
            this.thrown = thrown;
            this.origin = StackWalker.getInstance().walk(s -> s
                    .dropWhile(f -> f.getClassName().startsWith("com.sap.tracelog."))
                    .skip(callerOfCaller ? 1 : 0).findFirst().orElse(null));
        }

        public EventInfo eventInfo() {
            return info;
        }

        public String message() {
            return message;
        }
    }

    public static final class MutableDeviceAdmin {
        private final List<TraceEventListener> listeners = new CopyOnWriteArrayList<TraceEventListener>();

        public void addAfterFilteringListener(TraceEventListener listener) {
            listeners.add(listener);
        }
    }

    public static final class MutableDevice {
        public static final MutableDevice main = new MutableDevice();
        private final MutableDeviceAdmin admin = new MutableDeviceAdmin();
        private PrintStream out;

        public MutableDeviceAdmin deviceAdmin() {
            return admin;
        }

        synchronized void emit(TraceEvent event) {
            if (out == null) {
                String file = System.getProperty("tracelog.file");
                try {
                    out = file == null ? System.err : new PrintStream(new FileOutputStream(file, true), true);
                } catch (IOException e) {
                    System.err.println("tracelog: cannot open " + file + " (" + e + "), writing to standard error");
                    out = System.err;
                }
            }
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " "
                    + event.info.importance() + "|" + event.info.severity() + " [" + Thread.currentThread().getName() + "] "
                    + (event.origin == null ? "" : event.origin.getClassName() + "." + event.origin.getMethodName() + ": ")
                    + event.message);
            if (event.thrown != null) {
                event.thrown.printStackTrace(out);
            }
            for (TraceEventListener l : admin.listeners) {
                l.onTraceEvent(event);
            }
        }
    }
}
