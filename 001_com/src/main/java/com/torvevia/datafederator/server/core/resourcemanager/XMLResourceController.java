package com.torvevia.datafederator.server.core.resourcemanager;

/**
 * Management of XML data sources.
 *
 */
public class XMLResourceController
        extends AbstractResourceController {

    /** Name of the wrapper as it will appear in the metadata tables. */
    private static final String NAME = "xml";

    XMLResourceController() {
        // dataEncoding is the only property of this controller, and any value is accepted for it.
        register("dataEncoding",YES_CHECKER);
    }

    //
    // Implements ResourceController
    //
    public String getName() {
        return NAME;
    }
}
