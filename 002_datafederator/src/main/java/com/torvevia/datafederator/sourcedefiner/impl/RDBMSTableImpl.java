package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.RDBMSTable;

/**
 * Encapsulates a table that is part of an RDBMS
 **/

public class RDBMSTableImpl extends TableImpl implements RDBMSTable {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.impl.TableImpl#createColumn()
     */
    @Override
    protected ColumnImpl createColumn() {
        // Makes every column created by this table an RDBMSColumnImpl.
        return new RDBMSColumnImpl();
    }
}
