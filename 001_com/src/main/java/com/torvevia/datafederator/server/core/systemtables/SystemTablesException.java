package com.torvevia.datafederator.server.core.systemtables;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * Exception thrown by the system tables wrapper.
 *
 */
class SystemTablesException
    extends WrapperException {

    /** Creates a wrapper exception with a message. */
    SystemTablesException(String message) {
        super(message);
    }

    /** Creates a wrapper exception with a message and a nested exception. */
    SystemTablesException(String message,Exception nested) {
        super(message,nested);
    }
}
