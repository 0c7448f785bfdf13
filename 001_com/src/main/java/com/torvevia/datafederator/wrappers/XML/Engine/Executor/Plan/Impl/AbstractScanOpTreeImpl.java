/*
 * Scan base tied to a table name and reporting the SCAN type. Table path, text paths and tuple
 * predicates all return null here, so a subclass that needs them must override these getters.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTreeTypes;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractScanOpTreeImpl extends AbstractScanOpTree implements ScanOpTree
{

        String tableName;
        Map paths = new HashMap();

        public AbstractScanOpTreeImpl (String tableName)
        {
                this.tableName = tableName;
        }

        public String getType ()
        {
                return SQLOpTreeTypes.SCAN;
        }

        public String getTable ()
        {
                return tableName;
        }

        /**
         * Null here; only a subclass override gives a real path.
         */
        public String getTablePath ()
        {
                return null;
        }

        public Map getTextPaths()
        {
                return null;
        }
        
        public List<TupleValueComparator> getTupleValuePredicate ()
        {
        	return null;
        }

}
