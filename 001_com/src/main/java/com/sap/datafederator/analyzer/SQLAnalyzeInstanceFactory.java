package com.sap.datafederator.analyzer;

import com.sap.datafederator.analyzer.impl.SQLAnalyzeServiceImpl;
import com.sap.datafederator.embedded.lib.LibraryModeInit;

/**
 * Creates instances of <code>SQLAnalyzeService</code>
 * 
 */
public class SQLAnalyzeInstanceFactory extends LibraryModeInit {

    /**
     * Creates a new analyze service.
     * 
     * @return SQLAnalyzeService instance
     */
    public static final SQLAnalyzeService createInstance() {

        // Every call returns a new, independent service instance.
        return new SQLAnalyzeServiceImpl();
    }

    /**
     * Private, so the class only serves its static factory method.
     */
    private SQLAnalyzeInstanceFactory() {
        // only the static factory method is used
    }

}
