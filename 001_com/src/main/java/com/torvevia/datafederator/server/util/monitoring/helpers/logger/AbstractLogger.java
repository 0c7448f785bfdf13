/*
 * Base class for monitors. It keeps a current level capped by a maximum permissible level, along
 * with a formatter and a name. setLevel can only raise the current level, and it refuses any value
 * above the cap with a TraceLog warning. isActivated compares a message definition's level with
 * the current level by ordinal.
 */
package com.torvevia.datafederator.server.util.monitoring.helpers.logger;

import com.torvevia.datafederator.server.util.monitoring.Level;
import com.torvevia.datafederator.server.util.monitoring.MessageDef;
import com.torvevia.datafederator.server.util.monitoring.Monitor;
import com.torvevia.datafederator.server.util.monitoring.format.Formatter;
import com.sap.tracelog.TraceLog;

public abstract class AbstractLogger<T> implements Monitor {

    protected Formatter<T> formatter;

    private Level currentLevel = Level.L0;

    /**
     * Default cap; setLevel rejects any requested level above it.
     */
    private Level maxPermissibleLevel = Level.L4;

    private String name;

    protected AbstractLogger(String name, String log4jLoggerName) {
        this.name = name;
    }

    public abstract void logHeader();


    public Level getLevel() {
        return currentLevel;
    }

    public boolean isActivated(MessageDef messageDef) {
        Level messageLevel = messageDef.getLevel();

        // A message passes when its level's ordinal does not exceed the current level's ordinal.
        return this.currentLevel.ordinal() >= messageLevel.ordinal();
    }

    public void setLevel(Level level) {
        if (level.compareTo(maxPermissibleLevel) > 0) {
            TraceLog.Warning("New monitoring level: " + level + " is higher than maximum authorized level: "
                    + maxPermissibleLevel + "; request rejected. ");
            return;
        }

        // A request at or below the current level is ignored silently, so once the level is raised
        // it never drops.
        if (level.compareTo(currentLevel) > 0) {
            TraceLog.M("Setting monitoring level: " + this.getName() + " -> " + level);
            this.currentLevel = level;
        }
    }

    public Formatter<T> getFormatter() {
        return formatter;
    }

    public void setFormatter(Formatter<T> formatter) {
        this.formatter = formatter;
    }

    public String getName() {
        return this.name;
    }

    public Level getMaxPermissibleLevel() {
        return maxPermissibleLevel;
    }

    public void setMaxPermissibleLevel(Level maxPermissibleLevel) {
        this.maxPermissibleLevel = maxPermissibleLevel;
    }

}
