/*
 * Exception for the XML wrapper. Each constructor passes a message key and arguments to
 * CommonWrapperException, under the XMLExceptionFactory component unless a subclass supplies its
 * own component.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Exception;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.wrappers.Common.CommonWrapperException;

public class XMLException extends CommonWrapperException {

    private static final long serialVersionUID = 1L;

    public XMLException(String msg) {
        // A plain message becomes the single argument of the GENERIC_EXCEPTION key.
        super(XMLExceptionFactory.COMPONENT, "GENERIC_EXCEPTION", new String[] { msg });
    }

    public XMLException(String messageKey,
                        Object[] arguments) {
        super(XMLExceptionFactory.COMPONENT, messageKey, arguments);
    }

    /** For subclasses whose messages are in their own component's bundle. */
    protected XMLException(Component component, String messageKey, Object[] arguments) {
        super(component, messageKey, arguments);
    }

    public XMLException(String messageKey,
                        Object[] arguments,
                        XMLException cause) {
        super(XMLExceptionFactory.COMPONENT, messageKey, arguments);
        // The cause is attached with initCause after the super call, so getCause returns it.
        initCause(cause);
    }

}
