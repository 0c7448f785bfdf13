/*
 * Signals a call made in an invalid state, with the call name in the message and the
 * APICALL_EXCEPTION error code attached.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.server.util.ErrorCodes;

public class APICallException extends LSDriverException {

    public APICallException(final String callName) {
        super("Illegal call to '" + callName + "': invalid state", ErrorCodes.APICALL_EXCEPTION); //$NON-NLS-2$
    }

}
