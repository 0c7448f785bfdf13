package com.torvevia.datafederator.server.communication.simple;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.communicationinterface.module.CommModuleException;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Maintain the state (environment variables, connection and opened cursors) of
 * a LightClient session
 */
class Context {

	/**
	 * Currently defined connection to the system. Maybe null.
	 */
	LSConnection connection = null;

	/**
	 * Opened cursors (LSResultSet). Cleared when connection is modified.
	 */
	SortedMap cursors = new TreeMap();

	/**
	 * Value of the environment (option) variables. Never null. All variable
	 * names are uppercase String.
	 */
	SortedMap params = new TreeMap();

	/**
	 * Starts every session with ECHO, PROMPT, ERRORCODE, STACKTRACE and TIME set, so getValue on
	 * these names returns "OFF" instead of null until a client changes them.
	 */
	Context() {
		// Set default parameters
		params.put("ECHO", "OFF");
		params.put("PROMPT", "OFF");
		params.put("ERRORCODE", "OFF");
		params.put("STACKTRACE", "OFF");
		params.put("TIME", "OFF");
	}

	/**
	 * Returns the current connection to the system. Can be null.
	 * 
	 * @return the current connection to the system
	 */
	LSConnection getConnection() {
		return connection;
	}

	/**
	 * Set the current connection to the system. The registered cursors are
	 * cleared whenever the connection is set.
	 * 
	 * @param connection
	 *            New connection. Can be set to null.
	 */
	void setConnection(LSConnection connection) {
		this.connection = connection;
		// Cursors belong to the connection they were opened on, so they are dropped from the map
		// on every call, even when the same connection or null is passed in; the result sets
		// themselves are not closed here.
		cursors.clear();
	}

	/**
	 * Add a new cursor with the specified name
	 * 
	 * @param cursorName
	 *            The name of the cursor
	 * @param rs
	 *            The cursor
	 * @throws LSDriverException
	 *             if an error occurs while accessing to the cursor meta data
	 * @throws CommModuleException
	 *             if the cursor already exists
	 */
	void addCursor(String cursorName, LSResultSet rs)
			throws LSDriverException, CommModuleException {
		// A cursor name that is mapped to a null value counts as free and may be overwritten,
		// since the check looks for a non-null entry and not for the key.
		if (cursors.get(cursorName) != null) {
			throw new CommModuleException("Cursor '" + cursorName
					+ "' already opened");
		}
		// Because the map is a TreeMap, names are kept in natural String order and a null name
		// makes put throw NullPointerException.
		cursors.put(cursorName, rs);
	}

	/**
	 * Remove the cursor with the specified name
	 * 
	 * @param cursorName
	 *            the name of the cursor to remove
	 * @return the removed cursor
	 * @throws CommModuleException
	 *             if the cursor does not exist
	 */
	LSResultSet delCursor(String cursorName) throws CommModuleException {
		// Removing an unknown name leaves the map as it was and reports the miss as
		// CommModuleException rather than returning null.
		LSResultSet rs = (LSResultSet) cursors.remove(cursorName);
		if (rs == null) {
			throw new CommModuleException("Cursor '" + cursorName
					+ "' does not exist");
		}
		return rs;
	}

	/**
	 * Get the cursor with the specified name
	 * 
	 * @param cursorName
	 *            the name of the cursor to get
	 * @return the cursor
	 * @throws CommModuleException
	 *             if the cursor does not exist
	 */
	LSResultSet getCursor(String cursorName) throws CommModuleException {
		LSResultSet rs = (LSResultSet) cursors.get(cursorName);
		if (rs == null) {
			throw new CommModuleException("Cursor '" + cursorName
					+ "' does not exist");
		}
		return rs;
	}

	/**
	 * Get cursor names
	 * 
	 * @return an iterator on the cursors names
	 */
	Iterator getCursors() {
		// The view blocks removal through the iterator; changing the cursors while iterating can
		// still fail with ConcurrentModificationException.
		return Collections.unmodifiableCollection(cursors.keySet()).iterator();
	}

	/**
	 * Return the value of a parameter
	 * 
	 * @param param
	 *            the name of the parameter
	 * @pre param is not null
	 * @return the value of a parameter, or null if the parameter is not set
	 */
	String getValue(String param) {
		return (String) params.get(param);
	}

	/**
	 * Set the value of the parameter 'param' to 'value'
	 * 
	 * @param param
	 *            the name of the parameter
	 * @param value
	 *            the new value of the parameter
	 * @pre param and value are not null
	 */
	void setParam(String param, String value) {
		// Names are stored exactly as given, so a caller must uppercase them to keep the rule that
		// all parameter names are uppercase.
		params.put(param, value);
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return params.toString();
	}
}
