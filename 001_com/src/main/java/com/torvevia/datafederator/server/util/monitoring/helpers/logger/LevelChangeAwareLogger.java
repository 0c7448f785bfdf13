/*
 * Refreshes the logger's level from a ParameterProvider before each process call, then hands off
 * to the subclass hooks. A parameter provider must be set before anything is processed. A category
 * is skipped entirely when the current level is below the category's lowest message level.
 */
package com.torvevia.datafederator.server.util.monitoring.helpers.logger;

import com.torvevia.datafederator.server.util.monitoring.Category;
import com.torvevia.datafederator.server.util.monitoring.Message;
import com.torvevia.datafederator.server.util.monitoring.ParameterProvider;

public abstract class LevelChangeAwareLogger<T> extends AbstractLogger<T> {
    protected ParameterProvider parameterProvider;

    public LevelChangeAwareLogger(String name, String log4jLoggerName) {
        super(name, log4jLoggerName);
    }

    public ParameterProvider getParameterProvider() {
        return this.parameterProvider;
    }

    public void setParameterProvider(ParameterProvider parameterProvider) {
        this.parameterProvider = parameterProvider;
    }

    public void process(Message message) {
        // setLevel only raises the level, so a provider level lower than the current one has no
        // effect here.
        super.setLevel(this.parameterProvider.getLevel());
        processInternal(message);
    }

    protected abstract void processInternal(Message message);

    public void process(Category category) {
        super.setLevel(this.parameterProvider.getLevel());
        // This check lets a category pass only when at least its lowest-level message could be
        // active.
        if (super.getLevel().compareTo(category.getCategoryDef().getLowestMessageLevel()) >= 0) {
            processInternal(category);
        }
    }

    protected abstract void processInternal(Category category);
}
