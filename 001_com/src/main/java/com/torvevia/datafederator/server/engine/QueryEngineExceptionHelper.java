/*
 * Static factories for the query engine's errors: each returns a new LeSelectException, or a
 * RequestHandlerException for unknown requests, tagged with the shared "queryengine" Component and
 * a message key. Some of them also carry one argument, either the rejected request text or a
 * directory. Callers throw the returned object themselves, so building an error has no side
 * effect.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.engine.request.handler.RequestHandlerException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.io.File;

public class QueryEngineExceptionHelper {

    /**
     * Shared by every factory below; QueryEngineInstallParameters also passes it to its superclass
     * constructor.
     */
    public static final Component COMPONENT = new Component(QueryEngineExceptionHelper.class.getPackage(), "queryengine");

    public static final String QUERY_CANCELED = "QUERY_CANCELED";
    public static final String QUERY_CONTAINS_PARAMETER = "QUERY_CONTAINS_PARAMETER";
    public static final String QUERY_CONTAINS_UNSET_PARAMETER = "QUERY_CONTAINS_UNSET_PARAMETER";

    public static final String UNKNOWN_REQUEST = "UNKNOWN_REQUEST";
    public static final String CANNOT_PUSH_NATIVE_EXPRESSION = "CANNOT_PUSH_NATIVE_EXPRESSION";

    public static LeSelectException queryCanceled() {
        return new LeSelectException(COMPONENT, QUERY_CANCELED);
    }

    public static LeSelectException queryContainsParameter() {
        return new LeSelectException(COMPONENT, QUERY_CONTAINS_PARAMETER);
    }

    public static LeSelectException queryContainsUnsetParameter() {
        return new LeSelectException(COMPONENT, QUERY_CONTAINS_UNSET_PARAMETER);
    }

    /**
     * Package-private. QueryEngine.getRequestHandler throws it when the parsed request name maps
     * to no RequestType, passing the raw request string as the message argument.
     */
    static RequestHandlerException unknownRequest(String request) {
        return new RequestHandlerException(COMPONENT, UNKNOWN_REQUEST, request);
    }

    /**
     * QueryEngineInstallParameters throws this when the automatic mkdir fails or the configured
     * path is not a directory. The key is written inline here rather than held in a constant.
     */
    public static LeSelectException invalidWorkingDirectory(File dir) {
        return new LeSelectException(COMPONENT, "INVALID_WORKING_DIRECTORY", new Object[] { dir });
    }

    /**
     * Used only after the path has passed the directory check but is not writable.
     */
    public static LeSelectException cannotWriteWorkingDirectory(File dir) {
        return new LeSelectException(COMPONENT, "CANNOT_WRITE_WORKING_DIRECTORY", new Object[] { dir });
    }
}
