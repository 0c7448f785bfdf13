package com.torvevia.datafederator.common.logging;

import com.sap.tracelog.Admin;
import com.sap.tracelog.EventInfo;
import com.sap.tracelog.Imp;
import com.sap.tracelog.Sev;

import java.io.PrintStream;

/**
 *
 * This class may be used to redirect traces to another output than the default Printer (i.e. another PrintStream)
 */
public class RedirectTraceLogEventListener implements Admin.TraceEventListener {

    /**
     * The field sperator used to separated fields in trace
     */
    private static final String TRACELOG_FIELDS_SEPARATOR = "|";

    /**
     * The stream to which traces are redirected
     */
    private PrintStream out;

    /**
     * Constructor (the stream must have already been open)
     */
    public RedirectTraceLogEventListener(PrintStream out) {
        this.out = out;
    }

    /**
     * Implementation of {@link com.sap.tracelog.Admin.TraceEventListener#onTraceEvent(Admin.TraceEvent)}
     * 
     * @param event The event
     */
    public void onTraceEvent(Admin.TraceEvent event) {
        // Only events of importance L or XL, or of severity Warning or Error, reach the stream;
        // every other event is dropped without output.
        EventInfo eInfo = event.eventInfo();
        if (eInfo.importance() == Imp.L || eInfo.importance() == Imp.XL || eInfo.severity() == Sev.Warning
            || eInfo.severity() == Sev.Error) {
            // Each output line is "importance|severity|message", for example "L|Error|text", and
            // it is written with println so every event takes exactly one line.
            StringBuffer sb = new StringBuffer();
            sb.append(eInfo.importance());
            sb.append(TRACELOG_FIELDS_SEPARATOR);
            sb.append(eInfo.severity());
            sb.append(TRACELOG_FIELDS_SEPARATOR);
            sb.append(event.message());
            this.out.println(sb.toString());
        }
    }
}
