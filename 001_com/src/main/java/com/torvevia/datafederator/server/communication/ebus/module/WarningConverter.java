/*
 * Turns SQL warnings into the remote warning form of three parallel arrays (error codes, messages
 * and class names), with one entry per link in the chain.
 */
package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteWarning;

import java.sql.SQLException;
import java.sql.SQLWarning;

public class WarningConverter {
	/** Empty warning object. */
	public final static LeSelectRemoteWarning EMPTYWARNING = new LeSelectRemoteWarning(
				new int[0],
				new String[0],
				new String[0]
			);

	public static LeSelectRemoteWarning convert(final SQLWarning warning) {
		if (warning == null) {
			return EMPTYWARNING;
		}
		// Two passes over the getNextException chain: count the links first to size the arrays,
		// then fill them. A warning with two chained exceptions gives a count of 3.
		int count = 1;
		SQLException e = warning;
		while ((e = e.getNextException()) != null) {
			count++;
		}
		final int[] codes = new int[count];
		final String[] messages = new String[count];
		final String[] classes = new String[count];
		e = warning;
		for (int i = 0; i < count; i++) {
			codes[i] = e.getErrorCode();
			// String concatenation turns a null message into "null".
			messages[i] = "" + e.getMessage();
			classes[i] = e.getClass().getName();
			e = e.getNextException();
		}
		return new LeSelectRemoteWarning(codes, messages, classes);
	}

	public static LeSelectRemoteWarning create(
			final int code,
			final String message,
			final Class clazz
		) {
		// Builds a one-entry warning. A null clazz throws NullPointerException at getName().
		final int[] codes = new int[1];
		final String[] messages = new String[1];
		final String[] classes = new String[1];
		codes[0] = code;
		messages[0] = "" + message;
		classes[0] = clazz.getName();
		return new LeSelectRemoteWarning(codes, messages, classes);
	}
}
