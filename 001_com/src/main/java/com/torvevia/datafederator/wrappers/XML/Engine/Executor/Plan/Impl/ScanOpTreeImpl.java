/*
 * Plain scan operator that only passes its table name to AbstractScanOpTreeImpl.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

public class ScanOpTreeImpl extends AbstractScanOpTreeImpl {

    public ScanOpTreeImpl(String tablename) {

        super(tablename);
    }

}
