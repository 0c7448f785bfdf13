/*
 * Wrapper exceptions for connection setup that carry the URL and, when a driver error caused the
 * failure, that error's message.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import java.sql.SQLException;

class JdbcConnectionFailsException extends JdbcWrapperException {
	JdbcConnectionFailsException(String url, SQLException e) {
		super("CONNECTION_FAILED", new Object[] { url, e.getMessage() }, e);
	}
	JdbcConnectionFailsException(String url) {
		super("INVALID_URL", new Object[] { url });
	}
}
