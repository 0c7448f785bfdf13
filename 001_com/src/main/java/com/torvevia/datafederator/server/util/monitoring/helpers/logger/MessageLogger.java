/*
 * Message-level monitor. It formats each activated message with a space-separated MessageFormatter
 * and writes it to the trace log. A category is handled by sending each of its messages through
 * process, which refreshes the level again for every message.
 */
package com.torvevia.datafederator.server.util.monitoring.helpers.logger;

import com.torvevia.datafederator.server.util.monitoring.Category;
import com.torvevia.datafederator.server.util.monitoring.Message;
import com.torvevia.datafederator.server.util.monitoring.format.MessageFormatter;
import com.sap.tracelog.TraceLog;

public class MessageLogger extends LevelChangeAwareLogger<Message> {

    public MessageLogger(String name, String log4jLoggerName) {
        super(name, log4jLoggerName);

        this.formatter = new MessageFormatter(' ', '\\', true);

    }

    public void processInternal(Category category) {
        for (Message message : category) {
            process(message);
        }

    }

    public void processInternal(Message message) {
        // A null entry, such as a gap in a category, is skipped without logging.
        if (message == null) return;

        // Passes the formatter output to the trace log.
        if (this.isActivated(message.getMessageDef())) {
            TraceLog.L(this.formatter.format(message));
        }
    }

    public void logHeader() {}

}
