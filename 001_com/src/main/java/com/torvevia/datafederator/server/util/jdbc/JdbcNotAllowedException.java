package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.server.util.ErrorCodes;

/**
 * JDBC exception thrown when a method is not allowed in a specific implementation
 */
public class JdbcNotAllowedException extends JdbcException {
    public JdbcNotAllowedException() {
        // Code 20002 marks calls refused by this implementation, kept apart from 10002 for calls
        // not implemented.
        super("Not allowed method call", ErrorCodes.NOT_ALLOWED_METHOD_CALL);
    }
    public JdbcNotAllowedException(String methodName) {
        super("Not allowed method call: " + methodName, ErrorCodes.NOT_ALLOWED_METHOD_CALL);
    }
}
