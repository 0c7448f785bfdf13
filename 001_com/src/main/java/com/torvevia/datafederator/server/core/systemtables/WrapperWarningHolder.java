package com.torvevia.datafederator.server.core.systemtables;

import com.torvevia.datafederator.server.util.SQLWarningHolder;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;

import java.sql.SQLWarning;

/**
 * Wrapper warning holder.
 *
 */
class WrapperWarningHolder extends SQLWarningHolder {
	private WrapperWarning head = null;

    /**
     * Creates an empty warning holder.
     */
    public WrapperWarningHolder() {
    }

    /**
     * Adds a JDBC-compatible warning to the current list.
     *
     * @param sqlw The SQL warning to add.
     */
    public void addWarning(SQLWarning sqlw) {
    	WrapperWarning ww = new WrapperWarning(sqlw.getMessage());
    	// The JDBC warning is kept as the cause, so its SQL state and vendor code stay reachable
    	// from the wrapper warning.
    	ww.initCause(sqlw);
    	this.addWrapperWarning(ww);
    }

    /**
     * Adds a wrapper warning to the current list.
     *
     * @param ww The wrapper warning to add.
     */
    public void addWrapperWarning(WrapperWarning ww) {
        // New warnings are pushed onto the front, so the chain lists them newest first: adding A
        // then B gives B → A.
        ww.setNextWarning(this.head);
        this.head = ww;
    }

    /**
     * Clears the list of warnings.
     */
    public void clearWarnings() {
        this.head = null;
    }

    /**
     * Gets the first warning in the list.
     * 
     * Depending on the wrapper implementation, warnings will be returned as a chain via WrapperWarning#getNextWarning().
     *
     * @return The first warning or null if no warning is available.
     */
    public SQLWarning getWarnings() {
        return this.head;
    }

    /**
     * Gets the first warning in the list.
     * 
     * The advantage over {@link #getWarnings()} is that API does not assume the warnings to be of SQL type.
     *
     * @return The first warning or null if no warning is available.
     */
    public WrapperWarning getWrapperWarnings() {
        return this.head;
    }
}
