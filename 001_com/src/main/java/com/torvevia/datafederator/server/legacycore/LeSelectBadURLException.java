/*
 * Subtype of LeSelectException that adds no state. Each of its three constructors forwards its
 * arguments unchanged to the matching superclass constructor, so the caller chooses the component
 * and the message key.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.Component;

public class LeSelectBadURLException extends LeSelectException {
    public LeSelectBadURLException(Component component, String messageKey, Object argument, Exception cause) {
        super(component, messageKey, argument, cause);
    }

    public LeSelectBadURLException(Component component, String messageKey, Object[] arguments) {
        super(component, messageKey, arguments);
    }

    public LeSelectBadURLException(Component component, String messageKey) {
        super(component, messageKey);
    }
}
