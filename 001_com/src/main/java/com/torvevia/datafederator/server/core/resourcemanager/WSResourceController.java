package com.torvevia.datafederator.server.core.resourcemanager;

/**
 * Resource manager for web services.
 *
 */
public class WSResourceController
    extends AbstractResourceController {

    /** Name of the wrapper as it will appear in the metadata tables. */
    private static final String NAME = "ws";

    /**
     * Constructor.
     */
    /*package*/WSResourceController() {
        // These names become the only properties isValidPropertyValue accepts for this controller;
        // httpConnectionTimeout is registered with the accept-all checker, so it is not held to
        // integers.
        register("addNamespaceInParameter",BOOLEAN_CHECKER);
        register("wsiCompliant",BOOLEAN_CHECKER);
        register("dataEncoding",YES_CHECKER);
        register("httpConnectionTimeout",YES_CHECKER);
        register("httpProxyServer",YES_CHECKER);
        register("httpProxyPort",INT_CHECKER);
    }

    //
    // Implements ResourceController
    //
    public String getName() {
        return NAME;
    }
}
