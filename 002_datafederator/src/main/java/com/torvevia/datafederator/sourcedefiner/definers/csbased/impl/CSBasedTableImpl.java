/*
 * Table type whose createColumn factory returns CSBasedColumnImpl instances, so columns built
 * through that hook get this package's column type.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased.impl;

import com.torvevia.datafederator.sourcedefiner.impl.ColumnImpl;
import com.torvevia.datafederator.sourcedefiner.impl.TableImpl;

public class CSBasedTableImpl extends TableImpl {
    
    CSBasedTableImpl() {}
    
    @Override
    protected ColumnImpl createColumn() {
        return new CSBasedColumnImpl();
    }
}
