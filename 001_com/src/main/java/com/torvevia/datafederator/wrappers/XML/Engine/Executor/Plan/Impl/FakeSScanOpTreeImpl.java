/*
 * Scan node that only carries descriptive data: the table name, table path, text-path map and
 * tuple predicates given at construction. open and close do nothing, and next always returns null,
 * so the node yields no rows. Its data reaches other code only through the ScanOpTree getters.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTreeTypes;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;

import java.util.List;
import java.util.Map;

public class FakeSScanOpTreeImpl extends SQLOpTreeImpl implements ScanOpTree
{

        String tableName = null;
        String tablePath = null;
        /**
         * Returned as is by getTupleValuePredicate; it may be null if the caller passed null.
         */
        List<TupleValueComparator>  sscanIDs = null;
        Map textPaths;


        public FakeSScanOpTreeImpl (String tableName, String tablePath, Map textPaths, List<TupleValueComparator> pSScanIDs)
        {
                this.tableName = tableName;
                this.tablePath = tablePath;
                this.textPaths = textPaths;
                sscanIDs = pSScanIDs;
        }

        public String getTable ()
        {
                return tableName;
        }

        public String getTablePath ()
        {
                return tablePath;
        }


        public Map getTextPaths ()
        {
                return textPaths;
        }

        public String getType() {
                return SQLOpTreeTypes.SCAN;
        }

        public void close () {}

        /**
         * Always null, so any consumer sees an empty scan.
         */
        public XTuple next () {
                return null;
        }

        public void open () {}

        public List<TupleValueComparator> getTupleValuePredicate ()
        {
        	return sscanIDs;
        }

}
