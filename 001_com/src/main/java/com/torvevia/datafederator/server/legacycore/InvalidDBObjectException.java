/*
 * A distinct LeSelectException subtype that callers can catch on its own. Each constructor passes
 * the component, the message key and zero, one or several message arguments straight to the
 * superclass.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.Component;

public class InvalidDBObjectException extends LeSelectException {

    public InvalidDBObjectException(Component component, String messageKey, Object argument) {
        super(component, messageKey, argument);
    }

    public InvalidDBObjectException(Component component, String messageKey, Object[] arguments) {
        super(component, messageKey, arguments);
    }

    public InvalidDBObjectException(Component component, String messageKey) {
        super(component, messageKey);
    }
        
}
