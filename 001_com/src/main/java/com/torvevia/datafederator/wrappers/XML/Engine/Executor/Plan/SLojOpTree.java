package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

import java.util.Map;

/**
 * Represents the results of structural left outer join Operations
 */
public interface SLojOpTree extends SQLOpTree {

        /**
         * Keyed by an outer name, each value is a map of inner name to path string.
         */
        Map<String, Map<String,String>> getAllPaths();

}
