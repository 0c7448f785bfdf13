package com.torvevia.datafederator.server.util.jdbc;

import com.torvevia.datafederator.common.JdbcException;
import com.torvevia.datafederator.server.util.ErrorCodes;

/**
 * JDBC exception thrown when a method is not implemented in a specific implementation
 */
public class JdbcNotImplementedException extends JdbcException {
    JdbcNotImplementedException() {
        // Package-private, so outside code must pass the method name for the message.
        super("Not implemented", ErrorCodes.NOT_IMPLEMENTED);
    }
    public JdbcNotImplementedException(String methodName) {
        // Code 10002 is shared by every not-implemented call.
        super("Not implemented: " + methodName, ErrorCodes.NOT_IMPLEMENTED);
    }
}
