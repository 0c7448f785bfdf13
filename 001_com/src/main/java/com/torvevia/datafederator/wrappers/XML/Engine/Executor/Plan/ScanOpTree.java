/*
 * Scan node contract that adds the table name, table path, text paths and the tuple value
 * comparators the scan carries.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.TupleValueComparator;

import java.util.List;
import java.util.Map;

/**
 * Represents the results of scans
 */
public interface ScanOpTree extends SQLOpTree {

        String getTable();

        String getTablePath();

        Map getTextPaths();
        
        /**
         * The comparators the scan carries; some implementations return null.
         */
        List<TupleValueComparator> getTupleValuePredicate();

}
