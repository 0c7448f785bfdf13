/*
 * Column type that CSBasedTableImpl creates; it adds nothing to ColumnImpl.
 */
package com.torvevia.datafederator.sourcedefiner.definers.csbased.impl;

import com.torvevia.datafederator.sourcedefiner.impl.ColumnImpl;

public class CSBasedColumnImpl extends ColumnImpl {
    
    CSBasedColumnImpl() {}
    
}
