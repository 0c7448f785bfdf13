/*
 * Category-level monitor. It removes every message whose level is above the current level from the
 * category, then writes what remains as one CSV line to the trace log. A single message passed on
 * its own is rejected with a warning.
 */
package com.torvevia.datafederator.server.util.monitoring.helpers.logger;

import com.torvevia.datafederator.server.util.monitoring.Category;
import com.torvevia.datafederator.server.util.monitoring.Message;
import com.torvevia.datafederator.server.util.monitoring.format.CsvCategoryFormatter;
import com.sap.tracelog.TraceLog;

public class CategoryLogger extends LevelChangeAwareLogger<Category> {

    public CategoryLogger(String name, String log4jLoggerName) {
        super(name, log4jLoggerName);

        this.formatter = new CsvCategoryFormatter();
    }

    public void processInternal(Category category) {
        for (Message message : category) {
            // Removal is done on the category passed in, so the caller's category is changed in
            // place.
            if (message.getMessageDef().getLevel().compareTo(getLevel()) > 0) {
                category.removeMessage(message.getMessageDef());
            }
        }
        String formattedString = this.formatter.format(category);
        TraceLog.L(formattedString);
    }

    public void processInternal(Message message) {
        TraceLog.Warning("Message not supported; request is ignored.");
    }

    public void logHeader() {
    }

}
