package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.api.LSDriverException;

public class APICallException extends LSDriverException {

    /**
     * The message embeds the call name, and the error code is always 10003 for every invalid-state
     * call.
     */
    public APICallException(final String callName) {
        super("Illegal call to '" + callName + "': invalid state", 10003); //$NON-NLS-2$
    }

}
