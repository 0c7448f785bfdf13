package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

import java.util.Map;

/**
 * Represents the results of Sjoin Operations
 */
public interface SJoinOpTree extends SQLOpTree {

        /**
         * get the path
         *
         * @return the path
         */
        String[] getMaxScanPath();
        
        /**
         * builds the complet path of each attribute
         *
         * @return the table's attribuets's path
         */
        Map getAttributePaths();

}
