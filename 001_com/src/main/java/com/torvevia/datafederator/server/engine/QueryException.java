package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * <tt>QueryException</tt> is raised when a Query error occurs.
 */
public class QueryException extends LeSelectException {

    /**
     * Same package and name as QueryEngineExceptionHelper.COMPONENT, so both resolve messages from
     * the same key set.
     */
    static final Component COMPONENT = new Component(QueryEngineExceptionHelper.class.getPackage(), "queryengine");

    /**
     * Builder.
     * @param messageKey the associated exception key
     * @param arguments the arguments for the key
     */
    public QueryException(String messageKey, Object... arguments) {
        // Arguments are varargs and fill the placeholders of the message for messageKey.
        super(COMPONENT, messageKey, arguments);
    }
}
